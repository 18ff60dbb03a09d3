package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences behind a content provider (PreferenceStoreProvider), so that
 * the UI process and the call and SMS receivers read and write one store. Only the provider touches
 * the store; the reader and the editor below go through the content resolver.
 */
public class MultiprocessPreferences extends PreferenceStoreProvider {

    /**
     * read() appends the key and then the type to this uri, the two path segments that
     * PreferenceStoreProvider.query reads.
     */
    private static final Uri BASE_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences");

    @Override
    SharedPreferences store() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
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
            // The provider returns a boolean as 1 or 0, and an empty cursor means the key is not
            // stored, so defValue is returned; the cursor is closed on every read.
            boolean value = cursor.moveToFirst() ? cursor.getInt(0) == 1 : defValue;
            cursor.close();
            return value;
        }

        public int getInt(String key, int defValue) {
            Cursor cursor = read(key, "int");
            // No row (key absent) yields defValue.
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

        /**
         * These overloads pick the typed getter by the static type of the default value.
         */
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
            // ContentValues keeps the Boolean, Integer or String type, which the provider's insert
            // uses to choose putBoolean, putInt or putString; a null string there removes the key.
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
            // Clearing after the insert lets the same editor gather a new batch without sending
            // the old values again.
            resolver.insert(BASE_URI, values);
            values.clear();
        }

        /**
         * Same as apply(): both send the batch through one insert call.
         */
        public void commit() {
            apply();
        }

        public void clear() {
            // Wipes the whole store at once; values gathered in this editor stay pending until
            // apply().
            resolver.delete(BASE_URI, null, null);
        }
    }
}
