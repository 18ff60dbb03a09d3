/*
 * Stands in for the device's SMS and MMS providers (authorities sms, mms and mms-sms, Telephony),
 * which Robolectric lacks. It keeps what the app and the klinker library (Transaction,
 * PduPersister) write and answers the URIs they read:
 *   sms[/#], sms/<box>[/#]      messages; box inbox, sent, draft, outbox, failed, queued is type 1..6
 *   mms[/#], mms/<box>[/#]      MMS headers (pdu); box inbox, sent, drafts, outbox is msg_box 1..4
 *   mms/#/part, mms/part[/#]    parts (mid, ct, fn, text, ...); the data of part # is a file read and
 *                               written through openFile
 *   mms/#/addr                  the addresses of MMS #
 *   mms-sms/threadID?recipient=...   the thread of those recipients, made when it is missing
 */
package ru.zenvotia.safecallpro.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends DeviceStore {

    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");

    @Override
    protected String[] columns(String table) {
        switch (table) {
            case "sms":
                return new String[]{"thread_id INTEGER", "address TEXT", "person INTEGER", "date INTEGER",
                        "date_sent INTEGER", "read INTEGER", "seen INTEGER", "status INTEGER", "type INTEGER",
                        "subject TEXT", "body TEXT"};
            case "pdu":
                return new String[]{"thread_id INTEGER", "date INTEGER", "msg_box INTEGER", "read INTEGER",
                        "seen INTEGER", "m_id TEXT", "m_type INTEGER", "ct_l TEXT", "tr_id TEXT", "sub TEXT"};
            case "part":
                return new String[]{"mid INTEGER", "seq INTEGER", "ct TEXT", "name TEXT", "chset INTEGER",
                        "cid TEXT", "cl TEXT", "fn TEXT", "text TEXT"};
            case "addr":
                return new String[]{"msg_id INTEGER", "address TEXT", "type INTEGER", "charset INTEGER"};
            case "threads":
                return new String[]{"recipients TEXT", "date INTEGER"};
        }
        return new String[0];
    }

    @Override
    protected Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        switch (uri.getAuthority()) {
            case "sms":
                if (SMS_BOXES.indexOf(first) > 0) {
                    return new Target(table("sms")).set("type", String.valueOf(SMS_BOXES.indexOf(first))).byId(p, 1);
                }
                return new Target(table("sms")).byId(p, 0);
            case "mms":
                if (MMS_BOXES.indexOf(first) > 0) {
                    return new Target(table("pdu")).set("msg_box", String.valueOf(MMS_BOXES.indexOf(first))).byId(p, 1);
                }
                if ("part".equals(first)) return new Target(table("part")).byId(p, 1);
                if (p.size() == 2 && "part".equals(p.get(1))) return new Target(table("part")).set("mid", first);
                if (p.size() == 2 && "addr".equals(p.get(1))) return new Target(table("addr")).set("msg_id", first);
                return new Target(table("pdu")).byId(p, 0);
            case "mms-sms":
                if ("threadID".equals(first)) return new Target(table("threads")).where("recipients = ?", recipients(uri));
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String recipients(Uri uri) {
        List<String> recipients = new ArrayList<>(uri.getQueryParameters("recipient"));
        Collections.sort(recipients);
        return TextUtils.join(" ", recipients);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        if ("threads".equals(t.table) && DatabaseUtils.queryNumEntries(db, t.table, t.where, t.args.toArray(new String[0])) == 0) {
            ContentValues thread = new ContentValues();
            thread.put("recipients", recipients(uri));
            thread.put("date", System.currentTimeMillis());
            db.insert(t.table, null, thread);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** The data of MMS part # (content://mms/part/#), kept in a file of its own. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "mms_parts");
        dir.mkdirs();
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }
}
