/*
 * Exposes a ContentProvider over an SQLite database holding one "downloads" table, reached through
 * two URI patterns on its authority: the whole table and a single row by id. Query, update and
 * delete pass their selection through selection and selectionArgs, which add an id clause for the
 * single-row pattern. Insert refuses a row whose file_name_saved already exists. Writes notify
 * observers, and query cursors register for those notifications. SmartCameraDBHelper creates the
 * table; an upgrade drops and recreates it, discarding all rows.
 */
package com.renvozo.smartcamera.data.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 用来操作本地SQLite数据库!
 */
public class SmartCameraProvider extends ContentProvider {

    private final static String TAG = "SmartCameraProvider";

    private static final int CAMERA_DOWNLOAD = 1;
    private static final int CAMERA_DOWNLOAD_ID = 2;

    /**
     * Built once in the static block; any URI outside the two patterns matches NO_MATCH, and every
     * operation treats that as a no-op.
     */
    private static UriMatcher uriMatcher;

    // Set DBName And DBVersion
    public static final String DB_NAME = "smartcamera.db";
    /**
     * Raising this value makes onUpgrade drop the downloads table and every row in it.
     */
    private static final int DB_VERSION = 100;
    private SmartCameraDBHelper mDbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.renvozo.smartcamera", "camera_download", CAMERA_DOWNLOAD);
        uriMatcher.addURI("com.renvozo.smartcamera", "camera_download/#", CAMERA_DOWNLOAD_ID);
    }

    @Override
    public int delete(Uri pUri, String pSelection, String[] pSelectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(pUri)) {
            case CAMERA_DOWNLOAD:
            // A single-row Uri deletes only the row its id names, within pSelection.
            case CAMERA_DOWNLOAD_ID:
                count = db.delete("downloads", selection(pUri, pSelection),
                        selectionArgs(pUri, pSelectionArgs));
                Log.v(TAG, " data delete count" + count);
                break;
            default:
                break;
        }
        // Observers are notified even when no row was deleted or the URI did not match.
        getContext().getContentResolver().notifyChange(pUri, null);
        return count;
    }

    @Override
    public String getType(Uri pUri) {
        // Returns null for every URI, so resolvers get no MIME type from this provider.
        return null;
    }

    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        Uri result = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowID;
        switch (uriMatcher.match(pUri)) {
            case CAMERA_DOWNLOAD:
            case CAMERA_DOWNLOAD_ID:
                // Duplicate check: a null or empty name skips it, because isContainValue returns
                // false, so such rows can be inserted more than once.
                String saveFileName = pValues
                        .getAsString("file_name_saved");

                if (isContainValue("downloads",
                        "file_name_saved", saveFileName)) {
                    // Already Exists
                    Log.v(TAG, " isContainValue :" + saveFileName);
                    // A duplicate returns null without notifying, the same result as a failed
                    // insert.
                    return result;
                }

                // An id in a single-row URI is ignored here; the database assigns the new id.
                rowID = db.insert("downloads", null, pValues);
                if (rowID == -1) {
                    Log.d(TAG, "couldn't insert into update database");
                } else {
                    // For example, rowID 7 yields CONTENT_ID_URI_BASE with /7 appended.
                    result = ContentUris.withAppendedId(DownloadMediaImpl.CONTENT_ID_URI_BASE, rowID);
                }
                break;
            default:
                break;
        }

        if (result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is opened or created on the first
        // get*Database call.
        mDbHelper = new SmartCameraDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection,
            String[] pSelectionArgs, String pSortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        switch (uriMatcher.match(pUri)) {
            case CAMERA_DOWNLOAD:
            case CAMERA_DOWNLOAD_ID:
                c = db.query("downloads", pProjection, selection(pUri, pSelection),
                        selectionArgs(pUri, pSelectionArgs),
                        null, null, pSortOrder);
                break;
            default:
                break;
        }
        if (c != null) {
            // Registers the cursor on pUri so that notifyChange from later writes reaches anyone
            // observing it.
            c.setNotificationUri(getContext().getContentResolver(), pUri);
        }
        return c;
    }

    @Override
    public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pSelectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;

        switch (uriMatcher.match(pUri)) {
            case CAMERA_DOWNLOAD:
            case CAMERA_DOWNLOAD_ID:
                count = db.update("downloads", pValues, selection(pUri, pSelection),
                        selectionArgs(pUri, pSelectionArgs));
                Log.v(TAG, " update count:" + count);
                break;
            default:
                break;
        }
        getContext().getContentResolver().notifyChange(pUri, null);
        return count;
    }

    /**
     * pSelection, limited to the row whose id a single-row Uri names; the id is the first argument.
     */
    private static String selection(Uri pUri, String pSelection) {
        // For "camera_download/5" with "file_type=?", the result is COLUMN_ID=? AND (file_type=?).
        // The parentheses keep an OR in the caller's selection from escaping the id restriction.
        if (uriMatcher.match(pUri) != CAMERA_DOWNLOAD_ID) {
            return pSelection;
        }
        String id = DownloadMediaImpl.COLUMN_ID + "=?";
        return TextUtils.isEmpty(pSelection) ? id : id + " AND (" + pSelection + ")";
    }

    private static String[] selectionArgs(Uri pUri, String[] pSelectionArgs) {
        if (uriMatcher.match(pUri) != CAMERA_DOWNLOAD_ID) {
            return pSelectionArgs;
        }
        ArrayList<String> args = new ArrayList<String>();
        // The id goes first to match the order of the placeholders, giving for example ["5",
        // "jpg"].
        args.add(String.valueOf(ContentUris.parseId(pUri)));
        if (pSelectionArgs != null) {
            args.addAll(Arrays.asList(pSelectionArgs));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Returns true when at least one row has pColumn equal to pColumnValue; a null or empty value
     * returns false without querying.
     */
    private boolean isContainValue(String pTable, String pColumn, String pColumnValue) {
        Log.v(TAG, "Table:" + pTable + " is contain pColumnValue:" + pColumnValue);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            if (pColumnValue == null || pColumnValue.length() <= 0) {
                return false;
            }

            cursor = db.query(pTable, null, pColumn + "=?", new String[] {
                    pColumnValue
            }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }

        } finally {
            if (cursor != null) {
                // The finally block also runs on the early return above, when cursor is still
                // null.
                cursor.close();
            }
        }
        return false;
    }

    public static class SmartCameraDBHelper extends SQLiteOpenHelper {

        public SmartCameraDBHelper(Context pContext) {
            super(pContext, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase pDb) {
            Log.d(TAG, "Create database");
            try {
                // Dropping first lets onUpgrade reuse this method as a full reset.
                String sqlString = "DROP TABLE IF EXISTS downloads";
                pDb.execSQL(sqlString);

                sqlString = "CREATE TABLE downloads("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

                        + "file_name_saved TEXT,"
                        + " file_name TEXT,"
                        + " file_md5 TEXT,"
                        + " file_date TEXT,"
                        + " camera_mac TEXT,"
                        + " file_type TEXT,"
                        + " file_key TEXT"

                        + ")";

                pDb.execSQL(sqlString);

            } catch (SQLException ex) {
                Log.e(TAG, "couldn't create table in downloads database");
                // Rethrown after logging, so opening the database fails instead of continuing
                // without the table.
                throw ex;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase pDb, int pOldV, int pNewv) {
            String sqlString;

            // Delete all data first
            sqlString = "DROP TABLE IF EXISTS downloads";
            pDb.execSQL(sqlString);

            // Recreates the empty table with the current schema; rows are not migrated.
            onCreate(pDb);
        }
    }

}
