/*
 * Holds one upload entry: credentials, target bucket, destination prefix and the file or directory
 * paths to send. Fields have only getters, so the test fills them by reflection.
 */
package de.cydafen.s3upload;

import java.util.List;

public class S3Upload {

  private String accessKey;
  private String secretKey;
  private String bucket;
  private String toDirectory;
  private List<String> files;

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getBucket() {
    return bucket;
  }

  public String getToDirectory() {
    return toDirectory;
  }

  public List<String> getFiles() {
    return files;
  }

  @Override
  public String toString() {
    // Leaves both keys out of the text, so printing an entry shows no credentials.
    return "S3Upload{bucket=" + bucket + ", toDirectory=" + toDirectory + ", files=" + files + "}";
  }
}
