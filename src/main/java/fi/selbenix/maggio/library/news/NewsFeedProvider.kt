/*
 * Serves one feed URL: it starts downloads through a downloader built with itself as the listener,
 * then keeps the last feed that arrived. When a download finishes, it deletes article asset
 * directories that no longer belong to that feed on the background executor and informs its update
 * listeners. Front-image and article-asset downloads are passed to the coordinators, and front
 * images depend on a feed having already arrived.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.richiekit.Helpers
import java.io.File
import java.util.concurrent.Executor
import nl.komponents.kovenant.Promise

class NewsFeedProvider(
    private val feedUrl: String,
    val assetDir: FeedAssetDir,
    private val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator,
    val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator,
    private val backgroundExecutor: Executor,
    newsFeedDownloaderFactory:  (NewsFeedDownloader.Listener) -> NewsFeedDownloader

) : NewsFeedDownloader.Listener {

    /**
     * A null download result leaves this unchanged, so listeners then receive the previous feed.
     */
    var lastSuccessfulUpdate: NewsFeed? = null
        private set

    private var updating: Boolean = false

    private val newsFeedUpdateListeners = ArrayList<NewsFeedUpdateListener>()
    private val newsFeedDownloader = newsFeedDownloaderFactory(this)

    /**
     * Ignored while an earlier preload is still waiting for `onNewsFeedDownloaded`; `update` skips
     * this guard and always forces a download.
     */
    fun preload() {
        if (updating) {
            return
        }

        updating = true
        updateContent(false)
    }

    fun update() {
        updateContent(true)
    }

    /**
     * Returns null when no feed has arrived yet or the feed has no articles.
     */
    fun downloadSectionFrontPhotos(forceDownload: Boolean): Promise<Unit, Exception>? {
        return lastSuccessfulUpdate?.let { feed ->
            return feed.articles?.let { articles ->
                return frontImagesDownloadCoordinator.downloadFrontImages(articles, forceDownload)
            }
        }
    }

    fun downloadArticleAssets(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        downloadImages: Boolean
    ): Promise<Unit, Exception> {
        return newsFeedAssetsDownloadCoordinator.downloadArticleAssets(
            article,
            assetType,
            downloadImages
        )
    }

    private fun updateContent(forceDownload: Boolean) {
        newsFeedDownloader.download(forceDownload)
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.add(listener)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }

    private fun postFeedUpdated(feed: NewsFeed?) {
        // Iterating over a copy lets listeners add or remove themselves during the callback.
        for (listener in ArrayList(newsFeedUpdateListeners)) {
            listener.onNewsFeedUpdated(feedUrl, feed)
        }
    }

    override fun onNewsFeedDownloaded(newFeed: NewsFeed?) {
        updating = false

        newFeed?.let {
            lastSuccessfulUpdate = it
        }

        // Uses the kept feed, so the purge also runs after a failed download.
        purgeAssets(lastSuccessfulUpdate?.articles)

        postFeedUpdated(feed = lastSuccessfulUpdate)
    }

    private fun purgeAssets(articles: Array<NewsArticle>?) {
        if (articles == null) {
            return
        }

        backgroundExecutor.execute {
            val validAssetDirs =
                articles.map {
                    File(assetDir.assetDirPathForArticle(it.uuid().toString()))
                }

            // Compares `File` paths, so every entry in the feed base directory that is not an
            // article's asset directory is deleted, except the "feed_cache" and "front_images"
            // entries.
            File(assetDir.feedBaseDir).listFiles()?.forEach { assetDir ->
                if (!validAssetDirs.contains(assetDir)) {
                    if (assetDir.name != "feed_cache" && assetDir.name != "front_images") {
                        Helpers.deleteDirectory(assetDir)
                    }
                }
            }
        }
    }

    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(feedUrl: String, feed: NewsFeed?)
    }
}
