/*
 * A single no-argument callback, onDone, used to signal that work has completed.
 */
package ru.zenvotia.safecallpro;

public interface OnDoneListener {
    public void onDone();
}
