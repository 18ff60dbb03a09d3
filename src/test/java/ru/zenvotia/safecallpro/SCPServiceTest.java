/*
 * Checks the foreground status SCPService shows after the block-all button is tapped: the service
 * is built from the very intent the tap started, created and given one start command, and its last
 * foreground notification must read the enabled text and the full-blocking text joined by a single
 * space.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SCPServiceTest {

    @Test
    public void blockAllShowsFullBlockingStatus() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
        AppUser user = new AppUser();
        user.addNumber("+79001234567");
        shadowOf(app).clearStartedServices();
        user.tap(R.id.blockall_button);
        SCPService service = Robolectric.buildService(SCPService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.blocking_is_enabled) + " " + app.getString(R.string.full_blocking),
                status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
