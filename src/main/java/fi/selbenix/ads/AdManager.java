/*
 * Connects the ad library to an Android Application and holds the collaborators every ad type
 * shares. The constructor checks the identifier and permissions, moves any legacy data directory
 * into place, creates the base directory and starts loading ad states asynchronously. Most public
 * calls block in waitForInit until that load's callback has built the AdOperations. Load events go
 * to persistent listeners and slot-ad events go to slot listeners, each posted to the main looper
 * over a snapshot of the listener list. Foreground and background callbacks refresh the MRAID
 * script and slot ads and resume or pause analytics upload.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.richiekit.ApplicationLifecycle;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.AsyncTaskRunner;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;
import fi.selbenix.richiekit.UiThreadExecutor;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;
import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;
import static androidx.annotation.RestrictTo.Scope.TESTS;

/**
 * AdManager instance is the object that connects the ads library with the Android
 * environment it is used in. In addition to the library lifecycle, offers methods that are
 * universal to the types of Ads (non-slot and slot ads alike).
 */
@SuppressWarnings("unused")
@MainThread
public class AdManager extends AdManagerInternal implements SlotAdManager.Listener, AdLoading, AdManagerListening,
        SlotAds, ApplicationLifecycle.Callbacks {

    /**
     * The ad server; the system property fi.selbenix.ads.baseUrl points it elsewhere.
     */
    private static final String BASE_URL_STRING = System.getProperty("fi.selbenix.ads.baseUrl", "https://appdata.vendor.example/");

    /**
     * Embedded in the names of the three ad selector cache files built in startSlotAdManager, so a
     * value of 2 gives names such as "adselectorv2.js"; changing it makes the manager read and
     * write a fresh set of files.
     */
    private static final int AD_SELECTOR_VERSION = 2;
    /**
     * Built with this instance as its callbacks, which is how onAppToForeground and
     * onAppToBackground are delivered.
     */
    private final ApplicationLifecycle mApplicationLifecycle;
    @NonNull
    private final String mApplicationIdentifier;
    @NonNull
    private final File mBaseDir;
    @NonNull
    private final Application mApplication;
    @NonNull
    private final IAppdataNetworking mAppdataNetworking;
    /**
     * One thread, handed to MRAID, analytics upload, the parameter store and the slot ad files, so
     * any work they queue on it runs one task at a time in submission order.
     */
    @NonNull
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Queue used by AdOperations for ad package downloads; the constructor gives it the networking
     * object as its download factory.
     */
    @NonNull
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    /**
     * Set in the AdStates completion callback and polled by waitForInit; volatile makes the write
     * visible to the polling thread whichever thread runs the callback.
     */
    private volatile boolean mInitializationDone;
    /**
     * Null until the AdStates completion callback runs; the ad operation methods log an error and
     * return a neutral result if it is still null after waiting.
     */
    @Nullable
    private AdOperations mAdOperations;
    @NonNull
    private final AdStates mAdStates = new AdStates();
    @NonNull
    private final MraidManager mMraidManager;
    @NonNull
    private final MraidFiles mMraidFiles;
    @NonNull
    private final AnalyticsUploader mAnalyticsUploader;
    @NonNull
    private final AdInventoryAnalytics mAdInventoryAnalytics;
    @NonNull
    private final RichieMraidEventProcessor mEventProcessor;
    /**
     * Created by startSlotAdManager, either explicitly through setUsesSlotAds or lazily by the
     * first slot call; stays null if the ad selector URL cannot be built.
     */
    @Nullable
    private SlotAdManager mSlotAdManager;
    /**
     * Changed only on the main thread; event delivery iterates over a copy so listeners may add or
     * remove themselves during a callback.
     */
    @NonNull
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    @NonNull
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    @NonNull
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final KeyValueStore mGlobalParametersStore;
    /**
     * Set only by the test constructor and ORed into isDownloadingSlotAds.
     */
    private boolean mTesting_isDownloadingSlotAds;
    @NonNull
    private final ConnectivityManager mConnectivityManager;

    @NonNull
    public IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    @RestrictTo(LIBRARY)
    AdManager(@NonNull Application application, @NonNull String applicationIdentifier, @NonNull File baseDir,
                     @NonNull IAppdataNetworking appdataNetworking) {
        System.out.println("Richie Ads version 119");
        mAppdataNetworking = appdataNetworking;
        // The networking field is assigned before this check because it is final and must be set
        // on every path that completes construction.
        Assertions.assertMainThread();
        // TextUtils.isEmpty is true for both null and "", so either is rejected before any
        // directory or collaborator is touched.
        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        // Both permission checks throw IllegalStateException, so an app lacking INTERNET or
        // ACCESS_NETWORK_STATE cannot create a manager at all.
        if (application.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '" + android.Manifest.permission.INTERNET + "'.");
        }
        if (application.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '" + android.Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }
        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");
        // Runs before configureDirectories so that a renamed legacy directory becomes the base
        // directory; configureDirectories then finds it existing and creates nothing.
        migrateLegacyDataDir(application, baseDir);
        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;
        mApplicationLifecycle = new ApplicationLifecycle(application, this);
        URLDownloadQueue adPackagesDownloadQueue;
        mAdPackagesDownloadQueue = adPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages");
        // Package downloads go through the same networking object as every other request.
        adPackagesDownloadQueue.setUrlDownloadFactory(mAppdataNetworking);
        configureDirectories();
        // Starts the asynchronous state load; construction continues without waiting, and later
        // calls that need ad state block in waitForInit.
        initializeAdOperations();
        // The file name is built from the version string "119" and the ".mraid.js" suffix, inside
        // the base directory.
        mMraidFiles = new MraidFiles(mBaseDir, "119", ".mraid.js");
        mMraidManager = new MraidManager(BASE_URL_STRING, "119", mBaseDir, mExecutor, mAppdataNetworking, mMraidFiles);
        NormalClock clock = new NormalClock();
        // Token endpoint is the base URL plus "analytics-upload/v1/new-token"; a system property
        // override of the base URL moves this endpoint as well.
        AnalyticsUserTokenDownloader userTokenDownloader = new AnalyticsUserTokenDownloader(BASE_URL_STRING + "analytics-upload" + "/v1/new-token", mAppdataNetworking);
        new File(mBaseDir, "analyticscache.json");
        // The supplier returns a new random UUID string on every call, so each use gets a distinct
        // identifier.
        mAdInventoryAnalytics = new AdInventoryAnalytics(() -> UUID.randomUUID().toString(), clock);
        // Both the networking plugin and the inventory analytics feed events into the same
        // uploader.
        EventStorePlugin[] eventStorePlugins = {mAppdataNetworking.getEventStorePlugin(), mAdInventoryAnalytics};
        mAnalyticsUploader = new AnalyticsUploader(mApplicationIdentifier,
                userTokenDownloader,
                UiThreadExecutor.INSTANCE, mExecutor,
                BASE_URL_STRING + "analytics-upload" + "/v2/events",
                mAppdataNetworking,
                eventStorePlugins);
        mAnalyticsUploader.start(application);
        File globalParametersStoreFile = new File(mBaseDir, "persisted_ad_parameters.json");
        // The persisted global parameters live in persisted_ad_parameters.json and are loaded
        // here, before any caller can reach get or set through waitForInit.
        mGlobalParametersStore = new KeyValueStore(globalParametersStoreFile, mExecutor, clock);
        mGlobalParametersStore.readPersistedValues();
        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mAppdataNetworking);
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest);
        // Used only by isInternetConnectionAvailable to decide whether refresh should run.
        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Variant of the AdManager constructor that test classes can use to test without
     * initializing the nonTestable parts like networking, etc.
     */
    @RestrictTo(TESTS)
    AdManager(boolean isTesting) {
        // Leaves every collaborator null while the field initializers still create the ad states,
        // executor, handler and listener lists, so only members that use nothing else work on such
        // an instance.
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mAdInventoryAnalytics = null;
        mTesting_isDownloadingSlotAds = isTesting;
    }

    @NonNull
    public static AdManager create(@NonNull Application application, @NonNull String applicationIdentifier) {
        // Uses internal storage.
        return create(application, applicationIdentifier, StorageOption.INTERNAL);
    }

    @NonNull
    public static AdManager create(@NonNull Application application, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption) {
        // Builds the default networking from the application.
        return create(application, applicationIdentifier, storageOption, new AppdataNetworking(application));
    }

    @NonNull
    public static AdManager create(@NonNull Application application, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption, @NonNull IAppdataNetworking appdataNetworking) {
        // Cleanup of the other storage location is queued on a background task and is not awaited
        // before the manager is constructed.
        AdManager.checkForExistingDataAndDeleteIfNeeded(application, applicationIdentifier, storageOption);
        // Throws IllegalArgumentException for EXTERNAL when no SD card directory is available.
        File baseDir = baseDirForStorageOption(application, applicationIdentifier, storageOption);
        return new AdManager(application, applicationIdentifier, baseDir, appdataNetworking);
    }

    private static void checkForExistingDataAndDeleteIfNeeded(@NonNull final Application application, @NonNull final String applicationIdentifier, @NonNull final StorageOption preferredStorageOption) {
        // Deletes data left under the storage option that was not chosen. With INTERNAL preferred
        // and an SD card present, the external directory is checked and removed; with no SD card
        // there is nothing to check. With EXTERNAL preferred, the internal directory is removed.
        AsyncTaskRunner.execute(() -> {
            final StorageOption currentStorageOption;
            if (preferredStorageOption == StorageOption.INTERNAL) {
                if (StorageOption.sdCardFilesDir(application) != null) {
                    currentStorageOption = StorageOption.EXTERNAL;
                } else {
                    Log.debug("No SD card in device.");
                    return;
                }
            } else if (preferredStorageOption == StorageOption.EXTERNAL) {
                currentStorageOption = StorageOption.INTERNAL;
            } else {
                // Thrown inside the background task, not in the caller of create.
                throw new IllegalArgumentException("Invalid data dir location");
            }

            final File currentBaseDir = baseDirForStorageOption(application, applicationIdentifier, currentStorageOption);
            if (currentBaseDir.exists()) {
                Log.debug("Old data dir found at '" + currentBaseDir + "', deleting...");
                // A failed deletion is only logged; creation of the manager is not affected.
                if (Helpers.deleteDirectory(currentBaseDir)) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    @NonNull
    private static File baseDirForStorageOption(@NonNull  final Application application, @NonNull final String applicationIdentifier, @NonNull final StorageOption storageOption) {
        final File result;
        // With identifier "abc" and INTERNAL this resolves to the app files directory plus
        // "RichieAds-abc"; EXTERNAL uses the same name under the SD card files directory.
        switch (storageOption) {
            case INTERNAL:
                result = getRichieAdsDataDir(application.getFilesDir(), applicationIdentifier);
                break;
            case EXTERNAL:
                final File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
                if (sdCardFilesDir != null) {
                    result = getRichieAdsDataDir(sdCardFilesDir, applicationIdentifier);
                } else {
                    throw new IllegalArgumentException("SD card not found");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }

        return result;
    }

    private static void migrateLegacyDataDir(@NonNull final Context context, @NonNull final File destinationBaseDir) {
        // An existing destination is never overwritten or merged with legacy data.
        if (destinationBaseDir.exists()) {
            Log.debug("Destination dir already exists, no need to migrate.");
        } else {
            File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
            // A plain path-prefix comparison decides whether the destination is on the SD card,
            // and legacy data is never moved there.
            if (sdCardFilesDir != null && destinationBaseDir.getAbsolutePath().startsWith(sdCardFilesDir.getAbsolutePath())) {
                Log.warn("Destination dir is on SD card, not migrating.");
            } else {
                File legacyRichieDataDir = AdManager.getLegacyRichieDataDir(context);
                if (legacyRichieDataDir.exists()) {
                    // File.renameTo reports failure by returning false, leaving the legacy
                    // directory in place; slot container directories are migrated only after a
                    // successful rename.
                    boolean moved = legacyRichieDataDir.renameTo(destinationBaseDir);
                    if (moved) {
                        AdDiskMapper.migrateSlotAdContainerDirs(legacyRichieDataDir, destinationBaseDir);
                        Log.debug("Migration successful.");
                    } else {
                        Log.error("Could not move old data directory.");
                    }
                } else {
                    Log.debug("Legacy data dir doesn't exist, no need to migrate.");
                }
            }
        }
    }

    @NonNull
    private static File getRichieAdsDataDir(@NonNull final File baseDir, @NonNull final String applicationIdentifier) {
        // Example: identifier "abc" gives "RichieAds-abc" under the given directory.
        return new File(baseDir, "RichieAds-" + applicationIdentifier);
    }

    @NonNull
    private static File getLegacyRichieDataDir(@NonNull final Context context) {
        // The legacy location is "RichieData" under the app cache directory.
        return new File(context.getCacheDir(), "RichieData");
    }

    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        // Waits first because the slot manager reads the parameter store and base directory that
        // initialization sets up.
        waitForInit();
        // A second call only logs a warning; the existing slot manager and its state are kept.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
        } else {
            startSlotAdManager();
        }
    }

    @Override
    public void addSlotListener(@NonNull final SlotListener slotListener) {
        Assertions.assertMainThread();
        // Duplicates are not filtered, so a listener added twice is called twice per event.
        mSlotListeners.add(slotListener);
    }

    @Override
    public void removeSlotListener(@NonNull final SlotListener slotListener) {
        Assertions.assertMainThread();
        // ArrayList.remove removes only the first matching entry, so a listener added twice must
        // be removed twice.
        if (mSlotListeners.contains(slotListener)) {
            boolean removed = mSlotListeners.remove(slotListener);
            if (removed) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    @Override
    public void addPersistentListener(@NonNull final PersistentListener persistentListener) {
        Assertions.assertMainThread();
        // Duplicates are kept here too; each entry receives every posted event.
        mPersistentListeners.add(persistentListener);
    }

    @Override
    public void removePersistentListener(@NonNull final PersistentListener persistentListener) {
        Assertions.assertMainThread();
        // Removes the first matching entry only.
        if (mPersistentListeners.contains(persistentListener)) {
            boolean removed = mPersistentListeners.remove(persistentListener);
            if (removed) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    @Deprecated
    public void pageViewDidOccur() {
        // Uses "page" as the page name.
        pageViewDidOccur("page");
    }

    @Override
    @Deprecated
    public void pageViewDidOccur(@NonNull final String name) {
        Assertions.assertMainThread();
        // Slot ads are enabled on demand if the app never called setUsesSlotAds.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            this.setUsesSlotAds();
        }
        // Passes a null URL and false, where the two-argument form passes the URL and true.
        mSlotAdManager.pageViewDidOccur(name, null, false);
    }

   @Override
    @Deprecated
    public void pageViewDidOccur(@NonNull final String name, @Nullable final String url) {
       Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            this.setUsesSlotAds();
        }
        mSlotAdManager.pageViewDidOccur(name, url, true);
    }

    @Override
    public SlotAdFlight nextFlightForSlot(@NonNull final String slotName) {
        // Like pageViewDidOccur, the first call enables slot ads if needed before asking for the
        // next flight.
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            this.setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(slotName);
    }

    @Override
    @Nullable
    public Ad getAd(@NonNull String identifier, @NonNull File containerDir) {
        waitForInit();
        Ad ad;
        // Returns null both when the ad is unknown and when AdOperations was never created.
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            ad = null;
        } else {
            ad = mAdOperations.getAd(identifier, containerDir);
        }
        return ad;
    }

    @Override
    public void loadAd(@NonNull String identifier, @NonNull URL url, long contentLength, @NonNull File containerDir) {
        // The content length is forwarded unchanged to AdOperations with the other arguments.
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            mAdOperations.loadAd(identifier, url, contentLength, containerDir);
        }
    }

    @Override
    public void deleteAd(@NonNull String identifier, @NonNull File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            mAdOperations.deleteAd(identifier, containerDir);
        }
    }

    @Override
    public void deleteContainer(@NonNull File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            mAdOperations.deleteContainer(containerDir);
        }
    }

    @Override
    public boolean hasLoadedAd(@NonNull String identifier, File containerDir) {
        waitForInit();
        final boolean hasLoadedAd;
        // Reads the shared ad states directly rather than going through AdOperations.
        final Ad ad = mAdStates.getAd(identifier, containerDir);
        // True only when the ad is in the EXISTS state and its local index file is still present
        // on disk; a missing ad, another state or a deleted index all give false.
        if (ad == null || ad.getState() != Ad.State.EXISTS) {
            hasLoadedAd = false;
        } else {
            hasLoadedAd = ad.getLocalIndex().exists();
        }
        return hasLoadedAd;
    }

    @Override
    public boolean isLoadingAd(@NonNull String identifier, File containerDir) {
        waitForInit();
        // Reports false rather than throwing when AdOperations was never created.
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        } else {
            return mAdOperations.isLoadingAd(identifier, containerDir);
        }
    }

    public void setGlobalPersistedParameter(@NonNull final String key, @NonNull final String value) {
        // Waits so the store's persisted values have been read before this value is written.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    @Nullable
    public String getGlobalPersistedParameter(@NonNull final String key) {
        // Returns null for a key with no stored value.
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    @RestrictTo(TESTS)
    void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    public void addUsageAnalyticsEvent(@NonNull final JSONArray nameList, @NonNull final JSONObject parameterMap) {
        // Uses the "usage" category; the error variant below uses "error".
        addAnalyticsEvent("usage", nameList, parameterMap);
    }

    @Override
    public void addErrorAnalyticsEvent(@NonNull final JSONArray nameList, @NonNull final JSONObject parameterMap) {
        addAnalyticsEvent("error", nameList, parameterMap);
    }

    public void addAnalyticsEvent(@NonNull final String category, @NonNull final JSONArray nameList, @NonNull final JSONObject parameterMap) {
        Assertions.assertMainThread();
        waitForInit();
        // Rejects an empty name list before building anything, so no event without a name path
        // reaches the uploader.
        if (nameList.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        JSONObject eventJSON = new JSONObject();
        final Event event;
        try {
            // The category becomes the first name element. Example: category "usage" with names
            // ["article","open"] yields name ["usage","article","open"] and the given parameters.
            final JSONArray nameJSON = new JSONArray().put(category);
            for (int i = 0; i < nameList.length(); i++) {
                nameJSON.put(nameList.get(i));
            }
            eventJSON.put("name", nameJSON);
            eventJSON.put("parameters", parameterMap);
            event = Event.createEventWithCurrentTimestamp(eventJSON);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            return;
        }
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    @Nullable
    public static Bitmap getPlaceholderImage(@NonNull String identifier, @NonNull File containerDir, boolean isPortrait) {
        // Static, so it works without a manager instance.
        return PlaceholderImages.getPlaceholderImage(identifier, containerDir, isPortrait);
    }

    @Nullable
    public static Bitmap getPlaceholderImage(@NonNull SlotAdFlight flight,
                                             boolean isPortrait) {
        // Reads the identifier and container directory from the flight's ad.
        return getPlaceholderImage(flight.getAd().getIdentifier(), flight.getAd().getContainerDir(), isPortrait);
    }

    @NonNull
    public static Rect getRectForDrawingPlaceholderImage(@NonNull Bitmap bitmap, Rect targetRect) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, targetRect);
    }

    public static void reset(@NonNull Application application, @NonNull StorageOption storageOption, @NonNull String applicationIdentifier) {
        // Static, working only from the storage option and identifier; it removes the current data
        // directory, the legacy directory and the analytics event database, and logs any exception
        // instead of throwing.
        Log.info("Deleting all Richie Ads content.");
        try {
            final File baseDir = baseDirForStorageOption(application, applicationIdentifier, storageOption);
            final boolean dataDeleted = Helpers.deleteDirectory(baseDir);
            if (dataDeleted) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }
            final boolean legacyDataDeleted = Helpers.deleteDirectory(getLegacyRichieDataDir(application));
            if (legacyDataDeleted) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }

            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void logAdDisplayOpportunityEvent(@NonNull final String adReferenceIdentifier) {
        Assertions.assertMainThread();
        waitForInit();
        // Waits for init, then forwards the reference identifier to the inventory analytics.
        mAdInventoryAnalytics.logAdDisplayOpportunityEvent(adReferenceIdentifier);
    }

    @RestrictTo(LIBRARY_GROUP)
    @NonNull
    String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    @NonNull
    @RestrictTo(LIBRARY_GROUP)
    RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    @Override
    @RestrictTo(LIBRARY_GROUP)
    boolean copyMraid(@NonNull String adIdentifier, @NonNull File destinationDir) {
        Log.debug("Copying MRAID...");
        final File source = mMraidFiles.getMraidFile();
        // Example: identifier "ad1" copies to destinationDir/ad1/mraid.js.
        final File destination = new File(destinationDir, adIdentifier + File.separator + "mraid.js");
        // Returns false without copying when the MRAID file has not been fetched yet; a failed
        // copy also returns false.
        if (!source.exists()) {
            Log.warn("Could not find MRAID from " + source.getPath());
            return false;
        }
        if (!Helpers.copyFile(source, destination)) {
            Log.warn("Could not copy MRAID to " + destination.getPath());
            return false;
        }
        return true;
    }

    @Override
    @NonNull
    @RestrictTo(LIBRARY_GROUP)
    Executor getExecutor() {
        return mExecutor;
    }

    @Override
    @Nullable
    @RestrictTo(LIBRARY_GROUP)
    List<String> getAdIdentifiers(@NonNull File containerBaseDir) {
        // Waits for init so the ad states have been loaded before they are listed.
        waitForInit();
        return mAdStates.getAdIdentifiers(containerBaseDir);
    }

    @Override
    @RestrictTo(TESTS)
    public boolean isDownloadingSlotAds() {
       // True in test mode or while an existing slot manager reports that it is downloading.
       return mTesting_isDownloadingSlotAds ||
               (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    public void getUserToken(@NonNull IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        waitForInit();
        // Waits for init, then delegates to the analytics uploader, which reports the token to the
        // given listener.
        mAnalyticsUploader.getUserToken(tokenListener);
    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnLoaded(final @NonNull String identifier, final @NonNull File containerDir) {
        // Posted to the main looper, so listeners run on the main thread in a later message even
        // when this is called from the main thread. The copy is taken when the message runs.
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onLoaded(identifier, containerDir);
            }
        });
    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnLoadStarted(final @NonNull String identifier, final @NonNull File containerDir) {
        // Same delivery as postOnLoaded: main looper, snapshot of the listener list.
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onLoadStarted(identifier, containerDir);
            }
        });
    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnLocalCopyStarted(final @NonNull String identifier, final @NonNull File containerDir) {
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onLocalCopyStarted(identifier, containerDir);
            }
        });
    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnDownloadStarted(final @NonNull String identifier, final @NonNull File containerDir) {
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onDownloadStarted(identifier, containerDir);
            }
        });

    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnDownloadProgress(final @NonNull String identifier, final @NonNull File containerDir, final long bytesTransferred, final long totalBytes) {
        // Byte counts are passed through unchanged from the caller.
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onDownloadProgress(identifier, containerDir, bytesTransferred, totalBytes);
            }
        });
    }

    @RestrictTo(LIBRARY_GROUP)
    void postOnLoadFailed(final @NonNull String identifier, final @NonNull File containerDir) {
        // Failures are delivered the same way as other load events.
        mMainThreadHandler.post(() -> {
            for (final PersistentListener persistentListener : getPersistentListenersCopy()) {
                persistentListener.onLoadFailed(identifier, containerDir);
            }
        });
    }

    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            // mkdir creates only the last path component, so the parent must already exist; a
            // failure is only logged.
            final boolean success = mBaseDir.mkdir();
            if (!success) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        // The callback builds AdOperations before setting the flag; with a volatile flag, any
        // thread that sees it true also sees the new AdOperations.
        mAdStates.startManager(mBaseDir, this, () -> {
            Log.debug("AdStates loading completed.");

            mAdOperations = new AdOperations(AdManager.this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    private void waitForInit() {
        // Polls every 100 ms until the flag is set; an interrupt is logged and the loop keeps
        // waiting.
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException ie) {
                Log.error(ie.toString());
            }
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    private void startSlotAdManager() {
        // Example: application id "abc" gives the base URL plus
        // "slots/v2/android/abc/adselector.js"; if no URL can be built, slot ads stay disabled.
        @Nullable final URL adSelectorUrl = URLDownload.getUrlFromString(BASE_URL_STRING + "slots/v2/android/" + mApplicationIdentifier + "/adselector.js");
        if (adSelectorUrl == null) {
            Log.error("Invalid URL.");
            return;
        }

        // Script, ETag and state files all carry AD_SELECTOR_VERSION in their names, so a version
        // change separates them from older files.
        SlotAdFiles slotAdFiles = new SlotAdFiles(
                UiThreadExecutor.INSTANCE,
                mExecutor,
                new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));

        // The selector script is downloaded into memory through the networking object's download
        // factory.
        URLDownload adSelectorDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(adSelectorUrl);
        SlotAdSelectorDownloader adSelectorJSONFileDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, adSelectorDownload);
        // This instance fills several roles for the slot manager, including its listener, so slot
        // events come back through onAdAvailable and onAllAdsComplete.
        mSlotAdManager = new SlotAdManager(
                slotAdFiles,
                adSelectorJSONFileDownloader,
                new File(mBaseDir, "ads"),
                this,
                this,
                this,
                mGlobalParametersStore,
                this);
    }

    @Override
    public void onAdAvailable(final SlotAdFlight adFlight, final String slotName) {
        // Relays to slot listeners on the main thread.
        postAdAvailable(adFlight, slotName);
    }

    @Override
    public void onAllAdsComplete() {
        // Reported to slot listeners as onAllAdsDownloaded.
        postAllAdsDownloaded();
    }

    @Override
    public void onAdSelectorInjected() {

    }

    /**
     * Checks whether there is a network connection to refresh over.
     * @return true if Internet connection is available, false otherwise
     */
    private boolean isInternetConnectionAvailable() {
        final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A connecting network counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void refresh() {
        // Offline, neither MRAID nor slot ads are refreshed.
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }

        // The MRAID script is refreshed first, then slot ads if they have been enabled.
        mMraidManager.refresh();
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    @RestrictTo(LIBRARY_GROUP)
    public void invalidate() {
        // Stops the uploader first, then deletes the whole base directory including persisted
        // parameters and cached ads.
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    private void postAdAvailable(final SlotAdFlight adFlight, final String slotName) {
        // Same main-looper, snapshot-based delivery as the persistent listener events.
        mMainThreadHandler.post(() -> {
            for (final SlotListener slotListener : getSlotListenersCopy()) {
                slotListener.onAdAvailable(adFlight, slotName);
            }
        });
    }

    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            for (final SlotListener slotListener : getSlotListenersCopy()) {
                slotListener.onAllAdsDownloaded();
            }
        });
    }

    public File getMraidFile() {
        // Returns the MRAID file location whether or not the file exists yet.
        return mMraidFiles.getMraidFile();
    }

    @NonNull
    private List<SlotListener> getSlotListenersCopy() {
        // The copy lets listeners change the list while it is being iterated.
        return new ArrayList<>(mSlotListeners);
    }

    @NonNull
    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    // region Listeners

    public interface SlotListener {
        /**
         * Always called on the main thread through postAdAvailable.
         */
        void onAdAvailable(final SlotAdFlight adFlight, final String slotName);

        /**
         * Called when downloading of the slot ads has completed, whether each ad was
         * downloaded successfully or failed.
         */
        void onAllAdsDownloaded();
    }

    /**
     * Receives notifications about ad load operations: starts, progress, completions
     * and failures.
     */
    public static abstract class PersistentListener {

        /**
         * Called when a load operation finishes.
         */
        public void onLoaded(String identifier, File container) {}

        /**
         * Called when a load operation starts.
         */
        public void onLoadStarted(String identifier, File container) {}

        /**
         * Every method is a no-op, so subclasses override only the events they need.
         */
        public void onLocalCopyStarted(String identifier, File container) {}

        public void onDownloadStarted(String identifier, File container) {}

        /**
         * Values are those passed to postOnDownloadProgress.
         */
        public void onDownloadProgress(String identifier, File container, long bytesTransferred, long totalBytes) {}

        /**
         * Called when a load operation fails.
         */
        public void onLoadFailed(String identifier, File container) {}

    }

    // endregion

    // region Application lifecycle

    @Override
    public void onAppToForeground() {
        // Refreshes content first, then resumes upload and starts a new inventory session.
        Log.debug("");
        refresh();
        mAnalyticsUploader.resume();
        mAdInventoryAnalytics.startSession();
    }

    @Override
    public void onAppToBackground() {
        Log.debug("");
        // Ends the session before pausing the uploader.
        mAdInventoryAnalytics.endSession();
        mAnalyticsUploader.pause();
    }

    //endregion

    @Override
    void registerAdViewWithSlotAd(final AdView adView, final SlotAdFlight slotAdFlight) {
        // Marks the flight as used, then reports each appearance or non-appearance of the view to
        // the slot manager with the flight's ad and slot name; the assertions expect slot ads to
        // be enabled.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
        adView.addViewDidNotAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
    }

    @Override
    void registerAdView(@NonNull AdView adView, @Nullable String adIdentifier) {
        // Without an identifier no appearance or disappearance analytics are registered.
        if (adIdentifier == null) {
            return;
        }
        adView.addViewDidAppearCallback(() -> mAdInventoryAnalytics.logAdAppearanceEvent(adIdentifier));
        adView.addViewDidDisappearCallback(() -> mAdInventoryAnalytics.logAdDisappearanceEvent(adIdentifier));
    }
}
