package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's own SMS store, content://AUTHORITY/sms, table reminders_sms. res1 is "1" for a new
 * incoming message, res10 the count of messages from that number, res11 a random id.
 */
public class ProviderSms extends ContentProvider {

    public static String[] columns = { "_id", "number", "name", "type", "text", "date_time", "res1", "res2",
            "res3", "res4", "res5", "res6", "res7", "res8", "res9", "res10", "res11", "res12", "res13", "res14",
            "res15", "res16" };

    // Set in onCreate, for the static members, which have no Context.
    private static DatabaseHelper helper;
    private static File dbFile;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        dbFile = getContext().getDatabasePath("blacklist_sms");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("reminders_sms", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The sort order may end with a limit, as in "date_time desc limit 700".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("reminders_sms", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("reminders_sms", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("reminders_sms", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public static int queryMaxId() {
        Cursor cursor = helper.getReadableDatabase().rawQuery("select max(_id) from reminders_sms", null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * Copies the database file to path. The database is closed first so that the file holds every
     * row; the next access opens it again.
     */
    public static void exportDatabase(String path) throws IOException {
        helper.close();
        FileInputStream src = new FileInputStream(dbFile);
        FileOutputStream dest;
        try {
            dest = new FileOutputStream(path);
        } catch (IOException e) {
            src.close();
            throw e;
        }
        copy(src, dest);
    }

    /**
     * Replaces the database file with the file at path; a missing file throws
     * FileNotFoundException and leaves the store as it was.
     */
    public static void importDatabase(String path) throws IOException {
        FileInputStream src = new FileInputStream(path);
        helper.close();
        copy(src, new FileOutputStream(dbFile));
    }

    private static void copy(FileInputStream src, FileOutputStream dest) throws IOException {
        try {
            src.getChannel().transferTo(0, src.getChannel().size(), dest.getChannel());
        } finally {
            src.close();
            dest.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "blacklist_sms", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("create table reminders_sms (_id integer primary key autoincrement, number text, name text, type text, text text, date_time text, res1 text, res2 text, res3 text, res4 text, res5 text, res6 text, res7 text, res8 text, res9 text, res10 text, res11 text, res12 text, res13 text, res14 text, res15 text, res16 text);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS reminders_sms");
            onCreate(database);
        }
    }
}
