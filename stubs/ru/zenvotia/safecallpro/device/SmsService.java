/*
 * Stands in for the phone's SMS service (the "isms" binder, ISms), which Robolectric lacks: without
 * it SmsManager refuses to split or size a text ("Sms is not supported") before the text reaches
 * Robolectric's SmsManager shadow. It answers the two questions asked on that way: the
 * subscription that sends SMS (the device's default one) and whether SMS go over IMS (no, over
 * the mobile network). Registered by the tests with ShadowServiceManager.
 */
package ru.zenvotia.safecallpro.device;

import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISmsImplBase;

public class SmsService extends ISmsImplBase {

    @Override
    public int getPreferredSmsSubscription() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    @Override
    public boolean isImsSmsSupportedForSubscriber(int subId) {
        return false;
    }
}
