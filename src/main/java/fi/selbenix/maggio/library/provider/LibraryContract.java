package fi.selbenix.maggio.library.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.IntSize;

@SuppressWarnings("unused")
public interface LibraryContract {

    String QUERY_PARAM_NOTIFY = "notify";

    /**
     * Read once when this interface is initialized. Every URI below and the provider's URI matcher
     * are built from it, so all of them share one authority.
     */
    String CONTENT_AUTHORITY = LibraryDeployment.INSTANCE.getAuthority();

    Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    String PATH_ALL = "all";
    String PATH_REMOTE_ISSUES = "remote_issues";
    String PATH_PRODUCTS = "products";
    String PATH_TAG = "tag";
    String PATH_TAGS = "tags";

    /**
     * The provider accepts this path only for delete, which removes every remote issue. Query,
     * insert and update on it throw.
     */
    Uri ALL = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALL).build();

    interface RemoteIssueColumns {
        String GUID = "guid";

        /**
         * Text, creation time
         */
        String CREATED_AT = "created_at";

        /**
         * Text, last update time
         */
        String UPDATED_AT = "updated_at";

        /**
         * Text, name string
         */
        String NAME = "name";

        /**
         * Text, product name string
         */
        String PRODUCT_NAME = "product_name";

        /**
         * Text, product tag
         */
        String PRODUCT_TAG = "product_tag";

        /**
         * Text, single product ID
         */
        String SINGLE_PRODUCT_ID = "single_product_id";

        /**
         * Text, bundle product
         */
        String BUNDLE_PRODUCT_ID = "bundle_product";

        /**
         * Text, variant name
         */
        String VARIANT_NAME = "variant_name";

        /**
         * int, published field
         */
        String PUBLISHED = "published";

        /**
         * Text, publishing time
         */
        String PUBLISHED_AT = "published_at";

        /**
         * string, url to the archive resource
         */
        String ARCHIVE_URL = "archive_url";

        /**
         * int, archive size
         */
        String ARCHIVE_SIZE = "archive_size";

        /**
         * IV for metadata
         */
        String ENCRYPTION_IV = "encryption_iv";

        /**
         * IV for source
         */
        String ENCRYPTION_SOURCE_IV = "encryption_source_iv";

        /**
         * Key for metadata & source
         */
        String ENCRYPTION_KEY = "encryption_key";

        /**
         * string, url to metadata file
         */
        String METADATA_URL = "metadata_url";

        /**
         * int, metadata file size
         */
        String METADATA_SIZE = "metadata_size";

        /**
         * Text, hash of the source file
         */
        String SOURCE_HASH = "source_hash";

        /**
         * int, source file size
         */
        String SOURCE_SIZE = "source_size";

        /**
         * int, version of the metadata file
         */
        String METADATA_VERSION = "metadata_version";

        /**
         * int, version of the package
         */
        String PACKAGE_VERSION = "package_version";

        /**
         * int, max value of the download process progress
         */
        String PROCESS_MAX = "process_max";

        /**
         * int, progress of the download process
         */
        String PROCESS_PROGRESS = "process_progress";

        /**
         * String. Possible states are defined in the {@link RemoteIssues} (PROCESS_STATE_*).
         */
        String PROCESS_STATE = "process_state";

        /**
         * String. Batch ID of this issue
         */
        String BATCH_ID = "batch_id";

        /**
         * String. Description of this subscription/purchases set.
         */
        String PURCHASES_DESCRIPTION = "purchases_description";

        /**
         * String. Subscription products this issue belongs to.
         */
        String SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids";

        /**
         * String. Description to be shown for this issue.
         */
        String DESCRIPTION = "description";

        /**
         * The URL for the cover image.
         * {@link #COVER_IMAGE_SIZE} is the size of the image.
         */
        String COVER_IMAGE_URL = "cover_image_url";

        /**
         * The size of the cover image, formatted as "WIDTHxHEIGHT".
         * {@link #COVER_IMAGE_URL} is the cover image url.
         */
        String COVER_IMAGE_SIZE = "cover_image_size";
    }

    /**
     * One row per issue, looked up by GUID, which the table keeps unique. PROCESS_STATE holds one
     * of the PROCESS_STATE_* strings, or null once cleared.
     */
    final class RemoteIssues implements BaseColumns, RemoteIssueColumns {

        public static final String PROCESS_STATE_UNKNOWN = "UNKNOWN";
        public static final String PROCESS_STATE_QUEUED = "QUEUED";
        public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
        public static final String PROCESS_STATE_COMPLETING = "COMPLETING";
        public static final String PROCESS_STATE_PAUSED = "PAUSED";
        public static final String PROCESS_STATE_READY = "READY";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_REMOTE_ISSUES).build();

        public static final Uri PRODUCTS_URI = CONTENT_URI.buildUpon().appendPath(PATH_PRODUCTS).build();

        /**
         * published_at is a TEXT column, so this sorts by string comparison. That matches time
         * order only when all values share one sortable format.
         */
        public static final String SORT_LAST_PUBLISHED_FIRST = PUBLISHED_AT + " DESC";

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.maggio.remote_issue";
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.maggio.remote_issue";

        /**
         * The provider groups issues by product tag and name with this projection, so each row
         * describes one product. The int constants below are column positions in PROJECTION and
         * must change along with it. Index 2 is the issue count, 3 the latest publish time and 4
         * holds _ID.
         */
        public interface ProductsQuery {
            String[] PROJECTION = {
                    RemoteIssueColumns.PRODUCT_TAG,
                    RemoteIssueColumns.PRODUCT_NAME,
                    "count(*) as count",
                    "max(" + PUBLISHED_AT + ")",
                    _ID,
                    RemoteIssueColumns.NAME,
                    RemoteIssueColumns.GUID,
                    RemoteIssueColumns.PROCESS_MAX,
                    PROCESS_PROGRESS,
                    RemoteIssueColumns.PROCESS_STATE,
                    ENCRYPTION_IV,
                    RemoteIssueColumns.SINGLE_PRODUCT_ID,
                    RemoteIssueColumns.BUNDLE_PRODUCT_ID,
                    ENCRYPTION_SOURCE_IV,
                    RemoteIssueColumns.SUBSCRIPTION_PRODUCT_IDS,
                    RemoteIssueColumns.PURCHASES_DESCRIPTION,
                    RemoteIssueColumns.DESCRIPTION,
                    RemoteIssueColumns.COVER_IMAGE_URL,
                    RemoteIssueColumns.COVER_IMAGE_SIZE,
            };

            int PRODUCT_TAG = 0;
            int PRODUCT_NAME = 1;
            int COUNT = 2;
            int LAST_PUBLISHED_AT = 3;
            int PLACEHOLDER_VALUE = 4;
            int NAME = 5;
            int GUID = 6;
            int PROCESS_MAX = 7;
            int PROCESS_VALUE = 8;
            int PROCESS_STATE = 9;
            int IV = 10;
            int SINGLE_PRODUCT_ID = 11;
            int BUNDLE_PRODUCT_ID = 12;
            int SOURCE_IV = 13;
            int SUBSCRIPTION_PRODUCT_IDS = 14;
            int PURCHASES_DESCRIPTION = 15;
            int DESCRIPTION = 16;
            int COVER_IMAGE_URL = 17;
            int COVER_IMAGE_SIZE = 18;

            /**
             * Refers to the "count" alias in PROJECTION, so products with the most issues come
             * first.
             */
            String DEFAULT_SORT = "count desc";
        }

        /**
         * appendPath encodes the guid as a single segment, and getGuid returns it decoded. A guid
         * of "products" or "tags" hits those provider routes instead of a single issue.
         */
        public static Uri buildRemoteIssueUri(String guid) {
            return CONTENT_URI.buildUpon().appendPath(guid).build();
        }

        /**
         * The provider reads this with a default of true. False suppresses the change notification
         * only for insert and update; delete always notifies.
         */
        public static Uri appendNotify(Uri uri, boolean notify) {
            return uri.buildUpon().appendQueryParameter(QUERY_PARAM_NOTIFY, Boolean.toString(notify)).build();
        }

        /**
         * Only meaningful for URIs from buildRemoteIssueUri.
         */
        public static final String getGuid(Uri uri) {
            return uri.getLastPathSegment();
        }

        /**
         * The cast selects the String overload of put, which stores SQL NULL. With a collection
         * URI and no selection, every row is updated.
         */
        public static void clearProcessState(ContentResolver cr, Uri uri) {
            final ContentValues values = new ContentValues(1);
            values.put(PROCESS_STATE, (String)null);
            cr.update(uri, values, null, null);
        }

        /**
         * A collection URI updates every row, as in clearProcessState.
         */
        public static void setProcessState(ContentResolver cr, Uri uri, String state) {
            final ContentValues values = new ContentValues(1);
            values.put(PROCESS_STATE, state);
            cr.update(uri, values, null, null);
        }

        /**
         * True only if the first row has a non-empty encryption key. A null cursor, no rows or a
         * null key give false, and the cursor is closed on every path.
         */
        public static boolean isAuthorized(ContentResolver cr, Uri uri) {
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, new String[] { ENCRYPTION_KEY }, null, null, null);

                if (cursor == null) {
                    return false;
                }

                if (!cursor.moveToFirst()) {
                    return false;
                }

                return !TextUtils.isEmpty(cursor.getString(0));

            } finally {
                IOUtils.close(cursor);
            }
        }

        /**
         *
         * Loads the remote issue as {@link ContentValues} into given {@link ContentValues} object
         *
         * @param cr content resolver
         * @param uri uri for querying
         * @param projection projection, if null, all columns are returned
         * @param values result holder
         *
         * @return true if succeeded, false on all failures - failure can be read as if the remote issue was missing instead of error
         */
        public static boolean loadInto(ContentResolver cr, Uri uri, String[] projection, ContentValues values) {
            // Cleared first so that a false result always leaves the holder empty rather than
            // holding stale values.
            values.clear();

            Cursor cursor = null;
            try {
                cursor = cr.query(uri, projection, null, null, null);

                if (cursor == null) {
                    return false;
                }

                if (!cursor.moveToFirst()) {
                    return false;
                }

                // Copies only the first row, even when the URI matches several.
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                return true;
            } finally {
                IOUtils.close(cursor);
            }
        }

        /**
         * True only for exactly one matching row. The unique GUID keeps the count from going above
         * one, so false means the issue is missing.
         */
        public static boolean issueExists(ContentResolver cr, String issueGuid) {
            Cursor cursor = null;
            try {
                Uri uri = RemoteIssues.buildRemoteIssueUri(issueGuid);
                cursor = cr.query(uri, new String[]{_ID}, null, null, null);

                if (cursor == null) {
                    return false;
                } else {
                    return cursor.getCount() == 1;
                }

            } finally {
                IOUtils.close(cursor);
            }
        }

        /**
         * Inverse of parseImageSize, e.g. 600 and 800 give "600x800".
         */
        public static String formatImageSize(int w, int h) {
            return w + "x" + h;
        }

        /**
         * "600x800" gives 600 by 800. A null string throws NullPointerException. A string without
         * a second number, such as "600x", throws ArrayIndexOutOfBoundsException. Non-numeric
         * parts throw NumberFormatException. Anything after a second "x" is ignored.
         */
        public static IntSize parseImageSize(String size) {
            String[] parts = size.split("x");
            return new IntSize(
                    Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1])
            );
        }

        public static Uri buildByProductTagUri(String productTag) {
            return CONTENT_URI.buildUpon().appendPath(PATH_TAG).appendPath(productTag).build();
        }

        /**
         * Each tag becomes a repeated product_tag query parameter, and the provider ORs them
         * together. Its selection always holds at least one placeholder, so pass at least one tag.
         */
        public static Uri buildByProductsTagUri(String[] tags) {
            Uri.Builder builder = CONTENT_URI.buildUpon().appendPath(PATH_TAGS);
            for (String tag: tags) {
                builder = builder.appendQueryParameter(PRODUCT_TAG, tag);
            }
            return builder.build();
        }

        /**
         * Returns the tag segment of a URI from buildByProductTagUri.
         */
        public static final String getTag(Uri uri) {
            return uri.getLastPathSegment();
        }
    }
}
