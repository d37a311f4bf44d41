package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedAssetsDownloadCoordinator(private val newsFeedAssetDownloader: NewsFeedAssetDownloader) {

    /**
     * Downloads assets of the given type for the given article.
     *
     * @param article article whose assets you want to download
     * @param prioritized Should the downloads be prioritized?
     * @param completion Block that is executed on main thread
     */
    fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, prioritized: Boolean,  completion:(Boolean)->Unit) {
        // The completion block runs on the main thread executor, also when the article has no
        // downloadable assets.
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, prioritized, completion)
    }

    /**
     * The Boolean result becomes a promise: true resolves it, and false rejects it with a generic
     * Exception that carries no failure detail.
     */
    fun downloadArticleAssets(article: NewsArticle, assetType: NewsArticleAssetType, prioritized: Boolean): Promise<Unit, Exception> {
        val assetDownload = deferred<Unit, Exception>()
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, prioritized) { success ->
            if (success) {
                assetDownload.resolve(Unit)
            } else {
                assetDownload.reject(Exception("Asset download failed"))
            }
        }
        return assetDownload.promise
    }
}
