/*
 * Reacts to a push payload by downloading the issue it names in the background and then posting a
 * local notification. handleNotification stores the issue guid and, once the app state is OK
 * (right away or through the AppStateListener callback), registers a local receiver for sync-end
 * broadcasts and asks the library sync to sync the app config. When an issues-type sync ends, a
 * SingleIssueLoader looks up the issue. onIssuesLoaded checks entitlements and starts the
 * IssueDownloader, whose onIssueReady callback shows the notification. cleanAndClose closes the
 * loader and unregisters the receiver when the issue is missing, not accessible, or ready.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IssueAccess
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.service.LibrarySync
import fi.selbenix.maggio.library.service.LibrarySyncHolder
import fi.selbenix.maggio.library.ui.DatabaseIssue
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class NotificationIssueDownloader(val context: Context) : MaggioStandalone.AppStateListener,
    IssueLoader.IssueLoaderListener, PushNotificationDataHandler, IssueDownloader.DownloadCallbacks {
    /**
     * Set in handleNotification before any sync starts and read by the receiver to build the
     * loader, so the receiver must never run before a payload has passed the checks.
     */
    private lateinit var issueGuid: String
    /**
     * Kept so the loader can be closed and its listener detached once the issue list has arrived
     * or the flow ends.
     */
    private var issueLoader: SingleIssueLoader? = null
    /**
     * The issue whose download was started, kept so onIssueReady can name it in the notification.
     */
    private var issue: DatabaseIssue? = null
    /**
     * Receiver and manager are stored together so cleanAndClose unregisters the same receiver from
     * the same manager that registered it.
     */
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    private val librarySync = LibrarySyncHolder.librarySync()
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * When this is null, handleNotification treats push notifications as disabled and ignores
     * every payload.
     */
    private val userProfile: UserProfile? = UserProfile.newInstance(context)

    /**
     * Returns without doing anything when the payload lacks ISSUE_GUID_KEY or user-visible push
     * notifications are off; only a payload holding that key, with notifications enabled, goes on.
     */
    override fun handleNotification(data: Map<String, String>) {
        val issueGuid = data[ISSUE_GUID_KEY]
        val pushNotificationsEnabled = userProfile != null && userProfile.areUserVisiblePushNotificationsEnabled()

        if (issueGuid == null || !pushNotificationsEnabled) {
            return
        }

        this.issueGuid = issueGuid
        // If the app is not yet OK, the sync waits: this object listens for state changes and
        // onAppStateChanged starts it later.
        if (MaggioStandalone.state === AppState.OK) {
            startSync()
        } else {
            MaggioStandalone.addAppStateListener(this)
        }
    }

    /**
     * States other than OK are ignored; the listener is removed before syncing so a later return
     * to OK does not start a second sync.
     */
    override fun onAppStateChanged(appState: AppState) {
        if (appState === AppState.OK) {
            MaggioStandalone.removeAppStateListener(this)
            startSync()
        }
    }

    private fun startSync() {
        // The receiver must be in place before syncAppConfig runs, or a sync-end broadcast sent in
        // between would be missed.
        configureSyncListener()
        librarySync.syncAppConfig()
    }

    private fun configureSyncListener() {
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // End broadcasts of any other sync type are ignored, and the receiver stays
                // registered for later ones.
                val syncType = intent.getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0)
                // Once an issues sync has ended, load the issue named in the notification.
                if (syncType == LibrarySync.SYNC_TYPE_ISSUES) {
                    val issueLoader = SingleIssueLoader(context, issueGuid)
                    issueLoader.setListener(this@NotificationIssueDownloader)
                    issueLoader.refresh()
                    // Stored so closeIssueLoader can close it after the issues arrive.
                    this@NotificationIssueDownloader.issueLoader = issueLoader
                }
            }
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app process.
        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter(LibrarySync.ACTION_SYNC_END))
        syncBroadcastReceiver = broadcastReceiver
        syncLocalBroadcastManager = localBroadcastManager
    }

    /**
     * Only the first loaded issue is used; an empty list or an access result other than HAS_ACCESS
     * ends the flow with no download and no notification.
     */
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<DatabaseIssue>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }

        val issue = issues[0]
        if (MultiEntitlementsProviderHolder.getMultiEntitlementsProvider().accessToIssue(issue) !== IssueAccess.HAS_ACCESS) {
            cleanAndClose()
            return
        }

        val issueUri = issue.uri
        // IssueDownloader reports back through this object's DownloadCallbacks, so onIssueReady
        // follows once the download is ready.
        IssueDownloader.INSTANCE.download(issueUri, this)

        // The loader is closed right after the download starts, but the sync receiver stays
        // registered until cleanAndClose.
        this.issue = issue
        closeIssueLoader()
    }

    /**
     * The uri and openIntent are not used; the notification is built from the issue recorded in
     * onIssuesLoaded, and it is skipped if none was recorded.
     */
    override fun onIssueReady(uri: Uri, openIntent: Intent) {
        if (issue != null) {
            showDownloadedIssueLocalNotification(issue!!)
        }
        cleanAndClose()
    }

    private fun showDownloadedIssueLocalNotification(issue: DatabaseIssue) {
        // When the notification is clicked, LibraryActivity will be launched, where the newly downloaded issue can be read.
        val intent = Intent(context, LibraryActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets the pending intent fire only once, and FLAG_IMMUTABLE keeps its
        // intent from being altered when sent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        val applicationInfo = context.applicationInfo
        // The title is the app label taken from the manifest's label resource.
        val title = context.getString(applicationInfo.labelRes)

        // On Android 8.0 and higher the notification shows only if a channel with this id was
        // created, for example through configureNotificationChannel.
        val builder = NotificationCompat.Builder(context, getDefaultNotificationChannelId(context))
            .setSmallIcon(R.drawable.issue_download_notification_small_icon)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            .setContentTitle(title)
            .setContentText(localeContext.getString(R.string.ui_downloaded_issue_notification, issue.name))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 makes each new download notification replace one still shown.
        manager.notify(0, builder.build())
    }

    private fun cleanAndClose() {
        closeIssueLoader()

        // Copied to a local val so the null check smart-casts for the mutable field.
        val syncBroadcastReceiver = this.syncBroadcastReceiver
        if (syncBroadcastReceiver != null) {
            syncLocalBroadcastManager?.unregisterReceiver(syncBroadcastReceiver)
        }
    }

    /**
     * Closes the loader and detaches this listener; the field keeps its reference.
     */
    private fun closeIssueLoader() {
        if (issueLoader != null) {
            issueLoader!!.close()
            issueLoader!!.setListener(null)
        }
    }

    /**
     * Exposes the payload keys this handler reads through
     * PushNotificationDataHandlerDataKeyProvider; here only the issue guid key.
     */
    companion object : PushNotificationDataHandlerDataKeyProvider {
        private const val ISSUE_GUID_KEY = "issue_guid"

        override val dataKeys: Array<String>
            get() = arrayOf(ISSUE_GUID_KEY)
    }
}
