/*
 * Wraps a spread and owns the view models of its pages. These are built either from the issue's
 * spread or, for an inserted slot ad, from a new Spread whose left page is a single slot ad page.
 * Page getters map the Spread's page references to the matching view model by identity.
 * IssueViewModel uses that lookup to share these page objects in its flat page list. The spread's
 * index in the issue is kept here and shifted when ads are inserted before it.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    /**
     * Null unless this is an inserted slot ad spread; it drives isSlotAdSpread and
     * invalidateSlotAdFlight.
     */
    private final SlotAdInfo mSlotAdInfo;
    /**
     * Starts from the Spread's stored index and is bumped by IssueViewModel; the Spread's own
     * index stays as it was.
     */
    private int mIndexInIssue;

    SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        mIndexInIssue = spread.getIndexInIssue();
    }

    /**
     * indexInSpread is the position among spreads and indexInPages the position among pages. The
     * page model is built before mSpread is assigned, and its Page then becomes the spread's left
     * page, which is how getLeftPage finds it.
     */
    SpreadViewModel(SlotAdInfo slotAdInfo, int indexInSpread, int indexInPages, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, indexInPages, this, issueViewModel);
        mPageViewModels.add(pageViewModel);

        Spread spread = new Spread();
        mSpread = spread;
        mSpread.setIndexInIssue(indexInSpread);

        mSpread.setForcedPageOrientation(Issue.Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInSpread;
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages, IssueViewModel issueViewModel) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    /**
     * Matches by identity, not equals. A null page, or one not held by this spread, gives null, so
     * the left, right, first and last getters return null when the Spread reports no such page.
     */
    PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        }
        for (PageViewModel pageViewModel : mPageViewModels) {
            if (pageViewModel.getPage() == page) {
                return pageViewModel;
            }
        }
        return null;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public Issue.Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    /**
     * The underlying Page is passed so the Spread can compute the frame.
     */
    public Rect frameForPage(PageViewModel pageViewModel, Size boundsSize, Issue.Orientation orientation, boolean scaleToFill, boolean fillToPageBotton, boolean useBoundsSizeForEstimatingNonRealisticScale, boolean isForSpreadViewMode) {
        return mSpread.frameForPage(pageViewModel.getPage(), boundsSize, orientation, scaleToFill, fillToPageBotton, useBoundsSizeForEstimatingNonRealisticScale, isForSpreadViewMode);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    void incrementIndexInIssue() {
        mIndexInIssue += 1;
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    /**
     * Decided by the last page's flag; SlotAdProcessor sends no page view for spreads where this
     * is true.
     */
    public boolean noAdsAfter() {
        return getLastPage().getPage().isNoAdsAfter();
    }

    /**
     * Does nothing for regular spreads; otherwise the flight is invalidated through AdsPrivateApi,
     * which logs any failure.
     */
    void invalidateSlotAdFlight() {
        if (mSlotAdInfo == null) {
            return;
        }

        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdInfo.getSlotAdFlight());
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
