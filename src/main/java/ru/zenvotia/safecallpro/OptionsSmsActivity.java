/*
 * Settings screen for SMS notifications and SMS backup. onCreate loads the default multiprocess
 * preferences and sets each checkbox from its stored key, and each toggle writes back through one
 * shared editor with apply. Tapping the ringtone row hands off to AppActions, and onActivityResult
 * makes the returned URI the system default notification sound and shows its title. The
 * export/import row opens a two-item menu. Export writes the SMS database into a chosen folder as
 * a file named blacklist_smsbackup. Import first checks that the chosen file is a SQLite database
 * with the expected table and columns, then passes it to ProviderSms.importDatabase.
 */
package ru.zenvotia.safecallpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.Editor;
import ru.zenvotia.safecallpro.contentprovider.ProviderSms;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.dialog.FileChooser;
import ru.zenvotia.safecallpro.dialog.FileChooser.FileSelectedListener;
import ru.zenvotia.safecallpro.dialog.FolderChooser;
import ru.zenvotia.safecallpro.dialog.FolderChooser.FolderSelectedListener;
import ru.zenvotia.safecallpro.dialog.TemplSmsDialogFragment;

public class OptionsSmsActivity extends FragmentActivity {
    TextView titleView;
    Context context;
    /**
     * Opened once in onCreate; every checkbox and the export folder are read from and written to
     * these preferences.
     */
    MultiprocessSharedPreferences prefs;
    /**
     * One editor, created in onCreate and shared by every listener below; each put is followed at
     * once by apply, so no change waits for a later commit.
     */
    Editor prefsEditor;
    ImageButton backButton, backArrowButton;
    TextView ringtoneView;
    LinearLayout ringtoneLayout;
    /**
     * Default import file path, set each time the import dialog opens and replaced by the file
     * chooser's pick.
     */
    String importPath;
    /**
     * Folder shown in the export dialog, loaded from the choosedirsms preference when the dialog
     * opens and replaced when a folder is picked.
     */
    String exportPath = "";
    /**
     * Passed to FolderChooser: whether the export picker offers to create a new folder.
     */
    boolean dirsOnly = true;

    /**
     * Acts only on request code 999 with non-null data; other results are ignored after logging.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.d("DAA_ here requestCode="+requestCode);
        if (requestCode == 999 && data != null) {
            // A null picked URI is what the ringtone picker returns for the silent choice; nothing
            // is changed in that case.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            AppLog.d("DAA_ uri="+uri);
            if (uri != null) {
                try {
                    // Writing the default sound goes through system settings and can throw; any
                    // exception here, including a null Ringtone from getRingtone, is logged and
                    // shown as an error toast.
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                    String name = ringtone.getTitle(context);
                    ringtoneView.setText(name);
                } catch (Exception e) {
                    AppLog.e(e.getMessage());
                    // Showing the toast is wrapped again, so a failure while showing it is only
                    // logged.
                    try {
                        Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    } catch (Exception e1) {
                        AppLog.e(e1.getMessage());
                    }
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.AppTheme_Light);

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or each lookup returns null.
        setContentView(R.layout.optionssms_layout);

        // The application context serves preferences, ringtone titles and toasts; dialogs are
        // built on the activity itself because they need a window.
        context = getApplicationContext();
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);

        prefsEditor = prefs.edit();

        titleView = (TextView) findViewById(R.id.titleNew);
        titleView.setText(R.string.settings_sms);

        backArrowButton = (ImageButton) findViewById(R.id.backArrow);
        // The back arrow, the back button and the title bar all do the same two steps:
        // AppActions.onBack with this activity, then finish.
        backArrowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.onBack(OptionsSmsActivity.this);
                finish();
            }
        });
        backButton = (ImageButton) findViewById(R.id.backBtn);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.onBack(OptionsSmsActivity.this);
                finish();
            }
        });
        RelativeLayout titleRL = (RelativeLayout) findViewById(R.id.back);
        titleRL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.onBack(OptionsSmsActivity.this);
                finish();
            }
        });

        final CheckBox optnotifmess = (CheckBox) findViewById(R.id.optnotifmess);
        // The optnotifmess key defaults to false when unset, so the box starts unchecked on a
        // fresh install.
        if (prefs.getBoolean("optnotifmess", false)) optnotifmess.setChecked(true);
        else optnotifmess.setChecked(false);
        optnotifmess.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener reads the captured checkbox rather than the isChecked argument;
                // both hold the new state when the callback fires.
                if (optnotifmess.isChecked()) {
                    prefsEditor.putBoolean("optnotifmess", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotifmess", false);
                    prefsEditor.apply();
                }
            }

        });

        final CheckBox optnotifmessout = (CheckBox) findViewById(R.id.optnotifmess_out);
        // optnotifmess_out also defaults to false when unset.
        if (prefs.getBoolean("optnotifmess_out", false)) optnotifmessout.setChecked(true);
        else optnotifmessout.setChecked(false);
        optnotifmessout.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optnotifmessout.isChecked()) {
                    prefsEditor.putBoolean("optnotifmess_out", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotifmess_out", false);
                    prefsEditor.apply();
                }
            }

        });

        // Reads the system-wide default notification sound, not an app-specific value;
        // onActivityResult writes the same setting back.
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

        // getRingtone can return null for a missing or unreadable URI. The title is then left
        // empty.
        Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
        String name = ringtone != null ? ringtone.getTitle(context) : "";

        ringtoneView = (TextView) findViewById(R.id.ringtone_sms);
        ringtoneView.setText(name);

        ringtoneLayout = (LinearLayout) findViewById(R.id.ringtone_sms_ll);
        // Tapping the row only calls AppActions.pickSmsRingtone with this activity; the view is
        // updated later, in onActivityResult.
        ringtoneLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppActions.pickSmsRingtone(OptionsSmsActivity.this);
            }
        });

        final CheckBox optnotifvibr = (CheckBox) findViewById(R.id.optnotifvibr);
        // optnotifvibr, optnotiflight and optnotifsent default to true when unset, while
        // optnotifdeliv below defaults to false.
        if (prefs.getBoolean("optnotifvibr", true)) optnotifvibr.setChecked(true);
        else optnotifvibr.setChecked(false);
        optnotifvibr.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optnotifvibr.isChecked()) {
                    prefsEditor.putBoolean("optnotifvibr", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotifvibr", false);
                    prefsEditor.apply();
                }
            }
        });

        final CheckBox optnotiflight = (CheckBox) findViewById(R.id.optnotiflight);
        if (prefs.getBoolean("optnotiflight", true)) optnotiflight.setChecked(true);
        else optnotiflight.setChecked(false);
        optnotiflight.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optnotiflight.isChecked()) {
                    prefsEditor.putBoolean("optnotiflight", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotiflight", false);
                    prefsEditor.apply();
                }
            }
        });

        final CheckBox optnotifsent = (CheckBox) findViewById(R.id.optnotifsent);
        if (prefs.getBoolean("optnotifsent", true)) optnotifsent.setChecked(true);
        else optnotifsent.setChecked(false);

        optnotifsent.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optnotifsent.isChecked()) {
                    prefsEditor.putBoolean("optnotifsent", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotifsent", false);
                    prefsEditor.apply();
                }
            }

        });

        final CheckBox optnotifdeliv = (CheckBox) findViewById(R.id.optnotifdeliv);
        if (prefs.getBoolean("optnotifdeliv", false)) optnotifdeliv.setChecked(true);
        else optnotifdeliv.setChecked(false);

        optnotifdeliv.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (optnotifdeliv.isChecked()) {
                    prefsEditor.putBoolean("optnotifdeliv", true);
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("optnotifdeliv", false);
                    prefsEditor.apply();
                }
            }

        });

        // Opens the SMS template dialog as a fragment tagged templssmsdialog. It is not
        // cancelable, so the back key and taps outside it do not close it.
        final LinearLayout optionStatus = (LinearLayout) findViewById(R.id.optnotiftmplsms);
        optionStatus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTemplatesDialog();

            }

            private void showTemplatesDialog() {
                TemplSmsDialogFragment newFragment = TemplSmsDialogFragment.newInstance();
                newFragment.setCancelable(false);
                newFragment.show(getSupportFragmentManager(), "templssmsdialog");

            }
        });

        final LinearLayout optcopysms = (LinearLayout) findViewById(R.id.rl_optcopysms);
        // Copying is delegated to AppActions with this activity, here and in the row below.
        optcopysms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppActions.copySms(OptionsSmsActivity.this);

            }

        });

        final LinearLayout optcopysmsfrom = (LinearLayout) findViewById(R.id.rl_optcopysms_from);
        optcopysmsfrom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppActions.copySmsFrom(OptionsSmsActivity.this);

            }

        });

        final LinearLayout optlsms = (LinearLayout) findViewById(R.id.rl_opteisms);
        optlsms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // showOptions receives the application context, which it uses only for string
                // lookups and toasts.
                showOptions(context);
            }

            private void showOptions(final Context context) {
                // The dialog is wrapped in the platform dark theme regardless of the activity's
                // light theme.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(OptionsSmsActivity.this, android.R.style.Theme_Black));
                builder.setTitle(R.string.opt_exp_sms);
                // Item order matters: the click handler treats index 0 as export and index 1 as
                // import.
                String[] items = {context.getResources().getString(R.string.exp_all_sms), context.getResources().getString(R.string.imp_all_sms)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        if (n == 0) {
                            showExportDialog();
                        }
                        if (n == 1) {
                            showImportDialog();
                        }
                    }

                    private void showImportDialog() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(OptionsSmsActivity.this, android.R.style.Theme_Black));
                        // The view is inflated with no parent because the dialog, not a layout,
                        // becomes its container.
                        LayoutInflater inflate = getLayoutInflater();
                        View v = inflate.inflate(R.layout.path_layout, null);
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                        dialog.setView(v);
                        final TextView title = (TextView) v.findViewById(R.id.textView1);
                        // Not cancelable, so only Cancel or OK closes the import dialog.
                        dialog.setCancelable(false);
                        dialog.setTitle(getResources().getString(R.string.bl_import));
                        title.setText(getResources().getString(R.string.import_path));
                        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension
                        // returning a size already in pixels.
                        title.setTextSize(0, getResources().getDimension(R.dimen.very_big));
                        final EditText pathField = (EditText) v.findViewById(R.id.editText1);

                        // The default is a file named blacklist_smsbackup in the external storage
                        // root, which is the same name that export adds to its chosen folder.
                        importPath = Environment.getExternalStorageDirectory().toString() + "/blacklist_smsbackup";

                        pathField.setText(importPath);
                        pathField.setSelection(pathField.length());
                        final Button button = (Button) v.findViewById(R.id.button1);
                        button.setText(R.string.browse);

                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The picked file replaces both importPath and the field text, and
                                // the cursor is put at the end of the path.
                                new FileChooser(OptionsSmsActivity.this,
                                        new FileSelectedListener() {

                                            @Override
                                            public void onFileSelected(String path) {
                                                importPath = path;
                                                pathField.setText(path);
                                                pathField.setSelection(pathField.length());
                                            }
                                        });
                            }
                        });

                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Opens the file read-only and accepts it only if the file is a SQLite
                            // database with a reminders_sms table that has every column in
                            // ProviderSms.columns. Example: a database missing one of those
                            // columns makes getColumnIndexOrThrow throw IllegalArgumentException,
                            // so the result is false. A file that is not a database fails in
                            // openDatabase with SQLiteException, which also gives false.
                            protected boolean checkDbIsValid(String dbPath) {
                                SQLiteDatabase tempDb = null;
                                Cursor cursor = null;
                                try {
                                    tempDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                                    AppLog.d("dbPath = " + dbPath);
                                    // Only the cursor's column names are checked; no row is ever
                                    // read.
                                    cursor = tempDb.query(true, "reminders_sms", null, null, null, null, null, null, null);

                                    String[] requiredFields = ProviderSms.columns;

                                    for (String column : requiredFields) {
                                        cursor.getColumnIndexOrThrow(column);
                                    }
                                    // The database and cursor are closed in the finally block. On
                                    // any exception the method returns false.
                                    return true;
                                } catch (IllegalArgumentException ex) {
                                    AppLog.d("Database valid but not the right type:" + ex.getMessage());
                                    ex.printStackTrace();
                                } catch (SQLiteException ex) {
                                    AppLog.d("Database file is invalid:" + ex.getMessage());
                                    ex.printStackTrace();
                                } catch (Exception ex) {
                                    AppLog.d("checkDbIsValid encountered an exception:" + ex.getMessage());
                                    ex.printStackTrace();
                                } finally {
                                    // The cursor is closed before the database that owns it; this
                                    // runs on success and on every caught failure.
                                    if (cursor != null) cursor.close();
                                    if (tempDb != null) tempDb.close();
                                }
                                return false;
                            }

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The path is read from the field when OK is pressed, so a typed
                                // path and a chooser pick are handled the same way.
                                String path = pathField.getText().toString();
                                File file = new File(path);
                                try {
                                    // A missing file gets its own message naming the path, and
                                    // only an existing file goes on to validation.
                                    if (file.exists()) {
                                        if (checkDbIsValid(pathField.getText().toString())) {
                                            // Runs only after validation succeeds; an IOException
                                            // from the import is reported as an import error
                                            // toast.
                                            ProviderSms.importDatabase(pathField.getText().toString());
                                            Toast.makeText(context, R.string.import_was_successful, Toast.LENGTH_LONG).show();
                                            AppLog.d("imported db file is valid");
                                        } else {
                                            Toast.makeText(context, R.string.file_not_correct, Toast.LENGTH_LONG).show();
                                            AppLog.d("imported db file is not valid");
                                        }
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.import_error) + ":\n" + getResources().getString(R.string.file2) + " " + file + " " + getResources().getString(R.string.does_not_exist), Toast.LENGTH_LONG).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, R.string.import_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        // The dialog is created and shown here; any earlier builder step only
                        // configures it.
                        AlertDialog alertDlg = dialog.create();
                        alertDlg.show();
                    }

                    private void showExportDialog() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(OptionsSmsActivity.this, android.R.style.Theme_Black));
                        LayoutInflater inflate = getLayoutInflater();
                        View v = inflate.inflate(R.layout.path_layout, null);
                        v.setBackgroundColor(getResources().getColor(R.color.white));
                        dialog.setView(v);
                        final TextView title = (TextView) v.findViewById(R.id.textView1);
                        dialog.setCancelable(false);
                        dialog.setTitle(getResources().getString(R.string.bl_export));
                        title.setText(getResources().getString(R.string.export_path));
                        title.setTextSize(0, getResources().getDimension(R.dimen.very_big));
                        final EditText pathField = (EditText) v.findViewById(R.id.editText1);

                        // The starting folder is the one last picked with the folder chooser below.
                        exportPath = prefs.getString("choosedirsms", Environment.getExternalStorageDirectory().toString());

                        pathField.setText(exportPath);
                        pathField.setSelection(pathField.length());
                        final Button button = (Button) v.findViewById(R.id.button1);
                        button.setText(R.string.browse);

                        button.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Browsing requires mounted external storage. Otherwise the error
                                // is logged and a toast is shown, and the user can still type a
                                // path.
                                Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                                if (isSDPresent) {
                                    FolderChooser folder = new FolderChooser(OptionsSmsActivity.this,
                                            new FolderSelectedListener() {

                                                @Override
                                                public void onFolderSelected(String pathFolder) {
                                                    exportPath = pathFolder;
                                                    pathField.setText(pathFolder);
                                                    pathField.setSelection(pathField.length());
                                                    // Saving the folder under choosedirsms makes it the
                                                    // starting folder the next time the export dialog
                                                    // opens.
                                                    prefsEditor.putString("choosedirsms", pathFolder);
                                                    prefsEditor.apply();
                                                }
                                            });
                                    folder.setCanCreateFolder(dirsOnly);
                                    // The chooser opens at whatever path is currently in the
                                    // field, including a path typed by hand.
                                    folder.show(pathField.getText().toString());
                                } else {
                                    AppLog.e("SD card is not available");
                                    Toast.makeText(context, R.string.no_sd, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The backup is always a file named blacklist_smsbackup inside the
                                // given folder. Example: a field value of /sdcard/Backup gives
                                // /sdcard/Backup/blacklist_smsbackup.
                                String path = pathField.getText().toString() + "/blacklist_smsbackup";
                                File file = new File(pathField.getText().toString());
                                try {
                                    // isDirectory is false both for a missing path and for a plain
                                    // file, and in both cases the folder-does-not-exist message is
                                    // shown.
                                    if (file.isDirectory()) {
                                        ProviderSms.exportDatabase(path);
                                        Toast.makeText(context, getResources().getString(R.string.sms_were_exported) + " " + path, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, getResources().getString(R.string.export_error) + ":\n" + getResources().getString(R.string.folder2) + " " + file + " " + getResources().getString(R.string.does_not_exist), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, getResources().getString(R.string.export_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        AlertDialog alertDlg = dialog.create();
                        alertDlg.show();
                    }
                });
                // Cancel only closes the menu; picking an item also closes it before the chosen
                // dialog opens.
                builder.setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }
}
