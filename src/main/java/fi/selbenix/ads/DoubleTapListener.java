/*
 * Receives the motion event of each double tap that WebViewWrapper detects.
 */
package fi.selbenix.ads;

import android.view.MotionEvent;

public interface DoubleTapListener {
    void onDoubleTap(MotionEvent origin);
}
