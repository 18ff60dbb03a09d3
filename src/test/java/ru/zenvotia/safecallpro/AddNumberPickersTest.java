package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.model.ContactItem;

/** The ways of AddNumberDialog, each opened from the add button of the list page of the mode. */
@RunWith(RobolectricTestRunner.class)
public class AddNumberPickersTest {

    private Application app;
    private ActivityController<MainActivity> started;
    private FragmentActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Leaves the app if it runs, launches it on tab 1 (blacklist) or 2 (whitelist), taps add and picks the labelled way. */
    private AlertDialog pick(int tab, int label, String tag) {
        if (started != null) started.pause().stop().destroy();
        app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putInt("tab", tab).commit();
        started = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = started.get();
        main.findViewById(tab == 1 ? R.id.fab_add : R.id.fab_add_w).performClick();
        idle();
        AlertDialog menu = dialog("DFragmentAdd");
        ListAdapter ways = menu.getListView().getAdapter();
        for (int i = 0; i < ways.getCount(); i++) {
            if (ways.getItem(i).equals(app.getString(label))) shadowOf(menu).clickOnItem(i);
        }
        idle();
        return dialog(tag);
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the row of the number in the picker's list, then confirms. */
    private void tick(AlertDialog picker, String number) {
        ViewGroup content = (ViewGroup) shadowOf(picker).getView();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof ListView)) continue;
            ListView list = (ListView) content.getChildAt(i);
            for (int row = 0; row < list.getCount(); row++) {
                if (((ContactItem) list.getItemAtPosition(row)).getNumber().equals(number)) {
                    list.performItemClick(null, row, row);
                }
            }
        }
        confirm(picker);
    }

    private void type(AlertDialog picker, int field, String text) {
        ((EditText) shadowOf(picker).getView().findViewById(field)).setText(text);
        confirm(picker);
    }

    private static void confirm(AlertDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** typeList and startsWith of the stored row of the number, or "" when there is none. */
    private String stored(String number) {
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        String row = "";
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("number")).equals(number))
                row = c.getString(c.getColumnIndex("typeList")) + " " + c.getString(c.getColumnIndex("startsWith"));
        }
        c.close();
        db.close();
        return row;
    }

    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    @Test
    public void listPickersStoreTheTickedNumbersInTheListOfTheMode() {
        Uri ann = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values("display_name", "Ann"));
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values("contact_id", ContentUris.parseId(ann),
                "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "+12025550101"));
        long now = System.currentTimeMillis();
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values("number", "+12025550102", "date", now,
                "duration", 5, "type", CallLog.Calls.INCOMING_TYPE, "new", 0));
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values("address", "+12025550103", "date", now,
                "type", 1, "read", 1, "body", "hello"));

        tick(pick(1, R.string.add_from_contacts, "dialog5"), "+12025550101");
        tick(pick(2, R.string.add_from_calls_list, "dialog6"), "+12025550102");
        tick(pick(1, R.string.add_from_messages_list, "dialog7"), "+12025550103");

        assertEquals("b ()$%^&", stored("+12025550101"));
        assertEquals("w ()$%^&", stored("+12025550102"));
        assertEquals("b ()$%^&", stored("+12025550103"));
    }

    @Test
    public void typedPickersStoreTheEntryInTheListOfTheMode() {
        type(pick(2, R.string.add_by_hands, "dialog8"), R.id.editNumber, "+1 202 555 0104");
        type(pick(1, R.string.add_by_hands_letters, "dialog8L"), R.id.editText, "MyBank");
        type(pick(1, R.string.starts_with, "dialog9"), R.id.editText, "+1900");

        assertEquals("w ()$%^&", stored("+12025550104"));
        assertEquals("b ()$%^&", stored("MyBank"));
        // A starts-with rule has its prefix as startsWith, which the list page hands to the
        // blockers as the first field of the number's record.
        assertEquals("b +1900", stored("+1900"));
        String record = MultiprocessMyPref1.getDefaultSharedPreferences(app).getString("number_+1900", "");
        assertTrue(record, record.startsWith("+1900|||"));
    }

    @Test
    public void emptyEntryIsRefusedAndAskedAgain() {
        String[][] ways = {{"dialog8", "dialog8"}, {"dialog8L", "dialog8"}, {"dialog9", "dialog9"}};
        int[] labels = {R.string.add_by_hands, R.string.add_by_hands_letters, R.string.starts_with};
        for (int i = 0; i < labels.length; i++) {
            confirm(pick(1, labels[i], ways[i][0]));
            assertEquals(app.getString(R.string.enter_correct_number), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog(ways[i][1]).isShowing());
        }
        ListDatabase db = new ListDatabase(app).open();
        assertEquals(0, db.getAllReminders().getCount());
        db.close();
    }
}
