package ru.zenvotia.safecallpro.dialogs;

	/**
	 * interface for the activity that is notified after DFragmentAdd changed the settings
	 */
	public interface DFragmentAdd$EditDialogListenerAdd {
		/**
		 * Called after the add dialog changed list settings.
		 */
		void onEditFinishedAdd();
	}
