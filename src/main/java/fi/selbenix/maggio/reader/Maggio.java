/*
 * Builds one process-wide reader instance that checks network permissions, measures the display
 * and heap, sets up image caches, the rule engine, the download queue and the render queue, and
 * then creates, loads and deletes library issues. configureInstance must succeed before
 * getInstance returns anything, and invalidateInstance clears it so it can be configured again.
 * Issue loading runs on a single-thread file-system executor and reports back on the main looper,
 * where each issue's rendering lifecycle is registered with the shared RuleEngine. Presentation
 * infos are stored under random UUID identifiers, and each one forwards analytics events to its
 * listeners together with details of its issue.
 */
package fi.selbenix.maggio.reader;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.interfaces.UrlDownloadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * NOTE: Presentation info and related state are not synchronized; they are meant to be
 * accessed only from the main thread.
 */
public class Maggio {
	/** Key for the spread selection color. */
	public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";

	// Key for the issue presentation identifier
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    /**
     * Prefix of the key under which the last viewed page index is stored.
     */
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";

    /**
     * Ties one presented issue to its identifier, product tag and analytics listeners; the
     * identifier stays null until Maggio.insertNewPresentationInfo assigns one.
     */
    public static class IssuePresentationInfo {
        private final IssueViewModel mIssue;

        /**
         * Filled by addAnalyticsListener, emptied by removeAnalyticsListeners and walked in
         * insertion order by the facade; it is not synchronized, so use it only from the main
         * thread.
         */
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();

        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        private AnalyticsListener mAnalyticsListenerFacade;

        private String mIdentifier;

        private String mProductTag;

        IssuePresentationInfo(IssueViewModel issue) {
            mIssue = issue;

            // Built once, but each getter reads the issue and mProductTag at call time, so a
            // product tag set after construction is still what listeners see.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public String getProductTag() {
            return mProductTag;
        }

        void setProductTag(String productTag) {
            mProductTag = productTag;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        void addAnalyticsListener(AnalyticsListener listener) {
            mClientAnalyticsListeners.add(listener);
        }

        void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        /**
         * Creates the facade on first call and returns that same object afterwards. Each callback
         * ignores the info it is given and passes mAnalyticsInfo to every client listener instead;
         * with no listeners registered the calls do nothing.
         */
        public AnalyticsListener getAnalyticsListener() {
            if (mAnalyticsListenerFacade == null) {
                // Use an inline facade to wrap the AnalyticsListener calls with additional
                // context.
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onNavigatedToPage(AnalyticsInfo info, int pageIndex, String pageId, String pageTitle, String issueSectionId, String issueSectionTitle, String orientation) {
                        for (AnalyticsListener analyticsListener : mClientAnalyticsListeners) {
                            analyticsListener.onNavigatedToPage(mAnalyticsInfo, pageIndex, pageId, pageTitle, issueSectionId, issueSectionTitle, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String issueSectionId, String issueSectionTitle) {
                        for (AnalyticsListener analyticsListener : mClientAnalyticsListeners) {
                            analyticsListener.onNavigatedToThumbnailGrid(mAnalyticsInfo, issueSectionId, issueSectionTitle);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo info, String orientation) {
                        for (AnalyticsListener analyticsListener : mClientAnalyticsListeners) {
                            analyticsListener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
                        for (AnalyticsListener analyticsListener : mClientAnalyticsListeners) {
                            analyticsListener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onLinkClicked(AnalyticsInfo info, String name, String url) {
                        for (AnalyticsListener analyticsListener : mClientAnalyticsListeners) {
                            analyticsListener.onLinkClicked(mAnalyticsInfo, name, url);
                        }
                    }
                };
            }

            return mAnalyticsListenerFacade;
        }
    }

    /**
     * Holds two caches, with ids 1 and 2, which the constructor sets up and getImageCache looks
     * up.
     */
    private ImageCacheManager mImageCacheManager;

    private Factory mFactory;
    private AdManager mAdManager;

    /**
     * Comes from configureInstance as a single-thread executor, so metadata loads run one at a
     * time in submission order.
     */
    private Executor mFileSystemExecutor;
    private RuleEngine mRuleEngine;
    private ImageRenderQueue mImageRenderQueue;

    /**
     * Keyed by the UUID strings from insertNewPresentationInfo; like the rest of the presentation
     * state it is touched only on the main thread.
     */
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    private BookmarksGateway mBookmarksGateway;

    public static boolean isInstanceConfigured() {
        return INSTANCE != null;
    }

	/**
	 * Throws if an instance already exists. INSTANCE is assigned only after the constructor
	 * returns, so a permission or thread check that throws leaves nothing configured, and a later
	 * call can try again with a new executor.
	 */
	public static void configureInstance(AdManager ads, Display display, Application app) {
		if (INSTANCE != null) {
			throw new IllegalStateException("Instance already configured");
		}

		ExecutorService executor = Executors.newSingleThreadExecutor();
		IAppdataNetworking networking = AdsPrivateApi.getAppdataNetworking(ads);
		INSTANCE = new Maggio(ads, executor, display, app, networking);
	}

	public static Maggio getInstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		} else {
			throw new IllegalStateException("Instance not configured");
		}
	}

	/**
	 * Only builds the path of a fixed file name in the context's cache directory; the file is
	 * neither created nor read here.
	 */
	public static File getGlobalParametersStoreFile(Context context) {
		File cacheDir = context.getCacheDir();
		return new File(cacheDir, "maggio-globalparameters.json");
	}

    /**
     * Must run on the main thread, and throws IllegalStateException unless both INTERNET and
     * ACCESS_NETWORK_STATE are granted, before any shared state is touched.
     */
    private Maggio(AdManager ads, Executor fileSystemExecutor, Display display, Application app, UrlDownloadFactory networking) {
		System.out.println("Maggio version 119");

		Assertions.assertMainThread();

		int internet = app.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
		if (internet != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("Maggio requires permission '" + android.Manifest.permission.INTERNET + "'.");
		}

		int accessNetwork = app.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
		if (accessNetwork != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("Maggio requires permission '" + android.Manifest.permission.ACCESS_NETWORK_STATE + "'.");
		}

        // maxMemory is in bytes; dividing twice by 1024 gives MiB. For a 201326592-byte heap that
        // is 192, below 256, so the device is marked low-memory and CANVAS.isWithinMaxDimensions
        // then rejects images larger than the screen resolution.
        long maxMemory = Runtime.getRuntime().maxMemory();

		DisplayResolution resolution = new DisplayResolution(display, app);
		int portraitScreenWidth = resolution.portraitScreenWidth;
		int portraitScreenHeight = resolution.portraitScreenHeight;
		int landScapeScreenWidth = resolution.landscapeScreenWidth;
		int landScapeScreenHeight = resolution.landscapeScreenHeight;

        MaggioGlobals.CANVAS.setDeviceInfo((maxMemory / 1024 / 1024) < 256, resolution);

        // Hands both orientations' screen sizes, the heap limit and the device dpi to Issue before
        // any issue is created here.
        Issue.configure(new DisplayEnvironment(portraitScreenWidth, portraitScreenHeight, landScapeScreenWidth, landScapeScreenHeight, maxMemory, Helpers.getDeviceDpi(app)));

        mAdManager = ads;
		mAdManager.setUsesSlotAds();
		mFileSystemExecutor = fileSystemExecutor;

		// Caches 1 and 2 are set up with the factors 0.5 and 0.3; getImageCache(id) finds them by
		// these same ids.
		mImageCacheManager = new ImageCacheManager(2);

		mImageCacheManager.setUpCache(1, 0.5f);
		mImageCacheManager.setUpCache(2, 0.3f);

		mRuleEngine = new RuleEngine();

		// Downloads go through the networking factory taken from the ad manager, and the queue is
		// shared with every issue through Factory.
		URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue");
		downloadQueue.setUrlDownloadFactory(networking);

		mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, mFileSystemExecutor);

		mImageRenderQueue = new ImageRenderQueue(mRuleEngine);

		mIssuePresentationInfoMap = new HashMap<>();
	}

	/**
	 * After this, getInstance throws until configureInstance runs again.
	 */
	public static void invalidateInstance() {
		INSTANCE = null;
	}

	/**
	 * An empty ID throws IllegalArgumentException, and a null ID throws NullPointerException at
	 * length(). The lifecycle may be null, in which case nothing is registered; unlike
	 * loadLibraryIssue, metadata is not loaded here.
	 */
	public LibraryIssue createLibraryIssue(String issueID, File issueDirectory) {
		if (issueID.length() == 0) {
			throw new IllegalArgumentException("IssueID must not be null or empty");
		}

		IssueRenderingLifecycle rlc = IssueRenderingLifecycle.create(issueID);
		if (rlc != null) {
			mRuleEngine.addRenderingLifecycleListener(rlc);
		}

		return new LibraryIssue(issueID, issueDirectory, mAdManager, mFactory, mFileSystemExecutor, rlc);
	}

	@Deprecated
	public IssueMeta createIssueMeta(String issueID, File issueDirectory) {
		return new IssueMeta(issueID, issueDirectory, mAdManager, mFactory, mFileSystemExecutor);
	}

	/**
	 * Builds the issue and loads its metadata on the file-system executor, then always calls the
	 * listener on the main thread with either the loaded issue or the exception.
	 */
	public void loadLibraryIssue(String issueID, File issueDirectory, LibraryIssueAdditionListener listener) {
		mFileSystemExecutor.execute(() -> {
			IssueRenderingLifecycle rlc = IssueRenderingLifecycle.create(issueID);
			LibraryIssue issue = new LibraryIssue(issueID, issueDirectory, mAdManager, mFactory, mFileSystemExecutor, rlc);
			Exception e = issue.loadMetadata();

			// Posting to the main looper keeps the listener callback and the RuleEngine
			// registration on the main thread, as the class note requires.
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(() -> {
				Assertions.assertMainThread();

				// The lifecycle is registered only after a successful load, so a failed issue
				// leaves no listener behind in the RuleEngine.
				if (e == null && rlc != null) {
					mRuleEngine.addRenderingLifecycleListener(rlc);
				}

				if (e == null) {
					listener.onLoadedLibraryIssue(Maggio.this, issue, issueDirectory);
				} else {
					// The failed issue goes through the same cancel, willBeDeleted and invalidate
					// steps as a deleted one, but its directory on disk is left in place.
					issue.cancel();
					issue.willBeDeleted();
					issue.invalidate();
					listener.onFailedLoadingLibraryIssue(Maggio.this, issueID, issueDirectory, e);
				}
			});
		});
	}

	/**
	 * Same executor-then-main-looper flow as loadLibraryIssue, without any rendering lifecycle to
	 * register.
	 */
	@Deprecated
	public void loadIssueMeta(String issueID, File issueDirectory, IssueMetaAdditionListener listener) {
		mFileSystemExecutor.execute(() -> {
			IssueMeta issueMeta = new IssueMeta(issueID, issueDirectory, mAdManager, mFactory, mFileSystemExecutor);
			Exception e = issueMeta.loadMetadata();

			final Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(() -> {
				Assertions.assertMainThread();

				if (e == null) {
					listener.onLoadedIssueMeta(Maggio.this, issueMeta, issueDirectory);
				} else {
					issueMeta.cancel();
					issueMeta.willBeDeleted();
					issueMeta.invalidate();
					listener.onFailedLoadingIssueMeta(Maggio.this, issueID, issueDirectory, e);
				}
			});
		});
	}

	/**
	 * The base path is read before invalidate() runs, and the directory is removed last, after the
	 * lifecycle listener is unregistered. The cast throws ClassCastException if the issue's
	 * listener is some other type, and a null base path skips deletion.
	 */
	public void deleteLibraryIssue(LibraryIssue issue) {
		issue.willBeDeleted();

		File basePath = issue.getBasePath();

		issue.invalidate();

		IssueRenderingLifecycle rlc = (IssueRenderingLifecycle)issue.getCommonBitmapManagerInfoLoadListener();
		if (rlc != null) {
			mRuleEngine.removeRenderingLifecycleListener(rlc);
		}

		if (basePath != null) {
			Helpers.deleteDirectory(basePath);
		}
	}

	@Deprecated
	public interface IssueMetaAdditionListener {
		void onLoadedIssueMeta(Maggio maggio, IssueMeta issueMeta, File issueDirectory);
		void onFailedLoadingIssueMeta(Maggio maggio, String issueID, File issueDirectory, Exception e);
	}

	public interface LibraryIssueAdditionListener {
		void onLoadedLibraryIssue(Maggio maggio, LibraryIssue issue, File issueDirectory);
		void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File issueDirectory, Exception e);
	}

	public RuleEngine getRuleEngine() {
		return mRuleEngine;
	}

	public ImageRenderQueue getImageRenderQueue() {
		return mImageRenderQueue;
	}

	/**
	 * Valid ids are the 1 and 2 that the constructor set up.
	 */
	public ImageCache getImageCache(int id) {
		return mImageCacheManager.getCache(id);
	}

	public ImageCacheManager getImageCacheManager() {
		return mImageCacheManager;
	}

	public AdManager getAdManager() {
		return mAdManager;
	}

	/**
	 * Throws if the info already has an identifier, so one info cannot be stored twice. Otherwise
	 * it assigns a random UUID, adds an ad-inventory logger as the first analytics listener, and
	 * maps the UUID to the info.
	 */
	String insertNewPresentationInfo(IssuePresentationInfo presentationInfo) {
        if (presentationInfo.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }

        final String identifier = UUID.randomUUID().toString();
        presentationInfo.setIdentifier(identifier);

        // Attach internal ads analytics
        final AdInventoryEventLogger analyticsEventLogger =
                new AdInventoryEventLogger(presentationInfo.getIssue(), mAdManager);
        presentationInfo.addAnalyticsListener(analyticsEventLogger);

        mIssuePresentationInfoMap.put(identifier, presentationInfo);
        return identifier;
    }

	/**
	 * An unknown identifier is ignored. A removed info loses all its listeners, including the ad
	 * logger, so later calls to its facade do nothing.
	 */
	void deletePresentationInfo(String identifier) {
        final IssuePresentationInfo removed = mIssuePresentationInfoMap.remove(identifier);
        if (removed != null) {
            removed.removeAnalyticsListeners();
        }
    }

    /**
     * Returns null for an unknown or deleted identifier after logging an error, so callers must
     * handle null.
     */
    public IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo result = mIssuePresentationInfoMap.get(identifier);
        if (result == null) {
			Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return result;
    }

    /**
     * The gateway stays null until set, and getBookmarksGateway returns whatever was set last.
     */
    public void setBookmarksGateway (BookmarksGateway gateway) {
        mBookmarksGateway = gateway;
    }

    BookmarksGateway getBookmarksGateway () {
        return mBookmarksGateway;
    }

	/**
	 * Null before configureInstance, after invalidateInstance, or when the constructor threw.
	 */
	private static Maggio INSTANCE;
}
