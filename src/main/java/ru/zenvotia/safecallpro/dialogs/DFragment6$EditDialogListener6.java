/*
 * Callback contract with one method that receives a single String value.
 */
package ru.zenvotia.safecallpro.dialogs;

public interface DFragment6$EditDialogListener6 {
        void onValueChanged(String values);
    }
