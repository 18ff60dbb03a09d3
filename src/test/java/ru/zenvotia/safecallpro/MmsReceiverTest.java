/*
 * Tests how MmsReceiver handles WAP push MMS. A notification from a listed sender is journalled
 * with type "22" and not stored in the MMS provider, while one from another sender is stored and
 * starts TransactionService. Other cases check that a later TRANSACTION_COMPLETED adds no SMS row
 * for a blocked sender, that a cached non-contact is blocked with blockabsentnumber_sms, that
 * blockall outside its schedule lets a listed sender in, and that a delivery report is not
 * journalled. Each push broadcasts to the receiver by class name, idles the main looper, then
 * waits on AsyncTask.SERIAL_EXECUTOR, and the @After clears the static lastSender.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Telephony;

import com.android.mms.transaction.TransactionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class MmsReceiverTest {

    /** An M-Notification.ind (WAP-209 binary headers) from the given sender. */
    static byte[] notificationInd(String from) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender is followed by "/TYPE=PLMN" and a zero byte, so "+79001234567" gives 12 + 10
        // + 1 = 23 bytes.
        byte[] sender = (from + "/TYPE=PLMN\0").getBytes();
        // One head byte is computed as sender.length + 1, which is 24 for the sender above, so it
        // always agrees with the sender bytes written after the head.
        byte[] head = {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92,
                (byte) 0x89, (byte) (sender.length + 1), (byte) 0x80};
        byte[] tail = {(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 0x01, 0x64, (byte) 0x88, 0x03, (byte) 0x81, 0x01,
                (byte) 0xFF, (byte) 0x83, 'h', 't', 't', 'p', ':', '/', '/', 'm', '/', '1', 0};
        pdu.write(head, 0, head.length);
        pdu.write(sender, 0, sender.length);
        pdu.write(tail, 0, tail.length);
        return pdu.toByteArray();
    }

    private static void push(Application app, String from) throws InterruptedException {
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        push.putExtra("data", notificationInd(from));
        // The explicit class name and MIME type deliver the broadcast straight to MmsReceiver.
        push.setClassName(app, "ru.zenvotia.safecallpro.receivers.MmsReceiver").setType("application/vnd.wap.mms-message");
        app.sendBroadcast(push);
        // Idling the main looper runs the receiver's onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch pushTaskDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks in order, so this countdown fires only after the tasks
        // queued on it earlier, and await returns after at most 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(pushTaskDone::countDown);
        pushTaskDone.await(10, TimeUnit.SECONDS);
    }

    @Test
    public void blacklistedSenderIsJournalledNotPersistedOtherIsPersistedAndDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        // WAP_PUSH_DELIVER reaches the default SMS app only.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // SMS blocking from API 19 on, which the list page keeps off without this preference.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        new AppUser().addNumber("+79001234567");
        // Services started while the number was added are cleared, so getNextStartedService later
        // returns the one started by the second push.
        shadowOf(app).clearStartedServices();

        push(app, "+79001234567");
        Cursor log = app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null);
        assertEquals(1, log.getCount());
        log.moveToFirst();
        assertEquals("22", log.getString(log.getColumnIndex("type")));
        // The blocked MMS was not written to the MMS provider.
        assertEquals(0, app.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, null, null, null).getCount());

        push(app, "+79007654321");
        assertEquals(1, app.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, null, null, null).getCount());
        // The unlisted sender's MMS is stored, and the started service is the MMS download
        // TransactionService.
        assertEquals(TransactionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @After
    public void forgetTheSender() {
        // Static: the sender of a started download would be announced by a completion in a later test.
        ReflectionHelpers.setStaticField(ru.zenvotia.safecallpro.receivers.MmsReceiver.class, "lastSender", null);
    }

    /**
     * Sends the completion broadcast to MmsReceiver by class name, as a finished download would.
     */
    private static void completed(Application app) {
        Intent done = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
        done.setClassName(app, "ru.zenvotia.safecallpro.receivers.MmsReceiver");
        app.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared setup for the later tests: providers, default SMS package, blocksmskitkat and
     * +79001234567 on the list, with started services left uncleared.
     */
    private static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        new AppUser().addNumber("+79001234567");
        return app;
    }

    private static int count(Application app, android.net.Uri uri) {
        return app.getContentResolver().query(uri, null, null, null, null).getCount();
    }

    @Test
    public void blockedSenderIsNotAnnouncedByALaterCompletion() throws Exception {
        Application app = setUp();
        // The count before the push is the baseline, so equality afterwards shows the completion
        // added no SMS row.
        int before = count(app, ProviderUris.SMS_URI);
        push(app, "+79001234567");
        completed(app);
        assertEquals(before, count(app, ProviderUris.SMS_URI));
    }

    @Test
    public void cachedNonContactIsBlockedWithAbsentNumbers() throws Exception {
        Application app = setUp();
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blockabsentnumber_sms", true).commit();
        // The sender is cached in MultiprocessMyPref1 under "numberC_" plus the number, and is not
        // a contact, since the contacts provider is empty.
        ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1.getDefaultSharedPreferences(app).edit().putString("numberC_+79007654321", "+79007654321").commit();
        push(app, "+79007654321");
        assertEquals(1, count(app, ProviderUris.LOG_URI));
        assertEquals(0, count(app, Telephony.Mms.CONTENT_URI));
    }

    @Test
    public void blockAllOutsideItsScheduleLetsListedMmsIn() throws Exception {
        Application app = setUp();
        // The schedule runs from h+2 to h+3 modulo 24, for example at 22:xx from "0000" to "0100",
        // so the current hour is outside it.
        java.util.Calendar c = java.util.Calendar.getInstance();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blockall", true).putBoolean("blockall_sw", true)
                .putString("ba_schfrom", String.format("%02d00", (h + 2) % 24)).putString("ba_schtill", String.format("%02d00", (h + 3) % 24)).commit();
        push(app, "+79001234567");
        // Outside the schedule, the listed sender's MMS is stored.
        assertEquals(1, count(app, Telephony.Mms.CONTENT_URI));
    }

    @Test
    public void deliveryReportIsNotJournalledAsBlocked() throws Exception {
        Application app = setUp();
        // blockunknownnumber_sms is on and the PDU's number is unlisted, so only the kind of PDU
        // keeps it out of the journal.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blockunknownnumber_sms", true).commit();
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] to = "+79007654321/TYPE=PLMN\0".getBytes();
        // A different PDU is built inline here, with "+79007654321" and a terminating zero written
        // between its head and tail.
        byte[] head = {(byte) 0x8C, (byte) 0x86, (byte) 0x8D, (byte) 0x92, (byte) 0x8B, 'm', '1', 0, (byte) 0x97};
        pdu.write(head, 0, head.length);
        pdu.write(to, 0, to.length);
        byte[] tail = {(byte) 0x85, 0x01, 0x64, (byte) 0x95, (byte) 0x81};
        pdu.write(tail, 0, tail.length);
        Intent push = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        push.putExtra("data", pdu.toByteArray());
        push.setClassName(app, "ru.zenvotia.safecallpro.receivers.MmsReceiver").setType("application/vnd.wap.mms-message");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Same wait as in push: the countdown runs only after the tasks queued earlier on the
        // serial executor.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        assertEquals(0, count(app, ProviderUris.LOG_URI));
    }
}
