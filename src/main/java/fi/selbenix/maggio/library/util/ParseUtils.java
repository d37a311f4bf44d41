/*
 * Helpers for Gson: object parsing through a fresh Gson instance, and single JsonReader values
 * read with a default for JSON null.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.richiekit.Log;

import java.io.IOException;

public class ParseUtils {

    private ParseUtils() {}


    public static Gson newGson() {
        return new Gson();
    }

    public static <T> T parseFromJSON(final String json, final Class<T> clazz) {
        try {
            return newGson().fromJson(json, clazz);
        } catch (IncompatibleClassChangeError e) {
            Log.error(e);
            return null;
        }
    }

    public static String optString(final JsonReader jsonReader, final String defaultValue) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            // The null token is consumed so the reader moves past it as it would past a real
            // value.
            jsonReader.nextNull();
            return defaultValue;
        } else {
            return jsonReader.nextString();
        }
    }

    public static int optInt(final JsonReader jsonReader, final int defaultValue) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return defaultValue;
        } else {
            // nextInt also accepts a numeric string and throws if the value cannot be read as an
            // int.
            return jsonReader.nextInt();
        }
    }

}
