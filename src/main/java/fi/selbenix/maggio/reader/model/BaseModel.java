/*
 * Base for the JSON-backed model classes: subclasses declare the keys they need, parse their
 * fields in their own constructors and build their JSON in jsonRepresentationInternal. The JSON
 * constructor checks the keys and keeps the source object, so a later awakeFromJSONRepresentation
 * call can resolve links to other objects. jsonRepresentation checks the output against the same
 * key list before returning it.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
    private JSONObject mSourceJSONRepresentation;

    public BaseModel() {}

    /**
     * isValidJSON runs here, before the subclass constructor body, so overrides of
     * requiredJSONKeys are called while subclass fields are still unset and must build the list
     * from constant keys only.
     */
    public BaseModel(JSONObject json) throws JSONParsingException, JSONException {
        if (!isValidJSON(json)) {
            throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" + json + "'");
        }
        mSourceJSONRepresentation = json;
    }

    /**
     * Returns an empty list for a null array; elements that are not JSON objects are skipped after
     * their stack trace is printed, so the result can be shorter than the input.
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray jsonArray) {
        ArrayList<JSONObject> objects = new ArrayList<>();

        if (jsonArray != null) {
            for (int index=0; index<jsonArray.length(); ++index) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    objects.add(jsonObject);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }

        return objects;
    }

    protected ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }

    /**
     * Returns true or throws: a missing key makes org.json's get throw JSONException, which is
     * rethrown as JSONParsingException naming the key.
     */
    protected boolean isValidJSON(JSONObject json) throws JSONParsingException {
        for (String requiredKey : requiredJSONKeys()) {
            try {
                if (json.get(requiredKey) == null) {
                    throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + requiredKey + "'");
                }
            } catch (JSONException exception) {
                throw new JSONParsingException("Invalid JSON for " + this + ": '" + json + "' is missing key '" + requiredKey + "'", exception);
            }
        }
        return true;
    }

    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject json = jsonRepresentationInternal();
        try {
            // A false result and a thrown JSONParsingException both end as a logged warning and a
            // JSONException.
            if (!isValidJSON(json)) {
                Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException exception) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys '" + requiredJSONKeys() + "'.", exception);
            throw new JSONException("Invalid internal JSON representation");
        }
        return json;
    }

    protected JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    /**
     * Passes the JSON kept by the constructor to the subclass hook, then drops it, so only the
     * first call sees that JSON; later calls, and calls on objects made with the no-argument
     * constructor, pass null.
     */
    public final void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        mSourceJSONRepresentation = null;
    }

    protected void awakeFromJSONRepresentation(JSONObject json) { }
}
