/*
 * Receives issue download broadcasts and forwards each one to the view holder of the issue named
 * in the intent's URI. Register it with progressFilter, and set simpleListener to get start,
 * progress and done calls as well. Broadcasts for issues with no current view holder are dropped.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri

import fi.selbenix.maggio.library.service.IssueDownloader
import fi.selbenix.maggio.library.ui.IssueViewHolder
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {

    interface SimpleListener {
        fun onDownloadStart(contentUri: Uri)
        fun onDownloadProgress(contentUri: Uri)
        fun onDownloadDone(contentUri: Uri)
    }

    companion object {
        /**
         * A new IntentFilter is built on each access, listing every action that onReceive handles.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val progressFilter = IntentFilter(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE)
                progressFilter.addAction(IssueDownloader.ACTION_ERROR)
                progressFilter.addAction(IssueDownloader.ACTION_ISSUE_READY)
                progressFilter.addAction(IssueDownloader.ACTION_PAUSE)
                progressFilter.addAction(IssueDownloader.ACTION_DOWNLOAD_STARTING)
                progressFilter.addAction(IssueDownloader.ACTION_DOWNLOAD_COMPLETED)
                return progressFilter
            }
    }

    var simpleListener: SimpleListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The URI extra is required. A broadcast without it throws here.
        val contentUri = intent.getParcelableExtra<Uri>(IssueDownloader.EXTRA_URI)!!

        // If the issue has no view holder, for example because its row is off screen, the
        // broadcast is ignored and the listener is not called either.
        val viewHolder: IssueViewHolder = viewHolderProvider.getIssueViewHolder(contentUri) ?: return

        if (action == IssueDownloader.ACTION_DOWNLOAD_STARTING) {
            viewHolder.start()
            simpleListener?.onDownloadStart(contentUri)
        } else if (action == IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE) {
            // A missing progress extra counts as 0.
            viewHolder.updateDownloadingProgress(
                    intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, 0),
                    intent.getStringExtra(IssueDownloader.EXTRA_DOWNLOAD_SPEED_STRING))
            simpleListener?.onDownloadProgress(contentUri)
        } else if (action == IssueDownloader.ACTION_DOWNLOAD_COMPLETED) {
            // A finished download only moves the holder to its waiting state. The listener is not
            // told, because the issue is not yet ready.
            viewHolder.waiting()
        } else if (action == IssueDownloader.ACTION_ERROR
                || action == IssueDownloader.ACTION_ISSUE_READY
                || action == IssueDownloader.ACTION_PAUSE) {
            // Error, ready and pause all end the download display in the same way and report done
            // to the listener.
            viewHolder.done()
            simpleListener?.onDownloadDone(contentUri)
        }
    }
}
