/*
 * Declares a listener interface whose default refresh method simply forwards to onResult.
 */
package ru.zenvotia.safecallpro;

public class ActivityCallbacks {

	public interface RefreshListener {
		public void onResult(String test);

		public default void refresh(String test) { onResult(test); }
	}
}
