/*
 * Holds a width and height as floats, with JSON reading and writing, copying, scaling, and an
 * aspect-preserving fit into a target box. scaleToFitInSize uses doubleCompare to decide whether
 * to return the target itself instead of its rounded fit.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.richiekit.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Size extends BaseModel {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public Size(JSONObject jsonObject) throws JSONParsingException, JSONException {
        super(jsonObject);

        // Dimensions are read as ints, so a fractional value in the JSON is truncated here.
        width = jsonObject.getInt("width");
        height = jsonObject.getInt("height");
    }

    public Size() {
        this(0, 0);
    }

    /**
     * With equal set to true, reports whether a and b are within epsilon, inclusive; with equal
     * set to false, reports whether they differ by more than epsilon.
     */
    public static boolean doubleCompare(double a, double b, double epsilon, boolean equal) {
        double diff = Math.abs(a - b);
        return equal ? diff <= epsilon : diff > epsilon;
    }

    public static Size sizeFromRect(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    @Override protected JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();

        jsonObject.put("width", width);
        jsonObject.put("height", height);

        return jsonObject;
    }

    @Override protected ArrayList<String> requiredJSONKeys() {
        ArrayList<String> array = super.requiredJSONKeys();
        array.add("width");
        array.add("height");
        return array;
    }

    @Override public String toString() {
        return "{ " + width + ", " + height + " }";
    }

    public Size scaleToFitInSize(final Size size) {
        return scaleToFitInSize(size.width, size.height);
    }

    /**
     * The limiting dimension is set exactly to the target, and the other is scaled by the smaller
     * factor, rounded and capped at the target. Example: fitting 10x7.4 into 10x7.6 gives scaleW 1
     * < scaleH of about 1.027, so width is 10 and height is min(round(7.4)=7, 7.6) = 7. Both
     * dimensions are within 1 of the target, and the target ratio 0.76 is nearer 0.74 than 0.7 is,
     * so 10x7.6 is returned.
     */
    public Size scaleToFitInSize(final double width, final double height) {
        // usOwn is height over width, the ratio both candidates are measured against. A zero width
        // or height here yields infinite or NaN ratios.
        double usOwn = (double) this.height / (double) this.width;
        double scaleW = width / (double) this.width;
        double scaleH = height / (double) this.height;
        double fill = Math.min(scaleW, scaleH);
        Size newSize = new Size();

        if (scaleW < scaleH) {
            newSize.width = (float) width;
            newSize.height = (int) Math.min(Math.round((double) this.height * fill), height);
        } else {
            newSize.width = (int) Math.min(Math.round((double) this.width * fill), width);
            newSize.height = (float) height;
        }

        double diffOwn = Math.abs(height / width - usOwn);
        double diffNew = Math.abs((double) newSize.height / (double) newSize.width - usOwn);

        // Within a pixel of the target, use the target itself if its aspect ratio is closer to ours
        boolean cheatFit = doubleCompare(newSize.height, height, 1.0, true) && doubleCompare(newSize.width, width, 1.0, true);

        return cheatFit && diffOwn < diffNew ? new Size((float) width, (float) height) : newSize;
    }

    public Size scale(float scale) {
        return new Size(width * scale, height * scale);
    }

    @Override public boolean equals(Object object) {
        if (!(object instanceof Size)) {
            return false;
        }
        Size other = (Size) object;
        return other.width == width && other.height == height;
    }

    @Override public int hashCode() {
        return (int) width | (int) height;
    }

    @Override protected Object clone() throws CloneNotSupportedException {
        return new Size(width, height);
    }

    public Size copy() {
        return new Size(width, height);
    }

    /**
     * Compares the float fields with exact equality against the int arguments.
     */
    public boolean equals(int width, int height) {
        return this.width == width && this.height == height;
    }

    public IntSize getIntSize() {
        return new IntSize((int) width, (int) height);
    }
}
