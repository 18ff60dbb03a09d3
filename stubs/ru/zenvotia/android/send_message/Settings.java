/*
 * Stands in for the maker's ru.zenvotia.android.send_message.Settings (the settings a message is
 * sent with), which can't be had: com.klinker.android.send_message.Settings of android-smsmms
 * holds them.
 */
package ru.zenvotia.android.send_message;

public class Settings extends com.klinker.android.send_message.Settings {
}
