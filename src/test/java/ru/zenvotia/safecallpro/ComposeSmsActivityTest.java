/*
 * Tests how ComposeSmsActivity handles SENDTO smsto: links. With a number, the activity shows a
 * choice dialog, and item 0 stores the decoded number in ListDatabase with typeList "b", then
 * starts the main action with the _NODIALOG suffix. An empty link shows the unknown_error toast
 * and opens MainActivity with no dialog, and cancelling the choice finishes the activity and
 * starts the plain main action. Each test builds the activity through Robolectric and reads the
 * results from the activity shadow, the latest dialog or toast, and the database.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests that reach a number call DeviceProviders.register first, so the device providers exist
 * before the activity queries them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeSmsActivityTest {

    @Test
    public void smstoLinkAddsTheNumberToTheBlacklist() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // "%2B" is the URL-encoded "+", so the number expected in the database is "+12025550107"
        // in decoded form.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B12025550107"));
        // Checks that the manifest routes this intent to ComposeSmsActivity, so the test covers
        // the real entry point and not only a direct start.
        assertEquals(ComposeSmsActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ComposeSmsActivity compose = Robolectric.buildActivity(ComposeSmsActivity.class, link).setup().get();

        // The choice is shown as a list dialog during setup, and clicking item 0 is the path that
        // writes the row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // A fresh ListDatabase on the same application sees what the activity wrote, so a count of
        // 1 shows that one row was added.
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("+12025550107", c.getString(c.getColumnIndex("number")));
        assertEquals("b", c.getString(c.getColumnIndex("typeList")));
        c.close();
        db.close();
        // This path ends with the upper-cased main action plus "_NODIALOG", unlike the plain MAIN
        // action in the other cases.
        assertEquals("ANDROID.INTENT.ACTION.MAIN_NODIALOG", shadowOf(compose).getNextStartedActivity().getAction());
    }

    @Test
    public void smstoLinkWithoutANumberStoresNothingAndOpensTheApp() {
        // Nothing follows the scheme, so the link carries no number.
        ComposeSmsActivity compose = Robolectric.buildActivity(ComposeSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // No dialog was created, so the empty case is settled before any choice is offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent main = shadowOf(compose).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ANDROID.INTENT.ACTION.MAIN", main.getAction());
    }

    @Test
    public void smsLinkWithABodyBlocksOnlyTheNumber() {
        DeviceProviders.register();
        // The query part holds a body, and only the part before "?" must be stored, decoded to
        // "+12025550107".
        Robolectric.buildActivity(ComposeSmsActivity.class, new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:%2B12025550107?body=Call%20me%20at%20555"))).setup();

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getAllReminders();
        c.moveToFirst();
        assertEquals("+12025550107", c.getString(c.getColumnIndex("number")));
        c.close();
        db.close();
    }

    @Test
    public void backingOutOfTheChoiceClosesAndOpensTheApp() {
        DeviceProviders.register();
        ComposeSmsActivity compose = Robolectric.buildActivity(ComposeSmsActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:%2B12025550107"))).setup().get();

        // cancel() goes through the dialog's cancel path, as Back would, instead of an item click.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppUser.idle();

        assertTrue(compose.isFinishing());
        assertEquals("ANDROID.INTENT.ACTION.MAIN", shadowOf(compose).getNextStartedActivity().getAction());
    }
}
