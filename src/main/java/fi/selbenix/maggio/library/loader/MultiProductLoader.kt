/*
 * Loads the issues for a set of products through the support LoaderManager and hands them to one
 * listener as a list of DatabaseIssue. Constructing the object starts the loader. onCreateLoader
 * queries the products-tag URI newest first, and onLoadFinished turns each cursor row into an
 * issue. resume and pause register and unregister a content observer on the products URI, which
 * restarts the loader whenever the data changes. refresh restarts it on demand. resume and pause
 * need to be called in pairs so that the observer is not left registered.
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

import java.util.ArrayList

class MultiProductLoader(
    private val context: Context,
    private val fragment: Fragment,
    private val loaderManager: LoaderManager,
    private val products: Array<String>,
    private val loaderId: Int
) : LoaderManager.LoaderCallbacks<Cursor>, IssueLoader {

    private var listener: IssueLoader.IssueLoaderListener? = null

    override fun resume() {
        context.contentResolver.registerContentObserver(
            LibraryContract.RemoteIssues.PRODUCTS_URI,
            true,
            contentObserver
        )
    }

    override fun pause() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    override fun refresh() {
        loaderManager.restartLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener) {
        this.listener = listener
    }

    /**
     * The Handler is bound to the constructing thread's Looper, so onChange runs on that thread.
     * The isAdded check skips restarts once the fragment is detached.
     */
    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (fragment.isAdded) {
                loaderManager.restartLoader(loaderId, Bundle.EMPTY, this@MultiProductLoader)
            }
        }
    }

    init {
        // initLoader reuses an existing loader with this id if there is one, and only calls
        // onCreateLoader otherwise.
        loaderManager.initLoader(loaderId, Bundle.EMPTY, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = LibraryContract.RemoteIssues.buildByProductsTagUri(products)
        // fragment.activity!! throws if the fragment is not attached when the loader is created.
        return CursorLoader(
            fragment.activity!!, uri, IssuesQuery.PROJECTION, null, null, "published_at DESC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        // Results that arrive before setListener is called are dropped, and the cursor is not
        // kept, so a late listener gets nothing until the next load.
        if (listener == null) {
            return
        }
        val issues: MutableList<DatabaseIssue> = ArrayList(data.count)
        // Moves to before the first row so the loop reads every row, even if the cursor was
        // already read.
        data.moveToPosition(-1)
        while (data.moveToNext()) {
            val issue = IssuesQuery.issueFromCursor(data)
            issues.add(issue)
        }
        listener?.onIssuesLoaded(this, issues)
    }

    /**
     * Nothing to release, because no reference to the cursor is held.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}
}
