/*
 * Holds the data for one orientation of a page: its orientation value, page file reference, page
 * size and optional original size, two processing flags, and optional lists of thumbnails, HTML
 * overlays and links. The JSON constructor reads these keys, and jsonRepresentationInternal writes
 * the same keys back. The owning Page is kept outside JSON and is attached through setPage.
 * Listeners are held through weak references, and addListener and removeListener assert the main
 * thread. When either processing flag turns true, a runnable posted to the main looper notifies
 * every live listener and prunes cleared references.
 */
package fi.selbenix.maggio.reader.model;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.Assertions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageOrientation extends BaseModel {
    /**
     * Owning page, which is never read from or written to JSON. toString dereferences it, so it
     * must be set through setPage before toString is called.
     */
    private Page mPage;
    /**
     * Weak references mean registration alone does not keep a listener alive. The list is null
     * until the first addListener, and removeListener sets it back to null once it empties, so
     * every reader checks for null.
     */
    private ArrayList<WeakReference<Listener>> mListeners;
    private Issue.Orientation mOrientation;
    private PageFileReference mPageFileReference;
    private Size mPageSize;
    /**
     * Optional: stays null when the JSON lacks "originalPageSize", and is then left out of the
     * JSON output.
     */
    private Size mOriginalPageSize;
    private boolean mLargeImageProcessed;
    private boolean mThumbnailsProcessed;
    /**
     * Thumbnails, overlays and links each stay null when their key is absent from the JSON.
     */
    private ArrayList<Thumbnail> mThumbnails;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    private ArrayList<ContentDataLink> mLinks;

    public PageOrientation() {
    }

    public PageOrientation(JSONObject jsonObject) throws JSONParsingException, JSONException {
        super(jsonObject);

        // Required keys are read with get methods, which throw JSONException when the key is
        // missing. The optional keys further down are guarded with has() instead.
        mOrientation = Issue.Orientation.fromInt(jsonObject.getInt("orientation"));

        mPageFileReference = new PageFileReference(jsonObject.getJSONObject("pageFileReference"));

        mPageSize = new Size(jsonObject.getJSONObject("pageSize"));

        mLargeImageProcessed = jsonObject.getBoolean("largeImageProcessed");

        mThumbnailsProcessed = jsonObject.getBoolean("thumbnailsProcessed");

        if (jsonObject.has("originalPageSize")) {
            mOriginalPageSize = new Size(jsonObject.getJSONObject("originalPageSize"));
        }

        // A present but empty array yields an empty list here. jsonRepresentationInternal omits
        // empty lists, though, so after a write and a re-read this field becomes null.
        if (jsonObject.has("thumbnails")) {
            ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
            for (JSONObject obj : BaseModel.jsonObjectArray(jsonObject.getJSONArray("thumbnails"))) {
                thumbnails.add(new Thumbnail(obj));
            }
            mThumbnails = thumbnails;
        }

        if (jsonObject.has("htmlOverlays")) {
            ArrayList<HtmlOverlay> overlays = new ArrayList<HtmlOverlay>();
            for (JSONObject obj : BaseModel.jsonObjectArray(jsonObject.getJSONArray("htmlOverlays"))) {
                overlays.add(new HtmlOverlay(obj));
            }
            mHtmlOverlays = overlays;
        }

        if (jsonObject.has("links")) {
            ArrayList<ContentDataLink> links = new ArrayList<ContentDataLink>();
            for (JSONObject obj : BaseModel.jsonObjectArray(jsonObject.getJSONArray("links"))) {
                links.add(new ContentDataLink(obj));
            }
            mLinks = links;
        }
    }

    @Override public String toString() {
        return "PageOrientation@"+Integer.toHexString(super.hashCode())+"{ " +
                "page.indexInIssue=" + getPage().getIndexInIssue() +
                (getPage().getAdID() != null ? ", adID='" + getPage().getAdID() + "'" : "") +
                ", orientation=" + mOrientation +
                (getPageFileReference() != null ? ", filePath='" + getPageFileReference().getFilePath() + "'" : "") +
                " }";
    }

    public interface Listener {
        void onPageOrientationLargeImageProcessed(PageOrientation orientation);
        void onPageOrientationThumbnailsProcessed(PageOrientation orientation);
    }

    /**
     * Adding the same listener twice does nothing, because hasListener compares by identity. After
     * adding, entries whose referents were collected are swept out, and i steps back after each
     * removal so the next entry is not skipped. Example: refs [A, cleared, B] plus a new C become
     * [A, B, C].
     */
    public void addListener(Listener listener) {
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            mListeners = new ArrayList<WeakReference<Listener>>();
        }

        if (!hasListener(listener)) {
            mListeners.add(new WeakReference<Listener>(listener));
        }

        for (int i = 0; i < mListeners.size(); i++) {
            WeakReference<Listener> ref = mListeners.get(i);
            if (ref.get() == null) {
                mListeners.remove(i);
                i--;
            }
        }
    }

    /**
     * Removes the entry for this listener and prunes cleared references in the same pass. When
     * nothing remains, the list is nulled so later checks can stop early. If no list exists, there
     * is nothing to remove.
     */
    public void removeListener(Listener listener) {
        Assertions.assertMainThread();

        if (listener == null) {
            throw new IllegalArgumentException("Listener must be non-null");
        }

        if (mListeners == null) {
            return;
        }

        for (int i = 0; i < mListeners.size(); i++) {
            WeakReference<Listener> ref = mListeners.get(i);
            if (ref.get() == null) {
                mListeners.remove(i);
                i--;
            } else if (ref.get() == listener) {
                mListeners.remove(ref);
            }
        }

        if (mListeners.size() == 0) {
            mListeners = null;
        }
    }

    /**
     * Compares with identity (==), not equals, so two distinct listeners that are equal are both
     * kept.
     */
    private boolean hasListener(Listener listener) {
        if (mListeners == null) {
            return false;
        }
        for (WeakReference<Listener> ref : mListeners) {
            if (ref.get() == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Required fields are written unconditionally, so mOrientation, mPageFileReference and
     * mPageSize must be non-null here or a NullPointerException is thrown.
     */
    @Override protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();

        jsonObject.put("orientation", mOrientation.toInt());

        jsonObject.put("pageFileReference", mPageFileReference.jsonRepresentation());

        jsonObject.put("pageSize", mPageSize.jsonRepresentation());

        jsonObject.put("largeImageProcessed", mLargeImageProcessed);

        jsonObject.put("thumbnailsProcessed", mThumbnailsProcessed);

        if (mOriginalPageSize != null) {
            jsonObject.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }

        if (mThumbnails != null && mThumbnails.size() > 0) {
            JSONArray array = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                array.put(thumbnail.jsonRepresentation());
            }
            jsonObject.put("thumbnails", array);
        }

        if (mHtmlOverlays != null && mHtmlOverlays.size() > 0) {
            JSONArray array = new JSONArray();
            for (HtmlOverlay htmlOverlay : mHtmlOverlays) {
                array.put(htmlOverlay.jsonRepresentation());
            }
            jsonObject.put("htmlOverlays", array);
        }

        if (mLinks != null && mLinks.size() > 0) {
            JSONArray array = new JSONArray();
            for (ContentDataLink link : mLinks) {
                array.put(link.jsonRepresentation());
            }
            jsonObject.put("links", array);
        }

        return jsonObject;
    }

    /**
     * Lists only the five keys that the JSON constructor reads without a has() check; the optional
     * size and list keys are not required.
     */
    @Override protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> array = super.requiredJSONKeys();
        array.add("orientation");
        array.add("pageFileReference");
        array.add("pageSize");
        array.add("largeImageProcessed");
        array.add("thumbnailsProcessed");
        return array;
    }

    public Issue.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Issue.Orientation orientation) {
        mOrientation = orientation;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public void setLinks(ArrayList<ContentDataLink> links) {
        mLinks = links;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    /**
     * Only a change notifies, and only a change to true. Setting the current value returns early,
     * and a change from true to false notifies no one. The notification is posted to the main
     * looper, so listeners run later on the main thread even when this is called from the main
     * thread.
     */
    public void setLargeImageProcessed(boolean processed) {
        if (mLargeImageProcessed == processed) { return; }
        mLargeImageProcessed = processed;

        if (isLargeImageProcessed()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (mListeners != null) {
                        // The null check is repeated on every pass because a listener callback may
                        // call removeListener, which nulls the list once it empties.
                        for (int i = 0; mListeners != null && i < mListeners.size(); i++) {
                            WeakReference<Listener> ref = mListeners.get(i);
                            if (ref.get() != null) {
                                ref.get().onPageOrientationLargeImageProcessed(PageOrientation.this);
                            } else {
                                mListeners.remove(i);
                                i--;
                            }
                        }
                    }
                }
            });
        }
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    /**
     * Follows the same rules as setLargeImageProcessed: only a change from false to true posts
     * onPageOrientationThumbnailsProcessed to listeners on the main looper.
     */
    public void setThumbnailsProcessed(boolean processed) {
        if (mThumbnailsProcessed == processed) { return; }
        mThumbnailsProcessed = processed;

        if (areThumbnailsProcessed()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (mListeners != null) {
                        for (int i = 0; mListeners != null && i < mListeners.size(); i++) {
                            WeakReference<Listener> ref = mListeners.get(i);
                            if (ref.get() != null) {
                                ref.get().onPageOrientationThumbnailsProcessed(PageOrientation.this);
                            } else {
                                mListeners.remove(i);
                                i--;
                            }
                        }
                    }
                }
            });
        }
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }
}
