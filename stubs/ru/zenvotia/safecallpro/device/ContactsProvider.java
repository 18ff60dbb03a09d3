/*
 * Stands in for the device's contacts provider (authority com.android.contacts, ContactsContract),
 * which Robolectric lacks. It keeps contacts (display_name, lookup, photo_id, ...), their data rows
 * (contact_id, mimetype, data1..: a phone's number is data1, a group membership's group id is data1,
 * a photo is data15) and groups, and answers the URIs the app reads:
 *   contacts[/#]           the contacts
 *   contacts/#/photo       the photo row of a contact (Contacts.openContactPhotoInputStream)
 *   data[/#], data/phones[/#]   data rows (phones: mimetype phone_v2), each with its contact's columns
 *   phone_lookup/<number>  the contacts owning a phone equal to the number (PhoneNumberUtils.compare),
 *                          with _id the contact's id and number, type, label the phone's
 *   groups[/#], profile    groups; the device owner's own entry
 */
package ru.zenvotia.safecallpro.device;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ContactsProvider extends DeviceStore {

    private static final String[] CONTACT = {"display_name TEXT", "lookup TEXT", "photo_id INTEGER",
            "photo_uri TEXT", "photo_thumb_uri TEXT", "starred INTEGER"};

    @Override
    protected String[] columns(String table) {
        switch (table) {
            case "contacts":
            case "profile":
                return CONTACT;
            case "data":
                return new String[]{"contact_id INTEGER", "mimetype TEXT", "data1 TEXT", "data2 TEXT",
                        "data3 TEXT", "data15 BLOB"};
            case "groups":
                return new String[]{"title TEXT"};
        }
        return new String[0];
    }

    @Override
    protected Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        switch (p.isEmpty() ? "" : p.get(0)) {
            case "contacts":
                if (p.size() == 3 && "photo".equals(p.get(2))) {
                    return dataRows().set("contact_id", p.get(1)).set("mimetype", Photo.CONTENT_ITEM_TYPE);
                }
                return new Target(table("contacts")).byId(p, 1);
            case "data":
                if (p.size() > 1 && "phones".equals(p.get(1))) {
                    return dataRows().set("mimetype", Phone.CONTENT_ITEM_TYPE).byId(p, 2);
                }
                return dataRows().byId(p, 1);
            case "phone_lookup":
                return phoneLookup(p.get(1));
            case "groups":
                return new Target(table("groups")).byId(p, 1);
            case "profile":
                return new Target(table("profile"));
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** Data rows, read with the columns of the contact they belong to. */
    private Target dataRows() {
        Target t = new Target(table("data"));
        Set<String> own = columnsOf("data");
        StringBuilder joined = new StringBuilder("d.*");
        for (String column : columnsOf("contacts")) {
            if (!own.contains(column)) joined.append(", c.\"").append(column).append('"');
        }
        t.from = "(SELECT " + joined + " FROM data d LEFT JOIN " + table("contacts") + " c ON d.contact_id = c._id)";
        return t;
    }

    private Target phoneLookup(String number) {
        List<String> phones = new ArrayList<>();
        Cursor c = db.query(table("data"), new String[]{"_id", "data1"}, "mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) phones.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        Target t = new Target(table("contacts"));
        t.from = "(SELECT c.*, d._id AS data_id, d.data1 AS number, d.data2 AS type, d.data3 AS label"
                + " FROM data d JOIN contacts c ON d.contact_id = c._id)";
        return t.where("data_id IN (" + String.join(", ", Collections.nCopies(phones.size(), "?")) + ")",
                phones.toArray(new String[0]));
    }
}
