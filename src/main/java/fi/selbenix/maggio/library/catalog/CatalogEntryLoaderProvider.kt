/*
 * Loads remote issues through a CursorLoader, newest first, and keeps them in a map keyed by guid
 * so lookups can answer synchronously. Constructing the object starts the loader, and each
 * finished load replaces the whole map. While resumed, any change under the products URI restarts
 * the loader, and refresh restarts it on demand. Callers must pair resume with pause so the
 * observer is unregistered.
 */
package fi.selbenix.maggio.library.catalog

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader

import fi.selbenix.maggio.library.loader.IssuesQuery
import fi.selbenix.maggio.library.provider.LibraryContract
import fi.selbenix.maggio.library.ui.DatabaseIssue

private const val LOADER_ID = 1001

class CatalogEntryLoaderProvider(private val context: Context, private val loaderManager: LoaderManager): LoaderManager.LoaderCallbacks<Cursor>, CatalogEntryProvider {
    private var issues: Map<String, DatabaseIssue> = mapOf()

    override fun getCatalogEntryWithUuid(uuid: String, callback: (catalogEntry: CatalogEntry?) -> Unit) {
        // The callback runs at once, with null until the first load finishes or when no issue has
        // that guid.
        callback(this.issues[uuid])
    }

    override fun onCreateLoader(id: Int, bundle:Bundle?):Loader<Cursor> {
        val uri: Uri = LibraryContract.RemoteIssues.CONTENT_URI
        return CursorLoader(this.context, uri, IssuesQuery.PROJECTION, null, null, "published_at DESC")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        val issues = mutableMapOf<String, DatabaseIssue>()
        // Rewinds before iterating because a reused cursor may not sit before its first row; if
        // two rows share a guid, the later row wins.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val issue = IssuesQuery.issueFromCursor(cursor)
            issues[issue.guid] = issue
        }
        // The map is swapped in whole, so lookups never see a partly built map.
        this.issues = issues
    }

    override fun onLoaderReset(loader: Loader<Cursor>) { }

    // lifecycle handling

    private val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            this@CatalogEntryLoaderProvider.loaderManager.restartLoader(LOADER_ID, Bundle.EMPTY, this@CatalogEntryLoaderProvider)
        }
    }

    init {
        loaderManager.initLoader(LOADER_ID, Bundle.EMPTY, this)
    }

    fun resume() {
        this.context.contentResolver.registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, this.contentObserver)
    }

    fun pause() {
        this.context.contentResolver.unregisterContentObserver(this.contentObserver)
    }

    fun refresh() {
        this.loaderManager.restartLoader(LOADER_ID, Bundle.EMPTY, this)
    }
}
