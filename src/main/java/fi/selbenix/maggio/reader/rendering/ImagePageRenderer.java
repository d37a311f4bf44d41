package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Build;

import fi.selbenix.richiekit.Log;

public class ImagePageRenderer {


    /**
     * Scales sourceBitmap down to exactly targetWidth x targetHeight. When either target dimension
     * is larger than the source, the source is returned as-is, smaller than requested.
     * isWrapContent is not read here.
     */
    public static Bitmap renderPage(Bitmap sourceBitmap, int targetWidth, int targetHeight, boolean isWrapContent) {
        if (sourceBitmap == null) {
            throw new IllegalArgumentException("sourceBitmap must be non null");
        }

        // allow downscaling, avoid upscaling
        if (targetWidth > sourceBitmap.getWidth() || targetHeight > sourceBitmap.getHeight()) {
            return sourceBitmap;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // TODO compute scaling in advance so that ends up completely to specified "scaled size"
            int halfWidth;
            int halfHeight;
            // Both sides are tested, so neither drops below its target; each pass halves both
            // sides. For example, 4000 wide with a target of 900 goes to 2000, then to 1000, and
            // the final call scales 1000 to 900.
            while (sourceBitmap.getWidth() > 2 * targetWidth && sourceBitmap.getHeight() > 2 * targetHeight) {
                halfWidth = sourceBitmap.getWidth() / 2;
                halfHeight = sourceBitmap.getHeight() / 2;
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, halfWidth, halfHeight, true);
                Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", sourceBitmap.getWidth(), sourceBitmap.getHeight());
            }
        }

        Bitmap scaledBitmap;
        if (sourceBitmap.getWidth() > targetWidth) {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
        }
        else {
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
        }

        return scaledBitmap;
    }


}
