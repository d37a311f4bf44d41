/*
 * Loads clickable link areas for content from a gzip-compressed JSON file whose root object holds
 * a "links" array. readGzippedFile inflates and parses the file, loadContentDataLinks walks the
 * array, parseLink validates each entry's "r" and "u" fields, and parseRect turns the four numbers
 * into a rectangle. A missing or unreadable file, a missing or empty array, or a non-array value
 * all give null, while entries that fail validation are logged and skipped.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {
    // Reads a gzipped JSON file and parses it into a JSON object.
    // Returns null on failure.
    private static JSONObject readGzippedFile(File file) {
        // The writer is sized from the compressed file length, which is only a starting capacity;
        // the StringWriter grows as the inflated text is written.
        StringWriter writer = null;
        Reader fileReader = null;
        try {
            fileReader = new InputStreamReader(new GZIPInputStream(new FileInputStream(file)));
            char[] charBuffer = new char[10240];
            writer = new StringWriter((int)file.length());

            // Copies the inflated text 10240 characters at a time until read reports end of stream
            // with -1.
            while (true) {
                int numRead = fileReader.read(charBuffer);
                if (numRead <= 0) {
                    break;
                }
                writer.write(charBuffer, 0, numRead);
            }
            String jsonString = writer.toString();
            fileReader.close();
            writer.close();
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.warn(e);
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception closeException) {
                    Log.warn(closeException);
                }
            }
            return null;
        }
    }


    /**
     * Returns null when there are no links at all, but an empty list when the array has entries
     * and every one of them is invalid, so callers must handle both cases.
     */
    ArrayList<ContentDataLink> loadContentDataLinks(File linksFile) {

        JSONObject rootJsonObject = readGzippedFile(linksFile);
        if (rootJsonObject == null) {
            return null;
        }

        if (!rootJsonObject.has("links")) {
            return null;
        }

        // optJSONArray gives null when "links" exists but holds something other than an array,
        // such as a string or an object.
        JSONArray linksJsonArray = rootJsonObject.optJSONArray("links");
        if (linksJsonArray == null) {
            Log.warn("Invalid JSON at path '" + linksFile + "', JSON: '" + rootJsonObject + "'.");
            return null;
        }

        if (linksJsonArray.length() == 0) {
            // Not an error, there are just no links
            return null;
        }

        ArrayList<ContentDataLink> contentDataLinks = new ArrayList<>();

        for (int index = 0; index < linksJsonArray.length(); index++) {
            // A non-object entry comes back as null, which parseLink rejects, so the loop logs it
            // with its index and continues.
            JSONObject linkJsonObject = linksJsonArray.optJSONObject(index);
            ContentDataLink contentDataLink = parseLink(linkJsonObject);
            if (contentDataLink != null) {
                contentDataLinks.add(contentDataLink);
            } else {
                Log.warn("Invalid link in JSON at path '" + linksFile + "', JSON: '" + linksJsonArray + "', " + "index " + index + ".");
            }
        }

        return contentDataLinks;
    }


    /**
     * Each link needs an "r" array and a "u" string; the rectangle is validated before the URL,
     * and any failure returns null so the caller can log the bad index.
     */
    ContentDataLink parseLink(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // Rect
        JSONArray rJsonArray = jsonObject.optJSONArray("r");
        if (rJsonArray == null) {
            Log.warn("Link JSON is missing rect '" + jsonObject + "'.");
            return null;
        }

        // URL
        String urlJsonString = jsonObject.optString("u");
        if (urlJsonString == null) {
            Log.warn("Link JSON is missing URL '" + jsonObject + "'.");
            return null;
        }

        RectF rect = parseRect(rJsonArray);
        if (rect == null) {
            return null;
        }

        URL url;
        try {
            // Rejects strings with no scheme or an unknown protocol, such as a relative path like
            // "page/2".
            url = new URL(urlJsonString);
        } catch (MalformedURLException e) {
            Log.warn("Malformed URL '" + urlJsonString + "'.");
            return null;
        }

        ContentDataLink link = new ContentDataLink();

        link.setArea(rect);
        link.setURL(url);

        return link;
    }


    RectF parseRect(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        if (jsonArray.length() != 4) {
            Log.warn("Expected 4 values, array is: '" + jsonArray + "'.");
            return null;
        }

        for (int i = 0; i < 4; i++) {
            // Non-numeric entries fall back to -1 and fail the check. Indexes 0 and 1 (x, y) may
            // be zero, but indexes 2 and 3 (width, height) must be positive, so [0, 0, 0, 10] is
            // rejected at index 2.
            double value = jsonArray.optDouble(i, -1);
            if ((value == -1) || (value < 0) || (i >= 2 && value <= 0)) {
                Log.warn("Invalid value at index " + i + ", array is: '" + jsonArray + "'.");
                return null;
            }
        }

        float x = (float)jsonArray.optDouble(0);
        float y = (float)jsonArray.optDouble(1);
        float width = (float)jsonArray.optDouble(2);
        float height = (float)jsonArray.optDouble(3);

        // RectF takes left, top, right and bottom, so [10, 20, 100, 50] becomes left 10, top 20,
        // right 110, bottom 70.
        return new RectF(x, y, x + width, y + height);
    }
}
