/*
 * Describes one stored page file: a type code, a main file path and optional auxiliary and
 * content-data paths, all read from and written to JSON by BaseModel's hooks. The nested enum maps
 * the type to a stable integer code for JSON and to a file extension. typeFromFileExtension maps
 * file names back to types. getAuxiliaryFilePaths gathers the side files that belong to the main
 * file.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFileReference extends BaseModel {
    private String mFilePath;
    private PageFileReferenceType mType;
    private String mVideometaPath;
    private String mBitmapStorePath;
    private String mTextStorePath;
    private String mMdfPath;
    private String mContentDataPath;

    /**
     * The explicit int mapping keeps the stored codes fixed even if the constants are reordered;
     * the codes are 1 to 6, with 0 for UNKNOWN.
     */
    public enum PageFileReferenceType {
        UNKNOWN,
        PNG,
        JPEG,
        MP4_TEXT,
        MP4_LORES,
        WEBP,
        VP9;

        /**
         * Any unlisted value, including 0 and negatives, becomes UNKNOWN, so a stored 9 is written
         * back as 0 after a round trip.
         */
        public static PageFileReferenceType fromInt(int value) {
            if (value == 1) {
                return PNG;
            } else if (value == 2) {
                return JPEG;
            } else if (value == 3) {
                return MP4_TEXT;
            } else if (value == 4) {
                return MP4_LORES;
            } else if (value == 5) {
                return WEBP;
            } else if (value == 6) {
                return VP9;
            } else {
                return UNKNOWN;
            }
        }

        public final int toInt() {
            if (this == PNG) {
                return 1;
            } else if (this == JPEG) {
                return 2;
            } else if (this == MP4_TEXT) {
                return 3;
            } else if (this == MP4_LORES) {
                return 4;
            } else if (this == WEBP) {
                return 5;
            } else if (this == VP9) {
                return 6;
            } else {
                return 0;
            }
        }

        /**
         * Both MP4 types give "mp4", so the extension alone cannot tell them apart, and
         * typeFromFileExtension returns UNKNOWN for "mp4".
         */
        public final String getFileExtension() {
            if (this == PNG) {
                return "png";
            } else if (this == JPEG) {
                return "jpeg";
            } else if (this == MP4_TEXT) {
                return "mp4";
            } else if (this == MP4_LORES) {
                return "mp4";
            } else if (this == WEBP) {
                return "webp";
            } else if (this == VP9) {
                return "vp9";
            } else {
                return "<unknown>";
            }
        }
    }

    public PageFileReference() {
        super();

        // Gives the type field a value before any setter runs, so serialization can always call
        // toInt on it.
        mType = PageFileReferenceType.UNKNOWN;
    }

    public PageFileReference(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // The type is the only mandatory key; getInt throws JSONException when it is missing.
        mType = PageFileReferenceType.fromInt(json.getInt("type"));

        if (json.has("filePath")) {
            mFilePath = json.getString("filePath");
        }

        if (json.has("videometaPath")) {
            mVideometaPath = json.getString("videometaPath");
        }

        if (json.has("bitmapStorePath")) {
            mBitmapStorePath = json.getString("bitmapStorePath");
        }

        if (json.has("textStorePath")) {
            mTextStorePath = json.getString("textStorePath");
        }

        if (json.has("mdfPath")) {
            mMdfPath = json.getString("mdfPath");
        }

        if (json.has("contentDataPath")) {
            mContentDataPath = json.getString("contentDataPath");
        }
    }

    public static PageFileReferenceType typeFromFileExtension(String fileExtension) {
        // Locale.US keeps the lowercasing independent of the device locale, e.g. "PNG" still
        // becomes "png" under a Turkish locale; a null argument throws NullPointerException.
        String extension = fileExtension.toLowerCase(Locale.US);

        if (extension.equals("webp")) {
            return PageFileReferenceType.WEBP;
        } else if (extension.equals("png")) {
            return PageFileReferenceType.PNG;
        } else if (extension.equals("jpg") || extension.equals("jpeg")) {
            // Both spellings map to JPEG, while getFileExtension gives back "jpeg", so "jpg" does
            // not survive a round trip.
            return PageFileReferenceType.JPEG;
        } else if (extension.equals("vp9")) {
            return PageFileReferenceType.VP9;
        }

        return PageFileReferenceType.UNKNOWN;
    }

    // region Serialization & Deserialization

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // Always written, so an UNKNOWN type is stored as 0.
        json.put("type", mType.toInt());

        if (mFilePath != null) {
            json.put("filePath", mFilePath);
        }

        if (mVideometaPath != null) {
            json.put("videometaPath", mVideometaPath);
        }

        if (mBitmapStorePath != null) {
            json.put("bitmapStorePath", mBitmapStorePath);
        }

        if (mTextStorePath != null) {
            json.put("textStorePath", mTextStorePath);
        }

        if (mMdfPath != null) {
            json.put("mdfPath", mMdfPath);
        }

        if (mContentDataPath != null) {
            json.put("contentDataPath", mContentDataPath);
        }

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        // Only type is added, so a reference with no paths at all still counts as complete JSON.
        keys.add("type");

        return keys;
    }

    // endregion

    // region Accessors & Mutators

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    // endregion

    public ArrayList<String> getAuxiliaryFilePaths() {
        // Collects the videometa, bitmap store, text store and mdf paths in that order, skipping
        // null ones; filePath and contentDataPath are left out, and an empty list comes back when
        // none are set.
        ArrayList<String> paths = new ArrayList<>();

        if (mVideometaPath != null) {
            paths.add(mVideometaPath);
        }

        if (mBitmapStorePath != null) {
            paths.add(mBitmapStorePath);
        }

        if (mTextStorePath != null) {
            paths.add(mTextStorePath);
        }

        if (mMdfPath != null) {
            paths.add(mMdfPath);
        }

        return paths;
    }

    public String getVideometaPath() {
        return mVideometaPath;
    }

    public void setVideometaPath(String videometaPath) {
        mVideometaPath = videometaPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }
}
