package ru.zenvotia.safecallpro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import android.os.Build;

/**
 * Tells whether the device is rooted, which lets the app write and send SMS where it is not the
 * default SMS app: a test-keys build, an su binary in one of the usual places, or an su that
 * "which" finds.
 */
public class RootUtil {
	public static boolean isDeviceRooted() {
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) return true;
		String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		for (String path : paths) {
			if (new File(path).exists()) return true;
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			return in.readLine() != null;
		} catch (Throwable t) {
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}
}
