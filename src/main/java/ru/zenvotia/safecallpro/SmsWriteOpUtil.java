package ru.zenvotia.safecallpro;

import java.lang.reflect.Method;

import android.app.AppOpsManager;
import android.content.Context;

/**
 * The WRITE_SMS app-op (15) of this app, read and set through AppOpsManager's hidden checkOp and
 * setMode, so that a non-default SMS app may write into the SMS provider. Where reflection or the
 * permission fails, isWriteEnabled answers false and setWriteEnabled returns false.
 */
public class SmsWriteOpUtil {
    private static final int OP_WRITE_SMS = 15;

    public static boolean isWriteEnabled(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            Object mode = checkOp.invoke(appOps, OP_WRITE_SMS, context.getApplicationInfo().uid, context.getPackageName());
            return ((Integer) mode).intValue() == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean setWriteEnabled(Context context, boolean enabled) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method setMode = AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class);
            setMode.invoke(appOps, OP_WRITE_SMS, context.getApplicationInfo().uid, context.getPackageName(),
                    enabled ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
