/*
 * Declares one no-argument callback, onEditFinished, for signalling that an edit has finished.
 */
package ru.zenvotia.safecallpro.dialogs;

public interface DFragmentSCH$EditDialogListenerSCH {
    void onEditFinished();
}
