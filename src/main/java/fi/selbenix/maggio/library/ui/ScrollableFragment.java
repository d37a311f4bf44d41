package fi.selbenix.maggio.library.ui;

/**
 * A library page that can be scrolled back to its top, as when its tab is tapped again.
 */
public interface ScrollableFragment {
    void resetScroll();
}
