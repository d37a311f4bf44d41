/*
 * Builds download manifests for a news article's files and fetches them into a directory through
 * the fetch library. The companion turns an article plus an asset type into a Manifest. An
 * instance downloads one such manifest into assetDir and reports the outcome once as a Boolean
 * callback. Downloads are started from a shared CPU executor, so the callback may arrive on a
 * thread other than the caller's.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.maggio.library.ui.getScaledCoverUrl
import fi.selbenix.maggio.library.ui.ScaledImageMode
import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize
import java.util.concurrent.ExecutorService

class NewsArticleAssetProvider(private val manifest: Manifest, private val assetDir: String, private val fetch: Fetch) {

    private val backgroundExecutor: ExecutorService = ExecutorPool.cpuExecutor

    /**
     * An empty manifest, such as one built for an unhandled asset type, reports success at once on
     * the caller's thread without using the executor.
     */
    fun fetchAssets(prioritized: Boolean, callback: (Boolean) -> Unit) {
        if (manifest.files.isEmpty()) {
            return callback(true)
        }
        fetchAssetsForNonEmptyManifest(prioritized, callback)
    }

    private fun fetchAssetsForNonEmptyManifest(prioritized: Boolean, callback: (Boolean) -> Unit) {
        // Starting the download is queued on the executor, so fetchAssets returns before any
        // download work begins.
        backgroundExecutor.execute {
            fetch.startDownloadingManifest(manifest, assetDir, object : Download.DownloadDelegate {
                override fun onDownloadSuccess(download: Download) {
                    callback(true)
                }

                // Any download failure becomes false, and the exception is not passed on.
                override fun onDownloadFail(download: Download, e: Exception) {
                    callback(false)
                }

                override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {
                }

                override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                }
            }, prioritized)
        }
    }

    companion object {
        private const val URL_HASH_PREFIX = "urlhash-"

        fun manifestFromArticle(article: NewsArticle, assetType: NewsArticleAssetType, screenSize: IntSize): Manifest {
            val manifestFiles = mutableListOf<ManifestFile>()
            // Each asset type selects its own set of files: non-image assets, or gallery photos
            // split by whether the HTML needs them.
            when (assetType) {
                NewsArticleAssetType.ASSETS -> manifestFiles.addAll(nonImageFiles(article))
                NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> manifestFiles.addAll(imageFiles(article, screenSize, true))
                NewsArticleAssetType.GALLERY_PHOTOS -> manifestFiles.addAll(imageFiles(article, screenSize, false))
                else -> {}
            }
            return Manifest(manifestFiles)
        }

        private fun nonImageFiles(article: NewsArticle): List<ManifestFile> {
            val manifestFiles = mutableListOf<ManifestFile>()

            // A null asset list yields an empty list.
            article.assets?.forEach { asset ->
                manifestFiles.add(ManifestFile(asset.url, asset.localName, URL_HASH_PREFIX + Helpers.sha256Hash(asset.url), -1, 0))
            }

            return manifestFiles
        }

        private fun imageFiles(article: NewsArticle, screenSize: IntSize, isRequiredByHtml: Boolean): List<ManifestFile> {
            val manifestFiles = mutableListOf<ManifestFile>()

            article.photoGalleries?.forEach { newsPhotos ->
                newsPhotos.forEach { newsPhoto ->
                    if (newsPhoto.localName != null && newsPhoto.requiredByHtml == isRequiredByHtml) {
                        // The request URL is scaled to the screen and given a fixed quality, but
                        // the key below hashes the unscaled URL.
                        val photoUrl = getScaledCoverUrl(newsPhoto.url, screenSize, ScaledImageMode.FIT) + "&quality=75"
                        manifestFiles.add(ManifestFile(photoUrl, newsPhoto.localName, URL_HASH_PREFIX + Helpers.sha256Hash(newsPhoto.url), -1, 0))
                    }
                }
            }

            return manifestFiles
        }
    }
}
