/*
 * Loads the rows for one issue guid with a CursorLoader that is driven directly rather than
 * through a LoaderManager, and converts each row with IssuesQuery.issueFromCursor for the
 * listener. Loading starts only when refresh is called, resume and pause do nothing, and close
 * must be called to stop and reset the loader.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.ArrayList;

public class SingleIssueLoader implements Loader.OnLoadCompleteListener<Cursor>, IssueLoader {
    private IssueLoaderListener mListener;
    private final CursorLoader mCursorLoader;

    private static final int LOADER_ID = 1;

    public SingleIssueLoader(final Context context, final String issueGuid) {
        mCursorLoader = new CursorLoader(context,
                LibraryContract.RemoteIssues.buildRemoteIssueUri(issueGuid),
                IssuesQuery.PROJECTION, null, null, null);
        // Registers this object for load-complete callbacks under LOADER_ID; the id is the same
        // for every instance because each instance owns its own loader.
        mCursorLoader.registerListener(LOADER_ID, this);
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void setListener(IssueLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public void refresh() {
        mCursorLoader.startLoading();
    }

    public void close() {
        mCursorLoader.cancelLoad();
        mCursorLoader.stopLoading();
        mCursorLoader.reset();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        if (mListener == null) {
            return;
        }

        // The URI names a single guid, but every returned row is converted, and an empty cursor
        // gives an empty list.
        ArrayList<DatabaseIssue> list = new ArrayList<>(cursor.getCount());

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            list.add(IssuesQuery.issueFromCursor(cursor));
        }

        mListener.onIssuesLoaded(this, list);
    }
}
