/*
 * Wraps an issue in view models: one per spread, each owning the view models of its pages, plus a
 * flat page list in issue order that reuses those same page objects. Slot ad spreads can be
 * spliced in later, which shifts the stored indices of every spread and page after them. Most
 * getters read straight through to the issue. The spread models must exist before the page list is
 * built, because each page is found by searching the spreads.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {

    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // Passes this so page view models can reach the issue model; mPages is still null at this
        // point.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        // Must follow the assignment of mSpreads, which createPageViewModels searches.
        mPages = createPageViewModels(issue.getPages());
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads, IssueViewModel issueViewModel) {
        List<SpreadViewModel> spreadViewModels = new ArrayList<>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    /**
     * Matches each issue page by identity to the view model a spread already created, so both
     * lists hold the same objects. A page found in no spread throws IllegalStateException.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        List<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel == null) {
                throw new IllegalStateException("No page view model found for page.");
            }
            pageViewModels.add(pageViewModel);
        }
        return pageViewModels;
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }

    public String getID() {
        return mIssue.getID();
    }

    public PageViewModel getPage(int pageIndex) {
        return mPages.get(pageIndex);
    }

    public int pageCount() {
        return mPages.size();
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    /**
     * Callers get a new array, so changing it leaves mSpreads untouched.
     */
    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public SpreadViewModel getSpread(int index) {
        return mSpreads.get(index);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Issue.Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    /**
     * Never returns null: a missing article list becomes an empty one.
     */
    public List<Article> getArticlesForToc() {
        ArrayList<Article> articles = mIssue.getArticlesForToc();
        if (articles != null) {
            return articles;
        }
        return new ArrayList<>();
    }

    /**
     * Inserts a one-page spread for each slot info, just before the spread at the info's index.
     * Those indices refer to the layout before any insertion, so indexOffset adds the number of
     * ads already inserted. Example: with indices 2 and 4, the first ad goes to 2 and the second
     * to 5, where original spread 4 now sits. This only holds when the infos come in ascending
     * index order.
     */
    public void addSlotInfos(List<SlotAdInfo> slotInfos) {
        int indexOffset = 0;
        for (SlotAdInfo slotAdInfo : slotInfos) {
            int indexInIssue = slotAdInfo.getSpreadIndex() + indexOffset;

            // The ad page takes the page index of the spread it displaces, so it lands in mPages
            // just before that spread's first page. An index equal to the spread count throws, so
            // nothing can be appended after the last spread.
            int pageIndexInIssue = mSpreads.get(indexInIssue).getFirstPage().getIndexInIssue();

            SpreadViewModel newSpread = new SpreadViewModel(slotAdInfo, indexInIssue, pageIndexInIssue, this);

            mPages.add(pageIndexInIssue, newSpread.getLeftPage());

            mSpreads.add(indexInIssue, newSpread);

            // Update indexInIssue of everything after the ad
            for (int i = indexInIssue + 1; i < mSpreads.size(); i++) {
                SpreadViewModel spreadViewModel = mSpreads.get(i);
                // Only the view models' counters move; the underlying Spread and Page objects keep
                // their stored indices.
                spreadViewModel.incrementIndexInIssue();
                for (PageViewModel pageViewModel : spreadViewModel.getPages()) {
                    pageViewModel.incrementIndexInIssue();
                }
            }

            indexOffset++;
        }
    }

    /**
     * Regular spreads are skipped; only inserted ad spreads hold a flight.
     */
    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public Issue getIssue() {
        return mIssue;
    }
}
