/*
 * Stores analytics for one ad manager in SQLite: an events table, a token table, a network event
 * table and an ad-inventory event table, each event table capped at its newest rows by a trigger.
 * A new file is built at the current schema, older schemas gain only the tables they lack, and
 * downgrades throw. The file name comes from the ad manager ID, and recreateDatabase and
 * deleteDatabase work on that file.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each version added here needs a matching onUpgrade case that creates its new tables.
     */
    interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    /**
     * The token is the primary key, so SQLite rejects a duplicate token.
     */
    static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_TOKEN = "TOKEN";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * Unlike the other event tables, parameters are NOT NULL here.
     */
    static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";
        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * Fixes the database file name; getDefaultFilenameProvider derives it from the ad manager ID.
     */
    interface FilenameProvider {
        String getFilename();
    }

    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    AnalyticsEventDatabaseHelper(
            @NonNull final Context context,
            @NonNull final FilenameProvider filenameProvider
    ) {
        // The name is read once here; there is no cursor factory.
        super(
                context,
                filenameProvider.getFilename(),
                null,
                Versions.CURRENT
        );
    }

    /**
     * A fresh file gets every table directly at Versions.CURRENT, so onUpgrade never runs for it.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        createBaseTables(db);
        createNetworkEventsTable(db);
        createAdInventoryEventsTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

        // Each case creates only the tables that version lacked, e.g. 1 to 3 adds the network and
        // ad-inventory tables and 2 to 3 adds only ad-inventory.
        switch (oldVersion) {
            case Versions.LAUNCH:
                createNetworkEventsTable(db);
                createAdInventoryEventsTable(db);
                break;
            case Versions.NETWORK_EVENTS:
                createAdInventoryEventsTable(db);
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Thrown while SQLiteOpenHelper opens the database, so the open call fails.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    private static void createBaseTables(final SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + Event.TABLE_NAME + " (" +
                        Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        Event.COLUMN_NAME + " TEXT NOT NULL," +
                        Event.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                        Event.COLUMN_PARAMETERS + " TEXT," +
                        Event.COLUMN_TOKEN + " TEXT" +
                ")"
        );

        db.execSQL(
                "CREATE TABLE " + Token.TABLE_NAME + " (" +
                    Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL" +
                ")"
        );

        createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(final SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + NetworkEvent.TABLE_NAME + " (" +
                        NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," +
                        NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                        NetworkEvent.COLUMN_PARAMETERS + " TEXT" +
                ")"
        );

        createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(final SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " (" +
                        AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL," +
                        AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                        AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL" +
                ")"
        );

        createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    // Keeps only the newest 10000 rows of the given table.
    private static void createEventLimitTrigger(final SQLiteDatabase db, final String triggerName, final String tableName, final String idColumnName) {
        // Example: inserting id 10050 deletes ids up to 50. AUTOINCREMENT keeps ids rising, so
        // max(id) is always the newest row.
        db.execSQL(
                "create trigger " + triggerName + " " +
                        "after insert on " + tableName + " " +
                        "begin " +
                            "delete from " + tableName + " " +
                            "where " + idColumnName + " <= (select max(" + idColumnName + ") from " + tableName + ") - 10000; " +
                        "end;"
        );
    }

    @NonNull
    SQLiteDatabase recreateDatabase(@NonNull final SQLiteDatabase database) {
        database.close();

        final File databaseFile = new File(database.getPath());
        SQLiteDatabase.deleteDatabase(databaseFile);

        final SQLiteDatabase newDatabase = this.getWritableDatabase();
        Assertions.assertTrue(database != newDatabase);
        return newDatabase;
    }

    @NonNull
    static FilenameProvider getDefaultFilenameProvider(final String adManagerId) {
        // e.g. ID "abc" gives "abc.richie-events.db".
        return () -> adManagerId + "." + BASE_DATABASE_FILENAME;
    }

    static boolean deleteDatabase(
            @NonNull final Context context,
            @NonNull final String adManagerId
    ) {
        // Deletes the same file the default provider names and returns whether
        // Context.deleteDatabase succeeded.
        return context.deleteDatabase(getDefaultFilenameProvider(adManagerId).getFilename());
    }

}
