/*
 * Adds a link URL to a page rectangle: the parent parses and writes the area, and this class
 * parses and writes the url key.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {
    private URL mURL;

    public ContentDataLink() { }

    /**
     * super(json) checks all five required keys, url included, before either class reads a value;
     * a url string that java.net.URL rejects becomes JSONParsingException.
     */
    public ContentDataLink(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        try {
            mURL = new URL(json.getString("url"));
        } catch (MalformedURLException exception) {
            throw new JSONParsingException("Invalid URL", exception);
        }
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL URL) {
        mURL = URL;
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // A null URL leaves out the required url key, so jsonRepresentation rejects the object.
        if (mURL != null) {
            json.put("url", mURL.toString());
        }

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("url");
        return requiredKeys;
    }

    @Override
    public String toString() {
        return "ContentDataLink@" + Integer.toHexString(hashCode()) + "{ " +
                "url='" + mURL + "', " +
                "area='" + getArea() + "' " +
                "}";
    }
}
