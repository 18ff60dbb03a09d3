package ru.zenvotia.safecallpro.data;

import android.net.Uri;

/**
 * The URIs of the app's SMS store and journal, and two flags the list tabs share: smsFlag is set
 * when the blacklist tab is hidden, logFlag when the whitelist tab is; while set, that tab's closing
 * action mode skips the list refresh. The log and SMS tabs reset both.
 */
public class ProviderUris {
    public static final Uri SMS_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderSms/sms");
    public static final Uri LOG_URI = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderLog/logs");
    public static boolean smsFlag;
    public static boolean logFlag;
}
