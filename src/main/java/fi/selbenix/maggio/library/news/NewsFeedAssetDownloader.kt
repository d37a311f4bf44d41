/*
 * Schedules asset downloads for news articles: each request runs on the background executor, gets
 * a provider from the factory for its article and asset type, and reports the result through the
 * main-thread executor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.NewsArticleAssetType.ASSETS
import fi.selbenix.maggio.library.news.NewsArticleAssetType.GALLERY_PHOTOS
import fi.selbenix.maggio.library.news.NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

class NewsFeedAssetDownloader(
        private val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider,
        private var backgroundExecutor: Executor,
        private val mainThreadExecutor: Executor) {

    fun downloadAllAssets(articles: Array<NewsArticle>?) {
        if (articles == null) {
            return
        }

        // Requests go out in three passes, so every ASSETS task is submitted before any
        // PHOTOS_REQUIRED_BY_HTML task, and those before any GALLERY_PHOTOS task; no completion is
        // passed.
        for (article in articles) {
            fetchAssetsForArticle(article, ASSETS, false, null)
        }

        for (article in articles) {
            fetchAssetsForArticle(article, PHOTOS_REQUIRED_BY_HTML, false, null)
        }

        for (article in articles) {
            fetchAssetsForArticle(article, GALLERY_PHOTOS, false, null)
        }
    }

    fun fetchAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, prioritized: Boolean, completion: ((Boolean) -> Unit)?) {
        backgroundExecutor.execute {
            // An article with nothing to download counts as success: true is posted to the main
            // thread and no provider is built.
            if (!article.hasDownloadableAssets()) {
                mainThreadExecutor.execute {
                    completion?.invoke(true)
                }
                return@execute
            }

            val assetProvider = assetProviderFactory.invoke(article, assetType)
            assetProvider.fetchAssets(prioritized) { resolvedSuccessfully ->
                mainThreadExecutor.execute {
                    completion?.invoke(resolvedSuccessfully)
                }
            }
        }
    }
}
