package ru.zenvotia.safecallpro.data;

import ru.zenvotia.safecallpro.RootUtil;

/**
 * Whether the app may send and write SMS without being the default SMS app: the same check as
 * RootUtil.isDeviceRooted.
 */
public class SmsPermissionChecker {
    public static boolean isGranted() {
        return RootUtil.isDeviceRooted();
    }
}
