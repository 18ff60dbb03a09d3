/*
 * Checks that ProviderSms.importDatabase on a path that does not exist throws IOException and
 * leaves the SMS store as it was. One row is inserted through the resolver first; after the failed
 * import the query must still count that row, so a failed import does not clear existing messages.
 */
package ru.zenvotia.safecallpro.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class ProviderSmsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void importOfAMissingFileThrowsIOException() {
        ContentValues sms = new ContentValues();
        sms.put("number", "+15550001");
        resolver.insert(ProviderUris.SMS_URI, sms);
        assertThrows(IOException.class, () -> ProviderSms.importDatabase("/nonexistent/blacklist_smsbackup"));
        assertEquals(1, resolver.query(ProviderUris.SMS_URI, null, null, null, null).getCount());
    }
}
