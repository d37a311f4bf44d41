/*
 * Creates and migrates the SQLite database that holds the single remote_issues table describing
 * each issue. SQLiteOpenHelper opens the database lazily and calls onCreate for a new file or
 * onUpgrade when the stored version is below Versions.CURRENT. onCreate always writes the full
 * current schema, while onUpgrade adds, step by step, the columns introduced after the stored
 * version. If an upgrade does not end at the current version, reCreateDatabase deletes the issue
 * files and drops and rebuilds every table in Tables.ALL.
 */
package fi.selbenix.maggio.library.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.selbenix.maggio.library.provider.LibraryContract.RemoteIssues;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.File;

public class LibraryDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "maggio-library.db";

    private static final String TEXT = "TEXT";

    /**
     * Directory holding issue files on disk; it is only touched by reCreateDatabase, which deletes
     * it together with the tables.
     */
    private final File mIssuesDir;

    public LibraryDatabase(Context context, File issuesDir) {
        // Passing Versions.CURRENT means that opening a database stored at any lower version runs
        // onUpgrade with newVersion equal to CURRENT.
        super(context, DATABASE_NAME, null, Versions.CURRENT);
        mIssuesDir = issuesDir;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.debug("");
        // Because guid is UNIQUE with ON CONFLICT REPLACE, inserting a row whose guid already
        // exists deletes the old row and stores the new one under a fresh _id instead of failing.
        db.execSQL("CREATE TABLE " + Tables.REMOTE_ISSUES + " ("
                + RemoteIssues._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RemoteIssues.GUID + " TEXT NOT NULL,"
                + RemoteIssues.CREATED_AT + " TEXT NOT NULL,"
                + RemoteIssues.UPDATED_AT + " TEXT NOT NULL,"
                + RemoteIssues.NAME + " TEXT NOT NULL,"
                + RemoteIssues.PRODUCT_NAME + " TEXT NOT NULL,"
                + RemoteIssues.PRODUCT_TAG + " TEXT NOT NULL,"
                + RemoteIssues.PUBLISHED + " INTEGER NOT NULL,"
                + RemoteIssues.PUBLISHED_AT + " TEXT NOT NULL,"
                + RemoteIssues.VARIANT_NAME + " TEXT NOT NULL,"
                + RemoteIssues.ARCHIVE_SIZE + " INTEGER,"
                + RemoteIssues.ARCHIVE_URL + " TEXT,"
                + RemoteIssues.ENCRYPTION_IV + " TEXT,"
                + RemoteIssues.ENCRYPTION_KEY + " TEXT,"
                + RemoteIssues.METADATA_SIZE + " INTEGER,"
                + RemoteIssues.METADATA_URL + " TEXT,"
                + RemoteIssues.SOURCE_HASH + " TEXT,"
                + RemoteIssues.SOURCE_SIZE + " INTEGER,"
                + RemoteIssues.METADATA_VERSION + " INTEGER NOT NULL,"
                + RemoteIssues.PACKAGE_VERSION + " INTEGER NOT NULL,"
                + RemoteIssues.PROCESS_PROGRESS + " INTEGER,"
                + RemoteIssues.PROCESS_MAX + " INTEGER,"
                + RemoteIssues.PROCESS_STATE + " TEXT,"
                + RemoteIssues.BATCH_ID + " TEXT, "
                + RemoteIssues.SINGLE_PRODUCT_ID + " TEXT,"
                + RemoteIssues.BUNDLE_PRODUCT_ID + " TEXT,"
                + RemoteIssues.ENCRYPTION_SOURCE_IV + " TEXT,"
                + RemoteIssues.SUBSCRIPTION_PRODUCT_IDS + " TEXT,"
                + RemoteIssues.PURCHASES_DESCRIPTION + " TEXT,"
                + RemoteIssues.DESCRIPTION + " TEXT,"
                + RemoteIssues.COVER_IMAGE_URL + " TEXT,"
                + RemoteIssues.COVER_IMAGE_SIZE + " TEXT,"
                + "UNIQUE (" + RemoteIssues.GUID + ") ON CONFLICT REPLACE)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.debug("upgrading library database from: " + oldVersion + " to " + newVersion);
        boolean success = false;

        // Each threshold below is checked on its own, so every block newer than the stored version
        // runs in order; for example, oldVersion 15 skips BATCH_ID, WEBSTORE and IV_UPDATE and
        // runs the IAP, BUNDLE_PRODUCTS, ISSUE_DESCRIPTION and MASTER_COVER blocks.
        if (oldVersion < Versions.CURRENT) {
            if (oldVersion < Versions.BATCH_ID) {
                addColumn(db, RemoteIssues.BATCH_ID, TEXT);
            }

            if (oldVersion < Versions.WEBSTORE) {
                addColumn(db, RemoteIssues.SINGLE_PRODUCT_ID, TEXT);
                addColumn(db, RemoteIssues.BUNDLE_PRODUCT_ID, TEXT);
            }

            if (oldVersion < Versions.IV_UPDATE) {
                addColumn(db, RemoteIssues.ENCRYPTION_SOURCE_IV, TEXT);
            }

            if (oldVersion < Versions.IAP) {
                addColumn(db, RemoteIssues.SUBSCRIPTION_PRODUCT_IDS, TEXT);
            }

            if (oldVersion < Versions.BUNDLE_PRODUCTS) {
                addColumn(db, RemoteIssues.PURCHASES_DESCRIPTION, TEXT);
            }

            if (oldVersion < Versions.ISSUE_DESCRIPTION) {
                addColumn(db, RemoteIssues.DESCRIPTION, TEXT);
            }

            if (oldVersion < Versions.MASTER_COVER) {
                addColumn(db, RemoteIssues.COVER_IMAGE_URL, TEXT);
                addColumn(db, RemoteIssues.COVER_IMAGE_SIZE, TEXT);

                // These copies read large_cover_image_url and large_cover_image_size, which the
                // onCreate schema does not define, so they depend on those columns being present
                // in the database being upgraded.
                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES + " SET cover_image_url=large_cover_image_url");
                db.execSQL("UPDATE " + Tables.REMOTE_ISSUES + " SET cover_image_size=large_cover_image_size");
            }

            oldVersion = Versions.CURRENT;
        }

        // The recreate path below runs only when oldVersion ends up different from CURRENT after
        // the migration blocks.
        if (oldVersion == Versions.CURRENT) {
            success = true;
        }

        if (!success) {
            Log.debug("database not upgraded to current version, re-creating");
            reCreateDatabase(db);
        }
    }

    private void reCreateDatabase(SQLiteDatabase db) {
        // The issue files are removed along with the tables, so no downloaded files remain for
        // rows that no longer exist.
        IOUtils.deleteDirQuietly(mIssuesDir);

        final String[] tables = Tables.ALL;
        final int tablesLength = tables.length;
        for (int i = 0; i < tablesLength; ++i) {
            String tableName = tables[i];
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        // Rebuilds the schema at the current version on the same connection, inside the upgrade.
        onCreate(db);
    }

    private void addColumn(SQLiteDatabase db, String column, String type) {
        Log.debug(column + ", " + type);
        // The columns added here are nullable, so existing rows get NULL in them, matching the
        // nullable types onCreate gives these columns.
        db.execSQL("ALTER TABLE " + Tables.REMOTE_ISSUES + " ADD COLUMN " + column + " " + type);
    }

    /**
     * Removes only the database file through the Context; the issue directory is left in place.
     */
    public static boolean deleteDatabase(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }

    /* package */ interface Versions {
        /**
         * Each constant is the version that introduced a schema change; onUpgrade has one block
         * per constant after LAUNCH.
         */
        int LAUNCH = 10;
        int BATCH_ID = 11;
        int WEBSTORE = 14;
        int IV_UPDATE = 15;
        int IAP = 16;
        int BUNDLE_PRODUCTS = 17;
        int ISSUE_DESCRIPTION = 18;
        int MASTER_COVER = 19;
        /**
         * Adding a schema change needs a new constant, a matching block in onUpgrade, the column
         * in onCreate and CURRENT pointed at the new constant.
         */
        int CURRENT = MASTER_COVER;
    }

    /* package */ interface Tables {
        String REMOTE_ISSUES = "remote_issues";

        /**
         * reCreateDatabase drops exactly the tables listed here, so any new table must be added to
         * this array.
         */
        String[] ALL = new String[] {
            REMOTE_ISSUES
        };
    }
}
