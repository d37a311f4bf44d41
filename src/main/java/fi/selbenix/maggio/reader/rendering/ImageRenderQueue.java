/*
 * Queues page image renders, merges duplicate requests and hands the real work to
 * ImageRenderOperation through a RuleEngine. renderImage first checks the size on a private
 * HandlerThread, because that may read the image file header. It then continues on the handler of
 * the thread that built the queue. There it serves a memory-cache hit at once, attaches the
 * listener to an identical pending job, or creates an ImageRenderJob and starts an operation.
 * Operation callbacks are posted back to that same handler, where the result is cached and
 * delivered to every listener still alive. Listeners are held weakly, and a job whose listeners
 * are all cancelled is cancelled.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.IntSize;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ImageRenderQueue is used to queue and render images of wanted size from page files.
 */
public class ImageRenderQueue implements Operation.Listener {


    /**
     * tiledBitmap is null when rendering failed, and isFromMemoryCache is true only for cache
     * hits. The queue calls release on the reference right after the callbacks return.
     */
    public interface RenderListener {
        void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<TiledBitmap> tiledBitmap, int imagePurpose, boolean isFromMemoryCache);
    }

    /**
     * Scheduler that receives each new ImageRenderOperation.
     */
    private RuleEngine mRuleEngine;
    /**
     * Jobs queued or running; a job leaves on finish, on failure or when its last listener is
     * cancelled.
     */
    private ArrayList<ImageRenderJob> mJobs;
    private Handler mBackgroundThreadHandler;
    private Handler mMainThreadHandler;


    public ImageRenderQueue(RuleEngine ruleEngine) {
        this(ruleEngine, null);
    }


    /**
     * Each queue starts its own HandlerThread. The no-argument Handler binds to the looper of the
     * constructing thread, so the queue must be built on a thread that has a Looper.
     */
    public ImageRenderQueue(RuleEngine ruleEngine, ImageCache imageCache) {
        mRuleEngine = ruleEngine;
        mJobs = new ArrayList<ImageRenderJob>();
        HandlerThread thread = new HandlerThread(this.toString());
        thread.start();
        mBackgroundThreadHandler = new Handler(thread.getLooper());
        mMainThreadHandler = new Handler();
    }


    /**
     * These static wrappers let ImageRenderOperation reach both renderers through the queue class.
     */
    protected static Bitmap drawBitmapScaled(Bitmap sourceBitmap, int targetWidth, int targetHeight, boolean isWrapContent) {
        return ImagePageRenderer.renderPage(sourceBitmap, targetWidth, targetHeight, isWrapContent);
    }


    protected static Bitmap drawBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight) {
        return MDFPageRenderer.renderPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, targetWidth, targetHeight);
    }


    protected static Bitmap[] drawTiledBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int targetWidth, int targetHeight) {
        return MDFPageRenderer.renderTiledPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, targetWidth, targetHeight);
    }


    /**
     * Returns null when no relative filename resolves; callers then fall back to the page's own
     * maximum size.
     */
    static File resolveImageFile(PageOrientation pageOrientation, int width, int height, boolean hasThumbnails) {
        String filename = resolveRelativeImageFilename(pageOrientation, width, height, hasThumbnails);
        if (filename == null) {
            return null;
        }
        File issueBasePath = pageOrientation.getPage().getIssue().getIssueBasePath();
        return new File(issueBasePath, filename);
    }


    /**
     * The GUID and the orientation integer are joined with no separator. For example, GUID "g",
     * orientation 1, 800 × 600 and purpose 3 give "g1:800:600:3".
     */
    static String makeCacheKey(PageOrientation pageOrientation, int width, int height, int imagePurpose) {
        return pageOrientation.getPage().getGuid() + pageOrientation.getOrientation().toInt() + ":" + width + ":" + height + ":" + imagePurpose;
    }


    /**
     * Ad pages may only be rendered from thumbnails; a full-size request for an ad throws.
     */
    static String resolveRelativeImageFilename(PageOrientation pageOrientation, int width, int height, boolean hasThumbnails) {
        if (pageOrientation.getPage().getAdID() != null && !hasThumbnails) {
            throw new IllegalArgumentException("cannot render full size image for ads");
        }

        if (hasThumbnails) {
            // pick a thumbnail at least as big as the wanted size
            Assertions.assertTrue(pageOrientation.areThumbnailsProcessed());
            Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);

            String onlineURL = null;
            // The loop keeps overwriting, so the last fitting thumbnail in list order wins. With
            // widths 400, 800 and 1600 in that order, a 700-wide request fits 800 and 1600 and
            // ends on 1600.
            for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                if (width <= thumbnail.getSize().width && height <= thumbnail.getSize().height) {
                    onlineURL = thumbnail.getFileReference().getFilePath();
                }
            }

            if (onlineURL != null) {
                // return the path that was big enough, otherwise fall back to the last thumbnail
                return onlineURL;
            }

            // When no thumbnail covers the request, the last one in the list is used.
            return pageOrientation.getThumbnails().get(pageOrientation.getThumbnails().size() - 1).getFileReference().getFilePath();
        }
        else {
            // full size page file
            return pageOrientation.getPageFileReference().getFilePath();
        }
    }


    static ImageCache resolveImageCache(int imagePurpose) {
        return Maggio.getInstance().getImageCache(resolveImageCacheId(imagePurpose));
    }


    /**
     * Thumbnail purposes use image cache 1 and all other purposes use image cache 2.
     */
    static int resolveImageCacheId(int imagePurpose) {
        if (ImagePurpose.isSizeThumbnail(imagePurpose)) {
            return 1;
        }

        return 2;
    }


    /**
     * The listener is never called if the size check throws; the error is only logged on the
     * background thread.
     */
    public void renderImage(final RenderListener listener, final PageOrientation pageOrientation, final IntSize size, final int imagePurpose) {
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final IntSize checkedSize;
                try {
                    checkedSize = checkImageSize(pageOrientation, size, ImagePurpose.isSizeThumbnail(imagePurpose));
                } catch (Exception e) {
                    Log.error(e);
                    return;
                }
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderImageWithCheckedSize(listener, pageOrientation, checkedSize, imagePurpose);
                        } catch (Exception e) {
                            Log.error(e);
                        }
                    }
                });
            }
        });
    }


    /**
     * If requested image size is bigger than can be rendered
     * with current file, use maximum available size instead.
     */
    private IntSize checkImageSize(PageOrientation pageOrientation, IntSize requestedSize, boolean hasThumbnails) {

        // find out maximum image size attempt
        File resolvedFile = resolveImageFile(pageOrientation, requestedSize.width, requestedSize.height, hasThumbnails);
        // The maximum comes from the image file's decoded size or, when there is no file, from the
        // page's maximum zoomed render size.
        IntSize maxImageSize;
        try {
            if (resolvedFile == null) {
                maxImageSize = pageOrientation.getPage().maximumZoomedRenderSizeForOrientation(pageOrientation.getOrientation());
            }
            else {
                maxImageSize = BitmapUtils.decodeSizeFromBitmapFile(resolvedFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.error(e);
            // If the header cannot be read, the requested size is used unchanged.
            return requestedSize;
        }

        // requested size smaller or equal than max size, use the requested one instead
        if (!(requestedSize.width <= maxImageSize.width && requestedSize.height <= maxImageSize.height)) {
            return maxImageSize;
        }
        else {
            return requestedSize;
        }
    }


    private void renderImageWithCheckedSize(RenderListener listener, PageOrientation pageOrientation, IntSize size, int imagePurpose) {
        // Sizes over the canvas limits are rendered as a 2 × 2 legacy tile grid, and m2017 issues
        // refuse that case. Before the canvas is initialized every size uses a single tile.
        if (MaggioGlobals.CANVAS.isInitialized() && !MaggioGlobals.CANVAS.isWithinMaxDimensions(size.width, size.height)) {
            if (pageOrientation.getPage().getIssue().isM2017Variant()) {
                throw new IllegalStateException("m2017 variant is not supported in this device");
            }
            renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 2);
            return;
        }

        renderImage(listener, pageOrientation, size.width, size.height, imagePurpose, 1);
    }


    private void renderImage(RenderListener listener, PageOrientation pageOrientation, int width, int height, int imagePurpose, int legacyTileSizeDivider) {

        // These exceptions reach the try block in the posted runnable of the public renderImage,
        // where they are logged.
        if (pageOrientation.getPage().getIssue().getIssueBasePath() == null) {
            throw new IllegalStateException("Issue must have base path");
        }

        if (width <= 0 || height <= 0) {
            throw new UnsupportedOperationException("Width and height must be more than zero (" + width + ", " + height + ")");
        }

        int imageCacheId = resolveImageCacheId(imagePurpose);
        ImageCache imageCache = resolveImageCache(imagePurpose);

        // has bitmap in memory cache?
        String cacheKey = makeCacheKey(pageOrientation, width, height, imagePurpose);
        // On a hit the listener is called synchronously with isFromMemoryCache true. The reference
        // returned by getBitmapFromMemCache is then released.
        ReferenceCount<TiledBitmap> tiledBitmap = imageCache.getBitmapFromMemCache(cacheKey);
        if (tiledBitmap != null) {
            listener.onRenderImage(pageOrientation, width, height, tiledBitmap, imagePurpose, true);
            tiledBitmap.release();
            imageCache.getStats().log(width, height, null, null, true, null);
        }
        else {
            // does the job already exist?
            for (ImageRenderJob job : mJobs) {
                // Jobs match on the identity of the orientation object and on width and height. A
                // request with another purpose but the same size joins the existing job.
                if (job.pageOrientation == pageOrientation && job.width == width && job.height == height) {
                    // the job already exists, only register for callback if not registered
                    Log.debug("identical job already submitted");
                    // Cleared weak references are skipped; only a live reference equal to this
                    // listener stops a second registration.
                    for (WeakReference<RenderListener> listenerWeakReference : job.listeners) {
                        RenderListener currentRegisteredListener = listenerWeakReference.get();
                        if (currentRegisteredListener != null) {
                            if (currentRegisteredListener == listener) {
                                return;
                            }
                        }
                    }

                    // requested listener not registered, register it
                    job.listeners.add(new WeakReference<RenderListener>(listener));
                    return;
                }
            }

            // not queued or executing, create new job
            if (ImagePurpose.isSizeThumbnail(imagePurpose) && (!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails() == null)) {
                throw new IllegalStateException("Thumbnails must exist");
            }

            ImageRenderJob job = new ImageRenderJob();
            job.pageOrientation = pageOrientation;
            job.width = width;
            job.height = height;
            job.listeners = new ArrayList<WeakReference<RenderListener>>();
            job.listeners.add(new WeakReference<RenderListener>(listener));
            job.imagePurpose = imagePurpose;
            job.cacheKey = cacheKey;
            job.imageCache = imageCache;
            // ImageRenderOperation reads the cache and divider back from this job through its user
            // info.
            job.legacyTileSizeDivider = legacyTileSizeDivider;

            // The job is listed before it starts, so identical requests that arrive later merge
            // into it.
            mJobs.add(job);
            startJob(job);
        }

        if (Log.isDebug()) {
            Log.debug(imageCache.getStats().dumpToString());
        }
    }


    /**
     * Removes this listener and any cleared references from every job. A job left with no
     * listeners has its operation cancelled, is flagged and is dropped from mJobs.
     */
    public void cancelRenderings(RenderListener listener) {
        ArrayList<ImageRenderJob> jobsToBeCancelled = new ArrayList<ImageRenderJob>();
        for (ImageRenderJob job : mJobs) {

            for (int i = 0; i < job.listeners.size(); i++) {
                WeakReference<RenderListener> weakListener = job.listeners.get(i);
                RenderListener currentRegisteredListener = weakListener.get();

                // Removing the NULLs
                if (currentRegisteredListener == null || currentRegisteredListener == listener) {

                    // Removing by object removes this exact reference, because a WeakReference
                    // compares by identity. The decrement keeps the index on the element that
                    // shifted into this slot.
                    job.listeners.remove(weakListener);
                    i--;

                    // Are all the listeners canceled? Then don't do the job
                    if (job.listeners.size() == 0) {
                        jobsToBeCancelled.add(job);
                        job.operation.cancel();
                        // The flag makes any completion callback that still arrives skip delivery.
                        job.isCancelled = true;
                        Log.info("Cancelling job " + job);
                    }
                }
            }
        }

        if (Log.isDebug()) {
            Log.debug("found " + jobsToBeCancelled.size() + " jobs to be cancelled");
        }

        // The cancelled jobs are removed after the loop, so mJobs is not modified while it is
        // being iterated.
        mJobs.removeAll(jobsToBeCancelled);
    }


    /**
     * The job travels as the operation's user info. This is how both the callbacks and
     * ImageRenderOperation find it again.
     */
    private void startJob(ImageRenderJob job) {
        if (Log.isVerbose()) {
            Log.verbose("startJob, width: " + job.width + ", height: " + job.height + ", imagePurpose: " +
                    ImagePurpose.toString(job.imagePurpose) + ", pageIndex: " + job.pageOrientation.getPage().getIndexInIssue());
        }

        ImageRenderOperation operation = new ImageRenderOperation(job.pageOrientation, job.width, job.height, job.imagePurpose);
        operation.setListener(this);
        operation.setUserInfo(job);
        job.operation = operation;
        mRuleEngine.addOperation(operation);
    }


    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        // The result is handled on the constructing thread's handler, where mJobs and the listener
        // lists are also changed by the render path.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final TiledBitmap tiledBitmap = ((TiledBitmap) result);
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();
                ImageCache imageCache = job.imageCache;
                String cacheKey = job.cacheKey;
                ReferenceCount<TiledBitmap> referenceCount = null;
                if (cacheKey != null && imageCache != null) {
                    // The result is cached even for a cancelled job; in that case the cache
                    // reference is released straight away below.
                    referenceCount = imageCache.addBitmapToCache(cacheKey, tiledBitmap);
                }

                // The job is removed before delivery, so a listener that requests the same image
                // again during its callback starts a new lookup.
                mJobs.remove(job);

                if (job.isCancelled) {
                    if (referenceCount != null) {
                        referenceCount.release();
                    }
                    return;
                }

                for (WeakReference<RenderListener> weakReference : job.listeners) {
                    RenderListener listener = weakReference.get();
                    if (listener != null) {
                        listener.onRenderImage(job.pageOrientation, job.width, job.height, referenceCount, job.imagePurpose, false);
                    }
                }
                // The reference is released once, after every listener has been called.
                if (referenceCount != null) {
                    referenceCount.release();
                }
            }
        });
    }


    @Override
    public void operationDidFailWithError(final Operation operation, final Exception error) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageRenderJob job = (ImageRenderJob) operation.getUserInfo();

                mJobs.remove(job);

                if (job.isCancelled) {
                    return;
                }

                for (WeakReference<RenderListener> weakReference : job.listeners) {
                    RenderListener listener = weakReference.get();
                    if (listener != null) {
                        // A failure is delivered as a null bitmap, and nothing is cached.
                        listener.onRenderImage(job.pageOrientation, job.width, job.height, null, job.imagePurpose, false);
                    }
                }
            }
        });
    }


    /**
     * Per-request state shared by the queue, the callbacks and the operation; a job's listeners
     * are weak references, added while the job is pending.
     */
    static class ImageRenderJob {

        PageOrientation pageOrientation;
        int width;
        int height;
        int imagePurpose;

        /**
         * Set only by cancelRenderings, once a job has no listeners left.
         */
        boolean isCancelled;
        String cacheKey;
        Operation operation;
        ImageCache imageCache;
        int legacyTileSizeDivider;
        ArrayList<WeakReference<RenderListener>> listeners;

    }

}
