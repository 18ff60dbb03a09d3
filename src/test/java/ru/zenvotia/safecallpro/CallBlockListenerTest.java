package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.telephony.ITelephony;

import java.time.Duration;
import java.util.Calendar;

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
        ShadowServiceManager.addBinderService("phone", (Class) ITelephony.class,
                new PhoneService(() -> phone.setCallState(TelephonyManager.CALL_STATE_IDLE)));
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
    }

    /** Rings and logs the call as the system does; a call the app did not end is hung up by the caller. */
    private Cursor call(String number) {
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        shadowOf(Looper.getMainLooper()).idle();
        ended = line.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        if (!ended) phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        return app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null);
    }

    private int notices() {
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    @Test
    public void blacklistedCallIsEndedJournalledNotifiedAndRepliedTo() throws InterruptedException {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Entries.black(app, SPAM, "()$%^&", "false", "00", "00", "01", "Call me later");

        Cursor log = call(SPAM);
        assertTrue(ended);
        assertEquals(1, log.getCount());
        log.moveToFirst();
        assertEquals("00", log.getString(log.getColumnIndex("type")));
        assertEquals(0, app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(1, notices());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        assertEquals(SPAM, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void unlistedNumberRingsThrough() {
        Entries.black(app, SPAM, "()$%^&", "false", "00", "00", "00", "");
        assertEquals(0, call("+79007654321").getCount());
        assertFalse(ended);
        assertEquals(1, app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
        assertEquals(0, notices());
    }

    @Test
    public void prefixEntryBlocksButExceptionPasses() {
        Entries.black(app, "+7900", "+7900", "false", "00", "00", "00", "");
        assertEquals(1, call(SPAM).getCount());
        Entries.white(app, "+79005555555");
        assertEquals(1, call("+79005555555").getCount());
    }

    @Test
    public void scheduleOutsideItsHoursLetsTheCallThrough() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 1);
        String from = String.format("%1$02d00", c.get(Calendar.HOUR_OF_DAY));
        c.add(Calendar.HOUR_OF_DAY, 1);
        String till = String.format("%1$02d00", c.get(Calendar.HOUR_OF_DAY));
        Entries.black(app, SPAM, "()$%^&", "true", from, till, "00", "");
        assertEquals(0, call(SPAM).getCount());
    }

    @Test
    public void whitelistModeBlocksEveryoneNotListed() {
        app.getSharedPreferences("MainPref", 0).edit().putInt("tab", 2).commit();
        Entries.white(app, "+79005555555");
        assertEquals(0, call("+79005555555").getCount());
        assertEquals(1, call(SPAM).getCount());
    }

    @Test
    public void hiddenNumberIsBlockedWhenAsked() {
        assertEquals(0, call("").getCount());
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blockunknownnumber", true).commit();
        Cursor log = call("");
        assertEquals(1, log.getCount());
        log.moveToFirst();
        assertEquals(app.getString(R.string.unknown), log.getString(log.getColumnIndex("number")));
    }

    /** The first view under root whose text starts with the given text. */
    static android.view.View findText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the block-all status row, picks "selected days" and saves from + 0..1 h till + 1..2 h, in hours. */
    private void scheduleBlockAll(MainActivity activity, int fromHours, int tillHours) {
        ((android.view.View) findText(activity.findViewById(R.id.pager), app.getString(R.string.blockAllItemHeader)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {R.id.btn_tim_from, R.id.btn_tim_till};
        int[] hours = {fromHours, tillHours};
        for (int i = 0; i < 2; i++) {
            schedule.findViewById(buttons[i]).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR_OF_DAY, hours[i]);
            picker.updateTime(c.get(Calendar.HOUR_OF_DAY), 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int smsStored(String from) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SmsReceiver.class);
        app.sendBroadcast(sms.putExtra("pdus", new Object[]{SmsReceiverTest.deliverPdu(from, "Hello")}));
        shadowOf(Looper.getMainLooper()).idle();
        return app.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null).getCount();
    }

    @Test
    public void blockAllScheduleSetFromTheDrawerDecidesCallsAndSms() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Entries.black(app, SPAM, "()$%^&", "false", "00", "00", "00", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.blockall_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        scheduleBlockAll(activity, 1, 2);
        assertEquals(0, call("+79007654321").getCount());
        assertFalse(ended);
        assertEquals(1, smsStored("+79007654321"));
        assertTrue(findText(activity.findViewById(R.id.pager), app.getString(R.string.blockabsenttimetable)) != null);

        // A tap on the row while the schedule is on switches it off; the next opens the choice again.
        ((android.view.View) findText(activity.findViewById(R.id.pager), app.getString(R.string.blockabsenttimetable)).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("blockall_sw", true));
        scheduleBlockAll(activity, -1, 1);
        assertEquals(1, call("+79007654321").getCount());
        assertEquals(1, smsStored("+79007654321"));

        activity.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call("+79007654321");
        assertFalse(ended);
        call(SPAM);
        assertTrue(ended);
    }
}
