/*
 * Stands in for the maker's ru.zenvotia.net.wifi.Wifi, which can't be had: prepare loads the MMS
 * connection settings (mmsc_url, mms_proxy, mms_port) of the carrier, as
 * com.klinker.android.send_message.ApnUtils.initDefaultApns of android-smsmms does, and calls back
 * when they are stored.
 */
package ru.zenvotia.net.wifi;

import android.content.Context;

import com.klinker.android.send_message.ApnUtils;

public class Wifi {

    public interface Callback {
        void onReady();
    }

    public static void prepare(Context context, final Callback callback) {
        ApnUtils.initDefaultApns(context, new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                callback.onReady();
            }
        });
    }
}
