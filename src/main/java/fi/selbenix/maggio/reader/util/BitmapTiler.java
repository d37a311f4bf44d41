/*
 * Splits a bitmap area into a row-major sequence of tile rectangles, clipping the tiles on the
 * right and bottom edges to the bitmap size. nextTile advances a cursor held in the four edge
 * fields and overwrites one shared Rect. allTiles drains that cursor into copies. The cursor only
 * moves forward, so once it is exhausted neither method yields any more tiles.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import fi.selbenix.richiekit.Log;

import java.util.ArrayList;

public class BitmapTiler {

    private int mBitmapWidth;
    private int mBitmapHeight;

    private int mTileWidth;
    private int mTileHeight;

    private int mLeft;
    private int mRight;
    private int mTop;
    private int mBottom;

    /**
     * Each nextTile call overwrites this rect, so a caller that keeps a tile must copy it.
     */
    private Rect mRect = new Rect();

    public BitmapTiler(int bitmapWidth, int bitmapHeight, int tileWidth, int tileHeight) {
        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;

        mTop = 0;
        // The first row's bottom is set here, and mRight starts at 0, so the first tile begins at
        // column 0.
        mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);

        if (mTileWidth <= 0 || mTileHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with tile size: " + mTileWidth + "x" + mTileHeight);
        }
        if (mBitmapWidth <= 0 || mBitmapHeight <= 0) {
            throw new IllegalArgumentException("cannot create tiles with bitmap size: " + mBitmapWidth + "x" + mBitmapHeight);
        }
    }

    public Rect nextTile() {
        // Iteration ends once the last tile reached the bottom-right corner.
        if (mRight == mBitmapWidth && mBottom == mBitmapHeight) {
            return null;
        } else {
            // At the end of a row the cursor wraps to column 0 and moves down one tile height. For
            // example, a 250x150 bitmap with 100x100 tiles yields (0,0,100,100), (100,0,200,100),
            // (200,0,250,100), (0,100,100,150), (100,100,200,150) and (200,100,250,150).
            if (mRight == mBitmapWidth) {
                mRight = 0;
                mTop = mTop + mTileHeight;
                mBottom = Math.min(mTop + mTileHeight, mBitmapHeight);
            }

            mLeft = mRight;
            mRight = Math.min(mLeft + mTileWidth, mBitmapWidth);

            mRect.top = mTop;
            mRect.bottom = mBottom;
            mRect.left = mLeft;
            mRect.right = mRight;
            return mRect;
        }
    }

    public ArrayList<Rect> allTiles() {
        ArrayList<Rect> ret = new ArrayList<Rect>();
        for (; ; ) {
            Rect rect = nextTile();
            if (rect == null) {
                break;
            }
            Log.debug("adding new tile, now: " + ret.size() + " size: " + mBitmapWidth + "x" + mBitmapHeight + ", rect: " + rect + ", tile size: " + mTileWidth + "x" + mTileHeight);
            // The tile is copied because nextTile returns the same Rect instance every time.
            ret.add(new Rect(rect));
        }
        return ret;
    }

}
