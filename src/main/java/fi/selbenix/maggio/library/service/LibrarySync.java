package fi.selbenix.maggio.library.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.io.IssueArchiveUpdatePolicy;
import fi.selbenix.maggio.library.io.IssuesHandler;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.RemoteIssue;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.provider.DistributionServiceProvider;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.IssueResourceSelector;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.Cancelable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Runs the app-config and issues syncs and reports their progress through local broadcasts tagged
 * with a SYNC_TYPE_* extra. Outstanding requests are tracked so that cancelUpdates() can abort
 * them.
 */
public class LibrarySync {

    private final Executor mBackgroundExecutor;
    private final Context mContext;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final DistributionServiceProvider mDistributionServiceProvider;
    private final AppConfigUpdate mAppConfigUpdate;
    private final UserProfile mProfile;

    public static final int SYNC_TYPE_ISSUES = 300;
    public static final int SYNC_TYPE_APP_CONFIG = 301;

    /**
     * These names include the deployment's prefix, so receivers must use these constants rather
     * than literal strings.
     */
    public static final String ACTION_SYNC_START = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_START";
    public static final String ACTION_SYNC_END = LibraryDeployment.INSTANCE.getActionPrefix() + "SYNC_END";
    public static final String EXTRA_SYNC_TYPE = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_TYPE";
    public static final String EXTRA_SYNC_SUCCESS = LibraryDeployment.INSTANCE.getExtraPrefix() + "SYNC_SUCCESS";
    public static final String ISSUES_ALERT = LibraryDeployment.INSTANCE.getExtraPrefix() + "ISSUES_ALERT";

    private static final String KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp";

    private final Set<Cancelable> mCurrentRequests = new HashSet<Cancelable>();

    private boolean mSyncNotified;

    public LibrarySync(Context context, UserProfile userProfile, LocalBroadcastManager localBroadcastManager, AppConfigUpdate appConfigUpdate, DistributionServiceProvider distributionServiceProvider, Executor backgroundExecutor) {
        mContext = context;
        mProfile = userProfile;
        mLocalBroadcastManager = localBroadcastManager;
        mAppConfigUpdate = appConfigUpdate;
        mDistributionServiceProvider = distributionServiceProvider;
        mBackgroundExecutor = backgroundExecutor;
    }

    /**
     * Each cancelled request's callback sees isCanceled() and reports a failed end for its sync
     * type. Clearing the set afterwards drops any handles left in it.
     */
    public void cancelUpdates() {
        Iterator<Cancelable> iter = mCurrentRequests.iterator();
        while (iter.hasNext()) {
            Cancelable cancelable = iter.next();
            cancelable.cancel();
        }
        mCurrentRequests.clear();
    }

    /**
     * Requests the latest version of the app's publications configuration saved in AppConfig. If the request does not complete correctly, this method still succeeds but it leaves whatever version was cached (if any). Sends a broadcast when the syncing completes or fails.
     */
    public void syncAppConfig() {
        // Both branches send a start broadcast and a matching end, subject to the single-start
        // rule in broadcastStartSync.
        if (LibraryDeployment.INSTANCE.isPreview()) {
            syncPreviewAppConfig();
        } else {
            syncStandaloneAppConfig();
        }
    }

    /**
     * Fetches the latest version of the app's publications configuration saved in AppConfig.
     *
     * @param callback A callback with a boolean that indicates to the caller whether or not the update was successful
     */
    public void updateAppconfig(IUpdateAppConfigCallback callback) {
        if (LibraryDeployment.INSTANCE.isPreview()) {
            updatePreviewAppConfig(callback);
        } else {
            updateStandaloneAppConfig(callback);
        }
    }

    /**
     * Requests the latest version of the app's publications configuration saved in
     * AppConfig. If the request does not complete correctly, this method still succeeds but it leaves whatever version was cached (if any).
     * Sends a broadcast when the syncing completes or fails.
     */
    private void syncStandaloneAppConfig() {
        broadcastStartSync(SYNC_TYPE_APP_CONFIG);

        final DistributionServiceHelper service = mDistributionServiceProvider.newPublicService();
        final String appId = mContext.getPackageName();
        final String buildVersion = Librarian.getBuildVersion(mContext);
        final String clientVersion = Librarian.getClientVersion(mContext);
        final String deviceType = mContext.getResources().getString(R.string.device_type);

        Log.debug("appId: " + appId + ", buildVersion: " + buildVersion + ", clientVersion: " + clientVersion + ", deviceType: " + deviceType);

        final Cancelable request = service.performGetAppConfigRequest(appId, clientVersion, buildVersion, deviceType, (downloader) -> {
            // The handle is removed first, so cancelUpdates() never cancels a request that has
            // already finished.
            mCurrentRequests.remove(downloader);

            if (!downloader.isCanceled()) {
                broadcastEndSync(SYNC_TYPE_APP_CONFIG, onSyncAppConfigRequestCompleted(downloader));
                // This chains the issues sync even when the config request failed. A cancelled
                // request skips it.
                syncIssues();
            } else {
                broadcastEndSync(SYNC_TYPE_APP_CONFIG, false);
            }
        });
        mCurrentRequests.add(request);
    }

    /**
     * Requests the latest version of the app's publications configuration saved in
     * AppConfig. If the request does not complete correctly, this method still succeeds but it leaves whatever version was cached (if any).
     * Sends a broadcast when the syncing completes or fails.
     */
    private void syncPreviewAppConfig() {
        broadcastStartSync(SYNC_TYPE_APP_CONFIG);

        AppConfig appConfig = mProfile.getAppConfig();
        // An identifier already held in AuthorUtils wins. The cached config seeds it only when
        // none is set yet.
        if (LibraryDeployment.INSTANCE.isPreview() && appConfig != null && AuthorUtils.previewId == null) {
            AuthorUtils.previewId = appConfig.serverName;
            AuthorUtils.richieAppId = appConfig.richieAppId;
        }
        final String previewIdentifier = AuthorUtils.previewId;

        // With no identifier there is nothing to request, so a failed end is sent at once.
        if (previewIdentifier == null) {
            // We can't do anything useful without an identifier.
            broadcastEndSync(SYNC_TYPE_APP_CONFIG, false);
            return;
        }

        final DistributionServiceHelper service = mDistributionServiceProvider.newPublicService();
        final String buildVersion = Librarian.getBuildVersion(mContext);

        Log.debug("previewIdentifier: " + previewIdentifier + ", buildVersion: " + buildVersion);

        final Cancelable request = service.performGetPreviewAppConfigRequest(previewIdentifier, buildVersion, (downloader) -> {
            mCurrentRequests.remove(downloader);

            if (!downloader.isCanceled()) {
                boolean success = onSyncAppConfigRequestCompleted(downloader);
                broadcastEndSync(SYNC_TYPE_APP_CONFIG, success);
                // Skipped when the status code is 0. On any other failure, the stored config is
                // replaced by one that carries only the preview identifiers, stored with a null
                // ETag.
                if (!success && LibraryDeployment.INSTANCE.isPreview() && downloader.getHttpStatusCode() != 0) {
                    AppConfig appConfig1 = new AppConfig();
                    appConfig1.serverName = AuthorUtils.previewId;
                    appConfig1.richieAppId = AuthorUtils.richieAppId;
                    mAppConfigUpdate.setAppConfig(new Gson().toJson(appConfig1), null);
                }
                // Issues are synced after every non-cancelled config response, including failed
                // ones, so they run against whatever config is currently stored.
                syncIssues();
            } else {
                broadcastEndSync(SYNC_TYPE_APP_CONFIG, false);
            }
        }, mContext.getResources().getString(R.string.device_type));
        mCurrentRequests.add(request);
    }

    /**
     * Fetches the latest app config for this app from the service and calls a callback with a boolean flag which indicates the result of the update.
     *
     * @param callback A callback with a boolean flag that indicates whether the appconfig update was successful or not.
     */
    private void updateStandaloneAppConfig(IUpdateAppConfigCallback callback) {
        final DistributionServiceHelper service = mDistributionServiceProvider.newPublicService();
        final String appId = mContext.getPackageName();
        final String buildVersion = Librarian.getBuildVersion(mContext);
        final String clientVersion = Librarian.getClientVersion(mContext);
        final String deviceType = mContext.getResources().getString(R.string.device_type);

        Cancelable request = service.performGetAppConfigRequest(appId, clientVersion, buildVersion, deviceType, distributionServiceCallbackWithUpdateCallback(callback));
        mCurrentRequests.add(request);
    }

    /**
     * Fetches the latest app config for this app from the service and calls a callback with a boolean flag which indicates the result of the update.
     *
     * @param callback A callback with a boolean flag that indicates whether the appconfig update was successful or not.
     */
    private void updatePreviewAppConfig(IUpdateAppConfigCallback callback) {
        final String previewIdentifier = AuthorUtils.previewId;

        // Unlike syncPreviewAppConfig, this path does not seed the identifier from the cached
        // config, so it fails until something has set AuthorUtils.previewId.
        if (previewIdentifier == null) {
            // We can't do anything useful without an identifier.
            callback.callback(false);
            return;
        }

        final DistributionServiceHelper service = mDistributionServiceProvider.newPublicService();
        final String buildVersion = Librarian.getBuildVersion(mContext);

        Cancelable request = service.performGetPreviewAppConfigRequest(previewIdentifier, buildVersion, distributionServiceCallbackWithUpdateCallback(callback), mContext.getResources().getString(R.string.device_type));
        mCurrentRequests.add(request);
    }

    /**
     * @param callback A callback with a boolean flag that indicates whether the appconfig update was successful or not.
     * @return A service callback which calls the {@code callback} when the request finishes.
     */
    private DistributionServiceHelper.DistributionServiceCallback distributionServiceCallbackWithUpdateCallback(IUpdateAppConfigCallback callback) {
        return (downloader) -> {
            mCurrentRequests.remove(downloader);

            final int httpStatusCode = downloader.getHttpStatusCode();

            // Only a 200 with a non-empty body succeeds here. A 304 reports false, whereas
            // onSyncAppConfigRequestCompleted treats 304 as success.
            if (downloader.isCanceled() || httpStatusCode != 200 || downloader.getDownloadedBytes().length <= 0) {
                callback.callback(false);
                return;
            }

            // The body is decoded as UTF-8 and stored together with its ETag, which may be used
            // later for conditional requests.
            final String data = new String(downloader.getDownloadedBytes(), Charset.forName("UTF-8"));
            final String etag = downloader.getResponseHeader("ETag");
            mAppConfigUpdate.setAppConfig(data, etag);
            callback.callback(true);
        };
    }

    /**
     * Parses an AppConfig request results and caches them appropriately.
     *
     * @param downloader The request which has finished downloading
     */
    private boolean onSyncAppConfigRequestCompleted(URLDownload downloader) {
        boolean success = true;
        final int httpStatusCode = downloader.getHttpStatusCode();

        // A 200 with an empty body falls through to the failure branch. A 304 keeps the cached
        // config and counts as success.
        if (httpStatusCode == 200 && downloader.getDownloadedBytes().length > 0) {
            final String data = new String(downloader.getDownloadedBytes(), Charset.forName("UTF-8"));
            final String etag = downloader.getResponseHeader("ETag");
            mAppConfigUpdate.setAppConfig(data, etag);
        } else if (httpStatusCode == 304) {
            Log.info("appconfig not modified");
        } else // Unexpected status code.
        {
            success = false;
            Log.warn("unexpected status code from appconfig: " + httpStatusCode);
        }
        return success;
    }

    /**
     * Requests the latest version of the issues metadata. If the request does not complete correctly, this method still succeeds but it leaves whatever version was cached (if any).
     * Sends a broadcast when the syncing completes or fails.
     */
    public void syncIssues() {
        AppConfig appConfig = mProfile.getAppConfig();
        // Without an app config, or with Maggio disabled, this returns without sending any start
        // or end broadcast.
        if (appConfig == null || !appConfig.isMaggioEnabled()) {
            return;
        }

        Log.debug("authenticated: " + mProfile.isAuthenticated());

        broadcastStartSync(SYNC_TYPE_ISSUES);

        // This is reached only when getAppConfig() was non-null. Here the start broadcast has
        // already gone out, so a matching failed end is sent.
        if (!mProfile.hasAppConfig()) {
            Log.warn("no appconfig present, not synchronizing issues");
            broadcastEndSync(SYNC_TYPE_ISSUES, false);
            return;
        }

        final DistributionServiceHelper.DistributionServiceCallback callback = (downloader) -> {
            mCurrentRequests.remove(downloader);

            if (downloader.isCanceled()) {
                broadcastEndSync(SYNC_TYPE_ISSUES, false);
            } else {
                // Parsing and database work run on mBackgroundExecutor, so the end broadcast for a
                // finished request is sent from that executor. A cancelled request reports false
                // right away, without parsing.
                mBackgroundExecutor.execute(() -> broadcastEndSync(SYNC_TYPE_ISSUES, onSyncIssuesRequestCompleted(downloader)));
            }
        };

        Cancelable request = mDistributionServiceProvider.newContentService().performGetIssuesAnonymousRequest(callback);
        mCurrentRequests.add(request);
    }

    private boolean onSyncIssuesRequestCompleted(URLDownload downloader) {
        final byte[] bytes = downloader.getDownloadedBytes();
        // An empty body returns false and leaves the last-sync timestamp unchanged, unless it is
        // a not-modified answer, which has no body.
        if (bytes.length == 0 && downloader.getHttpStatusCode() != 304) {
            return false;
        }

        boolean success = false;
        try {
            final String issuesEtag = mProfile.getIssuesETag();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            final int statusCode = downloader.getHttpStatusCode();

            Log.debug("status is: " + statusCode);

            switch (statusCode) {
                case 200:
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    try {
                        IssueResourceSelector selector = IssueResourceSelector.from(mContext);
                        List<RemoteIssue> resultsWithUpdatedArchives = new ArrayList<>();
                        new IssuesHandler(mContext.getContentResolver(), selector) {
                            @Override
                            public void onIssuesWithUpdatedArchives(List<RemoteIssue> issues) {
                                resultsWithUpdatedArchives.addAll(issues);
                            }
                        }.parseAndApply(stream);

                        for (RemoteIssue issue : resultsWithUpdatedArchives) {
                            IssueArchiveUpdatePolicy.INSTANCE.enforceUpdatePolicy(issue);
                        }

                        // The ETag is stored only after parsing and the archive policy loop
                        // finish. If either throws, the old ETag stays, the catch below reports
                        // the error, and the result is false.
                        mProfile.setIssuesETag(downloader.getResponseHeader("ETag"));
                    } finally {
                        IOUtils.close(stream);
                    }

                    // The raw bytes are saved after the stream is closed. A null file only skips
                    // the disk copy; the sync still counts as successful.
                    final File issuesJsonFile = DataStorage.issuesJsonFile(mContext, mProfile.storageLocation());
                    if (issuesJsonFile != null) {
                        Helpers.saveBytesToDisk(issuesJsonFile, bytes);
                    }

                    success = true;
                    break;

                case 304:
                    Log.debug("not modified, etag: " + issuesEtag);
                    success = true;
                    break;

                default:
                    Log.warn("unexpected code from issues" + statusCode);
                    break;
            }

            // The timestamp is epoch milliseconds in the default shared preferences. It is written
            // only for 200 or 304, after any 200 processing has completed without throwing.
            if (statusCode == 200 || statusCode == 304) {
                final Date currentDate = new Date();
                prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, currentDate.getTime()).apply();
            }
        } catch (Exception e) {
            // Report unexpected failures so that they can be investigated.
            String message = "unexpected error while loading issues" +
                    ", http status: " + downloader.getHttpStatusCode() +
                    ", expected content length: " + downloader.getExpectedTotalContentLength() +
                    ", downloaded content length: " + downloader.getReceivedResponseLength();
            Librarian.reportException(message, e);
        }
        return success;
    }

    /**
     * Sends a message to the local event bus notifying it about the start of a syncing task.
     *
     * @param type The SYNC_TYPE_* sync type
     */
    private void broadcastStartSync(int type) {
        // mSyncNotified is set here and never cleared in this class, so only the first sync run by
        // this instance sends ACTION_SYNC_START. Every later sync sends only ACTION_SYNC_END.
        if (!mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_START);
            intent.putExtra(EXTRA_SYNC_TYPE, type);
            mLocalBroadcastManager.sendBroadcast(intent);
            mSyncNotified = true;
        }
    }

    /**
     * Sends a message to the local event bus notifying it about the end of a syncing task.
     *
     * @param type            The SYNC_TYPE_* sync type
     * @param syncWentSuccess Whether or not a syncing task completed successfully
     */
    private void broadcastEndSync(int type, boolean syncWentSuccess) {
        // End broadcasts are dropped until a start has been sent once. After that, every sync
        // type's end is broadcast, even if its own start call was suppressed.
        if (mSyncNotified) {
            Intent intent = new Intent(ACTION_SYNC_END);
            intent.putExtra(EXTRA_SYNC_TYPE, type);
            intent.putExtra(EXTRA_SYNC_SUCCESS, syncWentSuccess);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    public interface IUpdateAppConfigCallback {
        void callback(boolean success);
    }

}
