package ru.zenvotia.safecallpro;

import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;

/**
 * Stores list entries as the app does: a row in ListDatabase (as the add and edit dialogs write it),
 * then the number store mirror in MultiprocessMyPref1 rebuilt from all rows, as
 * BlacklistFragment.displayList writes it (number_ for "b" rows, wnumber_ for "w" rows).
 */
public class Entries {

    /** A block-list entry; startsWith is "()$%^&" for a whole number, flag "true" turns its schedule on. */
    public static void black(Context c, String number, String startsWith, String flag, String from, String till,
                             String autoCheck, String autoCall) {
        add(c, number, startsWith, flag, from, till, "b", autoCheck, autoCall);
    }

    public static void white(Context c, String number) {
        add(c, number, "()$%^&", "false", "00", "00", "w", "00", "");
    }

    private static void add(Context c, String number, String startsWith, String flag, String from, String till,
                            String type, String autoCheck, String autoCall) {
        ListDatabase db = new ListDatabase(c).open();
        db.addRecord(number, number, "00", "", startsWith, flag, from, till, type, autoCheck, autoCall, "");
        MultiprocessMyPref1.Editor store = MultiprocessMyPref1.getDefaultSharedPreferences(c).edit();
        store.clear();
        store.commit();
        Cursor r = db.getAllEntries();
        while (r.moveToNext()) {
            String key = r.getString(r.getColumnIndex("number")).toLowerCase(Locale.ENGLISH);
            String sw = r.getString(r.getColumnIndex("startsWith")).toLowerCase(Locale.ENGLISH);
            if (r.getString(r.getColumnIndex("typeList")).equals("w")) {
                store.putString("wnumber_" + key, sw);
            } else {
                store.putString("number_" + key, sw + "|||" + r.getString(r.getColumnIndex("mode")) + "|||"
                        + r.getString(r.getColumnIndex("false")) + "|||" + r.getString(r.getColumnIndex("schFrom"))
                        + "|||" + r.getString(r.getColumnIndex("schTill")) + "|||" + r.getString(r.getColumnIndex("autoCheck"))
                        + "|||" + blank(r.getString(r.getColumnIndex("autoCall"))) + "|||" + blank(r.getString(r.getColumnIndex("autoSMS"))));
            }
            store.apply();
        }
        r.close();
        db.close();
    }

    private static String blank(String s) {
        return s.isEmpty() ? " " : s;
    }
}
