/*
 * Runs the upload goal end to end. Each test writes files into a temporary directory, builds
 * entries and a goal instance by writing their private fields, runs the goal, and then reads
 * objects back from the bucket with its own client. An entry may name single files or a directory,
 * whose contents are expected under the prefix with their relative paths kept.
 */
package de.cydafen.s3upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import s3.S3UploadManager;

/** Runs the goal against the S3 stand-in that stubs/s3/run starts. */
class AwsS3UploadMojoTest {

  private static final String BUCKET = "example-bucket";
  private static final String CACHE_CONTROL =
      "public, max-age=3556926, post-check=3556926, pre-check=3556926";

  /**
   * Uses the same credentials the entries carry, so it reads back exactly what the goal wrote.
   */
  private final AmazonS3 s3 =
      AmazonS3ClientBuilder.standard()
          .withRegion(Regions.EU_CENTRAL_1)
          .withCredentials(
              new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER")))
          .build();

  @TempDir Path dir;

  @Test
  void uploadsFilesAndDirectories() throws Exception {
    String first = write("first.txt", "one");
    String second = write("second.txt", "two");
    write("site/app.gz.js", "js");
    write("site/css/style.gz.css", "css");
    write("site/index.html", "html");

    // The first entry lists files one by one and the second names the site directory, so its tree
    // is expected under goal/site/.
    execute(entry("goal", first, second), entry("goal", dir.resolve("site").toString()));

    assertEquals("one", s3.getObjectAsString(BUCKET, "goal/first.txt"));
    assertEquals("two", s3.getObjectAsString(BUCKET, "goal/second.txt"));
    assertEquals("css", s3.getObjectAsString(BUCKET, "goal/site/css/style.gz.css"));
    // Names ending in .gz.js or .gz.css should get gzip encoding and a UTF-8 content type, while
    // index.html gets no encoding.
    ObjectMetadata js = metadata("goal/site/app.gz.js");
    assertEquals("gzip", js.getContentEncoding());
    assertEquals("text/javascript;charset=UTF-8", js.getContentType());
    ObjectMetadata css = metadata("goal/site/css/style.gz.css");
    assertEquals("gzip", css.getContentEncoding());
    assertEquals("text/css;charset=UTF-8", css.getContentType());
    assertNull(metadata("goal/site/index.html").getContentEncoding());
  }

  @Test
  void missingFileStopsTheGoal() throws Exception {
    String missing = dir.resolve("missing.txt").toString();

    // A path that doesn't exist must fail the run, name itself in the message and leave no object
    // behind.
    MojoExecutionException e =
        assertThrows(MojoExecutionException.class, () -> execute(entry("missing", missing)));

    assertEquals("File doesn't exist: " + missing, e.getMessage());
    assertFalse(s3.doesObjectExist(BUCKET, "missing/missing.txt"));
  }

  @Test
  void managerTakesCredentialsFromSystemProperties() throws Exception {
    // The manager gets only a bucket name, so these SDK properties supply the keys it is expected
    // to use.
    System.setProperty("aws.accessKeyId", "S3RVER");
    System.setProperty("aws.secretKey", "S3RVER");

    new S3UploadManager(BUCKET).upload("library", write("library.txt", "lib"));

    assertEquals("lib", s3.getObjectAsString(BUCKET, "library/library.txt"));
  }

  /**
   * Every lookup also asserts the cache header and passes the key as the failure message, so a
   * mismatch names the object.
   */
  private ObjectMetadata metadata(String key) {
    ObjectMetadata metadata = s3.getObjectMetadata(BUCKET, key);
    assertEquals(CACHE_CONTROL, metadata.getCacheControl(), key);
    return metadata;
  }

  private String write(String name, String content) throws Exception {
    Path file = dir.resolve(name);
    // Creates parent directories so nested names like site/css/style.gz.css work.
    Files.createDirectories(file.getParent());
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    return file.toString();
  }

  /**
   * Files become a fixed-size list.
   */
  private S3Upload entry(String toDirectory, String... files) throws Exception {
    S3Upload upload = new S3Upload();
    set(upload, "accessKey", "S3RVER");
    set(upload, "secretKey", "S3RVER");
    set(upload, "bucket", BUCKET);
    set(upload, "toDirectory", toDirectory);
    set(upload, "files", Arrays.asList(files));
    return upload;
  }

  private void execute(S3Upload... uploads) throws Exception {
    AwsS3UploadMojo mojo = new AwsS3UploadMojo();
    set(mojo, "s3Uploads", Arrays.asList(uploads));
    mojo.execute();
  }

  /**
   * Searches only the runtime class, so inherited fields raise NoSuchFieldException; setAccessible
   * allows writing private fields.
   */
  private static void set(Object target, String field, Object value) throws Exception {
    Field declared = target.getClass().getDeclaredField(field);
    declared.setAccessible(true);
    declared.set(target, value);
  }
}
