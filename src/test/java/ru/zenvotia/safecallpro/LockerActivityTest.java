package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class LockerActivityTest {

    @Test
    public void storedPasswordOpensTheAppAndAWrongOneIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Utility.savePasscode(app, "2468");
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("sw_passprotect", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get();
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText pass = locker.findViewById(R.id.inputPass);

        pass.setText("1357");
        locker.findViewById(R.id.buttonEnter).performClick();
        assertEquals(app.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(locker).getNextStartedActivity());

        pass.setText("2468");
        locker.findViewById(R.id.buttonEnter).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(locker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(locker.isFinishing());
        assertTrue(app.getSharedPreferences("MainPref", Context.MODE_PRIVATE).getBoolean("sw_passprotect_passed", false));
    }
}
