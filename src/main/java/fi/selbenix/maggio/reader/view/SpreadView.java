/*
 * Shows one or two magazine pages of a spread as a zoomable view, with optional HTML overlays and
 * a bookmark button. The pages live in an inner ZoomContainerView that is handed to the ZoomView
 * base as the zoomed view. set() binds a spread model, reusing existing PageViews in order, and
 * attaches overlay web views as auxiliary views when interactive. The container sizes each page
 * with frameForPage and reports their union as the content rect, while this class derives the
 * maximum zoom and places web views and buttons. Zoom and pan callbacks resize page images and
 * their visible rects, and didAppear/didDisappear/dispose/recycle are forwarded to every page
 * view.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import fi.selbenix.ads.DoubleTapListener;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.AdsPrivateApi;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {
    /**
     * Base image purpose, combined through ImagePurpose.withSizeNormal or withSizeThumbnail
     * whenever a page image size is set.
     */
    private int mImagePurpose;
    /**
     * Stroke colour of the selection frame and tint of the bookmark button when the first page is
     * bookmarked; zero when built through the short constructor.
     */
    private int mSelectedColor;
    /**
     * Null disables bookmarking, since areBookmarksEnabled only checks this reference.
     */
    private BookmarksGateway mBookmarksGateway;
    private String mIssuePresentationIdentifier;

    /**
     * Orientation passed to set(); used as the spread orientation unless the spread forces its
     * own.
     */
    private Issue.Orientation mOrientation;
    private SpreadViewModel mSpread;
    /**
     * Picked in set() by identity with the spread's left or right page model; either may be null
     * for single-page spreads.
     */
    private PageView mLeftPageView;
    private PageView mRightPageView;
    /**
     * Every page view of the current spread in page order; null before the first set() and after
     * recycle().
     */
    private ArrayList<PageView> mPageViews;

    /**
     * Page image sizes captured in onZoomingBegan and restored in onZoomingEnded.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;

    /**
     * Guards didAppear/didDisappear against repeated calls and gates canBeZoomed.
     */
    private boolean mAppeared;
    private boolean mSelected;
    private boolean mInteractive;

    /**
     * Set by set() so both onLayout methods relayout even when bounds are unchanged; cleared only
     * once the container has been laid out while not zoomed.
     */
    private boolean mForceLayout;

    /**
     * Passed to frameForPage both as the single-page flag and, negated, as the two-page flag.
     */
    private boolean mForceOnePageLayout;

    private ZoomContainerView mZoomContainerView;

    private Paint mSelectedFramePainter = new Paint();

    /**
     * Holds the bookmark and share buttons; added to this view as a sibling of the zoom container
     * rather than inside it.
     */
    private View mButtonsContainer;
    /**
     * Its density converts an overlay's intrinsic size in layoutWebViews.
     */
    private final DisplayMetrics mDisplayMetrics;

    private ImageButton mShareButton;
    private ImageButton mBookmarksButton;

    /**
     * Passes a zero selected colour and no bookmarks gateway, so the bookmark button stays hidden.
     */
    public SpreadView(Context context, int imagePurpose, String issuePresentationIdentifier) {
        this(context, imagePurpose, 0, null, issuePresentationIdentifier);
    }

    public SpreadView(Context context, int imagePurpose, int selectedColor, BookmarksGateway bookmarksGateway, String issuePresentationIdentifier) {
        super(context);

        mSelected = false;
        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;

        // The container fills this view and is registered as the zoomed view; page views and their
        // layout are handled by it.
        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mZoomContainerView);
        setZoomedView(mZoomContainerView);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xFF00FF88);
            mZoomContainerView.setBackgroundColor(0xFFFF0000);
        }
        // Read once here; only the density is used, in layoutWebViews.
        mDisplayMetrics = this.getResources().getDisplayMetrics();

        // Inflated with no root, so the buttons get no parent layout params and are measured
        // unconstrained in onMeasure.
        mButtonsContainer = inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only the flag is stored, without calling the View implementation; the relayout lets
        // onLayout position the buttons, and dispatchDraw draws the frame from the same flag.
        mSelected = selected;
        requestLayout();
    }

    @Override
    public String toString() {
        // Adds the spread index, or "unknown" before any spread is set, to the default
        // description.
        SpreadViewModel spread = getSpread();
        return super.toString() + "{ spreadIndex = " + (spread != null ? spread.getIndexInIssue() : "unknown") + " }";
    }

    /**
     * Force spread to be rendered as a single page.
     *
     * @param forceOnePageLayout value to be set.
     */
    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        // Skipping the unchanged case avoids a needless layout request.
        if (mForceOnePageLayout == forceOnePageLayout) {
            return;
        }
        mForceOnePageLayout = forceOnePageLayout;

        // Force single page layout, but don't request any parent change the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Binds a spread model to this view, reusing the previous page views before creating new ones,
     * then sets overlays, buttons and a forced layout. Calling it again with the same spread,
     * orientation and interactive flag does nothing.
     */
    public void set(SpreadViewModel spread, Issue.Orientation orientation, boolean interactive) {
        if (Log.isDebug()) {
            Log.debug("set, spread: " + spread);
        }
        // Compares by reference, so an equal but distinct spread object still triggers a full
        // rebind.
        if ((mSpread == spread) && (mOrientation == orientation) && (mInteractive == interactive)) {
            return;
        }

        mSpread = spread;
        mOrientation = orientation;
        mInteractive = interactive;

        setClickable(mInteractive);

        // A forced page orientation overrides the issue orientation for page layout; the issue
        // orientation is still passed separately to each PageView.
        Issue.Orientation spreadOrientation = mOrientation;
        if (mSpread.hasForcedPageOrientation()) {
            spreadOrientation = mSpread.getForcedPageOrientation();
        }

        // Previous page views become a pool taken from the front, so the first page of the new
        // spread reuses the first old view.
        ArrayList<PageView> unusedViews = null;
        if (mPageViews != null) {
            unusedViews = new ArrayList<>();
            for (PageView oldPageView : mPageViews) {
                unusedViews.add(oldPageView);
            }
        }

        mLeftPageView = null;
        mRightPageView = null;

        boolean isLeftPageReused = false;
        boolean isRightPageReused = false;

        ArrayList<PageView> availablePageViews = new ArrayList<>();

        for (PageViewModel page : mSpread.getPages()) {
            boolean newlyCreated;
            PageView pageView;
            // Example: an old two-page spread rebound to a one-page spread reuses the first view,
            // and the second stays in the pool to be removed below.
            if ((unusedViews != null) && (unusedViews.size() > 0)) {
                pageView = unusedViews.get(0);
                unusedViews.remove(0);

                newlyCreated = false;
            } else {
                pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);

                newlyCreated = true;
            }

            pageView.set(page, spreadOrientation, mOrientation, mInteractive);

            // Pages are matched by identity; a page that is neither the left nor the right one is
            // still kept in the page view list.
            if (mSpread.getLeftPage() == page) {
                mLeftPageView = pageView;
                isLeftPageReused = !newlyCreated;
            } else if (mSpread.getRightPage() == page) {
                mRightPageView = pageView;
                isRightPageReused = !newlyCreated;
            }

            availablePageViews.add(pageView);

            // Reused views are already children of the container; only new ones are added.
            if (newlyCreated) {
                mZoomContainerView.addView(pageView);
            }

            // Non-interactive spreads drop every auxiliary view, so thumbnails never carry overlay
            // web views.
            if (mInteractive) {
                configureOverlay(spreadOrientation, page, pageView);
            } else {
                removeAllAuxiliaryViews();
            }
        }

        // Leftover views are told they disappeared before being detached from the container.
        if (unusedViews != null) {
            for (PageView unusedView : unusedViews) {
                unusedView.didDisappear();
                mZoomContainerView.removeView(unusedView);
            }
        }

        // Only reused views, which were already showing an earlier page, are asked to refresh
        // their image here.
        if (isLeftPageReused) {
            mLeftPageView.updateImage();
        }

        if (isRightPageReused) {
            mRightPageView.updateImage();
        }

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            if (mLeftPageView != null) {
                mLeftPageView.setBackgroundColor(0xFF8F7845);
            }
            if (mRightPageView != null) {
                mRightPageView.setBackgroundColor(0xFF45788F);
            }
        }

        // Replaced only after the loop, so the pool above is built from the previous list.
        mPageViews = availablePageViews;
        // Makes both onLayout methods relayout even if the bounds stay the same.
        mForceLayout = true;

        // Must run after mSpread is assigned, because the bookmark state is looked up from the
        // spread's first page.
        configureButtons();

        // Requesting layout from child is fine, but don't request any parent change the layout.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) || !isInLayout()) {
            requestLayout();
        }
    }

    /**
     * Looks the buttons up again on every call. The bookmark button is hidden without a gateway,
     * and otherwise is tinted with the selected colour when the first page is bookmarked and gets
     * a fresh click listener. The share button's visibility follows isShareEnabled(), which
     * returns false, so it is set to GONE.
     */
    private void configureButtons(){

        mBookmarksButton = (ImageButton) mButtonsContainer.findViewById(R.id.bookmarkButton);
        if(! areBookmarksEnabled()){
            mBookmarksButton.setVisibility(View.GONE);
        } else {
            mBookmarksButton.setVisibility(View.VISIBLE);
            if(isBookmark()) {
                mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);

            } else {
                mBookmarksButton.clearColorFilter();
            }
            configureBookmarkClickListener(mBookmarksButton);
        }


        mShareButton = (ImageButton) mButtonsContainer.findViewById(R.id.shareButton);
        if(! isShareEnabled()){
            mShareButton.setVisibility(View.GONE);
        } else {
            mShareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the bookmark of the spread's first page, keyed by its external page index and the
     * issue GUID. The state is read from the gateway at click time.
     */
    private void configureBookmarkClickListener(ImageButton button)
    {
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(isBookmark()) {
                    // The button is dimmed and disabled until the gateway reports back, so the
                    // request cannot be repeated while it is pending.
                    mBookmarksButton.setAlpha(0.5f);
                    mBookmarksButton.setEnabled(false);
                    mBookmarksGateway.removeBookmark(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID(), new BookmarksGateway.BookmarksGatewayCallback() {
                        @Override
                        public void onRequestFinished(boolean success)
                        {
                            mBookmarksButton.setAlpha(1.0f);
                            mBookmarksButton.setEnabled(true);
                            if( success ){
                                // After a successful removal the button is tinted white rather
                                // than having its filter cleared.
                                mBookmarksButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                // On failure the tint is left as it was and a long toast reports
                                // the error.
                                Toast.makeText(getContext(), getResources().getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else
                {
                    mBookmarksButton.setAlpha(0.5f);
                    mBookmarksButton.setEnabled(false);

                    int pageIndex = mSpread.getFirstPage().getIndexForExternalUse();
                    // The description fills a string template with the issue's product name and
                    // the same page index used as the bookmark key.
                    String description = getResources().getString(R.string.ui_bookmark_description_template, mSpread.getSpread().getIssue().getProductName(), pageIndex );
                    mBookmarksGateway.addBookmark(pageIndex, description, mSpread.getSpread().getIssue().getGUID(), new BookmarksGateway.BookmarksGatewayCallback() {
                        @Override
                        public void onRequestFinished(boolean success)
                        {
                            mBookmarksButton.setAlpha(1.0f);
                            mBookmarksButton.setEnabled(true);
                            if( success ){
                                mBookmarksButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                Toast.makeText(getContext(), getResources().getString(R.string.ui_error_adding_bookmark), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps at most one overlay web view per page, taken from the first overlay of the page's
     * orientation and the first existing wrapper. A missing overlay removes the page's web views
     * from the auxiliary views but leaves the page's wrapper list in place. A matching URL reuses
     * the wrapper, while any other URL replaces it with a newly loaded one.
     */
    private void configureOverlay(Issue.Orientation orientation, PageViewModel page, PageView pageView) {
        HtmlOverlay htmlOverlay = getHtmlOverlay(page.getPageOrientation(orientation));

        ArrayList<MraidWebViewWrapper> wrappers = pageView.getWebViewWrappers();

        if (htmlOverlay == null) {
            if (wrappers != null) {
                for (MraidWebViewWrapper wrapper : wrappers) {
                    removeAuxiliaryView(wrapper.getWebView());
                }
            }
        } else {
            String newUrl = page.getIndexHtmlPathUrl(htmlOverlay);
            MraidWebViewWrapper wrapper = null;
            if (wrappers != null) {
                wrapper = wrappers.get(0);
            }

            // A wrapper with no URL is never reused.
            boolean reuse = wrapper != null && wrapper.getUrl() != null && wrapper.getUrl().equals(newUrl);
            if (reuse) {
                // A reused web view is added again if it was removed, and raised above the page so
                // it stays visible.
                if (getAuxiliaryView(wrapper.getWebView()) == null) {
                    addAuxiliaryView(new AuxiliaryView(wrapper.getWebView()));
                }
                wrapper.getWebView().bringToFront();

            } else {
                // The old web view is removed before the new one is added, so a page never shows
                // two overlays.
                if (wrapper != null) {
                    removeAuxiliaryView(wrapper.getWebView());
                }

                MraidWebViewWrapper newWrapper = createWebViewWrapper(newUrl);

                AuxiliaryView auxiliaryView = new AuxiliaryView(newWrapper.getWebView());
                addAuxiliaryView(auxiliaryView);

                ArrayList<MraidWebViewWrapper> newWrappers = new ArrayList<>();
                newWrappers.add(newWrapper);
                // The page's wrapper list is replaced by a list holding only the new wrapper;
                // layoutWebViews later reads its first entry.
                pageView.setWebViewWrappers(newWrappers);
            }
        }
    }

    /**
     * Returns the first overlay of the given page orientation, or null when the orientation or its
     * overlay list is null.
     */
    private HtmlOverlay getHtmlOverlay(PageOrientation pageOrientation) {
        if (pageOrientation == null) {
            Log.error("pageOrientation is null");
            return null;
        }

        List htmlOverlays = pageOrientation.getHtmlOverlays();
        return (htmlOverlays == null) ? null : (HtmlOverlay) htmlOverlays.get(0);
    }

    /**
     * Creates a web view wrapper for an overlay URL, backed by the global parameters file and the
     * ad manager's networking, and starts loading it right away.
     */
    private MraidWebViewWrapper createWebViewWrapper(String url) {
        Context context = getContext();

        File globalParameters = Maggio.getGlobalParametersStoreFile(context);

        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(
                context,
                globalParameters,
                AdsPrivateApi.getAppdataNetworking(Maggio.getInstance().getAdManager())
        );
        // Double taps inside the web view are converted into this view's coordinates and handled
        // as this view's own double tap, so zoom gestures still work over overlays.
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(MotionEvent origin) {
                MotionEvent convertedEvent = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), origin);
                SpreadView.this.onDoubleTap(convertedEvent);
            }
        });
        // A transparent background lets the page image show through areas the HTML does not paint.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);
        webViewWrapper.getWebView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewWrapper.setUrl(url);
        webViewWrapper.load();

        return webViewWrapper;
    }

    /**
     * Returns this view's associated spread
     *
     * @return The spread
     */
    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * To be called to dispose this view
     */
    public void dispose() {
        // Requires set() to have run and recycle() not to have run, since mPageViews is iterated
        // without a null check.
        for (PageView view : mPageViews) {
            view.dispose();
        }
    }

    /**
     * To be called when the containing activity goes visible, meaning this spread is ready to be
     * used.
     */
    public void didAppear() {
        // A repeated call does nothing until didDisappear resets the flag.
        if(mAppeared) {
            return;
        }

        Log.info("didAppear() " + this);

        mAppeared = true;
        for (PageView view : mPageViews) {
            view.didAppear();
        }
    }

    /**
     * To be called when the containing activity either goes invisible or when this spread is
     * disposed. In either case, it's not usable any more without a call to {@link #didAppear()}.
     * <p>
     * This version resets any active zoom unless the activity is finishing.
     */
    public void didDisappear() {
        didDisappear(false);
    }

    /**
     * To be called when the containing activity either goes invisible or when this spread is
     * disposed. In either case, it's not usable any more without a call to {@link #didAppear()}.
     * <p>
     * This version allows to keep the zoom state of the spread.
     *
     * @param keepZoom If set to true, this call will preserve the current zoom state. If set to
     * false, this call will reset any active zoom unless the activity is finishing.
     */
    public void didDisappear(boolean keepZoom) {
        if(!mAppeared) {
            return;
        }

        Log.info("didDisappear() " + this);

        mAppeared = false;

        // Example: keepZoom false inside a finishing activity leaves the zoom alone; with a
        // non-activity context the zoom resets whenever keepZoom is false.
        boolean resetZoom = !keepZoom;
        // For unusual cases when context is not an activity just reset zoom as well.
        if (Activity.class.isInstance(getContext())) {
            resetZoom = resetZoom && !((Activity) getContext()).isFinishing();
        }
        if (resetZoom) {
            resetZoom();
        }

        // Forwarded even when zoom is kept, so every page view learns it is no longer visible.
        for (PageView view : mPageViews) {
            view.didDisappear();
        }
    }

    /**
     * Deallocate resources no longer in use.
     */
    public void recycle() {
        // Empties and detaches the zoom container, clears the zoom listener, recycles the page
        // views and drops the list. The list must be non-null on entry, and dispose() and the
        // appear/disappear methods cannot run afterwards.
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);

        for (PageView pageView : getPageViews()) {
            pageView.recycle();
        }

        mPageViews = null;
    }

    @Override
    public boolean canBeZoomed() {
        // Zooming is refused until didAppear has run.
        return mAppeared && super.canBeZoomed();
    }

    /**
     * Get the {@link PageView}'s in this spread
     *
     * @return List of page views
     */
    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    /**
     * Returns the {@link PageView} on the left, or null if there isn't one. It will return null for
     * a spread that has a single page aligned to the right borders.
     *
     * @return The page view the left page, or null if none
     */
    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    /**
     * Returns the {@link PageView} on the right, or null if there isn't one. It will return null for
     * spreads that has a single page aligned to left borders.
     *
     * @return The page view of the right page, or null if none
     */
    public PageView getRightPageView() {
        return mRightPageView;
    }

    /**
     * Returns the single page view when only one exists. Otherwise it compares the on-screen x of
     * the left page's right edge and of the right page's left edge with the view centre, and
     * returns the left page if either lies to the right of the centre.
     */
    public PageView getCentermostPageView() {
        if (getLeftPageView() == null) {
            return getRightPageView();
        }

        if (getRightPageView() == null) {
            return getLeftPageView();
        }

        // Example: width 1000 gives a centre of 500; with scale 2, translate -600, left page at x
        // 0 width 500 and right page at x 500, both edges map to 400, so the right page is
        // returned.
        float viewCenterX = getWidth() / 2f;
        float leftPageCenterX = getCurrentTranslateX() + getCurrentScale() * (getLeftPageView().getX() + getLeftPageView().getWidth());
        float rightPageCenterX = getCurrentTranslateX() + getCurrentScale() * getRightPageView().getX();

        if ((leftPageCenterX > viewCenterX) || (rightPageCenterX > viewCenterX)) {
            return getLeftPageView();
        } else {
            return getRightPageView();
        }
    }

    @Override
    protected void onZoomingBegan() {
        // The current image sizes are saved first so onZoomingEnded can restore them.
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }
        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }

        for (PageView pageView : mPageViews) {
            PageViewModel page = pageView.getPage();
            Issue.Orientation pageOrientation = pageView.getPageOrientation();
            if ((page == null) || (pageOrientation == null)) {
                Log.warn("Page or orientation is null.");
                continue;
            }

            // While zooming each page renders at its maximum zoomed render size; pages missing a
            // model or orientation are skipped.
            pageView.setImageSize(page.maximumZoomedRenderSizeForOrientation(pageOrientation), ImagePurpose.withSizeNormal(mImagePurpose));
        }
    }

    @Override
    protected void onZoomingEnded() {
        // Expects onZoomingBegan to have stored a size for every non-null page view; the visible
        // rect is reset to the whole restored image.
        if (getLeftPageView() != null) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getLeftPageView().setVisibleRect(0, 0, mPreZoomLeftPageImageSize.width, mPreZoomLeftPageImageSize.height);
        }
        if (getRightPageView() != null) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getRightPageView().setVisibleRect(0, 0, mPreZoomRightPageImageSize.width, mPreZoomRightPageImageSize.height);
        }
        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }

    @Override
    protected void onZoomingWillEnd() {

    }

    /**
     * Converts the pan offset into the viewport rectangle in unscaled content coordinates and
     * gives each page the part that falls on it.
     */
    @Override
    protected void onPan(float offsetX, float offsetY) {
        float scale = getCurrentScale();
        float x = getContentOriginX();
        float y = getContentOriginY();

        // Offset of left edge of viewport inside content, in scaled view coordinates.
        int visibleLeft = (int) (-offsetX - x * scale);
        // Offset of top edge of viewport inside content, in scaled view coordinates.
        int visibleTop = (int) (-offsetY - y * scale);
        // Offsets of left and top edges of viewport, in content coordinates.
        int contentLeft = (int) (visibleLeft / scale);
        int contentTop = (int) (visibleTop / scale);
        // Offset of right edge of viewport inside content, in content coordinates.
        int right = (int) ((visibleLeft + getWidth()) / scale);
        // Offset of bottom edge of viewport inside content, in content coordinates.
        int bottom = (int) ((visibleTop + getHeight()) / scale);

        // Continuing the example with a 500 wide left page at x 0: the left page gets 200 to 500,
        // and the right page gets 0 to 200 after subtracting the left width; only horizontal edges
        // are clamped.
        if ((mLeftPageView != null) && (mRightPageView != null)) {
            // Visible part of left page's rect, adjusted to left and top edges of content.
            int leftPageWidth = mLeftPageView.getWidth();
            // The left page's offset from the content origin is subtracted again for the right
            // page, so that page's edges are measured from its own left side.
            int adjustedLeftWidth = (int) (mLeftPageView.getLeft() - x);
            int adjustedLeftHeight = (int) (mLeftPageView.getTop() - y);
            mLeftPageView.setVisibleRect(
                    Helpers.clamp(contentLeft, 0, leftPageWidth),
                    contentTop - adjustedLeftHeight,
                    Helpers.clamp(right, 0, leftPageWidth),
                    bottom - adjustedLeftHeight
            );

            // Visible part of right page's rect, adjusted to left and top edges of content.
            int rightPageWidth = mRightPageView.getWidth();
            int adjustedRightHeight = (int) (mRightPageView.getTop() - y);
            mRightPageView.setVisibleRect(
                    Helpers.clamp(contentLeft - leftPageWidth - adjustedLeftWidth, 0, rightPageWidth),
                    contentTop - adjustedRightHeight,
                    Helpers.clamp(right - leftPageWidth - adjustedLeftWidth, 0, rightPageWidth),
                    bottom - adjustedRightHeight
            );

        } else if (mLeftPageView != null) {
            // With a single page the viewport rect is passed unclamped.
            mLeftPageView.setVisibleRect(contentLeft, contentTop, right, bottom);

        } else if (mRightPageView != null) {
            mRightPageView.setVisibleRect(contentLeft, contentTop, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested sizes are read before super.onMeasure so the container can be measured to
        // exactly the full size.
        int scaledWidth = MeasureSpec.getSize(widthMeasureSpec);
        int scaledHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // While zoomed the container keeps its previous measurement, so zoomed content is not
        // remeasured.
        if (!isZoomed()) {
            // Measure ZoomContainer to fill this view while not zoomed.
            measureChild(mZoomContainerView,
                    MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }

        if (mButtonsContainer != null) {
            mButtonsContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;

        // Skips work unless the bounds changed or set() forced a layout.
        if (!changed && !mForceLayout) {
            return;
        }

        if (!isZoomed()) {
            // Laying out the container first lets its own onLayout still see mForceLayout before
            // it is cleared; while zoomed the flag stays set for a later pass.
            mZoomContainerView.layout(0, 0, width, height);
            mForceLayout = false;
        }

        // Update the maximum allowed zoom scale.
        if (mPageViews != null) {
            float maxZoom = 1.0f;
            for (PageView pageView : mPageViews) {
                PageViewModel page = pageView.getPage();
                Issue.Orientation pageOrientation = pageView.getPageOrientation();
                if ((page == null) || (pageOrientation == null)) {
                    Log.warn("Page or orientation is null.");
                    continue;
                }
                maxZoom = Math.max(maxZoom, page.maximumZoomedViewSizeForOrientation(pageOrientation).width / pageView.getWidth());

                // Overlay web views are positioned here, after the container has placed the page
                // views.
                layoutWebViews(pageView);
            }
            setMinZoom(1.0f);
            setMaxZoom(maxZoom);

        } else {
            setMinZoom(1.0f);
            setMaxZoom(1.0f);
        }

        // Buttons are placed only while selected and when at least one button is enabled.
        if (mSelected && (mButtonsContainer != null) && (areBookmarksEnabled() || isShareEnabled())) {
            int buttonsWidth = mButtonsContainer.getMeasuredWidth();
            int buttonsHeight = mButtonsContainer.getMeasuredHeight();

            int buttonsLeft;
            int buttonsTop;

            // Centred horizontally, with the bottom edge inset by the frame stroke width. Example:
            // width 1000 and buttons 200 wide give left 400.
            buttonsLeft = (width - buttonsWidth) / 2;
            buttonsTop =  Math.round((height - this.getResources().getDimension(R.dimen.maggio_selected_spread_frame_width)) - buttonsHeight);

            mButtonsContainer.layout(buttonsLeft, buttonsTop, buttonsLeft + buttonsWidth, buttonsTop + buttonsHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The frame is drawn after the children so it sits on top of the pages.
        super.dispatchDraw(canvas);
        if (mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            mSelectedFramePainter.setStrokeWidth(this.getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mSelectedFramePainter);
        }
    }

    /**
     * Inner class that reads the outer view's spread, flags and page view list to measure and
     * place the page views, then reports their combined bounds as the zoom content rect.
     */
    class ZoomContainerView extends ViewGroup {

        public ZoomContainerView(Context context) {
            super(context);
        }

        /**
         * Removes children from last to first so the remaining indexes stay valid.
         */
        public void recycle() {
            for (int x = getChildCount() - 1; x >= 0; x--) {
                removeView(getChildAt(x));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);

            ArrayList<PageView> pageViews = getPageViews();
            if (pageViews == null) {
                return;
            }
            for (PageView pageView : pageViews) {
                PageViewModel page = pageView.getPage();
                // Uses the same frameForPage arguments as onLayout so measured sizes match the
                // frames laid out later.
                Rect frame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(), !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                measureChild(pageView, MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Shares the outer mForceLayout flag, which is still set here because the outer
            // onLayout clears it only after this layout returns.
            if (!changed && !mForceLayout) {
                return;
            }

            int width = right - left;
            int height = bottom - top;

            if (isZoomed()) {
                // Don't relayout pages while zoomed.
                return;
            }

            // Set page view frames with current layout parameters and calculate combined bounds rectangle.
            // Ensure that all frameForPage() calls receive same screen size value, otherwise the sum
            // of left and right page widths may not match spread bounds width passed to ZoomView.
            Rect overallRect = null;
            // Interactive pages get an image of the frame size with the whole image visible, while
            // thumbnails use the page view's optimal thumbnail size and keep the thumbnail
            // purpose.
            for (PageView pageView : getPageViews()) {
                PageViewModel page = pageView.getPage();
                Rect frame = mSpread.frameForPage(page, new Size(width, height), pageView.getSpreadOrientation(), !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);
                if (mInteractive) {
                    pageView.setImageSize(frame.width(), frame.height(), ImagePurpose.withSizeNormal(mImagePurpose));
                    pageView.setVisibleRect(0, 0, frame.width(), frame.height());
                } else {
                    Size thumbnailSize = pageView.optimalThumbnailSize();
                    if (thumbnailSize != null) {
                        pageView.setImageSize(thumbnailSize.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));
                    } else {
                        Log.warn("Optimal thumbnail size is null.");
                    }
                }
                pageView.layout(frame.left, frame.top, frame.right, frame.bottom);

                // The first frame object itself becomes the accumulator and grows with each union.
                if (overallRect == null) {
                    overallRect = frame;
                } else {
                    overallRect.union(frame);
                }
            }

            // Layout ZoomView with content bounds of combined spread width and height.
            setContentRect(overallRect);
        }
    }

    /**
     * Lays out the first overlay web view of a page at the overlay's intrinsic pixel size,
     * anchored at the page's top-left corner. It records the page-to-overlay scale and position on
     * the matching auxiliary view.
     */
    private void layoutWebViews(PageView pageView)
    {
        if (pageView.getWebViewWrappers() == null)
        {
            return;
        }

        if (pageView.getWebViewWrappers().size() == 0)
        {
            return;
        }

        MraidWebViewWrapper wrapper = pageView.getWebViewWrappers().get(0);
        Issue.Orientation pageOrientation = pageView.getPageOrientation();
        PageViewModel page = pageView.getPage();
        if ((page == null) || (pageOrientation == null)) {
            Log.warn("Page or orientation is null.");
            return;
        }
        HtmlOverlay htmlOverlay = getHtmlOverlay(page.getPageOrientation(pageOrientation));
        if (htmlOverlay == null) {
            Log.error("No overlay found.");
            return;
        }
        // Intrinsic size times display density gives the overlay size in pixels.
        float overlayWidthInDP = htmlOverlay.getIntrinsicSize().width * mDisplayMetrics.density;
        float overlayHeightInDP = htmlOverlay.getIntrinsicSize().height * mDisplayMetrics.density;

        // The scale at which this view will appear, i.e. the original scale without zooming.
        float originalScaleX = pageView.getWidth() / overlayWidthInDP;
        float originalScaleY = pageView.getHeight() / overlayHeightInDP;

        // Converting offsets to the coordinate system of the ZoomContainerView.
        int originX = pageView.getLeft();
        int originY = pageView.getTop();

        int newBoundsLeft = originX;
        int newBoundsTop = originY;
        int newBoundsRight = originX + (int) (pageView.getWidth() * (1 / originalScaleX));
        int newBoundsBottom = originY + (int) (pageView.getHeight() * (1 / originalScaleY));

        wrapper.getWebView().layout(newBoundsLeft, newBoundsTop, newBoundsRight, newBoundsBottom);

        AuxiliaryView auxiliaryView = getAuxiliaryView(wrapper.getWebView());
        if (auxiliaryView == null)
        {
            Log.warn("Auxiliary view is null.");
            return;
        }
        // Only the horizontal scale is passed on; the vertical scale is used only for the web
        // view's height.
        auxiliaryView.setOriginalScale(originalScaleX);
        auxiliaryView.setOriginalPosition(originX, originY);

        updateContentTransform();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pages that handle links get a mapped copy of each event before normal dispatch, which
        // still runs whatever they do with it.
        if (mLeftPageView != null && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, event);
        }
        if (mRightPageView != null && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, event);
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    /**
     * Maps an event from this view's coordinates into the page view's local coordinates and
     * delivers the copy only if it lands inside the page. The mapping first moves into container
     * coordinates, then undoes the container's transform matrix, then moves into page coordinates
     * and undoes the page's own matrix.
     */
    private void forwardTouchEvent(PageView view, MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);

        copy.offsetLocation(getScrollX() - mZoomContainerView.getLeft(), getScrollY() - mZoomContainerView.getTop());

        Matrix parentGravityMatrix = new Matrix();
        Matrix zoomedContainerMatrix = mZoomContainerView.getMatrix();
        if (!zoomedContainerMatrix.isIdentity()) {
            if (zoomedContainerMatrix.invert(parentGravityMatrix)) {
                copy.transform(parentGravityMatrix);
            } else {
                // Non-invertible matrices like scale(0) are handled as identity matrix.
                Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
            }
        }

        copy.offsetLocation(mZoomContainerView.getScrollX() - view.getLeft(), mZoomContainerView.getScrollY() - view.getTop());

        Matrix gravityMatrix = view.getMatrix();
        if (!gravityMatrix.isIdentity()) {
            Matrix inverseMatrix = new Matrix();
            if (gravityMatrix.invert(inverseMatrix)) {
                copy.transform(inverseMatrix);
            } else {
                // Non-invertible matrices like scale(0) are handled as identity matrix.
                Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
            }
        }

        // Bounds are half-open: x equal to the page width is outside.
        if ((0 <= copy.getX() && copy.getX() < view.getWidth()) && (0 <= copy.getY() && copy.getY() < view.getHeight())) {
            view.onSpreadViewTouchEvent(copy);
        }
    }

    /**
     * Requires a non-null gateway; callers reach it only when bookmarks are enabled.
     */
    private boolean isBookmark() {
        return mBookmarksGateway.isPageBookmarked(mSpread.getFirstPage().getIndexForExternalUse(), mSpread.getSpread().getIssue().getGUID());
    }

    private boolean areBookmarksEnabled() {
        return mBookmarksGateway != null;
    }

    /**
     * Returns false, which keeps the share button hidden and out of the button-layout condition.
     */
    private boolean isShareEnabled(){
        return false;
    }
}
