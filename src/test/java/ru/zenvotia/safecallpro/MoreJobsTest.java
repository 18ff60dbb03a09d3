/*
 * Drives the list page through AppUser and checks what each action leaves behind: the preference
 * flags the blockers read, the stop and restart of SCPService, the about box's hidden item list,
 * the brightness helper's window and its closing, and the schedule summary in the drawer. Each
 * test starts from setUp's app with one number listed and reads results from
 * MultiprocessPreferences, Robolectric's shadows or the views themselves. Steps that open dialogs
 * or post work are followed by AppUser.idle or a looper idle before anything is read.
 */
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
import android.os.Looper;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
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
    private AppUser user;

    /** The app started, with one number listed: the drawer shows from the first entry on. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        user = new AppUser();
        user.addNumber("+12025550100");
    }

    /**
     * Reads a boolean from the default multiprocess store; the tests pass the opposite of the
     * value they expect as def, so a key that was never written fails the assertion instead of
     * passing on the default.
     */
    private boolean flag(String key, boolean def) {
        return MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean(key, def);
    }

    @Test
    public void blockAbsentItemSetsTheFlagsTheBlockersRead() {
        user.add(R.string.title_blockabsent);
        assertTrue(flag("blockabsentnumber", false));
        assertTrue(flag("blockabsentnumber_sms", false));
    }

    @Test
    public void callsSwitchTurnsCallBlockingOffAndRestartsTheService() {
        // Empties the started-service record so the next started service read below is the one the
        // tap causes, not one left from setup.
        shadowOf(app).clearStartedServices();
        user.tap(R.id.blockforcalls);
        assertFalse(flag("blockforcalls", true));
        // Both records must name SCPService: the tap has to stop the service and also start it
        // again.
        assertEquals(SCPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SCPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void longPressOnTheAboutTitleOpensTheDebugMenu() {
        user.tap(R.id.aboutBottom);
        ViewGroup title = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
        // The custom title's second child takes the long press; the idle lets the menu dialog it
        // opens be shown before the latest dialog is read.
        title.getChildAt(1).performLongClick();
        AppUser.idle();
        assertArrayEquals(new CharSequence[]{"DebugToFile", "getAllRemindersDB", "getLogDB", "getSmsDB", "initLogMMS"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void brightnessHelperDimsItsWindowThenCloses() {
        // Starts the helper with 0.3 as the brightness extra, which must appear unchanged in its
        // window's screenBrightness, compared with zero tolerance.
        ActivityController<DummyBrightnessActivity> helper = Robolectric.buildActivity(DummyBrightnessActivity.class,
                new Intent(app, DummyBrightnessActivity.class).putExtra("brightness value", 0.3f)).setup();
        assertEquals(0.3f, helper.get().getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(helper.get().isFinishing());
        // Advancing the main looper's clock by two seconds runs the delayed finish; before that
        // the helper must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(helper.get().isFinishing());
    }

    @Test
    public void commonScheduleByDayShowsItsDaysInTheDrawerSummary() {
        user.tap(R.id.btnSch);
        AlertDialog schedule = ShadowAlertDialog.getLatestAlertDialog();
        // The check enables the schedule, then the end time is set to 06:00 through its time
        // picker before the by-day mode is chosen.
        schedule.findViewById(R.id.schChk).performClick();
        schedule.findViewById(R.id.buttonTill).performClick();
        TimePickerDialog till = (TimePickerDialog) ShadowDialog.getLatestDialog();
        till.updateTime(6, 0);
        till.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.findViewById(R.id.byDay).performClick();
        ViewGroup days = schedule.findViewById(R.id.dows);
        // Taps the day toggles at children 2 to 6, five in all; the sorted list below shows these
        // are the days struck through in the summary.
        for (int i = 2; i < 7; i++) days.getChildAt(i).performClick();
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppUser.idle();

        ((SlidingDrawer) user.activity.findViewById(R.id.slidingDrawer1)).open();
        Spanned summary = (Spanned) ((TextView) user.activity.findViewById(R.id.btnSch)).getText();
        assertTrue(summary.toString(), summary.toString().contains("\n" + app.getString(R.string.by_days)));
        List<String> struck = new ArrayList<String>();
        for (StrikethroughSpan s : summary.getSpans(0, summary.length(), StrikethroughSpan.class)) {
            struck.add(summary.subSequence(summary.getSpanStart(s), summary.getSpanEnd(s)).toString());
        }
        // Sorting makes the check independent of the order in which the spans were added.
        Collections.sort(struck);
        assertEquals(Arrays.asList("Fr", "Sa", "Su", "Th", "We"), struck);
    }
}
