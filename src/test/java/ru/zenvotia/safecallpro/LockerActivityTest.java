/*
 * Tests the password lock. With sw_passprotect on, launching MainActivity finishes it and starts
 * LockerActivity, which startLocked builds before each test from the intent MainActivity started.
 * The stored password starts MainActivity, finishes the locker and sets sw_passprotect_passed in
 * the "MainPref" preferences, while a wrong one shows the wrong_pass toast and starts nothing.
 * Back shows the exit_question dialog instead of closing the locker. The word entered in the
 * dialog opened by a long click on masterPass turns the lock off and opens the app with the MAIN
 * action.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {

    /**
     * Set by startLocked before each test and shared with both tests.
     */
    private Application app;
    private LockerActivity locker;

    /** The lock on, with the password stored plain as older versions stored it; the app is started. */
    @Before
    public void startLocked() {
        app = RuntimeEnvironment.getApplication();
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("sw_passprotect", true)
                .putString("passprotect", "2468").commit();
        // Only create() is run, and the assertion right after it shows that the lock is checked
        // during creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        assertTrue(main.isFinishing());
        // The locker is built from the intent MainActivity actually started, so it gets the same
        // component and extras the app uses.
        locker = Robolectric.buildActivity(LockerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void storedPasswordOpensTheAppAndAWrongOneIsRefused() {
        EditText pass = locker.findViewById(R.id.inputPass);
        pass.setText("1357");
        locker.findViewById(R.id.buttonEnter).performClick();
        assertEquals(app.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
        // Null means the wrong password started no activity.
        assertNull(shadowOf(locker).getNextStartedActivity());

        pass.setText("2468");
        locker.findViewById(R.id.buttonEnter).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(locker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(locker.isFinishing());
        // The passed flag is read from the plain "MainPref" SharedPreferences file, not from
        // MultiprocessPreferences.
        assertTrue(app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("sw_passprotect_passed", false));
    }

    @Test
    public void backWaitsForTheAnswerAndTheMasterWordOpensTheApp() {
        locker.findViewById(R.id.inputPass).requestFocus();
        // Back is sent as a full down/up pair, which makes the activity show the question instead
        // of finishing.
        locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        locker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.exit_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(locker.isFinishing());
        // The negative answer dismisses the question and leaves the same locker running for the
        // rest of the test.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        locker.findViewById(R.id.masterPass).performLongClick();
        // The long click opened a dialog whose view is an EditText, which takes the word.
        AlertDialog master = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(master).getView()).setText("master-password-placeholder");
        master.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(locker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ANDROID.INTENT.ACTION.MAIN", next.getAction());
        // The default is true, so this assertion passes only if the key was explicitly written as
        // false.
        assertFalse(MultiprocessPreferences.getDefaultSharedPreferences(app).getBoolean("sw_passprotect", true));
    }
}
