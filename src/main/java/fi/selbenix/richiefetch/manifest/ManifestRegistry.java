/*
 * Keeps an index from file hash ids to the absolute paths where matching content may already sit
 * on disk, built from manifests and their content directories. Registered manifests are also kept
 * as manifest-path to content-path pairs. These pairs are saved through the DataStore as bookmark
 * maps and replayed by the constructor, which re-reads every manifest to rebuild the index.
 * Ephemeral manifests feed only the in-memory index and are never persisted. Lookups through
 * potentialPathsForHashId share the object's lock with the indexing code.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.files.DataStore;
import fi.selbenix.richiekit.files.RelativePath;
import fi.selbenix.richiekit.files.RelativePathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ManifestRegistry implements HashIdPathProvider {

  /**
   * Maps a manifest path to its content directory path; this is the only state that is persisted.
   */
  private final HashMap<String, String> mRegisteredManifests = new HashMap<>();
  /**
   * Maps a hash id to absolute file paths. It is rebuilt from manifests at load, and this class
   * only ever adds to it.
   */
  private final HashMap<String, HashSet<String>> mHashIds = new HashMap<>();
  private final DataStore mRegistryFile;
  private final RelativePathFactory mRelativePathFactory;

  public ManifestRegistry (final DataStore registryFile, final RelativePathFactory relativePathFactory) {
    mRegistryFile = registryFile;
    mRelativePathFactory = relativePathFactory;

    loadRegistry();
  }

  /**
   * The registered check runs before indexing. Re-registering a known manifest that adds no new
   * paths skips the write. Otherwise the pair is stored and the registry saved, which also happens
   * for a first-time manifest that fails to parse; the next loadRegistry drops it.
   */
  public void registerManifestFromPath(String manifestPath, String contentPath) {
    final boolean alreadyRegistered = mRegisteredManifests.containsKey(manifestPath);
    final boolean addSuccessful = addFilesFromManifestPath(manifestPath, contentPath);
    if (!addSuccessful && alreadyRegistered) return;

    register(manifestPath, contentPath);
  }

  public void registerEphemeralManifest(final Manifest manifest, String contentPath) {
    addFilesFromManifest(manifest, contentPath);
  }

  @Override
  synchronized public List<String> potentialPathsForHashId(String hashId) {
    final HashSet<String> filePaths = mHashIds.get(hashId);
    if (filePaths == null) return new ArrayList<>();

    // Returns a copy so callers can iterate while other threads keep adding paths.
    return new ArrayList<>(filePaths);
  }

  private boolean addFilesFromManifestPath(String manifestPath, String contentPath) {
    Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
    if (manifest == null) return false;

    return addFilesFromManifest(manifest, contentPath);
  }

  /**
   * Reports whether at least one joined path was not yet indexed for its hash. For example,
   * contentPath "/data/c" and relative path "img/a.png" give "/data/c/img/a.png"; running the same
   * manifest again returns false.
   */
  synchronized private boolean addFilesFromManifest(final Manifest manifest, final String contentPath) {
    boolean anyFileWasNew = false;
    for (ManifestFile mf : manifest.getFiles()) {
      HashSet<String> filePaths = mHashIds.get(mf.getHashId());
      if (filePaths == null) {
        filePaths = new HashSet<>();
        mHashIds.put(mf.getHashId(), filePaths);
      }

      String fullPath = new File(contentPath, mf.getRelativePath()).getAbsolutePath();

      if (!anyFileWasNew && !filePaths.contains(fullPath)) {
        anyFileWasNew = true;
      }

      filePaths.add(fullPath);
    }

    return anyFileWasNew;
  }

  synchronized private void register(String manifestPath, String contentPath) {
    mRegisteredManifests.put(manifestPath, contentPath);
    persistRegistry();
  }

  /**
   * The stored form is a list of two-item lists, manifest bookmark first and content bookmark
   * second. A structural fault in any item stops loading at that point without rewriting the
   * store. A bookmark that no longer resolves is skipped. A missing file, a missing directory or
   * an unparsable manifest marks the store for a rewrite that leaves those entries out.
   */
  private synchronized void loadRegistry() {
    final byte[] bytes = mRegistryFile.read();
    if (bytes == null) {
      Log.debug("Reading persisted registry failed.");

      return;
    }

    final List<List<HashMap<String, String>>> parsedRegistry = (List<List<HashMap<String, String>>>) Helpers.deserialize(bytes);
    if (parsedRegistry == null) {
      Log.error("Deserializing persisted registry data failed.");

      return;
    }
    boolean invalidPathStored = false;

    for (List<HashMap<String, String>> item : parsedRegistry) {
      if (item == null) {
        Log.error("Parsed registry entry is not valid.");

        return;
      }
      if (item.size() != 2) {
        Log.error("Parsed registry entry is not valid.");

        return;
      }

      final HashMap<String, String> manifestBookmark = item.get(0);
      if (manifestBookmark == null) {
        Log.error("Parsed registry entry is not valid.");

        return;
      }

      final HashMap<String, String> contentFilesBookmark = item.get(1);
      if (contentFilesBookmark == null) {
        Log.error("Parsed registry entry is not valid.");

        return;
      }

      String manifestPath = pathFromBookmark(manifestBookmark);
      if (manifestPath == null) {
        Log.info("Cannot parse path from bookmark data: " + manifestBookmark);
        continue;
      }
      String fileRootPath = pathFromBookmark(contentFilesBookmark);
      if (fileRootPath == null) {
        Log.info("Cannot parse path from bookmark data: " + contentFilesBookmark);
        continue;
      }

      final File manifestFile = new File(manifestPath);
      if (!manifestFile.exists() || manifestFile.isDirectory()) {
        Log.info("Invalid manifest file path: " + manifestPath);

        invalidPathStored = true;
        continue;
      }
      final File fileRootDir = new File(fileRootPath);
      if (!fileRootDir.exists() || !fileRootDir.isDirectory()) {
        Log.info("Invalid content dir path: " + fileRootPath);

        invalidPathStored = true;
        continue;
      }

      if (addFilesFromManifestPath(manifestPath, fileRootPath)) {
        mRegisteredManifests.put(manifestPath, fileRootPath);
      } else {
        Log.info("Couldn't add manifest at path" + manifestPath);

        invalidPathStored = true;
      }
    }

    // Rewriting from mRegisteredManifests keeps only the entries that loaded successfully.
    if (invalidPathStored) {
      persistRegistry();
    }
  }

  /**
   * Paths that cannot be turned into bookmarks are left out of the saved list but stay registered
   * in memory.
   */
  private synchronized void persistRegistry() {
    final List<List<HashMap<String, String>>> registeredData = new ArrayList<>();
    for (String manifestPath: mRegisteredManifests.keySet()) {
      final String contentFilesPath = mRegisteredManifests.get(manifestPath);
      final HashMap<String, String> manifestBookmark = bookmarkFromPath(manifestPath);
      final HashMap<String, String> contentFilesBookmark = bookmarkFromPath(contentFilesPath);
      if (manifestBookmark == null || contentFilesBookmark == null) continue;

      registeredData.add(new ArrayList<>(Arrays.asList(manifestBookmark, contentFilesBookmark)));
    }

    byte[] data = Helpers.serialize(registeredData);
    if (data == null) {
      Log.error("Creating persistable registry failed.");

      return;
    }

    final boolean success = mRegistryFile.write(data);
    if (!success) Log.error("Persisting registry failed with error.");
  }

  private HashMap<String, String> bookmarkFromPath(String absolutePath) {
    RelativePath relativePath = mRelativePathFactory.relativePath(absolutePath);
    if (relativePath == null) {
      Log.error("Creating bookmark from path failed: " + absolutePath);

      return null;
    }

    return relativePath.dictionaryRepresentation();
  }

  private String pathFromBookmark(HashMap<String, String> bookmark) {
    RelativePath relativePath = mRelativePathFactory.relativePath(bookmark);
    if (relativePath == null) {
      Log.error("Creating bookmark from bookmark failed: " + bookmark);

      return null;
    }

    return relativePath.absolutePath();
  }
}
