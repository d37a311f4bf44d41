/*
 * Defines the column list used to query issues and turns one cursor row of that query into a
 * DatabaseIssue. The index constants are positions in PROJECTION, so issueFromCursor reads the
 * right columns only when the cursor was built with exactly this projection and column order.
 */
package fi.selbenix.maggio.library.loader;

import android.database.Cursor;
import android.net.Uri;

import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.DatabaseIssue;

public class IssuesQuery {
    public static String[] PROJECTION = {
            "guid",
            "name",
            "product_tag",
            "product_name",
            "single_product_id",
            "bundle_product",
            "subscription_product_ids",
            "purchases_description",
            "encryption_iv",
            "process_state",
            "description",
            "published_at",
            "cover_image_url",
            "cover_image_size"
    };
    /**
     * Each index equals the position of its column in PROJECTION, so adding, removing or
     * reordering a column means updating these to match. PROGRESS_STATE at 9 reads the
     * process_state column.
     */
    public static int GUID = 0;
    public static int NAME = 1;
    public static int PRODUCT_TAG = 2;
    public static int PRODUCT_NAME = 3;
    public static int SINGLE_PRODUCT_ID = 4;
    public static int BUNDLE_PRODUCT_ID = 5;
    public static int SUBSCRIPTION_PRODUCT_IDS = 6;
    public static int PURCHASES_DESCRIPTION = 7;
    public static int ENCRYPTION_IV = 8;
    public static int PROGRESS_STATE = 9;
    public static int DESCRIPTION = 10;
    public static int PUBLISHED_AT = 11;
    public static int COVER_IMAGE_URL = 12;
    public static int COVER_IMAGE_SIZE = 13;

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor first. The
     * guid column also builds the issue's content URI.
     */
    public static DatabaseIssue issueFromCursor(final Cursor cursor) {
        String guid = cursor.getString(IssuesQuery.GUID);
        Uri uri = LibraryContract.RemoteIssues.buildRemoteIssueUri(guid);
        // The ids are stored as one comma-separated string, so "a,b" becomes {"a","b"}; a null
        // column stays null rather than becoming an empty array.
        String subscriptionProductIdString = cursor.getString(IssuesQuery.SUBSCRIPTION_PRODUCT_IDS);
        // The image size is parsed only when the column isn't null; otherwise null is passed.
        String coverImageSizeResult = cursor.getString(IssuesQuery.COVER_IMAGE_SIZE);
        return new DatabaseIssue(uri,
                guid,
                cursor.getString(IssuesQuery.ENCRYPTION_IV),
                cursor.getString(IssuesQuery.PROGRESS_STATE),
                cursor.getString(IssuesQuery.PUBLISHED_AT),
                cursor.getString(IssuesQuery.PRODUCT_TAG),
                cursor.getString(IssuesQuery.SINGLE_PRODUCT_ID),
                cursor.getString(IssuesQuery.BUNDLE_PRODUCT_ID),
                subscriptionProductIdString != null ? subscriptionProductIdString.split(",") : null,
                cursor.getString(IssuesQuery.PURCHASES_DESCRIPTION),
                cursor.getString(IssuesQuery.PRODUCT_NAME),
                cursor.getString(IssuesQuery.NAME),
                cursor.getString(IssuesQuery.DESCRIPTION),
                cursor.getString(IssuesQuery.COVER_IMAGE_URL),
                coverImageSizeResult != null ? LibraryContract.RemoteIssues.parseImageSize(coverImageSizeResult) : null
        );
    }
}
