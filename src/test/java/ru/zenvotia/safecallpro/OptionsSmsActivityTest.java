/*
 * Runs OptionsSmsActivity's backup and notification-sound settings against Robolectric's storage
 * and content providers. backup walks the export or import dialogs for one round, open prepares a
 * sound setting and builds the screen, and the tests check that an export followed by a wipe and
 * an import restores the SMS store, that a folder picked in the chooser is offered again on the
 * next export, and that the screen opens with no sound set.
 */
package ru.zenvotia.safecallpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import java.io.File;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.zenvotia.safecallpro.data.ProviderUris;

@RunWith(RobolectricTestRunner.class)
public class OptionsSmsActivityTest {

    /** Opens "export / import" on the options screen, takes item 0 (export) or 1 (import) and confirms the path. */
    private static void backup(OptionsSmsActivity options, int item, String path) {
        options.findViewById(R.id.rl_opteisms).performClick();
        // The first dialog is a list; picking an item brings up the path dialog, so the latest
        // dialog is fetched again before its field is filled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(path);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the export or import finish and post its toast before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options screen, on a device with a notification sound (which the screen names). */
    private static OptionsSmsActivity open() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "content://media/internal/audio/media/1");
        // Gives ShadowMediaPlayer a media description for any source, so a player the screen
        // builds for the sound URI can load it.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        return Robolectric.buildActivity(OptionsSmsActivity.class).setup().get();
    }

    @Test
    public void exportThenImportKeepsTheSmsStore() {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues sms = new ContentValues();
        sms.put("number", "+12025550101");
        sms.put("text", "hello");
        app.getContentResolver().insert(ProviderUris.SMS_URI, sms);
        // The storage folder is created first so the export has a directory to write into.
        Environment.getExternalStorageDirectory().mkdirs();
        OptionsSmsActivity options = open();

        backup(options, 0, Environment.getExternalStorageDirectory().getPath());
        app.getContentResolver().delete(ProviderUris.SMS_URI, null, null);
        // The import path is the export folder plus blacklist_smsbackup, the file name the export
        // is expected to have written there.
        backup(options, 1, Environment.getExternalStorageDirectory() + "/blacklist_smsbackup");

        assertEquals(app.getString(R.string.import_was_successful), ShadowToast.getTextOfLatestToast());
        Cursor c = app.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("hello", c.getString(c.getColumnIndex("text")));
        c.close();
    }

    @Test
    public void exportFolderAtTheStorageRootCanBeEnteredAndIsKeptForNextTime() throws Exception {
        File backups = new File(Environment.getExternalStorageDirectory(), "Backups");
        backups.mkdirs();
        // Reports external storage as mounted while the folder chooser runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OptionsSmsActivity options = open();
        options.findViewById(R.id.rl_opteisms).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // button1 in the path dialog opens the folder chooser; its first item is entered and then
        // confirmed with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second export opens the path dialog again, which must now be prefilled with the chosen
        // folder, compared in its canonical form.
        options.findViewById(R.id.rl_opteisms).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditText path = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1);
        assertEquals(backups.getCanonicalPath(), path.getText().toString());
    }

    @Test
    public void opensWithNoNotificationSoundSet() {
        // No notification sound is put into Settings here, so the ringtone field must stay empty
        // instead of naming a sound.
        OptionsSmsActivity options = Robolectric.buildActivity(OptionsSmsActivity.class).setup().get();
        assertEquals("", ((TextView) options.findViewById(R.id.ringtone_sms)).getText().toString());
    }
}
