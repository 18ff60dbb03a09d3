/*
 * Stands in for the phone service (the "phone" binder, hidden ITelephony), which Robolectric lacks
 * with endCall: endCall hangs up the ringing call. As on the device, the hang-up happens after the
 * request, on the main thread, and the call-state listeners then hear the line go idle. hangUp is how
 * the line is put down where it runs. Registered by the tests with ShadowServiceManager.
 */
package ru.zenvotia.safecallpro.device;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.android.internal.telephony.ITelephony;

public class PhoneService extends Binder implements ITelephony, IInterface {

    private final Runnable hangUp;

    public PhoneService(Runnable hangUp) {
        this.hangUp = hangUp;
    }

    @Override
    public boolean endCall() {
        return new Handler(Looper.getMainLooper()).post(hangUp);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
