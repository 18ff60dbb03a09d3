package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

/** The jobs of the list page's drawer and dialogs, the about box's hidden menu and the brightness helper. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks the labelled item of the latest menu and returns the dialog it opens. */
    private AlertDialog choose(int label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(app.getString(label)));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean flag(String key, boolean def) {
        return MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean(key, def);
    }

    @Test
    public void exceptionAddedFromTheExceptionsDialogIsAWhiteEntry() {
        tap(R.id.winb);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.addWl).performClick();
        idle();
        AlertDialog entry = choose(R.string.add_by_hands);
        ((EditText) entry.findViewById(R.id.editNumber)).setText("+12025550105");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListDatabase db = new ListDatabase(app).open();
        Cursor c = db.getAllReminders();
        assertTrue(c.moveToFirst());
        assertEquals("+12025550105 w", c.getString(c.getColumnIndex("number")) + " " + c.getString(c.getColumnIndex("typeList")));
        db.close();
    }

    @Test
    public void blockAbsentItemSetsTheFlagsTheBlockersRead() {
        tap(R.id.fab_add);
        choose(R.string.title_blockabsent);
        assertTrue(flag("blockabsentnumber", false));
        assertTrue(flag("blockabsentnumber_sms", false));
    }

    @Test
    public void callsSwitchTurnsCallBlockingOffAndRestartsTheService() {
        shadowOf(app).clearStartedServices();
        tap(R.id.blockforcalls);
        assertFalse(flag("blockforcalls", true));
        assertEquals(SCPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SCPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void longPressOnTheAboutTitleOpensTheDebugMenu() {
        tap(R.id.aboutBottom);
        ViewGroup title = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        title.getChildAt(1).performLongClick();
        idle();
        assertArrayEquals(new CharSequence[]{"DebugToFile", "getAllRemindersDB", "getLogDB", "getSmsDB", "initLogMMS"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void brightnessHelperDimsItsWindowThenCloses() {
        ActivityController<DummyBrightnessActivity> helper = Robolectric.buildActivity(DummyBrightnessActivity.class,
                new Intent(app, DummyBrightnessActivity.class).putExtra("brightness value", 0.3f)).setup();
        assertEquals(0.3f, helper.get().getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(helper.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(helper.get().isFinishing());
    }

    @Test
    public void commonScheduleByDayShowsItsDaysInTheDrawerSummary() {
        tap(R.id.btnSch);
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        schedule.findViewById(R.id.schChk).performClick();
        schedule.findViewById(R.id.buttonTill).performClick();
        TimePickerDialog till = (TimePickerDialog) ShadowDialog.getLatestDialog();
        till.updateTime(6, 0);
        till.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.findViewById(R.id.byDay).performClick();
        ViewGroup days = schedule.findViewById(R.id.dows);
        for (int i = 2; i < 7; i++) days.getChildAt(i).performClick();
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ((SlidingDrawer) activity.findViewById(R.id.slidingDrawer1)).open();
        Spanned summary = (Spanned) ((TextView) activity.findViewById(R.id.btnSch)).getText();
        assertTrue(summary.toString(), summary.toString().contains("\n" + app.getString(R.string.by_days)));
        List<String> struck = new ArrayList<String>();
        for (StrikethroughSpan s : summary.getSpans(0, summary.length(), StrikethroughSpan.class)) {
            struck.add(summary.subSequence(summary.getSpanStart(s), summary.getSpanEnd(s)).toString());
        }
        Collections.sort(struck);
        assertEquals(Arrays.asList("Fr", "Sa", "Su", "Th", "We"), struck);
    }
}
