/*
 * Checks two helpers directly: AppActions.to12HourFormat on four-digit HHmm schedule times, and
 * Utility.getContactName against a contact written through the contacts provider that
 * DeviceProviders registers.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenvotia.safecallpro.data.AppActions;

/** The rules of Utility and AppActions that the schedules and the notices rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilityRulesTest {

    @Test
    public void scheduleTimesReadInTwelveHours() {
        // Hour 00 reads as 12 AM and 12 as 12 PM; afternoon hours drop 12 with no padding, 1745 to
        // 5:45, while morning hours keep both input digits, 0930 to 09:30.
        assertEquals("12:05 AM", AppActions.to12HourFormat("0005"));
        assertEquals("12:30 PM", AppActions.to12HourFormat("1230"));
        assertEquals("5:45 PM", AppActions.to12HourFormat("1745"));
        assertEquals("09:30 AM", AppActions.to12HourFormat("0930"));
    }

    @Test
    public void contactNameFallsBackToTheNumber() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ContentValues contact = new ContentValues();
        contact.put("display_name", "Ann");
        Uri ann = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues phone = new ContentValues();
        // The phone row points at the contact by the id parsed from the returned URI; data1 holds
        // the number.
        phone.put("contact_id", ContentUris.parseId(ann));
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", "+12025550101");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);

        assertEquals("Ann", Utility.getContactName(app, "+12025550101"));
        // A number with no matching contact comes back unchanged.
        assertEquals("+12025550199", Utility.getContactName(app, "+12025550199"));
    }
}
