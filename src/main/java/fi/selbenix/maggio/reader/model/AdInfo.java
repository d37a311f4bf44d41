/*
 * Describes a downloadable ad package by identifier, package URL and byte size, built from a JSON
 * object or set through setters, and turned back into JSON. The JSON constructor first lets
 * BaseModel check that all three keys exist, then reads them. jsonRepresentationInternal writes
 * them back under the same names, so jsonRepresentation can check the result against
 * requiredJSONKeys.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {
    private String mIdentifier;

    private URL mPackageURL;

    private long mByteSize;

    public AdInfo() { }

    /**
     * Key presence is checked in super(json) before any field is read, and a packageURL string
     * that java.net.URL cannot parse is rethrown as JSONParsingException with the cause attached.
     */
    public AdInfo(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        mIdentifier = json.getString("identifier");

        try {
            mPackageURL = new URL(json.getString("packageURL"));
        } catch (MalformedURLException exception) {
            throw new JSONParsingException("Malformed URL", exception);
        }

        mByteSize = json.getLong("byteSize");
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // Identifier and URL are skipped when null, but both are required keys, so
        // jsonRepresentation rejects such an instance with a JSONException; byteSize always goes
        // in, as zero on a default-constructed instance.
        if (mIdentifier != null) {
            json.put("identifier", mIdentifier);
        }

        if (mPackageURL != null) {
            json.put("packageURL", mPackageURL.toString());
        }

        json.put("byteSize", mByteSize);

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("identifier");
        requiredKeys.add("packageURL");
        requiredKeys.add("byteSize");
        return requiredKeys;
    }

    @Override
    public String toString() {
        return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ " +
                            "identifier='" + mIdentifier + "', " +
                            "url='" + mPackageURL + "', " +
                            "size=" + mByteSize + " " +
                        "}";
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    public long getByteSize() {
        return mByteSize;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }
}
