/*
 * Builds a download manifest of sized, cropped front-image URLs for a batch of articles. It then
 * fetches them into the feed's folder in the image store and reports each finished file to the
 * store, so that waiting loaders can show it. The work runs on the CPU pool. The returned promise
 * resolves when the manifest completes, or at once when nothing needs fetching, and rejects on
 * failure. After the download starts, the store is asked to purge the feed's images with respect
 * to the current article set.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.getScaledCoverUrl
import fi.selbenix.maggio.library.ui.ScaledImageMode
import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.Mutable
import java.util.concurrent.ExecutorService
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

public class NewsFeedFrontImagesDownloader(
    private val feedUrl: String,
    private val imagesStore: NewsFeedFrontImagesStore,
    private val fetch: Fetch,
    private val imagePathProvider: (String) -> String
) {

    /**
     * Prefix for the hash-based identifier given to each manifest file.
     */
    private val forthFrontImagesUrlHashPrefix: String = "urlhash-"
    private val backgroundExecutor: ExecutorService = ExecutorPool.cpuExecutor

    public fun downloadImages(articles: Array<NewsArticle>, prioritized: Boolean,
        imageSizeProvider: (NewsArticle) -> IntSize): Promise<Unit, Exception> {

        val fulfillFrontImagesDownload: Deferred<Unit, Exception> = deferred()
        val downloadImages = Runnable {

            val manifest: Manifest = manifestFromArticles(articles, imageSizeProvider)

            // An empty manifest resolves at once without calling fetch.
            if (!manifest.files.isEmpty()) {
                fetch.startDownloadingManifest(manifest, imagesStore.feedPath(feedUrl),
                    object : Download.DownloadDelegate {
                        override fun onDownloadSuccess(download: Download) {
                            fulfillFrontImagesDownload.resolve(Unit)
                        }

                        override fun onDownloadFail(download: Download, e: Exception?) {
                            // A null error is replaced with a generic exception, so the promise
                            // always rejects with a non-null value.
                            fulfillFrontImagesDownload.reject(e?:Exception("Could not download section front images"))
                        }

                        override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                            // Converts the fetch-relative path into the store's path before
                            // notifying listeners such as NewsFeedFrontImageLoader.
                            val imagePath = imagesStore.imagePathFromStoredPath(fileRelativePath)
                            imagesStore.newImageAvailable(imagePath)
                        }

                        override fun onDownloadProgress(download: Download, downloaded: Long, total: Long) { }
                    },
                    prioritized)
            } else {
                fulfillFrontImagesDownload.resolve(Unit)
            }

            // The purge runs right after the fetch starts, not after it completes, and it runs in
            // both branches.
            imagesStore.purgeImagesFromFeed(feedUrl, articles)
        }

        backgroundExecutor.execute(downloadImages)

        // The promise is returned before the background work has started.
        return fulfillFrontImagesDownload.promise
    }

    private fun manifestFromArticles(articles: Array<NewsArticle>, sizeProvider: (NewsArticle) -> IntSize): Manifest {
        var manifestFiles = ArrayList<ManifestFile>()

        for (article in articles) {
            val headlineUrl: String? = article.headlineImageUrl
            // Articles without a headline image URL are left out of the manifest.
            if (headlineUrl == null || headlineUrl!!.isEmpty()) {
                continue
            }

            var size: IntSize = sizeProvider(article)
            // A size with a zero dimension is skipped.
            if (size.width == 0 || size.height == 0) {
                continue
            }

            val existingImageSize: Mutable<IntSize> = Mutable()
            val path: String = imagePathProvider(article.uuid().toString())
            // When the store reports an existing image for this path and size, the size it writes
            // into existingImageSize replaces the requested one. Both the URL and the file name
            // are then built from that size.
            if (imagesStore.imageAvailableForSize(path, size, existingImageSize)) {
                size = existingImageSize.`object`
            }

            val imageUrlWithSize: String = getScaledCoverUrl(headlineUrl,
                size, ScaledImageMode.CROP)
            // The store adds the size to the article's uuid to form the file name, so the name
            // depends on the final size as well as on the article.
            val fileName = imagesStore.appendSizeInformationToFileName(article.uuid().toString(), size)

            val file: ManifestFile = ManifestFile(imageUrlWithSize, fileName,
                forthFrontImagesUrlHashPrefix + Helpers.sha256Hash(imageUrlWithSize), -1, 0)
            manifestFiles.add(file)
        }

        return Manifest(manifestFiles)
    }
}
