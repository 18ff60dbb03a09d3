/*
 * Writes Android log lines under one fixed tag, each prefixed with the class, method and line
 * number of whoever called into this logger. Every message method except logException builds that
 * prefix by walking the current thread's stack trace. The short-named methods at the end only
 * forward to the three levelled methods.
 */
package ru.zenvotia.safecallpro;

import android.text.TextUtils;
import android.util.Log;

public class AppLog {
	private static String TAG = "Logger";

	private static String callerPrefix() {
		String myClassname = AppLog.class.getName();
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();

		// skip frames until this class is reached, then report the first caller outside it
		boolean firstExternalCallWasMade = false;
		int i = 0;
		while (i < stackTraces.length) {
			StackTraceElement traceElement = stackTraces[i];
			try {
				if (!firstExternalCallWasMade) {
					if (traceElement.getClassName().startsWith(myClassname))
						firstExternalCallWasMade = true;
				} else {
					if (!traceElement.getClassName().startsWith(myClassname)) {
						Class<?> cls = Class.forName(traceElement.getClassName());
						String callerClassName = getClassTag(cls);
						return "[" + callerClassName + ":" + traceElement.getMethodName() + ":"
								+ traceElement.getLineNumber() + "]: ";
					}
				}
			} catch (ClassNotFoundException e) {
			}
			++i;
		}
		return "[]: ";
	}

	/**
	 * Anonymous classes have an empty simple name, so it recurses to the enclosing class until a
	 * named one is found; a null class yields "".
	 */
	private static String getClassTag(Class<?> cls) {
		return cls != null ? !TextUtils.isEmpty(cls.getSimpleName()) ? cls.getSimpleName()
				: getClassTag(cls.getEnclosingClass()) : "";
	}

	public static void logDebug(String msg) {
		Log.d(TAG, callerPrefix() + msg);
	}

	public static void logInfo(String msg) {
		Log.i(TAG, callerPrefix() + msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, callerPrefix() + msg);
	}

	/**
	 * No caller prefix is added here; the throwable is passed to Log so its stack trace follows
	 * the message.
	 */
	public static void logException(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}

	public static void logVerbose(String msg) {
		Log.v(TAG, callerPrefix() + msg);
	}

	public static void debug(String msg) { logDebug(msg); }

	public static void d(String msg) { logDebug(msg); }

	public static void log(String msg) { logDebug(msg); }

	public static void info(String msg) { logInfo(msg); }

	public static void error(String msg) { logError(msg); }

	public static void e(String msg) { logError(msg); }
}
