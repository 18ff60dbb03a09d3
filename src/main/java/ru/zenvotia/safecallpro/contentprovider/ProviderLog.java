/*
 * Keeps the journal in the SQLite table "logs" of database "blacklist_log" behind a provider.
 * Every insert, update and delete notifies observers of the given uri, and every query cursor
 * registers for changes on its uri, so lists showing the journal reload after a change. Only
 * update and delete treat a logs/id uri as one row; query applies the caller's selection whatever
 * the path.
 */
package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The journal of blocked calls and messages, content://AUTHORITY/logs, one row per event: number,
 * type (call or SMS and the SIM), text and date_time (milliseconds). content://AUTHORITY/logs/id names
 * one row.
 */
public class ProviderLog extends ContentProvider {

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; it is opened and created on the first
        // getReadable or getWritable call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the returned uri
        // then ends in /-1.
        long id = helper.getWritableDatabase().insert("logs", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order pass straight to SQLite; the uri only sets where
        // change notifications are watched.
        Cursor cursor = helper.getReadableDatabase().query("logs", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A uri such as logs/42 replaces any caller selection with "_id=?" and "42".
        if (uri.getPathSegments().size() > 1) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        int count = helper.getWritableDatabase().update("logs", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Deletes the row that the uri names, or else the rows that the selection matches (all rows
     * without one).
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 1) {
            selection = "_id=?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        // With no id in the uri and a null selection, every row is deleted.
        int count = helper.getWritableDatabase().delete("logs", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "blacklist_log", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table logs (_id integer primary key autoincrement, number text, type text, text text, date_time text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // A version bump drops the table, so every journal row is lost and an empty table is
            // created.
            database.execSQL("DROP TABLE IF EXISTS logs");
            onCreate(database);
        }
    }
}
