/*
 * Collects a table name and a WHERE clause with its positional arguments, then hands them to
 * SQLiteDatabase's query, update or delete. Clauses and arguments are appended in call order, so
 * each ? lines up with the argument added alongside it. The builder keeps its state after a call,
 * so reusing it adds to the earlier clauses.
 */
package fi.selbenix.maggio.library.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a selection for one table from clauses joined with AND, with their arguments, and runs
 * query, update and delete with it.
 */
public class SelectionBuilder {

    /**
     * It must be set through table before query, update or delete, because getTable throws
     * otherwise.
     */
    private String mTable;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Appends a clause with AND; an empty or null selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // Arguments passed with an empty clause are dropped too.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND. For example,
        // where("a=? OR b=?", "1", "2") then where("c=?", "3") gives (a=? OR b=?) AND (c=?) with
        // the arguments 1, 2, 3.
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getTable() {
        if (mTable == null) {
            throw new IllegalStateException("Table not specified");
        }
        return mTable;
    }

    private String getSelection() {
        return mSelection.toString();
    }

    private String[] getSelectionArgs() {
        // A new array on each call, in the order the arguments were added.
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(getTable(), columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(getTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(getTable(), getSelection(), getSelectionArgs());
    }
}
