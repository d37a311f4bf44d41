package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Gives a page's bitmap and the size it takes when scaled to fit a wanted size.
 */
public interface BitmapProvider {
    Size getScaledSize(Bitmap bitmap, Size scaledSize);

    Bitmap getBitmap();
}
