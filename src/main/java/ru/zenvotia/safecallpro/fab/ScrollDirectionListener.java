package ru.zenvotia.safecallpro.fab;

/**
 * Listener for scroll direction changes.
 */
public interface ScrollDirectionListener {

	/**
	 * Called when the scroll direction turns to downward.
	 */
	void onScrollDown();

	/**
	 * Called when the scroll direction turns to upward.
	 */
	void onScrollUp();
	
}
