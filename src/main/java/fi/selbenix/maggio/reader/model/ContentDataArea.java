/*
 * Holds a rectangle on a page, read from JSON as left, top, width and height and kept as an
 * Android RectF with right and bottom edges.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {
    RectF mArea;

    public ContentDataArea() { }

    public ContentDataArea(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        float left      = (float)json.getDouble("left");
        float top       = (float)json.getDouble("top");
        float width     = (float)json.getDouble("width");
        float height    = (float)json.getDouble("height");

        // Width and height become edges: left 10, top 20, width 100 and height 50 give RectF(10,
        // 20, 110, 70), and jsonRepresentationInternal recovers 100 and 50 through width() and
        // height().
        mArea = new RectF(left, top, left + width, top + height);
    }

    @Override
    protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // With no area none of the four required keys is written, so jsonRepresentation fails for
        // such an instance.
        if (mArea != null) {
            json.put("left",    mArea.left);
            json.put("top",     mArea.top);
            json.put("width",   mArea.width());
            json.put("height",  mArea.height());
        }

        return json;
    }

    @Override
    protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("left");
        requiredKeys.add("top");
        requiredKeys.add("width");
        requiredKeys.add("height");
        return requiredKeys;

    }

    @Override
    public String toString() {
        return "ContentDataArea@" + Integer.toHexString(hashCode()) + "{ " +
                "area='" + mArea + "' " +
                "}";
    }

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }


}
