/*
 * Forwards asset download requests for an article to the feed provider's download coordinator,
 * always marking them prioritized, and holds optional CSS for full HTML content that callers set.
 */
package fi.selbenix.maggio.library.news

class NewsArticleContentProvider(
        private val feedProvider: NewsFeedProvider
) {

    var cssForFullHtmlContent: String? = null

    fun downloadAssetsForArticle(
            article: NewsArticle,
            assetType: NewsArticleAssetType,
            completion: (Boolean) -> Unit
    ) {
        feedProvider.newsFeedAssetsDownloadCoordinator
                .downloadAssetsForArticle(
                        article = article,
                        assetType = assetType,
                        prioritized = true,
                        completion = completion
                )
    }
}
