package fi.selbenix.richiefetch.manifest;

/**
 * One file of a manifest: where it is fetched from, where it goes under the content folder, the
 * hash id that identifies its contents, its size in bytes (-1 when unknown) and its encryption
 * (0 none, 1 "v1").
 */
public class ManifestFile {
  private final String mUrl;
  private final String mRelativePath;
  private final String mHashId;
  private final long mSize;
  private final int mEncryption;

  public ManifestFile(String url, String relativePath, String hashId, long size, int encryption) {
    mUrl = url;
    mRelativePath = relativePath;
    mHashId = hashId;
    mSize = size;
    mEncryption = encryption;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getRelativePath() {
    return mRelativePath;
  }

  public String getHashId() {
    return mHashId;
  }

  public long getSize() {
    return mSize;
  }

  public int getEncryption() {
    return mEncryption;
  }
}
