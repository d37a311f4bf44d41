/*
 * Builds one NewsFeedProvider per feed URL string and caches it, wiring together a feed downloader
 * and on-disk cache, front-image download coordination, and per-article asset downloads under a
 * folder derived from the URL. Each new provider is stored in a map keyed by the exact string
 * passed in, so a repeat call returns the same instance, and it is registered once with the
 * offline cacher. preloadCurrentFeeds works only on providers created so far. purgeOldFeedFolders
 * removes per-feed folders for URLs that are no longer listed, using the same path derivation.
 * FetchHolder.fetch must be set before a provider is requested for a new URL.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.NetworkStateProvider
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.IntSize
import fi.selbenix.richiekit.URLDownload
import fi.selbenix.richiekit.UiThreadExecutor
import fi.selbenix.richiekit.files.SafeFileNamer
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue

import java.io.File
import java.util.HashMap

public class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    public val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    private val displayResolution: IntSize,
    private val imageStore: NewsFeedFrontImagesStore,
    private val networkStateProviderFactory: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
    private val newsFeedFrontImagesSizeCalculatorProvider: (String) -> NewsFeedFrontImagesSizeCalculator
) {

    /**
     * Keyed by the raw string, not the parsed URL, so two spellings of the same address get
     * separate providers and folders.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProvider>()
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val mainThreadExecutor = UiThreadExecutor.INSTANCE

    /**
     * One cacher per factory; each provider is added to it exactly once, right after it is
     * created.
     */
    private var offlineCacher: NewsOfflineCacher = NewsOfflineCacher(
        networkStateProviderFactory, offlineDownloadModeProvider
    )

    /**
     * Throws IllegalStateException if the string does not parse as a URL or if FetchHolder.fetch
     * is null; nothing is stored then, so a later call builds the provider again.
     */
    public fun getNewsFeedProvider(url: String): NewsFeedProvider {
        var provider = newsFeedProviders[url]
        if (provider != null) {
            return provider
        }

        val URL = URLDownload.getUrlFromString(url)
            ?: throw IllegalStateException("Invalid URL.")
        val fetch = FetchHolder.fetch
            ?: throw IllegalStateException("Fetch isn ot initialized.")

        // The per-feed folder is assetsBaseDir plus a filesystem-safe name derived from the URL;
        // purgeOldFeedFolders recomputes this path to decide what to keep.
        val uniqueFileSystemPath = File(
            assetsBaseDir,
            SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)
        ).absolutePath
        val feedAssetDir = FeedAssetDir(
            uniqueFileSystemPath,
            appAssetPackDir = { AssetPackHolder.assetPack?.assetsDir }
        )
        val downloader = downloadQueue.urlDownloadFactory.downloadToMemory(URL)
        // The cache file "feed_cache" lives inside the same per-feed folder, so purging that
        // folder also removes the cached feed.
        val cache = NewsFeedCache(
            cacheFilePath = File(File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)), "feed_cache").absolutePath,
            fsExecutor = ExecutorPool.fsExecutor
        )
        // A front image is stored under its guid in the image store's folder for this feed;
        // imageLoaderFactory builds the same path, so loaders read the files this downloader
        // writes.
        val imagePathProvider = { guid : String -> File(imageStore.feedPath(url), guid).absolutePath }
        val imagesDowloader = NewsFeedFrontImagesDownloader(
            feedUrl = url,
            imagesStore = imageStore,
            fetch = fetch,
            imagePathProvider = imagePathProvider
        )

        val networkStateProvider = networkStateProviderFactory()
        val sizeCalculator = newsFeedFrontImagesSizeCalculatorProvider(url)

        val imagesDownloadCoordinator = NewsFeedFrontImagesDownloadCoordinator(
            frontImagesDownloader = imagesDowloader,
            networkStateProvider = networkStateProvider,
            newsFeedFrontImagesSizeCalculator = sizeCalculator
        )
        // For each article and asset type, builds a manifest sized to displayResolution and a
        // provider that writes into that article's folder, named by its uuid.
        val newsFeedAssetDownloader = {
            article: NewsArticle, category: NewsArticleAssetType ->
            val manifest = NewsArticleAssetProvider.manifestFromArticle(article, category, displayResolution)
            NewsArticleAssetProvider(manifest, feedAssetDir.assetDirPathForArticle(article.uuid().toString()), fetch)
        }
        val assetDownloader = NewsFeedAssetDownloader(newsFeedAssetDownloader, ExecutorPool.cpuExecutor, ExecutorPool.cpuExecutor)
        val assetsDownloadCoordinator = NewsFeedAssetsDownloadCoordinator(assetDownloader)

        provider = NewsFeedProvider(
            downloader.url.toString(),
            feedAssetDir,
            imagesDownloadCoordinator,
            assetsDownloadCoordinator,
            backgroundExecutor,
            newsFeedDownloaderFactory = { listener -> NewsFeedDownloader(
                downloadQueue,
                downloader,
                cache,
                listener,
                mainThreadExecutor
            )
        })
        offlineCacher.addFeed(url, provider)
        newsFeedProviders[url] = provider
        return provider
    }

    /**
     * Only providers already created by getNewsFeedProvider are preloaded; with none, nothing
     * happens.
     */
    public fun preloadCurrentFeeds() {
        for (provider in newsFeedProviders) {
            provider.value.preload()
        }
    }

    /**
     * Creates no provider; it only pairs the image store with the same guid-based path used when
     * downloading.
     */
    public fun imageLoaderFactory(url: String): NewsFeedFrontImageLoaderFactory {
        return NewsFeedFrontImageLoaderFactory(
            imageStore,
            pathProvider = { articleUuid -> File(imageStore.feedPath(url), articleUuid).absolutePath}
        )
    }

    /**
     * Returns at once; the deletion runs on the background executor, and an empty array deletes
     * every entry under assetsBaseDir.
     */
    public fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        backgroundExecutor.execute {
            val currentActiveDirectories: List<File> = currentActiveFeedUrls.map { feedUrl ->
                val uniqueFileSystemPath = File(
                    assetsBaseDir,
                    SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)
                )
                uniqueFileSystemPath
            }
            val assetsBaseDirFile = File(assetsBaseDir)
            // This is null when the base directory is missing or unreadable, and then nothing is
            // deleted.
            val oldDirectories = assetsBaseDirFile.listFiles()

            oldDirectories?.forEach {
                    oldDir ->
                if (!currentActiveDirectories.contains(oldDir)) {
                    Helpers.deleteDirectory(oldDir)
                }
            }
        }
    }

}
