package ru.zenvotia.safecallpro;

import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import ru.zenvotia.safecallpro.device.CallLogProvider;
import ru.zenvotia.safecallpro.device.ContactsProvider;
import ru.zenvotia.safecallpro.device.SmsService;
import ru.zenvotia.safecallpro.device.TelephonyProvider;

/**
 * Registers with Robolectric the stand-ins (stubs/, ru.zenvotia.safecallpro.device) of the device's
 * contacts, call log and SMS/MMS providers, all empty, and of its SMS service. Call it once per
 * test, before the app runs.
 */
public class DeviceProviders {

    public static void register() {
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        // One store for the three authorities, so SMS, MMS and their threads stay together.
        Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms");
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
    }
}
