/*
 * Slot and session events are written as rows through the EventStore's async database runnables,
 * or queued in mPendingEvents until onAnalyticsLoggerInitCompleted supplies the store and replays
 * them in order. The caller must call startSession before logging slot events and endSession
 * afterwards; the session flag and identifier are only read and written on the caller's side. Two
 * other fields, suffixed ForDatabaseThread, are touched only inside runnables passed to
 * eventStore.execute. onConsolidateEvents reads the rows in _id order and rebuilds sessions with
 * getAdInventorySessions. A session still running at consolidation carries over into the next run
 * through mLastDumpedSessionForDatabaseThread.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores raw session and slot events in the ADINVENTORYEVENT table. On consolidation it folds them
 * into one "fi.selbenix.adinventory" event per session and empties the table.
 */
class AdInventoryAnalytics implements EventStorePlugin {

    /**
     * Called once per startSession; the string it returns is written into every row of that
     * session.
     */
    interface UuidProvider {
        String getUuid();
    }

    /**
     * Each type is stored as the only element of the EVENTTYPE JSON array, and
     * getAdInventorySessions matches rows by these exact strings, so renaming one orphans rows
     * already in the table.
     */
    private static final String EVENT_TYPE_SESSION_BEGIN = "session_begin";
    private static final String EVENT_TYPE_SESSION_END = "session_end";
    private static final String EVENT_TYPE_DISPLAY_OPPORTUNITY = "display_opportunity";
    private static final String EVENT_TYPE_AD_APPEAR = "ad_appear";
    private static final String EVENT_TYPE_AD_DISAPPEAR = "ad_disappear";
    private static final String EVENT_PARAM_KEY_SESSION_IDENTIFIER = "session";
    private static final String EVENT_PARAM_KEY_SLOT = "slot";

    private final UuidProvider mUuidProvider;
    private final Clock mClock;

    /**
     * Events logged while mEventStore is still null, each kept with its database-thread runnable.
     */
    private final List<EventRunnableWrapper> mPendingEvents = new ArrayList<>();
    private EventStore mEventStore;

    /**
     * mCurrentSessionIdentifier is not cleared by endSession, so slot events logged after
     * endSession only warn and are stored under the ended session's identifier.
     */
    private boolean mIsSessionOpen;
    private String mCurrentSessionIdentifier;
    /**
     * Set by the begin row's runnable just before insertion, so a consolidation queued later sees
     * which session is still running and leaves it without an end.
     */
    private String mCurrentSessionIdentifierForDatabaseThread;
    /**
     * Copy of the last session emitted by the previous consolidation, with its events cleared; it
     * seeds the next consolidation so a session spanning two runs continues.
     */
    private Session mLastDumpedSessionForDatabaseThread;

    AdInventoryAnalytics(final UuidProvider uuidProvider, final Clock clock) {
        mUuidProvider = uuidProvider;
        mClock = clock;
    }

    /**
     * Logs an ad display opportunity event.
     *
     * @param slotIdentifier the identifier of the ad's slot.
     */
    void logAdDisplayOpportunityEvent(final String slotIdentifier) {
        // Only this entry point rejects a null or empty slot; appear and disappear pass the slot
        // through unchecked.
        if (slotIdentifier == null || slotIdentifier.length() == 0) {
            throw new IllegalArgumentException("Slot identifier cannot be empty.");
        }
        addEvent(slotIdentifier, EVENT_TYPE_DISPLAY_OPPORTUNITY);
    }

    /**
     * Logs an ad appearance event (i.e. an ad appeared in the slot).
     *
     * @param slotIdentifier the identifier of the ad's slot.
     */
    void logAdAppearanceEvent(final String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_APPEAR);
    }

    /**
     * Logs an ad disappearance event (i.e. an ad has either been closed or has been replaced).
     *
     * @param slotIdentifier the identifier of the ad's slot.
     */
    void logAdDisappearanceEvent(final String slotIdentifier) {
        addEvent(slotIdentifier, EVENT_TYPE_AD_DISAPPEAR);
    }

    /**
     * Starts an Ad Inventory Analytics session.
     *
     * You'll also need to end the session by calling endSession().
     */
    void startSession() {
        // A second startSession without endSession throws instead of replacing the running
        // session.
        if (mIsSessionOpen) {
            throwInvalidSessionStateException("Richie Ad Inventory Analytics session is already open.");
        }

        // Updated at once on the caller's side so slot events logged right after carry the new
        // identifier, while the database-thread copy only changes when the begin row is inserted.
        mCurrentSessionIdentifier = mUuidProvider.getUuid();
        mIsSessionOpen = true;
        // An event's logging happens in an async manner using EventStore.AsyncDatabaseRunnable's so we should update the session id used by the event-to-be-saved's database only right before the addition happens in the database thread.
        final String currentSessionIdentifier = mCurrentSessionIdentifier;

        // The runnable runs on the database thread just before the begin row is inserted. It
        // clears the carried-over session if it has already ended, so the new one starts fresh in
        // the next consolidation.
        addLifecycleEvent(mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_BEGIN, mPendingEvents, mClock, new Runnable() {
            @Override
            public void run() {
                mCurrentSessionIdentifierForDatabaseThread = currentSessionIdentifier;
                // A carried-over session with endTime still null is kept; the next consolidation
                // seeds with it, meets this begin row and closes it with JSONObject.NULL.
                if (mLastDumpedSessionForDatabaseThread != null && mLastDumpedSessionForDatabaseThread.endTime != null) {
                    mLastDumpedSessionForDatabaseThread = null;
                }
            }
        });
    }

    /**
     * Ends an Ad Inventory Analytics session.
     */
    void endSession() {
        // Throws if no session was ever started.
        if (mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }

        // Throws on a second endSession.
        if (!mIsSessionOpen) {
            throwSessionNotOpenExceptionWithInstructions();
        }

        mIsSessionOpen = false;

        // The end row needs no database-thread update, so no runnable is passed.
        addLifecycleEvent(mEventStore, mCurrentSessionIdentifier, EVENT_TYPE_SESSION_END, mPendingEvents, mClock, null);
    }

    private void addEvent(final String slotIdentifier, final String eventType) {
        // Only a never-started analytics throws here; logging after endSession is allowed and
        // merely warned about.
        if (mCurrentSessionIdentifier == null) {
            throwSessionNotOpenExceptionWithInstructions();
        }

        if (!mIsSessionOpen) {
            Log.warn("Session not open when logging ad inventory event for slot: " + slotIdentifier);
        }

        // Builds name ["ad_appear"] style arrays and parameters {session, slot}, with the
        // timestamp taken from the clock in seconds.
        final Event event;
        try {
            JSONArray nameJSON = new JSONArray();
            nameJSON.put(eventType);

            JSONObject parametersJSON = new JSONObject();
            parametersJSON.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, mCurrentSessionIdentifier);
            parametersJSON.put(EVENT_PARAM_KEY_SLOT, slotIdentifier);

            JSONObject eventJSON = new JSONObject();
            eventJSON.put("name", nameJSON);
            eventJSON.put("parameters", parametersJSON);

            event = Event.createEventWithTimestamp(eventJSON, Helpers.getDateAsSeconds(mClock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
            return;
        }

        addEvent(mEventStore, event, mPendingEvents, null);
    }

    private static void throwSessionNotOpenExceptionWithInstructions() {
        throwInvalidSessionStateException("Richie Ad Inventory Analytics session not open.");
    }

    /**
     * Every session-state error is an IllegalStateException carrying the same setup hint.
     */
    private static void throwInvalidSessionStateException(final String message) {
        throw new IllegalStateException(message
                + "\n\nMake sure that AdManager has been initialized in Application.onCreate().\n"
                + "Please see http://developer.example/android for details.\n\n");
    }

    /**
     * If the lifecycle event cannot be built, its runnable is dropped too, so a failed begin
     * leaves the database-thread session identifier unchanged.
     */
    private static void addLifecycleEvent(final EventStore eventStore, final String identifier, final String eventType, final List<EventRunnableWrapper> pendingEvents, final Clock clock, final Runnable runnable) {
        final Event event = createSessionLifecycleEvent(identifier, eventType, clock);
        if (event == null) {
            return;
        }

        addEvent(eventStore, event, pendingEvents, runnable);
    }

    /**
     * With a store, the insert is deferred to eventStore.execute; without one, the event waits in
     * pendingEvents. Columns get the name JSON string, the parameters JSON string and the seconds
     * timestamp.
     */
    private static void addEvent(final EventStore eventStore, final Event event, final List<EventRunnableWrapper> pendingEvents, final Runnable dbThreadRunnable) {
        if (eventStore != null) {
            eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
                @Override
                public final void run(SQLiteDatabase database) {
                    // Runs before the insert, inside the same runnable, so database-thread state
                    // changes in the same order as the rows.
                    if (dbThreadRunnable != null) {
                        dbThreadRunnable.run();
                    }

                    ContentValues values = new ContentValues();
                    values.put("EVENTTYPE", event.nameJSON);
                    values.put("PARAMETERS", event.parametersJSON);
                    values.put("DATE", event.timestamp);
                    database.insert("ADINVENTORYEVENT", null, values);
                }
            });
        } else {
            pendingEvents.add(new EventRunnableWrapper(event, dbThreadRunnable));
        }
    }

    private static Event createSessionLifecycleEvent(final String identifier, final String eventType, final Clock clock) {
        try {
            JSONArray nameJSON = new JSONArray();
            nameJSON.put(eventType);

            JSONObject parametersJSON = new JSONObject();
            parametersJSON.put(EVENT_PARAM_KEY_SESSION_IDENTIFIER, identifier);

            JSONObject eventJSON = new JSONObject();
            eventJSON.put("name", nameJSON);
            eventJSON.put("parameters", parametersJSON);

            return Event.createEventWithTimestamp(eventJSON, Helpers.getDateAsSeconds(clock.getCurrentDate()));
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Each pending event goes to addEvent in logging order. With a non-null store the list is not
     * modified while iterated, and it is cleared once all have been handed over.
     */
    @Override
    public void onAnalyticsLoggerInitCompleted(final EventStore eventStore) {
        mEventStore = eventStore;

        for (final EventRunnableWrapper pendingEvent : mPendingEvents) {
            addEvent(mEventStore, pendingEvent.event, mPendingEvents, pendingEvent.dbThreadRunnable);
        }

        mPendingEvents.clear();
    }

    /**
     * Everything runs in one database runnable. An exception skips setTransactionSuccessful, so
     * endTransaction rolls back the delete and the raw rows stay for the next attempt.
     */
    @Override
    public void onConsolidateEvents(final EventStore eventStore) {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(final SQLiteDatabase database) {
                List<Session> sessions = getAdInventorySessions(database, mLastDumpedSessionForDatabaseThread, mCurrentSessionIdentifierForDatabaseThread);

                database.beginTransaction();
                try {
                    for (Session session : sessions) {
                        // Each aggregated event is stamped with the consolidation time, not the
                        // session's own times.
                        Event event = session.createEvent(Helpers.getDateAsSeconds(mClock.getCurrentDate()));
                        eventStore.addEvent(event);
                    }

                    // Example: session X has begin and two opportunities and is still current. It
                    // is emitted without "end", then kept here with no events. The next run seeds
                    // with X, so a later end row gives X its end time and only the newer events.
                    if (sessions.size() > 0) {
                        mLastDumpedSessionForDatabaseThread = new Session(sessions.get(sessions.size() - 1));
                        mLastDumpedSessionForDatabaseThread.inventoryEvents.clear();
                    } else {
                        mLastDumpedSessionForDatabaseThread = null;
                    }

                    database.delete("ADINVENTORYEVENT", null, null);

                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.error(e);
                } finally {
                    database.endTransaction();
                }

                // VACUUM runs after endTransaction because SQLite rejects VACUUM inside a
                // transaction; it reclaims the space freed by the delete.
                database.execSQL("VACUUM");
            }
        });
    }

    /**
     * Rows are walked in insertion order with at most one current session; finished sessions go to
     * the list.
     */
    private static List<Session> getAdInventorySessions(final SQLiteDatabase database, final Session lastDumpedSession, final String currentSessionIdentifier) {
        Cursor c = database.query("ADINVENTORYEVENT", null, null, null, null, null, "_id", null);
        List<Session> sessions = new ArrayList<>();
        Session session = null;
        // Seeds with a copy so changes here do not alter the stored carried-over session.
        if (lastDumpedSession != null) {
            session = new Session(lastDumpedSession);
        }
        if (c.moveToFirst()) {
            do {
                String name;

                Event event = getAdInventoryEvent(c);
                JSONObject parametersJSON;
                JSONArray nameJSON;

                // An unparseable row is skipped; continue in this do-while jumps to
                // c.moveToNext(), so the walk goes on.
                try {
                    parametersJSON = new JSONObject(event.parametersJSON);
                    nameJSON = new JSONArray(event.nameJSON);
                    name = nameJSON.getString(0);
                } catch (Exception e) {
                    Log.error(e);
                    continue;
                }

                if (EVENT_TYPE_SESSION_BEGIN.equals(name)) {
                    // If a previous iteration did not have a matching end session event, it won't get added. Fix it up in case it was supposed to be.
                    if (session != null && !sessions.contains(session)) {
                        // JSONObject.NULL is non-null, so createEvent writes "end": null, marking
                        // the session closed without an end row rather than still running.
                        if (session.endTime == null) {
                            session.endTime = JSONObject.NULL;
                        }
                        sessions.add(session);
                        session = null;
                    }
                    try {
                        String sessionIdentifier = parametersJSON.getString(EVENT_PARAM_KEY_SESSION_IDENTIFIER);
                        session = new Session(sessionIdentifier, event.timestamp);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }
                } else if (EVENT_TYPE_SESSION_END.equals(name)) {
                    // An end row with no session is logged and ignored.
                    if (session == null) {
                        Log.error("No session open for end session event at ' " + event.timestamp + ": " + parametersJSON.toString());
                        continue;
                    }
                    // session keeps pointing at the ended session, so slot rows before the next
                    // begin still append to it.
                    session.endTime = event.timestamp;
                    sessions.add(session);
                } else if (EVENT_TYPE_DISPLAY_OPPORTUNITY.equals(name)) {
                    // Slot rows outside any session are logged and dropped.
                    if (session == null) {
                        Log.error("No session open for display opportunity event at ' " + event.timestamp + ": " + parametersJSON.toString());
                        continue;
                    }
                    String slot;
                    try {
                        slot = parametersJSON.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }

                    // Each map becomes one object in adInventoryEvents; the type values are
                    // camelCase and differ from the stored event names.
                    Map<String, Object> inventoryEvent = new HashMap<>();
                    inventoryEvent.put("timestamp", event.timestamp);
                    inventoryEvent.put("slot", slot);
                    inventoryEvent.put("type", "displayOpportunity");

                    session.inventoryEvents.add(inventoryEvent);
                } else if (EVENT_TYPE_AD_APPEAR.equals(name)) {
                    if (session == null) {
                        Log.error("No session open for inventory event at ' " + event.timestamp + ": " + parametersJSON.toString());
                        continue;
                    }
                    String slot;
                    try {
                        slot = parametersJSON.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }

                    Map<String, Object> inventoryEvent = new HashMap<>();
                    inventoryEvent.put("timestamp", event.timestamp);
                    inventoryEvent.put("slot", slot);
                    inventoryEvent.put("type", "adAppear");

                    session.inventoryEvents.add(inventoryEvent);
                } else if (EVENT_TYPE_AD_DISAPPEAR.equals(name)) {
                    if (session == null) {
                        Log.error("No session open for inventory event at ' " + event.timestamp + ": " + parametersJSON.toString());
                        continue;
                    }
                    String slot;
                    try {
                        slot = parametersJSON.getString(EVENT_PARAM_KEY_SLOT);
                    } catch (Exception e) {
                        Log.error(e);
                        continue;
                    }

                    Map<String, Object> inventoryEvent = new HashMap<>();
                    inventoryEvent.put("timestamp", event.timestamp);
                    inventoryEvent.put("slot", slot);
                    inventoryEvent.put("type", "adDisappear");

                    session.inventoryEvents.add(inventoryEvent);
                } else {
                    Log.error("Unknown event type: " + name);
                }
            } while (c.moveToNext());
        }
        c.close();

        // Adds a trailing session that the end branch did not add, judged by reference on the last
        // element. It gets an end only if it is not the current session: current X stays open, an
        // older one gets JSONObject.NULL.
        if (session != null && (sessions.size() == 0 || sessions.get(sessions.size() - 1) != session)) {
            if (!session.identifier.equals(currentSessionIdentifier)) {
                session.endTime = JSONObject.NULL;
            }
            sessions.add(session);
        }
        return sessions;
    }

    /**
     * Columns are looked up by name, so they must match the keys used by the insert in addEvent.
     */
    private static Event getAdInventoryEvent(final Cursor cursor) {
        return Event.createEventWithTimestamp(
                cursor.getString(cursor.getColumnIndex("EVENTTYPE")),
                cursor.getString(cursor.getColumnIndex("PARAMETERS")),
                cursor.getLong(cursor.getColumnIndex("DATE"))
        );
    }

    /**
     * Keeps a queued event paired with its runnable so replay still updates the database-thread
     * session state.
     */
    static class EventRunnableWrapper {
        final Event event;
        final Runnable dbThreadRunnable;

        EventRunnableWrapper(final Event event, final Runnable dbThreadRunnable) {
            this.event = event;
            this.dbThreadRunnable = dbThreadRunnable;
        }
    }

    /**
     * endTime is null while running (no "end" key), a seconds timestamp from an end row, or
     * JSONObject.NULL when closed without one.
     */
    static class Session {
        final String identifier;
        final long startTime;
        Object endTime;

        final List<Map<String, Object>> inventoryEvents = new ArrayList<>();

        /**
         * The list is new but holds the same map objects, so clearing a copy's list leaves the
         * emitted session's list untouched.
         */
        Session(final Session aSession) {
            identifier = aSession.identifier;
            startTime = aSession.startTime;
            endTime = aSession.endTime;
            for (final Map<String, Object> inventoryEvent : aSession.inventoryEvents) {
                inventoryEvents.add(inventoryEvent);
            }
        }

        Session(final String identifier, final long startTime) {
            this.identifier = identifier;
            this.startTime = startTime;
        }

        /**
         * Builds name ["fi.selbenix.adinventory"] and parameters {sessionIdentifier, start,
         * adInventoryEvents, end?}, stamped with the consolidation time rather than the session
         * times.
         */
        Event createEvent(final long timestamp) throws JSONException {
            JSONArray nameJSON = new JSONArray();
            nameJSON.put("fi.selbenix.adinventory");

            JSONObject parametersJSON = new JSONObject();
            parametersJSON.put("sessionIdentifier", identifier);
            parametersJSON.put("start", startTime);

            JSONArray adInventoryEvents = new JSONArray();
            for (final Map<String, Object> adInventoryEvent : inventoryEvents) {
                // Each map turns into a JSON object with timestamp, slot and type keys.
                adInventoryEvents.put(new JSONObject(adInventoryEvent));
            }

            parametersJSON.put("adInventoryEvents", adInventoryEvents);

            if (endTime != null) {
                parametersJSON.put("end", endTime);
            }

            return Event.createEventWithTimestamp(nameJSON.toString(), parametersJSON.toString(), timestamp);
        }
    }
}
