/*
 * Forwards results to a Receiver held only weakly, so results are dropped when the receiver has
 * been garbage-collected or was never set; with a non-null Handler, delivery runs on that
 * handler's thread.
 */
package fi.selbenix.maggio.library.util;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

@SuppressLint("ParcelCreator")
public class DetachableResultReceiver extends ResultReceiver {

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

    private WeakReference<Receiver> mRef;


    public DetachableResultReceiver(final Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        final Receiver receiver = mRef != null ? mRef.get() : null;
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public void setReceiver(final Receiver receiver) {
        if (mRef != null) {
            mRef.clear();
        }

        // Passing null detaches the current receiver.
        mRef = new WeakReference<>(receiver);
    }
}
