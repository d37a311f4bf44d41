/*
 * Moves incoming messages onto the main thread. Each postMessageOnUiThread overload posts a
 * Runnable to a main-looper Handler that calls the messageReceived overload with the same
 * arguments. The messageReceived bodies here do nothing; subclasses can override them.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

class RichieJavascriptInterface {
    /**
     * Bound to the main looper explicitly, so the interface can be constructed on any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RichieJavascriptInterface() {
    }

    protected void messageReceived(final String base) {

    }

    protected void messageReceived(final String base, final String parameters) {

    }

    protected void messageReceived(final String base, final String parameters, final String callback) {

    }

    /**
     * Returns at once; handling happens later on the main thread, in the order messages were
     * posted.
     */
    void postMessageOnUiThread(final String base) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base);
            }
        });
    }

    void postMessageOnUiThread(final String base, final String parameters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, parameters);
            }
        });
    }

    void postMessageOnUiThread(final String base, final String parameters, final String callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(base, parameters, callback);
            }
        });
    }
}
