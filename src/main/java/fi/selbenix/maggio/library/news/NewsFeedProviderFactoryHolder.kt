/*
 * Keeps one process-wide NewsFeedProviderFactory in a mutable field. configure builds a new
 * factory from the given dependencies, passing each one through unchanged. factory is null until
 * configure runs, so callers must either configure first or handle null.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.NetworkStateProvider
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.io.File

public object NewsFeedProviderFactoryHolder {
    public var factory: NewsFeedProviderFactory? = null

    public fun configure(
        downloadQueue: IUrlDownloadQueue,
        mraidFileProvider: () -> File?,
        assetsBaseDir: String,
        displayResolution: IntSize,
        imageStore: NewsFeedFrontImagesStore,
        networkStateProviderFactory: () -> NetworkStateProvider,
        offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
        newsFeedFrontImagesSizeCalculatorProvider: (String) -> NewsFeedFrontImagesSizeCalculator
    ) {
        // Replaces any earlier factory, so code that reads factory afterwards no longer sees the
        // providers that factory had cached.
        factory = NewsFeedProviderFactory(
            downloadQueue = downloadQueue,
            mraidFileProvider = mraidFileProvider,
            assetsBaseDir = assetsBaseDir,
            displayResolution = displayResolution,
            imageStore = imageStore,
            networkStateProviderFactory = networkStateProviderFactory,
            offlineDownloadModeProvider = offlineDownloadModeProvider,
            newsFeedFrontImagesSizeCalculatorProvider = newsFeedFrontImagesSizeCalculatorProvider
        )
    }

}
