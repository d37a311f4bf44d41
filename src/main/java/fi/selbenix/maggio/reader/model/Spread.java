package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the left and right pages of a spread. Either page may be absent, but not both. It also
 * holds the spread's index in the issue and an optional forced page orientation, where INVALID
 * means none.
 */
public class Spread extends BaseModel {

    private Page mLeftPage;

    private Page mRightPage;

    private int mIndexInIssue;

    private Issue.Orientation mForcedPageOrientation = Issue.Orientation.INVALID;

    private Issue mIssue;

    public Spread() {
    }

    /**
     * The pages and forcedPageOrientation are optional keys. indexInIssue is required, and getInt
     * throws JSONException when it is missing.
     */
    public Spread(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        if (json.has("leftPage")) {
            setLeftPage(new Page(json.getJSONObject("leftPage")));
        }

        if (json.has("rightPage")) {
            setRightPage(new Page(json.getJSONObject("rightPage")));
        }

        if (json.has("forcedPageOrientation")) {
            mForcedPageOrientation = Issue.Orientation.fromInt(json.getInt("forcedPageOrientation"));
        }

        // Read after the pages, so a spread with a missing index still fails even when its pages
        // parsed.
        mIndexInIssue = json.getInt("indexInIssue");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        if (getLeftPage() != null) {
            json.put("leftPage", getLeftPage().jsonRepresentation());
        }

        if (getRightPage() != null) {
            json.put("rightPage", getRightPage().jsonRepresentation());
        }

        // Written only when set, so a spread with INVALID orientation round-trips through the
        // constructor default instead of a stored value.
        if (hasForcedPageOrientation()) {
            json.put("forcedPageOrientation", getForcedPageOrientation().toInt());
        }

        json.put("indexInIssue", mIndexInIssue);
        return json;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);

        // Each present page is woken after the base object, so a page can rely on its spread's
        // base state already being restored.
        if (getLeftPage() != null) {
            getLeftPage().awakeFromJSONRepresentation();
        }

        if (getRightPage() != null) {
            getRightPage().awakeFromJSONRepresentation();
        }
    }

    @Override
    protected boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (!super.isValidJSON(json)) {
            return false;
        }

        // isNull is true for a missing key as well as a JSON null, so this rejects only a spread
        // with neither page.
        if (json.isNull("leftPage") && json.isNull("rightPage")) {
            Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" +
                json + "'.");
            return false;
        }
        return true;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // The pages are not required keys, because a single-page spread has only one of them.
        keys.add("indexInIssue");
        return keys;
    }

    @Override
    public String toString() {
        return "Spread@" + Integer.toHexString(super.hashCode()) +
            "{ indexInIssue=" + mIndexInIssue + ", leftPage=" + (mLeftPage != null ?
            mLeftPage.getIndexInIssue() : "none") + ", rightPage=" + (mRightPage != null ?
            mRightPage.getIndexInIssue() : "none") +
            (hasForcedPageOrientation() ? (", forcedPageOrientation=" + mForcedPageOrientation) :
            "") + " }";
    }

    /**
     * @return The page on the left side of the spread
     */
    public Page getLeftPage() {
        return mLeftPage;
    }

    /**
     * @param leftPage The page on the left side of the spread
     */
    public void setLeftPage(Page leftPage) {
        // The page must not be null; it is given a back-reference to this spread.
        mLeftPage = leftPage;
        mLeftPage.setSpread(this);
    }

    /**
     * @return The page on the right side of the spread
     */
    public Page getRightPage() {
        return mRightPage;
    }

    /**
     * @param rightPage The page on the right side of the spread
     */
    public void setRightPage(Page rightPage) {
        // The page must not be null; it is given a back-reference to this spread.
        mRightPage = rightPage;
        mRightPage.setSpread(this);
    }

    /**
     * @return The index of this spread in the issue
     */
    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    /**
     * @param indexInIssue The index of this spread in the issue
     */
    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    /**
     * @return The forced page orientation; INVALID when the spread has none.
     */
    public Issue.Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    /**
     * @param forcedPageOrientation The forced page orientation; INVALID when the spread has none.
     */
    public void setForcedPageOrientation(Issue.Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }

    /**
     * @return Whether the spread has a forced page orientation
     */
    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != Issue.Orientation.INVALID;
    }

    /**
     * @return The issue containing this spread.
     */
    public Issue getIssue() {
        return mIssue;
    }

    /**
     * @param issue The issue containing this spread.
     */
    public void setIssue(Issue issue) {
        this.mIssue = issue;
    }

    /**
     * @return Returns the count of pages in the spread.
     */
    public int getPageCount() {
        // Throws for a spread with no pages, so every method that counts pages, including the
        // frame methods, needs at least one.
        if (mLeftPage != null && mRightPage != null) {
            return 2;
        } else if (mLeftPage != null) {
            return 1;
        } else if (mRightPage != null) {
            return 1;
        }
        throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
    }

    /**
     * @return The first page in the spread
     */
    public Page getFirstPage() {
        // Prefers the left page. Returns null on an empty spread, unlike getPageCount, which
        // throws.
        if (mLeftPage != null) {
            return mLeftPage;
        } else if (mRightPage != null) {
            return mRightPage;
        }
        return null;
    }

    /**
     * @return The last page in the spread
     */
    public Page getLastPage() {
        if (mRightPage != null) {
            return mRightPage;
        } else if (mLeftPage != null) {
            return mLeftPage;
        }
        return null;
    }

    /**
     * @return An array of the pages in left-to-right order
     */
    public ArrayList<Page> getPages() {
        ArrayList<Page> pages = new ArrayList<>();
        if (mLeftPage != null) {
            pages.add(mLeftPage);
        }
        if (mRightPage != null) {
            pages.add(mRightPage);
        }
        return pages;
    }

    /**
     * @return Indicates if the grid thumbnail for this spread should be in landscape
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        // Without an issue this logs and answers false. It still needs a page, because
        // getPageCount throws on an empty spread.
        if (mIssue == null) {
            Log.error("Issue is missing");
            return false;
        }

        // We allow pages wanting fullscreen layout to define themselves as landscape.
        return (getPageCount() == 1 && getIssue().usesSpreadLayout() &&
            getFirstPage().wantsFullscreenLayout() &&
            getFirstPage().hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE));
    }

    /**
     * Returns the frame for rendering of the given page at the given size. The frame is the
     * area within the specified size; it represents where the actual image content of the page
     * would end up if it was rendered into that size.
     *
     * @param page               The page.
     * @param size               The size to use for rendering
     * @param orientation        The current page orientation used to resolve which image variant to
     *                           use, and to know if the page is currently in landscape or portrait.
     * @param allowSplit         Whether the size may be split between the pages of a spread
     * @param forceShowAllPage   Whether the page is framed on its own even when the spread has
     *                           two pages
     * @param showFullBleed      Whether to use the full bleed image size
     * @param thumbnailRendering Tells the method that we're rendering a thumbnail image for the
     *                           grid. If true, will, when possible, render a page using landscape
     *                           layout instead of portrait, regardless the current orientation.
     * @return The rect frame of the page
     */
    public Rect frameForPage(Page page,
                             Size size,
                             Issue.Orientation orientation,
                             boolean allowSplit,
                             boolean forceShowAllPage,
                             boolean showFullBleed,
                             boolean thumbnailRendering
    ) {
        Rect frame;

        // Use the forced page orientation of the spread instead of the given orientation, if it
        // has one.
        Issue.Orientation currentOrientation = hasForcedPageOrientation()
            ? getForcedPageOrientation()
            : orientation;

        // A single page, or a page framed on its own
        if (getPageCount() == 1 || forceShowAllPage) {
            frame = new Rect();

            // Landscape layout is used for a grid thumbnail when the target size is narrower than
            // half of the screen width and the spread allows landscape thumbnails.
            Size screenOrientationSize = getIssue().getScreenSizeForOrientation(orientation);
            // For example, a 500-wide target on a 1080-wide screen counts as smaller, because 500
            // < 540.
            boolean hasSmallerSize = size.width < screenOrientationSize.width / 2;
            boolean shouldRenderInLandscapeForGridThumbnail = thumbnailRendering && hasSmallerSize &&
                getShouldUseLandscapeLayoutForThumbnails();
            Issue.Orientation renderOrientation =
                shouldRenderInLandscapeForGridThumbnail ? Issue.Orientation.LANDSCAPE : currentOrientation;

            // Default image size equals the rendering size
            Size availableSize = size.copy();

            // Take half of the width if the page doesn't want full page layout
            if (allowSplit &&
                getIssue().usesSpreadLayout() &&
                !shouldRenderInLandscapeForGridThumbnail &&
                !getFirstPage().wantsFullscreenLayout()) {
                // Truncated, so an odd width loses the half unit: 1001 becomes 500.
                availableSize.width = (int) (availableSize.width / 2.0);
            }
            Size imageSize;
            // Fullscreen pages ignore the image aspect ratio and fill the available width, with a
            // height one unit less than available.
            if (page.wantsFullscreenLayout()) {
                imageSize = new Size(availableSize.width, availableSize.height - 1.0F);
            } else {
                imageSize = page.scaledImageSize(availableSize, renderOrientation, showFullBleed);
            }

            frame.left = 0;
            frame.top = 0;
            // Fractional image sizes are truncated toward zero.
            frame.right = (int) imageSize.width;
            frame.bottom = (int) imageSize.height;

            if (getIssue().usesSpreadLayout()) {
                // Center the frame when rendering in landscape for the grid, or when the page is
                // using fullscreen layout
                if (shouldRenderInLandscapeForGridThumbnail || page.wantsFullscreenLayout()) {
                    // Centered horizontally: a 600-wide image in a 1000-wide size starts at 200.
                    frame.offsetTo((int) ((size.width - imageSize.width) / 2), 0);
                } else if (!forceShowAllPage) {
                    // Position the frame against the middle of the spread
                    frame.offsetTo((int) (page == getLeftPage() ? (availableSize.width - imageSize.width) :
                        availableSize.width), 0);
                } else {
                    // Center the frame when framing the page on its own
                    frame.offsetTo((int) ((size.width - imageSize.width) / 2), 0);
                }
            } else {
                // Center the frame for magazines
                frame.offsetTo((int) ((size.width - imageSize.width) / 2), 0);
            }
        } else {
            // The two-page path always splits the width, so callers must allow it.
            Assertions.assertTrue(allowSplit);

            Rect leftRect = new Rect();
            Rect rightRect = new Rect();
            combinedFrameOfPages(size,
                currentOrientation,
                showFullBleed,
                getLeftPage(),
                getRightPage(),
                leftRect,
                rightRect
            );

            // Pick the frame of the given page
            frame = page == getLeftPage() ? leftRect : rightRect;
        }

        // If the rendering size is larger than the content, offset the frame to center the content
        frame.offsetTo(frame.left, (int) ((size.height - frame.height()) / 2));

        return frame;
    }

    /**
     * Returns the frame for rendering of this spread, at bounding size.
     * <p/>
     * Normally you use this to resolve frames for the full page spread images. The image is given
     * maximal bounding size while maintaining aspect ratio, and the frame is thus the actual size
     * of the image as rendered to screen.
     *
     * @param boundingSize The size to use for rendering
     * @param orientation  The current page orientation used to resolve which image variant to
     *                     use, and to know if the page is currently in landscape or portrait.
     * @return The rect frame of the page
     */
    public Rect frameForBoundingSize(Size boundingSize, Issue.Orientation orientation) {
        Rect frame;

        // Requires a positive size, a valid orientation and an attached issue; the frame math
        // below divides and fits against these.
        Assertions.assertTrue(boundingSize.width > 0.0F && boundingSize.height > 0.0F);
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);

        if (getPageCount() == 1) {
            Page page = getFirstPage();
            // Use the forced page orientation of the spread instead of the given orientation, if
            // it has one.
            Issue.Orientation currentOrientation = hasForcedPageOrientation()
                ? getForcedPageOrientation()
                : orientation;
            // With a forced orientation and spread layout, frame the single page as if it was a
            // two-page spread
            if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {
                // Passing the page as both sides gives a frame two page-widths wide, so a
                // forced-orientation single page is sized like a full spread.
                frame = combinedFrameOfPages(boundingSize,
                    currentOrientation,
                    true,
                    page,
                    page,
                    null,
                    null
                );
            } else {
                // No split, framed on its own, full bleed and thumbnail rendering, so the single
                // page may use landscape thumbnail layout.
                frame = frameForPage(page,
                    boundingSize,
                    currentOrientation,
                    false,
                    false,
                    true,
                    true
                );
            }
        } else {
            Assertions.assertTrue(getIssue().usesSpreadLayout());
            Assertions.assertTrue(getLeftPage() != null);
            Assertions.assertTrue(getRightPage() != null);

            // Use the forced page orientation of the spread instead of the given orientation, if
            // it has one.
            Issue.Orientation currentOrientation = hasForcedPageOrientation()
                ? getForcedPageOrientation()
                : orientation;
            frame = combinedFrameOfPages(boundingSize,
                currentOrientation,
                true,
                getLeftPage(),
                getRightPage(),
                null,
                null
            );
        }

        Assertions.assertTrue(frame.width() > 0 && frame.width() <= boundingSize.width);
        Assertions.assertTrue(frame.height() > 0 && frame.height() <= boundingSize.height);

        // A two-page frame gets an even width so that halving it gives whole pixels. A width of
        // 601 becomes 602 when the bounding width allows it; otherwise the right edge is set from
        // the rounded-down width, 600.
        if (getPageCount() == 2) {
            // Round the frame width to an even number
            double evenWidth = (2.0) * Math.ceil(frame.width() / 2.0);
            if (boundingSize.width >= evenWidth) {
                frame.right = (int) (frame.left + evenWidth);
            } else {
                frame.right = (int) ((2.0) * Math.floor(frame.width() / 2.0));
            }
        }

        return frame;
    }

    /**
     * Returns the size for an image that is presented in the grid view of the gallery.
     *
     * @param page        The page we want to resolve a thumbnail for.
     * @param orientation The current screen orientation used to decide which thumbnail size to
     *                    select.
     * @return The size of the grid thumbnail for this page.
     */
    public Size gridThumbnailSizeForPage(Page page, Issue.Orientation orientation) {
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getIssue().supportsPortrait() ||
            getIssue().supportsLandscape());

        Size base = getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
        Size finalSize;

        // Spreads/double spreads are rendered to full bounding size while maintaining aspect ratio.
        Rect frame = frameForBoundingSize(base, orientation);
        finalSize = Size.sizeFromRect(frame);
        Assertions.assertTrue(finalSize.width <= base.width);
        Assertions.assertTrue(finalSize.height <= base.height);
        // We pass the rendering width of the spread, and the final height of the thumbnail
        // on purpose.
        Size size = new Size(base.width, finalSize.height);
        // No forced landscape rendering in calls to frameForPage().
        frame = frameForPage(page,
            size,
            orientation,
            true,
            false,
            true,
            false
        );
        finalSize = Size.sizeFromRect(frame);

        return finalSize;
    }

    /**
     * Returns an array of image resolutions needed for the given page of this spread: the
     * page size at screen size, followed by the grid thumbnail sizes.
     *
     * @param page        The page we want to resolve image sizes for.
     * @param orientation The orientation to use for resolving page image sizes
     * @return An array list of the image sizes, or null if the spread has no issue
     */
    public ArrayList<Size> allImageSizes(Page page, Issue.Orientation orientation) {
        Issue issue = getIssue();

        // These assertions run before the null-issue check. The page must belong to this spread.
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getPages().contains(page));

        if (issue == null) {
            Log.warn("Issue is null.");
            return null;
        }

        Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());
        Size size = issue.getScreenSizeForOrientation(orientation);

        float renderingWidth = size.width;

        // Pages shown side by side need twice the screen width: a 1080-wide screen renders at
        // 2160.
        if (issue.usesSpreadLayout() && issue.supportsOrientation(orientation)) {
            renderingWidth *= 2;
        }

        Rect frame = frameForBoundingSize(new Size(
                renderingWidth,
                size.height
            ),
            orientation
        );

        // Fits the page into the spread's fitted height, so both pages of a spread get images of
        // matching height.
        size = Size.sizeFromRect(frameForPage(page,
            new Size(renderingWidth, frame.height()),
            orientation,
            true,
            false,
            true,
            false
        ));
        Size gridThumbnailSize = gridThumbnailSizeForPage(page, orientation);

        ArrayList<Size> sizes = new ArrayList<>();
        sizes.add(size);
        sizes.add(gridThumbnailSize);
        // The list always starts with the screen-size image and the grid thumbnail for the given
        // orientation; extra thumbnail sizes follow.
        if (issue.usesSpreadLayout()) {
            if (issue.supportsOrientation(orientation)) {
                // Also fetch the grid thumbnail size for the other orientation if the page has no
                // page orientation for it.
                Issue.Orientation otherOrientation = orientation.getOtherOrientation();
                if (!page.hasPageOrientationForOrientation(otherOrientation)) {
                    size = gridThumbnailSizeForPage(page, otherOrientation);
                    // Inserted at index 1, which gives the order: screen size, other-orientation
                    // thumbnail, given-orientation thumbnail.
                    sizes.add(1, size);
                }
            } else if (getShouldUseLandscapeLayoutForThumbnails()) {
                // Reached only when the issue lacks this orientation but the page uses landscape
                // thumbnails, so the given orientation must be landscape.
                Issue.Orientation otherOrientation = orientation.getOtherOrientation();
                Assertions.assertTrue(otherOrientation == Issue.Orientation.PORTRAIT);
                Assertions.assertTrue(orientation == Issue.Orientation.LANDSCAPE);

                // The issue doesn't support landscape, but the page wants landscape layout in the
                // grid. Fetch an image size for the portrait grid thumbnail bounds as well.
                Size baseSize = issue.boundingSizeForSpreadGridThumbnailsInOrientation(otherOrientation);
                // Uses the portrait grid bounds but keeps landscape, matching how such a page is
                // drawn in a portrait grid.
                Rect thumbnailFrame = frameForBoundingSize(baseSize, orientation);
                Size thumbnailFinalSize = Size.sizeFromRect(thumbnailFrame);

                size = new Size(baseSize.width, thumbnailFinalSize.height);
                size = Size.sizeFromRect(frameForPage(page,
                    size,
                    orientation,
                    true,
                    false,
                    false,
                    false
                ));
                // Appended last, after the screen size and the landscape thumbnail.
                sizes.add(size);
            }
        }

        return sizes;
    }

    /**
     * Computes a bounding rect for a given combination of page images if rendering with the given
     * size and orientation.
     *
     * @param renderSize       The size used for rendering.
     * @param orientation      The current orientation - this selects whether we use the landscape or
     *                         portrait image variant of the pages.
     * @param showFullBleed    Whether to use the full bleed image size
     * @param leftPage         The page used on left side.
     * @param rightPage        The page used on right side.
     * @param leftFrame        Computed frame for the given left page at <renderSize> rendered with
     *                         given <orientation>. This is needed when graphics need to be rendered in
     *                         positions relative to the page.
     * @param rightFrame       Computed frame for the given right page at <renderSize> rendered with
     *                         given <orientation>.
     * @return A bounding rect inclusive of both pages.
     */
    private Rect combinedFrameOfPages(Size renderSize,
                                      Issue.Orientation orientation,
                                      boolean showFullBleed,
                                      Page leftPage,
                                      Page rightPage,
                                      Rect leftFrame,
                                      Rect rightFrame
    ) {
        Size halfSize = renderSize.copy();
        // Each page gets half the width, truncated: 2161 becomes 1080.
        halfSize.width = (int) (halfSize.width / 2.0);

        // The page frames describe the rendered page images in spread coordinate space
        Rect newLeftFrame = new Rect();
        Rect newRightFrame = new Rect();

        // Compute frames separately; they could have different sizes
        Size leftSize = leftPage.scaledImageSize(halfSize, orientation, showFullBleed);
        newLeftFrame.right = (int) leftSize.width;
        newLeftFrame.bottom = (int) leftSize.height;

        // Align first page to the screen center
        newLeftFrame.offsetTo((int) (halfSize.width - newLeftFrame.width()),
            (int) ((renderSize.height - newLeftFrame.height()) / 2)
        );

        Size rightSize = rightPage.scaledImageSize(halfSize, orientation, showFullBleed);
        newRightFrame.right = (int) rightSize.width;
        newRightFrame.bottom = (int) rightSize.height;

        // Align the other page next to the first page
        newRightFrame.offsetTo(newLeftFrame.right,
            (int) ((renderSize.height - newRightFrame.height()) / 2)
        );

        // Compute spread image frame in spread coordinates
        Rect boundingRect = new Rect(newLeftFrame);
        // The union covers both pages, including any height difference between them.
        boundingRect.union(newRightFrame);

        // Both output frames are optional; callers that only need the bounds pass null.
        if (leftFrame != null) {
            leftFrame.set(newLeftFrame);
        }

        if (rightFrame != null) {
            rightFrame.set(newRightFrame);
        }
        return boundingRect;
    }

}
