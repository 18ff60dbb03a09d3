/*
 * Stands in for the phone service's hidden interface com.android.internal.telephony.ITelephony at
 * compile time: android-all 35 declares it without endCall, which CallBlockListener calls. Only the
 * called methods are declared, with the device's signature; on a device the system's own class is
 * loaded in its place. The tests load it in place of android-all's (DeviceTestRunner), where the
 * phone service stand-in (ru.zenvotia.safecallpro.device.PhoneService) implements it; asBinder is
 * what TelephonyManager asks of the service on the way.
 */
package com.android.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;

    IBinder asBinder();
}
