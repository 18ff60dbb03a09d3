/*
 * Feeds SmsReceiver hand-built SMS-DELIVER broadcasts and checks where each message ends up: a
 * listed sender goes to the log with a notice, any other sender to the SMS store with a notice,
 * and preferences change the notice's form, the handling of listed senders and automatic replies.
 * setUp makes the app the default SMS package, turns on SMS blocking and lists one number; receive
 * wraps one PDU from deliverPdu in a broadcast and idles the main looper so the receiver's work is
 * done before the checks. The manifest entry for the older SMS_RECEIVED broadcast is checked on
 * its own.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // SMS blocking from API 19 on, which the list page keeps off without this preference.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        new AppUser().addNumber("+79001234567");
    }

    /** A 3GPP SMS-DELIVER PDU from an international number, with a UCS-2 body. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.substring(1);
        pdu.write(0x00);
        pdu.write(0x04);
        // The address length counts digits, not bytes: 11 for +79001234567.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits are packed two per byte with each pair swapped, an odd count padded with F:
        // 79001234567 becomes 79001234567F, whose first pair 7,9 is written as hex 97.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The body is encoded as UTF-16BE, and its length byte counts octets, so "Hello" gives 10.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** An SMS "Hello" from the number, as the system hands it to the default SMS app. */
    static void receive(String from) {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        sms.putExtra("pdus", new Object[]{deliverPdu(from, "Hello")});
        // The explicit class sends the broadcast to SmsReceiver alone.
        sms.setClass(app, SmsReceiver.class);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows(android.net.Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        return c.getCount();
    }

    @Test
    public void blacklistedSenderIsJournalledNotStored() {
        receive("+79001234567");
        Cursor log = app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null);
        assertEquals(1, log.getCount());
        log.moveToFirst();
        // The log type is read back as a string; the blocked message must not reach the SMS store,
        // yet one notice is still posted.
        assertEquals("11", log.getString(log.getColumnIndex("type")));
        assertEquals(0, rows(ProviderUris.SMS_URI));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void otherSenderIsStoredAndNotified() {
        receive("+79007654321");
        // An unlisted sender leaves the log empty and its text lands in the SMS store with one
        // notice.
        assertEquals(0, rows(ProviderUris.LOG_URI));
        Cursor sms = app.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null);
        assertEquals(1, sms.getCount());
        sms.moveToFirst();
        assertEquals("Hello", sms.getString(sms.getColumnIndex("text")));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void parentModeDisguisesTheBlockedNotice() {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("parent_notice", true)
                .putBoolean("child_notice", true).commit();
        receive("+79001234567");
        // With both notice flags set, the notice is posted under id 12 and its big text names the
        // app and shows the sender's last three digits set off by spaces; id 11 must stay unused.
        android.app.Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
        String text = notice.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(text, text.contains(" 567 ") && text.contains(app.getString(R.string.app_name)));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(11));
    }

    /** The ordered SMS_RECEIVED, with a high priority, is taken below API 19 only: from 19 on SMS_DELIVER stores. */
    @Test
    public void smsReceivedIsTakenBelowKitKatOnly() {
        List<ResolveInfo> older = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), PackageManager.MATCH_DISABLED_COMPONENTS);
        assertEquals(1, older.size());
        assertEquals(SmsReceiver.PreKitKat.class.getName(), older.get(0).activityInfo.name);
        assertEquals(999, older.get(0).priority);
        assertFalse(older.get(0).activityInfo.enabled);
    }

    @Test
    public void listedSenderIsJournalledOnceWithAbsentNumbersOn() {
        // With absent-number blocking also on, and no contacts stored, the listed sender is caught
        // by both settings but must still give only one log row.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blockabsentnumber_sms", true).commit();
        receive("+79001234567");
        assertEquals(1, rows(ProviderUris.LOG_URI));
    }

    @Test
    public void hiddenSenderIsStoredOnce() {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        byte[] pdu = deliverPdu("+1", "Hello");
        // Rebuilds the PDU of +1 with an empty address: the four header bytes are written with
        // address length 0, and the rest is copied from index 5, past the single address byte, so
        // the array is one byte shorter.
        byte[] hidden = new byte[pdu.length - 1];
        hidden[0] = 0x00; hidden[1] = 0x04; hidden[2] = 0x00; hidden[3] = (byte) 0x81;
        System.arraycopy(pdu, 5, hidden, 4, pdu.length - 5);
        sms.putExtra("pdus", new Object[]{hidden});
        sms.setClass(app, SmsReceiver.class);
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // A message with no sender number must be stored once, not dropped.
        assertEquals(1, rows(ProviderUris.SMS_URI));
    }

    @Test
    public void hourlyReplyGoesOutADayLaterInTheSameHour() throws InterruptedException {
        android.app.Dialog edit = new AppUser().edit(0);
        // Turns on the automatic reply for the first entry with the text Busy and hourly sending,
        // then saves it.
        edit.findViewById(R.id.autoSMSCheck).performClick();
        ((android.widget.EditText) edit.findViewById(R.id.autoSMSEdit)).setText("Busy");
        edit.findViewById(R.id.everyHourSms).performClick();
        edit.findViewById(R.id.save).performClick();
        AppUser.idle();
        // A reply went out yesterday in this hour.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putInt("sendedSms_+79001234567", java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)).commit();
        receive("+79001234567");
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // Polls up to 100 times at 50 ms, about five seconds, for either a single or a multipart
        // send, so a reply sent after the idle in receive is still seen.
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null && sms.getLastSentTextMessageParams() == null; i++) Thread.sleep(50);
        assertTrue(sms.getLastSentMultipartTextMessageParams() != null || sms.getLastSentTextMessageParams() != null);
    }
}
