/*
 * Serves the remote issues table to other components through content URIs built by
 * LibraryContract. A static UriMatcher turns each URI into a match code, and buildSelection turns
 * that code into a SelectionBuilder holding the table and the URI's own filter, to which query,
 * update and delete add the caller's selection. The products URI bypasses buildSelection and runs
 * a grouped query that returns one row per product, with a separate pre-Jelly Bean SQL form.
 * Writes notify content observers on the written URI unless the URI carries notify=false.
 * mDatabaseHelper is set only when onCreate succeeds, and every other method uses it.
 */
package fi.selbenix.maggio.library.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.VersionChecks;
import fi.selbenix.maggio.library.util.DataStorage;
import fi.selbenix.maggio.library.util.SelectionBuilder;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher and switched on in buildSelection, getType and the CRUD
     * methods.
     */
    private static final int REMOTE_ISSUES = 100;
    private static final int REMOTE_ISSUES_ID = 101;
    private static final int REMOTE_ISSUES_PRODUCTS = 102;
    private static final int REMOTE_ISSUES_BY_TAG = 103;
    private static final int REMOTE_ISSUES_BY_TAGS = 104;
    private static final int ALL_TABLES = 1;
    private SQLiteStatement sDistinctProducts;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private LibraryDatabase mDatabaseHelper;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = LibraryContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "remote_issues", REMOTE_ISSUES);
        matcher.addURI(authority, "remote_issues/products", REMOTE_ISSUES_PRODUCTS);
        matcher.addURI(authority, "remote_issues/tag/*", REMOTE_ISSUES_BY_TAG);
        matcher.addURI(authority, "remote_issues/tags", REMOTE_ISSUES_BY_TAGS);
        matcher.addURI(authority, "remote_issues/*", REMOTE_ISSUES_ID);

        // Registers the one-segment path all taken from LibraryContract.ALL; only delete handles
        // this code, while buildSelection rejects it.
        matcher.addURI(authority, LibraryContract.ALL.getLastPathSegment(), ALL_TABLES);
        return matcher;
    }

    /**
     * Translates a match code into the table and the filter implied by the URI; unmatched codes
     * and ALL_TABLES end in IllegalArgumentException.
     */
    private static SelectionBuilder buildSelection(Uri uri, final int match) {
        final SelectionBuilder builder = new SelectionBuilder();

        switch (match) {
            case REMOTE_ISSUES: {
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES);
            }
            case REMOTE_ISSUES_ID: {
                // The guid is the last path segment, so remote_issues/abc selects the row whose
                // guid is abc.
                final String issueId = LibraryContract.RemoteIssues.getGuid(uri);
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(LibraryContract.RemoteIssues.GUID + "=?", issueId);
            }
            case REMOTE_ISSUES_PRODUCTS: {
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES);
            }
            case REMOTE_ISSUES_BY_TAG: {
                final String productTag = LibraryContract.RemoteIssues.getTag(uri);
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(LibraryContract.RemoteIssues.PRODUCT_TAG + "=?", productTag);
            }
            case REMOTE_ISSUES_BY_TAGS: {
                // Builds one placeholder per repeated product_tag query parameter; for example,
                // tags a, b and c give product_tag=? or product_tag=? or product_tag=? with
                // arguments a, b and c.
                final List<String> tags = uri.getQueryParameters(LibraryContract.RemoteIssues.PRODUCT_TAG);
                final StringBuilder selection = new StringBuilder(LibraryContract.RemoteIssues.PRODUCT_TAG).append("=?");
                for (int i = 1; i < tags.size(); ++i) {
                    selection.append(" or ")
                            .append(LibraryContract.RemoteIssues.PRODUCT_TAG)
                            .append("=?");
                }
                return builder.table(LibraryDatabase.Tables.REMOTE_ISSUES)
                        .where(selection.toString(), tags.toArray(new String[tags.size()]));
            }
            default: {
                throw new IllegalArgumentException("unsupported uri: " + uri);
            }
        }
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Returning false without setting mDatabaseHelper leaves the provider unusable, since
        // every CRUD method dereferences it.
        if (context == null) {
            return false;
        }

        Log.level = 6;

        UserProfile profile = UserProfile.newInstance(context);

        final File cacheDir = DataStorage.issuesCacheDir(context, profile.storageLocation());
        if (cacheDir ==  null) {
            return false;
        }

        // Runs before the helper is constructed; the database itself is opened lazily by the first
        // getReadableDatabase or getWritableDatabase call, which is also when onCreate or
        // onUpgrade of LibraryDatabase run.
        VersionChecks.create(context, profile).performDatabaseChecks();

        mDatabaseHelper = new LibraryDatabase(context, cacheDir);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the collection and single-issue URIs have MIME types; the products, tag, tags and
        // all URIs throw here.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REMOTE_ISSUES: {
                return LibraryContract.RemoteIssues.CONTENT_TYPE;
            }
            case REMOTE_ISSUES_ID: {
                return LibraryContract.RemoteIssues.CONTENT_ITEM_TYPE;
            }
            default: {
                throw new IllegalArgumentException("unsupported uri: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Notification is on by default; LibraryContract.RemoteIssues.appendNotify adds
        // notify=false to suppress it.
        boolean notify = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);

        switch (match) {
            case REMOTE_ISSUES: {
                // insertOrThrow throws on a constraint failure, and a duplicate guid replaces the
                // existing row because of the table's ON CONFLICT REPLACE clause.
                db.insertOrThrow(LibraryDatabase.Tables.REMOTE_ISSUES, null, values);
                break;
            }
            default: {
                throw new IllegalArgumentException("cannot insert, unsupported uri: " + uri);
            }
        }

        if (notify) {
            notifyChange(uri, false);
        }

        // The returned item URI is built from the guid in values, not from the generated row id.
        return LibraryContract.RemoteIssues.buildRemoteIssueUri(values.getAsString(LibraryContract.RemoteIssues.GUID));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);

        ContentResolver cr = null;
        if (getContext() != null) {
            cr = getContext().getContentResolver();
        }

        if (match != REMOTE_ISSUES_PRODUCTS) {
            final SelectionBuilder builder = buildSelection(uri, match);

            Cursor cursor = builder
                    .where(selection, selectionArgs)
                    .query(db, projection, sortOrder);
            // Observers of this URI are told when the cursor's data changes through notifyChange.
            cursor.setNotificationUri(cr, uri);
            return cursor;
        } else {

            // On Jelly Bean and later the grouped query relies on SQLite taking the non-aggregated
            // columns from the row that holds max(published_at), so each product row shows its
            // latest issue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final Cursor cursor = db.query(false, LibraryDatabase.Tables.REMOTE_ISSUES,
                    LibraryContract.RemoteIssues.ProductsQuery.PROJECTION,
                    selection, selectionArgs, LibraryContract.RemoteIssues.PRODUCT_TAG + ", " + LibraryContract.RemoteIssues.PRODUCT_NAME, null,
                    sortOrder == null ? LibraryContract.RemoteIssues.ProductsQuery.DEFAULT_SORT : sortOrder, null);
                cursor.setNotificationUri(cr, uri);
                return cursor;
            } else {
                // For versions older than Jelly Bean.

                // Construct the query that will pick the latest issues.
                final String where = (selection == null || selection.length() == 0) ? "" : " WHERE (" + selection + ")";
                // The selection appears twice in the SQL, once in each subquery, so the arguments
                // are doubled; for example, selection published=? with argument 1 becomes
                // arguments 1 and 1.
                String[] args = null;
                if (where.length() > 0 && selectionArgs != null) {
                    args = new String[selectionArgs.length * 2];
                    System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
                    System.arraycopy(selectionArgs, 0, args, selectionArgs.length, selectionArgs.length);
                }
                StringBuilder sql = new StringBuilder();
                sql.append("SELECT");

                // Keeps column positions equal to ProductsQuery.PROJECTION so that its index
                // constants stay valid: the count entry becomes j.count, the max entry becomes
                // j.maxpub, and the rest are read from the issue row i.
                for (String p : LibraryContract.RemoteIssues.ProductsQuery.PROJECTION) {
                    if (p.startsWith("count") || p.startsWith("max")) {
                        sql.append(p.startsWith("count") ? " j.count," : " j.maxpub,");
                    } else {
                        sql.append(" i.").append(p).append(",");
                    }
                }

                // Subquery j gives each tag and name pair its latest published_at and issue count;
                // joining i on that maximum keeps only the latest issues, and the outer GROUP BY
                // reduces ties on the same published_at to one row per product. The trailing
                // j.count AS count adds a column after the projection's indexes.
                sql.append("j.count AS count FROM (SELECT * FROM ")
                        .append(LibraryDatabase.Tables.REMOTE_ISSUES).append(where).append(") i")
                        .append(" INNER JOIN ")
                        .append("(SELECT ")
                        .append(LibraryContract.RemoteIssues.PRODUCT_TAG).append(", ")
                        .append(LibraryContract.RemoteIssues.PRODUCT_NAME)
                        .append(", MAX(").append(LibraryContract.RemoteIssues.PUBLISHED_AT).append(") AS maxpub")
                        .append(", COUNT(").append(LibraryContract.RemoteIssues.GUID).append(") AS count")
                        .append(" FROM ").append(LibraryDatabase.Tables.REMOTE_ISSUES).append(where)
                        .append(" GROUP BY ").append(LibraryContract.RemoteIssues.PRODUCT_TAG).append(", ")
                        .append(LibraryContract.RemoteIssues.PRODUCT_NAME)
                        .append(") j")
                        .append(" ON i.").append(LibraryContract.RemoteIssues.PRODUCT_TAG).append("=j.").append(LibraryContract.RemoteIssues.PRODUCT_TAG).append(" AND ")
                        .append("i.").append(LibraryContract.RemoteIssues.PRODUCT_NAME).append("=j.").append(LibraryContract.RemoteIssues.PRODUCT_NAME).append(" AND ")
                        .append("i.").append(LibraryContract.RemoteIssues.PUBLISHED_AT).append("=j.maxpub")
                        .append(" GROUP BY i.").append(LibraryContract.RemoteIssues.PRODUCT_TAG).append(", i.").append(LibraryContract.RemoteIssues.PRODUCT_NAME);

                // Same default ordering as ProductsQuery.DEFAULT_SORT on the newer path.
                sql.append(" ORDER BY ").append(sortOrder == null ? "count desc" : sortOrder);

                final Cursor cursor = db.rawQuery(sql.toString(), args);
                cursor.setNotificationUri(cr, uri);
                return cursor;
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        long time = SystemClock.uptimeMillis();

        final SelectionBuilder builder = buildSelection(uri, match);
        boolean notify = uri.getBooleanQueryParameter(LibraryContract.QUERY_PARAM_NOTIFY, true);

        int retVal = 0;
        // The update runs in its own transaction; inside applyBatch it is nested in the batch's
        // outer transaction.
        db.beginTransaction();
        try {
            retVal = builder.where(selection, selectionArgs).update(db, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers are notified only when at least one row changed and notify is not false.
        if (notify && retVal > 0) {
            notifyChange(uri, false);
        }

        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        if (ALL_TABLES == match) {
            db.beginTransaction();
            try {
                // Deleting all goes through the collection URI, so the remote_issues URI is the
                // one notified, and the transaction makes the delete a single unit.
                int retVal = delete(LibraryContract.RemoteIssues.CONTENT_URI, null, null);
                db.setTransactionSuccessful();
                return retVal;
            } finally {
                db.endTransaction();
            }

        } else {
            final SelectionBuilder builder = buildSelection(uri, match);
            int retVal = builder.where(selection, selectionArgs).delete(db);
            // Unlike insert and update, this path notifies regardless of the notify query
            // parameter and of how many rows were removed.
            notifyChange(uri, false);
            return retVal;
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // All operations share one transaction, so an exception from any of them skips
        // setTransactionSuccessful and endTransaction rolls back the whole batch; results are
        // passed to each operation so that it can refer back to earlier results.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri, boolean syncToNetwork) {
        // Without a context there is no resolver to notify, so the change is silently not
        // broadcast.
        final Context context = getContext();
        if (null != context) {
            context.getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
    }
}
