/*
 * Downloads the assets of registered news feeds ahead of use, one task at a time across all feeds.
 * addFeed subscribes to a feed provider. Each update from a provider rebuilds that feed's
 * manifest, a first-in-first-out list of download tasks, and then tries to start the next task.
 * startNextCacheTask takes the first task of the first non-empty manifest in queue order. Each
 * task's completion callback clears isExecutingTask and starts the next task, so the chain drives
 * itself until the queues are empty or shouldCache turns false.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.NetworkStateProvider
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi

/**
 * Manages preloading of all news feed assets.
 */
class NewsOfflineCacher (
        private val networkStateProvider: () -> NetworkStateProvider,
        private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode
) : NewsFeedProvider.NewsFeedUpdateListener {

    /**
     * Providers by feed URL. A manifest is built only for URLs registered here through addFeed.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProvider>()
    /**
     * Insertion-ordered, so earlier feeds drain first. Putting a new manifest under an existing
     * URL keeps that URL's place in the order.
     */
    private val feedQueue = LinkedHashMap<String, NewsOfflineCacheManifest>()
    /**
     * True from a task's start until its completion callback runs, which keeps more than one
     * download from running at once.
     */
    internal var isExecutingTask = false

    class NewsOfflineCacheManifest (
            val feed: NewsFeed
    ) {
        private val tasks: MutableList<NewsOfflineCacheTask> = mutableListOf()

        fun pushTask(task: NewsOfflineCacheTask) {
            tasks.add(task)
        }

        val isEmpty: Boolean
            get() {
                return tasks.isEmpty()
            }

        /**
         * Tasks come out in the order they were pushed. Callers must check isEmpty first, because
         * first() throws on an empty list.
         */
        fun popTask(): NewsOfflineCacheTask {
            val task = tasks.first()
            tasks.removeAt(0)
            return task
        }
    }

    class NewsOfflineCacheTask (
            private val task: () -> Unit
    ) {
        fun start() {
            task()
        }
    }

    /**
     * Add news feed to the queue.
     *
     * @param url URL of the feed
     * @param feedProvider Providing the current feed state
     */
    fun addFeed(url: String, feedProvider: NewsFeedProvider) {
        // Nothing is queued here. The manifest is built when the provider reports an update.
        newsFeedProviders[url] = feedProvider
        feedProvider.addListener(this)
    }

//  NewsFeedProvider.NewsFeedUpdateListener //

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // The next task is tried even when the manifest was unchanged, which also restarts a queue
        // that paused while shouldCache was false.
        createCacheManifest(url, feed)
        startNextCacheTask()
    }

    private fun createCacheManifest(url: String, newFeed: NewsFeed?) {
        val currentFeed = feedQueue[url]
        // An identical feed keeps its manifest, so tasks already popped are not queued again.
        if (currentFeed != null && currentFeed.feed == newFeed) {
            return
        }

        // A null feed drops the URL's pending tasks, but a task that is already running still
        // finishes.
        if (newFeed == null) {
            feedQueue.remove(url)
            return
        }

        // Updates for a URL never passed to addFeed are ignored.
        val feedProvider = newsFeedProviders[url] ?: return
        val manifest = NewsOfflineCacheManifest(newFeed)

        // Replacing the manifest discards the old feed's remaining tasks.
        feedQueue[url] = manifest

        // Download section photos
        manifest.apply {
            pushTask(createTask {
                feedProvider.downloadSectionFrontPhotos(forceDownload = false).guarantee(it)
            })
        }

        // Download article assets in all articles
        newFeed.articles?.forEach { article ->
            manifest.apply {
                pushTask(createTask {
                    feedProvider.downloadArticleAssets(article, NewsArticleAssetType.ASSETS, downloadImages = false).guarantee(it)
                })
            }
            manifest.apply {
                pushTask(createTask {
                    feedProvider.downloadArticleAssets(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, downloadImages = false).guarantee(it)
                })
            }
            manifest.apply {
                pushTask(createTask {
                    feedProvider.downloadArticleAssets(article, NewsArticleAssetType.GALLERY_PHOTOS, downloadImages = false).guarantee(it)
                })
            }
        }
    }

    internal fun startNextCacheTask() {
        // This is checked at every step, so switching to NEVER, or losing Wi-Fi in WIFI mode,
        // stops the chain after the running task.
        if (!shouldCache || isExecutingTask) {
            return
        }

        for (entry in feedQueue) {
            val manifest = entry.value
            if (!manifest.isEmpty) {
                val task = manifest.popTask()
                task.start()
                return
            }
        }
    }

    /**
     * Runs the completion on the UI thread once the promise resolves or fails, or at once when the
     * provider returned no promise, so a null never stalls the chain.
     */
    internal fun Promise<Unit, Exception>?.guarantee(compltion: () -> Unit) {
        if (this != null) {
            this.alwaysUi {
                compltion()
            }
        }
        else {
            compltion()
        }
    }

    /**
     * Wraps the download so that the flag is set before it starts and is cleared by its callback
     * before the next task starts.
     */
    private fun createTask(task: (() -> Unit) -> Unit): NewsOfflineCacheTask {
        return NewsOfflineCacheTask {
            assert(isExecutingTask == false)

            isExecutingTask = true
            task {
                assert(isExecutingTask == true)
                isExecutingTask = false
                startNextCacheTask()
            }
        }
    }

    /**
     * Read on every call, so changes to the mode or the network apply to the next task.
     */
    private val shouldCache: Boolean
        get() {
            val offlineDownloadMode = offlineDownloadModeProvider()
            return when (offlineDownloadMode) {
                NewsOfflineDownloadMode.NEVER -> false
                NewsOfflineDownloadMode.WIFI -> networkStateProvider().isWifiAvailable
                NewsOfflineDownloadMode.ALWAYS -> true
            }
        }
}
