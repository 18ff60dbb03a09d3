/*
 * Tests that HeadlessSmsSendService, given a RESPOND_VIA_MESSAGE intent, sends nothing itself and
 * instead starts MainActivity with the NEW_SMS action. The number from the smsto: URI goes into
 * the "numi" extra and the EXTRA_TEXT into "texti", the two extras that MainActivity passes on to
 * its composer.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

@RunWith(RobolectricTestRunner.class)
public class HeadlessSmsSendServiceTest {

    @Test
    public void respondViaMessageOpensTheComposerWithNumberAndText() {
        Application app = RuntimeEnvironment.getApplication();
        // The app is made the default SMS package with blocksmskitkat on, the same preconditions
        // the other SMS tests set.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit().putBoolean("blocksmskitkat", true).commit();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // The number carries a literal "+", and only the part after "smsto:" is expected in
        // "numi".
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+12025550108"))
                .putExtra(Intent.EXTRA_TEXT, "Busy, later");

        // Calling onHandleIntent directly on the created service runs the work on the test thread,
        // so the started activity can be checked right away.
        Robolectric.buildService(HeadlessSmsSendService.class, reply).create().get().onHandleIntent(reply);

        // The activity is read from the application's shadow, where a start made from the
        // service's context is recorded.
        Intent composer = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals("ANDROID.INTENT.ACTION.NEW_SMS", composer.getAction());
        assertEquals("+12025550108", composer.getStringExtra("numi"));
        assertEquals("Busy, later", composer.getStringExtra("texti"));
    }
}
