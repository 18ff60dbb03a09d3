package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;

/**
 * The same provider as MultiprocessPreferences over a second store, "MyPref1", which holds the
 * number lookups the call and SMS receivers read: number_, wnumber_ and numberC_ keys.
 */
public class MultiprocessMyPref1 extends ContentProvider {

    private static final Uri BASE_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1");

    private SharedPreferences store() {
        return getContext().getSharedPreferences("MyPref1", Context.MODE_PRIVATE);
    }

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
            if (entry.getValue() == null) {
                editor.remove(entry.getKey());
            } else {
                editor.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        editor.commit();
        return uri;
    }

    /**
     * content://AUTHORITY/key/string: one row with the stored value, or no row when the key is not
     * stored, so the reader's default applies.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String key = uri.getPathSegments().get(0);
        SharedPreferences prefs = store();
        MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
        if (prefs.contains(key)) {
            cursor.addRow(new Object[] { prefs.getString(key, null) });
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

    public static MultiprocessSharedMyPref1 getDefaultSharedPreferences(Context context) {
        return new MultiprocessSharedMyPref1(context.getContentResolver());
    }

    public static class MultiprocessSharedMyPref1 {
        private final ContentResolver resolver;

        MultiprocessSharedMyPref1(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public String getString(String key, String defValue) {
            Cursor cursor = resolver.query(BASE_URI.buildUpon().appendPath(key).appendPath("string").build(), null, null, null, null);
            String value = cursor.moveToFirst() ? cursor.getString(0) : defValue;
            cursor.close();
            return value;
        }

        public Editor edit() {
            return new Editor(resolver);
        }
    }

    /**
     * Collects the changes until apply() or commit() sends them to the provider. clear() wipes the
     * store at once.
     */
    public static class Editor {
        private final ContentResolver resolver;
        private final ContentValues values = new ContentValues();

        Editor(ContentResolver resolver) {
            this.resolver = resolver;
        }

        public Editor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public void apply() {
            resolver.insert(BASE_URI, values);
            values.clear();
        }

        public void commit() {
            apply();
        }

        public void clear() {
            resolver.delete(BASE_URI, null, null);
        }
    }
}
