/*
 * Wraps one chosen ad for a named slot together with a callback that reports the ad as not shown.
 * The callback can only fire until the flight is marked as used in an ad view.
 */
package fi.selbenix.ads;

public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotName;
    private final Runnable mInvalidateCallback;
    /**
     * Once set, this stays true, so every later invalidate call does nothing.
     */
    private boolean mUsedInAdView;

    SlotAdFlight(Ad ad, String slotName, final Runnable invalidateCallback) {
        mAd = ad;
        mSlotName = slotName;
        mInvalidateCallback = invalidateCallback;
    }

    Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    /**
     * Runs the invalidate callback unless the flight has been used in an ad view.
     */
    public void invalidate() {
        if (mUsedInAdView)
            return;

        mInvalidateCallback.run();
    }

    void setUsedInAdView() {
        mUsedInAdView = true;
    }
}
