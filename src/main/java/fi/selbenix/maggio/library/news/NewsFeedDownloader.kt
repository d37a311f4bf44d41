/*
 * Downloads a news feed through a shared download queue, parses it, and hands the result to a
 * listener on a caller-supplied executor, falling back to a cached copy when no fresh feed can be
 * used. At construction the object registers itself as the download's listener and starts loading
 * the cache on the CPU pool. If the cache finishes before any fresh feed arrives, its feed and
 * ETag are reported first. Later downloads send that ETag as If-None-Match. The etag and
 * freshFeedReceived fields are shared by the cache callback and the completion handler under this
 * object's lock.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

public class NewsFeedDownloader(
    private val downloadQueue: IUrlDownloadQueue,
    feedDownload: URLDownload,
    feedCache: NewsFeedCache,
    listener: NewsFeedDownloader.Listener,
    listenerExecutor: Executor
) : URLDownload.Listener() {
    public interface Listener {
        public fun onNewsFeedDownloaded(newsFeed: NewsFeed?)
    }

    private val feedDownload: URLDownload
    private val feedCache: NewsFeedCache
    private val cacheCallbackExecutor: ExecutorService = ExecutorPool.cpuExecutor
    private val listener: NewsFeedDownloader.Listener
    private val listenerExecutor: Executor
    private var etag: String? = null
    /**
     * Set once a downloaded feed parses, so that a slower cache load cannot replace the fresh
     * result or its ETag.
     */
    private var freshFeedReceived: Boolean = false

    init {
        this.feedDownload = feedDownload
        this.feedDownload.setListener(this)
        this.feedCache = feedCache
        this.listener = listener
        this.listenerExecutor = listenerExecutor

        this.feedCache.load(cacheCallbackExecutor, {
            synchronized(this@NewsFeedDownloader) {
                // The cache is used only when it has both an ETag and a feed and no fresh feed
                // came first.
                if (!freshFeedReceived && feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                    etag = feedCache.cachedResponseEtag
                    notifyListener(feedCache.cachedFeed)
                }
            }
        })
    }

    public fun download(prioritized: Boolean) {
        // With no stored ETag the request goes out unconditional.
        if (etag != null) {
            feedDownload.setRequestHeader("If-None-Match", etag)
        }

        if (prioritized) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    public override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
        var feed: NewsFeed? = null
        // Only 200 and 206 are parsed. A failed transfer or any other status, such as 304 after an
        // If-None-Match, reports the cached feed, which may still be null.
        if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
            try {
                val feedXml: String = download.getResponseAsUTF8String()
                feed = NewsFeedParser.parseNewsFeed(feedXml)
                synchronized(this) {
                    etag = download.getEtag()
                    freshFeedReceived = true
                }
                // The cache receives the raw XML along with the parsed feed and the new ETag.
                feedCache.save(feed, feedXml, etag)
            } catch (exception: Exception) {
                Log.error(exception)

                // A read or parse error also falls back to the cached feed, and the stored ETag is
                // left unchanged.
                feed = feedCache.cachedFeed
            }
        } else {
            feed = feedCache.cachedFeed
        }
        notifyListener(feed)
    }

    /**
     * The listener is always called on listenerExecutor, and the feed it receives can be null.
     */
    public fun notifyListener(newsFeed: NewsFeed?) {
        listenerExecutor.execute(Runnable { listener.onNewsFeedDownloaded(newsFeed) })
    }
}
