/*
 * Loads one page image from disk and decodes it at half resolution in RGB_565. The path joins the
 * issue's base directory with the page file reference from the page orientation. getScaledSize
 * passes the requested size through unchanged, so the decode's subsampling is the only reduction
 * made here. A missing file is logged and yields null.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.richiekit.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageBitmapProvider implements BitmapProvider {

    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size scaledSize) {
        // Don't scale
        return scaledSize;
    }

    @Override
    public Bitmap getBitmap() {
        // The issue base directory's absolute path is joined to the reference's relative file path
        // with the platform separator.
        String filePath = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath() +
                File.separator + mPageOrientation.getPageFileReference().getFilePath();

        Log.info("Getting bitmap for '" + filePath + "'.");

        final InputStream inputStream;
        InputStream bufferedInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            inputStream = bufferedInputStream;
        } catch (FileNotFoundException exception) {
            Log.error(exception);
            // Null tells the caller the file was missing instead of throwing.
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 keeps every second pixel in each direction, so a 2000x3000 page
            // decodes to 1000x1500, a quarter of the pixels.
            options.inSampleSize = 2;
            // RGB_565 stores two bytes per pixel instead of four and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException exception) {
                Log.error(exception);
            }
        }
    }

}
