/*
 * Lazily builds one process-wide record of device identifiers and SIM readiness for up to two
 * slots. The first getInstance call starts from the single-slot TelephonyManager values. It then
 * tries slot-indexed methods found by reflection, first the "Gemini"-named ones and then
 * "getDeviceId"/"getSimState" taking an int. Later calls return the cached values without querying
 * again, and the getters only read them.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class PhoneIdentity {
	private String imei, imei2;
	private boolean sim1Ready, sim2Ready;

	/**
	 * Set by the first getInstance call and never reset, so later calls ignore their context and
	 * report the values captured at that moment.
	 */
	private static PhoneIdentity instance;

	private PhoneIdentity() {
	}

	/**
	 * Finds a public method of this name taking one int on the runtime TelephonyManager class and
	 * calls it for the slot. A null result stays null; any other result becomes its toString. Any
	 * failure, including an exception thrown inside the method, becomes a ReflectionException
	 * carrying the method name.
	 */
	private static String invokeStringMethod(Context context, String methodName, int slotId) throws ReflectionException {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = Class.forName(telephonyManager.getClass().getName()).getMethod(methodName, int.class);
			Object value = method.invoke(telephonyManager, slotId);
			return (value != null) ? value.toString() : null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}
	}

	private static boolean invokeSimStateCheck(Context context, String methodName, int slotId) throws ReflectionException {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			Method method = Class.forName(telephonyManager.getClass().getName()).getMethod(methodName, int.class);
			Object value = method.invoke(telephonyManager, slotId);
			// The result's text must parse as an int. Null yields false, and non-numeric text
			// makes parseInt throw, which the catch turns into ReflectionException.
			return value != null && Integer.parseInt(value.toString()) == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}
	}

	public static PhoneIdentity getInstance(Context context) {
		if (instance == null) {
			instance = new PhoneIdentity();

			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// The single-slot values are only defaults that a successful reflective call
			// overwrites. If the slot-0 call succeeds but slot 1 throws, imei already holds the
			// slot-0 result before the fallback pair runs.
			instance.imei = telephonyManager.getDeviceId();
			// Null here is what hasImei2 reports as no second identifier; a reflective call that
			// returns null also leaves it null.
			instance.imei2 = null;

			try {
				instance.imei = invokeStringMethod(context, "getDeviceIdGemini", 0);
				instance.imei2 = invokeStringMethod(context, "getDeviceIdGemini", 1);
			} catch (ReflectionException e) {
				e.printStackTrace();
				// Fall back to the slot-indexed getDeviceId method
				try {
					instance.imei = invokeStringMethod(context, "getDeviceId", 0);
					instance.imei2 = invokeStringMethod(context, "getDeviceId", 1);
				} catch (ReflectionException e2) {
					e2.printStackTrace();
				}
			}

			// Uses the same two-stage fallback as the identifiers; sim2Ready stays false unless a
			// slot-1 check succeeds and reports SIM_STATE_READY.
			instance.sim1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
			instance.sim2Ready = false;

			try {
				instance.sim1Ready = invokeSimStateCheck(context, "getSimStateGemini", 0);
				instance.sim2Ready = invokeSimStateCheck(context, "getSimStateGemini", 1);
			} catch (ReflectionException e) {
				e.printStackTrace();
				// Fall back to the slot-indexed getSimState method
				try {
					instance.sim1Ready = invokeSimStateCheck(context, "getSimState", 0);
					instance.sim2Ready = invokeSimStateCheck(context, "getSimState", 1);
				} catch (ReflectionException e2) {
					e2.printStackTrace();
				}
			}

		}
		return instance;
	}

	public String getImei() {
		return imei;
	}

	public String getImei2() {
		return imei2;
	}

	public boolean isSim1Ready() {
		return sim1Ready;
	}

	public boolean isSim2Ready() {
		return sim2Ready;
	}

	/**
	 * True only when a reflective slot-1 call returned a non-null value.
	 */
	public boolean hasImei2() {
		return imei2 != null;
	}

	/**
	 * Checked exception used only inside this class to trigger the next fallback stage.
	 */
	private static class ReflectionException extends Exception {
		public ReflectionException(String message) {
			super(message);
		}
	}
}
