/*
 * A FrameLayout that builds a native ad from a JSON config whose "layers" array lists color, image
 * and link entries. Color and image entries become full-size child views stacked in array order
 * and recorded in mContentLayers, so dispose can release them. Link entries are only kept in
 * mLinks for tap handling. A touch listener turns each finger-up into a point, and the URL of the
 * first link claiming it goes to the Listener. onLayout then lays out image layers again so they
 * fill the view.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.ColorInt;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {
    /**
     * Receives the URL of the link hit by a tap, called from the touch listener on the main
     * thread.
     */
    public interface Listener {
        void onLinkClicked(String url);
    }

    /**
     * These values are passed as plain ints to NativeImageLayer and must match the constants
     * declared there.
     */
    private static final int SCALE_TYPE_ASPECT_FIT = 0;
    private static final int SCALE_TYPE_ASPECT_FILL = 1;

    // Orientation values passed to NativeImageLayer
    private static final int ORIENTATION_NONE = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 2;

    private final Listener mListener;

    /**
     * Kept in config order; processTap uses the first link that claims a point.
     */
    private final List<NativeLinkLayer> mLinks;
    /**
     * Only layers that are Views end up here; see addContentLayer.
     */
    private final List<NativeContentLayer> mContentLayers;

    public NativeView(Context context, Ad ad, JSONObject config, Listener listener, Executor backgroundExecutor) {
        super(context);
        mLinks = new ArrayList<>();
        mContentLayers = new ArrayList<>();
        mListener = listener;

        // Layers are built before the touch listener is installed, so a tap can never see a
        // half-built link list.
        setupLayers(ad, config, backgroundExecutor);
        setupTapListener();
    }

    @SuppressWarnings("unused")
    public void dispose() {
        // Only tells each layer to release its content; child views and both lists stay in place.
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
    }

    private void setupLayers(Ad ad, JSONObject config, final Executor backgroundExecutor) {
        try {
            // A missing "layers" array, a non-object entry or an entry without "type" ends the
            // loop here; layers added before the error stay in place.
            JSONArray arr = config.getJSONArray("layers");

            for (int i = 0; i < arr.length(); ++i) {
                JSONObject layer = arr.getJSONObject(i);
                String type = layer.getString("type");

                if ("color".equals(type)) {
                    addColorLayer(layer);
                } else if ("image".equals(type)) {
                    addImageLayer(layer, ad, backgroundExecutor);
                } else if ("link".equals(type)) {
                    addLinkLayer(layer);
                } else {
                    // Unknown types are skipped and the loop goes on with the next entry.
                    Log.warn("Native ad layer type not supported - " + type);
                }
            }
        } catch (JSONException ex) {
            Log.error("Bad native ad config");
        }

        requestLayout();
    }

    private void addColorLayer(JSONObject layer) {
        try {
            JSONObject color = layer.getJSONObject("color");

            // Each channel is expected in 0..1; out-of-range values are only logged and are still
            // used below.
            double red = color.getDouble("red");

            if (red < 0.0 || red > 1.0) {
                Log.error("Invalid red value: " + red);
            }

            double green = color.getDouble("green");

            if (green < 0.0 || green > 1.0) {
                Log.error("Invalid green value: " + green);
            }

            double blue = color.getDouble("blue");

            if (blue < 0.0 || blue > 1.0) {
                Log.error("Invalid blue value: " + blue);
            }

            double opacity = layer.getDouble("opacity");

            if (opacity < 0.0 || opacity > 1.0) {
                Log.error("Invalid opacity value: " + opacity);
            }

            // Each channel is truncated to 0..255 and shifted into place; opacity comes from the
            // layer, not the color object. Example: opacity 0.5, red 1.0, green 0.0, blue 0.5
            // gives 127<<24 + 255<<16 + 0 + 127 = 0x7FFF007F.
            @ColorInt int argb = ((int) (opacity * 255.0) << 24) +
                    ((int) (red * 255.0) << 16) +
                    ((int) (green * 255.0) << 8) +
                    (int) (blue * 255.0);

            addContentLayer(new NativeColorLayer(getContext(), argb));
        } catch (JSONException ex) {
            Log.error(ex);
        }
    }

    private void addImageLayer(JSONObject layer, Ad ad, final Executor backgroundExecutor) {
        try {
            // Aspect-fill is the default both when "scaleType" is absent and when it holds an
            // unknown value.
            int scaleType = SCALE_TYPE_ASPECT_FILL;

            if (layer.has("scaleType")) {
                String scaleTypeStr = layer.getString("scaleType");

                if ("aspect-fit".equals(scaleTypeStr)) {
                    scaleType = SCALE_TYPE_ASPECT_FIT;
                } else if ("aspect-fill".equals(scaleTypeStr)) {
                    scaleType = SCALE_TYPE_ASPECT_FILL;
                } else {
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeStr + ", using aspect-fill");
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            String imageFileName = layer.getString("image");
            // The image name is resolved against the ad's own directory.
            String imageFilePath = new File(ad.getDir(), imageFileName).getAbsolutePath();

            // An absent "requiredOrientation" silently means none; an unknown value means none
            // with a warning.
            int requiredOrientation = ORIENTATION_NONE;

            if (layer.has("requiredOrientation")) {
                String requiredOrientationStr = layer.getString("requiredOrientation");

                if ("landscape".equals(requiredOrientationStr)) {
                    requiredOrientation = ORIENTATION_LANDSCAPE;
                } else if ("portrait".equals(requiredOrientationStr)) {
                    requiredOrientation = ORIENTATION_PORTRAIT;
                } else {
                    Log.warn("Unsupported required orientation type - " + requiredOrientationStr + ", using none as default");
                }
            }

            // Any JSONException, such as a missing "image" key, drops only this layer; the
            // remaining layers are still built.
            addContentLayer(new NativeImageLayer(getContext(), imageFilePath, scaleType, requiredOrientation, backgroundExecutor));
        } catch (JSONException ignore) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(JSONObject layer) {
        try {
            String url = layer.getString("url");
            // Link layers are not views; they exist only for tap handling.
            mLinks.add(new NativeLinkLayer(url));
        } catch (JSONException ignore) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    private void addContentLayer(NativeContentLayer layer) {
        // Non-View layers are neither added to the view nor recorded, so dispose never reaches
        // them.
        if (layer instanceof View) {
            View view = (View) layer;
            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);

            addView(view);
            mContentLayers.add(layer);
        } else {
            Log.warn("Only view content layers are supported.");
        }
    }

    private void setupTapListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-up counts as a tap; coordinates are local to this view and truncated
                // to whole pixels.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    processTap(new Point(x, y));
                    // Lets click listeners and accessibility services see the tap too.
                    v.performClick();
                }

                // Returning true for every action, ACTION_DOWN included, is what makes the later
                // ACTION_UP reach this listener.
                return true;
            }
        });
    }

    private void processTap(Point p) {
        // Because pointIntersects always returns true, the first link in config order receives
        // every tap; with no links a tap does nothing.
        for (NativeLinkLayer l : mLinks) {
            if (l.pointIntersects(p)) {
                openURL(l.getURL());
                break;
            }
        }
    }

    private void openURL(String url) {
        mListener.onLinkClicked(url);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // After FrameLayout places children, image layers are laid out again at the origin with
        // this view's size; for example left 100 and right 500 give them a width of 400.
        super.onLayout(changed, left, top, right, bottom);

        for (NativeContentLayer l : mContentLayers) {
            if (l instanceof NativeImageLayer) {
                ((NativeImageLayer) l).layout(0, 0, right - left, bottom - top);
            }
        }
    }
}
