/*
 * Renders one page orientation into a TiledBitmap as a queued Operation. doOperation either
 * decodes a stored image file, for thumbnails and non-VP9 pages, or asks native code to draw a VP9
 * page. It then wraps the resulting bitmap array in a TiledBitmap sized to the request. The image
 * cache and the legacy tile divider are read from the ImageRenderQueue.ImageRenderJob stored as
 * the operation's user info, so that user info must be set before the operation runs. Every
 * failure comes back as an OperationResults that carries an exception instead of being thrown.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ImageRenderOperation runs the image scaling or vp9 drawing procedure in a background thread.
 *
 */
public class ImageRenderOperation extends Operation {


    /**
     * Source of the page, its file reference and its thumbnails; every model getter below
     * delegates through it.
     */
    private PageOrientation mPageOrientation;
    private int mWidth;
    private int mHeight;
    /**
     * Image purpose flags; ImagePurpose.isSizeThumbnail on this value decides between the
     * thumbnail and full-page paths.
     */
    private int mPurpose;


    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int pagePurpose) {
        super(true);

        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = pagePurpose;
    }


    /**
     * @see Operation#doOperation()
     */
    @Override
    protected OperationResults doOperation() {

        // A thumbnail request always takes the file-decoding path, even when the page itself is
        // stored as VP9.
        boolean isSizeThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);

        try {
            TiledBitmap tiledBitmap = null;
            boolean loadLegacyBitmap = isSizeThumbnail ||
                    (mPageOrientation.getPageFileReference().getType() != PageFileReference.PageFileReferenceType.VP9);

            if (loadLegacyBitmap) {
                Bitmap[] bitmaps = loadBitmap(isSizeThumbnail, getImageCache());
                if (bitmaps != null) {
                    // The legacy divider gives divider × divider tiles, matching the size of the
                    // array that loadBitmap fills.
                    tiledBitmap = new TiledBitmap(bitmaps, mWidth, mHeight, getLegacyTileSizeDivider());
                }
            }
            else {
                Bitmap[] bitmaps = renderVp9Bitmap(mPageOrientation, mWidth, mHeight);
                if (bitmaps != null) {
                    // VP9 output always uses 8 tiles per side, matching the 64-bitmap grid that
                    // MDFPageRenderer.renderTiledPage allocates.
                    tiledBitmap = new TiledBitmap(bitmaps, mWidth, mHeight, 8);
                }
            }

            // A null from either path is reported as a failed result rather than thrown.
            if (tiledBitmap == null) {
                return new OperationResults(new Exception("null bitmap decoded"));
            }

            return new OperationResults(tiledBitmap);

        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            // The cause is only logged; listeners get a generic exception.
            return new OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, so the Exception clause above does not catch it. All
            // image caches are cleared to free memory for later renders.
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", e);
            return new OperationResults(new Exception("Out of memory while rendering bitmap"));
        }
    }


    /**
     * Renders a vp9 image using native code.
     *
     * @return Rendered tiles, null if the rendering failed.
     */
    private static Bitmap[] renderVp9Bitmap(PageOrientation pageOrientation,
                                            int targetWidth, int targetHeight) {

        // The paths in the file reference and the issue are relative to the issue base directory.
        // They are made absolute before they are passed to native code.
        PageFileReference pageFileReference = pageOrientation.getPageFileReference();
        File issueBase = pageOrientation.getPage().getIssue().getIssueBasePath();
        String mdfPath = new File(issueBase, pageFileReference.getMdfPath()).getAbsolutePath();
        String bitmapStorePath = new File(issueBase, pageFileReference.getBitmapStorePath()).getAbsolutePath();
        String textStorePath = new File(issueBase, pageFileReference.getTextStorePath()).getAbsolutePath();

        // falls back to the issue base path when the issue has no common bitmap store
        String commonBitmapStorePath = issueBase.getAbsolutePath();
        if (pageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null) {
            commonBitmapStorePath = new File(issueBase, pageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath();
        }

        return ImageRenderQueue.drawTiledBitmapScaled(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, targetWidth, targetHeight);
    }


    /**
     * Loads bitmap from file.
     *
     * @return Decoded bitmaps, null if the bitmap could not be decoded.
     * @throws IOException on IO error
     */
    private Bitmap[] loadBitmap(boolean hasThumbnails, ImageCache imageCache) throws IOException {
        // With thumbnails this picks a thumbnail file for the target size; otherwise it picks the
        // full page file.
        File resolvedFile = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight, hasThumbnails);
        String filename = resolvedFile.getAbsolutePath();

        // Divider 1 decodes the whole file into slot 0. A larger divider decodes separate regions,
        // one per slot.
        int divider = getLegacyTileSizeDivider();
        int tileCount = divider * divider;
        Bitmap[] bitmaps = new Bitmap[tileCount];

        if (divider == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, at the cost of
            // alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // A null decode aborts the whole load with null, which doOperation turns into a
            // failure result.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(filename, mWidth, mHeight, imageCache, options);
            if (bitmap == null) {
                return null;
            }

            if (!hasThumbnails) {
                // Full page decodes go through ImagePageRenderer, which returns the bitmap
                // unchanged when the target is larger than either source side. Otherwise it scales
                // the bitmap to exactly mWidth × mHeight. Thumbnails are kept as decoded.
                Bitmap scaledBitmap = ImageRenderQueue.drawBitmapScaled(bitmap, mWidth, mHeight, true);
                bitmaps[0] = scaledBitmap;
            }
            else {
                bitmaps[0] = bitmap;
            }
        }

        else {
            // Tile size is the target divided by the divider, rounded up, capped at the canvas
            // maximum. For example, 3000 x 2000 with divider 2 gives 1500 x 1000 tiles unless a
            // cap is lower.
            BitmapTiler tiler = new BitmapTiler(
                    mWidth, mHeight,
                    Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, ((mWidth + divider - 1)/divider)),
                    Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, ((mHeight + divider - 1)/divider))
            );

            // Each tile rectangle is decoded on its own from the file into the slot with the same
            // index, in the order allTiles returns them.
            ArrayList<Rect> tiles = tiler.allTiles();
            for (int i = 0; i < tiles.size(); i++) {
                Rect tile = tiles.get(i);
                Bitmap bitmap = BitmapUtils.decodeBitmapRegionFromFile(filename, tile, imageCache);
                bitmaps[i] = bitmap;
            }
        }

        return bitmaps;
    }


    @Override
    public String getIssueID() {
        return getIssue().getID();
    }


    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }


    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }


    /**
     * The page, issue, index and orientation getters all read from mPageOrientation, so they
     * reflect the model object at call time.
     */
    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }


    @Override
    public Issue.Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }


    /**
     * The cast relies on ImageRenderQueue.startJob having stored an ImageRenderJob as user info;
     * any other user info throws ClassCastException.
     */
    ImageCache getImageCache() {
        ImageRenderQueue.ImageRenderJob imageRenderJob = (ImageRenderQueue.ImageRenderJob)getUserInfo();
        return imageRenderJob.imageCache;
    }


    int getLegacyTileSizeDivider() {
        ImageRenderQueue.ImageRenderJob imageRenderJob = (ImageRenderQueue.ImageRenderJob)getUserInfo();
        return imageRenderJob.legacyTileSizeDivider;
    }


    @Override
    public String toString() {
        // The size text is inserted two characters before the end of Operation's own string, so
        // its closing characters stay last.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.insert(sb.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return sb.toString();
    }


    @Override
    public int getIntraPagePriority() {
        // Every image render reports the same intra-page priority.
        return 0;
    }
}
