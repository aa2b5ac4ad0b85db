/*
 * Serves one SQLite table of passwords through a content provider at the com.android.security
 * authority, with a static UriMatcher telling the whole table ("password") apart from a single row
 * ("password/#"). Every operation gets its database from the one process-wide DatabaseHelper
 * obtained in onCreate, so onCreate must have succeeded first. Row URIs become SQL through
 * whereWithId, which puts an _id test in front of the caller's selection. Unmatched URIs give an
 * exception, null or zero, depending on the operation.
 */
package com.sec.android.providers.security;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.util.Log;

/**
 * Implements Security Policies Content Provider.
 */
public class SecurityPoliciesProvider extends ContentProvider implements SQLiteTransactionListener {

    // Password Table
    private static final int PASSWORD    = 2000;
    /**
     * Codes returned by sUriMatcher.match, which each operation switches on; a URI matching
     * neither pattern yields UriMatcher.NO_MATCH.
     */
    private static final int PASSWORD_ID = 2001;

    private static final UriMatcher sUriMatcher;

    private static final String DATABASE_NAME = "policies.db";
    private static final String TAG = SecurityPoliciesProvider.class.getSimpleName();
    /**
     * Assigned only in onCreate, and every operation reads it, so all of them depend on onCreate
     * having completed without an exception.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Cached only by getDatabase; query, insert, update and delete ask mDbHelper directly instead.
     */
    private SQLiteDatabase mDatabase;

    static
    {
        Log.d(TAG,"Static initialization");
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Password directory and single password rows
        sUriMatcher.addURI("com.android.security", "password", PASSWORD);
        // "#" matches a numeric segment only, so password/12 maps to PASSWORD_ID while
        // password/abc matches nothing.
        sUriMatcher.addURI("com.android.security", "password/#", PASSWORD_ID);
    }

    @Override
    public boolean onCreate() {
        boolean result = false;
        Context context = getContext();
        try {
            mDbHelper = DatabaseHelper.getInstance(context);
            result = true;
        } catch (RuntimeException runtimeException) {
            // The exception is logged rather than rethrown, and onCreate then returns false.
            Log.e(TAG, "Cannot start provider", runtimeException);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        int result = 0;
        int uriMatch = sUriMatcher.match(uri);
        // The database is opened before the match is checked, so even an unsupported URI opens it,
        // creating the table on first use.
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        switch (uriMatch) {
            case PASSWORD:
                result = database.delete("passwords", where, args);
                break;
            // Only the whole-table URI can be deleted; a row URI such as password/3 also ends here
            // and throws.
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case PASSWORD:
                return "vnd.android.cursor.dir/vnd.sec.password";
            case PASSWORD_ID:
                return "vnd.android.cursor.item/vnd.sec.password";
        }
        // Reached for NO_MATCH.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Opens a writable database once and keeps it in mDatabase; synchronized so that concurrent
     * first callers share one instance. The context argument is not read.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase == null) {
            mDatabase = mDbHelper.getWritableDatabase(); // This creates and upgrades if needed
            if (mDatabase != null) {
                mDatabase.setLockingEnabled(true);
            }
        }
        return mDatabase;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        long rowId = -1;
        int uriMatch = sUriMatcher.match(uri);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        switch (uriMatch) {
            case PASSWORD:
                rowId = database.insert("passwords", null, values);
                break;
        }

        // SQLiteDatabase.insert returns -1 on failure, and the initial -1 stands for an unmatched
        // URI, so both give null; rowId 7 on .../password gives .../password/7.
        if (rowId >= 0) {
            insertUri = ContentUris.withAppendedId(uri, rowId);
        }

        return insertUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "Executing query");
        Cursor cursor = null;

        int uriMatch = sUriMatcher.match(uri);
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        switch (uriMatch) {
            case PASSWORD:
                cursor = database.query("passwords", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case PASSWORD_ID:
                // Segment 0 is "password" and segment 1 the numeric id that the "#" pattern
                // guarantees.
                String id = uri.getPathSegments().get(1);
                cursor = database.query("passwords", projection,
                        whereWithId(id, selection), selectionArgs, null, null, sortOrder);
                break;
        }

        // Stays null when the URI matched neither pattern.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        Log.d(TAG, "Executing update");
        int count = 0;

        int uriMatch = sUriMatcher.match(uri);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        switch (uriMatch) {
            case PASSWORD:
                Log.d(TAG, "Password update");
                // endTransaction in the finally block commits only if setTransactionSuccessful
                // ran, so an exception from update rolls the change back.
                database.beginTransaction();
                try {
                    count = database.update("passwords", values, where, args);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;
            case PASSWORD_ID:
                Log.d(TAG, "Password id update");
                String id = uri.getPathSegments().get(1);
                database.beginTransaction();
                try {
                    count = database.update("passwords", values, whereWithId(id, where), args);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                break;
        }
        // Zero for an unmatched URI, since no branch runs.
        return count;
    }

    /**
     * The shown code never registers this provider as a transaction listener, so these callbacks
     * are not reached from here.
     */
    @Override
    public void onRollback() {
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    /**
     * Process-wide singleton built on the application context; version 1, with the schema created
     * by onCreate on first open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 1;
        private static DatabaseHelper sInstance;

        private DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Synchronized so that two threads making the first call cannot build two helpers.
         */
        static synchronized DatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context.getApplicationContext());
            }
            return sInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
            db.execSQL("CREATE TABLE passwords (_id INTEGER PRIMARY KEY AUTOINCREMENT, password TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Combines a row id with an optional caller selection; id "5" and selection "password IS NULL"
     * give "_id=5 AND (password IS NULL)", and a null selection gives just "_id=5".
     */
    private String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }
}
