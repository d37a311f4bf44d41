/*
 * Coordinates downloading, opening and deleting issues. download() loads the issue's row from the
 * content provider into a DownloadTask kept in mTasks, and submitDownload picks a LibraryIssue:
 * the cached one, one loaded from its existing directory, or a new one. onLibraryIssue then
 * decides whether to open it, prepare it, start or continue its download, or fail. Download info
 * (URLs, versions, keys) arrives asynchronously from a DistDownloadInfoProvider, and the load
 * delegate set in onLibraryIssue turns loading callbacks into local broadcasts, process_state
 * updates and listener callbacks. configure() must run before anything else, and the public entry
 * points assert the main thread, where the plain maps and sets are used.
 */
package fi.selbenix.maggio.library.service;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdManagerHolder;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.entitlements.DistDownloadInfo;
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoProvider;
import fi.selbenix.maggio.library.entitlements.DistDownloadInfoProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.event.LibraryEvent;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.AnalyticsEventWriter;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.LoadDelegateSupport;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.LocaleContextHolder;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;
import fi.selbenix.maggio.library.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.StorageOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single-element enum used as a process-wide downloader, so its maps and cached objects live as
 * long as the process.
 */
public enum IssueDownloader {
    INSTANCE;

    /**
     * Debounce delay for DOWNLOADING and COMPLETING writes: each new delayed request cancels the
     * pending one and restarts the 500 ms wait.
     */
    private static final long DEFAULT_PROCESS_STATE_CHANGE_DELAY = 500L;
    private static final int MSG_CHANGE_PROCESS_STATE = 1;
    /**
     * Sent as EXTRA_PROGRESS with DOWNLOAD_STARTING, and with progress broadcasts when the archive
     * size is zero or negative.
     */
    private static final int NO_PROGRESS = -1;

    /**
     * Action and extra names are built from the deployment's prefixes, and all are sent only
     * through LocalBroadcastManager, so receivers must register there.
     */
    @NonNull public static final String ACTION_PAUSE = LibraryDeployment.INSTANCE.getActionPrefix() + "PAUSE";
    @NonNull public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_PROGRESS_CHANGE";
    @NonNull public static final String ACTION_ERROR = LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_OPEN_FAILED";
    @NonNull public static final String ACTION_ISSUE_READY = LibraryDeployment.INSTANCE.getActionPrefix() + "ISSUE_READY";
    @NonNull public static final String ACTION_DOWNLOAD_STARTING = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_STARTING";
    @NonNull public static final String ACTION_DOWNLOAD_COMPLETED = LibraryDeployment.INSTANCE.getActionPrefix() + "DOWNLOAD_COMPLETED";

    @NonNull public static final String EXTRA_PROGRESS = LibraryDeployment.INSTANCE.getExtraPrefix() + "PROGRESS";
    @NonNull public static final String EXTRA_MESSAGE = LibraryDeployment.INSTANCE.getExtraPrefix() + "MESSAGE";
    @NonNull public static final String EXTRA_URI = LibraryDeployment.INSTANCE.getExtraPrefix() + "URI";
    @NonNull public static final String EXTRA_DOWNLOAD_SPEED_STRING = LibraryDeployment.INSTANCE.getExtraPrefix() + "DOWNLOAD_SPEED_STRING";
    @NonNull public static final String EXTRA_PREPARED_FOR_PRESENTATION = LibraryDeployment.INSTANCE.getExtraPrefix() + "PREPARED_FOR_PRESENTATION";

    /**
     * The no-argument Handler constructor binds to the Looper of whichever thread first
     * initializes INSTANCE, and delayed state changes run on that thread.
     */
    @NonNull private Handler mProcessStateChangeHandler = new ProcessStateChangeHandler(this);

    @NonNull private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Active downloads by issue URI. An entry lives from startDownload until the issue is ready,
     * cancelled or fails, and isIssueDownloading checks only for its presence.
     */
    @NonNull private final ConcurrentHashMap<Uri, DownloadTask> mTasks = new ConcurrentHashMap<>();

    /**
     * Time of the last progress broadcast per URI, used to send at most one every 250 ms. It is
     * cleared on cancel and on ready, so the next download's first progress is broadcast at once.
     */
    @NonNull private Map<Uri, Long> mLastNotificationPostDates = new HashMap<>();

    /**
     * LibraryIssue objects by URI, kept after a download finishes so later opens reuse them
     * instead of reloading from disk. Only the delete paths remove entries.
     */
    @NonNull private Map<Uri, LibraryIssue> mIssues = new HashMap<>();

    /**
     * URIs whose download-info request is in flight. Removing a URI makes the pending provider
     * callback in download(task, isContinue) return without acting, which is how cancel, delete
     * and restart discard stale responses.
     */
    @NonNull private Set<Uri> mIssuesWaitingForDownloadInformation = new HashSet<>();

    @NonNull private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;
    @NonNull private final AdManagerHolder mAdManagerHolder = AdManagerHolder.INSTANCE;

    @NonNull private Context mContext;
    @NonNull private LocalBroadcastManager mBroadcastManager;
    @NonNull private AsyncQueryHandler mQueryHandler;
    @NonNull private StorageOption mStorageLocation;

    /**
     * Filled by ensureUser() on the first download(). Its key and iv are read by
     * getDataEncryptionKey and getDataEncryptionIv.
     */
    @Nullable private AppConfig mAppConfig; // initialized on-demand
    /**
     * Fetched on the first download(). If it is still null when download(task, isContinue) runs,
     * the download is cancelled and its data deleted.
     */
    @Nullable private DistDownloadInfoProvider mDownloadInfoProvider;

    /**
     * Receives the intent that opens a ready issue. Tasks hold these weakly, so registering one
     * does not keep it alive.
     */
    public interface DownloadCallbacks {
        void onIssueReady(Uri issueUri, Intent launchIntentToOpen);
    }

    /**
     * State of one download. issueValues is the row read with IssueQuery.PROJECTION, and
     * downloadInfo is set later by the provider callback for the decrypting data processor.
     * processState mirrors the last value written to the provider so that repeated writes are
     * skipped.
     */
    static class DownloadTask {
        Uri issueUri;
        ContentValues issueValues;
        DistDownloadInfo downloadInfo;
        String processState;
        String notificationTag;

        /**
         * timesStarted is incremented per submitDownload, and startMillis is taken at construction
         * as the base for the "Duration" analytics attribute.
         */
        int timesStarted;
        long startMillis = System.currentTimeMillis();

        LibraryIssue mLibraryIssue;
        ArrayList<WeakReference<DownloadCallbacks>> listeners = new ArrayList<>();

        DownloadTask(@NonNull Uri issueUri, @NonNull ContentValues issueValues, @NonNull DownloadCallbacks listener) {
            this.issueUri = issueUri;
            this.issueValues = issueValues;
            addListener(listener);
        }

        /**
         * Adds the listener at most once, comparing by identity. While scanning, entries whose
         * referent has been collected are dropped.
         */
        void addListener(@NonNull DownloadCallbacks listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener must be non null");
            }

            Iterator<WeakReference<DownloadCallbacks>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<DownloadCallbacks> listenerEntry = iterator.next();

                DownloadCallbacks existingListener = listenerEntry.get();
                if (existingListener == null) { // entry without listener, remove to prevent memory leak
                    Log.warn("existing listener already detached, removing entry");

                    iterator.remove();
                } else if (existingListener == listener) { // we already have this listener, do nothing
                    Log.debug("listener already registered: " + listener);

                    return;
                }
            }

            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Delivers delayed process-state changes and holds the downloader only weakly.
     */
    static class ProcessStateChangeHandler extends Handler {
        private final WeakReference<IssueDownloader> mService;

        ProcessStateChangeHandler(IssueDownloader service) {
            mService = new WeakReference<>(service);
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHANGE_PROCESS_STATE:
                ChangeStateData data = (ChangeStateData)msg.obj;
                // This immediate write is the only place a delayed state reaches
                // task.processState, so until it runs the delayed variant keeps rescheduling.
                mService.get().setIssueProcessState(data.task, data.newState);
                break;
            }
        }
    }

    /**
     * Payload of a delayed state message. equals and hashCode compare newState only, so payloads
     * for different tasks with the same state are equal.
     */
    static final class ChangeStateData {
        final DownloadTask task;
        final String newState;

        private ChangeStateData(@NonNull DownloadTask task, @NonNull String newState) {
            this.task = task;
            this.newState = newState;
        }

        @Override public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChangeStateData that = (ChangeStateData)o;

            if (newState != null) {
                return newState.equals(that.newState);
            } else {
                //noinspection SimplifiableIfStatement
                return that.newState == null;
            }
        }

        @Override public final int hashCode() {
            return newState != null ? newState.hashCode() : 0;
        }
    }

    /**
     * Columns loaded for an issue row; only "guid", "archive_size" and "metadata_size" are read
     * back in this class.
     */
    interface IssueQuery {
        String[] PROJECTION = {
            "archive_url",
            "metadata_url",
            "package_version",
            "metadata_version",
            "variant_name",
            "archive_size",
            "metadata_size",
            "name",
            "product_name",
            "guid"
        };
    }

    /**
     * Adds no completion overrides, so update results are not observed; the writes run on the
     * AsyncQueryHandler worker thread.
     */
    static class DownloadServiceAsyncQueryHandler extends AsyncQueryHandler {
        DownloadServiceAsyncQueryHandler(ContentResolver resolver) {
            super(resolver);
        }
    }

    // Configuration

    public final void configure(@NonNull Context context, @NonNull StorageOption storageLocation) {
        // Must run before download() or any notify path, because those dereference mContext,
        // mBroadcastManager, mQueryHandler and mStorageLocation. A second call replaces all four.
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mQueryHandler = new DownloadServiceAsyncQueryHandler(context.getContentResolver());
        mStorageLocation = storageLocation;

        // With null the reset covers the whole RemoteIssues table: rows left in COMPLETING by an
        // earlier process have no task to finish them, so they go back to READY.
        startClearCompletingStateUpdate(null); // reset issues left in COMPLETING state
    }

    // Basic manipulation of Issue downloads

    public final void deleteAllIssues() {
        // Also drops each URI from the waiting set, so a pending download-info response for it is
        // ignored.
        for (Uri uri : mIssues.keySet()) {
            mIssuesWaitingForDownloadInformation.remove(uri);

            LibraryIssue libraryIssue = mIssues.get(uri);
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        }

        mIssues.clear();
    }

    /**
     * True from startDownload until ready, cancel or error removes the task.
     */
    public final boolean isIssueDownloading(@NonNull Uri issueUri) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(issueUri);
        return task != null;
    }

    /**
     * Does nothing for a URI that already has a task: the new listener is not added and only a
     * warning is logged. ensureMaggio runs first because submitDownload uses Maggio.getInstance().
     */
    public final void download(@NonNull Uri issueUri, @NonNull DownloadCallbacks listener) {
        Assertions.assertMainThread();

        ensureMaggio();

        // Cached on the first call; download(task, isContinue) cancels if this is still null.
        if (mDownloadInfoProvider == null) {
            mDownloadInfoProvider = DistDownloadInfoProviderHolder.INSTANCE.getDownloadInfoProvider();
        }

        Log.debug("uri: " + issueUri + ", listener: " + listener);

        DownloadTask task = mTasks.get(issueUri);
        if (task == null) { // new download job
            startDownload(issueUri, listener);
        } else {
            Log.warn("Issue is already downloading: " + issueUri);
        }
    }

    /**
     * With delete false the files stay and PAUSED is written. With delete true, UNKNOWN is written
     * and deleteIssue then removes the LibraryIssue, finding no task because it was already
     * removed.
     */
    public final void cancelDownload(@NonNull Uri issueUri, boolean delete) {
        Assertions.assertMainThread();

        mLastNotificationPostDates.remove(issueUri);

        DownloadTask task = mTasks.get(issueUri);

        if (task != null) {
            cancelDownloadTaskAndNotify(issueUri, task, !delete);
            if (delete) {
                deleteIssue(issueUri);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + issueUri);
        }
    }

    /**
     * Restarts from scratch with the first still-live listener of the old task. If every listener
     * has been collected, no new download starts.
     */
    public final void cancelAndRestartDownload(@NonNull Uri issueUri) {
        Assertions.assertMainThread();

        // Cleared first so an in-flight info response for the old attempt is dropped.
        mIssuesWaitingForDownloadInformation.remove(issueUri);

        DownloadTask task = mTasks.get(issueUri);
        if (task != null) {
            cancelDownload(issueUri, true);

            // The local task reference keeps its listener list readable after cancelDownload has
            // removed the task from mTasks.
            ArrayList<WeakReference<DownloadCallbacks>> listeners = task.listeners;

            DownloadCallbacks listener = null;
            for (WeakReference<DownloadCallbacks> listenerRef : listeners) {
                if (listener == null) {
                    listener = listenerRef.get();
                }
            }
            if (listener != null) {
                startDownload(issueUri, listener);
            }
        }
    }

    /**
     * Deletes the stored issue whether or not it is downloading; an active task is cancelled first
     * with state UNKNOWN.
     */
    public final void deleteIssue(@NonNull Uri issueUri) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(issueUri);
        if (task != null) {
            cancelDownloadTaskAndNotify(issueUri, task, false);
        }

        deleteLibraryIssue(issueUri);
    }

    private void deleteLibraryIssue(@NonNull Uri issueUri) {
        mIssuesWaitingForDownloadInformation.remove(issueUri);

        LibraryIssue libraryIssue = mIssues.get(issueUri);
        if (libraryIssue != null) {
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
            mIssues.remove(issueUri);
        }
    }

    /**
     * The state write and the ACTION_PAUSE broadcast happen before removal from mTasks.
     * ACTION_PAUSE is sent even when the caller goes on to delete.
     */
    private void cancelDownloadTaskAndNotify(@NonNull Uri issueUri, @NonNull DownloadTask task, boolean paused) {
        mIssuesWaitingForDownloadInformation.remove(issueUri);

        cancelDownload(task, paused);
        notifyDownloadPaused(issueUri);
        mTasks.remove(issueUri);
    }

    /**
     * Exceptions from cancel are logged so that the state is still written. removeMessages clears
     * delayed changes for every task, since one Handler is shared, so none can later overwrite
     * PAUSED or UNKNOWN.
     */
    private void cancelDownload(@NonNull DownloadTask task, boolean paused) {
        LibraryIssue libraryIssue = task.mLibraryIssue;
        if (libraryIssue != null) {
            try {
                libraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }

        mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
        setIssueProcessState(task, paused ? "PAUSED" : "UNKNOWN");
    }

    /**
     * Reads the issue row synchronously on the calling thread. DOWNLOAD_STARTING is broadcast even
     * when the row is missing, in which case no task is created.
     */
    private void startDownload(@NonNull Uri issueUri, @NonNull DownloadCallbacks listener) {
        ContentValues issueValues = new ContentValues();
        ContentResolver contentResolver = mContext.getContentResolver();
        boolean result = LibraryContract.RemoteIssues.loadInto(contentResolver, issueUri, IssueQuery.PROJECTION, issueValues);
        notifyDownloadStarting(issueUri);

        if (result) {
            DownloadTask task = new DownloadTask(issueUri, issueValues, listener);
            mTasks.put(issueUri, task);

            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + issueUri);
        }
    }

    private void notifyDownloadStarting(@NonNull Uri uri) {
        Intent statusIntent = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    private void notifyDownloadPaused(@NonNull Uri uri) {
        Intent pausedIntent = new Intent(ACTION_PAUSE).putExtra(EXTRA_URI, uri);
        mBroadcastManager.sendBroadcast(pausedIntent);
    }

    /**
     * Chooses where the LibraryIssue comes from, using the directory derived from the row's guid
     * and the cached entry in mIssues; every branch ends in onLibraryIssue.
     */
    private void submitDownload(@NonNull DownloadTask task) {
        Uri uri = task.issueUri;
        ContentValues issueValues = task.issueValues;

        String guid = issueValues.getAsString("guid");
        final File previousDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, guid);

        task.timesStarted++;

        // QUEUED is written before any asynchronous work, so the row changes state at once.
        setIssueProcessState(task, "QUEUED");

        final LibraryIssue libraryIssue = mIssues.get(uri);

        // Existing directory: reuse the cached object, or load from disk. A failed load deletes
        // the issue and downloads it anew.
        if (previousDownloadDir != null && previousDownloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");

            if (libraryIssue != null) {
                onLibraryIssue(uri, libraryIssue, issueValues);
            } else {
                // Loading is asynchronous, and onLibraryIssue ignores the result if the task was
                // removed in the meantime.
                Maggio.getInstance().loadLibraryIssue(guid, previousDownloadDir, new Maggio.LibraryIssueAdditionListener() {

                    @Override public void onLoadedLibraryIssue(@NonNull Maggio maggio, @NonNull LibraryIssue issue, @NonNull File filePath) {
                        IssueDownloader.this.onLibraryIssue(uri, issue, issueValues);
                    }

                    @Override public void onFailedLoadingLibraryIssue(@NonNull Maggio maggio, @NonNull String issueID, @NonNull File filePath, @NonNull Exception e) {
                        Log.error("issueID: " + issueID + ", filePath: " + filePath, e);

                        deleteIssueDirAndDownload(previousDownloadDir, uri, guid, issueValues);
                    }
                });
            }
        } else {
            Log.debug("no previous issue directory, create");

            // No directory but a cached object: recreate the directory and reuse the object.
            // Otherwise a new LibraryIssue is created.
            if (libraryIssue != null && previousDownloadDir != null) {
                if (!previousDownloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + previousDownloadDir);
                }

                onLibraryIssue(uri, libraryIssue, issueValues);
            } else {
                downloadNewIssue(previousDownloadDir, uri, guid, issueValues);
            }
        }
    }

    /**
     * Deletes the cached LibraryIssue and its data through Maggio before creating a fresh one in
     * the same directory.
     */
    private void deleteIssueDirAndDownload(@NonNull File previousDownloadDir,
                                           @NonNull Uri uri, @NonNull String guid,
                                           @NonNull ContentValues issueValues) {
        deleteLibraryIssue(uri);
        downloadNewIssue(previousDownloadDir, uri, guid, issueValues);
    }

    private void downloadNewIssue(@NonNull File downloadDir, @NonNull Uri uri,
                                  @NonNull String guid, @NonNull ContentValues issueValues) {
        // mkdirs returns false both when the directory already exists and when creation fails; in
        // either case the issue is still created.
        if (!downloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + downloadDir);
        }

        onLibraryIssue(uri, Maggio.getInstance().createLibraryIssue(guid, downloadDir), issueValues);
    }

    /**
     * Immediate write, skipped when unchanged. task.processState changes before the asynchronous
     * update finishes, so QUEUED then DOWNLOADING writes twice, and a second DOWNLOADING writes
     * nothing.
     */
    private void setIssueProcessState(@NonNull DownloadTask task, String processState) {
        if (! processState.equals(task.processState)) {
            // The table-wide reset is queued on the AsyncQueryHandler worker ahead of this row's
            // own update, so it cannot undo the COMPLETING written here.
            if ("COMPLETING".equals(processState)) {
                // also reset other issues left in COMPLETING state
                startClearCompletingStateUpdate(null);
            }

            ContentValues values = new ContentValues(1);
            values.put("process_state", processState);
            mQueryHandler.startUpdate(0, task, task.issueUri, values, null, null);
            task.processState = processState;

            Log.debug("process state updated to: " + processState + " for " + task.issueUri);
        }
    }

    /**
     * Compares with the last written state, not with the pending one. For example, progress every
     * 100 ms keeps pushing a DOWNLOADING write back until 500 ms pass without a call.
     */
    private void setIssueProcessState(@NonNull DownloadTask task, String processState, long delay) {
        if (! processState.equals(task.processState)) {
            ChangeStateData data = new ChangeStateData(task, processState);
            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
            mProcessStateChangeHandler.sendMessageDelayed(mProcessStateChangeHandler.obtainMessage(MSG_CHANGE_PROCESS_STATE, data), delay);
        }
    }

    /**
     * The selection limits the update to rows currently in COMPLETING. A null uri covers every
     * issue; otherwise only that row is touched.
     */
    private void startClearCompletingStateUpdate(Uri uri) {
        ContentValues values = new ContentValues(1);
        values.put("process_state", "READY");

        mQueryHandler.startUpdate(0,
                null,
                uri == null ? LibraryContract.RemoteIssues.CONTENT_URI : uri,
                values,
                "process_state=?",
                new String[] {"COMPLETING"});
    }

    /**
     * Final success step. It writes READY, applies the zoom factor, broadcasts ISSUE_READY, hands
     * each live listener an opening intent and then drops the task. When no task exists, nothing
     * is written or sent.
     */
    private void notifyIssueReady(@NonNull Uri uri, @NonNull LibraryIssue libraryIssue) {
        Log.debug("notifyIssueReady for " + uri);

        mLastNotificationPostDates.remove(uri);

        DownloadTask task = mTasks.get(uri);

        if (task != null) {
            writeEventIssueReady();

            // Drops a pending delayed DOWNLOADING or COMPLETING so it cannot land after READY.
            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
            setIssueProcessState(task, "READY");

            setCustomMaximumZoomFactor(mContext, libraryIssue);

            Log.debug("notifying " + task.listeners.size() + " listeners");

            Intent intent = new Intent(ACTION_ISSUE_READY).putExtra(EXTRA_URI, task.issueUri);
            mBroadcastManager.sendBroadcast(intent);

            for (WeakReference<DownloadCallbacks> taskTrackerRef : task.listeners) {
                DownloadCallbacks taskTracker = taskTrackerRef.get();
                if (taskTracker != null) {
                    // Each listener gets its own intent built by intentForReadingActivity.
                    taskTracker.onIssueReady(uri, libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));
                } else {
                    Log.warn("not notifying about issue ready, listener already released");
                }
            }

            mTasks.remove(uri);
        } else {
            Log.warn("there was no task for uri: " + uri);
        }
    }

    /**
     * Re-read from the user profile each time an issue is prepared or becomes ready, so
     * zoom-setting changes apply to the next open.
     */
    private static void setCustomMaximumZoomFactor(@NonNull Context context, @NonNull LibraryIssue libraryIssue) {
        UserProfile user = UserProfile.newInstance(context);
        libraryIssue.setCustomMaximumZoomFactor(user.getZoomFactor());
    }

    /**
     * Does nothing once the task is gone. Otherwise it debounces the DOWNLOADING write and
     * throttles broadcasts per URI.
     */
    private void notifyDownloadProgressed(@NonNull Uri uri,
                                          long totalArchiveBytesDownloaded,
                                          long totalArchiveSizeInBytes,
                                          double bytesPerSecond,
                                          boolean preparedForPresentation) {
        DownloadTask task = mTasks.get(uri);

        if (task == null) {
            return;
        }

        boolean haveTotal = (totalArchiveSizeInBytes > 0);

        setIssueProcessState(task, "DOWNLOADING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        // Without an earlier time the base is 0, so the first call broadcasts. For example, calls
        // at 1000, 1100 and 1260 ms broadcast at 1000 and 1260.
        long prevPostDateMs = mLastNotificationPostDates.containsKey(uri) ? mLastNotificationPostDates.get(uri) : 0;
        long nowMs = System.currentTimeMillis();
        boolean willBroadcast = (nowMs - prevPostDateMs >= 250);

        if (willBroadcast) {
            postDownloadProgressBroadcast(uri, totalArchiveBytesDownloaded,
                    totalArchiveSizeInBytes,
                    bytesPerSecond,
                    preparedForPresentation,
                    haveTotal);
            mLastNotificationPostDates.put(uri, nowMs);
        }
    }

    /**
     * Byte counts arrive as floats, and the percentage is truncated toward zero. For example,
     * 3,000,000 of 12,000,000 bytes gives 0.25 × 100 = 25.
     */
    private void postDownloadProgressBroadcast(@NonNull Uri uri, float totalArchiveBytesDownloaded,
                                               float totalArchiveSizeInBytes,
                                               double bytesPerSecond,
                                               boolean isPreparedForPresentation,
                                               boolean haveTotal) {
        Intent statusIntent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        int progress = haveTotal ? (int)((totalArchiveBytesDownloaded / totalArchiveSizeInBytes) * 100.0F) : NO_PROGRESS;
        statusIntent.putExtra(EXTRA_PROGRESS, progress);
        statusIntent.putExtra(EXTRA_URI, uri);
        statusIntent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(bytesPerSecond));
        statusIntent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, isPreparedForPresentation);
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Zero or negative speeds give an empty string. For example, 512,000 B/s is 500 kB/s, and
     * 1,572,864 B/s is 1536 kB, above 1024, so 1.5 MB/s. Locale.US keeps a dot as the decimal
     * separator.
     */
    @NonNull private static String getDownloadSpeedString(double bytesPerSecond) {
        String downloadSpeedString = "";
        if (bytesPerSecond > 0.0) {
            double kiloBytesPerSecond = bytesPerSecond / 1024.0;

            if (kiloBytesPerSecond > 1024.0) {
                double megaBytesPerSecond = kiloBytesPerSecond / 1024.0;
                downloadSpeedString = String.format(Locale.US, "%.1f", megaBytesPerSecond) + " MB/s";
            } else {
                downloadSpeedString = String.format(Locale.US, "%.0f", kiloBytesPerSecond) + " kB/s";
            }
        }
        return downloadSpeedString;
    }

    /**
     * Marks the end of the transfer, not readiness: it logs the duration, schedules COMPLETING
     * after the debounce delay and broadcasts ACTION_DOWNLOAD_COMPLETED.
     */
    private void notifyDownloadCompleted(@NonNull Uri uri) {
        Log.debug("download completed for: " + uri);

        DownloadTask task = mTasks.get(uri);
        if (task == null) {
            return;
        }
        writeEventDownloadCompleted(task);

        setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        Intent statusIntent = new Intent(ACTION_DOWNLOAD_COMPLETED).putExtra(EXTRA_URI, task.issueUri);
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The exception is not passed on; receivers always get the generic localized message,
     * formatted with an empty argument.
     */
    private void notifyError(@NonNull DownloadTask task, @Nullable Exception e) {
        notifyError(task, mLocaleContext.getString(R.string.ui_error_generic_issue_open_error, ""));
    }

    private void notifyError(@NonNull DownloadTask task, @NonNull String message) {
        Intent statusIntent = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_URI, task.issueUri);
        mBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * On success preparation ends in notifyIssueReady. On failure the exception is reported, an
     * error is broadcast and the download is cancelled with its data deleted.
     */
    private void startPreparingForPresentation(@NonNull DownloadTask task, @NonNull Uri uri, @NonNull final LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + uri);

        setIssueProcessState(task, "COMPLETING", DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        setCustomMaximumZoomFactor(mContext, libraryIssue);

        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(@NonNull LibraryIssue libraryIssueToReady) {
                notifyIssueReady(uri, libraryIssueToReady);
            }

            @Override
            public void onLibraryIssuePreparationFailed(@NonNull LibraryIssue libraryIssue, @Nullable Exception e) {
                Librarian.reportException("libraryIssue: " + libraryIssue, e);

                notifyError(task, e);
                cancelDownload(uri, true);
            }
        });
    }

    /**
     * Central dispatcher reached from every branch of submitDownload and from the FileNotFound
     * retry. The first LibraryIssue stored for a URI stays in mIssues, and the task always points
     * at the latest one.
     */
    private void onLibraryIssue(@NonNull final Uri uri, @NonNull final LibraryIssue libraryIssue, @NonNull final ContentValues values) {
        Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + values);

        final DownloadTask task = mTasks.get(uri);

        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: " + uri);
            return;
        }

        if (!mIssues.containsKey(uri)) {
            mIssues.put(uri, libraryIssue);
        }

        task.mLibraryIssue = libraryIssue;

        // The directory is recomputed from the guid so the load-failure callback can retry into
        // the same place.
        final String guid = values.getAsString("guid");
        final File previousDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, guid);

        // The progress and completion callbacks look the task up by uri, so they do nothing after
        // it leaves mTasks. The data-processor and load-failure callbacks use the captured task
        // directly.
        libraryIssue.setLoadDelegate(new LoadDelegateSupport() {

            // Requires task.downloadInfo, which the provider callback sets before starting or
            // continuing the download. Preview builds without archive keys get a pass-through
            // processor; any other missing key throws.
            @NonNull @Override public DataProcessor dataProcessorForLibraryIssue(@NonNull LibraryIssue libraryIssue, boolean isDecompressing) {
                String archiveEncryptionKey = task.downloadInfo.getDecryptKey();
                String archiveEncryptionIv = task.downloadInfo.getIv();

                if (TextUtils.isEmpty(archiveEncryptionKey) || TextUtils.isEmpty(archiveEncryptionIv)) {
                    if (LibraryDeployment.INSTANCE.isPreview()) {
                        return NoOpDataProcessor.INSTANCE;
                    } else {
                        throw new IllegalStateException("no encryption keys in issue data for non preview app");
                    }
                }

                // The data key comes from a resource in preview builds and from the app config
                // otherwise. The IV comes from the download info, or from the app config when that
                // is empty.
                String dataKey = getDataEncryptionKey();
                String dataIv = getDataEncryptionIv(task.downloadInfo);
                if (TextUtils.isEmpty(dataIv) || TextUtils.isEmpty(dataKey)) {
                    throw new IllegalStateException("no encryption keys in who-am-i data");
                }

                // The hex archive key is decrypted with the data key and the archive IV, then
                // re-encoded as hex and used with the data IV for the AES no-padding decryptor.
                byte[] decryptedArchiveKeyBytes = StringUtils.decryptBytes(StringUtils.hexStringToByteArray(archiveEncryptionKey), dataKey, archiveEncryptionIv);
                String decryptedKey = StringUtils.byteArrayToHexString(decryptedArchiveKeyBytes);

                return CryptorDataProcessor.newAESNoPaddingDecryptor(dataIv, decryptedKey);
            }

            @Override
            public void libraryIssueDownloadCompleted(@NonNull LibraryIssue libraryIssue) {
                IssueDownloader.this.notifyDownloadCompleted(uri);
            }

            @Override
            public void libraryIssueDownloadProgressed(@NonNull LibraryIssue libraryIssue, long totalDownloadedBytes, long maxDownloadedBytes) {
                // Download speed and the prepared flag are read from the LibraryIssue on every
                // progress callback.
                IssueDownloader.this.notifyDownloadProgressed(uri, totalDownloadedBytes, maxDownloadedBytes, libraryIssue.getLoadState().getCurrentDownloadSpeed(), libraryIssue.isPreparedForPresentation());
            }

            @Override
            public void libraryIssueStartedDownload(@NonNull LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");

                // Written immediately, so the delayed DOWNLOADING requests from progress callbacks
                // become no-ops once it has applied.
                IssueDownloader.this.setIssueProcessState(task, "DOWNLOADING");

                writeEventDownloadBegan();
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(@NonNull final LibraryIssue libraryIssue) {
                IssueDownloader.this.startPreparingForPresentation(task, uri, libraryIssue);
            }

            @Override
            public void libraryIssueLoadFailed(@NonNull LibraryIssue libraryIssue, @Nullable Exception e) {
                // Resets this row if it was left in COMPLETING, before the failure is routed.
                startClearCompletingStateUpdate(task.issueUri);

                // A FileNotFoundException cause means the stored files are unusable. The issue is
                // deleted and re-downloaded under the same task, which is still in mTasks, and no
                // error is broadcast.
                if (e != null && e.getCause() instanceof FileNotFoundException) {
                    IssueDownloader.this.deleteIssueDirAndDownload(previousDownloadDir, uri, guid, values);
                    return;
                } else if (!libraryIssue.getLoadState().isDoneDownloading()) {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + e);
                    IssueDownloader.this.cancelDownload(uri, true);
                } else {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, e);
                    IssueDownloader.this.cancelDownload(uri, false);
                }

                IssueDownloader.this.notifyError(task, e);
            }
        });

        // A prepared issue opens at once, and one ready for preparation is prepared. An idle issue
        // starts, continues, or resumes processing. An issue already loading, or one with no
        // option, fails and is paused.
        if (libraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");

            this.notifyIssueReady(uri, libraryIssue);
        } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");

            this.startPreparingForPresentation(task, uri, libraryIssue);
        } else if (!libraryIssue.isLoading()) {
            if (libraryIssue.isDownloadStartable()) {
                this.startDownload(task);
            } else if (libraryIssue.isDownloadContinuable()) {
                this.continueDownload(task);
            } else if (libraryIssue.isProcessingContinuable()) {
                libraryIssue.continueProcessing();
            } else {
                Log.error("no options to process libraryIssue: " + libraryIssue);

                this.handleIssueOpeningError(task);
            }
        } else {
            Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);

            this.handleIssueOpeningError(task);
        }
    }

    /**
     * Keeps the data: broadcasts the generic error, then writes PAUSED, sends ACTION_PAUSE and
     * removes the task.
     */
    private void handleIssueOpeningError(@NonNull DownloadTask task) {
        notifyError(task, (Exception)null);
        cancelDownloadTaskAndNotify(task.issueUri, task, true);
    }

    /**
     * Outside preview builds this relies on mAppConfig having been loaded by ensureUser during
     * download().
     */
    @NonNull private String getDataEncryptionKey() {
        if (LibraryDeployment.INSTANCE.isPreview()) {
            return mContext.getString(R.string.m_config_encryption_key);
        } else {
            return mAppConfig.key;
        }
    }

    @NonNull private String getDataEncryptionIv(@NonNull DistDownloadInfo downloadInfo) {
        String downloadInfoIv = downloadInfo.getDataIv();
        if (TextUtils.isEmpty(downloadInfoIv)) {
            return mAppConfig.iv;
        } else {
            return downloadInfoIv;
        }
    }

    private void startDownload(@NonNull DownloadTask task) {
        download(task, false);
    }

    private void continueDownload(@NonNull DownloadTask task) {
        download(task, true);
    }

    /**
     * Marks the URI as waiting, then asks the provider. The callback acts only if the mark is
     * still present. With info it starts or continues through the LibraryIssue; with null info it
     * cancels and deletes.
     */
    private void download(@NonNull final DownloadTask task, final boolean isContinue) {
        final ContentValues issueValues = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;

        if (mDownloadInfoProvider == null) {
            Log.error("download info provider not set!");
            cancelDownload(task.issueUri, true);
            return;
        }

        final IssueDownloader issueDownloader = this;
        final String guid = issueValues.getAsString("guid");
        // Added before the request so that a response delivered synchronously still finds the
        // mark.
        mIssuesWaitingForDownloadInformation.add(task.issueUri);

        mDownloadInfoProvider.downloadInfo(guid, (downloadInfo, exception) -> {
            // if issue is no longer waiting do nothing. download was canceled or other download is running.
            if (!issueDownloader.mIssuesWaitingForDownloadInformation.contains(task.issueUri)) {
                return;
            }
            issueDownloader.mIssuesWaitingForDownloadInformation.remove(task.issueUri);

            if (downloadInfo != null) {
                // Sizes come from the stored row, while URLs, versions and variant come from the
                // fresh download info.
                long archiveSize = issueValues.getAsLong("archive_size");
                long metadataSize = issueValues.getAsLong("metadata_size");

                task.downloadInfo = downloadInfo;

                if (!isContinue) {
                    libraryIssue.startDownload(
                            downloadInfo.getArchiveUrl(),
                            downloadInfo.getMetadataUrl(),
                            downloadInfo.getArchiveVersion(),
                            downloadInfo.getMetadataVersion(),
                            downloadInfo.getVariantName(),
                            archiveSize, metadataSize,
                            null, null,
                            true
                    );
                } else {
                    // Continuing reuses whatever the LibraryIssue already holds, so only the new
                    // downloadInfo on the task (for decryption) changes.
                    libraryIssue.continueDownload(null, null);
                }
            } else {
                issueDownloader.cancelDownload(task.issueUri, true);
            }
        });
    }

    /**
     * Configures the Maggio singleton once per process with the ad manager, the default display
     * and the Application, then injects the bookmarks gateway. ensureUser runs first so the app
     * config is present.
     */
    private void ensureMaggio() {
        ensureUser();

        if (!Maggio.isInstanceConfigured()) {
            Maggio.configureInstance(mAdManagerHolder.adManager(), ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(),
                    (Application)mContext.getApplicationContext());
            MaggioPrivateApi.injectBookmarksGateway(Maggio.getInstance(), BookmarksProviderHolder.INSTANCE.bookmarksProvider());
        }
    }

    /**
     * Loaded once per process, so later changes to the profile's config are not seen here.
     */
    private void ensureUser() {
        if (mAppConfig == null) {
            mAppConfig = UserProfile.newInstance(mContext).getAppConfig();
        }
    }

    /**
     * Measured from task construction, so the duration includes queueing and waiting for download
     * info.
     */
    private static void writeEventDownloadCompleted(@NonNull DownloadTask task) {
        LibraryEvent event = LibraryEvent.create("Download completed");
        event.withAttribute("Duration", System.currentTimeMillis() - task.startMillis);
        LibraryAnalytics.INSTANCE.write(event);
    }

    private static void writeEventDownloadBegan() {
        LibraryEvent event = LibraryEvent.create("Download began");
        LibraryAnalytics.INSTANCE.write(event);
    }

    private static void writeEventIssueReady() {
        LibraryEvent event = LibraryEvent.create("Downloaded issue ready to read");
        LibraryAnalytics.INSTANCE.write(event);
    }
}
