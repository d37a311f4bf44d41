/*
 * Drives the paged reader for one issue: it supplies one fragment per spread to a SpreadPager,
 * tells the pager where each scroll stop lies, and turns stop changes into the current page, the
 * visible-page set for the RuleEngine and analytics events. In portrait with a spread layout, each
 * page gets its own stop. Zooming a multi-page spread collapses it to a single screen-wide item
 * with one fewer stop; the pager layout is rebuilt when zooming starts and again when it ends.
 * Orientation is applied in two steps: onOrientationChange records it, and onSizeChanged applies
 * it once the pager's shape matches. Page requests made before the first layout are held and
 * replayed from a global-layout listener.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.AnalyticsUtils;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the pages of the pager of Issue screen.
 */
public class PagesPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener
{
    /**
     * Cached start offset of each scroll stop, indexed by stop. Null means stale;
     * getPageStopPointOffset rebuilds it on demand.
     */
    private int[] mStopOffsets;

    /**
     * Source of spreads and pages; stop, item and page indexes all resolve through it.
     */
    private IssueViewModel mIssue;
    private Maggio.IssuePresentationInfo mIssuePresentationInfo;
    private RuleEngine mRuleEngine;
    /**
     * The pager this adapter registers itself on in the constructor, as both its adapter and its
     * page-change listener.
     */
    private SpreadPager mSpreadPager;

    /**
     * True until the first global layout after construction or after viewRemovedFromWindow. While
     * true, page requests are stored rather than sent to the pager.
     */
    private boolean mFirstLayout;
    /**
     * Page to show once layout or orientation allows it; cleared after the first-layout listener
     * applies it.
     */
    private PageViewModel mPendingCurrentPage;
    private String mPendingCurrentPageGesture;
    /**
     * Set while the pager position is changed programmatically, so onMoveToPageStop ignores the
     * stop changes this causes.
     */
    private boolean mInOnSizeChanged;
    /**
     * Stop reached by the last finished scroll; compared with the next one to name the swipe
     * direction.
     */
    private int mLastStopIndex;

    /**
     * Orientation requested via onOrientationChange. It is copied into mOrientation only by
     * updateOrientation, so the two differ while a rotation waits for a matching size change.
     */
    private Issue.Orientation mPendingOrientation = Issue.Orientation.INVALID;
    private Issue.Orientation mOrientation = Issue.Orientation.INVALID;

    // Zooming state for one page portrait orientation:
    // Current spread zoomed in portrait mode.
    private SpreadViewModel mCurrentZoomedPortraitSpread;
    // Currently zoomed spread view.
    private SpreadView mCurrentZoomedSpreadView;
    // Spread view that began zooming but is still waiting for its zooming to start.
    private SpreadView mStartingZoomingSpreadView;
    // The old current stopIndex before starting zooming or -1.
    private int mBeforeZoomStopIndex = -1;
    // Track mCurrentPage without having to deal with fragments.
    private PageViewModel mCurrentPage;

    // If is currently manually changing zooming state
    private boolean mManagingZoom;

    /**
     * Stores collaborators and looks up the issue's presentation info by ID. It then binds itself
     * to the pager and waits for the first global layout before positioning anything.
     */
    public PagesPagerAdapter(FragmentManager fm, RuleEngine ruleEngine, String issueID, IssueViewModel issue, SpreadPager spreadPager)
    {
        super(fm);

        mRuleEngine = ruleEngine;
        mIssue = issue;
        mSpreadPager = spreadPager;
        mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(issueID);
        mFirstLayout = true;

        mSpreadPager.setAdapter(this);
        mSpreadPager.setOnPageChangeListener(this);

        mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Runs once per attachment. It waits until mFirstLayout is set and the pager has a
                // window token, meaning it is attached to a window.
                if (!mFirstLayout || mSpreadPager.getWindowToken() == null)
                {
                    return;
                }

                mFirstLayout = false;

                if (mPendingCurrentPage != null)
                {
                    // Saves and restores the flag instead of clearing it, so a caller already
                    // inside onSizeChanged keeps its guard. onMoveToPageStop is then called once,
                    // explicitly, below.
                    boolean ol = mInOnSizeChanged;
                    mInOnSizeChanged = true;
                    setPagerPage(mPendingCurrentPage);
                    mInOnSizeChanged = ol;

                    mPendingCurrentPage = null;
                }

                // Reports the current stop even without a pending page, so mCurrentPage, visible
                // pages and analytics get their first values here.
                onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                mPendingCurrentPageGesture = null;
            }
        });
    }

    /**
     * Picks the issue orientation for the device. For example, a landscape device with an issue
     * that lacks landscape but supports portrait and uses spreads yields LANDSCAPE through the
     * second rule. When no rule matches, it falls back to PORTRAIT if supported, else LANDSCAPE.
     */
    public static Issue.Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue)
    {
        int deviceOrientation = getDeviceOrientation(display, configuration);
        Issue.Orientation orientation = getIssueOrientation(issue, deviceOrientation);
        if (orientation == Issue.Orientation.INVALID)
        {
            orientation = getAnyOrientation(issue);
        }
        return orientation;
    }

    private static int getDeviceOrientation(Display display, Configuration configuration)
    {
        if (configuration.orientation != Configuration.ORIENTATION_UNDEFINED)
        {
            return configuration.orientation;
        }
        else
        {
            // Fall back to the display size when the configuration has no orientation.
            return getDeviceOrientationFromDisplay(display);
        }
    }

    /**
     * Landscape only when strictly wider than tall; a square display counts as portrait.
     */
    private static int getDeviceOrientationFromDisplay(Display display)
    {
        Point size = new Point();
        display.getSize(size);
        return (size.x > size.y) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Portrait is chosen only for a portrait device with a portrait-capable issue. LANDSCAPE is
     * chosen for a landscape-capable issue on a landscape device, or for a portrait-capable
     * spread-layout issue whenever the first branch did not match. Otherwise INVALID.
     */
    private static Issue.Orientation getIssueOrientation(IssueViewModel issue, int deviceOrientation)
    {
        Issue.Orientation orientation = Issue.Orientation.INVALID;
        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT && issue.supportsPortrait())
        {
            orientation = Issue.Orientation.PORTRAIT;
        }
        else if ((deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && issue.supportsLandscape())
            || issue.supportsPortrait() && issue.usesSpreadLayout())
        {
            orientation = Issue.Orientation.LANDSCAPE;
        }
        return orientation;
    }

    private static Issue.Orientation getAnyOrientation(IssueViewModel issue)
    {
        return issue.supportsPortrait() ? Issue.Orientation.PORTRAIT : Issue.Orientation.LANDSCAPE;
    }

    /**
     * Re-arms the first-layout path, so page requests are deferred again until the next global
     * layout with a window token.
     */
    public void viewRemovedFromWindow()
    {
        mFirstLayout = true;
    }

    /**
     * Ends any zoom first. Before the first layout, it only records the page and gesture for the
     * layout listener. Afterwards, it moves the pager and reports the stop, unless the page is
     * already current.
     */
    public void setCurrentPage(PageViewModel page, String gesture)
    {
        endZooming();

        if (mFirstLayout)
        {
            mPendingCurrentPage = page;
            mPendingCurrentPageGesture = gesture;
        }
        else
        {
            if (mCurrentPage == page)
            {
                return;
            }

            setPagerPage(page);
            onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), gesture);
        }
    }

    /**
     * Maps a page to a stop: the page's own index in one-page portrait mode, otherwise its
     * spread's index. While an orientation change is still pending, it keeps the page in
     * mPendingCurrentPage, because stop numbering depends on the orientation being applied.
     */
    private void setPagerPage(PageViewModel page)
    {
        if (mPendingOrientation != mOrientation)
        {
            mPendingCurrentPage = page;
        }
        else if (useOnePagePortraitMode())
        {
            mSpreadPager.setCurrentStopPoint(page.getIndexInIssue());
        }
        else
        {
            mSpreadPager.setCurrentStopPoint(page.getSpread().getIndexInIssue());
        }
    }

    /**
     * Before the first layout, the answer is the requested page, or page 0 if none was requested,
     * because mCurrentPage is only set by stop changes.
     */
    public PageViewModel getCurrentPage()
    {
        if (mFirstLayout)
        {
            return mPendingCurrentPage != null ? mPendingCurrentPage : mIssue.getPage(0);
        }
        else
        {
            return mCurrentPage;
        }
    }

    /**
     * Requires a valid orientation. The first one is applied at once, since nothing is laid out
     * yet. Later ones are applied by onSizeChanged once the pager's size matches. Repeating the
     * pending orientation does nothing.
     */
    public void onOrientationChange(Issue.Orientation orientation)
    {
        if (mIssue == null)
        {
            throw new IllegalStateException("Must have issue");
        }

        if (!orientation.isValid())
        {
            throw new IllegalArgumentException("Invalid orientation");
        }

        if (mPendingOrientation == orientation)
        {
            return;
        }

        mPendingOrientation = orientation;
        if (mOrientation == Issue.Orientation.INVALID)
        {
            updateOrientation();
        }

        endZooming();
    }

    private void updateOrientation()
    {
        mOrientation = mPendingOrientation;
        mRuleEngine.setCurrentOrientation(mOrientation);
    }

    /**
     * Marks the spread view holding the current page as appeared. This is skipped while a pending
     * page exists, because the first-layout path will report the stop itself.
     */
    public void onAppear()
    {
        // Only notify the current spread when no page change is pending
        if (mPendingCurrentPage == null)
        {
            for (View child : mSpreadPager.getExistingViews())
            {
                if (child instanceof SpreadView)
                {
                    SpreadView spreadView = (SpreadView)child;
                    if (spreadView.getSpread() == mCurrentPage.getSpread())
                    {
                        spreadView.didAppear();
                    }
                }
            }
        }
    }

    /**
     * Notifies every spread view the pager still holds, not only the current one.
     */
    public void onStop()
    {
        for (View child : mSpreadPager.getExistingViews())
        {
            if (child instanceof SpreadView)
            {
                ((SpreadView)child).didDisappear(true);
            }
        }
    }

    public void onDestroy()
    {
        for (View child : mSpreadPager.getExistingViews())
        {
            if (child instanceof SpreadView)
            {
                ((SpreadView)child).dispose();
            }
        }
    }

    /**
     * The fragment at this position must be the same one stored by the superclass, so the recycled
     * fragment and the superclass's bookkeeping stay in step.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Recycle the fragment before the superclass removes it
        SpreadFragment fragment = (SpreadFragment) object;
        fragment.recycle();
        SpreadFragment storedFragment = (SpreadFragment) super.getFragment(position);
        if (storedFragment != fragment)
        {
            throw new IllegalStateException("Internal state mismatch for index " + position + ", stored " + storedFragment + ", but got back " + fragment);
        }

        super.destroyItem(container, position, object);
    }

    /**
     * Item positions are spread indexes, so each spread gets one fragment. The fragment is
     * registered as a zoom source and set up for the current orientation.
     */
    @Override
    public Fragment getItem(int i)
    {
        SpreadViewModel spread = mIssue.getSpread(i);
        SpreadFragment fragment = SpreadFragment.newInstance(i, mIssuePresentationInfo.getIdentifier());
        fragment.setZoomViewListener(this);
        updateSpreadFragment(spread, fragment);

        return fragment;
    }

    /**
     * Forces a one-page layout only for single-page spreads in one-page portrait mode. Both values
     * are reapplied to live fragments after each size change.
     */
    private void updateSpreadFragment(SpreadViewModel spread, SpreadFragment fragment)
    {
        fragment.setForceOnePageLayout(shouldForceOnePageLayout(spread));
        fragment.setOrientation(mOrientation);
    }

    @Override
    public int getPageCount()
    {
        return mIssue.spreadCount();
    }

    /**
     * Drops the offset cache before the superclass notifies the pager, so the pager's next offset
     * queries recompute it.
     */
    @Override
    public void notifyScrollStopsChanged()
    {
        mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    /**
     * In one-page portrait mode, an unzoomed spread spans one pager width per page, so a two-page
     * spread is two screens wide. The zoomed spread shrinks to one screen. In other modes, every
     * spread is one screen wide.
     */
    @Override
    public int getPageWidth(int index)
    {
        int width;
        if (useOnePagePortraitMode())
        {
            SpreadViewModel spread = mIssue.getSpread(index);
            if (spread != mCurrentZoomedPortraitSpread)
            {
                width = getSpreadPagerWidth() * spread.getPageCount();
            }
            else
            {
                width = getSpreadPagerWidth();
            }
        }
        else
        {
            width = getSpreadPagerWidth();
        }
        return width;
    }

    /**
     * One stop per page in one-page portrait mode, otherwise one per spread. A zoomed portrait
     * spread loses one stop, for example 5 pages become 4 stops.
     */
    @Override
    public int getPageStopCount()
    {
        int count = (useOnePagePortraitMode()) ? mIssue.pageCount() : mIssue.spreadCount();
        if (mCurrentZoomedPortraitSpread != null)
        {
            count--;
        }
        return count;
    }

    @Override
    public int getPageStopPointOffset(int index)
    {
        if (mStopOffsets == null)
        {
            precalcPageStopOffsets();
        }

        return mStopOffsets[index];
    }

    /**
     * Reaching a higher stop counts as a "leftswipe"; a lower or equal stop counts as a
     * "rightswipe". The first comparison is against stop 0.
     */
    @Override
    public void onScrollingFinished(ViewPager pager, int stopIndex)
    {
        String gesture = mLastStopIndex < stopIndex ? "leftswipe" : "rightswipe";

        mLastStopIndex = stopIndex;

        onMoveToPageStop(stopIndex, gesture);
    }

    @Override
    public void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(ViewPager pager, int position)
    {
    }

    @Override
    public void onPageScrollStateChanged(ViewPager pager, int state)
    {
    }

    /**
     * Returns early while the pager's shape still contradicts the pending orientation, for example
     * pending PORTRAIT while the pager is wider than tall during rotation. A square pager passes
     * both checks.
     */
    @Override
    public void onSizeChanged(ViewPager pager, int width, int height)
    {
        if (mPendingOrientation == Issue.Orientation.PORTRAIT && mSpreadPager.getWidth() > mSpreadPager.getHeight())
        {
            return;
        }

        if (mPendingOrientation == Issue.Orientation.LANDSCAPE && mSpreadPager.getWidth() < mSpreadPager.getHeight())
        {
            return;
        }

        // Computed before updateOrientation, which copies mPendingOrientation into mOrientation.
        boolean orientationChanged = mOrientation != mPendingOrientation;
        updateOrientation();

        Log.debug("SectionsPagerAdapter onSizeChanged (" + width + ", " + height + "), orientation " + mOrientation);
        Log.debug("......getSpreadPagerWidth = " + getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + mSpreadPager.getLayoutParams());

        // Check that the pager's aspect ratio matches the orientation
        if (mOrientation == Issue.Orientation.PORTRAIT)
        {
            if (mSpreadPager.getWidth() > mSpreadPager.getHeight())
            {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        }
        else if (mSpreadPager.getWidth() < mSpreadPager.getHeight())
        {
            throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
        }

        // Offsets and page widths depend on the new pager width and on one-page mode, so both are
        // rebuilt before the current page is restored.
        precalcPageStopOffsets();
        notifyScrollStopsChanged();

        if (orientationChanged && mCurrentPage != null)
        {
            setPagerPage(mCurrentPage);
        }

        notifyPageWidthsChanged();

        // Existing fragments keep the values they were created with, so each live one is updated
        // to the new orientation and layout rule.
        for (int i = 0; i < getFragmentCount(); i++)
        {
            SpreadFragment spreadFragment = (SpreadFragment) super.getFragment(i);
            if (spreadFragment != null)
            {
                updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
            }
        }

        // Re-positions after widths change. The flag makes onMoveToPageStop ignore the move, and a
        // nested call throws.
        if (mCurrentPage != null)
        {
            if (mInOnSizeChanged)
            {
                throw new IllegalStateException("Is already in onSizeChanged.");
            }
            mInOnSizeChanged = true;
            setPagerPage(mCurrentPage);
            mInOnSizeChanged = false;
        }
    }

    /**
     * Zooming may not start while the pager is being dragged or is still scrolling.
     */
    @Override
    public boolean canBeginZooming(ZoomView zoomView)
    {
        return !mSpreadPager.isDraggingOrScrolling();
    }

    /**
     * Any zoom or zoom start already in progress is ended before throwing, so the adapter is not
     * left in a half-zoomed state. The zooming view's spread must hold the current page.
     */
    @Override
    public void onZoomingBegan(ZoomView zoomView)
    {
        if (mCurrentZoomedSpreadView != null)
        {
            endZooming();
            throw new IllegalStateException("Can't start zooming while has currently zoomed spreadView.");
        }

        if (mCurrentZoomedPortraitSpread != null)
        {
            endZooming();
            throw new IllegalStateException("Can't start zooming while has currently zoomed spread.");
        }

        if (mStartingZoomingSpreadView != null)
        {
            endZooming();
            throw new IllegalStateException("Can't be start zooming while is waiting for zooming start for previous " +
                    "spread view.");
        }

        SpreadView spreadView = (SpreadView)zoomView;

        Log.debug("onZoomingBegan for spread " + spreadView.getSpread());
        Log.debug("-     mCurrentPage " + mCurrentPage);
        Log.debug("-     currentScrollStop " + mSpreadPager.getCurrentStopPoint());

        if (useOnePagePortraitMode() && mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint())
        {
            Log.warn("StopPoint vs currentPage mismatch");
        }

        if (mCurrentPage.getSpread() != spreadView.getSpread())
        {
            throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");
        }

        startZooming(spreadView);
    }

    /**
     * Zoom callbacks caused by the adapter's own layout changes are ignored. A view waiting in
     * mStartingZoomingSpreadView finishes starting on its first zoom event; zooms from any other
     * view are rejected.
     */
    @Override
    public void onZoomed(ZoomView zoomView, double scale)
    {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomed " + zoomView + " to " + scale + ", mManagingZoom " + mManagingZoom);
        if (mManagingZoom)
        {
            return;
        }

        if (mStartingZoomingSpreadView != null && mStartingZoomingSpreadView != spreadView)
        {
            endZooming();
            throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
        }

        if (mStartingZoomingSpreadView != null)
        {
            mStartingZoomingSpreadView = null;
            startZooming(spreadView);
        }
    }

    /**
     * While panning a zoomed spread, the page nearest the center becomes current. Analytics report
     * the "pan" gesture only when that page changes.
     */
    @Override
    public void onPan(ZoomView zoomView)
    {
        SpreadView spreadView = (SpreadView)zoomView;

        PageViewModel page = spreadView.getCentermostPageView().getPage();

        if (page != null && mCurrentPage != page)
        {
            mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(null,
                    page.getIndexInIssue(), page.getTitle(), page.getKicker(), page.getAnalyticsID(),
                    "pan", AnalyticsUtils.getAnalyticsOrientation(mOrientation));
        }
        else if (page == null)
        {
            Log.warn("Page is null.");
        }
        mCurrentPage = page;
    }

    /**
     * Restores the one-page portrait stops as soon as the zoom is about to end, if a portrait
     * spread was collapsed.
     */
    @Override
    public void onZoomingWillEnd(ZoomView view)
    {
        SpreadView spreadView = (SpreadView)view;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());

        if (mCurrentZoomedPortraitSpread != null)
        {
            endZoomingOnePagePortraitMode(spreadView);
        }
    }

    /**
     * While mManagingZoom is set, an end event from the view being zoomed only means the zoom
     * changed, so it is ignored.
     */
    @Override
    public void onZoomingEnded(ZoomView view)
    {
        SpreadView spreadView = (SpreadView)view;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());
        if (mManagingZoom && mCurrentZoomedSpreadView == view)
        {
            // Ignore the ending zooming when the zoom is just been changed, but is not ending.
            return;
        }

        endZooming(spreadView);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void precalcPageStopOffsets()
    {
        int pageCount = getPageStopCount();
        mStopOffsets = new int[pageCount];

        if (useOnePagePortraitMode())
        {
            int offset = 0;
            int index = 0;
            int pagerWidth = getSpreadPagerWidth();
            for (int i = 0; i < pageCount; i++)
            {
                int pageIndex = i;
                // Stops from the one before zooming onward stand one page later, because the
                // zoomed spread now has one stop instead of two.
                boolean stoppingIsMovedAfterSpreadWhenZoomingInPortraitMode = mBeforeZoomStopIndex != -1 && (i >= mBeforeZoomStopIndex);
                if (stoppingIsMovedAfterSpreadWhenZoomingInPortraitMode)
                {
                    pageIndex = pageIndex + 1;
                }

                PageViewModel page = mIssue.getPage(pageIndex);
                SpreadViewModel spread = page.getSpread();

                mStopOffsets[index++] = offset;

                offset += pagerWidth;

                if (page == spread.getLastPage() || stoppingIsMovedAfterSpreadWhenZoomingInPortraitMode)
                {
                    offset += mSpreadPager.getPageMargin();
                }
            }
        }
        else
        {
            // One stop per spread, each one pager width plus margin after the previous one.
            for (int i = 0; i < pageCount; i++)
            {
                int offset = (getSpreadPagerWidth() + mSpreadPager.getPageMargin()) * i;
                mStopOffsets[i] = offset;
            }
        }
    }

    /**
     * Turns a stop into the current page. It ends the zoom if the page changed, tells spread views
     * whether they are shown, and passes the visible pages to the RuleEngine. Analytics are sent
     * only for a new page. Stop changes are ignored while the adapter moves the pager itself.
     */
    private void onMoveToPageStop(int stopIndex, String gesture)
    {
        if (mManagingZoom || mInOnSizeChanged)
        {
            return;
        }

        Log.info("onMoveToPageStop " + stopIndex);
        // Without a zoomed view, neither portrait-zoom field may be set.
        if (!(mCurrentZoomedSpreadView != null || (mBeforeZoomStopIndex == -1 && mCurrentZoomedPortraitSpread == null)))
        {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && " +
                    "(mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", mBeforeZoomStopIndex " +
                    mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || " +
                    "mCurrentZoomedPortraitSpread != null)");
        }

        // A collapsed portrait spread always comes with the stop index saved before zooming.
        if (!(mCurrentZoomedPortraitSpread == null || mBeforeZoomStopIndex != -1))
        {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", " +
                    "mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" +
                    mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        // Converts a stop from the collapsed numbering back to a page index. With the zoom started
        // at stop 1, stop 2 becomes page 3.
        boolean stoppingIsMovedAfterSpreadWhenZoomingInPortraitMode = (mBeforeZoomStopIndex != -1) && (stopIndex >= mBeforeZoomStopIndex);
        if (stoppingIsMovedAfterSpreadWhenZoomingInPortraitMode)
        {
            stopIndex = stopIndex + 1;
        }

        PageViewModel page = getPageAtStopIndex(stopIndex);

        // Moving between the halves of the zoomed portrait spread does not change the current
        // page.
        if (page.getSpread() == mCurrentZoomedPortraitSpread && mCurrentPage.getSpread() == mCurrentZoomedPortraitSpread)
        {
            // Ignore page changes while inside zooming in one page portrait mode.
            return;
        }

        boolean isDifferentPage = mCurrentPage != page;
        mCurrentPage = page;

        Log.info(".     onMoveToPageStop new currentPage " + mCurrentPage + ", spreadIndex=" + mCurrentPage.getSpread().getIndexInIssue());

        if (isDifferentPage)
        {
            endZooming();
        }

        // update visible spread views
        for (View child : mSpreadPager.getExistingViews())
        {
            if (child instanceof SpreadView)
            {
                SpreadView spreadView = (SpreadView)child;
                if (spreadView.getSpread() == mCurrentPage.getSpread())
                {
                    spreadView.didAppear();
                }
                else
                {
                    spreadView.didDisappear();
                }
            }
        }

        SpreadViewModel spread = page.getSpread();
        final int[] visiblePages;
        // In one-page mode or for a single-page spread, only the current page is visible.
        // Otherwise both ends of the spread are.
        if (useOnePagePortraitMode() || spread.getPageCount() == 1)
        {
            visiblePages = new int[] { page.getIndexInIssue() };
        }
        else
        {
            PageViewModel firstPage = spread.getFirstPage();
            PageViewModel lastPage = spread.getLastPage();
            visiblePages = new int[] { firstPage.getIndexInIssue(), lastPage.getIndexInIssue() };
        }

        mRuleEngine.setVisiblePages(visiblePages);

        if (isDifferentPage)
        {
            for (int index : visiblePages)
            {
                PageViewModel visiblePage = mIssue.getPage(index);
                mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(
                        null, index, visiblePage.getTitle(), visiblePage.getKicker(), visiblePage.getAnalyticsID(),
                        gesture, AnalyticsUtils.getAnalyticsOrientation(mOrientation));
            }
        }
    }

    /**
     * Records the zooming view. For a multi-page spread in one-page portrait mode, it also
     * collapses that spread to one stop and one screen, then pans so the content under the pager's
     * center stays centered. mManagingZoom makes the callbacks fired during this rework be
     * ignored.
     */
    private void startZooming(SpreadView spreadView)
    {
        if (mCurrentZoomedSpreadView != null)
        {
            // To log something if internal states don't match up
            Log.error("mCurrentZoomedSpreadView is not null '" + mCurrentZoomedSpreadView + "'.");
        }

        mManagingZoom = true;
        mCurrentZoomedSpreadView = spreadView;
        Log.debug("Start zooming SpreadView: " + mCurrentZoomedSpreadView);

        if (useOnePagePortraitMode() && spreadView.getSpread().getPageCount() > 1)
        {
            // The one-page stop numbering must agree with mCurrentPage, because the saved stop
            // index drives all later stop shifting.
            if (!(mCurrentPage.getIndexInIssue() == mSpreadPager.getCurrentStopPoint()))
            {
                Log.error("Current stopPoint " + mSpreadPager.getCurrentStopPoint() + " doesn't match current page " +
                        mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }
            mCurrentZoomedPortraitSpread = spreadView.getSpread();

            PointF targetCenter = new PointF();
            PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);

            if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, targetCenter))
            {
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView +
                        "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");
            }

            spreadView.debugPrintStuff();
            // Taken before the relayout, so the same content can be centered again after the
            // spread's width changes.
            PointF contentPoint = spreadView.getContentPoint(targetCenter.x, targetCenter.y);

            // Calculate correct stop index
            int currentStopPoint = mSpreadPager.getCurrentStopPoint();
            mBeforeZoomStopIndex = currentStopPoint;


            // Fields are set first so the width and stop-count queries triggered by these
            // notifications see the collapsed layout.
            mStopOffsets = null;
            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
            notifyScrollStopsChanged();

            // Stops from mBeforeZoomStopIndex onward are shifted by one page, so a zoom started on
            // the right page steps back one stop to stay on the collapsed spread.
            boolean setStopIndexWithoutAnimation = mCurrentPage.getSpread().getPageCount() > 1 && mCurrentPage.getSpread().getRightPage() == mCurrentPage;
            int newStopIndex = setStopIndexWithoutAnimation ? currentStopPoint - 1 : currentStopPoint;

            mSpreadPager.setCurrentStopPoint(newStopIndex);

            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }

        mManagingZoom = false;
    }

    /**
     * Undoes the portrait collapse: it restores the per-page stops, moves the pager back to the
     * current page's own stop, and re-centers content if that page is the right one. Only two-page
     * spreads are accepted.
     */
    private void endZoomingOnePagePortraitMode(SpreadView spreadView)
    {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);
        if (spreadView.getSpread() != mCurrentZoomedPortraitSpread)
        {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" +
                    spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }

        if (mCurrentZoomedPortraitSpread.getPageCount() != 2)
        {
            Log.error("Ending portrait spread mode zooming for spread that doesn't have two pages " +
                    mCurrentZoomedPortraitSpread);
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }

        int currentPageIndex = mCurrentPage.getIndexInIssue();
        // The zoom state is cleared before notifying the pager, so width and stop-count queries
        // return the unzoomed layout.
        mCurrentZoomedPortraitSpread = null;

        mBeforeZoomStopIndex = -1;
        mStopOffsets = null;

        PointF targetCenter = new PointF();
        PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);

        if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, targetCenter))
        {
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView +
                    "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");
        }
        PointF contentPoint = spreadView.getContentPoint(targetCenter.x, targetCenter.y);
        // Shifts the point left by half the pager width in content units, which at zoom 2 is a
        // quarter of the pager width.
        contentPoint.x -= (viewCenter.x / spreadView.getCurrentZoom());

        notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
        notifyScrollStopsChanged();

        mSpreadPager.setCurrentStopPoint(currentPageIndex);
        spreadView.requestLayout();

        if (mCurrentPage.getSpread().getRightPage() == mCurrentPage)
        {
            spreadView.panContentPointToCenter(contentPoint.x, contentPoint.y);
        }
    }

    /**
     * Ends the zoom for the view that is currently zoomed; any other view throws, and so does
     * being called while a zoom change is already in progress. The zoom is reset before the
     * portrait layout is restored.
     */
    private void endZooming(SpreadView spreadView)
    {
        if (mManagingZoom)
        {
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }

        if (spreadView != mCurrentZoomedSpreadView)
        {
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }

        mManagingZoom = true;
        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + mBeforeZoomStopIndex);

        spreadView.resetZoom();

        if (mCurrentZoomedPortraitSpread != null)
        {
            endZoomingOnePagePortraitMode(spreadView);
        }

        mCurrentZoomedSpreadView = null;
        mManagingZoom = false;
    }

    /**
     * Does nothing when no view is zoomed, so callers can call it before any page or orientation
     * change.
     */
    private void endZooming()
    {
        if (mCurrentZoomedSpreadView != null)
        {
            endZooming(mCurrentZoomedSpreadView);
        }
    }

    /**
     * The stop index must already be in page numbering when in one-page mode. Otherwise a stop is
     * a spread, represented by its first page.
     */
    private PageViewModel getPageAtStopIndex(int index)
    {
        if (useOnePagePortraitMode())
        {
            return mIssue.getPage(index);
        }
        else
        {
            return mIssue.getSpread(index).getFirstPage();
        }
    }

    private boolean shouldForceOnePageLayout(SpreadViewModel spread)
    {
        return useOnePagePortraitMode() && spread.getPageCount() == 1;
    }

    /**
     * Uses the pager's client width and throws if it is 0 or less, so offsets and widths are never
     * computed before layout.
     */
    private int getSpreadPagerWidth()
    {
        int width = mSpreadPager.getClientWidth();
        if (width <= 0)
        {
            throw new IllegalStateException("Invalid mSpreadPager width");
        }

        return width;
    }

    /**
     * Walks up the parents from the child until it reaches the ancestor, then converts the point
     * downward, removing each view's position and scroll and dividing by its scale. Example: point
     * x 100 with ancestor scrollX 300 gives 400; a child at x 360 with scale 1 gives 40. Returns
     * false if the ancestor is not found.
     */
    private static boolean convertPointFromAncestorViewToChildView(PointF pointInAncestorView, View childView,
            View ancestorView, PointF targetPoint)
    {
        // Resolve full view tree specifically from childView to ancestorView
        List<View> viewHierarchy = new ArrayList<View>();
        View currentView = (View)childView.getParent();
        // Include the child view in this hierarchy.
        viewHierarchy.add(childView);
        while (currentView != null)
        {
            if (currentView == ancestorView)
            {
                // Convert point coordinate to view.
                targetPoint.x = pointInAncestorView.x + ancestorView.getScrollX();
                targetPoint.y = pointInAncestorView.y + ancestorView.getScrollY();

                // Calculate the point to the child view using the above hierarchy.
                for (int i = viewHierarchy.size() - 1; i >= 0; i--)
                {
                    View viewInHierarchy = viewHierarchy.get(i);
                    targetPoint.x = (targetPoint.x - viewInHierarchy.getX() - viewInHierarchy.getScrollX()) / viewInHierarchy.getScaleX();
                    targetPoint.y = (targetPoint.y - viewInHierarchy.getY() - viewInHierarchy.getScrollY()) / viewInHierarchy.getScaleY();
                }
                return true;
            }
            else
            {
                // Collect the current view to the hierarchy under the collected parent hierarchy.
                viewHierarchy.add(currentView);
                currentView = (View)currentView.getParent();
            }
        }

        return false;
    }

    /**
     * True only for spread-layout issues in portrait. Throws until a valid orientation has been
     * applied, so every stop, width and offset computation needs onOrientationChange first.
     */
    private boolean useOnePagePortraitMode()
    {
        if (!mOrientation.isValid())
        {
            throw new IllegalStateException("Invalid orientation");
        }

        return mIssue.usesSpreadLayout() && mOrientation == Issue.Orientation.PORTRAIT;
    }
}
