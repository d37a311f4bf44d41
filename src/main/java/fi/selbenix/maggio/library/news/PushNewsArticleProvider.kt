/*
 * Finds the article for a publisher item id, together with its feed configuration, in the current
 * NewsFullArticlesProvider. On a miss it updates every tab's news feed and searches again after
 * each update. The found flag keeps later updates from reporting the article again.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    /**
     * Replaced after every feed update so that lookups see the refreshed feeds.
     */
    internal var newsArticleProvider = NewsFullArticlesProvider(tabConfigurations)

    fun findArticleForPublisherItemId(id: String, callback: (NewsArticle, NewsFeedClientConfiguration) -> Unit) {
        val pair = newsArticleProvider.articleForPublisherItemId(id)
        if (pair != null) {
            callback(pair.first, pair.second)
        } else {
            updateFeeds(id, callback)
        }
    }

    // Updates every tab's news feed and retries the lookup after each update; only the first match is reported.
    private fun updateFeeds(id: String, callback: (NewsArticle, NewsFeedClientConfiguration) -> Unit) {
        var found = false
        val urls = tabConfigurations
            .mapNotNull { it.newsFeedConfig?.url }

        urls
            .mapNotNull {
                // A null factory or no feed URLs leaves no providers, so the callback is never
                // invoked.
                newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)
            }
            .forEach { newsFeedProvider ->
                newsFeedProvider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        // Removing itself first makes each listener handle only one update, even
                        // after a match.
                        newsFeedProvider.removeListener(this)
                        if (found) {
                            return
                        }

                        newsArticleProvider = NewsFullArticlesProvider(tabConfigurations)
                        val pair = newsArticleProvider.articleForPublisherItemId(id)
                        if (pair != null) {
                            callback(pair.first, pair.second)
                            found = true
                        }
                    }
                })
                // The listener is registered before the update starts, so the update's
                // notification can reach it.
                newsFeedProvider.update()
            }
    }
}
