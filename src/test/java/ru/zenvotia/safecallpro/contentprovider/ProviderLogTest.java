package ru.zenvotia.safecallpro.contentprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ProviderLogTest {

    private Uri log(ContentResolver resolver, String number, String dateTime) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("text", "null");
        values.put("type", "00");
        values.put("date_time", dateTime);
        return resolver.insert(ProviderUris.LOG_URI, values);
    }

    @Test
    public void journalRowsAreListedNewestFirstAndDeletedById() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = log(resolver, "+15550001", "1700000000000");
        log(resolver, "+15550002", "1700000005000");

        Cursor c = resolver.query(ProviderUris.LOG_URI, null, null, null, "date_time desc");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("+15550002", c.getString(c.getColumnIndex("number")));
        c.close();

        resolver.delete(first, null, null);
        c = resolver.query(ProviderUris.LOG_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        resolver.delete(ProviderUris.LOG_URI, null, null);
        assertEquals(0, resolver.query(ProviderUris.LOG_URI, null, null, null, null).getCount());
    }
}
