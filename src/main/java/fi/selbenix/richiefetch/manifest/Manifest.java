package fi.selbenix.richiefetch.manifest;

import java.util.List;

/**
 * The files of one downloadable set.
 */
public class Manifest {
  private final List<ManifestFile> mFiles;

  public Manifest(List<ManifestFile> files) {
    mFiles = files;
  }

  public List<ManifestFile> getFiles() {
    return mFiles;
  }
}
