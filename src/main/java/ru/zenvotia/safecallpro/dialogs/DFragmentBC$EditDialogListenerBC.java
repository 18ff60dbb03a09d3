package ru.zenvotia.safecallpro.dialogs;

	/**
	 * interface for the activity that is notified after DFragmentBC changed the settings
	 */ 
	public interface DFragmentBC$EditDialogListenerBC {
		/**
		 * Called after the action dialog changed settings.
		 */
		void onEditFinishedBC();
	}
