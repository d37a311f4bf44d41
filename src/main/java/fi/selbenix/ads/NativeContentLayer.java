package fi.selbenix.ads;

/**
 * A layer of a native ad; disposed with the NativeView.
 */
interface NativeContentLayer {
    void dispose();
}
