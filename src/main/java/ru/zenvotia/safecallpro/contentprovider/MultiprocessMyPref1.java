package ru.zenvotia.safecallpro.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

/**
 * The same provider as MultiprocessPreferences over a second store, "MyPref1", which holds the
 * number lookups the call and SMS receivers read: number_, wnumber_ and numberC_ keys.
 */
public class MultiprocessMyPref1 extends PreferenceStoreProvider {

    private static final Uri BASE_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1");

    @Override
    SharedPreferences store() {
        return getContext().getSharedPreferences("MyPref1", Context.MODE_PRIVATE);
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
