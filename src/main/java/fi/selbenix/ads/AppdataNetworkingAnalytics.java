/*
 * Records per-request network metrics as analytics events, first in a NETWORKEVENT SQLite table
 * and later moved into the main event store. logNetworkEvent turns request details into a JSON
 * event with a fixed name and filtered headers. addEvent inserts it through the EventStore's async
 * database runnable, holding events in a memory list until onAnalyticsLoggerInitCompleted supplies
 * the store. onConsolidateEvents reads the table back in _id order, hands each row to the store's
 * addEvent, then deletes the rows in one transaction and vacuums the database.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.richiekit.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppdataNetworkingAnalytics implements EventStorePlugin
{
    private final String NETWORKING_EVENT_NAME = "appdatanetworking";
    private EventStore mEventStore;
    private ConnectivityManager mConnectivityManager;

    /**
     * Holds events logged before the event store exists; they are replayed in order and the list
     * is emptied when the store arrives.
     */
    private List<Event> mPendingEvents = new ArrayList<>();

    AppdataNetworkingAnalytics(Context applicationContext) {
        mConnectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
        mEventStore = eventStore;

        // mEventStore is set first, so addEvent takes the database path here instead of appending
        // to the list being iterated.
        for (Event event : mPendingEvents) {
            addEvent(event);
        }
        mPendingEvents.clear();
    }

    public void onConsolidateEvents(final EventStore eventStore) {


        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {

                ArrayList<Event> networkEvents = loadNetworkEvents(database);

                // If an addEvent call or the delete throws, the exception is logged,
                // setTransactionSuccessful is skipped and endTransaction rolls back the delete, so
                // the NETWORKEVENT rows remain for a later consolidation.
                database.beginTransaction();

                try {
                    for (Event networkEvent : networkEvents) {
                        eventStore.addEvent(networkEvent);
                    }

                    database.delete("NETWORKEVENT", null, null);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    database.endTransaction();
                }

                // VACUUM runs after endTransaction because SQLite refuses it inside an open
                // transaction; it reclaims the space freed by the delete.
                database.execSQL("VACUUM");

            }
        });
    }

    private static ArrayList<Event> loadNetworkEvents(SQLiteDatabase database) {
        // Rows come back ordered by _id; an empty table yields an empty list because moveToFirst
        // returns false.
        Cursor cursor = database.query("NETWORKEVENT", null, null, null, null, null, "_id", null);
        ArrayList<Event> networkEvents = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Event event = getNetworkEventFromDatabase(cursor);
                networkEvents.add(event);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return networkEvents;
    }

    /**
     * NAME and PARAMETERS already hold JSON text and DATE the timestamp that addEvent wrote, so
     * nothing is reparsed here.
     */
    private static Event getNetworkEventFromDatabase(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parameters = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        return Event.createEventWithTimestamp(name, parameters, timestamp);
    }

    void logNetworkEvent(URL url, String method, int statusCode, Map<String, String> requestHeaders, Map<String, String> responseHeaders, long durationMillis, long requestBodySize, long responseBodySize) {
        // Builds {"name":["appdatanetworking"],"parameters":{...}}, the shape Event's JSON
        // constructor reads: the name array becomes nameJSON and the parameters object becomes
        // parametersJSON.
        JSONObject networkEvent = new JSONObject();
        JSONArray names = new JSONArray().put(NETWORKING_EVENT_NAME);
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("url", url.toString());
            parameters.put("bytesSent", requestBodySize);
            parameters.put("bytesReceived", responseBodySize);
            parameters.put("millisecondsTaken", durationMillis);
            parameters.put("responseCode", statusCode);
            parameters.put("method", method);
            parameters.put("onlyCellularAvailable", isOnlyCellularAvailable());

            Map<String, String> filteredRequestHeaders = filterRequestHeaders(requestHeaders);
            // Header objects are added only when something survives filtering, so an event with no
            // matching headers has no requestHeaders or responseHeaders key.
            if (!filteredRequestHeaders.isEmpty()) {
                parameters.put("requestHeaders", new JSONObject(filteredRequestHeaders));
            }
            Map<String, String> filteredResponseHeaders = filterResponseHeaders(responseHeaders);
            if (!filteredResponseHeaders.isEmpty()) {
                parameters.put("responseHeaders", new JSONObject(filteredResponseHeaders));
            }

            networkEvent.put("name", names);
            networkEvent.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create networking event event", e);
            return;
        }

        try {
            addEvent(Event.createEventWithCurrentTimestamp(networkEvent));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private void addEvent(final Event networkEvent) {
        // Before onAnalyticsLoggerInitCompleted the event is kept only in memory, so it is lost if
        // the process ends before the store arrives.
        if (mEventStore == null) {
            Log.debug("Event store has not yet been initialized.");
            mPendingEvents.add(networkEvent);
            return;
        }

        // The Event fields go into the NAME, PARAMETERS and DATE columns that
        // getNetworkEventFromDatabase reads back.
        mEventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {
                ContentValues values = new ContentValues();

                values.put("NAME", networkEvent.nameJSON);
                values.put("PARAMETERS", networkEvent.parametersJSON);
                values.put("DATE", networkEvent.timestamp);
                database.insert("NETWORKEVENT", null, values);
            }
        });
    }

    /**
     * Keeps only conditional request headers, matched case-insensitively by the "if-" prefix. For
     * example, If-None-Match is kept under its original key while Authorization is dropped. A null
     * map yields an empty one.
     */
    private static Map<String, String> filterRequestHeaders(Map<String, String> requestHeaders) {
        Map<String, String> filteredRequestHeaders = new HashMap<>();

        if (requestHeaders == null) {
            return filteredRequestHeaders;
        }

        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.toLowerCase(Locale.US).startsWith("if-")) {
                filteredRequestHeaders.put(key, entry.getValue());
            }
        }

        return filteredRequestHeaders;
    }

    private static Map<String, String> filterResponseHeaders(Map<String, String> responseHeaders) {
        Map<String, String> filteredResponseHeaders = new HashMap<>();

        if (responseHeaders == null) {
            return filteredResponseHeaders;
        }

        // A response header is kept if its lowercased name starts with "cf-" or equals one of
        // these names; the original casing is kept, so "ETag" is stored as "ETag".
        List<String> allowedResponseHeaders = Arrays.asList(
                "cache-control",
                "etag",
                "expires",
                "last-modified");

        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            if (key != null && (key.toLowerCase(Locale.US).startsWith("cf-") || allowedResponseHeaders.contains(key.toLowerCase(Locale.US)))) {
                filteredResponseHeaders.put(key, entry.getValue());
            }
        }

        return filteredResponseHeaders;
    }

    /**
     * True only when the active network is connected and of mobile type; no active network, a
     * disconnected one or Wi-Fi gives false. Only the active network is inspected.
     */
    private boolean isOnlyCellularAvailable() {
        boolean onlyCellularAvailable = false;
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            int activeNetworkType = activeNetworkInfo.getType();
            onlyCellularAvailable = activeNetworkType == ConnectivityManager.TYPE_MOBILE;
        }
        
        return onlyCellularAvailable;
    }
}
