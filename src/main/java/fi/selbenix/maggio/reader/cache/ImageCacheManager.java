package fi.selbenix.maggio.reader.cache;

/**
 * Holds the reader's image caches by id, 1 to the count given, each sized as a fraction of the
 * memory the process may use.
 */
public class ImageCacheManager {

    private final ImageCache[] mCaches;

    public ImageCacheManager(int cacheCount) {
        mCaches = new ImageCache[cacheCount];
    }

    public void setUpCache(int id, float memoryFraction) {
        long bytes = (long) (Runtime.getRuntime().maxMemory() * memoryFraction);
        mCaches[id - 1] = new ImageCache((int) Math.min(bytes, Integer.MAX_VALUE));
    }

    public ImageCache getCache(int id) {
        return mCaches[id - 1];
    }

    public void clearAllCaches() {
        for (ImageCache cache : mCaches) {
            if (cache != null) {
                cache.clear();
            }
        }
    }
}
