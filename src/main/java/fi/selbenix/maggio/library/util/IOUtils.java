/*
 * Closes resources and deletes directories while swallowing or only logging failures, either on
 * the calling thread or on an AsyncTask.
 */
package fi.selbenix.maggio.library.util;

import android.database.Cursor;
import android.os.AsyncTask;

import fi.selbenix.richiekit.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class IOUtils {

    private IOUtils() {}


    /**
     * Null is a no-op and any exception from close is discarded.
     */
    public static final void close(Closeable object) {
        if (object == null) return;
        try {
            object.close();
        } catch (final Exception e) {
            // ignore
        }
    }

    public static final void close(Cursor object) {
        if (object == null) return;
        try {
            object.close();
        } catch (final Exception e) {
            // ignore
        }
    }

    public static final void deleteDirQuietly(final File storageDir) {
        try {
            // Deletes the directory recursively; a failure is only logged as a warning.
            FileUtils.deleteDirectory(storageDir);
            Log.verbose("directory deleted: " + storageDir);
        } catch (IOException e) {
            Log.warn("deleting directory failed, ignoring: " + storageDir, e);
        }
    }

    private static final int DEFAULT_DELETE_TRY_COUNT = 3;
    public static final void deleteDirQuietlyInBackground(final File storageDir) {
        deleteDirQuietlyInBackground(storageDir, DEFAULT_DELETE_TRY_COUNT);
    }

    public static final void deleteDirQuietlyInBackground(final File storageDir, final int tryCount) {
        new AsyncTask<Void, Void, IOException>() {

            @Override
            protected final IOException doInBackground(Void... params) {
                IOException exception = null;
                // All tryCount attempts run and only the last outcome is returned, since a success
                // resets the exception: with 3 tries, a failure followed by two successes returns
                // null. A tryCount of zero deletes nothing and returns null.
                for (int i = 0; i < tryCount; i++) {
                    try {
                        FileUtils.deleteDirectory(storageDir);
                        Log.verbose("directory deleted: " + storageDir);
                        exception = null;
                    } catch (final IOException e) {
                        exception = e;
                        try {
                            Thread.sleep(200);
                        } catch (final InterruptedException ignored) {}
                    }
                }
                return exception;
            }

            @Override
            protected final void onPostExecute(final IOException e) {
                // Runs on the main thread after the work finishes; only a failure of the last
                // attempt is logged.
                if (e != null) {
                    Log.error(e);
                }
            }

        }.execute();
    }
}
