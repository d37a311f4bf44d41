/*
 * Defines the callbacks the reader uses to report page navigation, thumbnail grid display, link
 * clicks, rotation and activity teardown. Each callback takes an AnalyticsInfo describing the
 * product and issue, and the interface also holds the string constants those callbacks carry.
 */
package fi.selbenix.maggio.reader;

import java.util.Date;

public interface AnalyticsListener {
    interface AnalyticsInfo {
        String getProductName();
        String getProductTag();
        String getIssueTitle();
        String getIssueID();
        Date getPublishDate();
    }

    /**
     * trigger takes a GESTURE_PAN or GESTURE_TAP value, and pageTransitionDirection takes one of
     * the four direction values below. AdInventoryEventLogger counts only the two swipes.
     */
    void onNavigatedToPage(
            AnalyticsInfo info,
            int pageIndex,
            String pageTitle,
            String pageIdentifier,
            String trigger,
            String pageTransitionDirection,
            String orientation
    );

    void onNavigatedToThumbnailGrid(
            AnalyticsInfo info,
            String tappable, // String: "tap"
            String orientation //String: "portrait", "landscape", "unknown"
    );

    void onLinkClicked(AnalyticsInfo info, String linkHref, String linkText);

    void onRotated(
            AnalyticsInfo info,
            String orientation // String: "portrait", "landscape", "unknown"
    );

    /**
     * IssueReadingActivity passes null for info here, as it does for its other calls.
     */
    void onIssueReadingActivityDestroy(AnalyticsInfo info);

    // NavigatedToPage trigger
    String GESTURE_PAN = "pan";
    String GESTURE_TAP = "tap";

    // NavigatedToPage pageTransitionDirection
    String GESTURE_LEFTSWIPE = "leftswipe";
    String GESTURE_RIGHTSWIPE = "rightswipe";
    String GESTURE_PINCH = "pinch";
    String GESTURE_NONE = "none";

    // onRotated orientation
    String ORIENTATION_LANDSCAPE = "landscape";
    String ORIENTATION_PORTRAIT = "portrait";
    String ORIENTATION_UNKNOWN = "unknown";
}
