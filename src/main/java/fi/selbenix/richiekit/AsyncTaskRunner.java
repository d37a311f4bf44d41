/*
 * Runs a Runnable off the main thread through a one-off AsyncTask on its default serial executor,
 * at background thread priority.
 */
package fi.selbenix.richiekit;

import android.os.AsyncTask;
import android.os.Process;

public class AsyncTaskRunner {

  public static void execute(final Runnable runnable) {

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected final Void doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();

        return null;
      }
    }.execute();
  }

}
