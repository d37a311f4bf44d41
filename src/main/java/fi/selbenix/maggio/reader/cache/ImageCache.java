package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import fi.selbenix.maggio.reader.rendering.TiledBitmap;

/**
 * Memory cache of rendered pages, bounded in bytes. The cache holds one reference to each entry
 * and gives it back on eviction; the bitmaps are recycled when no holder is left.
 */
public class ImageCache {

    private final LruCache<String, ReferenceCount<TiledBitmap>> mMemoryCache;
    private final Stats mStats = new Stats();

    public ImageCache(int maxSizeBytes) {
        mMemoryCache = new LruCache<String, ReferenceCount<TiledBitmap>>(maxSizeBytes) {
            @Override
            protected int sizeOf(String key, ReferenceCount<TiledBitmap> value) {
                return value.getObject().sizeOf();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ReferenceCount<TiledBitmap> oldValue, ReferenceCount<TiledBitmap> newValue) {
                oldValue.release();
            }
        };
    }

    /**
     * Returns a retained reference, which the caller releases, or null.
     */
    public synchronized ReferenceCount<TiledBitmap> getBitmapFromMemCache(String key) {
        ReferenceCount<TiledBitmap> reference = mMemoryCache.get(key);
        if (reference != null) {
            reference.retain();
        }
        return reference;
    }

    /**
     * Returns a reference retained for the caller, which releases it.
     */
    public synchronized ReferenceCount<TiledBitmap> addBitmapToCache(String key, TiledBitmap tiledBitmap) {
        ReferenceCount<TiledBitmap> reference = new ReferenceCount<TiledBitmap>(tiledBitmap) {
            @Override
            protected void onZeroReferences(TiledBitmap object) {
                for (Bitmap bitmap : object.bitmaps) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        };
        reference.retain();
        mMemoryCache.put(key, reference);
        return reference;
    }

    public synchronized void clear() {
        mMemoryCache.evictAll();
    }

    public Stats getStats() {
        return mStats;
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /**
     * Counts the renders asked of this cache and how many the memory cache answered.
     */
    public class Stats {
        private int mRequests;
        private int mHits;
        private long mPixels;

        public synchronized void log(int width, int height, Long decodeMillis, Long fileSize, boolean isFromMemoryCache, String source) {
            mRequests++;
            if (isFromMemoryCache) {
                mHits++;
            }
            mPixels += (long) width * height;
        }

        public synchronized String dumpToString() {
            return "ImageCache: " + mHits + "/" + mRequests + " from memory, " + mPixels + " pixels, "
                    + mMemoryCache.size() + "/" + mMemoryCache.maxSize() + " bytes held";
        }
    }
}
