package ru.zenvotia.safecallpro.dialogs;

/**
 * public Interface to register call back
 * 
 */
public interface FileExploreDialog$FileExploreListener {
	/**
	 * Called with the path the user picked.
	 */
	public void onFileSelected(String path);
}
