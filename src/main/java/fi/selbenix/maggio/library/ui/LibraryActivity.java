/*
 * Runs the main library screen, which is a ViewPager of tabs. A cursor loader over remote issue
 * products feeds the pages, and the tab bar is either a sliding tab strip or a menu drawer,
 * depending on which layout the app config and resources select. Taps on issues, bookmarks and
 * editorial picks all go through openIssue. It checks access, then starts a download whose
 * readiness callback launches the reader, retries after a delay while a sync is running, or shows
 * a product detail or sign-in screen. Local broadcasts track when a sync starts and ends. Activity
 * results for sign-in and purchase trigger an issue sync and an entitlement refresh with any
 * receipt. Paywall welcome, purchase flow and privacy policy overlays are combined into a
 * NavigationCoordinator, which onResume asks to show its modal views.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.assetpacks.AssetPack;
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.catalog.CatalogEntry;
import fi.selbenix.maggio.library.catalog.CatalogEntryLoaderProvider;
import fi.selbenix.maggio.library.catalog.CatalogEntryProvider;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.IssueAccess;
import fi.selbenix.maggio.library.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.AppdataNetworkingHolder;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.AlertConfiguration;
import fi.selbenix.maggio.library.model.CurrentTabListHolder;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabConfigurationProvider;
import fi.selbenix.maggio.library.news.NewsAccess;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.notifications.ActivityIntentNotificationProcessor;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder;
import fi.selbenix.maggio.library.paywall.NewsPaywallHtmlProvider;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.service.IssueDownloader;
import fi.selbenix.maggio.library.service.LibrarySync;
import fi.selbenix.maggio.library.service.LibrarySyncHolder;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;
import fi.selbenix.maggio.library.ui.tabs.TabNavigator;
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme;
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Serves as the callback target for both loaders and for app config, tab config, download, front
 * tab, issue tap, sign-in and springboard events, so most state below is shared between these
 * entry points.
 */
public class LibraryActivity extends OrientationControlActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        UserProfile.AppConfigListener,
        TabConfigurationProvider.UpdateListener,
        IssueDownloader.DownloadCallbacks,
        FrontTabTracker.Listener,
        IssueCallbacks,
        IssueSync,
        SignInCallbacks,
        SpringboardCallbacks {
    /**
     * Bundle key for the issue Uri passed as loader arguments: onIssuesSyncCompleted and
     * syncIssuesAfterPurchase write it, and onCreateLoader reads it back for the issue-opening
     * loader.
     */
    @NonNull private static final String KEY_SELECTED_ISSUE = "selectedIssue";
    /**
     * Loader ids must stay distinct, because onCreateLoader and onLoadFinished dispatch on them;
     * the pages loader lists products and the other re-queries one selected issue.
     */
    private static final int LOADER_ID_PAGES = 0;
    private static final int LOADER_ID_ISSUE_FOR_OPENING = 1;
    /**
     * Message code for a delayed retry of openIssue; handleMessage ignores any other code.
     */
    private static final int MSG_OPEN_ISSUE = 1;
    /**
     * Delay before openIssue is retried when an issue lacks access while a sync is in progress;
     * pending retries are dropped in onPause.
     */
    private static final long WAIT_SYNC_COMPLETE_MILLIS = 500;

    /**
     * Static, so the remembered tab survives the activity being recreated. onPause stores the
     * current page, onCreate restores it and resets to -1, and -1 means nothing is remembered. A
     * page reset in onPagesChanged also sets it back to -1.
     */
    private static int stCurrentTabIndex = -1;
    @Nullable private ViewPager mViewPager;
    @Nullable private LibraryPageAdapter mLibraryPageAdapter;

    @Nullable private UserProfile mUserProfile;
    @Nullable private LibraryViewPagerEventWriter mLibraryViewPagerEventWriter;
    @NonNull private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    @Nullable private TabNavigator mTabNavigator;
    @Nullable private FragmentPresenter mFragmentPresenter;
    @Nullable private NavigationCoordinator mNavigationCoordinator;
    /**
     * Last position reported through the tab navigator's listener; it is used only as the Tab
     * attribute of the tapped-issue analytics event.
     */
    private int mSelectedPagePosition;
    /**
     * Handed to the tab navigator in onCreate; it only records the selected position and ignores
     * scroll events.
     */
    @NonNull private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            mSelectedPagePosition = position;
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset,
                                   final int positionOffsetPixels) {
        }
    };

    /**
     * Created in onCreate before the first configureBookmarks call, which returns early while this
     * is null, so that order must be kept.
     */
    @Nullable private AuthorizationTokenRefresher mAuthorizationTokenRefresher;
    @Nullable private NotificationsManager mNotificationsManager = NotificationsManagerHolder.INSTANCE.getNotificationsManager();
    @Nullable private NavigationCoordinatorHolder mNavigationCoordinatorHolder = NavigationCoordinatorHolder.INSTANCE;
    @NonNull private final NewsPaywallHolder mNewsPaywallHolder = NewsPaywallHolder.INSTANCE;
    @NonNull private final NewsPaywallHtmlProvider mNewsPaywallHtmlProvider = NewsPaywallHtmlProvider.INSTANCE;
    /**
     * Loader arguments saved from a successful purchase (purchase type 0) and consumed once by
     * delayedOpenIssueAfterSync after the pages loader next finishes.
     */
    @Nullable private Bundle mDelayedIssueOpenExtras;
    @NonNull private final PurchaseManagerProvider mProductDetailManagerProvider = PurchaseManagerProvider.INSTANCE;
    @Nullable private PurchaseManager mPurchaseManager;
    @Nullable private AutomaticIapRestorer mAutomaticIapRestorer;
    @Nullable private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    @Nullable private LibraryPageScroller mLibraryPageScroller = null;
    @NonNull private FrontTabTracker mFrontTabTracker = FrontTabTrackerHolder.INSTANCE.getFrontTabTracker();
    @Nullable private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController = null;
    @Nullable private ScreenTracker mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();

    private LocalBroadcastManager mBroadcastManager;
    /**
     * Registered in onResume and unregistered in onPause, so it handles download errors and sync
     * broadcasts only while the activity is in the foreground.
     */
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A download error shows the downloader's message extra as a long toast and stops
            // there.
            if (IssueDownloader.ACTION_ERROR.equals(action)) {
                final String message = intent.getStringExtra(IssueDownloader.EXTRA_MESSAGE);
                Toast.makeText(LibraryActivity.this, message, Toast.LENGTH_LONG).show();
                return;
            }

            // Marks a sync as running, so openIssue postpones instead of showing detail or sign-in
            // for issues not yet authorized.
            if (LibrarySync.ACTION_SYNC_START.equals(action)) {
                mIsInSyncHint = true;
                return;
            }

            if (LibrarySync.ACTION_SYNC_END.equals(action)) {
                mIsInSyncHint = false;

                // Missing extras default to 0 and false, so only a broadcast that carries the
                // issues sync type and an explicit success re-checks the selected issue and the
                // issues-JSON alert.
                final int syncType = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0);
                final boolean success = intent.getBooleanExtra(LibrarySync.EXTRA_SYNC_SUCCESS, false);
                if (syncType == LibrarySync.SYNC_TYPE_ISSUES && success) {
                    onIssuesSyncCompleted();
                    showIssuesJsonAlertIfNeeded(mUserProfile);
                }

                return;
            }
        }
    };

    private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    private DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();
    @Nullable private PushNewsArticleProvider mNewsArticleProvider;
    @Nullable private CatalogEntryProvider mCatalogEntryProvider;

    /**
     * True between sync-start and sync-end broadcasts; onResume resets it, because broadcasts sent
     * while paused are never received.
     */
    private boolean mIsInSyncHint;
    /**
     * Set when the reading activity is started, so a second onIssueReady is ignored; the next
     * onResume reports the ClosingIssue screen and clears it.
     */
    private boolean mOpening;
    /**
     * Issue the user chose that is waiting to open. downloadOrOpenIssue acts only on an issue
     * whose Uri matches this one, then clears it and moves the issue to mOpeningIssue.
     */
    @Nullable private DatabaseIssue mSelectedIssue;
    /**
     * Issue whose download was requested; onIssueReady accepts only a Uri equal to this one and
     * clears it after starting the reader.
     */
    @Nullable private DatabaseIssue mOpeningIssue;
    private Handler mHandler = new LibraryActivityHandler(this);
    /**
     * Set when a cancelled preview sign-in schedules a delayed finish, so onResume during that
     * delay does not start sign-in again.
     */
    private boolean mIsFinishing;
    @Nullable private TabConfigurationProvider mTabConfigurationProvider;

    /**
     * Filled lazily by issueAccessProvider on first use.
     */
    private IssueAccessInformationProvider mIssueAccessProvider;
    @Nullable private UiConfiguration mUiConfiguration;

    /**
     * Static nested class with only a weak reference, so delayed MSG_OPEN_ISSUE messages in the
     * queue do not hold the activity strongly.
     */
    static class LibraryActivityHandler extends Handler {
        @NonNull private final WeakReference<LibraryActivity> mActivity;

        LibraryActivityHandler(@NonNull final LibraryActivity libraryActivity) {
            mActivity = new WeakReference<>(libraryActivity);
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            if (msg.what != MSG_OPEN_ISSUE) {
                return;
            }

            final DatabaseIssue issue = (DatabaseIssue)msg.obj;
            // Re-runs the full openIssue check; if access is still missing and the sync hint is
            // still set, it queues another retry.
            mActivity.get().openIssue(issue);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Passing null to super means the framework restores no saved fragment state; the tab
        // position comes back through stCurrentTabIndex instead.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(null);

        hideActionBar();
        // Skips all setup when the activity is already finishing at this point, so none of the
        // views, loaders or providers below are created.
        if (isFinishing()) {
            return;
        }

        final AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            // The ad registry is given this activity as its context here and gets it cleared in
            // onDestroy.
            adViewProviderRegistry.updateContext(this);
        }

        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);

        // The app config may be null; every value derived from it below has a fallback, such as
        // null tags, false for the enabled flag, AUTO navigation, and a left-aligned logo.
        final AppConfig appConfig = mUserProfile.getAppConfig();
        final ProductAccessGroupDisplay productAccessGroupDisplay = appConfig != null ? appConfig.productAccessGroupDisplay : null;
        final boolean isMaggioEnabled = appConfig != null && appConfig.isMaggioEnabled();
        final String[] tags = appConfig != null ? appConfig.allAccessEntitlementProductTags : null;
        // The adapter is built before any layout is inflated. Its pages-changed callback rebinds
        // the tab navigator to the pager, and on a reset it forgets the remembered tab and jumps
        // to the first page without animation.
        mLibraryPageAdapter = new LibraryPageAdapter(mLocaleContext, getSupportFragmentManager(), LibraryActivity.this, productAccessGroupDisplay, new LibraryPageAdapter.Callbacks() {
            @Override
            public void onPagesChanged(final boolean resetPages) {
                if (mTabNavigator != null) {
                    mTabNavigator.setViewPager(mViewPager);
                }
                if (mTabNavigator != null && resetPages) {
                    stCurrentTabIndex = -1;
                }
                if (resetPages) {
                    mViewPager.setCurrentItem(0, false);
                }
            }
        }, isMaggioEnabled, tags);

        Librarian.onCreate(this);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The authorization identifier is read through a lambda, so the refresher gets the current
        // value on each call and not the value at creation.
        mAuthorizationTokenRefresher = new AuthorizationTokenRefresher(
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                mUserProfile,
                new Function0<String>() {
                    public String invoke() {
                        return Librarian.getAuthorizationIdentifier(LibraryActivity.this);
                    }
                });

        final boolean useCompactTabNavigator = getResources().getBoolean(R.bool.m_use_compact_tab_navigator);
        final Drawable appLogoDrawable;
        Drawable tabBarAppLogoDrawable;
        final AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
        if (assetPack != null) {
            // Falls back to the regular app logo when the asset pack has no tab bar logo; the menu
            // drawer later checks whether both are the same object.
            appLogoDrawable = assetPack.getDrawable("AppLogo-48h.png");
            tabBarAppLogoDrawable = assetPack.getDrawable("TabBarAppLogo.png");
            if (tabBarAppLogoDrawable == null) {
                tabBarAppLogoDrawable = appLogoDrawable;
            }
        }
        else {
            tabBarAppLogoDrawable = appLogoDrawable = null;
        }

        final int layoutResourceId;
        // Picks the layout. TABBED always uses the full layout and MENU the compact one. AUTO uses
        // compact only when the resource flag is true and a tab bar logo exists; for example, with
        // the flag true but no asset pack, the full layout is used.
        final NavigationMode navigationMode = appConfig != null ? appConfig.getNavigationMode() : NavigationMode.AUTO;
        switch (navigationMode) {
            case TABBED: {
                layoutResourceId = R.layout.m_activity_library;
                break;
            }
            case MENU: {
                layoutResourceId = R.layout.m_activity_library_compact;
                break;
            }
            case AUTO:
            default: {
                layoutResourceId = useCompactTabNavigator && tabBarAppLogoDrawable != null ?
                        R.layout.m_activity_library_compact :
                        R.layout.m_activity_library;
                break;
            }
        }

        setContentView(layoutResourceId);

        // The refresh layout is wrapped in a controller that drives the remote data loading
        // indicator.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(swipeRefreshLayout, this);
        mViewPager = (ViewPager) findViewById(R.id.m_viewpager);
        mTabConfigurationProvider = new TabConfigurationProvider(mUserProfile, this);
        mLibraryViewPagerEventWriter = new LibraryViewPagerEventWriter(mTabConfigurationProvider);
        // The analytics writer and the front section notifier both observe page changes,
        // independently of the navigator's own listener set later.
        mViewPager.addOnPageChangeListener(mLibraryViewPagerEventWriter);
        mViewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.INSTANCE.getFrontSectionChangeNotifier());
        // Bookmarks are configured before the adapter is attached; this depends on the token
        // refresher created above.
        configureBookmarks();
        mViewPager.setAdapter(mLibraryPageAdapter);
        mLibraryPageScroller = new LibraryPageScroller(mViewPager, mLibraryPageAdapter);

        // The inflated layout decides the navigator: the sliding tab strip when it is present,
        // otherwise the menu drawer view from the compact layout.
        final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.m_sliding_tabs);
        if (slidingTabLayout != null) {
            mTabNavigator = slidingTabLayout;
            slidingTabLayout.setTapToScrollToTopListener(new TapToScrollToTopListener() {
                @Override
                public void onTapToScrollToTop() {
                    mLibraryPageScroller.scrollCurrentPageToTop();
                }
            });
        }
        else {
            final MenuTabNavigator menuTabNavigator = (MenuTabNavigator) findViewById(R.id.m_tabs_menu_drawer);
            mTabNavigator = menuTabNavigator;
            menuTabNavigator.setTapToScrollToTopListener(new TapToScrollToTopListener() {
                @Override
                public void onTapToScrollToTop() {
                    mLibraryPageScroller.scrollCurrentPageToTop();
                }
            });

            if (tabBarAppLogoDrawable != null) {
                // The second argument is true only when the tab bar logo is the same drawable as
                // the app logo, that is, when the asset pack had no separate tab bar logo.
                menuTabNavigator.setAppLogo(
                        tabBarAppLogoDrawable,
                        tabBarAppLogoDrawable == appLogoDrawable);
            }
        }
        // configureUI must run after mTabNavigator is assigned, because it applies the tab theme
        // to it.
        configureUI();
        mTabNavigator.setTabTitleProvider(mLibraryPageAdapter.getTabTitleProvider());
        mTabNavigator.setViewPager(mViewPager);
        mTabNavigator.setOnPageChangeListener(mPageChangeListener);

        final ViewGroup fragmentContainer = (ViewGroup)findViewById(R.id.m_library_fragment_container);
        // The fragment presenter shares the overlay container with the paywall presenters below.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, fragmentContainer, getSupportFragmentManager());

        // A privacy policy presenter exists only when the config carries a privacy policy prompt;
        // otherwise the coordinator receives null.
        final PrivacyPolicyPresenter privacyPolicyPresenter = appConfig != null && appConfig.privacyPolicyConfiguration != null && appConfig.privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null ?
                new PrivacyPolicyPresenter(mFragmentPresenter, appConfig.privacyPolicyConfiguration.getPrivacyPolicyPrompt().getFileName()) : null;

        final NewsPaywall paywall = mNewsPaywallHolder.getPaywall();
        final WelcomeViewPresenter welcomeViewPresenter;
        final PurchaseFlowViewPresenter purchaseFlowViewPresenter;

        // The restorer is created whether or not a paywall exists, because synchronizeContent
        // depends on it for every issue sync.
        mAutomaticIapRestorer = new AutomaticIapRestorer(mUserProfile.isIapEnabled(), this);
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(LibraryActivity.this, mAutomaticIapRestorer);

        // Paywall presenters are built only when a paywall exists and its HTML provider is
        // configured; otherwise both are null.
        if (paywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // The first lambda returns true unless the restorer is currently restoring paywall
            // purchases automatically; the second forwards restore results to the UI notifier when
            // there is one.
            final PaywallIapContext paywallIapContext = new PaywallIapContext(
                    new Function0<Boolean>() {
                        @Override
                        public Boolean invoke() {
                            return mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically();
                        }
                    },
                    new Function2<InAppPurchaseDescriptions, Boolean, Unit>() {
                        @Override
                        public Unit invoke(final InAppPurchaseDescriptions inAppPurchaseDescriptions, final Boolean notifyUserIfAccessFound) {
                            if (mSubscriptionRestoreUiNotifier != null) {
                                mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(inAppPurchaseDescriptions, notifyUserIfAccessFound);
                            }
                            return null;
                        }
                    }
            );
            // When the purchase manager is ready, the restorer uses it to restore paywall
            // purchases.
            mPurchaseManager = mProductDetailManagerProvider.productDetailManager(this, paywallIapContext, purchaseManager -> {
                if (mAutomaticIapRestorer != null) {
                    mAutomaticIapRestorer.restorePaywallPurchases(purchaseManager);
                }
            });
            welcomeViewPresenter = new WelcomeViewPresenter(mNewsPaywallHtmlProvider, fragmentContainer, PreferenceManager.getDefaultSharedPreferences(this), mPurchaseManager, paywallIapContext, paywall);
            // One-shot callback: it notifies the welcome presenter and then unregisters itself, so
            // later restorations do not notify it again.
            paywallIapContext.setRestoredActiveSubscriptionCallback(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    welcomeViewPresenter.notifyOnRestoredPurchases();
                    paywallIapContext.setRestoredActiveSubscriptionCallback(null);
                    return null;
                }
            });
            // A purchase flow presenter exists only when the HTML provider has a sign-in screen
            // file.
            File signInScreenFile = mNewsPaywallHtmlProvider.getSignInScreenFile();
            if (signInScreenFile != null) {
                purchaseFlowViewPresenter = new PurchaseFlowViewPresenter(
                        mNewsPaywallHtmlProvider,
                        signInScreenFile,
                        fragmentContainer,
                        paywall,
                        paywallIapContext,
                        new Function0<String>() {
                            @Override
                            public String invoke() {
                                // Looked up on each call, so the purchase flow sees the current
                                // access-to-everything value.
                                return issueAccessProvider().accessToEverything().getStringValue();
                            }
                        },
                        "");
                purchaseFlowViewPresenter.setListener(new PurchaseFlowInteractor(
                        purchaseFlowViewPresenter,
                        mPurchaseManager,
                        paywallIapContext,
                        null));
            }
            else {
                purchaseFlowViewPresenter = null;
            }
        }
        else {
            welcomeViewPresenter = null;
            purchaseFlowViewPresenter = null;
        }

        // The coordinator is also published through the holder so that other components can reach
        // the same instance.
        mNavigationCoordinator = new NavigationCoordinator(privacyPolicyPresenter, welcomeViewPresenter, purchaseFlowViewPresenter, mFragmentPresenter);
        mNavigationCoordinatorHolder.setNavigationCoordinator(mNavigationCoordinator);

        // Starts the products loader; each result updates the tab configurations and may trigger a
        // pending purchase open.
        getSupportLoaderManager().initLoader(LOADER_ID_PAGES, Bundle.EMPTY, this);

        if (LibraryDeployment.INSTANCE.isPreview()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        // The catalog provider is resumed and paused with the activity through casts to this
        // concrete type.
        final CatalogEntryLoaderProvider catalogEntryLoaderProvider = new CatalogEntryLoaderProvider(this, getSupportLoaderManager());
        mCatalogEntryProvider = catalogEntryLoaderProvider;
        catalogEntryLoaderProvider.refresh();

        // mNewsArticleProvider is assigned only in onTabConfigurationUpdated, so the launch intent
        // is checked for notification data only if tab configurations were delivered before this
        // point.
        if (mNewsArticleProvider != null) {
            new ActivityIntentNotificationProcessor(
                    mNewsArticleProvider,
                    mNotificationsManager,
                    mUserProfile,
                    mLocaleContext,
                    this,
                    this,
                    new Function1<NewsFeedClientConfiguration, NewsAccess>() {
                        @Override
                        public NewsAccess invoke(NewsFeedClientConfiguration newsFeedClientConfiguration) {
                            return new NewsAccess(
                                    newsFeedClientConfiguration.getFreeFullArticleAccess(),
                                    appConfig != null ? appConfig.allAccessEntitlementProductTags : null,
                                    LibraryActivity.this,
                                    null,
                                    getSupportLoaderManager(),
                                    issueAccessProvider());
                        }
                    }
            ).checkForNotificationData(getIntent());
        }

        // When a welcome screen will be shown, the first-page analytics event waits for the
        // callback passed in onResume.
        if (welcomeViewPresenter == null || !welcomeViewPresenter.needsToShowWelcomeScreen()) {
            onFirstPageOpened();
        }

        // Restores the remembered tab only if it is still in range; for example, stored index 3
        // with 2 current tabs leaves the pager where it is. The stored value is cleared either
        // way.
        if (stCurrentTabIndex != -1) {
            int currentTabIndex = stCurrentTabIndex;
            stCurrentTabIndex = -1;
            TabConfiguration[] tabConfigs = mTabConfigurationProvider.getCurrentTabConfigurations();
            if (tabConfigs != null && currentTabIndex < tabConfigs.length) {
                mViewPager.setCurrentItem(currentTabIndex, false);
            }
        }

        // Paired with removeListener in onDestroy.
        mFrontTabTracker.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mOpening is still set only when returning from a reader this activity launched.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            return;
        }

        // Clears flags from before the pause; the sync hint is unknown again until the next
        // broadcast.
        mOpening = false;
        mIsInSyncHint = false;

        if (mCatalogEntryProvider != null) {
            ((CatalogEntryLoaderProvider)mCatalogEntryProvider).resume();
        }

        final IntentFilter intentFilter = new IntentFilter(IssueDownloader.ACTION_ERROR);
        intentFilter.addAction(LibrarySync.ACTION_SYNC_START);
        intentFilter.addAction(LibrarySync.ACTION_SYNC_END);
        // The same three actions are handled by mLocalBroadcastReceiver.
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);

        // Preview builds require sign-in before content is synced; the mIsFinishing check prevents
        // relaunching sign-in while a delayed finish is pending.
        final boolean showPreviewLogin = !mIsFinishing && LibraryDeployment.INSTANCE.isPreview() && !mUserProfile.isAuthenticated();
        if (showPreviewLogin) {
            ActivityHelpers.startSignInForResult(this);
            mScreenTracker.currentScreenChanged("PreviewSignIn");
        } else {
            synchronizeContent();
        }

        // Both alerts are checked on every resume; the issues-JSON alert is also checked after
        // each successful issues sync.
        showAppConfigAlertIfNeeded(mUserProfile);
        showIssuesJsonAlertIfNeeded(mUserProfile);

        // Asks for the modal privacy policy and the welcome view; the welcome callback fires the
        // deferred first-page event.
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded();
            mNavigationCoordinator.showModalWelcomeViewIfNeeded(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    onFirstPageOpened();
                    return null;
                }
            });
        }
    }

    private void onFirstPageOpened() {
        // Fires only when the first tab is shown or none is remembered. For example, after pausing
        // on tab 2 and resuming without recreation, the value is 2, so no event is written.
        if ((stCurrentTabIndex == 0 || stCurrentTabIndex == -1) && mLibraryViewPagerEventWriter != null) {
            mLibraryViewPagerEventWriter.onFirstPageOpened();
        }
    }

    /**
     * Issue sync here runs only through the restorer's callback; a null result still syncs issues,
     * just with no receipt for the entitlement refresh.
     */
    private void synchronizeContent() {
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.restoreMaggioPurchases(new Function1<String, Unit>() {
                @Override
                public Unit invoke(String purchaseDetails) {
                    if (purchaseDetails != null) {
                        syncIssues(purchaseDetails);
                    }
                    else {
                        syncIssues(null);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Drops any queued open-issue retry so that it cannot fire while the activity is paused.
        mHandler.removeMessages(MSG_OPEN_ISSUE);
        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        if (mCatalogEntryProvider != null) {
            ((CatalogEntryLoaderProvider)mCatalogEntryProvider).pause();
        }

        // Saved statically so that a recreated activity can restore the tab in onCreate.
        stCurrentTabIndex = mViewPager.getCurrentItem();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the purchase manager, the restorer, the front tab listener
        // and the ad registry context.
        if (this.mPurchaseManager != null) {
            this.mPurchaseManager.dispose(this);
        }
        if (this.mAutomaticIapRestorer != null) {
            this.mAutomaticIapRestorer.invalidate();
        }
        mFrontTabTracker.removeListener(this);
        final AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            adViewProviderRegistry.updateContext(null);
        }
        super.onDestroy();
    }

    /**
     * Column set for the issue-opening loader; the index constants follow the projection order,
     * with 0 for guid and 1 for encryption_iv.
     */
    interface AuthorizedIssueQuery {
        String[] PROJECTION = {
                "guid",
                "encryption_iv",
        };

        int GUID = 0;
        int ENCRYPTION_KEY = 1;
    }


    /**
     * Re-queries the selected issue after an issues sync, so an issue that was not authorized
     * before can open once its data has arrived.
     */
    private void onIssuesSyncCompleted() {
        if (mSelectedIssue != null) {
            final Bundle args = new Bundle();
            args.putParcelable(KEY_SELECTED_ISSUE, mSelectedIssue.uri);
            configureLoaderForOpeningIssue(args);
        }
    }

    /**
     * initLoader reuses an existing loader and ignores new arguments, so restartLoader is used
     * once the loader exists, forcing a query for the new issue Uri.
     */
    private void configureLoaderForOpeningIssue(final Bundle args) {
        final LoaderManager loaderManager = getSupportLoaderManager();
        final Loader<Cursor> loader = loaderManager.getLoader(LOADER_ID_ISSUE_FOR_OPENING);
        if (loader == null) {
            loaderManager.initLoader(LOADER_ID_ISSUE_FOR_OPENING, args, this);
        } else {
            loaderManager.restartLoader(LOADER_ID_ISSUE_FOR_OPENING, args, this);
        }
    }

    private void configureUI() {
        mUiConfiguration = mUserProfile.getUIConfiguration();

        // The logo view exists only in some layouts; without it, only the theme and window colours
        // are applied.
        final ImageView logo = (ImageView)findViewById(R.id.m_app_logo);
        if (logo != null) {
            final AssetPack assetPack = AssetPackHolder.INSTANCE.getAssetPack();
            final Drawable drawable = assetPack != null ? assetPack.getDrawable("AppLogo-48h.png") : null;
            final boolean hasLogo = drawable != null;
            if (hasLogo) {
                logo.setImageDrawable(drawable);
                logo.setVisibility(View.VISIBLE);
                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLibraryPageScroller != null) {
                            mLibraryPageScroller.scrollCurrentPageToTop();
                        }
                    }
                });

                // With no app config the logo is left-aligned. LEFT uses FIT_START and the
                // left-aligned margin; any other position centres it with the centred margin.
                final AppLogoPosition logoPosition = mUserProfile.getAppConfig() != null ? mUserProfile.getAppConfig().getAppLogoPosition() : AppLogoPosition.LEFT;
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)logo.getLayoutParams();
                if (logoPosition == AppLogoPosition.LEFT) {
                    logo.setScaleType(ImageView.ScaleType.FIT_START);
                    params.leftMargin = (int)getResources().getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left);
                } else {
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    params.leftMargin = (int)getResources().getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center);
                }
                logo.setLayoutParams(params);
            } else {
                logo.setVisibility(View.GONE);
            }
        }

        final ColorConfiguration colorConfiguration = mUiConfiguration.getColorsConfiguration();
        final TabNavigatorTheme tabNavigatorTheme = new TabNavigatorTheme(
                colorConfiguration.getColorTabBarBackground(),
                colorConfiguration.getColorTabBarIndicator(),
                mUiConfiguration.getTabBarSelectedIndicatorHeight(),
                mUiConfiguration.getColorsConfiguration().getSelectionViewBackgroundColor(),
                mUiConfiguration.getAppUiConfiguration().getTabBarSelectedItemTitleStyle(),
                mUiConfiguration.getAppUiConfiguration().getTabBarUnselectedItemTitleStyle(),
                mUiConfiguration.getAppUiConfiguration().getTabBarViewBottomPaddingDP());
        // Applies colours, indicator height, title styles and bottom padding to whichever
        // navigator the layout supplied.
        mTabNavigator.setTheme(tabNavigatorTheme);

        final Window window = getWindow();

        // Status bar colour can be set only from API 21 onward; older devices keep their default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(colorConfiguration.getColorPrimaryDark());
        }

        // Window background uses the library background colour from the UI configuration.
        window.setBackgroundDrawable(new ColorDrawable(colorConfiguration.getLibraryBackgroundColor()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // When the products cursor is reset, the adapter is cleared so it no longer reads from
        // that cursor.
        if (id == LOADER_ID_PAGES) {
            if (mLibraryPageAdapter != null) {
                mLibraryPageAdapter.clear();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.verbose(id + ", args: " + args);
        switch (id) {
            case LOADER_ID_PAGES: {
                // Queries all remote issue products with no projection, selection or sort.
                return new CursorLoader(this, LibraryContract.RemoteIssues.PRODUCTS_URI,
                        null, null, null, null);
            }
            case LOADER_ID_ISSUE_FOR_OPENING: {
                // The issue Uri comes from the arguments built with KEY_SELECTED_ISSUE.
                final Uri issueToLoad = args.getParcelable(KEY_SELECTED_ISSUE);
                return new CursorLoader(this, issueToLoad, AuthorizedIssueQuery.PROJECTION, null, null, null);
            }
            default: throw new IllegalArgumentException("bad loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.verbose(loader.getId() + "");
        switch (loader.getId()) {
            case LOADER_ID_PAGES: {
                // A new products cursor refreshes the tab configurations, which reach
                // onTabConfigurationUpdated through the provider's listener.
                mTabConfigurationProvider.updateFromDatabase(data);
                invalidateOptionsMenu();
                // The pages loader finishing is taken as the moment to run a pending open saved
                // after a purchase.
                delayedOpenIssueAfterSync();
                break;
            }
            case LOADER_ID_ISSUE_FOR_OPENING: {
                // An empty cursor means the issue row is gone, so only an error is logged.
                if (data.moveToFirst()) {
                    final Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(data.getString(AuthorizedIssueQuery.GUID));
                    // Acts only if the result is still for the selected issue; if the user has
                    // chosen another issue meanwhile, the stale result is dropped.
                    if (mSelectedIssue != null && uri.equals(mSelectedIssue.uri)) {
                        // A non-empty encryption_iv column counts as authorized; null or empty
                        // shows the not-authorized message.
                        if (!TextUtils.isEmpty(data.getString(AuthorizedIssueQuery.ENCRYPTION_KEY))) {
                            downloadOrOpenIssue(mSelectedIssue);
                        } else {
                            ActivityHelpers.onAccessNotAuthorized(this, mLocaleContext);
                        }
                    }
                } else {
                    Log.error("reloading selected issue failed, data already cleared?");
                }
                break;
            }
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean isPreview = LibraryDeployment.INSTANCE.isPreview();
        // Every activity result reports the return to the front section, whatever the request
        // code.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        switch (requestCode) {
            // Request code 1 is handled as a sign-in result, as its log text and the
            // keep_current_page extra set by onSignIn show.
            case 1: {
                if (resultCode == RESULT_OK) {
                    if (isPreview) {
                        // Preview deployment forwards to the account picker
                        startActivity(new Intent(this, AccountPickerActivity.class));
                        finish();
                        return;
                    } else {
                        Log.debug("sign-in success for requested uri: " + data);

                        // return to the first page unless asked to keep the current one
                        if (!data.getBooleanExtra("keep_current_page", false)) {
                            // Plain sign-in returns to the first tab; sign-in started from an
                            // issue carries keep_current_page true and stays where it was.
                            mViewPager.setCurrentItem(0, false);
                        }

                        // Retries the issue that prompted sign-in, if one is still selected.
                        if (mSelectedIssue != null) {
                            downloadOrOpenIssue(mSelectedIssue);
                        }
                        return;
                    }
                } else if (resultCode == RESULT_CANCELED && isPreview && !mUserProfile.isAuthenticated()) {
                    // abort the app if the login wasn't successful on preview version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Marks the activity as finishing before the delay, so onResume inside the
                        // 500 ms window does not launch sign-in again.
                        mIsFinishing = true;
                        // finish after a short delay
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                        return;
                    }
                    finish();
                    return;
                }
                return;
            }
            // Request code used by showDetailView for the product detail activity.
            case 4328: {
                if (resultCode == RESULT_OK) {
                    // purchase_type defaults to -1. Type 0 shows a purchase toast and queues the
                    // issue to open after sync; type 1 shows a restore toast and only syncs; other
                    // values show no toast but still sync.
                    final int purchaseType = data.getIntExtra("purchase_type", -1);
                    showPurchaseToast(purchaseType);
                    syncIssuesAfterPurchase(data, purchaseType == 0);
                    return;
                }
                return;
            }
            case 5124: {
                // Results the purchase manager consumes stop here; unconsumed ones fall through to
                // super.
                if (this.mPurchaseManager != null && this.mPurchaseManager.processActivityResult(requestCode, data)) {
                    return;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPurchaseToast(final int purchaseType) {
        // Maps type 0 to the purchase string and type 1 to the restore string; any other type logs
        // a warning and shows no toast.
        int message = 0;
        switch (purchaseType) {
            case 0:
                message = R.string.ui_purchase_successful;
                break;
            case 1:
                message = R.string.ui_restore_successful;
                break;
            default:
                Log.warn("Unknown purchase type.");
                return; // Did not recognize purchase type. Exit.
        }

        Toast.makeText(this, mLocaleContext.getString(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs after each products load. With saved arguments, it restarts the issue-opening loader,
     * syncs again, refreshes entitlements with the stored receipt, and clears the arguments so
     * that it runs only once per purchase.
     */
    public void delayedOpenIssueAfterSync() {
        if (mDelayedIssueOpenExtras == null) {
            return;
        }
        getSupportLoaderManager().restartLoader(LOADER_ID_ISSUE_FOR_OPENING, mDelayedIssueOpenExtras, this);
        String receipt = mDelayedIssueOpenExtras.getString("purchase_details");
        mLibrarySync.syncIssues();
        refreshEntitlements(receipt);
        mDelayedIssueOpenExtras = null;
    }

    private void syncIssuesAfterPurchase(final Intent data, boolean isStoredForOpening) {
        final Bundle args = new Bundle();
        // The result intent's data Uri becomes the issue to re-query; the receipt is kept
        // alongside it for the delayed entitlement refresh.
        args.putParcelable(KEY_SELECTED_ISSUE, data.getData());
        String receipt = data.getStringExtra("purchase_details");
        args.putString("purchase_details", receipt);
        // Only a new purchase (type 0) is saved for opening; a restore just syncs.
        if (isStoredForOpening) {
            mDelayedIssueOpenExtras = args;
        }

        // Sync issues from the Maggio.
        syncIssues(receipt);
    }

    @Override
    public void syncIssues(String receipt) {
        mLibrarySync.syncIssues();
        refreshEntitlements(receipt);
    }

    private void refreshEntitlements(String receipt) {
        // Needs both a provider and a receipt; otherwise entitlements are left as they are.
        if(mDistEntitlementsProvider != null && receipt != null) {
            mDistEntitlementsProvider.refreshEntitlements(receipt);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onIssueSelected(final DatabaseIssue issue, final View issueView) {
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Tapped Issue in grid").withAttribute("Tab", mSelectedPagePosition));
        // Must be set before openIssue, because downloadOrOpenIssue proceeds only for the selected
        // issue.
        mSelectedIssue = issue;
        openIssue(issue);
    }

    @Override
    public void onBookmarkSelected(String productTag, int pageIndex) {
        // Goes through the String overload, which first looks up the catalog entry asynchronously.
        showAndOpenIssue(productTag, pageIndex);
    }

    private void showAndOpenIssue(final CatalogEntry catalogEntry, int pageIndex) {
        if (mLibraryPageAdapter == null) {
            return;
        }
        // A null identifier means no tab lists the entry's product tag, so the issue opens without
        // switching tabs.
        String tabIdentifier = tabIdentifierForIssue(catalogEntry);
        if (tabIdentifier != null) {
            int tabPosition = mLibraryPageAdapter.getItemPosition(tabIdentifier);
            // The adapter has no page for that tab, so nothing is opened.
            if (tabPosition == PagerAdapter.POSITION_NONE) {
                Log.warn("No position for tab identifier: " + catalogEntry.getProductTag());
                return;
            }
            mViewPager.setCurrentItem(tabPosition, true);

            // give the tab time to finish switching before opening the issue
            final Object itemObject = mLibraryPageAdapter.instantiateItem(mViewPager, tabPosition);
            if (itemObject instanceof IssueViewDisplayer) {
                final IssueViewDisplayer displayer = (IssueViewDisplayer)itemObject;
                // The 250 ms delay lets the animated tab switch settle before the page scrolls to
                // the issue and opens it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // scroll the tab to show the issue
                        displayer.scrollToDisplayIssue(catalogEntry.getGuid());
                        // Saves the target page before opening, so the reader can start at it.
                        storeCurrentPageIndexForIssue(catalogEntry.getGuid(), pageIndex);
                        mSelectedIssue = (DatabaseIssue)catalogEntry;
                        openIssue(mSelectedIssue);
                    }
                }, 250);
            }
        } else {
            mSelectedIssue = (DatabaseIssue)catalogEntry;
            openIssue(mSelectedIssue);
        }
    }

    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(String guid, int pageIndex) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // the stored page index is zero based
        pageIndex -= 1;
        // One preference per issue, keyed by the prefix plus the issue guid.
        editor.putInt("lastPageIndex." + guid, pageIndex);

        // commit() is synchronous, apply() is asynchronous.
        editor.commit();
    }

    /**
     * Returns the first tab whose productTags, or failing that mainProductTags, contain the
     * entry's product tag; earlier tabs win when several match.
     */
    private String tabIdentifierForIssue(final CatalogEntry catalogEntry) {
        if (mUserProfile == null || mUserProfile.getTabConfigurations() == null) {
            return null;
        }

        for (TabConfiguration tabConfiguration : mUserProfile.getTabConfigurations()) {
            if (tabConfiguration.productTags != null && Arrays.asList(tabConfiguration.productTags).contains(catalogEntry.getProductTag())) {
                return tabConfiguration.identifier;
            }
            else if (tabConfiguration.mainProductTags != null && Arrays.asList(tabConfiguration.mainProductTags).contains(catalogEntry.getProductTag())) {
                return tabConfiguration.identifier;
            }

        }

        return null;
    }

    private void openIssue(final DatabaseIssue issue) {
        // Preview builds skip the access check and always try to download.
        if(LibraryDeployment.INSTANCE.isPreview() || hasAccessToIssue(issue)) {
            downloadOrOpenIssue(issue);
        } else {
            // While a sync is running, missing access may only be stale, so the open is retried
            // after WAIT_SYNC_COMPLETE_MILLIS instead of prompting.
            if (mIsInSyncHint) {
                Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
                // The issue travels in the message object and is unpacked by
                // LibraryActivityHandler.
                final Message msg = mHandler.obtainMessage(MSG_OPEN_ISSUE, issue);
                mHandler.sendMessageDelayed(msg, WAIT_SYNC_COMPLETE_MILLIS);
            } else {
                showDetailViewOrSignIn(issue);
            }
        }
    }

    private boolean hasAccessToIssue(final DatabaseIssue issue) {
        // Only HAS_ACCESS counts; every other IssueAccess value leads to the detail, sign-in or
        // retry path.
        return issueAccessProvider().accessToIssue(issue) == IssueAccess.HAS_ACCESS;
    }

    private void showDetailViewOrSignIn(final DatabaseIssue issue) {
        if (mUserProfile == null) {
            return;
        }

        // In-app purchase takes priority: with IAP enabled and IAP products on the issue, the
        // detail screen is shown even if sign-in is also possible.
        if (mUserProfile.isIapEnabled() && issue.containsIapProducts()) {
            showDetailView(issue);
            return;
        }

        // Otherwise sign-in is offered only when login is enabled, configured and the user is not
        // authenticated; in every other case the tap does nothing.
        if(mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated()) {
            onSignIn(issue.uri);
        }
    }

    @Override
    public void onSignIn(final Uri uri) {
        final Bundle extraData = new Bundle();
        // if sign in started from an issue, we want to stay on the current page
        extraData.putBoolean("keep_current_page", true);
        showLogin(uri, extraData);
    }

    @Override
    public void showLogin() {
        showLogin(null, null);
    }

    /**
     * Paywall-style login config with a coordinator shows the in-app sign-in overlay, and both
     * arguments are unused; otherwise the sign-in activity receives the Uri and extras.
     */
    private void showLogin(Uri uri, Bundle extraData) {
        boolean useInAppSignIn = false;

        final AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig != null) {
            final LoginViewConfiguration loginViewConfiguration = appConfig.loginViewConfiguration;
            useInAppSignIn = loginViewConfiguration != null && loginViewConfiguration.isPaywallSignInConfiguration();
        }

        if (useInAppSignIn && this.mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalSignInView();
        } else {
            // Otherwise start the sign-in activity.
            ActivityHelpers.startSignInForResult(this, uri, extraData);
            mScreenTracker.currentScreenChanged("ShowSignIn");
        }
    }

    private void showDetailView(final DatabaseIssue issue) {
        // The detail activity gets product ids, descriptions and cover data as extras; its result
        // returns with request code 4328.
        final Intent intent = new Intent(Intent.ACTION_VIEW, issue.uri, this, ProductDetailActivity.class);
        intent.putExtra("single_product_id", issue.singleProductIdentifier);
        intent.putExtra("bundle_product", issue.bundleProductIdentifier);
        intent.putExtra("subscription_product_ids", issue.subscriptionProductIdentifiers);
        intent.putExtra("purchases_description", issue.purchasesDescription);
        intent.putExtra("product_name", issue.getProductName());
        intent.putExtra("name", issue.getName());
        intent.putExtra("cover_image_url", issue.getCoverImageUrl());
        intent.putExtra("cover_image_size", issue.getCoverImageSize());
        intent.putExtra("description", issue.getDescription());
        // Tells the detail screen whether to offer login, using the same three conditions as
        // showDetailViewOrSignIn.
        final boolean showLogin = mUserProfile.isUserLoginEnabled()
                && mUserProfile.hasLoginViewConfiguration()
                && !mUserProfile.isAuthenticated();
        intent.putExtra("display_login", showLogin);
        startActivityForResult(intent, 4328);

        mScreenTracker.currentScreenChanged("ShowDetail");
    }

    @Override
    public void onTabConfigurationUpdated(final TabConfiguration[] tabConfigurations) {
        // The title provider is set again before the new configurations are applied, so the
        // navigator reads titles that match the updated pages.
        if (mLibraryPageAdapter != null) {
            if (mTabNavigator != null) {
                mTabNavigator.setTabTitleProvider(mLibraryPageAdapter.getTabTitleProvider());
            }
            mLibraryPageAdapter.setTabConfigurations(tabConfigurations);
        }
        // The push news provider is rebuilt from each new tab list, and the shared tab list holder
        // is updated too.
        mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurations);
        CurrentTabListHolder.setTabsConfiguration(tabConfigurations);
    }

    private void downloadOrOpenIssue(final DatabaseIssue issue) {
        if (issue == null) {
            return;
        }

        // Proceeds only for the currently selected issue and clears the selection, so a duplicate
        // request for the same issue is ignored.
        if (mSelectedIssue != null && issue.uri.equals(mSelectedIssue.uri)) {
            Log.verbose("requesting download for issue: " + issue.uri);
            mSelectedIssue = null;
            mOpeningIssue = issue;

            // Acts as a toggle: if the issue is already downloading, this request cancels it
            // instead of starting another.
            if (!IssueDownloader.INSTANCE.isIssueDownloading(mOpeningIssue.uri)) {
                IssueDownloader.INSTANCE.download(mOpeningIssue.uri, this);
            } else {
                // Already downloading, cancel the download of this issue.
                IssueDownloader.INSTANCE.cancelDownload(mOpeningIssue.uri, false);
            }
        } else {
            Log.verbose("downloadOrOpenIssue request for " + issue.uri + ", but another already selected: " + mSelectedIssue);
        }
    }

    @Override
    public void onIssueReady(final Uri issueUri, final Intent intent) {
        // Ignores ready callbacks for another issue, a second callback while a reader is being
        // opened, or any callback while finishing.
        if (mOpeningIssue == null || !mOpeningIssue.uri.equals(issueUri) || mOpening || isFinishing()) {
            Log.debug("uri does not match expected, uri: " + issueUri + ", mOeningIssue: " + mOpeningIssue + ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
            return;
        }

        Log.debug("opening reading activity");
        LibraryAnalytics.INSTANCE.write(LibraryEvent.create("Opened issue").withAttribute("ProductName", mOpeningIssue.getProductName()).withAttribute("IssueName", mOpeningIssue.getName()));
        mOpening = true;
        // Adds the product tag and, when a profile exists, the spread selection colour to the
        // downloader's intent for the reader.
        intent.putExtra("ProductTag", mOpeningIssue.getProductTag());
        if (mUserProfile != null) {
            intent.putExtra("MaggioSpreadSelectionColor", mUserProfile.getUIConfiguration().getColorsConfiguration().getSpreadSelectionFrameColor());
        }
        startActivity(intent);
        mScreenTracker.currentScreenChanged("OpenIssue");
        // Cleared so that a later ready callback for the same issue does not open it again.
        mOpeningIssue = null;
    }

    @Override
    public void onAppConfigUpdated() {
        // A new app config re-applies the theme and logo, reconfigures bookmarks, rechecks the app
        // alert and updates notification registration.
        configureUI();
        configureBookmarks();
        showAppConfigAlertIfNeeded(mUserProfile);

        if (this.mNotificationsManager != null) {
            this.mNotificationsManager.updateRegistration();
        }
    }

    private void configureBookmarks() {
        // Bookmarks are configured only with a config, a URL, a parseable URL and a token
        // refresher; for example, a malformed URL prints the stack trace and returns.
        if (mUserProfile == null || mUserProfile.getAppConfig() == null) {
            return;
        }
        if (mUserProfile.getAppConfig().bookmarksConfiguration == null) {
            return;
        }
        final String baseURL = mUserProfile.getAppConfig().bookmarksConfiguration.getUrl();
        if (baseURL == null) {
            return;
        }
        URL url = null;
        try {
            url = new URL(baseURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return;
        }
        if (mAuthorizationTokenRefresher == null) {
            return;
        }
        BookmarksProviderHolder.INSTANCE.configure(
                url,
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                PreferenceManager.getDefaultSharedPreferences(this),
                mUserProfile,
                mAuthorizationTokenRefresher
        );
        // Refreshes once right after configuring, so the bookmark list is loaded without waiting
        // for another trigger.
        refreshBookmarks();
    }

    private static void refreshBookmarks() {
        final BookmarksProvider bookmarksProvider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.refresh();
        }
    }

    /**
     * Returns false when building or showing the dialog throws, so callers do not record the alert
     * as shown.
     */
    public boolean showAlert(final AlertConfiguration alertConfiguration) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Set Title
        final TextView title = new TextView(this);
        title.setText(alertConfiguration.title);
        final int padding = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_alert_font_size));
        alert.setCustomTitle(title);

        // Set buttons
        final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
        // Null buttons count as zero, which gives a single neutral dismiss button instead of a
        // list.
        final int buttonsCount = buttons != null ? buttons.length : 0;
        if (buttonsCount > 0) {
            final String[] items = new String[buttonsCount];
            for (int i = 0; i < buttonsCount; i++) {
                items[i] = buttons[i].title;
            }
            alert.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Items were added in button order, so the clicked index selects the matching
                    // button; buttons without a URL just close the dialog.
                    final AlertConfiguration.Button button = buttons[which];
                    if (button.actionUrl != null) {
                        CommonIntentLauncher.openUrl(button.actionUrl, LibraryActivity.this);
                   }
                }
            });
        }
        else {
            alert.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }

        try {
            alert.create().show();
        }
        catch (Exception ex) {
            Log.error(ex);
            return false;
        }
        return true;
    }

    @Override
    public void onSpringboardIssueSelected(String tagIdentifier) {
        if (mLibraryPageAdapter == null) {
            return;
        }
        // Uses the identifier as a tab identifier and switches to that tab with animation, without
        // opening anything.
        int tabPosition = mLibraryPageAdapter.getItemPosition(tagIdentifier);
        if (tabPosition == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: " + tagIdentifier);
            return;
        }
        mViewPager.setCurrentItem(tabPosition, true);
    }

    @Override
    public void onSpringboardEditorialPickSelected(final EditorialPick editorialPick) {
        // Opens the pick's issue by its guid at the pick's page number, which is 1-based as
        // storeCurrentPageIndexForIssue expects.
        showAndOpenIssue(editorialPick.getMaggioGuid(), editorialPick.getPageNumber());
    }

    private void showAndOpenIssue(final String maggioId, final int pageIndex) {
        if (mCatalogEntryProvider ==  null) {
            return;
        }
        // The lookup result arrives asynchronously; a null entry, meaning no catalog match, is
        // ignored.
        mCatalogEntryProvider.getCatalogEntryWithUuid(
                maggioId,
                new Function1<CatalogEntry, Unit>() {
                    @Override
                        public Unit invoke(final CatalogEntry catalogEntry) {
                            if (catalogEntry != null) {
                                showAndOpenIssue(catalogEntry, pageIndex);
                            }
                            return null;
                        }
                }
        );
    }

    /**
     * A config missing a title or identifier is skipped without touching the stored id. Otherwise
     * the alert shows when nag type is 0, nothing is stored, or the id differs. For example, id
     * "A" with nag type 1 and stored "A" shows nothing. With no config, the stored id is removed.
     */
    private void showAppConfigAlertIfNeeded(final UserProfile userProfile) {
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        final AlertConfiguration appAlertConfiguration = appConfig.alertConfiguration;
        final String lastAlertIdentifier = userProfile.getLastAlertIdentifier();

        if (appAlertConfiguration != null && (appAlertConfiguration.title == null || appAlertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        if (appAlertConfiguration != null && (appAlertConfiguration.getNagType() == 0 || lastAlertIdentifier == null || !appAlertConfiguration.identifier.equals(lastAlertIdentifier))) {
            if (showAlert(appAlertConfiguration)) {
                userProfile.setLastAlertIdentifier(appAlertConfiguration.identifier);
            }
        } else if (appAlertConfiguration == null || appAlertConfiguration.identifier == null) {
            userProfile.removeLastAlertIdentifier();
        }
    }

    /**
     * Applies the same show-once rules as the app alert, but to the issues-JSON alert and its own
     * stored identifier.
     */
    private void showIssuesJsonAlertIfNeeded(final UserProfile userProfile) {
        final AlertConfiguration issuesJsonAlertConfiguration = userProfile.getIssuesJsonAlertConfiguration();
        final String lastIssuesAlertIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        if (issuesJsonAlertConfiguration != null && (issuesJsonAlertConfiguration.title == null || issuesJsonAlertConfiguration.identifier == null)) {
            Log.warn("Alert configuration is missing required information.");
            return;
        }

        if (issuesJsonAlertConfiguration != null && (issuesJsonAlertConfiguration.getNagType() == 0 || lastIssuesAlertIdentifier == null || !issuesJsonAlertConfiguration.identifier.equals(lastIssuesAlertIdentifier))) {
            if (showAlert(issuesJsonAlertConfiguration)) {
                userProfile.setLastIssuesJsonAlertIdentifier(issuesJsonAlertConfiguration.identifier);
            }
        } else if (issuesJsonAlertConfiguration == null || issuesJsonAlertConfiguration.identifier == null) {
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    @Override
    public void onFrontTabChanged(String tabTag) {
        // Scans the current tabs for the matching identifier and switches to its index; an unknown
        // tag leaves the pager unchanged.
        TabConfiguration[] tabConfigurations = mTabConfigurationProvider.getCurrentTabConfigurations();
        if (tabConfigurations == null) {
            return;
        }
        int tabIndex = 0;
        for (final TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabTag.equals(tabConfiguration.identifier)) {
                mViewPager.setCurrentItem(tabIndex);
                break;
            }
            tabIndex++;
        }
    }

    /**
     * Looked up on first use and then cached for the life of the activity.
     */
    private IssueAccessInformationProvider issueAccessProvider() {
        if (mIssueAccessProvider == null) {
            mIssueAccessProvider = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        }
        return mIssueAccessProvider;
    }
}
