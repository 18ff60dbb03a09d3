/*
 * Checks the call blocker end to end on a simulated device. Each test starts the app's service so
 * that a CallBlockListener is registered on the shadow telephony manager, sets up entries through
 * AppUser, then rings numbers and inspects the outcome. A call counts as ended only when the app's
 * hang-up through the registered phone binder put the line back to idle. The app's journal, the
 * system call log, the notification count and the sent SMS are read back afterwards.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.telephony.ITelephony;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.device.PhoneService;

@RunWith(DeviceTestRunner.class)
public class CallBlockListenerTest {

    private static final String SPAM = "+79001234567";
    private Application app;
    private TelephonyManager line;
    private ShadowTelephonyManager phone;
    private boolean ended;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // A new device per test: the listener is registered once per process, the phone service cached.
        ReflectionHelpers.setStaticField(AppActions.class, "listenerStarted", false);
        ReflectionHelpers.setStaticField(Utility.class, "phoneStateListener", null);
        Robolectric.buildService(SCPService.class).create();
        line = app.getSystemService(TelephonyManager.class);
        phone = shadowOf(line);
        assertTrue(phone.getListener() instanceof CallBlockListener);
        // The fake phone binder idles the line when the app asks it to end the call, and that idle
        // state is how call() tells an ended call from one left ringing.
        ShadowServiceManager.addBinderService("phone", (Class) ITelephony.class,
                new PhoneService(() -> phone.setCallState(TelephonyManager.CALL_STATE_IDLE)));
        // Cleared after the binder is added, so TelephonyManager looks up this test's PhoneService
        // instead of one cached earlier.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    /** Rings and logs the call as the system does; a call the app did not end is hung up by the caller. */
    private Cursor call(String number) {
        // The phone rings before the call-log row is inserted, so the row exists while the call is
        // handled; the blacklisted-call test then expects that row to be gone.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        AppUser.idle();
        // Read before the test hangs up itself, otherwise every call would look ended.
        ended = line.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (!ended) phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Returns the app's journal; callers compare its count with the number of calls the test
        // expects to have been blocked so far.
        return app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null);
    }

    private int notices() {
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    /** The hour, hours from now, as a time picker takes it. */
    private static int hourFromNow(int hours) {
        // Wraps past midnight: at 23:30 an offset of 2 gives hour 1.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void blacklistedCallIsEndedJournalledNotifiedAndRepliedTo() throws InterruptedException {
        // Turns on blocksmskitkat and makes the app the default SMS package before it starts, for
        // the auto-reply checked below.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        Dialog edit = user.edit(0);
        // Ticks the auto-reply box and sets its text, so the blocked call must be answered with
        // exactly that one-part message.
        edit.findViewById(R.id.autoCallCheck).performClick();
        ((EditText) edit.findViewById(R.id.autoCallEdit)).setText("Call me later");
        edit.findViewById(R.id.save).performClick();
        AppUser.idle();

        Cursor log = call(SPAM);
        assertTrue(ended);
        assertEquals(1, log.getCount());
        log.moveToFirst();
        assertEquals("00", log.getString(log.getColumnIndex("type")));
        assertEquals(0, app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(1, notices());

        // The reply is not sent at once. The looper is run 15 seconds ahead, then the test polls
        // up to 100 times at 50 ms (five seconds in all) for the multipart send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        assertEquals(SPAM, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Collections.singletonList("Call me later"), sms.getLastSentMultipartTextMessageParams().getParts());
    }

    @Test
    public void unlistedNumberRingsThrough() {
        new AppUser().addNumber(SPAM);
        // The unlisted number leaves the journal empty, keeps ringing until the test hangs up,
        // stays in the system log and raises no notification.
        assertEquals(0, call("+79007654321").getCount());
        assertFalse(ended);
        assertEquals(1, app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(0, notices());
    }

    @Test
    public void prefixEntryBlocksButExceptionPasses() {
        AppUser user = new AppUser();
        // A prefix entry matches SPAM by its leading digits, so the first call is journalled.
        AppUser.type(user.add(R.string.starts_with), R.id.editText, "+7900");
        assertEquals(1, call(SPAM).getCount());
        user.tap(R.id.winb);
        // The exception is added from the dialog that the winb tap opens; the journal stays at one
        // afterwards, so the second call was let through.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.addWl).performClick();
        AppUser.idle();
        AppUser.type(AppUser.choose(R.string.add_by_hands), R.id.editNumber, "+79005555555");
        assertEquals(1, call("+79005555555").getCount());
    }

    @Test
    public void scheduleOutsideItsHoursLetsTheCallThrough() {
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        user.tap(R.id.button3);
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {R.id.buttonFrom, R.id.buttonTill};
        int[] pickers = {R.id.timePickerFrom, R.id.timePickerTill};
        // From is set one hour ahead and till two hours ahead, both on the hour, so the current
        // time lies outside the window and nothing is journalled.
        for (int i = 0; i < 2; i++) {
            schedule.findViewById(buttons[i]).performClick();
            AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
            ((TimePicker) time.findViewById(pickers[i])).setHour(hourFromNow(i + 1));
            ((TimePicker) time.findViewById(pickers[i])).setMinute(0);
            AppUser.confirm(time);
        }
        AppUser.confirm(schedule);
        assertEquals(0, call(SPAM).getCount());
    }

    @Test
    public void whitelistModeBlocksEveryoneNotListedAndBlockAllEveryone() {
        // Starts on the whitelist tab. The listed number passes and any other is journalled; after
        // block-all even the listed one is journalled, making the count 2.
        app.getSharedPreferences("MainPref", 0).edit().putInt("tab", 2).commit();
        AppUser user = new AppUser();
        user.addNumber("+79005555555");
        assertEquals(0, call("+79005555555").getCount());
        assertEquals(1, call(SPAM).getCount());
        user.tap(R.id.blockall_button_w);
        assertEquals(2, call("+79005555555").getCount());
    }

    @Test
    public void hiddenNumberIsBlockedWhenAsked() {
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        // An empty number stands for a hidden caller. It rings through until the hiddennumbers
        // switch is tapped, and is then journalled under the unknown label.
        assertEquals(0, call("").getCount());
        user.tap(R.id.hiddennumbers);
        Cursor log = call("");
        assertEquals(1, log.getCount());
        log.moveToFirst();
        assertEquals(app.getString(R.string.unknown), log.getString(log.getColumnIndex("number")));
    }

    /** Taps the block-all status row, picks "selected days" and saves the hours from now, from and till. */
    private void scheduleBlockAll(AppUser user, int fromHours, int tillHours) {
        ((View) AppUser.find(user.activity.findViewById(R.id.pager), app.getString(R.string.blockAllItemHeader)).getParent()).performClick();
        AppUser.idle();
        // Item 0 of the dialog opened by the status row is taken as the selected-days choice; each
        // time picker then gets the hour offset from now with zero minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppUser.idle();
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {R.id.btn_tim_from, R.id.btn_tim_till};
        int[] hours = {fromHours, tillHours};
        for (int i = 0; i < 2; i++) {
            schedule.findViewById(buttons[i]).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(hourFromNow(hours[i]), 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppUser.confirm(schedule);
    }

    private int smsStored(String from) {
        SmsReceiverTest.receive(from);
        // Receives one SMS from the sender, then counts all rows in the app's SMS store.
        return app.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null).getCount();
    }

    @Test
    public void blockAllScheduleSetFromTheDrawerDecidesCallsAndSms() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        user.tap(R.id.blockall_button);

        // A window that starts an hour from now is not yet active: the call rings through, the
        // store holds one SMS, and the status row shows the schedule summary.
        scheduleBlockAll(user, 1, 2);
        call("+79007654321");
        assertFalse(ended);
        assertEquals(1, smsStored("+79007654321"));
        String summary = app.getString(R.string.blockabsenttimetable) + " " + app.getString(R.string.from);
        assertTrue(AppUser.find(user.activity.findViewById(R.id.pager), summary) != null);

        // A tap on the row while the schedule is on switches it off; the next opens the choice again.
        ((View) AppUser.find(user.activity.findViewById(R.id.pager), summary).getParent()).performClick();
        AppUser.idle();
        // The stored blockall_sw flag proves that the tap switched the schedule off.
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("blockall_sw", true));
        // The new window runs from an hour ago to an hour ahead and so covers now: the call is
        // ended, and a second SMS leaves the store at one row.
        scheduleBlockAll(user, -1, 1);
        call("+79007654321");
        assertTrue(ended);
        assertEquals(1, smsStored("+79007654321"));

        // After the tap on button1, the unlisted call rings through while the listed one is still
        // ended.
        user.tap(R.id.button1);
        call("+79007654321");
        assertFalse(ended);
        call(SPAM);
        assertTrue(ended);
    }

    @Test
    public void onHoldCallLeavesTheMicrophoneOnAfterwards() {
        // With the onhold method chosen, blocking must leave the microphone unmuted once the call
        // is over.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putString("methodblock_preference", "onhold").commit();
        new AppUser().addNumber(SPAM);
        call(SPAM);
        assertFalse(app.getSystemService(android.media.AudioManager.class).isMicrophoneMute());
    }

    @Test
    public void byDayBlockAllScheduleSurvivesReopeningAndOk() {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("firstdayofweek_sw", true).putInt("firstdayofweek", 2).commit();
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        user.tap(R.id.blockall_button);
        ((View) AppUser.find(user.activity.findViewById(R.id.pager), app.getString(R.string.blockAllItemHeader)).getParent()).performClick();
        AppUser.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppUser.idle();
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        android.view.ViewGroup days = schedule.findViewById(R.id.days_prior_cbox);
        assertEquals(13, days.getChildCount());
        // The all-days box is clicked and then the first day child. The asserts show that only
        // Monday stays selected, with firstdayofweek set to 2.
        schedule.findViewById(R.id.cb_all_days).performClick();
        days.getChildAt(0).performClick();
        AppUser.confirm(schedule);
        // Reopens the block-all schedule directly and confirms it unchanged; by-day must stay on
        // with Monday only.
        Utility.showScheduleDialog(user.activity);
        AppUser.idle();
        AppUser.confirm(ShadowAlertDialog.getLatestAlertDialog());
        MultiprocessPreferences.MultiprocessSharedPreferences p = MultiprocessPreferences.getDefaultSharedPreferences(app);
        assertTrue(p.getBoolean("ba_byday", false));
        assertTrue(p.getBoolean("ba_sch_day_Mo", false));
        assertFalse(p.getBoolean("ba_sch_day_Tu", true));
    }

    /** The column of the only list entry. */
    private String entry(String column) {
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        db.close();
        return value;
    }

    @Test
    public void ownScheduleSurvivesASaveWhileTheCommonOneIsOn() {
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        long id = Long.parseLong(entry("d"));
        ListDatabase db = new ListDatabase(app).open();
        // Gives the entry its own 900 to 1800 schedule and turns it on through the false column,
        // which the WhitelistEntry comment names as the schedule flag.
        db.updateSchFrom(id, "900");
        db.updateSchTill(id, "1800");
        db.updateFlag(id, "true");
        db.close();
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("commonsch", true)
                .putString("commonschFrom", "2200").putString("commonschTill", "700").commit();
        // Saving the edit dialog while the common schedule is on must keep the entry's own flag at
        // true.
        user.edit(0).findViewById(R.id.save).performClick();
        AppUser.idle();
        assertEquals("true", entry("false"));
    }

    @Test
    public void renameThatOnlyChangesLetterCaseIsStored() {
        AppUser user = new AppUser();
        user.addNumber(SPAM);
        // Two saves that differ only in letter case: the second must replace the first, so the
        // stored title is Spam.
        for (String name : new String[]{"spam", "Spam"}) {
            Dialog edit = user.edit(0);
            ((EditText) edit.findViewById(R.id.nameEdit)).setText(name);
            edit.findViewById(R.id.save).performClick();
            AppUser.idle();
        }
        assertEquals("Spam", entry("title_name"));
    }
}
