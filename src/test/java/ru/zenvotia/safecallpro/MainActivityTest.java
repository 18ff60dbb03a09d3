/*
 * Drives MainActivity through its pages. The tests cover the intents that open the log page or the
 * composer, the contrast of the list page's summary line, and the journal page's delete, export,
 * clear and off actions. On the SMS page they cover a conversation reply, deleting ticked rows in
 * a filtered list and opening a group conversation, plus the per-row button that blocks calls.
 * setUp registers the device providers and runs AsyncTask work inline, so loads and deletes have
 * finished when the next assertion runs. AppUser and SmsReceiverTest.receive act as the user and
 * as incoming SMS, and the results are read back through ProviderUris, ListDatabase and the
 * activity shadow.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // With Runnable::run as the executor, each AsyncTask runs on the calling thread at execute
        // time instead of on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup() runs the activity up to resumed, and idling the main looper then runs work posted
     * during that, such as building the pager's pages.
     */
    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notificationLogActionOpensLogPage() {
        MainActivity activity = launch(new Intent("ru.zenvotia.blockcall.Log"));
        // The log page is the pager's last page, index n-1 for an adapter of n pages.
        assertEquals(activity.pagerAdapter.getCount() - 1, activity.pager.getCurrentItem());
    }

    @Test
    public void newSmsOpensComposerWithNumberAndText() {
        MainActivity activity = launch(new Intent("ANDROID.INTENT.ACTION.NEW_SMS")
                .putExtra("numi", "+15550001234").putExtra("texti", "Call you later"));
        // MainActivity starts NewSmsActivity and passes the number and text on, so the test builds
        // that activity from the started intent to read its fields.
        Intent started = shadowOf(activity).getNextStartedActivity();
        NewSmsActivity composer = Robolectric.buildActivity(NewSmsActivity.class, started).setup().get();
        assertEquals("+15550001234", composer.recipientView.getText().toString());
        assertEquals("Call you later", composer.messageView.getText().toString());
    }

    @Test
    public void listPageTopLineReadsOnItsBackground() {
        TextView summary = new AppUser().activity.findViewById(R.id.summary);
        // The ratio is (lighter + 0.05) / (darker + 0.05) of the two relative luminances, so white
        // on black gives 1.05 / 0.05 = 21, and at least 4.5 is required here.
        double text = Color.luminance(summary.getCurrentTextColor()) + 0.05;
        double back = Color.luminance(((ColorDrawable) summary.getBackground()).getColor()) + 0.05;
        assertTrue(Math.max(text, back) / Math.min(text, back) >= 4.5);
    }

    private int journalRows() {
        return app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null).getCount();
    }

    @Test
    public void journalPageDeletesARowExportsClearsAndTurnsTheJournalOff() throws Exception {
        // Default-package status and blocksmskitkat let the received SMS from a listed number be
        // blocked and journalled.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppUser user = new AppUser();
        user.addNumber("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        // The journal is the last page, so the receives above left three rows to act on.
        user.activity.pager.setCurrentItem(user.activity.pagerAdapter.getCount() - 1);
        AppUser.idle();
        ListFragment journal = (ListFragment) user.activity.pagerAdapter.getItem(user.activity.pagerAdapter.getCount() - 1);
        Spinner actions = journal.getView().findViewById(R.id.spinner);

        // Clicking row 0 opens a choice, and picking delete_logCntx removes that row, leaving 2 of
        // 3.
        journal.getListView().performItemClick(null, 0, 0);
        AppUser.idle();
        AppUser.choose(R.string.delete_logCntx);
        assertEquals(2, journalRows());

        // Spinner position 4 exports the journal to blacklist_log.txt in external storage and
        // starts an intent that carries an ACTION_SEND intent in EXTRA_INTENT.
        actions.setSelection(4);
        AppUser.idle();
        String exported = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "blacklist_log.txt").toPath()));
        assertTrue(exported, exported.contains("+79001234567"));
        Intent send = shadowOf(user.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Position 2 asks first, and the journal is cleared only after the dialog is confirmed.
        actions.setSelection(2);
        AppUser.idle();
        AppUser.confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, journalRows());

        // Position 3 turns the journal off, so the blocked SMS received after it adds no row.
        actions.setSelection(3);
        AppUser.idle();
        SmsReceiverTest.receive("+79001234567");
        assertEquals(0, journalRows());
    }

    @Test
    public void smsPageConversationTakesAReplyThatIsSentAndStored() throws Exception {
        // smstab shows the SMS page at index 1, and its first row is the conversation from the
        // received SMS.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("smstab", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmsReceiverTest.receive("+15550001234");
        AppUser user = new AppUser();
        user.activity.pager.setCurrentItem(1);
        AppUser.idle();
        ((ListFragment) user.activity.pagerAdapter.getItem(1)).getListView().performItemClick(null, 0, 0);
        AppUser.idle();

        SendSmsActivity conversation = Robolectric.buildActivity(SendSmsActivity.class,
                shadowOf(user.activity).getNextStartedActivity()).setup().get();
        conversation.messageView.setText("On my way");
        conversation.findViewById(R.id.sendButton).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The send is checked by polling the shadow SmsManager up to 100 times at 50 ms, about 5
        // seconds at most, before the destination is read.
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        assertEquals("+15550001234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The reply is expected as a row of type "0" in the app's SMS provider, with the recipient
        // number and the typed text.
        Cursor sent = app.getContentResolver().query(ProviderUris.SMS_URI, null, "type=?", new String[]{"0"}, null);
        assertTrue(sent.moveToFirst());
        assertEquals("+15550001234 On my way", sent.getString(sent.getColumnIndex("number")) + " " + sent.getString(sent.getColumnIndex("text")));
    }

    @Test
    public void smsPageDeletesTheConversationsTickedInAFilteredList() throws Exception {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("smstab", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        SmsReceiverTest.receive("+15551110000");
        // The short sleeps keep the three messages from sharing a timestamp.
        Thread.sleep(5);
        SmsReceiverTest.receive("+15552220000");
        Thread.sleep(5);
        SmsReceiverTest.receive("+15551113333");
        AppUser user = new AppUser();
        user.activity.pager.setCurrentItem(1);
        AppUser.idle();
        ListFragment page = (ListFragment) user.activity.pagerAdapter.getItem(1);
        ListView list = page.getListView();
        View back = page.getView().findViewById(R.id.searchBack);
        ViewGroup bar = (ViewGroup) back.getParent();
        ((EditText) bar.getChildAt(bar.indexOfChild(back) + 1)).setText("111");
        AppUser.idle();
        assertEquals(2, list.getCount());
        // The long click on row 0 starts multi-choice mode and the click on row 1 ticks the second
        // row, so both filtered rows are selected.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AppUser.idle();
        list.performItemClick(null, 1, 1);
        AppUser.idle();
        ((AbsListView.MultiChoiceModeListener) ReflectionHelpers.getField(page, "choiceListener"))
                .onActionItemClicked(null, new RoboMenuItem(R.id.menu_delete));
        AppUser.idle();
        Cursor left = app.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("+15552220000", left.getString(left.getColumnIndex("number")));
    }

    @Test
    public void smsPageOpensAGroupConversationWithAnEmptyRecipient() {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("smstab", true).commit();
        ContentValues v = new ContentValues();
        // The number list has an empty part between its commas, and opening this row must still
        // start SendSmsActivity.
        String n = "+15550001111,,+15550002222";
        v.put("number", n);
        v.put("name", n);
        v.put("text", "Hi");
        v.put("date_time", String.valueOf(System.currentTimeMillis()));
        v.put("type", "0");
        for (String r : new String[]{"res1", "res2", "res3", "res4", "res6", "res7", "res8", "res9", "res12", "res13", "res14", "res15", "res16"}) v.put(r, "");
        v.put("res5", "0");
        v.put("res10", "1");
        v.put("res11", "77");
        // The row is inserted straight into the app's SMS provider, so the SMS page lists it
        // without going through the receiver.
        app.getContentResolver().insert(ProviderUris.SMS_URI, v);
        AppUser user = new AppUser();
        user.activity.pager.setCurrentItem(1);
        AppUser.idle();
        ((ListFragment) user.activity.pagerAdapter.getItem(1)).getListView().performItemClick(null, 0, 0);
        AppUser.idle();
        assertEquals(SendSmsActivity.class.getName(), shadowOf(user.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void blockingCallsFromTheRowKeepsTheSmsOfAHandAddedEntryBlocked() {
        AppUser user = new AppUser();
        user.addNumber("+12025550131");
        ListView list = ((ListFragment) user.activity.pagerAdapter.getItem(0)).getListView();
        // The row view for position 0 is built from the adapter to reach its button4, which opens
        // the choice where block_calls is picked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button4).performClick();
        AppUser.idle();
        AppUser.choose(R.string.block_calls);
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        c.moveToFirst();
        // After block_calls on an entry added by hand, the mode expected is "00".
        assertEquals("00", c.getString(c.getColumnIndex("mode")));
        c.close();
        db.close();
    }
}
