/*
 * Presents one page to the reader, either wrapping a page of the issue or representing a slot ad
 * page inserted between spreads. For a slot ad it builds a new Page attached to the issue and
 * marked as a slot ad page, with 1×1 page and thumbnail sizes in both orientations. Its index in
 * the issue is kept here and bumped by the issue view model when ads are inserted before it. Most
 * other getters read through to the Page.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    /**
     * Starts from the Page's stored index and only moves through incrementIndexInIssue; the Page's
     * own index stays as it was.
     */
    private int mIndexInIssue;
    /**
     * Null for issue pages; set only for inserted slot ad pages, where it makes isAdPage true and
     * supplies the flight.
     */
    private final SlotAdInfo mSlotAdInfo;

    PageViewModel(Page page, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    /**
     * indexInIssue is the position the ad page takes in the issue's flat page list; both the new
     * Page and this model start from it.
     */
    PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue, SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);

        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        createSlotAdPageOrientations(mPage);

        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Issue.Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Issue.Orientation.LANDSCAPE, page));
    }

    private PageOrientation createPageOrientation(Issue.Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));

        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));

        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);

        return pageOrientation;
    }

    public Page getPage() {
        return mPage;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    /**
     * Gives a 1-based number that skips ad pages. It walks the issue's pages in order, counting
     * non-ad pages until one has the same stored index as this page. Example: with stored indices
     * 0, 1 and 2, where 1 is an ad, page 2 gets 2. An ad page gets the number of the next non-ad
     * page. If nothing matches, the result is the count of all non-ad pages.
     */
    public int getIndexForExternalUse() {
        int index = 0;
        for (Page page : mPage.getIssue().getPages()) {
            if (page.getIndexInIssue() == mPage.getIndexInIssue()) {
                return index + 1;
            }
            if (!page.isAdPage()) {
                index++;
            }
        }
        return index;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    /**
     * True both for pages the issue marks as ads and for inserted slot ad pages.
     */
    public boolean isAdPage() {
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    /**
     * Null for every page that isn't an inserted slot ad page.
     */
    public SlotAdFlight getSlotAdFlight() {
        if (mSlotAdInfo != null) {
            return mSlotAdInfo.getSlotAdFlight();
        }

        return null;
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Issue.Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlaySource) {
        return htmlOverlaySource.getIndexHtmlPathUrl(mPage);
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * Null when the page has no article; getKicker below behaves the same way.
     */
    public String getTitle() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getTitle();
    }

    public String getKicker() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getKicker();
    }

    /**
     * Called by IssueViewModel.addSlotInfos for each page after an inserted ad.
     */
    void incrementIndexInIssue() {
        mIndexInIssue += 1;
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
