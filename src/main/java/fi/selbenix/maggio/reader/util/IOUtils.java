/*
 * Closes resources and aborts atomic-file writes, logging problems instead of passing checked
 * exceptions up. Null arguments are ignored.
 */
package fi.selbenix.maggio.reader.util;

import android.support.v4.util.AtomicFile;

import fi.selbenix.richiekit.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils {

    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException exception) {
                Log.error("unexpected error from close", exception);
                throw exception;
            } catch (Exception exception) {
                Log.warn("exception during close", exception);
            }
        }
    }

    public static void failSilently(AtomicFile atomicFile, FileOutputStream outputStream) {
        if (atomicFile != null) {
            try {
                // failWrite closes the stream and discards the partially written new file.
                atomicFile.failWrite(outputStream);
            } catch (Exception exception) {
                Log.warn("exception during failWrite", exception);
            }
        }
    }

}
