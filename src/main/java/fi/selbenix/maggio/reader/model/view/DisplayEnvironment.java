/*
 * Holds the screen size in both orientations and derives zoom limits from device density and heap
 * size. The constructor computes, once, the largest whole zoom factor whose bitmaps fit in a share
 * of the heap. The two zoom getters then work out the zoom the page's width calls for, and the
 * render variant caps it at that memory limit.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.richiekit.Log;

public class DisplayEnvironment {
    // Share of the heap that the page bitmaps may use while zooming.
    private static final float CANVAS_SIZE_FACTOR = 2.0f / 3.0f;

    // Largest zoom factor rendered into bitmaps.
    private static final int MAX_ZOOM_SCALE_FACTOR = 8;

    private final Size mScreenPortraitSize;
    private final Size mScreenLandscapeSize;
    private final float mDeviceDpi;
    private final float mMaxZoomedRenderScaleFactor;

    public DisplayEnvironment(int screenPortraitWidth,
                              int screenPortraitHeight,
                              int screenLandscapeWidth,
                              int screenLandscapeHeight,
                              long maxMemoryInBytes,
                              float deviceDpi) {
        mScreenPortraitSize = new Size(screenPortraitWidth, screenPortraitHeight);
        mScreenLandscapeSize = new Size(screenLandscapeWidth, screenLandscapeHeight);
        mDeviceDpi = deviceDpi;
        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize, maxMemoryInBytes);

        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor + ", based on max memory: " + (maxMemoryInBytes / 1024 / 1024));
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public float getMaxZoomedViewScaleFactor(float existingMaxScaleFactor, Size pageSize, Size drawSurfaceSize,
                                             float defaultScaleFactor) {
        if (pageSize != null) {
            float pageScale = pageSize.width / 72;
            float currentScale = drawSurfaceSize.width / (float) (mDeviceDpi);

            // A non-positive existing factor counts as 1. Example: a page width of 1440 gives 20,
            // and a 1000-wide surface at 400 dpi gives 2.5, so with no existing factor the result
            // is 8. Without a page size, the existing factor or else the default is returned
            // unchanged.
            return ((existingMaxScaleFactor > 0) ? existingMaxScaleFactor : 1.0f) * (pageScale / currentScale);
        }

        if (existingMaxScaleFactor > 0) {
            return existingMaxScaleFactor;
        }

        return defaultScaleFactor;
    }

    /**
     * Same as the view factor but never above the memory limit; a view factor of 8 with a limit of
     * 4 gives 4.
     */
    public float getMaxZoomedRenderScaleFactor(float existingMaxScaleFactor, Size pageSize, Size drawSurfaceSize,
                                               float defaultScaleFactor) {
        float maxZoomedViewScaleFactor = getMaxZoomedViewScaleFactor(
                existingMaxScaleFactor, pageSize, drawSurfaceSize, defaultScaleFactor);

        // Limit to device capabilities (limit on mobile memory)
        return Math.min(mMaxZoomedRenderScaleFactor, maxZoomedViewScaleFactor);
    }

    /**
     * Tries factors 2 to 8 and returns the first one at which the bitmaps overflow, minus one;
     * returns 1 if factor 2 already overflows. Example: a 1080×1920 screen with a 256 MiB heap
     * allows about 179 MB, and one 1× bitmap is 4,147,200 bytes. Factor 4 needs about 149 MB, but
     * factor 5 needs about 224 MB, so the result is 4.
     */
    private static float calculateMaxZoomedRenderScaleFactor(Size screenPortraitSize, long heapMemoryInBytes) {
        long allowedMemory = (long) (CANVAS_SIZE_FACTOR * heapMemoryInBytes);

        // Four screen-sized bitmaps and two zoomed bitmaps have to fit into the allowed memory
        for (int scaleFactor = 2; scaleFactor <= MAX_ZOOM_SCALE_FACTOR; scaleFactor++) {
            int smallBitmapsNeeded = 4 * calculateImageByteSize(screenPortraitSize, 1.0f);
            int largeBitmapNeeded = 2 * calculateImageByteSize(screenPortraitSize, scaleFactor * 1.0f);

            if (smallBitmapsNeeded + largeBitmapNeeded > allowedMemory) {
                return scaleFactor - 1;
            }
        }

        return MAX_ZOOM_SCALE_FACTOR;
    }

    private static int calculateImageByteSize(Size screenSize, float scaleFactor) {
        // Two bytes per pixel. Both sides scale, so doubling the factor quadruples the size.
        return (int) (screenSize.width * scaleFactor * (screenSize.height * scaleFactor) * 2.0f);
    }
}
