/*
 * Holds a page file reference and a size, and converts them to and from JSON through the BaseModel
 * hooks. The JSON constructor reads both values as nested objects, so it throws JSONException when
 * either key is absent. Serialization writes only the fields that are non-null.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail extends BaseModel {

    private PageFileReference mFileReference;
    private Size mSize;

    public Thumbnail() {
    }

    public Thumbnail(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mFileReference = new PageFileReference(json.getJSONObject("fileReference"));
        mSize = new Size(json.getJSONObject("size"));
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // A null field is left out, so a thumbnail built with the no-argument constructor
        // serializes without the keys that requiredJSONKeys lists.
        if (mFileReference != null) {
            json.put("fileReference", mFileReference.jsonRepresentation());
        }
        if (mSize != null) {
            json.put("size", mSize.jsonRepresentation());
        }
        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("fileReference");
        keys.add("size");
        return keys;
    }

    @Override
    public String toString() {
        return "Thumbnail@" + Integer.toHexString(hashCode()) +
            "{ path='" + (mFileReference != null ? mFileReference.getFilePath() : null) + "', size=" + mSize + " }";
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference fileReference) {
        this.mFileReference = fileReference;
    }

    /**
     * Throws IllegalStateException instead of returning null, for example after the no-argument
     * constructor when setSize was never called.
     */
    public Size getSize() {
        if (mSize == null) {
            throw new IllegalStateException("Size is null");
        }
        return mSize;
    }

    public void setSize(Size size) {
        this.mSize = size;
    }

}
