/*
 * Works out usable screen width and height for both portrait and landscape, once, in the
 * constructor. On API 16 and later it reads the display's current size range. Older versions fall
 * back to the display rect and subtract the status bar height, looked up from the system dimension
 * resource. Both paths then subtract an estimated navigation bar size from the portrait height and
 * from the landscape width.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResolution {

    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int screenWidth;
        int screenHeight;
        int landscapeWidth;
        int landscapeHeight;
        // At density 2.0 this estimate is 120 px.
        int navigationBarHeight = (int) (displayMetrics.density * 60.0f); // Rough estimate on nav bar height

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Point smallest = new Point();
            Point largest = new Point();
            // The smallest width pairs with the largest height for portrait, and the largest width
            // pairs with the smallest height for landscape.
            display.getCurrentSizeRange(smallest, largest);
            screenWidth = smallest.x;
            screenHeight = largest.y;
            landscapeWidth = largest.x;
            landscapeHeight = smallest.y;
        } else {
            Rect regularRect = new Rect();
            display.getRectSize(regularRect);

            // Taking min and max turns whatever orientation the device is in now into portrait
            // dimensions.
            screenWidth = Math.min(regularRect.width(), regularRect.height());
            screenHeight = Math.max(regularRect.width(), regularRect.height());

            int statusBarHeight = 0;
            // The resource is looked up by name, and an id of 0 means it was not found, so the
            // status bar height stays 0.
            int statusBarInternalResourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarInternalResourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(statusBarInternalResourceId);
            }

            // Reduce the values for the status bar when the display starts at the top
            if (regularRect.top == 0) {
                // Landscape width is taken before screenHeight is reduced, so it keeps the full
                // long side.
                landscapeWidth = screenHeight;
                screenHeight -= statusBarHeight;
                landscapeHeight = screenWidth - statusBarHeight;
            } else {
                // Otherwise the rect is used as-is, with the long and short sides swapped for
                // landscape.
                landscapeHeight = screenWidth;
                landscapeWidth = screenHeight;
            }
        }

        // At density 3 (180 px), portrait 1080x1920 becomes 1080x1740 and landscape 1920x1080
        // becomes 1740x1080.
        screenHeight -= navigationBarHeight;
        landscapeWidth -= navigationBarHeight;

        portraitScreenWidth = screenWidth;
        portraitScreenHeight = screenHeight;
        landscapeScreenWidth = landscapeWidth;
        landscapeScreenHeight = landscapeHeight;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }

}
