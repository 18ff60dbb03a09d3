package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.ArrayList;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.model.WhitelistEntry;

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

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void pagerShowsListSmsAndLogPages() {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("smstab", true).commit();
        ViewPager pager = launch(launcher()).findViewById(R.id.pager);
        assertEquals(Arrays.asList(app.getString(R.string.title_blacklist), app.getString(R.string.title_sms),
                app.getString(R.string.title_log)), Arrays.asList(pager.getAdapter().getPageTitle(0),
                pager.getAdapter().getPageTitle(1), pager.getAdapter().getPageTitle(2)));
    }

    @Test
    public void numberEnteredByHandShowsAsRow() {
        MainActivity activity = launch(launcher());
        activity.findViewById(R.id.fab_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(app.getString(R.string.add_by_hands)));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) entry.findViewById(R.id.editNumber)).setText("+15550001234");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter rows = ((ListFragment) activity.pagerAdapter.getItem(0)).getListView().getAdapter();
        assertEquals("+15550001234", ((WhitelistEntry) rows.getItem(0)).getNumber());
    }

    @Test
    public void notificationLogActionOpensLogPage() {
        MainActivity activity = launch(new Intent("ru.zenvotia.blockcall.Log"));
        assertEquals(activity.pagerAdapter.getCount() - 1, activity.pager.getCurrentItem());
    }

    @Test
    public void lockOpensLockerFirst() {
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("sw_passprotect", true).commit();
        MainActivity activity = launch(launcher());
        assertEquals(LockerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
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
        TextView summary = launch(launcher()).findViewById(R.id.summary);
        double text = Color.luminance(summary.getCurrentTextColor()) + 0.05;
        double back = Color.luminance(((ColorDrawable) summary.getBackground()).getColor()) + 0.05;
        assertTrue(Math.max(text, back) / Math.min(text, back) >= 4.5);
    }
}
