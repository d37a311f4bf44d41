/*
 * Chooses the size of front images to fetch from the network state and hands the batch to
 * NewsFeedFrontImagesDownloader, returning that downloader's promise unchanged. On Wi-Fi each
 * article is requested at the size calculator's maximum, otherwise at its current size.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.util.NetworkStateProvider
import fi.selbenix.richiekit.IntSize
import nl.komponents.kovenant.Promise

public class NewsFeedFrontImagesDownloadCoordinator(
    private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
    private val networkStateProvider: NetworkStateProvider,
    private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator
) {
    public fun downloadFrontImages(articles: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {
        // Wi-Fi is checked on every call, so a network change between calls switches the size used
        // for the next batch.
        if (networkStateProvider.isWifiAvailable) {
            return downloadMaxSizeImages(articles, prioritized)
        } else {
            return downloadCurrentSizeImages(articles, prioritized)
        }
    }

    private fun downloadCurrentSizeImages(articleNode: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articleNode, prioritized,
            {article: NewsArticle -> newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(article)})
    }

    private fun downloadMaxSizeImages(articleNode: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articleNode, prioritized,
            {article: NewsArticle -> newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(article)})
    }
}
