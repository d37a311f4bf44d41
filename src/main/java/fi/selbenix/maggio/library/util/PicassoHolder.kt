/*
 * Holds two process-wide Picasso instances, a general one and one for the photo gallery, built
 * once by configure. Both start from the caller's OkHttpClient but each gets its own disk cache
 * and its own in-memory LRU cache. Both share one NetworkStateProvider and the caller's
 * NetworkMetrics through PicassoOkHttpDownloader. configure must run before either accessor, which
 * throws until then.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import okhttp3.OkHttpClient
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.interfaces.NetworkMetrics

object PicassoHolder {

    private var picasso: Picasso? = null
    private var photoGalleryPicasso: Picasso? = null

    @JvmStatic
    fun configure(context: Context, httpClient: OkHttpClient, networkMetrics: NetworkMetrics) {
        // Only the first call builds anything. Later calls log a warning and keep the existing
        // instances, even if a different context or client is passed.
        if (picasso != null) {
            Log.warn("Already configured.")
            return
        }

        val networkStateProvider = NetworkStateProvider(context)

        // newBuilder keeps the caller's client settings but attaches a separate disk cache, so the
        // two image caches do not mix.
        val normalClient = httpClient.newBuilder()
                .cache(PicassoOkHttpDownloader.createDefaultCache(context))
                .build()
        picasso = Picasso.Builder(context)
                .downloader(PicassoOkHttpDownloader(normalClient, networkMetrics, networkStateProvider))
                .memoryCache(LruCache(15 * 1024 * 1024))
                .build()

        val photoGalleryClient = httpClient.newBuilder()
                .cache(PicassoOkHttpDownloader.createCache(context, "photo-gallery-picasso-cache"))
                .build()
        photoGalleryPicasso = Picasso.Builder(context)
                .downloader(PicassoOkHttpDownloader(photoGalleryClient, networkMetrics, networkStateProvider))
                .memoryCache(LruCache(15 * 1024 * 1024))
                .build()
    }

    /**
     * Throws IllegalStateException until configure has run.
     */
    @JvmStatic @Synchronized fun picasso(): Picasso = this.picasso ?: throw IllegalStateException("Class not configured")
    @JvmStatic @Synchronized fun photoGalleryPicasso(): Picasso = this.photoGalleryPicasso ?: throw IllegalStateException("Class not configured")
}
