/*
 * An image view that decodes an image file on a background executor and shows it, hiding itself
 * while its shape does not match the required orientation. The constructor derives a decode size
 * bound from the display size and orientation, picks the scale type, then starts loadImage. The
 * load task decodes the file off the main thread and sets the bitmap in onPostExecute. dispose
 * clears the drawable and sets mDisposed, which both stages of the task check, so a disposed layer
 * is never filled again.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.utils.BitmapUtils;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {
    // Orientation values: 0 = none, 1 = portrait, 2 = landscape
    private static final int ORIENTATION_NONE = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 2;

    private static final int SCALE_TYPE_ASPECT_FILL = 1;

    /**
     * ORIENTATION_NONE turns off the alpha check in onSizeChanged; portrait or landscape makes the
     * view transparent whenever its shape disagrees.
     */
    private final int mRequiredOrientation;
    /**
     * Decode bound passed to BitmapUtils, fixed once in the constructor from the display size.
     */
    private final IntSize mMaxImageSize;

    /**
     * Set only by dispose and read by both stages of the load task.
     */
    private boolean mDisposed;

    @SuppressWarnings("SameParameterValue")
    public NativeImageLayer(
            Context context, String imageFile, int scaleType, int requiredOrientation, final Executor backgroundExecutor
    ) {
        super(context);

        mRequiredOrientation = requiredOrientation;

        final IntSize displaySize = Helpers.getDisplayResolution(context);

        // Example: a 1080x1920 display gives portraitSize 1080 and landscapeSize 1920, so the
        // bound is 1080x1920 for portrait, 1920x1080 for landscape and 1080x1080 for none or any
        // other value.
        final int portraitSize = Math.min(displaySize.width, displaySize.height);
        final int landscapeSize = Math.max(displaySize.width, displaySize.height);

        switch (mRequiredOrientation) {
            case ORIENTATION_PORTRAIT:
                mMaxImageSize = new IntSize(portraitSize, landscapeSize);
                break;
            case ORIENTATION_LANDSCAPE:
                mMaxImageSize = new IntSize(landscapeSize, portraitSize);
                break;
            default:
                mMaxImageSize = new IntSize(portraitSize, portraitSize);
        }

        setAdjustViewBounds(true);

        // Only 1 selects centre-crop; 0 and any other value fall back to fit-centre.
        if (scaleType == SCALE_TYPE_ASPECT_FILL) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Loading starts during construction, so the bitmap arrives asynchronously, usually after
        // the view has been added and laid out.
        loadImage(imageFile, backgroundExecutor);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // With no required orientation the alpha is never touched and stays at whatever it was.
        if (mRequiredOrientation == ORIENTATION_NONE) {
            return;
        }

        int currentOrientation;

        // A square view (width equal to height) counts as portrait.
        if (width > height) {
            currentOrientation = ORIENTATION_LANDSCAPE;
        } else {
            currentOrientation = ORIENTATION_PORTRAIT;
        }

        // Hide the image when the view does not match the required orientation
        if (currentOrientation == mRequiredOrientation) {
            // Alpha is used rather than visibility, so the view keeps its place in layout while
            // hidden.
            setAlpha(1.0f);
        } else {
            setAlpha(0.0f);
        }
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public void dispose() {
        // Dropping the drawable releases the current bitmap; the flag set next stops a pending
        // load from setting a new one.
        setImageDrawable(null);
        mDisposed = true;
    }

    private void loadImage(final String imageFile, final Executor backgroundExecutor) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... none) {
                // A layer disposed before its task starts skips the file read and decode entirely.
                if (mDisposed) {
                    return null;
                }

                // Lowers the priority of whichever executor thread runs this, and that thread
                // keeps the lower priority for later work.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                File file = new File(imageFile);

                // A missing file yields null, and onPostExecute then leaves the view without an
                // image.
                if (file.exists()) {
                    return BitmapUtils.decodeSampledBitmapFromFile(file,
                            mMaxImageSize.width, mMaxImageSize.height);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A layer disposed while decoding was in progress discards the decoded bitmap
                // here.
                if (mDisposed) {
                    return;
                }

                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }
        };
        // Runs doInBackground on the supplied executor instead of AsyncTask's default;
        // onPostExecute still runs on the main thread.
        task.executeOnExecutor(backgroundExecutor);
    }
}
