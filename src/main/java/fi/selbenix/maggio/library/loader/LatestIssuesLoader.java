/*
 * Loads issue rows from the products URI through a LoaderManager and keeps one issue per product
 * tag, limited to and ordered by an optional product list, then hands the result to a listener.
 * The constructor starts the loader at once. resume registers a content observer that restarts the
 * loader whenever the products data changes, and pause unregisters it, so the two must be called
 * in pairs. refresh restarts the loader on demand, and every finished load goes through
 * onLoadFinished.
 */
package fi.selbenix.maggio.library.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues.ProductsQuery;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Most recent Issues for all products. */
public class LatestIssuesLoader implements LoaderManager.LoaderCallbacks<Cursor>, IssueLoader {

    private final Context mContext;
    private final Fragment mFragment;
    private final LoaderManager mLoaderManager;
    private final String[] mProducts;
    private final int mLoaderId;
    private final ContentObserver mContentObserver;

    private IssueLoaderListener mListener;

    public LatestIssuesLoader(final Context context, final Fragment fragment, final LoaderManager loaderManager,
                              final String[] products, final int loaderId) {
        mContext = context;
        mFragment = fragment;
        mLoaderManager = loaderManager;
        mProducts = products;
        mLoaderId = loaderId;

        // The Handler binds to the constructing thread's looper, so onChange runs on that thread;
        // the restart is skipped once the fragment is no longer added.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                if (mFragment != null && mFragment.isAdded()) {
                    mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, LatestIssuesLoader.this);
                }
            }
        };

        // Called in the constructor so a load starts as soon as the object exists; if a loader
        // with this id already exists, initLoader reuses it.
        loaderManager.initLoader(mLoaderId, Bundle.EMPTY, this);
    }

    @Override
    public void resume() {
        mContext.getContentResolver().registerContentObserver(LibraryContract.RemoteIssues.PRODUCTS_URI, true, mContentObserver);
    }

    @Override
    public void pause() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void refresh() {
        mLoaderManager.restartLoader(mLoaderId, Bundle.EMPTY, this);
    }

    @Override
    public void setListener(IssueLoaderListener listener) {
        mListener = listener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored. The query has no selection or sort order, so all
        // rows come back in the order the provider returns them.
        return new CursorLoader(mContext, LibraryContract.RemoteIssues.PRODUCTS_URI, LibraryContract.RemoteIssues.ProductsQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Without a listener the loaded data is discarded; a listener set later gets nothing until
        // the next load.
        if (mListener == null) {
            return;
        }

        Map<String, DatabaseIssue> latestIssues = new HashMap<>();

        List<String> products;
        if (mProducts != null) {
            products = Arrays.asList(mProducts);
        } else {
            products = new ArrayList<>();
        }
        // Rewinds before iterating, because the same cursor may be delivered again after an
        // earlier pass left it at the end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String productTag = cursor.getString(ProductsQuery.PRODUCT_TAG);
            // A null product list accepts every row. A non-null list accepts only its own tags, so
            // an empty array accepts none and yields an empty result.
            if (mProducts == null || products.contains(productTag)) {
                String guid = cursor.getString(ProductsQuery.GUID);
                Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
                String subscriptionProductIdString = cursor.getString(ProductsQuery.SUBSCRIPTION_PRODUCT_IDS);
                String coverImageSizeResult = cursor.getString(ProductsQuery.COVER_IMAGE_SIZE);
                // Rows from this query carry no process state or publish date, so those arguments
                // are null.
                DatabaseIssue latestProductIssue = new DatabaseIssue(uri,
                        guid,
                        cursor.getString(ProductsQuery.IV),
                        null,
                        null,
                        cursor.getString(ProductsQuery.PRODUCT_TAG),
                        cursor.getString(ProductsQuery.SINGLE_PRODUCT_ID),
                        cursor.getString(ProductsQuery.BUNDLE_PRODUCT_ID),
                        subscriptionProductIdString != null ? subscriptionProductIdString.split(",") : null,
                        cursor.getString(ProductsQuery.PURCHASES_DESCRIPTION),
                        cursor.getString(ProductsQuery.PRODUCT_NAME),
                        cursor.getString(ProductsQuery.NAME),
                        cursor.getString(ProductsQuery.DESCRIPTION),
                        cursor.getString(ProductsQuery.COVER_IMAGE_URL),
                        coverImageSizeResult != null ? LibraryContract.RemoteIssues.parseImageSize(coverImageSizeResult) : null);

                // Later rows overwrite earlier ones with the same tag, so each tag keeps the last
                // row the cursor returns for it.
                latestIssues.put(productTag, latestProductIssue);
            }
        }
        // With no product list, the issues come out in HashMap order, which is unspecified.
        // Otherwise the result follows the product list: for products {"b","a"} and rows a1, b1,
        // a2 the result is [b1, a2], and products with no row are skipped.
        if (products.isEmpty()) {
            mListener.onIssuesLoaded(this, new ArrayList<>(latestIssues.values()));
        } else {
            ArrayList<DatabaseIssue> filteredList = new ArrayList<>();
            for (String product : products) {
                DatabaseIssue issue = latestIssues.get(product);
                if (issue != null) {
                    filteredList.add(issue);
                }
            }
            mListener.onIssuesLoaded(this, filteredList);
        }
    }

    /**
     * No cursor reference is kept, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }
}
