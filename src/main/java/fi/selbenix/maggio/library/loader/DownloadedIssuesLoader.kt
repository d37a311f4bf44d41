/*
 * Loads issues from the remote issues content provider whose process_state is set and not UNKNOWN,
 * newest first, and hands them to a listener as DatabaseIssue objects. Building the object starts
 * the loader through the given LoaderManager. resume registers a content observer on the issues
 * URI and reloads, and pause removes that observer. Any change seen while the fragment is attached
 * restarts the loader. Each finished cursor is read through fixed column indexes that must match
 * the projection order.
 */
package fi.selbenix.maggio.library.loader

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.ui.DatabaseIssue
import fi.selbenix.richiekit.Log

class DownloadedIssuesLoader(
    val context: Context,
    val loaderManager: LoaderManager,
    val fragment: Fragment,
    private val loaderId: Int
) : LoaderManager.LoaderCallbacks<Cursor>, IssueLoader {

    /**
     * Built once from the index constants below, and onLoadFinished reads every column through it,
     * so these indexes and PROJECTION must stay in the same order.
     */
    private val issueQuery: IssueQuery = createIssuesQuery()

    private var listener: IssueLoader.IssueLoaderListener? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this loader, so change
     * callbacks run there. The observer only fires between resume and pause.
     */
    private val contentObserver = object : ContentObserver(Handler()) {

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            // Skipping the restart once the fragment is detached keeps the loader from running for
            // a gone fragment, and the change is only logged.
            if (fragment.isAdded) {
                loaderManager.restartLoader(loaderId, Bundle.EMPTY, this@DownloadedIssuesLoader)
            } else {
                Log.warn("content changed, but fragment already detached")
            }
        }
    }

    init {
        // initLoader reuses a loader already kept under this id or creates one through
        // onCreateLoader, and its results then arrive in onLoadFinished.
        loaderManager.initLoader(loaderId, Bundle.EMPTY, this)
    }

    /**
     * Results are not kept here, so a listener set after a load has finished gets data only on the
     * next load.
     */
    override fun setListener(listener: IssueLoader.IssueLoaderListener) {
        this.listener = listener
    }

    override fun resume() {
        // notifyForDescendants is true, so changes to URIs nested under CONTENT_URI also trigger
        // onChange.
        context.contentResolver.registerContentObserver(
            LibraryContract.RemoteIssues.CONTENT_URI, true,
            contentObserver
        )
        // restartLoader drops any earlier result and queries again, so changes made while paused
        // are picked up.
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun pause() {
        // Must be paired with resume, and it stops content changes from restarting the loader
        // while paused.
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    override fun refresh() {
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        // The id and bundle are ignored, so every load runs the same query for on-device rows,
        // ordered by published_at with the newest first.
        return CursorLoader(
            context,
            LibraryContract.RemoteIssues.CONTENT_URI,
            DownloadedIssuesQuery.PROJECTION,
            DownloadedIssuesQuery.ON_DEVICE_SELECTION,
            null,
            "published_at DESC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // With no listener or a null cursor, the result is dropped without notice.
        if (this.listener != null && cursor != null) {
            val issues = mutableListOf<DatabaseIssue>()
            // Rewind first, because a redelivered cursor is already past its last row.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val guid = cursor.getString(issueQuery.guid)
                val uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid)
                // Comma-separated ids become an array with trailing empty pieces dropped. For
                // example, "a,b," gives [a, b], an empty string gives an empty array, and a null
                // column stays null.
                val subscriptionProductIds: Array<String>? =
                    cursor.getString(issueQuery.subscriptionProductIds)?.split((",").toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                issues.add(
                    DatabaseIssue(
                        uri,
                        guid,
                        cursor.getString(issueQuery.iv),
                        cursor.getString(issueQuery.progressState),
                        cursor.getString(issueQuery.publishDate),
                        cursor.getString(issueQuery.productTag),
                        cursor.getString(issueQuery.singleProductIdentifier),
                        cursor.getString(issueQuery.bundleProductIdentifier),
                        subscriptionProductIds,
                        cursor.getString(issueQuery.purchasesDescription),
                        cursor.getString(issueQuery.productName),
                        cursor.getString(issueQuery.name),
                        cursor.getString(issueQuery.description),
                        cursor.getString(issueQuery.coverImageUrl),
                        cursor.getString(issueQuery.coverImageSize)?.let {
                            // A null size column yields null without calling the parser.
                            LibraryContract.RemoteIssues.parseImageSize(it)
                        },
                    )
                )
            }
            // The listener gets the whole list once per load, even when it is empty.
            listener?.onIssuesLoaded(this, issues)
        }
    }

    private fun createIssuesQuery(): IssueQuery {
        return IssueQuery(
            /* name = */ DownloadedIssuesQuery.NAME,
            /* coverImageUrl = */ DownloadedIssuesQuery.COVER_IMAGE_URL,
            /* coverImageSize = */ DownloadedIssuesQuery.COVER_IMAGE_SIZE,
            /* guid = */ DownloadedIssuesQuery.GUID,
            /* progressMax = */ DownloadedIssuesQuery.PROCESS_MAX,
            /* progressValue = */ DownloadedIssuesQuery.PROCESS_VALUE,
            /* progressState = */ DownloadedIssuesQuery.PROCESS_STATE,
            /* iv = */ DownloadedIssuesQuery.IV,
            /* singleProductIdentifier = */ DownloadedIssuesQuery.SINGLE_PRODUCT_ID,
            /* bundleProductIdentifier = */ DownloadedIssuesQuery.BUNDLE_PRODUCT_ID,
            /* productTag = */ DownloadedIssuesQuery.PRODUCT_TAG,
            /* subscriptionProductIds = */ DownloadedIssuesQuery.SUBSCRIPTION_PRODUCT_IDS,
            /* purchasesDescription = */ DownloadedIssuesQuery.PURCHASES_DESCRIPTION,
            /* productName = */ DownloadedIssuesQuery.PRODUCT_NAME,
            /* description = */ DownloadedIssuesQuery.DESCRIPTION,
            /* publishDate = */ DownloadedIssuesQuery.PUBLISHED_AT
        )
    }

    /**
     * The cursor belongs to the loader and no reference to it is kept here, so there is nothing to
     * release.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        // nothing to do here
    }

    /**
     * Holds cursor column positions, one per DatabaseIssue field. progressMax and progressValue
     * are filled in but not read in onLoadFinished.
     */
    class IssueQuery(
        val name: Int,
        val coverImageUrl: Int,
        val coverImageSize: Int,
        val guid: Int,
        val progressMax: Int,
        val progressValue: Int,
        val progressState: Int,
        val iv: Int,
        val singleProductIdentifier: Int,
        val bundleProductIdentifier: Int,
        val productTag: Int,
        val subscriptionProductIds: Int,
        val purchasesDescription: Int,
        val productName: Int,
        val description: Int,
        val publishDate: Int
    )

    interface DownloadedIssuesQuery {
        companion object {
            val PROJECTION = arrayOf(
                "_id",
                "guid",
                "name",
                "published_at",
                "cover_image_url",
                "cover_image_size",
                "process_max",
                "process_progress",
                "process_state",
                "encryption_iv",
                "single_product_id",
                "bundle_product",
                "subscription_product_ids",
                "purchases_description",
                "product_name",
                "description",
                "product_tag"
            )
            /**
             * Rows whose process_state is null or UNKNOWN are left out.
             */
            val ON_DEVICE_SELECTION = "process_state is not null and process_state <> 'UNKNOWN'"
            /**
             * Each index equals its column's position in PROJECTION. For example, PUBLISHED_AT 3
             * is "published_at", PROCESS_VALUE 7 is "process_progress" and BUNDLE_PRODUCT_ID 11 is
             * "bundle_product".
             */
            val _ID = 0
            val GUID = 1
            val NAME = 2
            val PUBLISHED_AT = 3
            val COVER_IMAGE_URL = 4
            val COVER_IMAGE_SIZE = 5
            val PROCESS_MAX = 6
            val PROCESS_VALUE = 7
            val PROCESS_STATE = 8
            val IV = 9
            val SINGLE_PRODUCT_ID = 10
            val BUNDLE_PRODUCT_ID = 11
            val SUBSCRIPTION_PRODUCT_IDS = 12
            val PURCHASES_DESCRIPTION = 13
            val PRODUCT_NAME = 14
            val DESCRIPTION = 15
            val PRODUCT_TAG = 16
        }
    }
}
