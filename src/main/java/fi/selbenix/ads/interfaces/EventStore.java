package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * The analytics event database. Runnables and additions run on the database thread.
 */
public interface EventStore {
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void execute(AsyncDatabaseRunnable asyncDatabaseRunnable);

    void addEvent(Event event);
}
