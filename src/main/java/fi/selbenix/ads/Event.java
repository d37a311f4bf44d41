/*
 * Immutable analytics event that holds its name array and parameters object as JSON text plus a
 * timestamp, ready to be written to or read from database columns.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    final String nameJSON;
    final String parametersJSON;
    final long timestamp;

    /**
     * Throws JSONException when "name" is missing or not an array, or when "parameters" is present
     * but not an object; a missing "parameters" leaves parametersJSON null.
     */
    private Event(JSONObject eventObject, long timestamp) throws JSONException {
        this.nameJSON = eventObject.getJSONArray("name").toString();
        this.timestamp = timestamp;
        if (eventObject.has("parameters")) {
            this.parametersJSON = eventObject.getJSONObject("parameters").toString();
        } else {
            parametersJSON = null;
        }
    }

    private Event(String nameJSON, String parametersJSON, long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    static Event createEventWithCurrentTimestamp(JSONObject eventObject) throws JSONException {
        // The timestamp is whatever Helpers.getDateAsSeconds returns at creation.
        return new Event(eventObject, Helpers.getDateAsSeconds());
    }

    static Event createEventWithTimestamp(JSONObject eventObject, long timestamp) throws JSONException {
        return new Event(eventObject, timestamp);
    }

    static Event createEventWithTimestamp(String nameJSON, String parametersJSON, long timestamp) {
        return new Event(nameJSON, parametersJSON, timestamp);
    }

    @Override
    public String toString() {
        return "Event{name='" + nameJSON + "', parameters='" + parametersJSON + "', timestamp='" + timestamp + "}";
    }
}
