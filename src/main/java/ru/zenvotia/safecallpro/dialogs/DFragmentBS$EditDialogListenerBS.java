package ru.zenvotia.safecallpro.dialogs;

	/**
	 * interface for the activity that is notified after DFragmentBS changed the settings
	 */ 
	public interface DFragmentBS$EditDialogListenerBS {
		/**
		 * Called after the action dialog changed settings.
		 */
		void onEditFinishedBS();
	}
