/*
 * Models one issue of a publication: its articles, their pages, the spreads that group pages side
 * by side, and optional ad descriptions. Two ways to build it exist: from a saved JSON file, where
 * spreads come from the file and pages are collected from them, or with the empty constructor and
 * then setArticles, which derives pages, the table-of-contents list and the spreads from the
 * articles. Every child gets a back-link to this issue, and pages also to their spread. One static
 * display environment, shared by every instance, must be set through configure before any
 * screen-size or grid-thumbnail method runs. The grid methods turn that screen size and the grid
 * constants into thumbnail sizes, and jsonRepresentationInternal writes the same keys the JSON
 * constructor reads.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue extends BaseModel {
    /**
     * Stored as an int where 1 is portrait and 2 is landscape; fromInt maps any other value to
     * INVALID, and toInt gives 0 for INVALID, so valid values round-trip and every unknown value
     * comes back as 0.
     */
    public enum Orientation {
        INVALID,
        PORTRAIT,
        LANDSCAPE;

        public static Orientation fromInt(int i) {
            if (i == 1) {
                return PORTRAIT;
            } else if (i == 2) {
                return LANDSCAPE;
            }

            return INVALID;
        }

        public final boolean isValid() {
            return (this == PORTRAIT || this == LANDSCAPE);
        }

        public final Orientation getOtherOrientation() {
            // Only PORTRAIT and LANDSCAPE have a counterpart, so callers must check isValid first
            // or catch this.
            if (!isValid()) throw new IllegalStateException("INVALID orientation doesn't have other orientation");
            return (this == PORTRAIT) ? LANDSCAPE : PORTRAIT;
        }

        public final int toInt() {
            if (this == PORTRAIT) {
                return 1;
            } else if (this == LANDSCAPE) {
                return 2;
            }

            return 0;
        }
    }


    /**
     * These are static and not final, so a change affects every issue. GRID_CELL_SPACING and
     * GRID_PORTRAIT_COLUMNS feed the thumbnail width arithmetic in
     * boundingSizeForSpreadGridThumbnailsInOrientation.
     */
    public static int CURRENT_FILE_FORMAT_VERSION = 20;
    public static int ARCHIVE_VERSION_MINIMUM = 1;
    public static int METADATA_VERSION_MINIMUM = 1;
    public static int GRID_CELL_SPACING = 10;
    public static int GRID_PORTRAIT_COLUMNS = 2;

    /**
     * Set only by configure and read by every screen-size method; until configure runs it is null
     * and those methods throw NullPointerException.
     */
    private static DisplayEnvironment DISPLAY_ENVIRONMENT;

    private int mFileFormatVersionNumber;
    private String mID;
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mTitle;
    private String mLongDescription;
    private String mVariantName;
    private String mProductName;
    private Date mPublishDate;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private boolean mSupportsZooming;

    private float mMaximumZoomFactor;

    /**
     * Stays -1 unless set, is reset to -1 by the JSON constructor and is not written by
     * jsonRepresentationInternal, so it never survives a save and load.
     */
    private float mCustomMaximumZoomFactor = -1;
    private boolean mUsesSpreadLayout;
    private boolean mMandatoryPagesProcessed;
    private String mPortraitThumbnailPath;
    private String mLandscapeThumbnailPath;

    private ArrayList<Spread> mSpreads;

    /**
     * True only for issues built from JSON; setArticles then keeps the spreads read from the file
     * instead of rebuilding them from the articles.
     */
    private boolean mNoSpreadsFromArticles = false;

    private ArrayList<Page> mAllPages;
    private ArrayList<Article> mArticles;
    private ArrayList<Article> mArticlesForToc;
    private File mIssueBasePath;
    private File mAdsContainerPath;
    /**
     * Keyed by each AdInfo's identifier; it stays null unless the JSON has "adInfos" or setAdInfos
     * is called, and getAdInfo reads it without a null check.
     */
    private HashMap<String, AdInfo> mAdInfos;
    private String mCommonBitmapStorePath;
    private String mAdSlotName;

    public Issue() {
        super();
        mNoSpreadsFromArticles = false;
    }

    public Issue(JSONObject jsonRepresentation) throws JSONParsingException, JSONException {
        super(jsonRepresentation);

        // Set before anything else so that a later setArticles call on this instance keeps the
        // spreads parsed below.
        mNoSpreadsFromArticles = true;

        // Keys read with getInt, getString, getBoolean or getDouble must exist, or org.json throws
        // JSONException; only keys guarded by has() are optional.
        mFileFormatVersionNumber = jsonRepresentation.getInt("fileFormatVersionNumber");
        mID = jsonRepresentation.getString("ID");
        mGUID = jsonRepresentation.getString("guid");
        mMetadataVersion = jsonRepresentation.getInt("metadataVersion");
        mPackageVersion = jsonRepresentation.getInt("packageVersion");
        mTitle = jsonRepresentation.getString("title");
        if (jsonRepresentation.has("longDescription")) {
            mLongDescription = jsonRepresentation.getString("longDescription");
        }
        mVariantName = jsonRepresentation.getString("variantName");
        mProductName = jsonRepresentation.getString("productName");

        // The date is kept as a string of epoch milliseconds, the form jsonRepresentationInternal
        // writes; a non-numeric string makes Long.parseLong throw NumberFormatException.
        if (jsonRepresentation.has("publishDate")) {
            String publishDateStr = jsonRepresentation.getString("publishDate");
            if (publishDateStr != null) {
                mPublishDate = new Date(Long.parseLong(publishDateStr));
            }
        }

        mSupportsPortrait = jsonRepresentation.getBoolean("supportsPortrait");
        mSupportsLandscape = jsonRepresentation.getBoolean("supportsLandscape");
        mSupportsZooming = jsonRepresentation.getBoolean("supportsZooming");
        mMaximumZoomFactor = (float) jsonRepresentation.getDouble("maximumZoomFactor");
        mCustomMaximumZoomFactor = -1;
        mUsesSpreadLayout = jsonRepresentation.getBoolean("usesSpreadLayout");
        mMandatoryPagesProcessed = jsonRepresentation.getBoolean("mandatoryPagesProcessed");

        if (jsonRepresentation.has("portraitThumbnailPath")) {
            mPortraitThumbnailPath = jsonRepresentation.getString("portraitThumbnailPath");
        }
        if (jsonRepresentation.has("landscapeThumbnailPath")) {
            mLandscapeThumbnailPath = jsonRepresentation.getString("landscapeThumbnailPath");
        }

        // Spreads are parsed first because the page list below is collected from them, not from
        // the articles.
        ArrayList<Spread> spreads = new ArrayList<>();
        JSONArray spreadsJsonArray = jsonRepresentation.getJSONArray("spreads");

        ArrayList<JSONObject> spreadJsonObjects = BaseModel.jsonObjectArray(spreadsJsonArray);
        for (JSONObject spreadJsonObject : spreadJsonObjects) {
            Spread spread = new Spread(spreadJsonObject);
            spread.setIssue(this);

            spreads.add(spread);
        }

        mSpreads = spreads;

        // Pages are gathered spread by spread, left page before right, skipping empty sides; for
        // example spreads (none, P1) and (P2, P3) give [P1, P2, P3]. No page index is assigned
        // here, unlike in setArticles.
        ArrayList<Page> allPages = new ArrayList<>();
        for (Spread spread : mSpreads) {
            if (spread.getLeftPage() != null) {
                spread.getLeftPage().setSpread(spread);
                spread.getLeftPage().setIssue(this);
                allPages.add(spread.getLeftPage());
            }
            if (spread.getRightPage() != null) {
                spread.getRightPage().setSpread(spread);
                spread.getRightPage().setIssue(this);
                allPages.add(spread.getRightPage());
            }
        }
        mAllPages = allPages;

        // Unlike setArticles, this path keeps an empty list rather than null when no article is
        // shown in the table of contents.
        ArrayList<Article> articles = new ArrayList<>();
        ArrayList<Article> articlesForToc = new ArrayList<>();
        JSONArray articlesJsonArray = jsonRepresentation.getJSONArray("articles");

        ArrayList<JSONObject> articleJsonObjects = BaseModel.jsonObjectArray(articlesJsonArray);
        for (JSONObject articleJsonObject : articleJsonObjects) {
            Article article = new Article(articleJsonObject);
            article.setIssue(this);

            articles.add(article);
            if (article.isShownInToc()) {
                articlesForToc.add(article);
            }
        }

        mArticles = articles;
        mArticlesForToc = articlesForToc;

        // If two entries share an identifier, the later one replaces the earlier in the map.
        if (jsonRepresentation.has("adInfos")) {
            HashMap<String, AdInfo> adInfos = new HashMap<>();
            JSONArray adInfosJsonArray = jsonRepresentation.getJSONArray("adInfos");

            ArrayList<JSONObject> adInfoJsonObjects = BaseModel.jsonObjectArray(adInfosJsonArray);
            for (JSONObject adInfoJsonObject : adInfoJsonObjects) {
                AdInfo adInfo = new AdInfo(adInfoJsonObject);
                adInfos.put(adInfo.getIdentifier(), adInfo);
            }

            mAdInfos = adInfos;
        }

        if (jsonRepresentation.has("adSlotName")) {
            mAdSlotName = jsonRepresentation.getString("adSlotName");
        }

        if (jsonRepresentation.has("commonBitmapStorePath")) {
            mCommonBitmapStorePath = jsonRepresentation.getString("commonBitmapStorePath");
        }
    }

    /**
     * Static, so the environment applies to all issues, including ones created earlier; call it
     * before any size or grid method.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        Log.info("Issue configure: Screen portrait size  " + displayEnvironment.getScreenPortraitSize());
        Log.info("Issue configure: Screen landscape size " + displayEnvironment.getScreenLandscapeSize());

        DISPLAY_ENVIRONMENT = displayEnvironment;
    }

    /**
     * The buffer is sized from available() and filled by a single read call; the stream is closed
     * in finally even when reading fails. new String uses the platform default charset. After
     * construction the inherited no-argument awake hook runs, which must happen before the issue
     * is used.
     */
    public static Issue loadIssue(File issuePath) throws IOException, JSONException, JSONParsingException {
        InputStream infoFileInputStream = new FileInputStream(issuePath);
        byte[] buffer;
        try {
            buffer = new byte[infoFileInputStream.available()];
            infoFileInputStream.read(buffer);
        } finally {
            infoFileInputStream.close();
        }

        String infoFileString = new String(buffer);

        JSONObject issueJsonObject = new JSONObject(infoFileString);
        Issue issue = new Issue(issueJsonObject);
        issue.awakeFromJSONRepresentation();

        return issue;
    }

    /**
     * Throws IllegalArgumentException for INVALID rather than choosing a default size.
     */
    public Size getScreenSizeForOrientation(Orientation orientation) {
        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        if (orientation == Orientation.PORTRAIT) {
            return DISPLAY_ENVIRONMENT.getScreenPortraitSize();
        } else {
            return DISPLAY_ENVIRONMENT.getScreenLandscapeSize();
        }
    }

    public Size getScreenPortraitSize() {
        return DISPLAY_ENVIRONMENT.getScreenPortraitSize();
    }

    public Size getScreenLandscapeSize() {
        return DISPLAY_ENVIRONMENT.getScreenLandscapeSize();
    }

    public DisplayEnvironment getDisplayEnvironment() {
        return DISPLAY_ENVIRONMENT;
    }

    public ArrayList<Spread> getSpreads() {
        return mSpreads;
    }

    public void setSpreads(ArrayList<Spread> spreads) {
        mSpreads = spreads;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String GUID) {
        mGUID = GUID;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    /**
     * If the assertion does not stop execution, an INVALID value falls through to the last branch,
     * which logs an error and returns false.
     */
    public boolean supportsOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        if (orientation == Orientation.PORTRAIT) {
            return supportsPortrait();
        } else if (orientation == Orientation.LANDSCAPE) {
            return supportsLandscape();
        } else {
            Log.error("Invalid orientation");
            return false;
        }
    }

    public boolean isSupportsZooming() {
        return mSupportsZooming;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public boolean areMandatoryPagesProcessed() {
        return mMandatoryPagesProcessed;
    }

    public void setMandatoryPagesProcessed(boolean mandatoryPagesProcessed) {
        mMandatoryPagesProcessed = mandatoryPagesProcessed;
    }

    public int getFileFormatVersionNumber() {
        return mFileFormatVersionNumber;
    }

    public void setFileFormatVersionNumber(int fileFormatVersionNumber) {
        mFileFormatVersionNumber = fileFormatVersionNumber;
    }

    public String getPortraitThumbnailPath() {
        return mPortraitThumbnailPath;
    }

    public void setPortraitThumbnailPath(String portraitThumbnailPath) {
        mPortraitThumbnailPath = portraitThumbnailPath;
    }

    public String getLandscapeThumbnailPath() {
        return mLandscapeThumbnailPath;
    }

    public void setLandscapeThumbnailPath(String landscapeThumbnailPath) {
        mLandscapeThumbnailPath = landscapeThumbnailPath;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    public File getAdsContainerPath() {
        return mAdsContainerPath;
    }

    public void setAdsContainerPath(File adsContainerPath) {
        mAdsContainerPath = adsContainerPath;
    }

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    // NOTE: this will create spreads unless the issue was loaded from JSON
    public void setArticles(ArrayList<Article> articles) {
        // Articles are linked first so that pages and spreads built below can reach their issue
        // through them.
        mArticles = articles;
        for (Article article : getArticles()) {
            article.setIssue(this);
        }

        // Pages are flattened in article order, and each gets its position in that flat list as
        // its index, so indexes run 0 to n-1 with no gaps.
        ArrayList<Page> allPages = new ArrayList<>();
        for (Article article : getArticles()) {
            allPages.addAll(article.getPages());
        }
        for (int i = 0; i < allPages.size(); i++) {
            Page page = allPages.get(i);
            page.setIndexInIssue(i);
            page.setIssue(this);
        }
        mAllPages = allPages;

        // Reset first so the field ends up null, not an empty list, when no article is shown in
        // the table of contents.
        mArticlesForToc = null;
        ArrayList<Article> articlesForToc = new ArrayList<>();
        for (Article article : getArticles()) {
            if (article.isShownInToc()) {
                articlesForToc.add(article);
            }
        }
        if (articlesForToc.size() > 0) {
            mArticlesForToc = articlesForToc;
        }

        // Issues loaded from JSON keep their parsed spreads; only the page list and
        // table-of-contents list are refreshed.
        if (this.mNoSpreadsFromArticles) {
            return;
        }

        mNoSpreadsFromArticles = false;
        // Walks the pages and pairs them. For non-ad pages P0 to P4 in one article without
        // FIRST_PAGE_ON_RIGHT: i=0 gives (none, P0), i=1 pairs (P1, P2) and skips ahead, i=3 pairs
        // (P3, P4). If P2 were an ad, P1 would stand alone on the left, P2 alone on the left, then
        // (P3, P4). The partner page is chosen by the ad check alone, so it can be the first page
        // of the next article.
        if (usesSpreadLayout()) {
            ArrayList<Spread> spreads = new ArrayList<>();
            for (int i = 0; i < getPages().size(); i++) {
                Page page = getPages().get(i);
                Spread spread = new Spread();
                if (page.getAdID() == null) {
                    if (i == 0) {
                        // the first page in the first article is on the right (of the first spread)
                        spread.setRightPage(page);
                    } else if (page.getArticle().getPages().get(0) == page &&
                               page.getArticle().getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
                        // this is the first page of the article, and the article starts with page on the right
                        spread.setRightPage(page);
                    } else {
                        // this page will be on the left, if there is another page, i+1
                        // and if it is not an ad, add it on the right
                        if (i + 1 < getPages().size()) {
                            spread.setLeftPage(page);
                            Page page2 = getPages().get(i + 1);
                            // The index advances past the partner only when it was actually
                            // placed; otherwise that page is handled on the next iteration.
                            if (page2.getAdID() == null) {
                                spread.setRightPage(page2);
                                i++;
                            }
                        } else {
                            // the last page goes on the left
                            spread.setLeftPage(page);
                        }
                    }
                } else {
                    // put ads only on the left
                    spread.setLeftPage(page);
                }

                // Back-links each page placed in this spread, which
                // getVisibleSpreadsForTocGridWithCurrentPage later follows from page to spread.
                for (Page setSpreadPage : spread.getPages()) {
                    setSpreadPage.setSpread(spread);
                }

                spread.setIssue(this);
                // The index equals the spread's position in the new list, so
                // getSpreads().get(index) returns it.
                spread.setIndexInIssue(spreads.size());
                spreads.add(spread);
            }

            mSpreads = spreads;
        } else {
            // Without spread layout every page, ads included, gets its own spread with the page on
            // the left.
            ArrayList<Spread> spreads = new ArrayList<>();
            for (Page page : getPages()) {
                // TODO: handle ads here
                Spread spread = new Spread();
                spread.setLeftPage(page);
                spread.setIssue(this);
                spread.setIndexInIssue(spreads.size());

                page.setSpread(spread);
                spreads.add(spread);
            }

            mSpreads = spreads;
        }
    }

    public ArrayList<Article> getArticlesForToc() {
        return mArticlesForToc;
    }

    public void setArticlesForToc(ArrayList<Article> val) {
        mArticlesForToc = val;
    }

    public ArrayList<Page> getPages() {
        return mAllPages;
    }

    // NOTE: this does not create spreads
    public void setPages(ArrayList<Page> pages) {
        // Replaces the page list only: no index, issue or spread link is set on the pages.
        mAllPages = pages;
    }

    public AdInfo getAdInfo(String identifier) {
        // Returns null for an unknown identifier, as HashMap.get does.
        return mAdInfos.get(identifier);
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    /**
     * Collects each distinct ad ID once, in the order its first page appears; the contains check
     * is linear, so cost grows with pages times distinct ads.
     */
    public ArrayList<String> getAdIdentifiers() {
        ArrayList<String> adIdentifiers = new ArrayList<>();
        String adId;
        for (Page page : getPages()) {
            adId = page.getAdID();
            if (adId != null && !adIdentifiers.contains(adId)) {
                adIdentifiers.add(adId);
            }
        }

        return adIdentifiers;
    }

    public ArrayList<Spread> getVisibleSpreadsForTocGridWithCurrentPage(int pageIndex) {
        // The grid shows 2 columns by 4 rows (8 tiles) with spread layout, otherwise 2 by 3 (6),
        // capped at the number of spreads.
        int minimumTilesCount = Issue.GRID_PORTRAIT_COLUMNS * ((usesSpreadLayout()) ? 4 : 3);

        int minimum = minimumTilesCount;
        if (minimum > getSpreads().size()) {
            minimum = getSpreads().size();
        }

        // The page index is clamped into range; with no pages it becomes -1 and the get below
        // throws IndexOutOfBoundsException.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (pageIndex >= getPages().size()) {
            pageIndex = getPages().size() - 1;
        }

        // Relies on each page's spread link and on that spread's index matching its position in
        // getSpreads().
        int currentPageSpreadIndex = getPages().get(pageIndex).getSpread().getIndexInIssue();

        // center the current spread, but keep the range within the first and last spreads
        int startIndex = (-(minimum / 2));
        if (currentPageSpreadIndex + startIndex < 0) {
            startIndex += -(currentPageSpreadIndex + startIndex);
        }
        int endIndex = currentPageSpreadIndex + startIndex + minimum;
        if (endIndex >= getSpreads().size()) {
            // overshoot, so move the start backwards
            startIndex -= (endIndex - getSpreads().size());
        }
        startIndex += currentPageSpreadIndex;

        // Copied into a new list so callers don't hold a view backed by the issue's spread list.
        return new ArrayList<>(getSpreads().subList(startIndex, startIndex + minimum));
    }

    /**
     * Returns height divided by width. For a portrait screen of 800 by 1280 this is 1.6, or 1280 /
     * 1600 = 0.8 with spread layout since a spread holds two pages side by side; a landscape
     * screen of 1280 by 800 gives 0.625.
     */
    public float gridThumbnailAspectRatioForOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        // width and height must be positive numbers
        Assertions.assertTrue(this.getScreenPortraitSize().width > 0 && this.getScreenPortraitSize().height > 0);
        Assertions.assertTrue(this.getScreenLandscapeSize().width > 0 && this.getScreenLandscapeSize().height > 0);

        Size size = getScreenSizeForOrientation(orientation);

        if (orientation == Orientation.PORTRAIT) {
            if (usesSpreadLayout()) {
                // a spread is double width, so double to get the actual size
                return (float) size.height / (float) (size.width * 2);
            }

            return (float) size.height / (float) size.width;
        }

        return (float) size.height / (float) size.width;
    }

    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());

        Size screenSize = getScreenSizeForOrientation(orientation);

        // width and height must be positive numbers
        Assertions.assertTrue(screenSize.width > 0 && screenSize.height > 0);

        // Takes away three spacings (two outer edges and one gap between the 2 columns) and splits
        // the rest; a width of 800 gives (800 - 30) / 2 = 385. The portrait column count is used
        // for both orientations.
        int width = ((int) screenSize.width -
                     (GRID_CELL_SPACING) -
                     GRID_CELL_SPACING -
                     GRID_CELL_SPACING * (GRID_PORTRAIT_COLUMNS - 1)) / GRID_PORTRAIT_COLUMNS;

        if (usesSpreadLayout()) {
            // spread widths must be even numbers
            width = (int) (2.0 * Math.floor(width / 2.0));
        }

        float aspect = gridThumbnailAspectRatioForOrientation(orientation);
        Assertions.assertTrue(aspect > 0.0f);

        int height = (int) (width * aspect);

        return new Size(width, height);
    }

    /**
     * Keeps the bounding width and uses as height the tallest frame that any spread needs inside
     * the bounding size; with no spreads the height stays -1.
     */
    public Size sizeOfSpreadThumbnailInOrientation(Orientation orientation, Size boundingSize) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(usesSpreadLayout() ||
                              (orientation == Orientation.PORTRAIT && supportsPortrait()) ||
                              (orientation == Orientation.LANDSCAPE && supportsLandscape()));

        Size returnSize = new Size(boundingSize);
        float returnHeight = -1;
        for (Spread spread : getSpreads()) {
            Rect spreadFrame = spread.frameForBoundingSize(boundingSize, orientation);
            if (spreadFrame.height() > returnHeight) {
                returnHeight = spreadFrame.height();
            }
        }
        returnSize.height = returnHeight;

        return returnSize;
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        // The bounding box is computed first because each spread's frame is measured inside it.
        Size boundingSize = boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
        return sizeOfSpreadThumbnailInOrientation(orientation, boundingSize);
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public boolean isM2017Variant() {
        // Comparing from the literal keeps this false, with no exception, when the variant name is
        // null.
        return "m2017".equals(this.mVariantName);
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Collections print as their sizes, or "<null>" when unset, to keep the output short.
        return sb.append(super.toString())
                .append('{')
                .append(" ID='")
                .append(mID)
                .append("', GUID='")
                .append(mGUID)
                .append('\'')
                .append(", MetadataVersion=")
                .append(mMetadataVersion)
                .append(", PackageVersion=")
                .append(mPackageVersion)
                .append(", Title='")
                .append(mTitle)
                .append('\'')
                .append(", LongDescription='")
                .append(mLongDescription)
                .append('\'')
                .append(", VariantName='")
                .append(mVariantName)
                .append('\'')
                .append(", ProductName='")
                .append(mProductName)
                .append('\'')
                .append(", PublishDate=")
                .append(mPublishDate)
                .append(", SupportsPortrait=")
                .append(mSupportsPortrait)
                .append(", SupportsLandscape=")
                .append(mSupportsLandscape)
                .append(", SupportsZooming=")
                .append(mSupportsZooming)
                .append(", MaximumZoomFactor=")
                .append(mMaximumZoomFactor)
                .append(", UsesSpreadLayout=")
                .append(mUsesSpreadLayout)
                .append(", FileFormatVersionNumber=")
                .append(mFileFormatVersionNumber)
                .append(", Articles=")
                .append((mArticles != null) ? mArticles.size() : "<null>")
                .append(", AllPages=")
                .append((mAllPages != null) ? mAllPages.size() : "<null>")
                .append(", Spreads=")
                .append((mSpreads != null) ? mSpreads.size() : "<null>")
                .append('}')
                .toString();
    }

    @Override
    protected void awakeFromJSONRepresentation(final JSONObject jsonRepresentation) {
        // Spreads are awakened before articles; both lists must be non-null here, which the JSON
        // constructor ensures.
        super.awakeFromJSONRepresentation(jsonRepresentation);

        for (Spread spread : this.mSpreads) {
            spread.awakeFromJSONRepresentation();
        }

        for (Article article : this.mArticles) {
            article.awakeFromJSONRepresentation();
        }
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        // Extends the base list; the keys added match fields the JSON constructor reads without a
        // has() check.
        ArrayList<String> keys = super.requiredJSONKeys();

        keys.add("fileFormatVersionNumber");
        keys.add("ID");
        keys.add("guid");
        keys.add("metadataVersion");
        keys.add("packageVersion");
        keys.add("title");
        keys.add("supportsPortrait");
        keys.add("supportsLandscape");
        keys.add("supportsZooming");
        keys.add("usesSpreadLayout");
        keys.add("maximumZoomFactor");
        keys.add("mandatoryPagesProcessed");
        keys.add("spreads");
        keys.add("articles");

        return keys;
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        // Mirrors the JSON constructor: the publish date goes out as an epoch-millisecond string,
        // and with org.json putting a null value leaves the key out, which the has() checks on
        // reading allow.
        JSONObject jsonObject = super.jsonRepresentationInternal();

        jsonObject.put("fileFormatVersionNumber", mFileFormatVersionNumber);
        jsonObject.put("ID", mID);
        jsonObject.put("guid", mGUID);
        jsonObject.put("metadataVersion", mMetadataVersion);
        jsonObject.put("packageVersion", mPackageVersion);
        jsonObject.put("title", mTitle);
        jsonObject.put("longDescription", mLongDescription);
        jsonObject.put("variantName", mVariantName);
        jsonObject.put("productName", mProductName);
        if (mPublishDate != null) {
            jsonObject.put("publishDate", "" + mPublishDate.getTime());
        }
        jsonObject.put("supportsPortrait", mSupportsPortrait);
        jsonObject.put("supportsLandscape", mSupportsLandscape);
        jsonObject.put("supportsZooming", mSupportsZooming);
        jsonObject.put("usesSpreadLayout", mUsesSpreadLayout);
        jsonObject.put("maximumZoomFactor", mMaximumZoomFactor);
        jsonObject.put("mandatoryPagesProcessed", mMandatoryPagesProcessed);
        jsonObject.put("portraitThumbnailPath", mPortraitThumbnailPath);
        jsonObject.put("landscapeThumbnailPath", mLandscapeThumbnailPath);

        if (this.mCommonBitmapStorePath != null) {
            jsonObject.put("commonBitmapStorePath", this.mCommonBitmapStorePath);
        }

        jsonObject.put("adSlotName", mAdSlotName);

        JSONArray jsonArray;
        // Spreads, articles and ad infos are written only when their list is non-null and
        // non-empty.
        if (mSpreads != null && mSpreads.size() > 0) {
            jsonArray = new JSONArray();
            for (Spread spread : mSpreads) {
                jsonArray.put(spread.jsonRepresentation());
            }

            jsonObject.put("spreads", jsonArray);
        }

        if (mArticles != null && mArticles.size() > 0) {
            jsonArray = new JSONArray();
            for (Article article : mArticles) {
                jsonArray.put(article.jsonRepresentation());
            }

            jsonObject.put("articles", jsonArray);
        }

        // Ad infos are written from the map's values, so their order in the array follows HashMap
        // iteration, not insertion order.
        if (mAdInfos != null && mAdInfos.size() > 0) {
            jsonArray = new JSONArray();
            for (AdInfo adInfo : mAdInfos.values()) {
                jsonArray.put(adInfo.jsonRepresentation());
            }

            jsonObject.put("adInfos", jsonArray);
        }

        return jsonObject;
    }
}
