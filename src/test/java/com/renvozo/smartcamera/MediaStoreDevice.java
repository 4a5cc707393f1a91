/*
 * A test content provider that answers every query by building a fresh in-memory SQLite table of
 * the media files it finds under external storage. It then runs the caller's projection, selection
 * and order on that table and returns the rows copied into a MatrixCursor. The table only fills in
 * path, names, MIME type and the two dates. An insert is not stored: its values are kept in
 * sInserted for tests to read, and a file URI for its _data path is returned. Delete, update and
 * getType do nothing.
 */
package com.renvozo.smartcamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The phone's media store in the tests: it answers for the images and videos that are on external storage at the
 * time of the query, as the system's media scanner would have indexed them.
 */
public class MediaStoreDevice extends ContentProvider {

    /** The values of the last insert. */
    public static ContentValues sInserted;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pArgs, String pOrder) {
        // A URI whose path holds "/video/" lists .mp4 and .mov files; every other URI lists .jpg
        // files.
        boolean video = pUri.getPath().contains("/video/");
        // Passing null gives an in-memory database, so each query starts from an empty table and
        // sees the files as they are at that moment; nothing is kept between queries.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, date_modified INTEGER, datetaken INTEGER, duration INTEGER, width INTEGER,"
                + " height INTEGER, orientation INTEGER, latitude REAL, longitude REAL)");
        index(db, Environment.getExternalStorageDirectory(), video);
        MatrixCursor rows;
        // The rows are copied into a MatrixCursor because the database is closed before returning.
        // Integer columns become Long, float columns become Double, and all other columns go
        // through getString.
        try (Cursor cursor = db.query("media", pProjection, pSelection, pArgs, null, null, pOrder)) {
            rows = new MatrixCursor(cursor.getColumnNames());
            while (cursor.moveToNext()) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    int type = cursor.getType(i);
                    row[i] = type == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(i) : type == Cursor.FIELD_TYPE_FLOAT
                            ? cursor.getDouble(i) : cursor.getString(i);
                }
                rows.addRow(row);
            }
        }
        db.close();
        return rows;
    }

    /**
     * Walks pFolder depth first and adds one row per matching file; listFiles gives null for a
     * missing or unreadable folder, and such a folder adds nothing.
     */
    private static void index(SQLiteDatabase pDb, File pFolder, boolean pVideo) {
        File[] files = pFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lower-cased so that upper-case extensions such as .JPG match too.
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                index(pDb, file, pVideo);
            } else if (pVideo ? name.endsWith(".mp4") || name.endsWith(".mov") : name.endsWith(".jpg")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("title", file.getName());
                values.put("mime_type", pVideo ? "video/mp4" : "image/jpeg");
                // date_modified is in seconds and datetaken in milliseconds: a lastModified of
                // 1420167840123 gives 1420167840 and 1420167840123. Duration, size, orientation
                // and location stay null.
                values.put("date_modified", file.lastModified() / 1000);
                values.put("datetaken", file.lastModified());
                pDb.insert("media", null, values);
            }
        }
    }

    @Override
    public Uri insert(Uri pUri, ContentValues pValues) {
        // Only the last values are kept, as the same object. _data must be set, since new
        // File(null) throws NullPointerException.
        sInserted = pValues;
        return Uri.fromFile(new File(pValues.getAsString("_data")));
    }

    @Override
    public String getType(Uri pUri) {
        return null;
    }

    @Override
    public int delete(Uri pUri, String pSelection, String[] pArgs) {
        return 0;
    }

    @Override
    public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pArgs) {
        return 0;
    }
}
