/*
 * Stands in for the phone service's hidden interface com.android.internal.telephony.ITelephony at
 * compile time: android-all 35 declares it without endCall, which CallBlockListener calls. Only the
 * called method is declared, with the device's signature; on a device the system's own class is
 * loaded in its place.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;
}
