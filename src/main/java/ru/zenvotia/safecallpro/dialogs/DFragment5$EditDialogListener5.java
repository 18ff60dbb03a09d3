/*
 * Single-method callback that hands one String value to its implementer.
 */
package ru.zenvotia.safecallpro.dialogs;

public interface DFragment5$EditDialogListener5 {
        void onValueChanged(String values);
    }
