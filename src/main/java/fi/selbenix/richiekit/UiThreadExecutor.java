/*
 * Runs each task on the Android main thread by posting it to a Handler on the main looper.
 */
package fi.selbenix.richiekit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public enum UiThreadExecutor implements Executor {
    INSTANCE;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public final void execute(Runnable command) {
        mHandler.post(command);
    }
}
