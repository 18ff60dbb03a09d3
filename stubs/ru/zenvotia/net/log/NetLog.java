/*
 * Stands in for the maker's ru.zenvotia.net.log.NetLog, which can't be had: the logger under
 * another name, com.klinker.android.logger.Log of com.klinkerapps:logger.
 */
package ru.zenvotia.net.log;

import com.klinker.android.logger.Log;

public class NetLog {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
