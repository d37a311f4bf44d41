/*
 * Holds a link layer's URL; pointIntersects returns true for any point, so every tap hits it.
 */
package fi.selbenix.ads;

import android.graphics.Point;

class NativeLinkLayer {
    private final String mUrl;

    NativeLinkLayer(final String url) {
        mUrl = url;
    }

    public String getURL() {
        return mUrl;
    }

    boolean pointIntersects(final Point point) {
        return true;
    }
}
