/*
 * Stands in for the maker's ru.zenvotia.net.wifi.WifiStatus, which can't be had: the send settings
 * under another name, held by com.klinker.android.send_message.Settings of android-smsmms.
 */
package ru.zenvotia.net.wifi;

import com.klinker.android.send_message.Settings;

public class WifiStatus extends Settings {

    public boolean isGroupMessage() {
        return getGroup();
    }
}
