/*
 * Keeps the last news feed and its etag in memory and in a JSON file of two string entries, doing
 * all file work on the fs executor. Load reads the file, restores the etag and re-parses the
 * stored response text into a feed, then always runs completion on the caller's executor. Save
 * updates memory at once and queues the file write.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log
import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(private val cacheFilePath: String,
                    private val fsExecutor: Executor) {
    /**
     * Written by save on the caller's thread and by load on the fs executor; null until either one
     * succeeds.
     */
    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    private val RESPONSE_KEY = "response_key"
    private val ETAG_KEY = "etag_key"

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            val cacheFile = File(cacheFilePath)
            // When the loader returns null, nothing is parsed, both cached fields keep their
            // values, and completion still runs.
            Helpers.loadStringFromDisk(cacheFile)?.let { feedCacheJSON ->
                try {
                    val feedCacheDict = Gson().fromJson(feedCacheJSON, java.util.HashMap::class.java) as HashMap<String, String>
                    this.cachedResponseEtag = feedCacheDict[ETAG_KEY]
                    val feedJSON = feedCacheDict[RESPONSE_KEY]
                    // The etag is assigned before parsing, so if parsing throws, the new etag
                    // stays while cachedFeed keeps its old value.
                    cachedFeed = NewsFeedParser.parseNewsFeed(feedJSON)
                } catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }
            callbackExecutor.execute {
                completion()
            }
        }
    }

    fun save(feed: NewsFeed, responseString: String, etag: String?) {
        // Memory changes before the queued write, so readers see the new feed even while the file
        // is still being written.
        this.cachedFeed = feed
        this.cachedResponseEtag = etag
        fsExecutor.execute {
            // The raw response string is stored rather than the parsed feed, which is why load
            // rebuilds the feed through NewsFeedParser.
            val feedCacheDict = mapOf(
                    RESPONSE_KEY to responseString,
                    ETAG_KEY to (etag))
            val feedCacheJSON = Gson().toJson(feedCacheDict, HashMap::class.java)
            //write feed cache to a file
            val cacheFile = File(cacheFilePath).apply {
                parentFile.mkdirs()
            }
            if (!Helpers.saveStringToDisk(cacheFile, feedCacheJSON)) {
                Log.debug("Error saving feed cache file")
            }
        }
    }
}
