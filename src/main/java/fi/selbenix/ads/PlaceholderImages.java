/*
 * Finds and decodes a per-ad placeholder bitmap and works out where to draw it.
 * getPlaceholderImage asks getPlaceholderImageFile for a file named default-portrait or
 * default-landscape with a png, jpg or jpeg extension inside the ad's directory, then decodes it
 * as RGB_565. Missing folders, missing files and open or decode failures all end in null.
 * getRectForDrawingPlaceholderImage computes a centred aspect-fill destination rectangle.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.richiekit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

class PlaceholderImages {
    /**
     * Returns null when the ad directory or matching file is missing, the file cannot be opened,
     * or BitmapFactory cannot decode it.
     */
    static Bitmap getPlaceholderImage(String adId, File advertisementDirectory, boolean isPortrait) {
        File placeholderFile = getPlaceholderImageFile(adId, advertisementDirectory, isPortrait);

        if (placeholderFile == null) {
            Log.warn("No placeholder image file found.");
            return null;
        }

        Log.info("Getting bitmap for '" + placeholderFile.getAbsolutePath() + "'.");

        FileInputStream fis = null;
        BufferedInputStream bufIs = null;

        try {
            fis = new FileInputStream(placeholderFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        }

        try {
            bufIs = new BufferedInputStream(fis);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(bufIs, null, options);
        } finally {
            // Close failures are only logged; the bitmap already decoded is still returned.
            try {
                if (bufIs != null) {
                    bufIs.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    private static File getPlaceholderImageFile(String adId, File advertisementDirectory, boolean isPortrait) {
        // Names are compared in lower case with Locale.US, so "Default-Portrait.PNG" matches.
        String orientationPostfix = isPortrait ? "default-portrait" : "default-landscape";
        String[] extensions = { "png", "jpg", "jpeg" };

        File adDir = new File(advertisementDirectory, adId);

        if (!adDir.exists()) {
            Log.warn("Ad directory does not exist: " + adDir.getAbsolutePath());
            return null;
        }

        final String placeholderFileName;
        {
            String defaultFileName = null;

            // The order of listFiles is unspecified, so when several extensions exist, which one
            // wins is not fixed.
            for (File f : adDir.listFiles()) {
                String fileName = f.getName().toLowerCase(Locale.US);

                for (String extension : extensions) {
                    if (fileName.equals(orientationPostfix + '.' + extension)) {
                        // The original-case name is kept so the returned File points at the real
                        // directory entry.
                        defaultFileName = f.getName();
                        break;
                    }
                }

                if (defaultFileName != null) {
                    break;
                }
            }

            placeholderFileName = defaultFileName;
        }

        if (placeholderFileName == null) {
            return null;
        }

        return new File(adDir, placeholderFileName);
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect canvasRect) {
        // Example: a 200x100 bitmap on a 400x400 canvas gives scaleW 2, scaleH 4 and scale 4, so
        // the size is 800x400 and left is -200, giving Rect(-200, 0, 600, 400) with the sides
        // cropped.
        double scaleW = canvasRect.width() / (double) bitmap.getWidth();
        double scaleH = canvasRect.height() / (double) bitmap.getHeight();
        // Taking the larger factor makes the image cover the whole canvas; the side along which it
        // overflows is centred.
        double scale = Math.max(scaleW, scaleH);

        double scaledWidth;
        double scaledHeight;

        if (scaleW > scaleH) {
            scaledWidth = canvasRect.width();
            scaledHeight = bitmap.getHeight() * scale;
        } else {
            scaledWidth = bitmap.getWidth() * scale;
            scaledHeight = canvasRect.height();
        }

        int left = (int) (canvasRect.left + (canvasRect.width() - scaledWidth) / 2.0);
        int top = (int) (canvasRect.top + (canvasRect.height() - scaledHeight) / 2.0);

        return new Rect(left, top, (int) (left + scaledWidth), (int) (top + scaledHeight));
    }
}
