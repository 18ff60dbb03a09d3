package ru.zenvotia.safecallpro.dialogs;

	/**
	 * interface for the activity that is notified after DFragmentCntxMenu changed the settings
	 */ 
	public interface DFragmentCntxMenu$EditDialogListenerCntx {
		/**
		 * Called after the context menu changed settings.
		 */
		void onEditFinishedCntx();
	}
