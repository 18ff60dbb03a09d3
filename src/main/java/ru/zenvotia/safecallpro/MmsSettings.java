/*
 * Holds the MMS connection values read from the default shared preferences, cached in one static
 * instance. getInstance loads them on first use. getInstanceForced with true rereads the
 * preferences into a new object, so references obtained earlier keep their old values. Keys that
 * are missing come back as empty strings.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MmsSettings {
    private String mmscUrl;
    private String mmsProxy;
    private String mmsPort;

    private static MmsSettings instance;

    private MmsSettings() { }

    private static MmsSettings loadSettings(Context context) {
        MmsSettings settings = new MmsSettings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        settings.mmscUrl = prefs.getString("mmsc_url", "");
        settings.mmsProxy = prefs.getString("mms_proxy", "");
        settings.mmsPort = prefs.getString("mms_port", "");

        return settings;
    }

    public String getMmscUrl() {
        return mmscUrl;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }

    public static MmsSettings getInstance(Context context) {
        return getInstanceForced(context, false);
    }

    public static MmsSettings getInstanceForced(Context context, boolean forceFlag) {

        if (instance == null || forceFlag) {
            instance = loadSettings(context);
        }

        return instance;
    }
}
