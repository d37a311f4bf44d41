package fi.selbenix.richiekit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils
{
    /**
     * Decodes the image file at the largest power-of-two reduction that still covers maxWidth by
     * maxHeight. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int maxWidth, int maxHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
            && options.outWidth / (sampleSize * 2) >= maxWidth
            && options.outHeight / (sampleSize * 2) >= maxHeight)
        {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
