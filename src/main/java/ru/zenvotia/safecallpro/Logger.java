/*
 * Prefixes Android log messages with the simple class name, method and line of the code that
 * called the logger, found by walking the current thread's stack trace. Every level method logs
 * under the single tag in tag. logException is the one method that skips the caller prefix and
 * instead hands the throwable to Log.e.
 */
package ru.zenvotia.safecallpro;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

	private static String tag = "Logger";
	
	/**
	 * Skips frames until the first one whose class name starts with Logger's, then returns the
	 * first later frame outside Logger. Nested calls such as e() to logError() therefore still
	 * report the real caller, e.g. "[MainActivity:onCreate:40]: ". A frame whose class cannot be
	 * loaded is skipped, and with no match the result is "[]: ".
	 */
	private static String callerPrefix() {
		String currentLoggerClassName = Logger.class.getName();
		// The stack trace is sorted and starts with the top of the stack, so our interesting part are the elements after the Logger calls
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		boolean isNow = false;
		for (int i = 0; i < stackTrace.length; i++) {
			StackTraceElement element = stackTrace[i];
			try {
				if (isNow) {
					if( !element.getClassName().startsWith(currentLoggerClassName)) {
						return "[" + classLabel(Class.forName(element.getClassName())) + ":" + element.getMethodName() + ":" + element.getLineNumber()  + "]: ";
					}
				} else if (element.getClassName().startsWith(currentLoggerClassName)) {
					// Once found the calls of Logger, start the evaluation
					isNow = true;
				}
			}
			catch(ClassNotFoundException e) {
			}
		}
		return "[]: ";
	}

	/**
	 * Anonymous classes have an empty simple name, so this climbs the enclosing classes until one
	 * has a name; a null class gives an empty label.
	 */
	private static String classLabel(Class<?> clazz) {
		if (clazz != null) {
			if (!TextUtils.isEmpty(clazz.getSimpleName())) {
				return clazz.getSimpleName();
			} else {
				return classLabel(clazz.getEnclosingClass());
			}
		}
		return "";
	}

	public static void logVerbose(String text) {
		Log.v(tag, callerPrefix() + text);
	}

	public static void logException(String text, Throwable error) {
		Log.e(tag, text , error);
	}

	public static void logError(String text) {
		Log.e(tag, callerPrefix() + text);
	}

	public static void logInfo(String text) {
		Log.i(tag, callerPrefix() + text);
	}

	public static void logDebug(String text) {
		Log.d(tag, callerPrefix() + text);
	}

	public static void error(String text) { logError(text); }

	public static void e(String text) { logError(text); }
}
