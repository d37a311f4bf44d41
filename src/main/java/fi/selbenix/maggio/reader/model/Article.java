/*
 * Models an article in an issue: its text metadata, whether it appears in the table of contents, a
 * spread layout mode and the pages it covers. Loading happens in two steps: the JSON constructor
 * reads the scalar fields, and after setIssue has been called the inherited
 * awakeFromJSONRepresentation resolves the stored pageIndexes into Page objects from that issue's
 * page list, linking each back to this article. Serialising reverses this by writing each page's
 * index in the issue, so the article refers to pages by position rather than embedding them.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {
    /**
     * Spread layout codes as stored in JSON: 1, 2 and 3 map to DEFAULT, FIRST_PAGE_ON_LEFT and
     * FIRST_PAGE_ON_RIGHT, and every other number becomes INVALID, which writes back as 0, so a
     * stored 7 reads as INVALID and is saved as 0.
     */
    public enum SpreadLayoutMode {
        INVALID,
        DEFAULT,
        FIRST_PAGE_ON_LEFT,
        FIRST_PAGE_ON_RIGHT;

        public static SpreadLayoutMode fromInt(int spreadLayoutMode) {
            if (spreadLayoutMode == 1) {
                return DEFAULT;
            } else if (spreadLayoutMode == 2) {
                return FIRST_PAGE_ON_LEFT;
            } else if (spreadLayoutMode == 3) {
                return FIRST_PAGE_ON_RIGHT;
            } else {
                return INVALID;
            }
        }

        public final int toInt() {
            if (this == DEFAULT) { return 1; }
            if (this == FIRST_PAGE_ON_LEFT) { return 2; }
            if (this == FIRST_PAGE_ON_RIGHT) { return 3; }
            return 0;
        }
    }

    private String mID;

    private String mGuid;

    private String mTitle;

    private String mAuthor;

    private String mKicker;

    private String mShortDescription;

    private boolean mShowInToc;

    private SpreadLayoutMode mSpreadLayoutMode;

    private ArrayList<Page> mPages;

    private Issue mIssue;

    public Article() { }

    /**
     * Only id and showInTOC are mandatory here, since getString and getBoolean throw JSONException
     * when they are absent even though requiredJSONKeys lists just pageIndexes; the optional
     * fields stay null when missing, and pages stay unset until awakeFromJSONRepresentation runs.
     */
    public Article(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mID                 = json.getString("id");

        if (json.has("guid")) {
            mGuid = json.getString("guid");
        }

        if (json.has("title")) {
            mTitle = json.getString("title");
        }

        if (json.has("author")) {
            mAuthor = json.getString("author");
        }

        if (json.has("kicker")) {
            mKicker = json.getString("kicker");
        }

        if (json.has("shortDescription")) {
            mShortDescription = json.getString("shortDescription");
        }

        mShowInToc = json.getBoolean("showInTOC");

        if (json.has("spreadLayoutMode")) {
            mSpreadLayoutMode = SpreadLayoutMode.fromInt(json.getInt("spreadLayoutMode"));
        }
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (mID != null) {
            json.put("id", mID);
        }

        if (mGuid != null) {
            json.put("guid", mGuid);
        }

        if (mTitle != null) {
            json.put("title", mTitle);
        }

        if (mAuthor != null) {
            json.put("author", mAuthor);
        }

        if (mKicker != null) {
            json.put("kicker", mKicker);
        }

        if (mShortDescription != null) {
            json.put("shortDescription", mShortDescription);
        }

        json.put("showInTOC", mShowInToc);

        if (mSpreadLayoutMode != null) {
            json.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
        }

        // Pages are stored as their indexes in the issue, e.g. an article on the issue's pages 4
        // and 5 writes pageIndexes [4, 5], which awakeFromJSONRepresentation later maps back to
        // Page objects.
        JSONArray pageIndexesJSONArray = new JSONArray();
        for (Page page : mPages) {
            pageIndexesJSONArray.put(page.getIndexInIssue());
        }
        json.put("pageIndexes", pageIndexesJSONArray);

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("pageIndexes");
        return requiredKeys;
    }

    @Override
    protected void awakeFromJSONRepresentation(JSONObject json) {
        super.awakeFromJSONRepresentation(json);

        // The issue must be set before awakening, because page indexes only have meaning against
        // its page list; without it the method throws IllegalStateException.
        Issue issue = getIssue();
        if (issue == null) {
            throw new IllegalStateException("Issue is null");
        }

        try {
            // Pages are collected in a local list and assigned only after the whole array is read,
            // so a JSONException partway through leaves mPages unchanged and surfaces as
            // IllegalArgumentException.
            ArrayList<Page> pages = new ArrayList<>();

            JSONArray pageIndexes = json.getJSONArray("pageIndexes");
            for (int i=0; i<pageIndexes.length(); ++i) {
                int pageIndexInIssue = pageIndexes.getInt(i);
                Page page = issue.getPages().get(pageIndexInIssue);
                page.setArticle(this);
                pages.add(page);
            }
            mPages = pages;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Invalid pageIndexes", exception);
        }
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        this.mID = ID;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        this.mAuthor = author;
    }

    public String getKicker() {
        return mKicker;
    }

    public void setKicker(String kicker) {
        this.mKicker = kicker;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.mShortDescription = shortDescription;
    }

    /**
     * Takes the issue index of whichever page sits at position 0 of mPages, so the list must hold
     * at least one page; getIndexOfFirstPageForDisplay adds one for a 1-based number, e.g. index 0
     * shows as page 1.
     */
    public int getIndexOfFirstPage() {
        return getPages().get(0).getIndexInIssue();
    }

    public int getIndexOfFirstPageForDisplay() {
        return getIndexOfFirstPage() + 1;
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    /**
     * Assigns the list and calls setArticle(this) on every page in it, matching what
     * awakeFromJSONRepresentation does for loaded pages.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        for (Page page : mPages) {
            page.setArticle(this);
        }
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }
}
