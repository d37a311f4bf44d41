/*
 * Logs debugging aids: a depth-first listing of a directory tree, with each file's size in bytes
 * and a trailing slash on directories, and the caller's current stack trace between begin and end
 * markers.
 */
package fi.selbenix.richiekit;

import java.io.File;
import java.util.Arrays;

public class DebugUtils {
  public static void printContentsOfDirectory(File folder) {
    if (!folder.exists()) {
      Log.warn("Directory '" + folder.getPath() + "' does not exist.");
      return;
    }

    for (File file : folder.listFiles()) {
      if (file.isDirectory()) {
        Log.debug(file.getAbsolutePath() + "/");
        printContentsOfDirectory(file);
      } else {
        Log.debug(file.getAbsolutePath() + ": " + file.length());
      }
    }
  }

  public static void printStackTrace() {
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    // Element 0 is this method itself, so dropping it makes the trace start at its caller.
    stackTrace = Arrays.copyOfRange(stackTrace, 1, stackTrace.length);
    Log.debug("--- Begin stack trace ---");
    for (StackTraceElement el : stackTrace) {
      Log.debug(el.toString());
    }
    Log.debug("--- End stack trace ---");
  }
}
