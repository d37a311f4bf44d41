/*
 * Static assertion helpers. The thread checks throw AssertionError when threadingAssertionsEnabled
 * is set. assertTrue throws only in debug builds; otherwise it logs the call site and passes the
 * error to an optional callback.
 */
package fi.selbenix.richiekit;

import android.os.Looper;

public class Assertions {

  public interface AssertionCallback {
    void onAssertionFailure(AssertionError e);
  }

  public static boolean threadingAssertionsEnabled = true;
  private static boolean sDebugBuild;
  private static AssertionCallback sAssertionCallback;

  public static void assertNotMainThread() {
    if (!threadingAssertionsEnabled) {
      return;
    }

    // Comparing loopers works because only the main thread has the main looper; a plain thread
    // without a looper gets null and counts as not main.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " + Thread.currentThread().getName());
    }
  }

  public static void assertMainThread() {
    if (!threadingAssertionsEnabled) {
      return;
    }

    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " + Thread.currentThread().getName());
    }
  }

  public static void assertTrue(boolean expression) {
    if (!expression) {
      AssertionError ex = new AssertionError();
      if (sDebugBuild) {
        throw ex;
      }

      // Index 3 is a fixed depth in the current stack, so calling assertTrue through another
      // helper shifts which frame is logged.
      String errorLine = "Assertion failure at: " + Thread.currentThread().getStackTrace()[3].toString();

      Log.error(errorLine);

      if (sAssertionCallback != null) {
        sAssertionCallback.onAssertionFailure(ex);
      }
    }
  }

  public static void setDebugBuild(boolean debugBuild) {
    sDebugBuild = debugBuild;
  }

  public static void setAssertionCallback(AssertionCallback callback) {
    sAssertionCallback = callback;
  }

}
