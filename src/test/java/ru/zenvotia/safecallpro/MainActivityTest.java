package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.telephony.SmsManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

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
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void notificationLogActionOpensLogPage() {
        MainActivity activity = launch(new Intent("ru.zenvotia.blockcall.Log"));
        assertEquals(activity.pagerAdapter.getCount() - 1, activity.pager.getCurrentItem());
    }

    @Test
    public void newSmsOpensComposerWithNumberAndText() {
        MainActivity activity = launch(new Intent("ANDROID.INTENT.ACTION.NEW_SMS")
                .putExtra("numi", "+15550001234").putExtra("texti", "Call you later"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        NewSmsActivity composer = Robolectric.buildActivity(NewSmsActivity.class, started).setup().get();
        assertEquals("+15550001234", composer.recipientView.getText().toString());
        assertEquals("Call you later", composer.messageView.getText().toString());
    }

    @Test
    public void listPageTopLineReadsOnItsBackground() {
        TextView summary = new AppUser().activity.findViewById(R.id.summary);
        double text = Color.luminance(summary.getCurrentTextColor()) + 0.05;
        double back = Color.luminance(((ColorDrawable) summary.getBackground()).getColor()) + 0.05;
        assertTrue(Math.max(text, back) / Math.min(text, back) >= 4.5);
    }

    private int journalRows() {
        return app.getContentResolver().query(ProviderUris.LOG_URI, null, null, null, null).getCount();
    }

    @Test
    public void journalPageDeletesARowExportsClearsAndTurnsTheJournalOff() throws Exception {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppUser user = new AppUser();
        user.addNumber("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        SmsReceiverTest.receive("+79001234567");
        user.activity.pager.setCurrentItem(user.activity.pagerAdapter.getCount() - 1);
        AppUser.idle();
        ListFragment journal = (ListFragment) user.activity.pagerAdapter.getItem(user.activity.pagerAdapter.getCount() - 1);
        Spinner actions = journal.getView().findViewById(R.id.spinner);

        journal.getListView().performItemClick(null, 0, 0);
        AppUser.idle();
        AppUser.choose(R.string.delete_logCntx);
        assertEquals(2, journalRows());

        actions.setSelection(4);
        AppUser.idle();
        String exported = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "blacklist_log.txt").toPath()));
        assertTrue(exported, exported.contains("+79001234567"));
        Intent send = shadowOf(user.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) send.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        actions.setSelection(2);
        AppUser.idle();
        AppUser.confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, journalRows());

        actions.setSelection(3);
        AppUser.idle();
        SmsReceiverTest.receive("+79001234567");
        assertEquals(0, journalRows());
    }

    @Test
    public void smsPageConversationTakesAReplyThatIsSentAndStored() throws Exception {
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
        for (int i = 0; i < 100 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(50);
        assertEquals("+15550001234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        Cursor sent = app.getContentResolver().query(ProviderUris.SMS_URI, null, "type=?", new String[]{"0"}, null);
        assertTrue(sent.moveToFirst());
        assertEquals("+15550001234 On my way", sent.getString(sent.getColumnIndex("number")) + " " + sent.getString(sent.getColumnIndex("text")));
    }
}
