package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's default shared preferences behind a content provider, so that the UI process and the
 * call and SMS receivers read and write one store. Only the provider touches the store; the reader
 * and the editor below go through the content resolver.
 */
public class MultiprocessPreferences extends ContentProvider {

    private static final Uri BASE_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences");

    private SharedPreferences store() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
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

    public static MultiprocessSharedPreferences getDefaultSharedPreferences(Context context) {
        return new MultiprocessSharedPreferences(context.getContentResolver());
    }

    public static class MultiprocessSharedPreferences {
        private final ContentResolver resolver;

        MultiprocessSharedPreferences(ContentResolver resolver) {
            this.resolver = resolver;
        }

        private Cursor read(String key, String type) {
            return resolver.query(BASE_URI.buildUpon().appendPath(key).appendPath(type).build(), null, null, null, null);
        }

        public boolean getBoolean(String key, boolean defValue) {
            Cursor cursor = read(key, "boolean");
            boolean value = cursor.moveToFirst() ? cursor.getInt(0) == 1 : defValue;
            cursor.close();
            return value;
        }

        public int getInt(String key, int defValue) {
            Cursor cursor = read(key, "int");
            int value = cursor.moveToFirst() ? cursor.getInt(0) : defValue;
            cursor.close();
            return value;
        }

        public String getString(String key, String defValue) {
            Cursor cursor = read(key, "string");
            String value = cursor.moveToFirst() ? cursor.getString(0) : defValue;
            cursor.close();
            return value;
        }

        public boolean get(String key, boolean defValue) {
            return getBoolean(key, defValue);
        }

        public int get(String key, int defValue) {
            return getInt(key, defValue);
        }

        public String get(String key, String defValue) {
            return getString(key, defValue);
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

        public Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            values.put(key, value);
            return this;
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
