/*
 * Stands in for the device's call log (authority call_log, CallLog.Calls), which Robolectric
 * lacks: calls[/#], rows of number, date, duration, type, new, name, as they are written.
 */
package ru.zenvotia.safecallpro.device;

import android.net.Uri;

import java.util.List;

public class CallLogProvider extends DeviceStore {

    @Override
    protected String[] columns(String table) {
        return new String[]{"number TEXT", "date INTEGER", "duration INTEGER", "type INTEGER",
                "new INTEGER", "name TEXT"};
    }

    @Override
    protected Target target(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (!p.isEmpty() && "calls".equals(p.get(0))) return new Target(table("calls")).byId(p, 1);
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
