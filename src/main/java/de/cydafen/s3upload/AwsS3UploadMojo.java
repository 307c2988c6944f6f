/*
 * Maven goal, bound to the package phase by default, that uploads configured files to S3. Each
 * S3Upload entry gets its own S3UploadManager built from its keys and bucket, and its paths are
 * uploaded in list order. The first failure aborts the build.
 */
package de.cydafen.s3upload;

import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

import s3.S3UploadManager;

@Mojo(
    name = "s3Upload",
    defaultPhase = LifecyclePhase.PACKAGE,
    requiresProject = true)
public class AwsS3UploadMojo extends AbstractMojo {

  @Parameter private List<S3Upload> s3Uploads;

  public void execute() throws MojoExecutionException {
    for (S3Upload s3Upload : s3Uploads) {
      getLog().info("S3Upload config: " + s3Uploads);
      S3UploadManager s3UploadManager =
          new S3UploadManager(s3Upload.getAccessKey(), s3Upload.getSecretKey(), s3Upload.getBucket());

      for (String file : s3Upload.getFiles()) {
        s3UploadManager.upload(s3Upload.getToDirectory(), file);
      }
    }
  }
}
