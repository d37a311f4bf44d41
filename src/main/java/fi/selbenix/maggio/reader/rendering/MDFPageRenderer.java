/*
 * Java entry point to the native MDF page renderer. It allocates RGB_565 output bitmaps of the
 * target size, lets native code draw into them and returns them only when the native call reports
 * success. The static initializer loads the native library the first time the class is used.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class MDFPageRenderer {

    static {
        System.loadLibrary("maggio_native");
    }

    public static Bitmap renderPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight) {
        // The config ordinal is passed along so native code knows the pixel layout of the bitmaps
        // it fills.
        Bitmap.Config config = Bitmap.Config.RGB_565;
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, config);
        if (renderPage(output, mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, targetWidth, targetHeight, config.ordinal())) {
            return output;
        }
        return null;
    }

    public static Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight) {
        Bitmap.Config config = Bitmap.Config.RGB_565;

        // the page is split into an 8 x 8 grid of tiles
        Bitmap[] output = new Bitmap[64];
        for (int i = 0; i < output.length; i++) {
            output[i] = Bitmap.createBitmap(targetWidth / 8, targetHeight / 8, config);
        }

        // The final argument is the number of tiles per side. On failure the allocated bitmaps are
        // discarded and null is returned.
        if (renderTiledPage(output, mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, targetWidth, targetHeight, config.ordinal(), 8)) {
            return output;
        }

        return null;
    }

    public static native boolean renderPage(Bitmap output,
                                            String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight, int config);
    public static native boolean renderTiledPage(Bitmap[] output,
                                                 String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight, int config, int pow);
}
