/*
 * Turns a manifest's JSON text into a Manifest of downloadable files, resolving each entry's
 * relative path against a root URL. parseManifest walks the "files" array and checks each entry's
 * fields, using containsParentSegment and a set of paths already seen. Some faults skip one entry
 * while others reject the whole manifest, and every failure comes back as null rather than as an
 * exception.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.richiekit.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestParser {

  /**
   * A missing or unknown encryption value, or a repeated path, rejects the whole manifest. A bad
   * size, path or hash drops only that entry. Any other parse error, such as a missing "files"
   * array, reaches the outer catch and also yields null.
   */
  public static Manifest parseManifest(String rawJson, String rootUrl) {
    try {
      JSONObject json = new JSONObject(rawJson);
      ArrayList<ManifestFile> files = new ArrayList<>();
      JSONArray array = json.getJSONArray("files");
      Set<String> relativePaths = new HashSet<>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject file = array.getJSONObject(i);
        long bytes = file.optLong("bytes", -1);
        String relativePath = file.optString("file", "");
        String sha256 = file.optString("sha256", "");
        if (!file.has("encryption")) {
          Log.error("Manifest file entry does not contain encryption type - " + file);

          return null;
        }
        final int encryption;
        // An encryption key that is present but JSON null means unencrypted (0); only the string
        // "v1" maps to 1.
        if (file.isNull("encryption")) {
          encryption = 0;
        } else if ("v1".equals(file.getString("encryption"))) {
          encryption = 1;
        } else {
          Log.error("Manifest file entry contains invalid encryption type - " + file);

          return null;
        }

        if (bytes < 0) {
          Log.warn("Manifest file entry contains invalid byte size - " + file);

          continue;
        }
        if (relativePath.isEmpty() || containsParentSegment(relativePath)) {
          Log.warn("Manifest file entry contains invalid relative path - " + file);

          continue;
        }
        if (sha256.isEmpty()) {
          Log.warn("Manifest file entry contains invalid sha256 - " + file);

          continue;
        }

        // Only entries that passed the checks above reach this test, so a skipped entry never
        // blocks a later entry with the same path.
        if (relativePaths.contains(relativePath)) {
          Log.error("Manifest contains same file multiple times - " + file);

          return null;
        }
        relativePaths.add(relativePath);
        final URL url;
        try {
          final URI baseUri = new URI(rootUrl);
          url = baseUri.resolve(relativePath).toURL();
        } catch (URISyntaxException e) {
          e.printStackTrace();

          return null;
        } catch (MalformedURLException e) {
          e.printStackTrace();

          return null;
        }
        if (url == null) return null;
        files.add(new ManifestFile(url.toString(), relativePath, sha256, bytes, encryption));
      }

      if (files.isEmpty()) {
        Log.error("Manifest is empty");

        return null;
      }

      return new Manifest(files);
    } catch (Exception e) {
      e.printStackTrace();

      return null;
    }
  }

  /**
   * Splits on both forward and back slashes, so "a/../b" and "a\..\b" are caught while "a..b/c" is
   * not.
   */
  private static boolean containsParentSegment(String relativePath) {
    for (String segment : relativePath.split("[/\\\\]")) {
      if ("..".equals(segment)) return true;
    }
    return false;
  }

}
