/*
 * Uploads a local file or directory to an S3 bucket in EU_CENTRAL_1, first deleting any object at
 * the target key. Credentials reach the SDK only through JVM system properties read by
 * SystemPropertiesCredentialsProvider. The three-argument constructor's setProperty calls are
 * therefore JVM-wide, and both s3client and the client built inside upload read them. upload
 * blocks until the transfer finishes, printing progress to standard out. It turns SDK errors and
 * interruption into MojoExecutionException.
 */
package s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.transfer.ObjectMetadataProvider;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;

public class S3UploadManager {

  private String bucket;
  /**
   * Used only for the delete step; the transfer itself goes through a separate client created on
   * each upload call.
   */
  AmazonS3 s3client;

  public S3UploadManager(String bucket) {
    this.bucket = bucket;
    this.s3client = new AmazonS3Client(new SystemPropertiesCredentialsProvider());
    this.s3client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
  }

  public S3UploadManager(String accessKey, String secretKey, String bucket) {
    this.bucket = bucket;
    // Must run before any client reads credentials; another instance constructed with different
    // keys overwrites these for the whole JVM.
    System.setProperty("aws.accessKeyId", accessKey);
    System.setProperty("aws.secretKey", secretKey);
    this.s3client = new AmazonS3Client(new SystemPropertiesCredentialsProvider());
    this.s3client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
  }

  @SuppressWarnings("deprecation")
  public void upload(String bucketFolder, String filepath) throws MojoExecutionException {

    final File file = new File(filepath);

    // Failing here means neither the delete nor the upload runs for a missing path.
    if (!file.exists()) {
      throw new MojoExecutionException("File doesn't exist: " + filepath);
    }

    AmazonS3Client amazonS3Client = new AmazonS3Client(new SystemPropertiesCredentialsProvider());
    amazonS3Client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));

    TransferManager tx = new TransferManager(amazonS3Client);

    Transfer transfer = null;

    System.out.println(
        "Deleting "
            + (file.isDirectory() ? "directory" : "file")
            + " '"
            + filepath
            + "' in S3 Bucket: "
            + bucket
            + "/"
            + bucketFolder);

    // For example, bucketFolder "assets" and filepath "target/app.js" give the key
    // "assets/app.js".
    String fileKey = bucketFolder + "/" + file.getName();

    // Removes the old object at the same key before uploading; for a directory this key is the
    // same string later used as the upload prefix.
    s3client.deleteObject(new DeleteObjectRequest(bucket, fileKey));

    System.out.println((file.isDirectory() ? "directory" : "file") + "deleted");

    System.out.println(
        "Uploading "
            + (file.isDirectory() ? "directory" : "file")
            + " '"
            + filepath
            + "' to S3 Bucket: "
            + bucket
            + "/"
            + bucketFolder);

    if (file.isFile()) {
      transfer = tx.upload(bucket, fileKey, file);
    } else {
        // Applied to each file in a directory upload: names ending in gz.js or gz.css get a
        // JavaScript or CSS content type plus Content-Encoding gzip, and every file gets the same
        // Cache-Control header.
        ObjectMetadataProvider metadataProvider = new ObjectMetadataProvider() {
            @Override
            public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                boolean contentEncodingGzip = false;
                if (file.getName().endsWith("gz.js")) {
                    contentEncodingGzip = true;
                    metadata.setContentType("text/javascript;charset=UTF-8");
                } else if (file.getName().endsWith("gz.css")) {
                    contentEncodingGzip = true;
                    metadata.setContentType("text/css;charset=UTF-8");
                }
                if (contentEncodingGzip) {
                    System.out.println("Content-Encoding GZIP: " + file.getName());
                    metadata.setContentEncoding("gzip");
                }
                metadata.setCacheControl("public, max-age=3556926, post-check=3556926, pre-check=3556926");
            }

        };

      // The true argument includes subdirectories, so target/web/css/a.css uploaded under prefix
      // assets/web gets the key assets/web/css/a.css.
      transfer =
          tx.uploadDirectory(
              bucket, bucketFolder + "/" + file.getName(), file, true, metadataProvider);
    }

    // The anonymous listener can only capture an effectively final local, and transfer is assigned
    // in two branches.
    final Transfer activeTransfer = transfer;

    transfer.addProgressListener(
        new ProgressListener() {
          @Override
          public void progressChanged(ProgressEvent progressEvent) {
            // %02d pads to two digits, so 7.9 percent is cast to 7 and printed as 07; the trailing
            // \r makes each update overwrite the same console line.
            String percent =
                String.format("%02d", (int) activeTransfer.getProgress().getPercentTransferred());
            System.out.print(
                file.getName()
                    + " - "
                    + percent
                    + "% ("
                    + activeTransfer.getProgress().getBytesTransferred()
                    + "/"
                    + activeTransfer.getProgress().getTotalBytesToTransfer()
                    + " Bytes)\r");
          }
        });

    try {
      transfer.waitForCompletion();
      System.out.println(
          "\n\r"
              + file.getName()
              + " - Upload completed ("
              + activeTransfer.getProgress().getTotalBytesToTransfer()
              + " Bytes)");
    } catch (AmazonServiceException e) {
      // AmazonServiceException extends AmazonClientException, so it must be caught first to report
      // the status code and request ID.
      StringBuilder errorMsg = new StringBuilder();
      errorMsg.append(
          "Caught an AmazonServiceException, which means your request made it "
              + "to Amazon S3, but was rejected with an error response"
              + " for some reason.");
      errorMsg.append(" Error Message: " + e.getMessage());
      errorMsg.append(" HTTP Status Code: " + e.getStatusCode());
      errorMsg.append(" AWS Error Code: " + e.getErrorCode());
      errorMsg.append(" Error Type: " + e.getErrorType());
      errorMsg.append(" Request ID: " + e.getRequestId());

      throw new MojoExecutionException(errorMsg.toString());
    } catch (AmazonClientException ace) {
      // Client-side failures carry no HTTP response, so only the message is reported.
      StringBuilder errorMsg = new StringBuilder();
      errorMsg.append(
          "Caught an AmazonClientException, which means the client encountered "
              + "an internal error while trying to "
              + "communicate with S3, "
              + "such as not being able to access the network.");
      errorMsg.append(" Error Message: " + ace.getMessage());

      throw new MojoExecutionException(errorMsg.toString());
    } catch (InterruptedException e) {
      throw new MojoExecutionException("Upload wait for completion interrupted", e);
    }
  }
}
