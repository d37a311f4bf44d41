/*
 * Models one page of an issue: the JSON constructor requires indexInIssue and guid, reads the
 * optional IDs and flags, and builds a portrait and/or landscape PageOrientation that points back
 * to this page. jsonRepresentationInternal writes the same keys back out. The runtime links
 * (article, spread, issue) are not serialized and must be set from outside. The size methods call
 * getIssue() and getPageOrientation(), so the issue must be set and the requested orientation must
 * exist. The orientation setters and the constructor rebuild mPageOrientations, keeping that list
 * in step with the two orientation fields.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel {
    /**
     * Position of the page in its issue; it is required in JSON and always written back, even when
     * it is still the default 0.
     */
    private int mIndexInIssue;
    private String mGuid;
    private String mAnalyticsID;
    private String mAdID;
    /**
     * Not read from or written to JSON, so it starts false after every load and changes only
     * through setAdLoaded.
     */
    private boolean mAdLoaded;
    /**
     * isValidJSON rejects JSON that has neither orientation, so at least one of these two is set
     * after a successful load.
     */
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;
    /**
     * Stays false when the key is absent, and is always serialized, so a round trip turns a
     * missing key into an explicit false.
     */
    private boolean mNoAdsAfter;

    // Runtime attributes.
    private ArrayList<PageOrientation> mPageOrientations;
    private Article mArticle;
    private Spread mSpread;
    private Issue mIssue;
    /**
     * Runtime-only flag that makes isAdPage true even without an ad ID; it is lost on
     * serialization.
     */
    private boolean mIsSlotAdPage;

    public Page() {
    }

    /**
     * getInt and getString throw JSONException when indexInIssue or guid is missing; the other
     * keys are read only when has() finds them.
     */
    public Page(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mIndexInIssue = json.getInt("indexInIssue");
        mGuid = json.getString("guid");

        if (json.has("analyticsID")) {
            mAnalyticsID = json.getString("analyticsID");
        }

        if (json.has("adID")) {
            mAdID = json.getString("adID");
        }

        if (json.has("portraitPageOrientation")) {
            mPortraitPageOrientation = new PageOrientation(json.getJSONObject("portraitPageOrientation"));
            // The back-link lets the orientation reach this page; setPortraitPageOrientation
            // clears it again when the orientation is replaced.
            mPortraitPageOrientation.setPage(this);
        }

        if (json.has("landscapePageOrientation")) {
            mLandscapePageOrientation = new PageOrientation(json.getJSONObject("landscapePageOrientation"));
            mLandscapePageOrientation.setPage(this);
        }

        if (json.has("noAdsAfter")) {
            mNoAdsAfter = json.getBoolean("noAdsAfter");
        }

        // Runs after both orientations are parsed, so getPageOrientations lists portrait first,
        // then landscape.
        updatePageOrientations();
    }

    // region Serialization & Deserialization

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("indexInIssue", mIndexInIssue);

        // A page made with the no-argument constructor has a null guid, and then no guid key is
        // written.
        if (mGuid != null) {
            json.put("guid", mGuid);
        }

        if (mAnalyticsID != null) {
            json.put("analyticsID", mAnalyticsID);
        }

        if (mAdID != null) {
            json.put("adID", mAdID);
        }

        if (mPortraitPageOrientation != null) {
            json.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }

        if (mLandscapePageOrientation != null) {
            json.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }

        // Written unconditionally, unlike the nullable fields above, so the output always states
        // the ad-suppression flag.
        json.put("noAdsAfter", mNoAdsAfter);

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // Adds the two keys the JSON constructor reads without a has() check.
        keys.add("indexInIssue");
        keys.add("guid");
        return keys;
    }

    @Override
    protected boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (!super.isValidJSON(json)) {
            return false;
        }

        // isNull is true for an absent key or an explicit JSON null, so the JSON is rejected only
        // when both orientations are missing; one of them is enough.
        if (json.isNull("portraitPageOrientation") &&
            json.isNull("landscapePageOrientation")) {
            Log.error("Dictionary is missing keys 'portraitPageOrientation' and/or 'landscapePageOrientation', json: '"
                    + json + "'.");

            return false;
        }

        return true;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject json) {
        // Lets the base class finish first, then passes the wake-up on to each orientation that
        // exists.
        super.awakeFromJSONRepresentation(json);

        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }

        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    // endregion

    @Override
    public String toString() {
        // Uses the identity-style hash from the superclass in hex, and includes adID only when one
        // is set.
        return "Page@" + Integer.toHexString(super.hashCode()) + "{ " +
            "indexInIssue=" + mIndexInIssue + (mAdID != null ? ", adID=" + mAdID : "") + ", " +
            "noAdsAfter=" + mNoAdsAfter +
        " }";
    }

    // region Accessors & Mutators

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    /**
     * Either an ad ID from JSON or the runtime slot flag marks an ad page; wantsFullscreenLayout
     * relies on this.
     */
    public boolean isAdPage() {
        return mAdID != null || isSlotAdPage();
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * The new orientation must be non-null, because setPage is called on it right after
     * assignment; the old orientation's back-link is cleared first so it no longer points here.
     */
    public void setPortraitPageOrientation(PageOrientation pageOrientation) {
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }

        mPortraitPageOrientation = pageOrientation;
        mPortraitPageOrientation.setPage(this);

        // Replaces the list object, so a list fetched earlier from getPageOrientations keeps the
        // old contents.
        updatePageOrientations();
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    public void setLandscapePageOrientation(PageOrientation pageOrientation) {
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }

        mLandscapePageOrientation = pageOrientation;
        mLandscapePageOrientation.setPage(this);

        updatePageOrientations();
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<PageOrientation> getPageOrientations() {
        return mPageOrientations;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Spread getSpread() {
        return mSpread;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mIsSlotAdPage = slotAdPage;
    }

    // endregion

    public boolean wantsFullscreenLayout() {
        // Ad pages are laid out fullscreen; the zoom methods below skip scaling for such pages.
        return isAdPage();
    }

    /**
     * Any orientation other than PORTRAIT or LANDSCAPE yields false.
     */
    public boolean hasPageOrientationForOrientation(Issue.Orientation orientation) {
        if (orientation == Issue.Orientation.PORTRAIT) {
            return mPortraitPageOrientation != null;
        } else if (orientation == Issue.Orientation.LANDSCAPE) {
            return mLandscapePageOrientation != null;
        }

        return false;
    }

    /**
     * Any non-portrait orientation returns the landscape field, so callers must pass a value that
     * hasPageOrientationForOrientation accepts.
     */
    public PageOrientation getPageOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        if (orientation == Issue.Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        }

        return mLandscapePageOrientation;
    }

    public Size scaledImageSize(Size maximumSize, Issue.Orientation orientation, boolean scaleToWindows) {
        // The casts drop fractions, e.g. a maximum of 767.9 × 1023.6 becomes 767 × 1023.
        return this.scaledImageSize(
            (int) maximumSize.width,
            (int) maximumSize.height,
            orientation,
            scaleToWindows
        );
    }

    public Size scaledImageSize(int maximumWidth, int maximumHeight, Issue.Orientation orientation, boolean scaleToWindows) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();
        Assertions.assertTrue(pageSize.width > 0 && pageSize.height > 0);

        // Nothing left to do if scaling isn't forced and the image already fits.
        if (!scaleToWindows && (pageSize.width <= maximumWidth && pageSize.height <= maximumHeight)) {
            // With scaleToWindows false, a 600 × 800 page in a 768 × 1024 box is returned as is;
            // with it true, the page is scaled even though it fits.
            return pageSize;
        }

        Size newImageSizef = pageSize.scaleToFitInSize(maximumWidth, maximumHeight);
        // A box narrower than half the issue's screen width for this orientation counts as a
        // window, e.g. screen width 1080 and maximumWidth 500 gives 500 < 540, which is true; the
        // issue must be set.
        boolean scaleToWindow = maximumWidth < getIssue().getScreenSizeForOrientation(orientation).width / 2.f;

        if (scaleToWindow) {
            // In the window case, the page size is fitted again, this time into the already fitted
            // size rather than the raw maximum.
            newImageSizef = pageSize.scaleToFitInSize(newImageSizef);
        }

        // The result must have whole-number dimensions before it is returned.
        Assertions.assertTrue(
            (int)newImageSizef.width == newImageSizef.width &&
            (int)newImageSizef.height == newImageSizef.height
        );

        return newImageSizef;
    }

    public Size maximumZoomedViewSizeForOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        final PageOrientation pageOrientation = getPageOrientation(orientation);
        final Size pageSize = pageOrientation.getPageSize();

        // Only non-fullscreen pages get a zoom factor, which the display environment derives from
        // the custom maximum, the original and current page sizes, and the issue maximum; ad pages
        // keep their plain page size.
        if (!wantsFullscreenLayout()) {
            float maxScaleFactor = getIssue().getDisplayEnvironment().getMaxZoomedViewScaleFactor(
                getIssue().getCustomMaximumZoomFactor(),
                pageOrientation.getOriginalPageSize(),
                pageSize,
                getIssue().getMaximumZoomFactor()
            );

            return pageSize.scale(maxScaleFactor);
        } else {
            return pageSize;
        }
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Issue.Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        final PageOrientation pageOrientation = getPageOrientation(orientation);
        final Size pageSize = pageOrientation.getPageSize();

        // Only the M2017 variant uses the display environment's render factor and the bitmap caps;
        // other issues take the legacy path.
        if (getIssue().isM2017Variant()) {
            float mZoomedRenderFactor;
            mZoomedRenderFactor = getIssue().getDisplayEnvironment().getMaxZoomedRenderScaleFactor(
                getIssue().getCustomMaximumZoomFactor(),
                pageOrientation.getOriginalPageSize(),
                pageSize,
                getIssue().getMaximumZoomFactor()
            );

            Size size = pageSize.scale(mZoomedRenderFactor);

            // Keep the bitmap within the canvas's maximum bitmap size.
            int maxBitmapSize = MaggioGlobals.CANVAS.getMaxBitmapSize();
            // If either side exceeds the canvas limit, the whole size is fitted into a square of
            // that limit, e.g. a limit of 2048 and a size of 3000 × 2000 both trigger a refit.
            if (maxBitmapSize < size.width || maxBitmapSize < size.height) {
                size = size.scaleToFitInSize(maxBitmapSize, maxBitmapSize);
            }

            // Cap the render size at 4096 pixels per side.
            double limit = 4096.0;
            // Applied after the canvas cap, so whichever of the two limits is smaller ends up
            // bounding the result.
            if (limit < size.width || limit < size.height) {
                size = size.scaleToFitInSize(limit, limit);
            }

            return size.getIntSize();
        } else {
            return maximumZoomedRenderSizeForOrientationLegacy(orientation, pageSize);
        }
    }

    private IntSize maximumZoomedRenderSizeForOrientationLegacy(Issue.Orientation orientation, Size pageSize) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        // The legacy path multiplies the page size by the issue's maximum zoom factor, e.g. 768 ×
        // 1024 at factor 2 becomes 1536 × 2048, with no bitmap cap; fullscreen pages stay
        // unscaled.
        if (!wantsFullscreenLayout()) {
            return pageSize.scale(getIssue().getMaximumZoomFactor()).getIntSize();
        } else {
            return pageSize.getIntSize();
        }
    }

    public Size thumbnailSizeForSpreadOrientation(Issue.Orientation spreadOrientation) {
        Assertions.assertTrue(spreadOrientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getSpread() != null);

        Spread spread = getSpread();

        Issue.Orientation orientation = spreadOrientation;
        // A forced orientation on the spread decides which page orientation supplies the
        // thumbnails, but the thumbnail choice below still uses the requested spreadOrientation.
        if (spread.hasForcedPageOrientation()) {
            orientation = spread.getForcedPageOrientation();
        }

        PageOrientation pageOrientation = getPageOrientation(orientation);
        // Callers must handle a null result when no orientation object is found.
        if (pageOrientation == null) {
            Log.warn("Page orientation is null." );
            return null;
        }

        ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();
        Assertions.assertTrue(thumbnails.size() > 0);

        boolean hasPortrait = hasPageOrientationForOrientation(Issue.Orientation.PORTRAIT);
        boolean hasLandscape = hasPageOrientationForOrientation(Issue.Orientation.LANDSCAPE);

        Thumbnail thumbnail;

        // Checks the page's own orientations and the issue layout, while the branch inside
        // compares the spread orientation as requested, not the forced one.
        if (hasPortrait && !hasLandscape && getIssue().usesSpreadLayout()) {
            // Portrait-only page in a spread layout: a portrait spread uses the last thumbnail,
            // otherwise the first one is used.
            if (spreadOrientation == Issue.Orientation.PORTRAIT) {
                thumbnail = thumbnails.get(thumbnails.size() - 1);
            } else {
                thumbnail = thumbnails.get(0);
            }
        } else {
            thumbnail = thumbnails.get(0);
        }

        return thumbnail.getSize();
    }

    // region Private Methods

    private void updatePageOrientations() {
        // A fresh list holds zero to two entries, portrait before landscape.
        mPageOrientations = new ArrayList<>();

        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }

        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }

    // endregion
}
