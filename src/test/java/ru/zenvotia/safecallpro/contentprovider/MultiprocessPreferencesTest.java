/*
 * Checks that MultiprocessMyPref1 writes to the MyPref1 shared preferences file and not to the
 * default store MultiprocessPreferences reads. The key holds spaces, brackets and a slash, so it
 * must pass through unchanged; after apply the value is read back through the wrapper and the
 * plain MyPref1 file, and must be absent from the default store.
 */
package ru.zenvotia.safecallpro.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void myPref1KeepsNumberKeysInItsOwnStore() {
        MultiprocessMyPref1.MultiprocessSharedMyPref1 prefs = MultiprocessMyPref1.getDefaultSharedPreferences(context);
        prefs.edit().putString("number_+7 (999) 1/2", "+7999|||Spam").apply();

        assertEquals("+7999|||Spam", prefs.getString("number_+7 (999) 1/2", null));
        assertEquals("+7999|||Spam", context.getSharedPreferences("MyPref1", Context.MODE_PRIVATE).getString("number_+7 (999) 1/2", null));
        assertNull(MultiprocessPreferences.getDefaultSharedPreferences(context).getString("number_+7 (999) 1/2", null));
    }
}
