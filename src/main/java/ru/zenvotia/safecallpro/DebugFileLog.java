package ru.zenvotia.safecallpro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.util.Log;

/**
 * The debug log file that the secret menu switches on with "debugtofile". After start(path,
 * priority, maxBytes) every line of at least that priority is appended to path as
 * "timestamp tag: msg"; when the file grows beyond maxBytes it is moved to path + ".old" and a new
 * one is begun. Before start and after stop nothing is written.
 */
public class DebugFileLog {
	private static String logPath;
	private static int minPriority;
	private static int maxBytes;

	public static synchronized void start(String path, int priority, int fileSizeLimit) {
		logPath = path;
		minPriority = priority;
		maxBytes = fileSizeLimit;
	}

	public static synchronized void stop() {
		logPath = null;
	}

	private static synchronized void println(int priority, String tag, String msg, Throwable tr) {
		if (logPath == null || priority < minPriority) return;
		File file = new File(logPath);
		if (file.length() > maxBytes) {
			File old = new File(logPath + ".old");
			old.delete();
			file.renameTo(old);
		}
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file, true));
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + tag + ": " + msg);
			if (tr != null) tr.printStackTrace(out);
		} catch (IOException e) {
			Log.e("DebugFileLog", "cannot write " + logPath, e);
		} finally {
			if (out != null) out.close();
		}
	}

	public static void debug(String tag, String msg) { println(Log.DEBUG, tag, msg, null); }

	public static void write(String tag, String msg) { println(Log.DEBUG, tag, msg, null); }

	public static void log(String tag, String msg) { println(Log.DEBUG, tag, msg, null); }

	public static void writeTrace(String tag, String msg) { println(Log.VERBOSE, tag, msg, null); }

	public static void info(String tag, String msg) { println(Log.INFO, tag, msg, null); }

	public static void error(String tag, String msg) { println(Log.ERROR, tag, msg, null); }

	public static void writeError(String tag, String msg) { println(Log.ERROR, tag, msg, null); }

	public static void logError(String tag, String msg, Exception e) { println(Log.ERROR, tag, msg, e); }
}
