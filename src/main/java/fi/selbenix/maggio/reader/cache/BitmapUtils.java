package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.richiekit.IntSize;

import java.io.IOException;

/**
 * Decodes page image files (webp, jpeg, png) for the render operations.
 */
public class BitmapUtils {

    private BitmapUtils() {}

    /**
     * Decodes the file subsampled by the largest power of two that keeps it at least the wanted
     * size, with the caller's options (such as the pixel format). Null if it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache imageCache, BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Decodes one rectangle of the file, in the file's pixels. Null if it cannot be decoded.
     */
    public static Bitmap decodeBitmapRegionFromFile(String filename, Rect region, ImageCache imageCache) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filename, false);
        try {
            return decoder.decodeRegion(region, new BitmapFactory.Options());
        } finally {
            decoder.recycle();
        }
    }

    public static IntSize decodeSizeFromBitmapFile(String filename) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image size of " + filename);
        }
        return new IntSize(options.outWidth, options.outHeight);
    }
}
