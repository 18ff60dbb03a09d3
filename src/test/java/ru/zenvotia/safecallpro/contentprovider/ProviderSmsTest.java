package ru.zenvotia.safecallpro.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ProviderSmsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri sms(String number, String text, String dateTime) {
        ContentValues values = new ContentValues();
        for (String column : ProviderSms.columns) {
            values.put(column, "");
        }
        values.remove("_id");
        values.put("number", number);
        values.put("text", text);
        values.put("date_time", dateTime);
        values.put("res1", "1");
        return resolver.insert(ProviderUris.SMS_URI, values);
    }

    private String texts(String sortOrder) {
        Cursor c = resolver.query(ProviderUris.SMS_URI, null, null, null, sortOrder);
        StringBuilder texts = new StringBuilder();
        while (c.moveToNext()) {
            texts.append(c.getString(c.getColumnIndex("text"))).append(';');
        }
        c.close();
        return texts.toString();
    }

    @Test
    public void messagesAreStoredListedWithALimitAndDeletedByNumber() {
        sms("+15550001", "a", "1700000000000");
        sms("+15550002", "b", "1700000001000");
        Uri last = sms("+15550001", "c", "1700000002000");

        assertEquals("c;", texts("date_time desc limit 1"));
        assertEquals(ContentUris.parseId(last), ProviderSms.queryMaxId());

        resolver.delete(ProviderUris.SMS_URI, "number=?", new String[] { "+15550001" });
        assertEquals("b;", texts(null));
    }

    @Test
    public void exportedStoreImportsBackIntoAnEmptyStore() throws Exception {
        sms("+15550001", "a", "1700000000000");
        sms("+15550002", "b", "1700000001000");
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blacklist_smsbackup");

        ProviderSms.exportDatabase(backup.getPath());
        resolver.delete(ProviderUris.SMS_URI, null, null);
        assertEquals("", texts(null));
        ProviderSms.importDatabase(backup.getPath());

        assertEquals("a;b;", texts("date_time asc"));
    }

    @Test
    public void importOfAMissingFileThrowsIOException() {
        sms("+15550001", "a", "1700000000000");
        assertThrows(IOException.class, () -> ProviderSms.importDatabase("/nonexistent/blacklist_smsbackup"));
        assertEquals("a;", texts(null));
    }
}
