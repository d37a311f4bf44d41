/*
 * Holds a bitmap split into tile bitmaps together with its width, height and a divider value, and
 * reports the tiles' combined memory size.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.cache.ImageCache;

public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    /* package */ TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    public int sizeOf() {
        int size = 0;
        for (Bitmap bitmap : bitmaps) {
            size += ImageCache.getBitmapSize(bitmap);
        }
        // The sum of ImageCache.getBitmapSize over each tile; an empty tile array or a zero sum
        // reports 1 instead.
        return size != 0 ? size : 1; // never report a size of zero
    }
}
