package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.model.ContactItem;

/** The ways of AddNumberDialog, each opened from the add button of the list page of the mode. */
@RunWith(RobolectricTestRunner.class)
public class AddNumberPickersTest {

    private Application app;
    private ActivityController<MainActivity> started;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Leaves the app if it runs, launches it on tab 1 (blacklist) or 2 (whitelist), taps add and picks the way. */
    private AlertDialog pick(int tab, int label) {
        if (started != null) started.pause().stop().destroy();
        app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putInt("tab", tab).commit();
        started = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        started.get().findViewById(tab == 1 ? R.id.fab_add : R.id.fab_add_w).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(app.getString(label)));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the row of the number in the picker's list, then confirms. */
    private static void tick(AlertDialog picker, String number) {
        ViewGroup content = (ViewGroup) shadowOf(picker).getView();
        ListView list = (ListView) content.getChildAt(content.getChildCount() - 1);
        for (int row = 0; row < list.getCount(); row++) {
            if (((ContactItem) list.getItemAtPosition(row)).getNumber().equals(number)) list.performItemClick(null, row, row);
        }
        confirm(picker);
    }

    private static void type(AlertDialog picker, int field, String text) {
        ((EditText) shadowOf(picker).getView().findViewById(field)).setText(text);
        confirm(picker);
    }

    private static void confirm(AlertDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** typeList and startsWith of the stored rows of the number. */
    private String stored(String number) {
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        String rows = "";
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("number")).equals(number))
                rows += c.getString(c.getColumnIndex("typeList")) + " " + c.getString(c.getColumnIndex("startsWith"));
        }
        c.close();
        db.close();
        return rows;
    }

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return app.getContentResolver().insert(uri, v);
    }

    @Test
    public void listPickersStoreTheTickedNumbersInTheListOfTheMode() {
        Uri ann = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", ContentUris.parseId(ann),
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+12025550101");
        long now = System.currentTimeMillis();
        insert(CallLog.Calls.CONTENT_URI, "number", "+12025550102", "date", now, "duration", 5, "type", 1, "new", 0);
        insert(Uri.parse("content://sms/inbox"), "address", "+12025550103", "date", now, "type", 1, "body", "hello");

        tick(pick(1, R.string.add_from_contacts), "+12025550101");
        tick(pick(2, R.string.add_from_calls_list), "+12025550102");
        tick(pick(1, R.string.add_from_messages_list), "+12025550103");

        assertEquals("b ()$%^&", stored("+12025550101"));
        assertEquals("w ()$%^&", stored("+12025550102"));
        assertEquals("b ()$%^&", stored("+12025550103"));
    }

    @Test
    public void typedPickersStoreTheEntryInTheListOfTheMode() {
        type(pick(2, R.string.add_by_hands), R.id.editNumber, "+1 202 555 0104");
        type(pick(1, R.string.add_by_hands_letters), R.id.editText, "MyBank");
        type(pick(1, R.string.starts_with), R.id.editText, "+1900");

        assertEquals("w ()$%^&", stored("+12025550104"));
        assertEquals("b ()$%^&", stored("MyBank"));
        // A starts-with rule has its prefix as startsWith, which the list page hands to the blockers
        // as the first field of the number's record.
        assertEquals("b +1900", stored("+1900"));
        String record = MultiprocessMyPref1.getDefaultSharedPreferences(app).getString("number_+1900", "");
        assertTrue(record, record.startsWith("+1900|||"));
    }

    @Test
    public void listedEntryIsRefusedAlsoWhenAskedAgainAfterAnEmptyOne() {
        int[] ways = {R.string.add_by_hands, R.string.add_by_hands_letters, R.string.starts_with};
        int[] fields = {R.id.editNumber, R.id.editText, R.id.editText};
        String[] entries = {"+12025550111", "MyBank", "+1900"};
        for (int i = 0; i < ways.length; i++) {
            type(pick(1, ways[i]), fields[i], entries[i]);
            AlertDialog picker = pick(1, ways[i]);
            confirm(picker);
            assertEquals(app.getString(R.string.enter_correct_number), ShadowToast.getTextOfLatestToast());
            assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
            type(ShadowAlertDialog.getLatestAlertDialog(), fields[i], entries[i]);
            assertEquals(app.getString(R.string.record_in_blacklist), ShadowToast.getTextOfLatestToast());
            assertEquals("b " + (i == 2 ? "+1900" : "()$%^&"), stored(entries[i]));
        }
    }

    @Test
    public void rowScheduleKeepsItsDaysUnderTheNumberTheBlockersRead() {
        Uri ann = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", ContentUris.parseId(ann),
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+12025550121");
        tick(pick(1, R.string.add_from_contacts), "+12025550121");
        started.get().findViewById(R.id.button3).performClick();
        idle();
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        schedule.findViewById(R.id.buttonTill).performClick();
        AlertDialog till = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) till.findViewById(R.id.timePickerTill)).setHour(23);
        confirm(till);
        schedule.findViewById(R.id.byDay).performClick();
        CallBlockListenerTest.findText(schedule.findViewById(R.id.dows), app.getString(R.string.day_sa_full)).performClick();
        confirm(schedule);
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("pers_sch_day_Sa_+12025550121", true));
        assertTrue(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("pers_sch_day_Fr_+12025550121", false));
    }
}
