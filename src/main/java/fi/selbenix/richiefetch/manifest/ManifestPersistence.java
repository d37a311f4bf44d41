/*
 * Saves a raw manifest body together with its root URL as one small JSON file and later rebuilds a
 * Manifest from it. writeManifestData stores the text under "json" and the URL under "root_url".
 * parseManifestFromPath reads both back and hands them to ManifestParser, so the manifest is
 * parsed again on every load.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.richiekit.Helpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestPersistence {

  private static final String MANIFEST_ROOT_URL_KEY = "root_url";
  private static final String MANIFEST_JSON_KEY = "json";

  /**
   * Returns null when the file is absent, is not readable as a JSON object, lacks either key, or
   * fails manifest parsing.
   */
  public static Manifest parseManifestFromPath(final String path) {
    final File file = new File(path);
    if (!file.exists()) return null;

    final JSONObject jsonObject = Helpers.loadJsonObject(file);
    if (jsonObject == null) return null;

    try {
      return ManifestParser.parseManifest(jsonObject.getString(MANIFEST_JSON_KEY), jsonObject.getString(MANIFEST_ROOT_URL_KEY));
    } catch (JSONException e) {
      e.printStackTrace();

      return null;
    }
  }

  public static boolean writeManifestData(final String body, final String rootUrl, final String path) {
    final JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(MANIFEST_JSON_KEY, body);
      jsonObject.put(MANIFEST_ROOT_URL_KEY, rootUrl);
    } catch (JSONException e) {
      e.printStackTrace();

      return false;
    }

    final File file = new File(path);
    try {
      FileUtils.writeStringToFile(file, jsonObject.toString());
      return true;
    } catch (IOException e) {
      e.printStackTrace();

      return false;
    }
  }
}
