/*
 * Holds the latest feed for each URL in memory, and setting a URL again replaces it.
 */
package fi.selbenix.maggio.library.news

object NewsResponseStore {

    private val responses = HashMap<String, NewsFeed>()

    fun setResponse(url: String, feed: NewsFeed) {
        responses[url] = feed
    }

    fun getResponse(url: String): NewsFeed? {
        return responses[url]
    }
}
