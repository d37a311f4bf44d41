/*
 * Stamps red 100-pixel text onto a bitmap for visual debugging. Drawing needs a mutable bitmap,
 * and any exception is logged and swallowed.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.selbenix.richiekit.Log;

public class DebugUtils {

    private DebugUtils() {
    }

    public static void writeBitmap(Bitmap bitmap, String text) {
        try {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setTextSize(100.0f);
            // The x value is the text's left edge and y is its baseline, so the label starts at
            // the center rather than being centered.
            canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2, paint);
        } catch (Exception exception) {
            Log.error("write bitmap failed: " + exception);
        }
    }

}
