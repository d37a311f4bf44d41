/*
 * Stores analytics events in a SQLite EVENTS table, keeps the user token in a TOKENSTORE table and
 * in memory, and hands out batches of events for upload. Main-thread entry points move database
 * work onto the background executor and post their results back through the main executor. The
 * constructor loads a saved token, or starts a download when none is stored. A downloaded token
 * reaches onReceivedToken, which saves it on the background executor and then wakes any waiting
 * listeners on the main executor. Rows are read in _id order, and the highest id in a batch is
 * later used to delete what was uploaded.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {
    /**
     * Caps how many rows createEvents reads for one upload batch; rows beyond it stay in the table
     * for later batches.
     */
    private static final int EVENT_LIMIT = 500;
    private static final String EVENT_NUMBER_KEY = "eventNumber"; // databaseID

    /**
     * Sentinel for the highest event number when there is nothing to send; AnalyticsUploader
     * checks for it before uploading.
     */
    static final int NO_EVENTS = -1;

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mRichieAppIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;

    /**
     * In-memory copy of the token in TOKENSTORE; null until loaded or downloaded, and reset to
     * null by clearEventStore. Outside the constructor it is read and written only through the
     * accessors that assert a non-main thread.
     */
    private String mUserToken;
    /**
     * Listeners waiting for a token. They are touched only inside tasks run on mMainExecutor, and
     * the set is emptied after each notification so each listener is called once. Being a HashSet,
     * it keeps the same listener object only once even if it asks twice.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();
    /**
     * Not final because clearEventStore swaps in the recreated database; background tasks use
     * whichever instance is current when they run.
     */
    private SQLiteDatabase mDatabase;

    AnalyticsEventStore(
        @NonNull Context context,
        @NonNull Executor mainExecutor,
        @NonNull Executor backgroundExecutor,
        @NonNull String richieAppIdentifier,
        @NonNull IAnalyticsUserTokenDownloader userTokenDownloader
    ) {
        // Must be built off the main thread because opening the writable database and reading the
        // stored token both touch disk.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mUserTokenDownloader.setTokenListener(this);

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            // versionCode is an int; concatenating it with "" gives the string sent as
            // clientVersionNumber.
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception e) {
            Log.error("Could not get package information!");
            // Every uploaded event carries these package fields, so a failure here aborts
            // construction.
            throw new IllegalStateException(e);
        }

        // A token saved by an earlier run is reused; only when none is stored does a download
        // start, posted to the main executor.
        mUserToken = getUserTokenFromDatabase();
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Reads the token on the background executor, then, back on the main executor, either answers
     * at once or parks the listener and asks the downloader. A parked listener is later called
     * through notifyTokenListeners, from either onReceivedToken or onFailedTokenDownload.
     */
    void getUserToken(@NonNull IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            @Nullable String token = getUserToken();
            mMainExecutor.execute(() -> {
                if (token != null) {
                    tokenListener.onReceivedToken(token);
                } else {
                    mTokenListeners.add(tokenListener);
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        });
    }

    private @Nullable String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    private void setUserToken(@Nullable String userToken) {
        Assertions.assertNotMainThread();
        mUserToken = userToken;
    }

    void addEventInBackground(@NonNull Event analyticsEvent) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            addEvent(analyticsEvent);
        });
    }

    @Override
    public void execute(AsyncDatabaseRunnable asyncDatabaseRunnable) {
        // Runs the caller's work on the background executor with the database instance that is
        // current at run time.
        mBackgroundExecutor.execute(() -> asyncDatabaseRunnable.run(mDatabase));
    }

    @Override
    public void addEvent(@NonNull Event analyticsEvent) {
        // TOKEN is stored as null when no token is known yet; saveUserToken later fills in such
        // rows.
        Assertions.assertNotMainThread();
        Log.debug("Event: " + analyticsEvent);
        final ContentValues values = new ContentValues();
        values.put("NAME", analyticsEvent.nameJSON);
        values.put("PARAMETERS", analyticsEvent.parametersJSON);
        values.put("DATE", analyticsEvent.timestamp);
        values.put("TOKEN", getUserToken());
        mDatabase.insert("EVENTS", null, values);
    }

    void getEvents(@NonNull EventsResultListener eventsResultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // These defaults mean "nothing to upload" and are replaced only once the JSON wrapper
            // has been built.
            long highestEventNumber = NO_EVENTS;
            JSONObject eventObject = null;
            final String userToken = getUserToken();
            // With no token nothing is read, so events stay stored until a token arrives.
            if (userToken == null) {
                postEventsResult(new EventsResult(null, highestEventNumber), eventsResultListener);
                return;
            }

            JSONArray events = createEvents();
            JSONObject eventsObject = new JSONObject();
            try {
                long lastEventNumber = NO_EVENTS;
                // Rows come back ordered by _id, so the last element holds the highest id. For
                // example, ids 4, 5 and 9 give 9, and a later deleteEvents(9) removes all three.
                if (events.length() > 0) {
                    lastEventNumber = events.getJSONObject(events.length() - 1).getLong(EVENT_NUMBER_KEY);
                }
                eventsObject.put("events", events);
                eventObject = eventsObject;
                highestEventNumber = lastEventNumber;
            } catch (JSONException e) {
                Log.error(e);
            }

            postEventsResult(new EventsResult(eventObject, highestEventNumber), eventsResultListener);
        });
    }

    /**
     * Removes every row whose _id is at most the given number, then runs VACUUM so SQLite shrinks
     * the file.
     */
    void deleteEvents(long highestEventNumber) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            int deleted = mDatabase.delete("EVENTS",
                "_id" + "<= ?", new String[]{ highestEventNumber + "" });
            Log.debug("Deleted row count: " + deleted);
            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    void clearEventStore() {
        clearEventStore(null);
    }

    /**
     * On the background executor it clears the in-memory token and replaces the whole database
     * through the helper; the optional listener then runs on the main executor.
     */
    void clearEventStore(@Nullable CompletionListener completionListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            setUserToken(null);
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (completionListener != null) {
                mMainExecutor.execute(completionListener::onComplete);
            }
        });
    }

    private @Nullable String getUserTokenFromDatabase() {
        // A limit of "1" reads at most one row; an empty table yields null, which makes the
        // constructor start a download.
        Cursor cursor = mDatabase.query("TOKENSTORE",
            null, null, null, null, null, null, "1");

        @Nullable String token = null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("TOKEN");
            token = cursor.getString(columnIndex);
        }
        cursor.close();
        return token;
    }

    private void postEventsResult(@NonNull EventsResult eventsResult, EventsResultListener eventsResultListener) {
        mMainExecutor.execute(() -> eventsResultListener.onResult(eventsResult));
    }

    private void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    /**
     * Reads up to EVENT_LIMIT of the oldest rows by _id and converts each one; a row whose JSON
     * cannot be built is skipped.
     */
    private JSONArray createEvents() {
        Cursor cursor = mDatabase.query("EVENTS", null, null, null, null, null,
                "_id", "" + EVENT_LIMIT);

        JSONArray events = new JSONArray();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject eventObject = getEventFromDatabase(cursor);
                if (eventObject != null) {
                    events.put(eventObject);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return events;
    }

    /**
     * Builds the upload object for one row from client and app metadata plus the row's id,
     * timestamp, name and optional parameters. NAME holds JSON array text and PARAMETERS holds
     * JSON object text; a parse failure makes the method return null.
     */
    private @Nullable JSONObject getEventFromDatabase(Cursor cursor) {
        long databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long date = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parameters = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        String userToken = cursor.getString(cursor.getColumnIndex("TOKEN"));

        Assertions.assertTrue(name != null);
        Assertions.assertTrue(userToken != null);

        @Nullable JSONObject metaData = new JSONObject();

        try {
            metaData.put("clientVersionName", mClientVersionName);
            metaData.put("clientVersionNumber", mClientVersionNumber);
            metaData.put("clientIdentifier", mClientIdentifier);
            metaData.put("clientTimeZoneOffset", getTimeZoneOffset());
            metaData.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            metaData.put("richieAppIdentifier", mRichieAppIdentifier);
            metaData.put("richieUserToken", userToken);
            metaData.put(EVENT_NUMBER_KEY, databaseId);
            metaData.put("richieSDKVersion", "119");
            metaData.put("richieSDKPlatform", "android");
            metaData.put("timestamp", date);
            metaData.put("name", new JSONArray(name));
            if (parameters != null) {
                metaData.put("parameters", new JSONObject(parameters));
            }
        } catch (JSONException e) {
            Log.error(e);
            metaData = null;
        }

        return metaData;
    }

    private static int getTimeZoneOffset() {
        // getOffset returns milliseconds, including daylight saving at the current instant; for
        // example, UTC+2 gives 7200000 / 1000 = 7200.
        return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000; // in seconds
    }

    @Override
    public void onReceivedToken(@NonNull String token) {
        // The token is saved before listeners are notified, so a waiting listener that queries the
        // store afterwards finds it.
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    @Override
    public void onFailedTokenDownload() {
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    /**
     * Every parked listener gets the same outcome: onReceivedToken for a token,
     * onFailedTokenDownload for null.
     */
    private void notifyTokenListeners(@Nullable String token) {
        for (IAnalyticsUserTokenDownloader.TokenListener tokenListener : mTokenListeners) {
            if (token != null){
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        mTokenListeners.clear();
    }

    private void saveUserToken(@NonNull String token) {
        Assertions.assertNotMainThread();
        // The first stored token wins; a token that arrives while one is held is ignored.
        if (getUserToken() != null) {
            return;
        }

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("TOKEN", token);
            // Deleting before inserting keeps TOKENSTORE at a single row.
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, values);

            // Events stored before the token was available get the token too
            ContentValues updateValues = new ContentValues();
            updateValues.put("TOKEN", token);
            int updatedCount = mDatabase.update("EVENTS", updateValues, "TOKEN IS NULL", null);
            Log.debug("Updated row count: " + updatedCount);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
            // setTransactionSuccessful was not reached, so endTransaction in the finally block
            // rolls back and mUserToken stays unchanged.
            return;
        } finally {
            mDatabase.endTransaction();
        }
        // Reached only when the transaction committed, so the in-memory token matches the stored
        // one.
        setUserToken(token);
    }

    interface EventsResultListener {
        void onResult(@NonNull EventsResult eventsResult);
    }

    interface CompletionListener {
        void onComplete();
    }

    /**
     * events is null when there was no token or the wrapper failed; highestEventNumber is
     * NO_EVENTS in those cases and when the batch is empty.
     */
    static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        EventsResult(@Nullable JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }
}
