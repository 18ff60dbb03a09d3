/*
 * Declares one no-argument callback method, onEditDone, that returns nothing.
 */
package ru.zenvotia.safecallpro.fragments;

public interface Blacklist$EditDialogListenerBl {
    void onEditDone();
}
