/*
 * Describes an HTML overlay for a page: a folder path relative to the issue's base directory and
 * the content's intrinsic size, read from and written to JSON under filePath and intrinsicSize.
 */
package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlOverlay extends BaseModel {

    public static final String INDEX_FILENAME = "index.html";

    private String mFilePath;

    private Size mIntrinsicSize;

    public HtmlOverlay() { }

    public HtmlOverlay(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mFilePath = json.getString("filePath");

        JSONObject intrinsicSizeJSONObject = json.getJSONObject("intrinsicSize");
        mIntrinsicSize = new Size(intrinsicSizeJSONObject);
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getIndexHtmlPathUrl(Page page) {
        // Resolves filePath under the issue's base directory and appends index.html, returning a
        // file: URI string; e.g. base /data/issue and filePath overlays/a give the URI for
        // /data/issue/overlays/a/index.html. The page passed in must have an issue.
        File overlaySubFolder = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
        return new File(overlaySubFolder, INDEX_FILENAME).toURI().toString();
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (mFilePath != null) {
            json.put("filePath", mFilePath);
        }

        json.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("filePath");
        requiredKeys.add("intrinsicSize");
        return requiredKeys;
    }

    /**
     * True only for a size that is present with both dimensions above zero, so a 0 by 300 size
     * counts as none.
     */
    public boolean hasIntrinsicSize() {
        return mIntrinsicSize != null
            && mIntrinsicSize.width > 0
            && mIntrinsicSize.height > 0;
    }
}
