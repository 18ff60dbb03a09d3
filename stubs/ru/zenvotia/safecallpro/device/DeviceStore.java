/*
 * The store behind the stand-ins for the device's own providers that Robolectric lacks
 * (ContactsProvider, CallLogProvider, TelephonyProvider): an in-memory SQLite database with a
 * table per kind of row. A table is made on first use with the columns of its contract and gains
 * any other column a caller writes. Each stand-in says which rows a URI reaches (a Target); the
 * caller's selection, arguments and sort order are applied to them as given.
 */
package ru.zenvotia.safecallpro.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DeviceStore extends ContentProvider {

    /** The rows a URI reaches: those of table (read through from) matching where. */
    protected static class Target {
        final String table;
        String from;
        String where;
        final List<String> args = new ArrayList<>();
        // Values an insert through the URI takes, e.g. type 1 for content://sms/inbox.
        final ContentValues fixed = new ContentValues();

        Target(String table) {
            this.table = table;
            this.from = table;
        }

        Target where(String clause, String... values) {
            where = and(where, clause);
            args.addAll(Arrays.asList(values));
            return this;
        }

        Target set(String column, String value) {
            fixed.put(column, value);
            return where(column + " = ?", value);
        }

        /** The rows by the id in the path segment at index, when there is one. */
        Target byId(List<String> segments, int index) {
            return segments.size() > index ? where("_id = ?", segments.get(index)) : this;
        }
    }

    protected SQLiteDatabase db;

    /** Maps the URI to the rows it reaches; an unknown URI is refused. */
    protected abstract Target target(Uri uri);

    /** The contract's columns of a table, each with its SQLite type, besides _id. */
    protected abstract String[] columns(String table);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /** Makes the table when it is missing; returns its name. */
    protected String table(String name) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + (columns(name).length > 0 ? ", " + String.join(", ", columns(name)) : "") + ")");
        return name;
    }

    protected Set<String> columnsOf(String table) {
        Set<String> names = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table(table) + ")", null);
        try {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        } finally {
            c.close();
        }
        return names;
    }

    private void addColumns(String table, Set<String> keys) {
        Set<String> present = columnsOf(table);
        for (String key : keys) {
            if (!present.contains(key)) db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
        }
    }

    static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    private static String[] args(Target t, String[] more) {
        List<String> all = new ArrayList<>(t.args);
        if (more != null) all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        table(t.table);
        return db.query(t.from, projection, and(t.where, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        row.putAll(t.fixed);
        addColumns(table(t.table), row.keySet());
        long id = db.insert(t.table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        addColumns(table(t.table), values.keySet());
        return db.update(t.table, values, and(t.where, selection), args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.delete(table(t.table), and(t.where, selection), args(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
