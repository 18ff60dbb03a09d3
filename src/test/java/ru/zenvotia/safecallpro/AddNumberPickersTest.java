/*
 * Drives the add-number dialog through the running app for each way of adding. Each test seeds the
 * contacts, call log or SMS providers and starts the app on the blacklist or whitelist tab. It
 * then picks a way from the add menu, acts in the dialog that opens, and reads the stored rows
 * back from the list database. The helpers keep one AppUser at a time, so each pick first tears
 * down the previous activity before the new start.
 */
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
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.model.ContactItem;

/** The ways of AddNumberDialog, each opened from the add button of the list page of the mode. */
@RunWith(RobolectricTestRunner.class)
public class AddNumberPickersTest {

    private Application app;
    private AppUser user;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
    }

    /** Leaves the app if it runs, starts it on tab 1 (blacklist) or 2 (whitelist), taps add and picks the way. */
    private AlertDialog pick(int tab, int label) {
        // Destroys the previous activity before a new start so that two activities never run at
        // once; the first call has none to leave.
        if (user != null) user.leave();
        // Uses commit rather than apply, so the tab value is written synchronously before the new
        // activity starts.
        app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putInt("tab", tab).commit();
        user = new AppUser();
        return user.add(label);
    }

    /** Ticks the row of the number in the picker's list, then confirms. */
    private static void tick(AlertDialog picker, String number) {
        ViewGroup content = (ViewGroup) shadowOf(picker).getView();
        // The list is taken to be the last child of the dialog's content view; tickAllFound takes
        // the search field to be the child just before it.
        ListView list = (ListView) content.getChildAt(content.getChildCount() - 1);
        for (int row = 0; row < list.getCount(); row++) {
            // Clicks each row whose number matches and passes the row index as both position and
            // id.
            if (((ContactItem) list.getItemAtPosition(row)).getNumber().equals(number)) list.performItemClick(null, row, row);
        }
        AppUser.confirm(picker);
    }

    /** Types the text in the picker's search field, ticks its select-all box, then confirms. */
    private static void tickAllFound(AlertDialog picker, String text) {
        // The search text filters the list before the select-all box is checked, which is what
        // lets a test see that only the found rows are added.
        ViewGroup content = (ViewGroup) shadowOf(picker).getView();
        ((EditText) content.getChildAt(content.getChildCount() - 2)).setText(text);
        ((CheckBox) picker.findViewById(R.id.chkAll)).setChecked(true);
        AppUser.confirm(picker);
    }

    /** typeList and startsWith of the stored rows of the number. */
    private String stored(String number) {
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        String rows = "";
        while (c.moveToNext()) {
            // Joins typeList and startsWith of every row with that number. An absent number gives
            // the empty string, and two rows would show as two pairs run together.
            if (c.getString(c.getColumnIndex("number")).equals(number))
                rows += c.getString(c.getColumnIndex("typeList")) + " " + c.getString(c.getColumnIndex("startsWith"));
        }
        c.close();
        db.close();
        return rows;
    }

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        // The arguments alternate name and value; every value is stored in its string form, so a
        // long date or an int type becomes text.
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

        // Each source is tried from a different tab: contacts and messages on the blacklist, calls
        // on the whitelist. The stored typeList is therefore b or w.
        tick(pick(1, R.string.add_from_contacts), "+12025550101");
        tick(pick(2, R.string.add_from_calls_list), "+12025550102");
        tick(pick(1, R.string.add_from_messages_list), "+12025550103");

        // A row added from a picker carries no prefix, so startsWith holds the placeholder.
        assertEquals("b ()$%^&", stored("+12025550101"));
        assertEquals("w ()$%^&", stored("+12025550102"));
        assertEquals("b ()$%^&", stored("+12025550103"));
    }

    @Test
    public void selectAllAfterASearchAddsOnlyTheFoundEntries() {
        for (String[] contact : new String[][] {{"Ann", "+12025550141"}, {"Bob", "+12025550142"}}) {
            Uri uri = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", contact[0]);
            insert(ContactsContract.Data.CONTENT_URI, "contact_id", ContentUris.parseId(uri),
                    "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", contact[1]);
        }
        long now = System.currentTimeMillis();
        insert(CallLog.Calls.CONTENT_URI, "number", "+12025550143", "date", now - 60000, "duration", 5, "type", 1, "new", 0);
        insert(CallLog.Calls.CONTENT_URI, "number", "+12025550144", "date", now, "duration", 5, "type", 1, "new", 0);

        // Searching the name keeps only the second contact, and searching 0143 keeps only the
        // older call, so select-all adds just those two.
        tickAllFound(pick(1, R.string.add_from_contacts), "Bob");
        tickAllFound(pick(1, R.string.add_from_calls_list), "0143");

        assertEquals("", stored("+12025550141") + stored("+12025550144"));
        assertEquals("b ()$%^&", stored("+12025550142"));
        assertEquals("b ()$%^&", stored("+12025550143"));
    }

    @Test
    public void listedEntryIsRefusedAlsoWhenAskedAgainAfterAnEmptyOne() {
        int[] ways = {R.string.add_by_hands, R.string.add_by_hands_letters, R.string.starts_with};
        int[] fields = {R.id.editNumber, R.id.editText, R.id.editText};
        String[] entries = {"+12025550111", "MyBank", "+1900"};
        for (int i = 0; i < ways.length; i++) {
            // The entry is added once. Then the same way is opened again and confirmed empty,
            // which must show the enter_correct_number toast and leave a new dialog in place of
            // the old one.
            AppUser.type(pick(1, ways[i]), fields[i], entries[i]);
            AlertDialog picker = pick(1, ways[i]);
            AppUser.confirm(picker);
            assertEquals(app.getString(R.string.enter_correct_number), ShadowToast.getTextOfLatestToast());
            assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
            // Typing the already listed entry into that new dialog must show the
            // record_in_blacklist toast and still leave exactly one row. Only the prefix way
            // stores the entry itself in startsWith.
            AppUser.type(ShadowAlertDialog.getLatestAlertDialog(), fields[i], entries[i]);
            assertEquals(app.getString(R.string.record_in_blacklist), ShadowToast.getTextOfLatestToast());
            assertEquals("b " + (i == 2 ? "+1900" : "()$%^&"), stored(entries[i]));
        }
    }

    @Test
    public void rowScheduleKeepsItsDaysUnderTheNumberTheBlockersRead() {
        Uri ann = insert(ContactsContract.Contacts.CONTENT_URI, "display_name", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "contact_id", ContentUris.parseId(ann),
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+12025550121");
        AppUser.type(pick(1, R.string.add_by_hands), R.id.editNumber, "+12025550121");
        user.tap(R.id.button3);
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        schedule.findViewById(R.id.buttonTill).performClick();
        AlertDialog till = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) till.findViewById(R.id.timePickerTill)).setHour(23);
        AppUser.confirm(till);
        // Switches on by-day mode and clicks the entry whose text starts with the full Saturday
        // name, turning that day off while Friday stays on.
        schedule.findViewById(R.id.byDay).performClick();
        AppUser.find(schedule.findViewById(R.id.dows), app.getString(R.string.day_sa_full)).performClick();
        AppUser.confirm(schedule);
        // The day flags are stored under pers_sch_day_ plus the day code plus the number. Each
        // default is the opposite of the expected value, so a missing key fails the assert.
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("pers_sch_day_Sa_+12025550121", true));
        assertTrue(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("pers_sch_day_Fr_+12025550121", false));
        // Switched off and opened again from the row, the schedule is set with its days as they were.
        user.tap(R.id.button3);
        // Two confirms in a row take the dialogs that the tap opens. Saturday must still be off
        // afterwards, so reopening did not reset the days.
        AppUser.confirm(ShadowAlertDialog.getLatestAlertDialog());
        AppUser.confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("pers_sch_day_Sa_+12025550121", true));
    }

    @Test
    public void sendersPickerListsASenderBelowANewerRowWithoutAddress() {
        long now = System.currentTimeMillis();
        insert(Uri.parse("content://sms/inbox"), "address", "+12025550131", "date", now - 60000, "type", 1, "body", "hello");
        // The newer inbox row has no address at all; the sender inserted before it must still be
        // listed and stored.
        insert(Uri.parse("content://sms/inbox"), "date", now, "type", 1, "body", "draft");
        tick(pick(1, R.string.add_from_messages_list), "+12025550131");
        assertEquals("b ()$%^&", stored("+12025550131"));
    }
}
