/*
 * Gathers the articles of the feeds attached to the given tabs into one flat article list and a
 * table-of-contents list. It also maps an article back to its feed, tab, content provider and
 * asset directory. The constructor records each tab's feed URL and copies that feed's last
 * successful update from the provider factory. Every later lookup reads that copy, and `articles`
 * and `sections` are built on first access and then cached. Most UUID lookups throw
 * IllegalStateException when no loaded feed holds the article.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.createDefaultSectionsFromItems
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import java.util.UUID

class NewsFullArticlesProvider(
    activeTabs: Array<TabConfiguration>,
    private val excludeArticlePolicy: (NewsArticle) -> Boolean = { false },
) {
    private var currentFeeds: HashMap<String, NewsFeed>
    private var tabConfigurationsLookup: HashMap<String, TabConfiguration>
    private var activeFeedUrls: List<String>

    init {
        currentFeeds = HashMap()
        tabConfigurationsLookup = HashMap()
        // Tabs without a feed config are skipped. Tab order becomes feed order for every later
        // ordered walk.
        activeFeedUrls =
            activeTabs.mapNotNull { config ->
                config.newsFeedConfig?.let { newsFeedConfig ->
                    tabConfigurationsLookup[newsFeedConfig.url] = config
                    newsFeedConfig.url
                }
            }

        activeFeedUrls.forEach { currentUrl ->
            val provider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(currentUrl)
            provider?.lastSuccessfulUpdate?.let {
                currentFeeds[currentUrl] = it
            }
        }
    }

    private fun injectNewsFeedAccessConfig(
        articles: Array<NewsArticle>,
        newsFeedAccessConfig: NewsFeedAccessConfig,
    ) {
        articles.forEach {
            it.newsFeedAccessConfig = newsFeedAccessConfig
        }
    }

    fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider? {
        // A null result means no provider could be obtained. An article that is in no feed makes
        // feedProviderForArticle throw instead.
        val provider = feedProviderForArticle(articleUuid) ?: return null
        return NewsArticleContentProvider(provider).apply {
            // This searches the feeds by UUID a second time. A feed without a configuration leaves
            // the CSS null.
            cssForFullHtmlContent = feedForArticle(articleUuid).configuration?.cssForFullHtmlContent
        }
    }

    fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir? {
        return feedProviderForArticle(articleUuid)?.assetDir
    }

    // Feeds are matched in tab order on analytics_id. A match whose tab lacks a feed config moves
    // the search on to the next feed.
    fun articleForPublisherItemId(id: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (feedUrl in activeFeedUrls) {
            val articles = currentFeeds[feedUrl]?.articles ?: continue
            val article = articles.firstOrNull { it.analytics_id == id }
            if (article != null) {
                val newsFeedConfig = tabConfigurationsLookup[feedUrl]?.newsFeedConfig ?: continue
                return article to newsFeedConfig
            }
        }
        return null
    }

    fun articleForUuid(uuid: UUID): NewsArticle? {
        return firstArticleMatching { it.uuid() == uuid }
    }

    // This throws IllegalStateException when the article is in no loaded feed.
    fun tabIdForArticle(article: NewsArticle): String? {
        return tabConfigurationsLookup[feedUrlForArticle(article.uuid())]?.identifier
    }

    // Each feed's articles get their access config before the exclusion filter runs, so excluded
    // articles are tagged too; freeFullArticleAccess defaults to false. For example, feeds of 3
    // and 2 articles with one excluded give 4.
    val articles: List<NewsArticle> by lazy {
        activeFeedUrls.map { currentUrl ->
            val configuration = tabConfigurationsLookup[currentUrl]
            val newsFeed =
                currentFeeds[currentUrl]?.articles
                    ?: emptyArray()

            injectNewsFeedAccessConfig(
                newsFeed, NewsFeedAccessConfig(configuration?.newsFeedConfig?.freeFullArticleAccess ?: false),
            )
            newsFeed
        }.flatMap { articles ->
            articles.toList()
        }.filter { article ->
            !excludeArticlePolicy(article)
        }
    }

    // This walks HashMap key order, not tab order. It returns null as soon as any visited URL
    // yields no provider, even before the feed that holds the article is reached.
    private fun feedProviderForArticle(uuid: UUID): NewsFeedProvider? {
        currentFeeds.keys.forEach {
            val newsFeedProvider =
                NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it) ?: return null
            if (currentFeeds[it]?.articles?.any { uuid == it.uuid() } == true) {
                return newsFeedProvider
            }
        }
        throw IllegalStateException("article not found")
    }

    private fun feedForArticle(uuid: UUID): NewsFeed {
        return (currentFeeds[feedUrlForArticle(uuid)] ?: throw IllegalStateException("article not found"))
    }

    // Keys come in HashMap order, so if a UUID is in two feeds, which URL is returned is not
    // fixed.
    private fun feedUrlForArticle(uuid: UUID): String {
        currentFeeds.keys.forEach {
            if (currentFeeds[it]?.articles?.any { uuid == it.uuid() } == true) {
                return it
            }
        }
        throw IllegalStateException("article not found")
    }

    // The search runs in tab order and skips feeds that have no loaded update.
    private fun firstArticleMatching(function: (NewsArticle) -> Boolean): NewsArticle? {
        activeFeedUrls.forEach { currentUrl ->
            val articles =
                currentFeeds[currentUrl]?.articles ?: return@forEach
            val match = articles.firstOrNull { article -> function(article) }
            if (match != null) {
                return match
            }
        }
        return null
    }

    // Level 0 marks a feed, named after its tab, and level 1 marks a titled section inside it. For
    // example, feed A with sections of 2 and 3 articles, then feed B with one section of 4, gives
    // A→1, A's sections→1 and 3, B→6.
    val sections: List<TocViewEntry> by lazy {
        val sections = mutableListOf<TocViewEntry>()

        // Running count of articles across all feeds; entries point to the 1-based position of their first article
        var index = 0
        activeFeedUrls.forEach { currentUrl ->
            val articlesForFeed: List<NewsArticle>? =
                currentFeeds[currentUrl]?.articles?.toList()?.filter { article -> !excludeArticlePolicy(article) }
            // The sections are made from the filtered list, so their sizes count only the articles
            // that are kept.
            val sectionsForFeed = articlesForFeed.createDefaultSectionsFromItems() ?: emptyList()

            // A feed with nothing left after exclusion gets no level-0 entry.
            if (articlesForFeed == null || articlesForFeed.isEmpty()) {
                index += articlesForFeed?.size ?: 0
                return@forEach
            }

            val configuration = tabConfigurationsLookup[currentUrl]
            sections.add(
                TocViewEntry(
                    configuration?.name ?: "",
                    0,
                    index + 1,
                ),
            )

            sectionsForFeed.forEach { section ->
                if (section.title.isNotEmpty()) {
                    sections.add(
                        TocViewEntry(
                            section.title,
                            1,
                            index + 1,
                        ),
                    )
                }
                index += section.articles.size
            }
        }

        sections
    }
}
