/*
 * Displays one page of an issue in a ViewGroup, either as a TilingImageView filled with rendered
 * bitmaps or, for interactive ad pages, as an AdView covering the same full area. A caller binds a
 * page with set, gives a target size with setImageSize, and reports visibility through didAppear
 * and didDisappear. These calls, together with the page orientation's thumbnail-processed and
 * large-image-processed callbacks, go through startRenderingImage, which asks the shared
 * ImageRenderQueue for a thumbnail-size and/or normal-size render. Results come back in
 * onRenderImage, which retains each accepted ReferenceCount holder, keeps at most one full holder
 * and one thumbnail holder, and hands the bitmap to takeBitmap for display; rejected results are
 * released at once. recycle and dispose cancel pending renders, and they, detaching from the
 * window and finalize all release held bitmap holders; touches forwarded from the spread view
 * become taps that open the link under the finger.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup implements
        PageOrientation.Listener,
        ImageRenderQueue.RenderListener {

    private static long sInstanceCount = 0;

    private final AdManager mAdManager;

    /**
     * Each holder in this set is released, and the set emptied, whenever clearImageViewTiles runs.
     */
    private final Set<ReferenceCount<TiledBitmap>> mTiles = new HashSet<>();
    private final TilingImageView mImageView;

    /**
     * Set only in the constructor and nulled by recycle, after which setImageSize and the render
     * paths assert that it is non-null.
     */
    private ImageRenderQueue mImageRenderQueue;

    private IssueViewModel mIssue;
    private PageViewModel mPage;

    private Issue.Orientation mPageOrientation;
    private Issue.Orientation mSpreadOrientation;

    private ArrayList<MraidWebViewWrapper> mWebViewWrappers;

    /**
     * Size requested by setImageSize; null until then and again after an orientation change, and
     * startRenderingImage does nothing while it is null.
     */
    private IntSize mImageSize;
    private int mImagePurpose;
    /**
     * Width of the last image that updated the full size in takeBitmap. It is -1 after an
     * orientation change, so any processed large image counts as wider than what is shown.
     */
    private int mCurrentImageWidth;
    /**
     * Both holders are retained in onRenderImage and released exactly once by the release methods,
     * which then null them.
     */
    private ReferenceCount<TiledBitmap> mBitmapHolder;
    private ReferenceCount<TiledBitmap> mThumbnailBitmapHolder;

    private String mIssuePresentationIdentifier;

    private boolean mInteractive;

    /**
     * True once takeBitmap has shown something; reset on orientation change and on detach so the
     * next render pass restarts from a thumbnail.
     */
    private boolean mHasImage;
    /**
     * Makes didAppear and didDisappear idempotent, and gates normal-size renders and results in
     * normal mode.
     */
    private boolean mAppeared;

    private boolean mHandleLinks;

    /**
     * Once set, onRenderImage drops any result that still arrives from the queue.
     */
    private boolean mDisposed = false;
    private boolean mAttachedToWindow = false;

    /**
     * The down event kept so later moves can be measured against its position.
     */
    private MotionEvent mInitialSpreadViewTouchEvent;
    private boolean mCanHandleLinkTap;

    private AdView mAdView;

    /**
     * The background starts white because there is no image and no page yet; the image view is the
     * only child until an ad view is added.
     */
    public PageView(Context context, ImageRenderQueue imageRenderQueue, String issuePresentationIdentifier) {
        super(context);
        updateBackgroundColor(false, null);

        mAdManager = Maggio.getInstance().getAdManager();

        mImageRenderQueue = imageRenderQueue;
        mIssuePresentationIdentifier = issuePresentationIdentifier;

        mImageView = new TilingImageView(context);
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mImageView.setBackgroundColor(0x88000000);
        }

        addView(mImageView);
    }

    /**
     * Releases any bitmap holders still held if the view is collected without dispose or detach.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            releaseAllBitmaps();
        } finally {
            super.finalize();
        }
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> webViewWrappers) {
        mWebViewWrappers = webViewWrappers;
    }

    /**
     * The page must not be null, since page.getIssue() is always called. A change of
     * spreadOrientation alone with the same page, page orientation and interactive flag hits the
     * early return and is not stored.
     */
    public void set(PageViewModel page, Issue.Orientation pageOrientation, Issue.Orientation spreadOrientation, boolean interactive) {
        if (mPage == page && mPageOrientation == pageOrientation && mInteractive == interactive) {
            return;
        }

        boolean pageChanged = mPage != page;
        boolean orientationChanged = pageChanged || mPageOrientation != pageOrientation;
        // For the same ad page the ad view is kept, while for any non-ad page it is always
        // removed.
        boolean adChanged = pageChanged || !page.isAdPage();
        // orientationChanged is also true for a page change. Shown images and holders are
        // discarded and pending renders cancelled, so results for the old page or orientation
        // cannot arrive later.
        if (orientationChanged){
            clearImageViewImage();
            releaseBitmapHolder();
            releaseThumbnailBitmapHolder();
            mHasImage = false;
            mImageSize = null;
            mCurrentImageWidth = -1;
            updateBackgroundColor(false, page);

            if (Log.isDebug()) {
                Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderQueue);
            }
            if (mImageRenderQueue != null){
                mImageRenderQueue.cancelRenderings(this);
            }
        } else {
            updateBackgroundColor(mHasImage, page);
        }
        if (adChanged) {
            removeAdView();
        }

        mInteractive = interactive;

        // The listener must come off the old page orientation before mPage and mPageOrientation
        // are overwritten, because clearThumbnailProcessingListening reads them.
        if (mPage != null){
            clearThumbnailProcessingListening();
        }
        mPage = page;
        mIssue = page.getIssue();
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;

        // Registering here makes the processed callbacks restart rendering for the new page.
        mPage.getPageOrientation(mPageOrientation).addListener(this);

        // An existing ad view is kept; a new one is made only for interactive ad pages.
        boolean addAdView = mPage.isAdPage() && mInteractive;
        if (addAdView && mAdView == null) {
            createAdView();
        }

        // True only when interactive and the current orientation has at least one link.
        mHandleLinks = mInteractive && mPage.getPageOrientation(mPageOrientation).getLinks() != null &&
                mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0;
    }

    private void clearImageViewImage() {
        mImageView.setImageDrawable(null);
    }

    /**
     * An ad ID is looked up in the AdManager under the issue's ads container path, otherwise the
     * slot ad flight is used. If neither yields an ad, the image view stays; otherwise the image
     * view is removed and the ad view fills the page.
     */
    @SuppressLint("NewApi")
    private void createAdView() {
        AdView.Listener adViewListener = new AdView.Listener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.debug("AdView for page '" + mPage + "' loaded ad.");
            }
        };

        Assertions.assertTrue(mPage != null);

        AdView adView = null;
        if (mPage.getAdID() != null) {
            Ad ad = mAdManager.getAd(mPage.getAdID(),
                    mPage.getIssue().getAdsContainerPath());
            if (ad != null) {
                adView = new AdView(getContext());
                adView.configure(ad, adViewListener);
            }
        } else if (mPage.getSlotAdFlight() != null) {
            adView = new AdView(getContext());
            adView.configure(mPage.getSlotAdFlight(), adViewListener);
        }

        if (adView != null) {
            removeView(mImageView);
            mAdView = adView;

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            boolean layoutInLayout = false;
            // During a layout pass addViewInLayout adds the child without requesting another
            // layout; isInLayout exists only from API 18, so older devices always use addView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && isInLayout()) {
                addViewInLayout(mAdView, -1, layoutParams);
                layoutInLayout = true;
            }
            if (!layoutInLayout) {
                mAdView.setLayoutParams(layoutParams);
                addView(mAdView);
            }
        }
    }

    public PageViewModel getPage() {
        return mPage;
    }

    public Issue.Orientation getPageOrientation() {
        return mPageOrientation;
    }

    public Issue.Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    public boolean handlesLinks() {
        return mHandleLinks;
    }

    /**
     * Must run on the main thread. The tiled bitmaps in mTiles are not cleared here; only the two
     * holders are released.
     */
    public void recycle() {
        Log.verbose(toString());

        Assertions.assertMainThread();

        if (mImageRenderQueue != null) {
            mImageRenderQueue.cancelRenderings(this);
            mImageRenderQueue = null;
        }

        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
        removeAdView();
        clearImageViewImage();
        clearThumbnailProcessingListening();
    }

    public void setImageSize(int width, int height, int imagePurpose) {
        setImageSize(new IntSize(width, height), imagePurpose);
    }

    /**
     * Cancelling before storing the new size and purpose means only renders for the new request
     * can reach onRenderImage.
     */
    public void setImageSize(IntSize imageSize, int imagePurpose){
        if (Log.isDebug()) {
            Log.debug("setImageSize: " + imageSize + ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
        }

        // Skip when nothing changed and an image is already shown.
        if (mImageSize != null && mImageSize.equals(imageSize) &&
                mImagePurpose == imagePurpose && mHasImage){
            return;
        }

        Assertions.assertTrue(mImageRenderQueue != null);
        mImageRenderQueue.cancelRenderings(this);

        mImagePurpose = imagePurpose;
        mImageSize = imageSize;
        startRenderingImage();
    }

    void setVisibleRect(int left, int top, int right, int bottom) {
        mImageView.setVisibleRect(left, top, right, bottom);
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    /**
     * Uses the spread orientation rather than the page orientation, and returns null if either the
     * page or the spread orientation is unset.
     */
    public Size optimalThumbnailSize() {
        PageViewModel page = getPage();
        Issue.Orientation maggioOrientation = getSpreadOrientation();
        if (page == null || maggioOrientation == null) {
            Log.warn("Page or orientation is null.");
            return null;
        }
        Assertions.assertTrue(maggioOrientation.isValid());
        return page.thumbnailSizeForSpreadOrientation(maggioOrientation);
    }

    @Override
    public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation) {
        if (mPage == null || mPageOrientation == null){
            return;
        }
        if (pageOrientation == mPage.getPageOrientation(mPageOrientation)) {
            startRenderingImage();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // MaggioGlobals.CANVAS is initialised with this canvas before the children are drawn.
        MaggioGlobals.CANVAS.init(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation) {
        if (mPage == null || mPageOrientation == null){
            return;
        }
        if (pageOrientation == mPage.getPageOrientation(mPageOrientation)) {
            Assertions.assertTrue(mImageSize != null);
            if (!mHasImage || mCurrentImageWidth < mImageSize.width) {
                startRenderingImage();
            }
        }
    }

    /**
     * Used to resume rendering after the image was dropped, for example after a detach, as long as
     * a size has been set.
     */
    void updateImage(){
        if (! mHasImage && mImageSize != null){
            startRenderingImage();
        }
    }

    /**
     * Unlike recycle it keeps the queue reference but sets mDisposed, which makes onRenderImage
     * reject late results.
     */
    public void dispose(){
        Log.verbose(toString());

        releaseAllBitmaps();

        removeAdView();

        if (mImageRenderQueue != null) {
            mImageRenderQueue.cancelRenderings(this);
        }
        mDisposed = true;
    }

    /**
     * Passing false keeps the image view's dimensions while its tiles are dropped.
     */
    private void releaseAllBitmaps() {
        clearImageViewTiles(false);
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
    }

    private void releaseBitmapHolder(){
        if (mBitmapHolder != null) {

            Log.verbose("Releasing bitmap holder " + mBitmapHolder.getObject().toString() + ", "
                + this.toString());

            mBitmapHolder.release();
            mBitmapHolder = null;
        }
    }

    private void releaseThumbnailBitmapHolder(){
        if (mThumbnailBitmapHolder != null) {

            Log.verbose("Releasing thumbnail bitmap holder " +
                mThumbnailBitmapHolder.getObject().toString() + ", " + this.toString());

            mThumbnailBitmapHolder.release();
            mThumbnailBitmapHolder = null;
        }
    }

    /**
     * Normal-size renders in normal mode need mAppeared, so rendering is started again right after
     * setting it.
     */
    public void didAppear() {
        if (mAppeared) {
            return;
        }

        mAppeared = true;

        if (mAdView != null) {
            mAdView.didAppear();
        }

        Assertions.assertTrue(mPage != null);
        Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did appear, '" + this + "'.");

        startRenderingImage();
    }

    /**
     * The full-size holder stays held; only the display switches back to the thumbnail, if one is
     * kept.
     */
    public void didDisappear(){
        if (!mAppeared) {
            return;
        }

        mAppeared = false;

        Assertions.assertTrue(mPage != null);
        Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did disappear, '" + this + "'.");

        if (mAdView != null) {
            mAdView.didDisappear();
        }

        // Show the thumbnail image again while the page is not visible.
        if (mThumbnailBitmapHolder != null){
            takeBitmap(mThumbnailBitmapHolder, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Results are ignored while detached, and mHasImage is false, so updateImage or the next
        // render pass starts again from scratch after reattaching.
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        clearImageViewImage();
        mHasImage = false;

        Log.verbose(toString());

        releaseAllBitmaps();
    }

    /**
     * Tap detection: a tap is allowed only if it starts with one pointer, no second pointer goes
     * down and no move drifts more than 10 px from the down point; on UP the links are hit-tested.
     */
    public void onSpreadViewTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialSpreadViewTouchEvent = event;
            mCanHandleLinkTap = event.getPointerCount() <= 1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getPointerCount() > 1) {
                mCanHandleLinkTap = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mCanHandleLinkTap) {
                // Once a move leaves the threshold the flag stays false, because later moves skip
                // this check.
                mCanHandleLinkTap = isLinkTapCanceledByMove(event, mInitialSpreadViewTouchEvent);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mInitialSpreadViewTouchEvent = null;

            if (mCanHandleLinkTap) {
                Assertions.assertTrue(mPage != null);
                Assertions.assertTrue(mPageOrientation != null);
                PageOrientation pageOrientation = mPage.getPageOrientation(mPageOrientation);
                List<ContentDataLink> links = pageOrientation.getLinks();
                if (links != null) {
                    Size size = pageOrientation.getPageSize();
                    // Link areas are in page coordinates, and the same width ratio scales both
                    // axes. For example, page width 1000 and view width 500 give scale 0.5, so a
                    // link left edge of 200 maps to 100 px.
                    float scale = (float) getWidth() / size.width;

                    // Later links are on top of earlier ones, so search from the end.
                    ListIterator<ContentDataLink> listIterator = links.listIterator(links.size());
                    while (listIterator.hasPrevious()) {
                        ContentDataLink link = listIterator.previous();

                        RectF area = link.getArea();

                        float x1 = area.left * scale;
                        float y1 = area.top * scale;
                        float x2 = area.right * scale;
                        float y2 = area.bottom * scale;

                        float x = event.getX();
                        float y = event.getY();
                        if (x1 <= x && x <= x2 && y1 <= y && y <= y2) {
                            openLink(link);
                            break;
                        }
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mInitialSpreadViewTouchEvent = null;
            mCanHandleLinkTap = false;
        }
    }

    /**
     * Analytics errors are logged and do not stop the URL from opening.
     */
    private void openLink(ContentDataLink link) {
        Log.info("Hit link '" + link + "'.");
        try {
            Assertions.assertTrue(mPage != null);
            if (mIssuePresentationIdentifier != null) {
                Maggio maggio = Maggio.getInstance();
                Maggio.IssuePresentationInfo presentationInfo = maggio.getPresentationInfo(mIssuePresentationIdentifier);
                if (presentationInfo != null) {
                    presentationInfo.getAnalyticsListener().onLinkClicked(null, mPage.getGuid(), link.getURL().toString());
                }
            }
        } catch (Exception e){
            Log.error(e);
        }
        CommonIntentLauncher.openUrl(link.getURL().toString(), getContext());
    }

    /**
     * Callback from the render queue. The early returns before retain leave the count untouched,
     * and every rejection after retain releases once, so only an accepted holder keeps the extra
     * reference.
     */
    @Override
    public void onRenderImage(PageOrientation pageOrientation, int width, int height,
                              ReferenceCount<TiledBitmap> bitmapHolder, int imagePurpose,
                              boolean isFromCache) {

        if (mIssue == null || bitmapHolder == null){
            Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
            return;
        }

        if (mDisposed) {
            Log.debug("View has been disposed: " + this.toString());
            return;
        }

        if (!mAttachedToWindow) {
            Log.debug("View isn't attached to window, ignoring: " + this.toString());
            return;
        }

        bitmapHolder.retain();
        Log.verbose("Retain image " + bitmapHolder.getObject().toString() + ", " + this.toString());

        TiledBitmap tiledBitmap = bitmapHolder.getObject();

        if (Log.isDebug()) {
            Log.debug("onRenderImage, " + ", pageIndex: " + pageOrientation.getPage().getIndexInIssue()
                    + ", imagePurpose: " + ImagePurpose.toString(imagePurpose)
                    + ", width: " + width + ", height: " + height
                    + ", bitmap: " + tiledBitmap.width + "x" + tiledBitmap.height
                    + ", isFromCache: " + isFromCache);
        }

        PageViewModel page = getPage();
        // A result for another page or another orientation is stale and dropped.
        if (page == null || pageOrientation.getPage() != page.getPage() || pageOrientation.getOrientation() != mPageOrientation) {
            Log.verbose("Not using image: " + this.toString());
            bitmapHolder.release();
            if (Log.isDebug()) {
                Log.debug("page or orientation changed, not using this image");
            }
            return;
        }

        int bitmapWidth = tiledBitmap.width;
        int bitmapHeight = tiledBitmap.height;
        boolean isThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);

        // A thumbnail that arrives while a full image is held, with tiles enabled, is layered
        // without discarding that full image.
        boolean isTiling = mImageView.isTilesEnabled() && isThumbnail && mBitmapHolder != null;

        // the "health" check.
        Assertions.assertTrue(mImageSize != null);
        // Rejects a result when an image at least as wide is already shown and the result is not
        // the requested size, unless tiling. With 1200 shown and mImageSize 1200x1600, an 800x1066
        // result is rejected, while a 1200x1600 one passes.
        if (mHasImage && mCurrentImageWidth >= bitmapWidth && !mImageSize.equals(bitmapWidth, bitmapHeight) && !isTiling) {
            if (Log.isDebug()) {
                Assertions.assertTrue(mPage != null);
                Log.warn(
                        "image received not of expected size, not using this image, "
                                + "pageIndex: " + mPage.getIndexInIssue()
                                + ", mCurrentImageWidth: " + mCurrentImageWidth
                                + ", mImageSize: " + mImageSize
                                + ", new size: " + bitmapWidth + "x" + bitmapHeight);
            }
            bitmapHolder.release();
            return;
        }

        // In normal mode a normal-size result for a page that is not visible is dropped; didAppear
        // requests it again.
        if (!ImagePurpose.isSizeThumbnail(mImagePurpose) && !isThumbnail && !mAppeared) {
            Log.debug("not using this image, 'not appeared'");
            Log.verbose("Releasing because not appeared " + this.toString());
            bitmapHolder.release();
            return;
        }

        // isTiling is only true for thumbnails, so a normal-size result always releases the
        // previous full holder here before taking its place.
        if (!isTiling) {
            releaseBitmapHolder();
            clearImageViewTiles(true);
        }

        if (isThumbnail) {
            releaseThumbnailBitmapHolder();
            mThumbnailBitmapHolder = bitmapHolder;
        } else {
            mBitmapHolder = bitmapHolder;
        }

        takeBitmap(bitmapHolder, isThumbnail);
    }

    private void clearImageViewTiles(boolean removeDimensions) {
        mImageView.clearTiles(removeDimensions);
        for (ReferenceCount<TiledBitmap> t : mTiles) {
            t.release();
        }
        mTiles.clear();
    }


    /**
     * Places the bitmap in the image view and marks the page as having an image; the caller must
     * already own a retained reference to the holder.
     */
    private void takeBitmap(ReferenceCount<TiledBitmap> bitmapHolder, boolean isThumbnail) {
        TiledBitmap tiledBitmap = bitmapHolder.getObject();
        boolean isOriginalImage = ImagePurpose.isSizeThumbnail(mImagePurpose);

        mHasImage = true;
        // Don't use tiles for thumbs.
        int fullWidth, fullHeight;
        // A single-bitmap thumbnail is set directly. Everything else is laid out as a grid of
        // divider by divider tiles.
        if (isThumbnail && tiledBitmap.bitmaps.length == 1) {
            Bitmap bitmap = tiledBitmap.bitmaps[0];
            mImageView.setImageBitmap(bitmap);

            fullWidth = bitmap.getWidth();
            fullHeight = bitmap.getHeight();
        } else {
            Bitmap[] bitmaps = tiledBitmap.bitmaps;
            fullWidth = tiledBitmap.width;
            fullHeight = tiledBitmap.height;

            int divider = tiledBitmap.divider;
            int tileWidth = fullWidth / divider;
            int tileHeight = fullHeight / divider;

            for (int i = 0; i < bitmaps.length; i++) {
                // The variable named row gives the horizontal position and col the vertical. With
                // divider 2 and a 1000x1400 image, tiles are 500x700; i=1 lands at (500,0) and i=2
                // at (0,700).
                int row = i % divider;
                int col = i / divider;

                int left = row * tileWidth;
                int top = col * tileHeight;
                Rect tileRect = new Rect(left, top, left + tileWidth, top + tileHeight);
                Bitmap bitmap = bitmaps[i];

                mImageView.addTile(tileRect, bitmap);
            }
            mImageView.invalidate();
        }

        // A thumbnail shown in normal mode does not touch mCurrentImageWidth or the full size, so
        // it cannot lower the recorded width of a full image.
        if (!isThumbnail || isOriginalImage) {
            mCurrentImageWidth = tiledBitmap.width;
            mImageView.setFullSize(fullWidth, fullHeight);
        }

        // Switch to the background used once an image is shown.
        updateBackgroundColor(true, mPage);
    }

    /**
     * The page orientation is looked up through the issue by index and passed to both render
     * decisions; either, both or neither may queue a render.
     */
    private void startRenderingImage(){
        Assertions.assertTrue(mIssue != null);
        Assertions.assertTrue(mPage != null);
        Assertions.assertTrue(mPageOrientation != null);

        PageOrientation pageOrientation = mIssue.getPage(mPage.getIndexInIssue()).getPageOrientation(mPageOrientation);

        // Not healthy!
        if (mImageSize == null){
            return;
        }

        boolean sizeThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        boolean adID = mPage.getAdID() != null;
        boolean slotAdFlight = mPage.getSlotAdFlight() != null;
        renderThumbnailIfNeeded(pageOrientation, sizeThumbnail, adID, slotAdFlight);
        renderPageIfNeeded(pageOrientation, sizeThumbnail, adID || slotAdFlight);
    }

    private void renderThumbnailIfNeeded(PageOrientation pageOrientation, boolean sizeThumbnail,
                                         boolean adID, boolean slotAdFlight) {
        // A thumbnail is rendered for ad pages in thumbnail mode once thumbnails are processed...
        boolean renderThumbnailForAd = sizeThumbnail && adID && !slotAdFlight &&
                pageOrientation.areThumbnailsProcessed();

        // ...or for a normal size render that has no image yet, once thumbnails are processed.
        boolean renderThumbnailDefault = !sizeThumbnail && !mHasImage &&
                pageOrientation.areThumbnailsProcessed();
        // Ad pages with an ad ID get a thumbnail only in thumbnail mode, and never when a slot ad
        // flight is also set.
        boolean renderThumbnail = renderThumbnailForAd || renderThumbnailDefault;

        if (renderThumbnail) {
            Assertions.assertTrue(mPage != null);
            Log.debug("render thumbnail size image for pageIndex: " + mPage.getIndexInIssue());
            // The thumbnail size comes from the spread orientation, and the purpose is marked
            // thumbnail-size.
            Size size = optimalThumbnailSize();
            if (size==null) {
                Log.warn("Size is null.");
                return;
            }

            IntSize intSize = size.getIntSize();
            Assertions.assertTrue(mImageRenderQueue != null);
            mImageRenderQueue.renderImage(this, pageOrientation, intSize,
                    ImagePurpose.withSizeThumbnail(mImagePurpose));
        }
    }

    private void renderPageIfNeeded(PageOrientation pageOrientation, boolean sizeThumbnail,
                                    boolean adPage) {
        // Never for ad pages. In normal mode the large image must be processed and the page
        // visible; in thumbnail mode, processed thumbnails are enough and the render is made at
        // mImageSize with a thumbnail-size purpose.
        boolean renderNormalForDefault = pageOrientation.isLargeImageProcessed() && !sizeThumbnail
                && mAppeared;
        boolean renderNormalForProcessedThumbnails = sizeThumbnail &&
                pageOrientation.areThumbnailsProcessed();
        boolean renderNormal = !adPage && (renderNormalForProcessedThumbnails ||
                renderNormalForDefault);
        if (renderNormal) {
            Assertions.assertTrue(mPage != null);
            Log.debug("render normal size image for pageIndex: " + mPage.getIndexInIssue());
            Assertions.assertTrue(mImageRenderQueue != null);

            int imagePurpose;
            if (sizeThumbnail) {
                imagePurpose = ImagePurpose.withSizeThumbnail(mImagePurpose);
            } else {
                imagePurpose = ImagePurpose.withSizeNormal(mImagePurpose);
            }

            mImageRenderQueue.renderImage(this, pageOrientation, mImageSize, imagePurpose);
        }
    }

    /**
     * Opaque black once an image is shown or for ad pages, opaque white otherwise.
     */
    private void updateBackgroundColor(boolean hasImage, PageViewModel pageViewModel) {
        if (hasImage || (pageViewModel != null && pageViewModel.isAdPage())) {
            setBackgroundColor(0xFF000000);
        } else {
            setBackgroundColor(0xFFFFFFFF);
        }
    }

    private void clearThumbnailProcessingListening() {
        if (mPage != null && mPageOrientation != null) {
            mPage.getPageOrientation(mPageOrientation).removeListener(this);
        }
    }

    /**
     * The ad is notified, disposed and detached before the image view comes back at index 0, so it
     * sits beneath any other child.
     */
    private void removeAdView() {
        if (mAdView != null) {
            mAdView.didDisappear();
            mAdView.dispose();
            removeView(mAdView);
            mAdView = null;
            if (mImageView.getParent() == null) {
                addView(mImageView, 0);
            }
        }
    }

    // Returns true while the move stays within the tap threshold.
    private static boolean isLinkTapCanceledByMove(MotionEvent eventInProgress, MotionEvent initialEvent) {
        // A missing down event returns false, which cancels the tap.
        if (initialEvent == null) {
            return false;
        }

        // The threshold is in raw pixels and applies to each axis separately. A down at (100,100)
        // and a move to (108,95) still count as a tap; a move to (112,100) cancels it.
        float kMaxMove = 10;

        float xDelta = Math.abs(initialEvent.getX() - eventInProgress.getX());
        float yDelta = Math.abs(initialEvent.getY() - eventInProgress.getY());

        boolean canHandleLinkTap = xDelta <= kMaxMove && yDelta <= kMaxMove;
        return canHandleLinkTap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, and every child is forced to exactly that
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Image view always fits.
        mImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        if (mAdView != null) {
            mAdView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        // Both children cover the whole view from the origin, so an added ad view is drawn above
        // the image view.
        mImageView.layout(0,0, width, height);

        if (mAdView != null) {
            mAdView.layout(0,0, width, height);
        }
    }
}
