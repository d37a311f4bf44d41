/*
 * Counts ad display opportunities as a reader swipes through an issue that has an ad slot. Each
 * swipe that lands on a different spread from the last navigation logs one event for the slot,
 * unless the move crosses a boundary marked with noAdsAfter. The only state is the last spread
 * index, and every navigation in such an issue updates it, including taps.
 */
package fi.selbenix.maggio.reader;

import fi.selbenix.ads.AdManager;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;

class AdInventoryEventLogger implements AnalyticsListener {

    private final IssueViewModel mIssue;
    private final AdManager mAdManager;

    /**
     * Stays -1 until the first navigation. The range check below then skips the boundary rules, so
     * the first swipe onto a spread is always logged.
     */
    private int mCurrentSpreadIndex = -1;

    AdInventoryEventLogger(IssueViewModel issue, AdManager adManager) {
        mIssue = issue;
        mAdManager = adManager;
    }

    @Override
    public void onNavigatedToPage(
            AnalyticsInfo info,
            int pageIndex,
            String pageTitle,
            String pageIdentifier,
            String trigger,
            String pageTransitionDirection,
            String orientation
    ) {
        if (mIssue.getAdSlotName() == null) {
            return;
        }

        SpreadViewModel newSpread = mIssue.getPage(pageIndex).getSpread();

        int prevSpreadIndex = mCurrentSpreadIndex;
        // This is updated before the gesture check, so taps and jumps also move the baseline that
        // the next swipe is compared against.
        mCurrentSpreadIndex = newSpread.getIndexInIssue();
        boolean spreadChanged = prevSpreadIndex != mCurrentSpreadIndex;
        if (!spreadChanged) {
            return;
        }

        boolean doesPageTurn =
                (GESTURE_LEFTSWIPE.equals(pageTransitionDirection) |
                        GESTURE_RIGHTSWIPE.equals(pageTransitionDirection));
        if (!doesPageTurn) {
            return;
        }

        // A forward move crosses the boundary after the previous spread, and a backward move
        // crosses the boundary after the new spread. For example, both 3→4 and 4→3 are skipped
        // when spread 3 has noAdsAfter.
        if (prevSpreadIndex >= 0 && prevSpreadIndex < mIssue.spreadCount()) {
            SpreadViewModel prevSpread = mIssue.getSpread(prevSpreadIndex);
            if ((mCurrentSpreadIndex > prevSpreadIndex) && prevSpread.noAdsAfter()) {
                return;
            }
            if ((mCurrentSpreadIndex < prevSpreadIndex) && newSpread.noAdsAfter()) {
                return;
            }
        }

        mAdManager.logAdDisplayOpportunityEvent(mIssue.getAdSlotName());
    }

    @Override
    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String tappable, String orientation) {
        // No-op
    }

    @Override
    public void onLinkClicked(AnalyticsInfo info, String linkHref, String linkText) {
        // No-op
    }

    @Override
    public void onRotated(AnalyticsInfo info, String orientation) {
        // No-op
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
        // No-op
    }

}
