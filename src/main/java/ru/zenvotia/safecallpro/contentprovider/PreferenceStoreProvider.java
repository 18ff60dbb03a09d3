package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * The provider side of MultiprocessPreferences and MultiprocessMyPref1: a SharedPreferences store
 * behind a content provider, so that the UI process and the call and SMS receivers read and write
 * one store. Each subclass names its store.
 */
abstract class PreferenceStoreProvider extends ContentProvider {

    abstract SharedPreferences store();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Applies every value to the store; a null value removes the key.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SharedPreferences.Editor editor = store().edit();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(entry.getKey());
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else {
                editor.putString(entry.getKey(), value.toString());
            }
        }
        editor.commit();
        return uri;
    }

    /**
     * content://AUTHORITY/key/type, type being boolean, int or string: one row with the stored
     * value (a boolean as 1 or 0), or no row when the key is not stored, so the reader's default
     * applies.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String key = uri.getPathSegments().get(0);
        String type = uri.getPathSegments().get(1);
        SharedPreferences prefs = store();
        MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
        if (prefs.contains(key)) {
            if (type.equals("boolean")) {
                cursor.addRow(new Object[] { prefs.getBoolean(key, false) ? 1 : 0 });
            } else if (type.equals("int")) {
                cursor.addRow(new Object[] { prefs.getInt(key, 0) });
            } else {
                cursor.addRow(new Object[] { prefs.getString(key, null) });
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return values.size();
    }

    /**
     * Clears the whole store.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = store().getAll().size();
        store().edit().clear().commit();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
