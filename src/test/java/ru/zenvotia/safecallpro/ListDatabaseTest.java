package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListDatabaseTest {

    @Test
    public void storedEntryIsListedAndDeleted() {
        ListDatabase db = new ListDatabase(RuntimeEnvironment.getApplication()).open();
        long id = db.insertReminder("+15550001", "Spam", "3", "", "0", "1", "", "", "black", "0", "0", "0");
        Cursor c = db.getAllReminders();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("+15550001", c.getString(c.getColumnIndex("number")));
        c.close();
        db.deleteReminder(id);
        assertEquals(0, db.getAllReminders().getCount());
        db.close();
    }
}
