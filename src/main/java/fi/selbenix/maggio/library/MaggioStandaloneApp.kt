/*
 * Orchestrates app startup and later refreshes for the standalone app. The constructor wires
 * shared networking and services, then waits for the advertising id before starting an app-config
 * sync and, when a stored config exists, a fallback timer. Whichever of these arrives first runs
 * initialize, which configures ads, consent, analytics, entitlements, paywall and related holders
 * through initApplication and then calls continueLaunch. continueLaunch waits for the asset pack,
 * the user token, the firebase id and the first entitlements refresh before telling its
 * AppLaunchListener that the app is ready, and retries on failure. After launch, app-config
 * updates and foreground transitions reconfigure the ad manager and consent and refresh remote
 * data.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebView
import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.UserAgent
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.ads.AdManagerHolder
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.setupBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IapAnalyticsInjector
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.entitlements.DistAuthorizationResponseProcessor
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoProvider
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoProviderHolder
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.JwtProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.createLoggers
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder
import fi.selbenix.maggio.library.io.DistUrlProvider
import fi.selbenix.maggio.library.io.IssueArchiveUpdatePolicy
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator
import fi.selbenix.maggio.library.model.AppInfoProvider
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesSizeCalculator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesStore
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationType
import fi.selbenix.maggio.library.notifications.configureNotificationChannel
import fi.selbenix.maggio.library.notifications.getDefaultNotificationChannelId
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.ExternalUserIdAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallHtmlProvider
import fi.selbenix.maggio.library.provider.DistributionServiceProvider
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.service.LibrarySync
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.ui.ProductAccessInformationProvider
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.AnalyticsEventWriter
import fi.selbenix.maggio.library.util.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.DataStorage
import fi.selbenix.maggio.library.util.ExecutorPool
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.NetworkStateProvider
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.model.VariantConfigurator
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiekit.ApplicationLifecycle
import fi.selbenix.richiekit.CommonIntentLauncher
import fi.selbenix.richiekit.Helpers
import fi.selbenix.richiekit.Log
import fi.selbenix.richiekit.URLDownloadQueue
import fi.selbenix.richiekit.UiThreadExecutor
import fi.selbenix.richiekit.UrlAnalyticsDecoratorHolder
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue
import fi.selbenix.richiekit.interfaces.NetworkMetrics
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Milliseconds, as postDelayed takes them, to wait for the config-sync broadcast before
 * initializing from the stored app config anyway.
 */
private const val APP_CONFIG_REQUEST_WAIT_TIME = 2500L

/**
 * Registers itself as the profile's app-config listener in init, and as the lifecycle callbacks
 * through the ApplicationLifecycle it creates, so onAppConfigUpdated and the foreground and
 * background hooks run on this instance.
 */
class MaggioStandaloneApp(private val application: Application,
                          private val userProfile: UserProfile,
                          private val notificationsManager: NotificationsManager) : UserProfile.AppConfigListener, ApplicationLifecycle.Callbacks {

    /**
     * onAppReadyToLaunch fires after all launch promises succeed. onAppInitializationFailed may
     * fire many times: once for each initialize that finds no config and once for each failed
     * continueLaunch attempt.
     */
    interface AppLaunchListener {
        fun onAppReadyToLaunch()
        fun onAppInitializationFailed()
    }

    private val appConfigUpdate: AppConfigUpdate
    /**
     * Together with the manager below, this is non-null only while an app-config sync started by
     * startAppConfigSync is awaited. initialize returns early when either is null, which keeps the
     * timer and the broadcast from both initializing, and a later startAppConfigSync call arms
     * them again.
     */
    private var appConfigBroadcastReceiver: BroadcastReceiver? = null
    private var appConfigSyncLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object; it
     * only carries the fallback initialize call.
     */
    private val delayedInitializationHandler = Handler()

    private val analyticsEventWriter: AnalyticsEventWriter
    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    private var iapAnalyticsInjector: IapAnalyticsInjector? = null
    private val adManagerHolder: AdManagerHolder
    private val applicationLifecycle: ApplicationLifecycle
    private val assetPackDownloader: AssetPackDownloader
    /**
     * Schedules continueLaunch retries on the main thread after a failed launch attempt.
     */
    internal val assetPackDownloadRetryHandler: Handler = Handler(Looper.getMainLooper())
    private val libraryDeployment: LibraryDeployment
    private val privacyPolicyConsentHolder: PrivacyPolicyConsentHolder
    private val appdataNetworkingHolder: AppdataNetworkingHolder
    private val librarySync: LibrarySync
    var appLaunchListener: AppLaunchListener? = null
    /**
     * Stays false until the first onAppToForeground, which counts as the launch itself rather than
     * a resume.
     */
    private var appLaunched = false
    private val backgroundExecutor: ExecutorService
    internal val mainThreadExecutor: UiThreadExecutor
    private val sharedPreferences: SharedPreferences
    private val firebaseTokenUpdateListener: FirebaseTokenUpdateListener
    private val productDetailManagerProvider: PurchaseManagerProvider
    private val externalUserIdAnalytics: ExternalUserIdAnalytics
    internal val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
    private val networkStateProvider: NetworkStateProvider
    /**
     * The fourth launch promise. appLaunchEntitlementsRefreshCompleted resolves it and nothing
     * here rejects it, so a failed entitlements refresh still lets launch proceed.
     */
    private val waitForAppLaunchEntitlementsRefresh: Deferred<Unit, Exception>
    /**
     * Built on first access with the news directory resolved at that moment, so the storage
     * location in effect then decides where the images live.
     */
    private val newsImageStore: NewsFeedFrontImagesStore by lazy { NewsFeedFrontImagesStore(maggioNewsDir()) }
    /**
     * Set before initAdvertisingIdentifier runs its completion, so initialization started from
     * there sees a value; configureAnalytics returns early while it is null.
     */
    private var advertisingInfo: AdvertisingInfo? = null
    /**
     * The app id that the current ad manager was created with; resetAdManagerIfNeeded compares it
     * with the config to decide whether to drop the manager.
     */
    private var currentAppIdentifier: String? = null

    init {
        appConfigUpdate = AppConfigUpdate.INSTANCE
        analyticsEventWriter = AnalyticsEventWriter.INSTANCE
        adManagerHolder = AdManagerHolder
        applicationLifecycle = ApplicationLifecycle(application, this)
        assetPackDownloader = AssetPackDownloader()
        libraryDeployment = LibraryDeployment.INSTANCE
        privacyPolicyConsentHolder = PrivacyPolicyConsentHolder
        appdataNetworkingHolder = AppdataNetworkingHolder.INSTANCE
        librarySync = LibrarySyncHolder.librarySync()
        backgroundExecutor = ExecutorPool.cpuExecutor
        mainThreadExecutor = UiThreadExecutor.INSTANCE
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
        firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
        productDetailManagerProvider = PurchaseManagerProvider
        externalUserIdAnalytics = ExternalUserIdAnalytics
        remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.getRemoteDataUpdateCoordinator()
        networkStateProvider = NetworkStateProvider(application)
        waitForAppLaunchEntitlementsRefresh = deferred()

        // One networking instance is shared by the holder, Fetch, Picasso, the distribution
        // service and the notification request handler. The casts to NetworkMetrics and
        // IUrlDownloadQueue throw ClassCastException unless the instance implements both.
        val appdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(application)
        AppdataNetworkingHolder.INSTANCE.configure(appdataNetworking)
        FetchHolder.fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking)
        val httpClient = appdataNetworking.httpClient
        PicassoHolder.configure(application, httpClient, appdataNetworking as NetworkMetrics)
        ProductAccessInformationProvider.INSTANCE.configure(application)
        appConfigUpdate.configure(application)
        // From here on, every app-config change calls onAppConfigUpdated on this instance.
        userProfile.addAppConfigListener(this)
        configureNotificationChannel(
                application,
                getDefaultNotificationChannelId(application),
                LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_default_notification_channel_name)
        )
        IssueDownloader.INSTANCE.configure(application, userProfile.storageLocation())
        DistributionServiceProvider.configure(userProfile, appdataNetworking as IUrlDownloadQueue, application.getString(R.string.m_distribution_service_endpoint))
        NotificationRequestHandler.configure(appdataNetworking)

        // setWebContentsDebuggingEnabled exists from API 19, and it is turned on only for
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val appConfig = userProfile.appConfig
        // In a preview deployment with no stored config or no server name, initApplication runs as
        // soon as the advertising id arrives instead of waiting for a sync. If the user is also
        // unauthenticated, startAppConfigSync registers no receiver, so initialize returns without
        // launching.
        val startLibraryActivityImmediately = libraryDeployment.isPreview && appConfig?.serverName == null
        // Configures the dist URLs from any stored config, so they are available before the first
        // sync.
        updateUrlProvider()

        // Everything after this point waits for the advertising id, because configureAnalytics
        // needs it.
        initAdvertisingIdentifier {
            if (startLibraryActivityImmediately) {
                initApplication()
            }
            startAppConfigSync()
            configureDelayedInitializationHandler()
        }
    }

    /**
     * Both outcomes store an AdvertisingInfo and then call completion on the UI thread. A failure
     * stores a null id with tracking not limited, so startup continues without an id.
     */
    private fun initAdvertisingIdentifier(completion: () -> Unit) {
        AdvertisingIdentifierProvider.advertisingIdentifier(application).successUi { advertisingInfo ->
            this.advertisingInfo = advertisingInfo
            completion()
        }.failUi {
            this.advertisingInfo = AdvertisingInfo(null, false)
            completion()
        }
    }

    private fun configureNewsFeedProviderHolder() {
        val appdataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
        configureNewsFeedProviderHolder(
                appdataNetworking = appdataNetworking,
                mraidFileProvider = mraidFileProvider()
        )
    }

    /**
     * Returns a function rather than a file, so each call checks the ad manager at that moment: it
     * gives null before configureAdManager has created one and the MRAID file afterwards.
     */
    private fun mraidFileProvider(): () -> File? {
        return fun(): File? {
            return if (adManagerHolder.isConfigured) {
                AdsPrivateApi.getMraidFile(adManagerHolder.adManager())
            } else {
                null
            }
        }
    }

    /**
     * Deletes the maggionews folder under filesDir on every call before configuring the factory.
     * The offline mode and the size calculator are passed as lambdas, so they read the user
     * profile each time the factory uses them.
     */
    private fun configureNewsFeedProviderHolder(appdataNetworking: IAppdataNetworking, mraidFileProvider: () -> File?) {
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))
        val networkStateProvider = NetworkStateProvider(application)
        NewsFeedProviderFactoryHolder.configure(
                appdataNetworking as IUrlDownloadQueue,
                mraidFileProvider,
                maggioNewsDir(),
                Helpers.getDisplayResolution(application),
                newsImageStore,
                { networkStateProvider },
                { userProfile.newsOfflineDownloadMode() },
                { url -> feedFrontImagesSizeCalculatorForFeed(url) }
        )
    }

    /**
     * Falls back to the app's files directory when DataStorage returns no news directory for the
     * current storage location.
     */
    private fun maggioNewsDir(): String {
        val dir = DataStorage.maggioNewsDir(application, userProfile.storageLocation())
        return dir?.absolutePath ?: application.filesDir.absolutePath
    }

    /**
     * Finds the tab whose news feed URL equals url exactly. It throws IllegalStateException when
     * the profile has no tab configurations or when no tab's feed URL matches that string.
     */
    private fun feedFrontImagesSizeCalculatorForFeed(url: String): NewsFeedFrontImagesSizeCalculator {
        val tabConfigurations = userProfile.tabConfigurations ?: throw IllegalStateException("No tabs configuration")
        return tabConfigurations.find { it.newsFeedConfig?.url == url }?.let {
            NewsFeedFrontImagesSizeCalculator(application, it)
        } ?: throw IllegalStateException("feed configuration not found")
    }

    /**
     * Returns early while the holder reports a configured manager or the config has no app id. In
     * onAppConfigUpdated, resetAdManagerIfNeeded runs first, so a changed id can get a new
     * manager.
     */
    private fun configureAdManager() {
        if (adManagerHolder.isConfigured) {
            return
        }
        val appConfig = userProfile.appConfig
        appConfig ?: return
        if (appConfig.hasRichieAppId()) {
            val appId = appConfig.richieAppId ?: return
            val adManager = AdsPrivateApi.createAdManager(
                    application,
                    appId,
                    userProfile.storageLocation(),
                    AppdataNetworkingHolder.INSTANCE.appdataNetworking
            ).also {
                it.setUsesSlotAds()
            }
            currentAppIdentifier = appId
            adManagerHolder.configure(adManager)
        }
    }

    /**
     * With a consent object, the registry receives its current answer and subscribes to later
     * changes. With no consent object, the registry is told false, and a missing registry skips
     * both steps.
     */
    private fun configureBannerAdProviders() {
        val iabConsentStrings = userProfile.appConfig?.privacyPolicyConfiguration?.iabConsentStrings
        AdViewProviderRegistryHolder.configure(iabConsentStrings)
        val privacyPolicyConsent = privacyPolicyConsentHolder.privacyPolicyConsent
        val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry
        if (privacyPolicyConsent != null && adViewProviderRegistry != null) {
            adViewProviderRegistry.onPrivacyPolicyChanged(privacyPolicyConsent.hasConsent)
            privacyPolicyConsent.addListener(adViewProviderRegistry)
        } else if (adViewProviderRegistry != null) {
            adViewProviderRegistry.onPrivacyPolicyChanged(false)
        }
        setupBannerAdProviders(application.applicationContext)
    }

    /**
     * Skipped for unauthenticated preview deployments. Otherwise a local receiver for app-config
     * sync-end broadcasts is registered before syncAppConfig is called, so the end of this very
     * sync cannot be missed; sync ends of other types are ignored.
     */
    fun startAppConfigSync() {
        if (!(libraryDeployment.isPreview && !userProfile.isAuthenticated)) {
            val filter = IntentFilter()
            filter.addAction(LibrarySync.ACTION_SYNC_END)
            val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    val isBroadcastSyncEnd = LibrarySync.ACTION_SYNC_END == action
                    val isSyncTypeAppConfig = intent.getIntExtra(
                            LibrarySync.EXTRA_SYNC_TYPE,
                            0
                    ) == LibrarySync.SYNC_TYPE_APP_CONFIG

                    if (isBroadcastSyncEnd && isSyncTypeAppConfig) {
                        initialize()
                    }
                }
            }
            val localBroadcastManager = LocalBroadcastManager.getInstance(application)
            localBroadcastManager.registerReceiver(broadcastReceiver, filter)
            appConfigBroadcastReceiver = broadcastReceiver
            appConfigSyncLocalBroadcastManager = localBroadcastManager
            librarySync.syncAppConfig()
        }
    }

    private fun configureDelayedInitializationHandler() {
        // If an AppConfig is already available, make sure initialization still happens in the
        // near future even if the sync broadcast doesn't arrive.
        if (userProfile.hasAppConfig()) {
            // Without a stored config no timer is posted, and launch waits for the sync broadcast.
            delayedInitializationHandler.postDelayed({ initialize() }, APP_CONFIG_REQUEST_WAIT_TIME)
        }
    }

    /**
     * Runs from the sync broadcast or the fallback timer, and removes any pending timer callback
     * so the two don't both launch. With a config it unregisters the receiver, clears the
     * pending-sync fields and goes on to initApplication and continueLaunch. Without a config it
     * reports failure and requests another sync, leaving the receiver registered so the next sync
     * end tries again.
     */
    private fun initialize() {
        val localBroadcastManager = appConfigSyncLocalBroadcastManager ?: return
        val broadcastReceiver = appConfigBroadcastReceiver ?: return
        delayedInitializationHandler.removeCallbacksAndMessages(null)
        if (userProfile.hasAppConfig()) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver)
            appConfigSyncLocalBroadcastManager = null
            appConfigBroadcastReceiver = null
            initApplication()
            continueLaunch()
        } else {
            appLaunchListener?.onAppInitializationFailed()
            librarySync.syncAppConfig()
        }
    }

    /**
     * The promise order matters because the success handler reads the user token from index 1 of
     * the results. all fails as soon as any promise fails. The failure path reports failure and
     * schedules another attempt 5 ms later, which starts new asset pack, token and firebase id
     * requests but reuses the same entitlements deferred, whether it is already resolved or still
     * pending.
     */
    internal fun continueLaunch() {
        val promises = ArrayList<Promise<Any?, Exception>>().apply {
            add(downloadAssetPackIfNeeded())
            add(userToken())
            add(firebaseTokenUpdateListener.ensureFirebaseId())
            add(waitForAppLaunchEntitlementsRefresh.promise)
        }

        all(promises).successUi {
            val userToken = it[1] as String
            setUserTokenInAnalytics(userToken)
            configurePaywallHtmlProvider()
            appLaunchListener?.onAppReadyToLaunch()
            refreshContentAfterLaunch()
            registerLaunchEvent()
        }.failUi {
            Log.error("Could not get everything required for launch, retrying")
            appLaunchListener?.onAppInitializationFailed()
            assetPackDownloadRetryHandler.postDelayed({ continueLaunch() }, 5)
        }
    }

    /**
     * Runs first-launch registration on the background executor, which keeps the shared
     * preferences work off the main thread.
     */
    private fun registerLaunchEvent() {
        backgroundExecutor.execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    /**
     * Brackets the news feed update with the coordinator's start and finish calls; the finish call
     * comes on the main thread through the completion of updateNewsFeeds.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
    }

    /**
     * Adapts the downloader's boolean callback to a promise: true resolves it, and false rejects
     * it with a generic exception that sends continueLaunch into its retry path.
     */
    private fun downloadAssetPackIfNeeded(): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        assetPackDownloader.downloadAssetPack(application, userProfile.appConfig) {
            if (it) {
                deferred.resolve(Unit)
            } else {
                deferred.reject(Exception("could not get asset pack"))
            }
        }
        return deferred.promise
    }

    /**
     * Does the same for the user token: a received token resolves the promise, and a failed
     * download rejects it and makes continueLaunch retry.
     */
    private fun userToken(): Promise<String, Exception> {
        val deferred = deferred<String, Exception>()
        AdsPrivateApi.getUserToken(
                adManagerHolder.adManager(),
                object : IAnalyticsUserTokenDownloader.TokenListener {
                    override fun onReceivedToken(userToken: String) {
                        deferred.resolve(userToken)
                    }

                    override fun onFailedTokenDownload() {
                        deferred.reject(Exception("could not get user token"))
                    }
                }
        )
        return deferred.promise
    }

    /**
     * Attaches the token to analytics as an external attribute and, when an app info provider
     * exists, to that provider too. initApplication has normally created the provider before
     * continueLaunch gets here.
     */
    private fun setUserTokenInAnalytics(userToken: String) {
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken))

        AppInfoProviderHolder.appInfoProvider?.also {
            it.userToken = userToken
        }
    }

    /**
     * Order matters here. The ad manager comes first because the archive policy, the MRAID lookup
     * and the user token need it, and consent comes before the banner providers. Entitlements come
     * before the paywall and access-level analytics, which return early without
     * MultiEntitlementsProviderHolder. Access-level analytics come before the app info provider,
     * which copies them, and the app info provider comes before the web view user agent, which
     * returns without it. The ad manager and analytics steps skip themselves when already
     * configured, while the other steps rebuild their holders on each call.
     */
    private fun initApplication() {
        configureAdManager()
        configurePrivacyPolicyConsent()
        configureBannerAdProviders()
        configureAnalytics()
        configureEntitlementsProvider()
        configureAuthenticators()
        configureNewsFeedProviderHolder()
        configureArchiveUpdatePolicy()
        configureAppdataNetworkingPrivacy()
        configurePaywall()
        configureAccessLevelAnalytics()
        configureAppInfoProvider()
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings()
        analyticsStartSession()
    }

    /**
     * Built from the advertising info captured at startup. A missing user agent becomes unknown,
     * and missing advertising info means no id and tracking not limited.
     */
    private fun configureAppInfoProvider() {
        AppInfoProviderHolder.appInfoProvider =
                AppInfoProvider(
                        contextProvider = { application },
                        userAgent = UserAgent.INSTANCE.getUserAgent(application) ?: "unknown",
                        advertisingIdentifier = advertisingInfo?.identifier,
                        isLimitTrackingEnabled = advertisingInfo?.isLimitTrackingEnabled ?: false
                ).also {
                    it.accessLevelAnalytics = accessLevelAnalytics
                    it.signedIn = userProfile.isAuthenticated
                }
    }

    /**
     * Returns when there is no app info provider, leaving the custom web view user agent unset.
     */
    private fun configureWebViewCustomWebUserAgent() {
        val appInfo = AppInfoProviderHolder.appInfoProvider ?: return
        CustomWebViewUserAgentHolder.INSTANCE.configureCustomWebViewUserAgent(
                application,
                "119",
                appInfo.appName,
                appInfo.versionNumber
        )
    }

    /**
     * Without a colors configuration, the common intent launcher is left unconfigured.
     */
    private fun configureGlobalUISettings() {
        val colorsConfiguration = userProfile.appConfig?.colorsConfiguration ?: return
        CommonIntentLauncher.configureCommonIntentLauncher(colorsConfiguration.libraryTintColor)
    }

    /**
     * Returns when LibraryAnalytics reports logging as configured, and also while advertising info
     * is missing. The consent lambda is evaluated on each use, so later consent changes reach the
     * loggers, and it answers false while no consent object exists. Screen ids follow the screen
     * tracker through the registered ScreenIdCoordinator, and event ids are cached in a file under
     * filesDir.
     */
    private fun configureAnalytics() {
        if (LibraryAnalytics.isEventLoggingConfigured) {
            return
        }

        val advertisingInfo = advertisingInfo ?: return
        val httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration
        val urlDownloadQueue: IUrlDownloadQueue = URLDownloadQueue("Event logger queue")
        val userAgent = UserAgent.INSTANCE.getUserAgent(application) ?: "unknown"
        val loggers = createLoggers(
                application,
                advertisingInfo,
                httpAnalyticsConfiguration,
                urlDownloadQueue,
                userAgent,
                { privacyPolicyConsentHolder.privacyPolicyConsent?.hasConsent ?: false },
                { UrlAnalyticsDecoratorHolder.INSTANCE.configureUrlAnalyticsDecorator(it) })

        val eventIdCacheFile = File(application.filesDir, "maggio-event-id-cache")
        val screenIdCoordinator = ScreenIdCoordinator().also {
            ScreenTrackerHolder.screenTracker.addListener(it)
        }

        LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), EventIdDecorator(eventIdCacheFile), screenIdCoordinator)
        LibraryAnalytics.setSignedIn(userProfile.isAuthenticated)
        externalUserIdAnalytics.start(application)
        analyticsEventWriter.configure(userProfile.pageViewIncludesDuration)
        PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * Needs both a config and its external authenticators; the names from the
     * m_external_authenticators array are passed along with them.
     */
    private fun configureAuthenticators() {
        val appConfig = userProfile.appConfig ?: return
        val externalAuthenticators = appConfig.externalAuthenticators ?: return
        AuthenticatorCreator.createAuthenticators(
                application.resources.getStringArray(R.array.m_external_authenticators),
                externalAuthenticators,
                application.applicationContext
        )
    }

    /**
     * Completion runs on the main thread executor. It runs straight away when there are no tab
     * configurations or no tab yields a provider, and otherwise once every provider URL has been
     * reported to the listener. For example, tabs with feeds A, B and C, where the factory has no
     * provider for C, give urls A, B, C and providerUrls A, B; completion waits for A and B, and
     * purgeOldFeedFolders keeps the folders of all three. The purge runs right after the preloads
     * start, without waiting for them to finish.
     */
    internal fun updateNewsFeeds(completion: () -> Unit) {
        val tabConfigurations = userProfile.tabConfigurations
        if (tabConfigurations == null) {
            mainThreadExecutor.execute { completion() }
            return
        }
        backgroundExecutor.execute {
            val urls: MutableList<String> = mutableListOf()
            val providers: MutableList<NewsFeedProvider> = mutableListOf()
            val providerUrls: MutableList<String> = mutableListOf()

            tabConfigurations.forEach { tabConfiguration ->
                tabConfiguration.newsFeedConfig?.let {
                    val url = it.url
                    urls += url
                    NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url)?.let { p ->
                        providers.add(p)
                        providerUrls += url
                    }
                }
            }
            if (providers.isEmpty()) {
                mainThreadExecutor.execute { completion() }
            } else {
                val listener = object : NewsFeedProvider.NewsFeedUpdateListener {
                    // This is a copy of the urls that have a provider, so removals here don't
                    // shrink urls, which is used afterwards to decide which feed folders to keep.
                    // remove() drops one occurrence per reported url.
                    var urlsToUpdate = providerUrls.toMutableList()
                    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                        urlsToUpdate.remove(url)
                        if (urlsToUpdate.isEmpty()) {
                            mainThreadExecutor.execute { completion() }
                        }
                    }
                }
                for (provider in providers) {
                    provider.addListener(listener)
                    provider.preload()
                }
            }
            NewsFeedProviderFactoryHolder.factory?.purgeOldFeedFolders(urls.toTypedArray())
        }
    }

    /**
     * Leaves the current network-analytics setting alone when the config has no debugging
     * configuration.
     */
    private fun configureAppdataNetworkingPrivacy() {
        val debuggingConfiguration = userProfile.appConfig?.debuggingConfiguration ?: return
        val appdataNetworking = appdataNetworkingHolder.getAppdataNetworking()
        appdataNetworking.setSendNetworkAnalytics(debuggingConfiguration.enableAppdataNetworkingAnalytics)
    }

    /**
     * Creates a new consent object on every call that finds a prompt configured, and
     * onAppConfigUpdated detects the new object by identity. Without a prompt, the previous object
     * stays in the holder.
     */
    private fun configurePrivacyPolicyConsent() {
        val privacyPolicyPrompt = userProfile.appConfig?.privacyPolicyConfiguration?.privacyPolicyPrompt ?: return
        privacyPolicyConsentHolder.privacyPolicyConsent =
                PrivacyPolicyConsent(sharedPreferences, privacyPolicyPrompt.nagCount, privacyPolicyPrompt.version)
    }

    /**
     * An ad manager exists only when configureAdManager found an app id. Without one, the archive
     * policy is skipped and an error is logged.
     */
    private fun configureArchiveUpdatePolicy() {
        if (!adManagerHolder.isConfigured) {
            Log.error("No AdManager instance!")
            return
        }
        IssueArchiveUpdatePolicy.INSTANCE.configure(application, adManagerHolder.adManager())
    }

    /**
     * Depends on configureEntitlementsProvider having configured the multi provider; without it
     * the paywall is skipped. Subscription ids are passed whenever the list is present, so an
     * empty list still configures the purchase manager, with an empty array.
     */
    private fun configurePaywall() {
        val paywallConfiguration = userProfile.appConfig?.paywallConfiguration ?: return
        val meterConfig = paywallConfiguration.newsPaywallMeterConfig

        if (!MultiEntitlementsProviderHolder.isConfigured()) {
            Log.error("Entitlements providing isn't configured")
            return
        }
        val multiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
        NewsPaywallHolder.configure(application, meterConfig, multiEntitlementsProvider)

        val productIdentifiers = paywallConfiguration
                .iapProducts
                .subscriptionProducts?.map { it.identifier }
        if (productIdentifiers != null) {
            productDetailManagerProvider.configure(
                    subscriptionProductIdentifiers = productIdentifiers.toTypedArray())
        }
    }

    /**
     * Pairs the multi entitlements provider with whatever paywall configurePaywall left in
     * NewsPaywallHolder.
     */
    private fun configureAccessLevelAnalytics() {
        if (!MultiEntitlementsProviderHolder.isConfigured()) {
            return
        }
        val multiEntitlementsProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()
        accessLevelAnalytics = AccessLevelAnalytics(multiEntitlementsProvider, NewsPaywallHolder.paywall)
    }

    /**
     * Called only from the launch success path, after the asset pack promise has resolved; it
     * returns when the holder has no pack.
     */
    private fun configurePaywallHtmlProvider() {
        val assetPack = AssetPackHolder.assetPack ?: return
        NewsPaywallHtmlProvider.configure(assetPack, mraidFileProvider())
    }

    /**
     * Assembles up to three entitlements providers, each gated by the config: the entitlements
     * worker when a worker URL exists, IAP verification when both a verify URL and IAP products
     * exist, and the dist provider when isMaggioEnabled is set. It also decides how the launch
     * wait is released: at once when there is no worker URL or when background refresh is disabled
     * while the app is in the background, and otherwise from the outcome of the worker refresh.
     */
    private fun configureEntitlementsProvider() {
        val appConfig = userProfile.appConfig ?: return
        val entitlementsProviders = mutableListOf<IssueAccessInformationProvider>()
        val appdataNetworking = appdataNetworkingHolder.getAppdataNetworking()

        appConfig.entitlementsWorkerUrl?.also { entitlementsUrl ->
            EntitlementsWorkerEntitlementsProviderHolder
                .configure(
                    entitlementsWorkerUrl = URL(entitlementsUrl),
                    appdataNetworking = appdataNetworking,
                    userProfile = userProfile,
                    cacheFile = File(application.filesDir, "entitlements_worker_data.json"))

            with(EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()) {
                val appIsInBackground = applicationLifecycle.appIsInBackground()
                if (appConfig.disableEntitlementsRefreshInBackground && appIsInBackground) {
                    appLaunchEntitlementsRefreshCompleted()
                } else {
                    // A failed refresh, or a successful one when Maggio is disabled, releases the
                    // launch wait directly. Otherwise a successful one is reported through the
                    // listener that jwtProvider() adds, and that listener resolves the wait.
                    refreshEntitlements { success ->
                        if (!success || !appConfig.isMaggioEnabled) {
                            appLaunchEntitlementsRefreshCompleted()
                        }
                    }
                }
                entitlementsProviders.add(this)
            }
        } ?: run {
            appLaunchEntitlementsRefreshCompleted()
        }

        val iapVerifyUrl = appConfig.iapVerifyUrl
        val iapProducts = appConfig.paywallConfiguration?.iapProducts
        if (iapVerifyUrl != null && iapProducts != null) {
            IapVerifyEntitlementsProviderHolder
                .configure(
                    iapVerifyUrl = URL("$iapVerifyUrl" + "v1"),
                    appdataNetworking = appdataNetworking,
                    iapProducts = iapProducts,
                    purchasedProductsGateway = UserProfilePurchasedProductsGateway.also { it.configure(userProfile) },
                    cacheFile = File(application.filesDir, "iap_verify_data.json"))

            val iapVerifyEntitlementsProvider = IapVerifyEntitlementsProviderHolder.getIapVerifyEntitlementsProvider().apply {
                // Verification starts as soon as the provider is configured, without waiting for
                // launch to complete.
                verifyEntitlements()
            }

            entitlementsProviders.add(iapVerifyEntitlementsProvider)
            iapAnalyticsInjector = IapAnalyticsInjector(iapVerifyEntitlementsProvider)
        }

        if (appConfig.isMaggioEnabled) {
            val distEntitlementsProvider = DistEntitlementsProvider(
                userProfile = userProfile,
                issuesAuthorizationUrl = DistUrlProvider.getAuthorizationUrl(),
                appdataNetworking = appdataNetworking,
                jwtProvider = jwtProvider(),
                responseProcessor = DistAuthorizationResponseProcessor(
                    sharedPreferences = sharedPreferences,
                    userProfile = userProfile
                ),
                cacheFile = File(application.filesDir, "issues_authorization.json"),
                mainThreadExecutor = mainThreadExecutor,
                backgroundExecutor = backgroundExecutor
            ).also {
                DistEntitlementsProviderHolder.distEntitlementsProvider = it
                if (LatestNotificationTypeHolder.notificationType != NotificationType.ALERT) {
                    // Skip the refresh when the latest notification was an alert
                    it.refreshEntitlements()
                }
                entitlementsProviders.add(it)
            }

            // Download info uses the dist provider as its authorization blob source and makes its
            // own jwtProvider() call.
            DistDownloadInfoProviderHolder.downloadInfoProvider = DistDownloadInfoProvider(
                url = DistUrlProvider.getDownloadInfoUrl(),
                appdataNetworking = appdataNetworking,
                jwtProvider = jwtProvider(),
                authorizationBlobProvider = distEntitlementsProvider,
                variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(application)
            )
        }

        // With no providers, the holder's configure is not called, so configurePaywall and
        // configureAccessLevelAnalytics depend on whatever state the holder already had.
        if (entitlementsProviders.isNotEmpty()) {
            MultiEntitlementsProviderHolder.also {
                it.configure(entitlementsProviders)
            }
        }
    }

    /**
     * Returns the worker entitlements provider as the JWT provider, or null when the worker is not
     * configured. Each call adds another listener to it, so the two calls in
     * configureEntitlementsProvider register two listeners. On an update, a listener refreshes
     * dist entitlements and releases the launch wait; on a failure it only releases the wait.
     */
    private fun jwtProvider(): JwtProvider? {
        val entitlementsWorkerProvider = if (EntitlementsWorkerEntitlementsProviderHolder.isConfigured) {
            EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
        } else {
            null
        }
        return entitlementsWorkerProvider?.also {
            it.addAccessInformationUpdatesListener(
                object : IssueAccessInformationProvider.Listener {
                    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                        DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()
                        appLaunchEntitlementsRefreshCompleted()
                    }

                    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
                        appLaunchEntitlementsRefreshCompleted()
                    }
                }
            )
        }
    }

    /**
     * Checking isDone keeps the deferred from being resolved a second time, which would otherwise
     * reach the multipleCompletion warning installed in AppSetup.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        // May be called more than once; only the first call resolves
        if (!waitForAppLaunchEntitlementsRefresh.promise.isDone()) {
            waitForAppLaunchEntitlementsRefresh.resolve(Unit)
        }
    }

    /**
     * The reset runs before configureAdManager so that a changed app id yields a new manager with
     * the new id. Consent is compared by identity: only when configurePrivacyPolicyConsent has put
     * a new object in the holder is the registry told its answer and subscribed to it.
     */
    override fun onAppConfigUpdated() {
        resetAdManagerIfNeeded()
        configureAdManager()
        updateUrlProvider()
        NotificationRequestHandler.sendDeferredRequests()
        configureAppdataNetworkingPrivacy()
        val previousConsent = privacyPolicyConsentHolder.privacyPolicyConsent
        configurePrivacyPolicyConsent()
        val consent = privacyPolicyConsentHolder.privacyPolicyConsent
        val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry
        if (consent != null && consent !== previousConsent && adViewProviderRegistry != null) {
            adViewProviderRegistry.onPrivacyPolicyChanged(consent.hasConsent)
            consent.addListener(adViewProviderRegistry)
        }
    }

    /**
     * Drops the ad manager when the config's app id differs from the id it was created with. A
     * config whose id is null also differs, and in that case configureAdManager creates no
     * replacement. Clearing currentAppIdentifier makes later calls return early until
     * configureAdManager records a new id.
     */
    private fun resetAdManagerIfNeeded() {
        if (!adManagerHolder.isConfigured || currentAppIdentifier == null) {
            return
        }
        val appConfig = userProfile.appConfig ?: return
        if (!currentAppIdentifier.equals(appConfig.richieAppId)) {
            AdsPrivateApi.invalidate(adManagerHolder.adManager())
            adManagerHolder.invalidate()
            currentAppIdentifier = null
        }
    }

    /**
     * Bridges the sync callback interface to a Kotlin lambda; hasNewConfiguration is passed
     * through, but remoteDataUpdates does not look at it.
     */
    private fun updateAppConfig(callback: (Boolean) -> Unit) {
        librarySync.updateAppconfig(object : LibrarySync.IUpdateAppConfigCallback {
            override fun callback(hasNewConfiguration: Boolean) {
                callback.invoke(hasNewConfiguration)
            }
        })
    }

    /**
     * When offline, nothing happens and the coordinator sees no start or finish. When online, the
     * app config update is awaited before the news feeds refresh, whether or not a new
     * configuration arrived.
     */
    private fun remoteDataUpdates() {
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            updateAppConfig {
                updateNewsFeeds {
                    remoteDataUpdateCoordinator.onFinishedUpdatingData()
                }
            }
        }
    }

    private fun updateUrlProvider() {
        val appConfig = userProfile.appConfig ?: return
        DistUrlProvider.configure(appConfig)
    }

    /**
     * Every foreground transition refreshes the notification registration and the dist
     * entitlements. Only from the second foreground transition on is the analytics session resumed
     * and remote data refreshed, matching the session that onAppToBackground ends.
     */
    override fun onAppToForeground() {
        notificationsManager.updateRegistration()
        DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()

        if (!appLaunched) {
            appLaunched = true
        } else {
            //First onAppToForeground call is when app has just been launched
            LibraryAnalytics.resumeSession()
            remoteDataUpdates()
        }
    }

    override fun onAppToBackground() {
        analyticsEventWriter.logPendingEvents()
        LibraryAnalytics.endSession()
    }

}
