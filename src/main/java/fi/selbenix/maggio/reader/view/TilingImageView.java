/*
 * Image view that draws higher-resolution bitmap tiles over its normal image. Each tile's
 * rectangle is scaled from full-size image coordinates to the view's current size. Callers set the
 * full size, add tiles and set the visible rectangle, and onDraw then draws only the tiles that
 * intersect that rectangle. Tiles can be turned off without being discarded, and adding a tile
 * turns them back on.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class TilingImageView extends AppCompatImageView {

    /**
     * Pairs a bitmap with the rectangle it covers, in full-size image coordinates.
     */
    static class Tile {
        private Rect rect;
        private Bitmap bitmap;

        private Tile() {
        }
    }

    /**
     * Scratch rect reused for every tile in onDraw, so drawing allocates nothing.
     */
    private final Rect mReusableRect = new Rect();

    private int mFullSizeHeight;
    private int mFullSizeWidth;

    private ArrayList<Tile> mTiles;

    private Paint mPaint;

    private Rect mViewRect = new Rect();
    private boolean mTilesEnabled = true;
    /**
     * Visible area in view coordinates. It is empty until setVisibleRect is called, so no tile
     * intersects it and none is drawn before then.
     */
    private final Rect mVisibleRect = new Rect();

    public TilingImageView(final Context context) {
        super(context);
        init();
    }

    public TilingImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TilingImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        // Filtering smooths tile bitmaps that are scaled into their target rect.
        mPaint.setFilterBitmap(true);
    }

    public void addTile(Rect rect, Bitmap bitmap) {
        Log.debug("adding tile, rect: " + rect);

        // Adding a tile re-enables tiles but does not invalidate, so it appears on the next draw.
        mTilesEnabled = true;
        if (mTiles == null) {
            mTiles = new ArrayList<Tile>();
        }

        Tile tile = new Tile();
        tile.bitmap = bitmap;
        // The rect is stored by reference, so a caller must not reuse it for another tile.
        tile.rect = rect;
        mTiles.add(tile);
    }

    public void clearTiles(boolean invalidate) {
        // The view is invalidated only if tiles were actually removed and the caller asked for it.
        if (mTiles != null && !mTiles.isEmpty()) {
            mTiles.clear();
            if (invalidate) {
                invalidate();
            }
        }
    }

    public void setTilesEnabled(boolean enabled) {
        // A redraw is requested only when the value actually changes.
        if (enabled != mTilesEnabled) {
            mTilesEnabled = enabled;
            invalidate();
        }
    }

    public boolean isTilesEnabled() {
        return mTilesEnabled;
    }

    /**
     * These are the dimensions tile rects are measured in, and they set the scale used in
     * sourceToViewRect. Setting them does not trigger a redraw.
     */
    public void setFullSize(int fullSizeWidth, int fullSizeHeight) {
        mFullSizeWidth = fullSizeWidth;
        mFullSizeHeight = fullSizeHeight;
    }

    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base image is drawn first so the tiles cover it.
        super.onDraw(canvas);

        if (!mTilesEnabled || mTiles == null || mTiles.isEmpty()) {
            return;
        }

        int visibleTileCount = 0;
        for (Tile tile : mTiles) {
            Rect tileRect = sourceToViewRect(tile.rect, mReusableRect);
            if (tileRect.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right, mVisibleRect.bottom)) {
                // A null source rect stretches the whole tile bitmap into the scaled rect.
                canvas.drawBitmap(tile.bitmap, null, tileRect, mPaint);
                visibleTileCount++;
            }
        }

        if (Log.isVerbose()) {
            Log.verbose("visible tile count: " + visibleTileCount);
        }
    }

    private Rect sourceToViewRect(Rect tileRect, Rect rect) {
        // A 2000x3000 full image in a 500x750 view scales by 0.25, so tile (1000,0,2000,1000) maps
        // to (250,0,500,250).
        float widthScale = (float) getWidth() / (float) mFullSizeWidth;
        float heightScale = (float) getHeight() / (float) mFullSizeHeight;
        int left = tileRect.left;
        int top = tileRect.top;
        int right = tileRect.right;
        int bottom = tileRect.bottom;

        rect.left = (int)(widthScale * left);
        rect.top = (int)(heightScale * top);
        rect.bottom = (int)(heightScale * bottom);
        rect.right = (int)(widthScale * right);
        return rect;
    }

}
