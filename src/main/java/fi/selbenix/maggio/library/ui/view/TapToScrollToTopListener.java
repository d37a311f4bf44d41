package fi.selbenix.maggio.library.ui.view;

/**
 * Told when the user taps the current tab title or the logo to scroll the page to its top.
 */
public interface TapToScrollToTopListener {
    void onTapToScrollToTop();
}
