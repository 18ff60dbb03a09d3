/*
 * Shows the stored log of blocked calls and messages as a searchable, multi-select list and offers
 * actions on it. A CursorLoader on the log provider URI only signals changes: each result calls
 * onLogsLoaded, which saves the scroll position and starts LoadLogsTask. That task reads the
 * provider and contacts off the main thread into static parallel lists, then builds CallLogEntry
 * rows and a fresh LogAdapter. Row taps open an options dialog, long-press selection deletes
 * through DeleteLogsTask, and a spinner headed by a hint row runs search, clear, journal toggle
 * and export. Every index-based lookup assumes the static lists stay aligned.
 */
package ru.zenvotia.safecallpro.blacklist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.DebugFileLog;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.SendSmsActivity;
import ru.zenvotia.safecallpro.adapters.LogAdapter;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.model.CallLogEntry;
import ru.zenvotia.safecallpro.ui.SearchEditText;

/**
 * Fragment hosting the log list. Almost all list state is static, so it is shared by every
 * instance of this fragment and lives as long as the process.
 */
public class CallLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // region ==================== Fields ====================

    private static int loaderId = 1;
    /**
     * Read once per instance and used only to pick between the old and new background setter for
     * the search field.
     */
    int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Parallel lists filled by LoadLogsTask: index i of displayNames, phoneNumbers, messageTexts,
     * dateTexts, logIds and logTypes all describe the same row. displayNames starts as the number
     * and is replaced by a contact name when one matches.
     */
    private static ArrayList<String> displayNames = new ArrayList<>();
    private static ArrayList<String> phoneNumbers = new ArrayList<>();
    private static ArrayList<String> messageTexts = new ArrayList<>();
    private static ArrayList<String> dateTexts = new ArrayList<>();
    /**
     * Provider row ids kept as strings; they are parsed back to numbers for delete URIs and for
     * selectedLogId.
     */
    private static ArrayList<String> logIds = new ArrayList<>();
    private static ArrayList<String> logTypes = new ArrayList<>();

    /**
     * Held in a static field so the finally block in LoadLogsTask can close it whichever way the
     * loop exits.
     */
    static Cursor logCursor = null;
    private static ArrayList<String> spareNames = new ArrayList<String>();
    private static ArrayList<String> spareNumbers = new ArrayList<String>();
    static Cursor contactsCursor;

    /**
     * Plain per-app preferences, read for the "debugtofile" switch and written for the "exit" flag
     * before another app is started.
     */
    SharedPreferences mainPrefs;
    /**
     * Cross-process preferences that hold the "calljournal"/"smsjournal" switches and the
     * notification ids cancelled on start.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    MultiprocessPreferences.Editor prefsEditor;

    /**
     * Selection captured in onListItemClick and read later by the options dialog's delete, call
     * and SMS handlers.
     */
    private int selectedLogId;
    private String selectedNumber;
    private String selectedDisplayName;

    /**
     * Collection URI of the log provider. It is queried for the list and the export, observed by
     * the loader, and has a row id appended for single deletes.
     */
    static Uri logUri = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderLog/logs");

    /**
     * Mirrors the journal switches in the UI. showJournalWarning sets it false and
     * hideJournalWarning sets it true, and setupFilterSpinner uses it to choose the toggle label.
     */
    boolean logEnabled = true;
    /**
     * Error flag shared between exportLog, which resets it, and appendToLogFile, which sets it on
     * any IO failure.
     */
    boolean appendFailed;

    private Spinner actionSpinner;
    private ProgressBar progressBar;
    TextView emptyTextView;
    View emptyBackground;
    ImageButton aboutButton;
    /**
     * Live contextual action mode, recorded in onCreateActionMode so that spinner actions and
     * visibility changes can close it.
     */
    ActionMode actionMode;
    private ImageButton searchBackButton;


    /**
     * Scroll state saved before a reload and applied once after the new adapter is attached. The
     * flag makes a restore happen only after a matching save.
     */
    static boolean needRestorePosition;
    static int savedFirstPosition;
    static int savedTopOffset;

    RelativeLayout rootLayout;

    TextView journalWarningText;
    RelativeLayout journalWarningLayout;

    String disableLogLabel;

    ArrayAdapter<String> spinnerAdapter;
    ArrayList<String> spinnerItems;

    SearchEditText searchField;

    Handler handler;

    /**
     * The adapter shown by the list is replaced on every load. Listeners therefore re-read it from
     * the ListView instead of trusting this field alone.
     */
    static ListView logListView;
    static LogAdapter logAdapter;
    /**
     * The list backing the current adapter. allEntries is a snapshot of every loaded row, in the
     * same order as the parallel lists, and is used to map filtered positions back.
     */
    static List<CallLogEntry> logEntries;
    static ArrayList<CallLogEntry> allEntries = new ArrayList<>();

    // endregion

    // region ==================== Private helper classes ====================

    class LoadLogsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held for its application context, system services and content resolver during the
         * background work.
         */
        FragmentActivity activity;

        public LoadLogsTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            if (emptyTextView != null)
                emptyTextView.setVisibility(View.GONE);
            if (emptyBackground != null)
                emptyBackground.setVisibility(View.GONE);

            // Empties the adapter and every shared list so the background pass starts with
            // index-aligned, empty lists.
            logAdapter.clear();
            progressBar.setVisibility(View.VISIBLE);

            displayNames.clear();
            phoneNumbers.clear();
            spareNumbers.clear();
            spareNames.clear();
            messageTexts.clear();
            dateTexts.clear();
            logIds.clear();
            logTypes.clear();
            logEntries.clear();
            allEntries.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("DDF_ doInBackground");
            try {
                // Sorting by date_time descending puts the newest entries at index 0 of every
                // parallel list.
                logCursor = activity.getApplicationContext().getContentResolver().query(logUri, null, null, null, "date_time desc");
                if (logCursor != null) {
                    logCursor.moveToFirst();
                    if (logCursor.moveToFirst()) {
                        do {

                            String id = logCursor.getString(logCursor.getColumnIndex("_id"));
                            String number = logCursor.getString(logCursor.getColumnIndex("number"));
                            String txt = logCursor.getString(logCursor.getColumnIndex("text"));
                            String date = logCursor.getString(logCursor.getColumnIndex("date_time"));
                            String type = logCursor.getString(logCursor.getColumnIndex("type"));

                            // The raw number is recorded first, with the number itself as its
                            // display name.
                            phoneNumbers.add(number);
                            displayNames.add(number);
                            messageTexts.add(txt);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                            // date_time is stored as epoch milliseconds in text form; a
                            // non-numeric value throws and ends the log pass through the outer
                            // catch.
                            dateTexts.add(sdf.format(Long.parseLong(date)));
                            logIds.add(id);
                            logTypes.add(type);

                            TelephonyManager tm = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
                            // The SIM country ISO code is the default region for parsing numbers
                            // that have no '+' prefix.
                            String countryCodeValue = tm.getSimCountryIso().toUpperCase(Locale.getDefault());

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                            Phonenumber.PhoneNumber phoneNumberProto = null;
                            try {
                                // Numbers containing '*' or '#' (service codes) are not parsed and
                                // keep their raw form.
                                if (!number.contains("*") && !number.contains("#"))
                                    phoneNumberProto = phoneUtil.parse(number, countryCodeValue);
                            } catch (NumberParseException e) {
                                AppLog.error(e.getMessage());
                            }
                            boolean isValid = false;
                            if (phoneNumberProto != null) {
                                isValid = phoneUtil.isValidNumber(phoneNumberProto);
                            }
                            // A valid number is rewritten in E.164 form; for example, a number
                            // written without its country prefix gains '+' and the SIM country's
                            // calling code.
                            if (isValid) number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

                            // The normalized form is appended as a second row only when it differs
                            // from every number already listed and is not blank. When
                            // normalization leaves the number unchanged, contains() finds the raw
                            // row just added and nothing more is added.
                            if (!phoneNumbers.contains(number) && !number.trim().equalsIgnoreCase("")) {
                                phoneNumbers.add(number);
                                displayNames.add(number);
                                messageTexts.add(txt);
                                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                                dateTexts.add(sdf.format(Long.parseLong(date)));
                                logIds.add(id);
                                logTypes.add(type);
                            }

                        } while (logCursor.moveToNext());
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Closes the log cursor whether the loop finished or threw.
                try {
                    if (logCursor != null && !logCursor.isClosed()) {
                        logCursor.close();
                    }
                } catch (Exception ignored) {
                }
            }

            // Only the id, number and display name columns are needed from the contacts provider.
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };

            try {
                contactsCursor = activity.getApplicationContext().getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
                if (contactsCursor != null) {
                    contactsCursor.moveToFirst();
                    if (contactsCursor.moveToFirst()) {
                        do {

                            String number = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            TelephonyManager tm = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
                            String countryCodeValue = tm.getSimCountryIso().toUpperCase(Locale.getDefault());

                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                            Phonenumber.PhoneNumber phoneNumberProto = null;
                            try {
                                if (!number.contains("*") && !number.contains("#"))
                                    phoneNumberProto = phoneUtil.parse(number, countryCodeValue);
                            } catch (NumberParseException e) {
                                AppLog.error(e.getMessage());
                            }
                            boolean isValid = false;
                            if (phoneNumberProto != null) {
                                isValid = phoneUtil.isValidNumber(phoneNumberProto);
                            }
                            // Contact numbers are normalized the same way as log numbers so that
                            // both forms compare equal.
                            if (isValid) number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

                            // Every display name still equal to this number, ignoring case, is
                            // replaced by the contact name. All matching rows are updated, so
                            // repeated entries from one caller all show the name.
                            if (displayNames.contains(number)) {
                                for (int i = 0; i < displayNames.size(); i++) {
                                    if (displayNames.get(i).equalsIgnoreCase(number)) {
                                        displayNames.set(i, name);
                                    }
                                }
                            }
                        } while (contactsCursor.moveToNext());
                    }
                    contactsCursor.close();
                } else {
                    System.out.println("Cursor is NULL");
                }
            } catch (Exception ignored) {
            } finally {
                if (contactsCursor != null && !contactsCursor.isClosed()) {
                    contactsCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    CallLogEntry entry = new CallLogEntry(displayNames.get(i), phoneNumbers.get(i), dateTexts.get(i), messageTexts.get(i), logTypes.get(i));
                    logEntries.add(entry);
                }
                // allEntries keeps an unfiltered copy so positions in a filtered view can later be
                // mapped back to list indexes.
                allEntries.addAll(logEntries);
                // A new adapter replaces the static one. The multi-choice listener and search
                // watcher pick it up through the static field or getListView().getAdapter().
                logAdapter = new LogAdapter(activity.getApplicationContext(), R.layout.log_row, logEntries);
                logListView.setAdapter(logAdapter);
                logAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);

                updateEmptyState();
            } catch (Exception e) {
                // Any failure while publishing is reported as a long toast built from the
                // exception's cause.
                Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
            }

            // Runs after the new adapter is attached, so the saved position refers to the reloaded
            // rows.
            restoreScrollPosition();
        }
    }

    /**
     * Deletes the rows checked in the action mode, one provider delete each, behind a modal
     * progress dialog.
     */
    class DeleteLogsTask extends AsyncTask<Void, Void, Void> {

        FragmentActivity activity;
        ProgressDialog progressDialog;
        /**
         * Checked flags keyed by index into the full list, since onItemCheckedStateChanged maps
         * positions back through allEntries before toggling.
         */
        SparseBooleanArray selectedPositions;

        public DeleteLogsTask(FragmentActivity activity, SparseBooleanArray selectedPositions) {
            this.activity = activity;
            this.selectedPositions = selectedPositions;
            // The dialog is built here, on the thread that creates the task, and only shown in
            // onPreExecute.
            progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot return to the list while deletes are still
            // running.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Walks the sparse array from its highest key down. Only keys whose value is true
                // are deleted; for keys {2: true, 5: false} only the row with logIds.get(2) is
                // removed.
                for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                    if (selectedPositions.valueAt(i)) {
                        // The checked index is turned into the provider id, for example logIds
                        // "17" gives a delete URI ending in /17.
                        Long lId = Long.parseLong(logIds.get(selectedPositions.keyAt(i)));
                        Uri deleteUri = ContentUris.withAppendedId(logUri, lId);
                        getActivity().getContentResolver().delete(deleteUri, null, null);
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AppLog.debug("DDF_ onPostExecute");
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (actionMode != null)
                actionMode.finish();
        }
    }

    /**
     * Wraps a spinner adapter and puts a non-selectable hint row at position 0, shifting every
     * wrapped item down by one. Example: 4 wrapped items give getCount 5, and spinner position 3
     * maps to wrapped item 2.
     */
    public class HintSpinnerAdapter implements ListAdapter, SpinnerAdapter {

        protected SpinnerAdapter wrappedAdapter;
        protected LayoutInflater inflater;
        protected int hintLayoutRes;
        protected int dropDownLayoutRes;
        protected Context context;

        public HintSpinnerAdapter(SpinnerAdapter wrappedAdapter, int hintLayoutRes, Context context) {
            // This constructor sets no drop-down hint layout, so the hint row in the open list is
            // an empty View.
            this(wrappedAdapter, hintLayoutRes, -1, context);
        }

        public HintSpinnerAdapter(SpinnerAdapter wrappedAdapter, int hintLayoutRes, int dropDownLayoutRes, Context context) {
            this.wrappedAdapter = wrappedAdapter;
            this.context = context;
            this.hintLayoutRes = hintLayoutRes;
            this.dropDownLayoutRes = dropDownLayoutRes;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            return inflateHintView(parent);
        }

        protected View inflateHintView(ViewGroup parent) {
            return inflater.inflate(hintLayoutRes, parent, false);
        }

        protected View inflateDropDownHint(ViewGroup parent) {
            return inflater.inflate(dropDownLayoutRes, parent, false);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            wrappedAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because position 0, the hint, is disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the hint row at 0 is disabled; every shifted item can be chosen.
            return position != 0;
        }

        @Override
        public int getCount() {
            int count = wrappedAdapter.getCount();
            // An empty wrapped adapter yields 0 rows, hint included, so an empty list shows no
            // lone hint row.
            return count == 0 ? 0 : count + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 has no item; other positions read the wrapped item one index lower.
            return position == 0 ? null : wrappedAdapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The hint row reports id -1 (0 - 1); other rows pass on the wrapped id one index
            // lower.
            return position >= 1 ? wrappedAdapter.getItemId(position - 1) : position - 1;
        }

        @Override
        public boolean hasStableIds() {
            return wrappedAdapter.hasStableIds();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // At position 0 this returns a blank View when no drop-down hint layout was given
            // (-1), otherwise the inflated hint; other positions come from the wrapped adapter
            // with no view reuse.
            return position == 0 ? dropDownLayoutRes == -1 ? new View(context) : inflateDropDownHint(parent) : wrappedAdapter.getDropDownView(position - 1, null, parent);
        }

        @Override
        public boolean isEmpty() {
            return wrappedAdapter.isEmpty();
        }
    }

    // endregion

    // region ==================== TextWatchers ====================

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // A non-empty field shows a cross on the right edge; an empty field shows the search
            // icon on the left.
            if (s.toString().length() > 0)
                searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cross, 0);
            else
                searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0, 0, 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is lowercased with the default locale before being passed to
            // LogAdapter.filter. Setting the field to "" elsewhere therefore also resets the
            // filter.
            String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
            CallLogFragment.logAdapter.filter(text);
            CallLogFragment.logAdapter.notifyDataSetChanged();
        }
    };

    // endregion

    // region ==================== Multi-choice ActionBar ====================

    AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int size = getListView().getCheckedItemCount();
            // Title is the checked count followed by the localized "selected" label, for example
            // "3 selected".
            mode.setTitle(size + " " + getResources().getString(R.string.selected));
            // Map the filtered position back to the full list
            if (!allEntries.equals(logEntries)) {
                position = allEntries.indexOf(logEntries.get(position));
            }
            // Re-reads the adapter from the list because LoadLogsTask may have installed a new
            // one.
            CallLogFragment.logAdapter = (LogAdapter) getListView().getAdapter();
            CallLogFragment.logAdapter.toggleSelection(position);

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.longmenu, menu);
            actionMode = mode;
            // The select-all and unselect-all entries of the shared menu are hidden in this
            // screen.
            menu.findItem(R.id.menu_all_entry_select).setVisible(false);
            menu.findItem(R.id.menu_all_entry_unselect).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    SparseBooleanArray selected = CallLogFragment.logAdapter.getCheckedItems();
                    // The adapter's checked flags, keyed by full-list index, are handed to the
                    // background delete.
                    DeleteLogsTask deleteTask = new DeleteLogsTask(getActivity(), selected);
                    deleteTask.execute();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving selection mode clears the adapter's marks and empties the search field,
            // which also resets the filter through searchWatcher.
            CallLogFragment.logAdapter = (LogAdapter) getListView().getAdapter();
            logAdapter.clearSelection();
            searchField.setText("");
        }
    };

    // endregion

    // region ==================== Private helpers ====================

    private void exportLog(Context c) {

        try {
            ArrayList<String> logId = new ArrayList<String>();
            ArrayList<String> logNumber = new ArrayList<>();
            ArrayList<String> logTypes = new ArrayList<>();
            ArrayList<String> logText = new ArrayList<>();
            ArrayList<String> logDateTime = new ArrayList<>();
            File logFile = null;
            // Export file on external storage
            logFile = new File(Environment.getExternalStorageDirectory() + "/blacklist_log.txt");

            // A previous export is removed so appends start from an empty file.
            if (logFile.exists())
                logFile.delete();
            appendFailed = false;

            Cursor cur = null;
            try {
                // Ascending date_time order gives a chronological file, the reverse of the
                // on-screen order.
                cur = c.getContentResolver().query(logUri, null, null, null, "date_time asc");
                if (cur != null) {
                    cur.moveToFirst();
                    if (cur.moveToFirst())
                        while (!cur.isAfterLast()) {
                            logId.add(cur.getString(cur.getColumnIndex("_id")));
                            logNumber.add(cur.getString(cur.getColumnIndex("number")));
                            logTypes.add(cur.getString(cur.getColumnIndex("type")));
                            logText.add(cur.getString(cur.getColumnIndex("text")));
                            logDateTime.add(cur.getString(cur.getColumnIndex("date_time")));
                            cur.moveToNext();
                        }
                }


            } catch (Exception e) {
                // Query failures are written to the debug file only when "debugtofile" is enabled
                // in MainPref.
                if (mainPrefs.getBoolean("debugtofile", false))
                    DebugFileLog.logError("Logs", e.getMessage(), e);
            } finally {
                try {
                    if (cur != null && !cur.isClosed()) cur.close();
                } catch (Exception ignored) {
                }
            }

            for (int i = 0; i < logId.size(); i++) {
                // Rows with an empty number are skipped.
                if (!TextUtils.isEmpty(logNumber.get(i))) {
                    String phone = logNumber.get(i);
                    String type = "";
                    String text = "";
                    // Type codes map to labels: "00", "001", "002" become call; "11", "111", "112"
                    // become sms; "22", "221", "222" become mms. Any other code leaves the label
                    // empty.
                    if (logTypes.get(i).equalsIgnoreCase("00") || logTypes.get(i).equalsIgnoreCase("001") || logTypes.get(i).equalsIgnoreCase("002"))
                        // call
                        type = "call";
                    if (logTypes.get(i).equalsIgnoreCase("11") || logTypes.get(i).equalsIgnoreCase("111") || logTypes.get(i).equalsIgnoreCase("112"))
                        // sms
                        type = "sms";
                    if (logTypes.get(i).equalsIgnoreCase("22") || logTypes.get(i).equalsIgnoreCase("221") || logTypes.get(i).equalsIgnoreCase("222"))
                        // mms
                        type = "mms";

                    // The literal text "null" is treated as no message body.
                    if (!logText.get(i).equalsIgnoreCase("null"))
                        text = logText.get(i);

                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
                    String s = sdf.format(Long.parseLong(logDateTime.get(i)));
                    // Each record is a header line of date, type and number separated by two
                    // spaces, then the body, then a line of '=' characters; appendToLogFile adds
                    // one more line break.
                    appendToLogFile(s + "  " + type + "  " + phone + "\n" + text + "\n=========================================\n");
                }
            }

            // appendFailed is set by appendToLogFile during the loop above, so its value here
            // covers every write of this export.
            if (appendFailed) {
                logFile.delete();
                Toast.makeText(c, c.getResources().getString(R.string.export_error), Toast.LENGTH_LONG).show();
            } else if (logFile.exists()) {
                AppLog.debug("LLK_ logFile.getAbsolutePath()=" + logFile.getAbsolutePath());
                // Sharing starts only when every append succeeded and the file exists. With no
                // rows written the file was never created, so nothing is shared.
                sendLogByEmail(getActivity(), logFile.getAbsolutePath());
            }

        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

    }

    /**
     * Empties every shared list and the adapter, then starts a new LoadLogsTask.
     */
    private void reloadLogs(FragmentActivity activity) {
        displayNames.clear();
        phoneNumbers.clear();
        spareNumbers.clear();
        spareNames.clear();
        messageTexts.clear();
        dateTexts.clear();
        logIds.clear();
        logTypes.clear();
        logAdapter.clear();
        logEntries.clear();
        allEntries.clear();

        // From Honeycomb onward plain execute() runs tasks one at a time on a shared thread, so
        // the thread pool lets this load run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadLogsTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadLogsTask(activity).execute();
        }
    }

    /**
     * Shows the "log is empty" text and background when the list has no rows and hides them
     * otherwise. The changes are posted to each view's message queue.
     */
    private void updateEmptyState() {
        if (logListView.getCount() == 0) {
            emptyTextView.post(new Runnable() {
                public void run() {
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            });
            emptyBackground.post(new Runnable() {
                public void run() {
                    emptyBackground.setVisibility(View.VISIBLE);
                }
            });

        } else {
            emptyTextView.post(new Runnable() {
                public void run() {
                    emptyTextView.setVisibility(View.GONE);
                }
            });
            emptyBackground.post(new Runnable() {
                public void run() {
                    emptyBackground.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the "journal disabled" banner and marks logging as enabled; a missing layout is
     * ignored.
     */
    private void hideJournalWarning() {
        try {
            logEnabled = true;
            journalWarningLayout.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the "journal disabled" banner and marks logging as disabled. Tapping the banner text
     * asks whether to turn both journals back on.
     */
    private void showJournalWarning() {
        logEnabled = false;
        journalWarningLayout.setVisibility(View.VISIBLE);
        journalWarningText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder jBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.empty, null);
                view.setBackgroundColor(getResources().getColor(R.color.white));
                jBuilder.setView(view);
                TextView textView = (TextView) view.findViewById(R.id.textView1);

                jBuilder.setCancelable(false);
                jBuilder.setTitle(getResources().getString(R.string.title_journal));
                textView.setText(getResources().getString(R.string.journal_quest));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));
                jBuilder.setNegativeButton(android.R.string.cancel, null);
                jBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Re-enables both journals, hides the banner, then rebuilds the
                            // spinner so the toggle label reads "disable" again.
                            prefsEditor.putBoolean("calljournal", true);
                            prefsEditor.putBoolean("smsjournal", true);
                            prefsEditor.apply();
                            hideJournalWarning();
                            setupFilterSpinner();
                        } catch (Exception ignored) {
                        }
                    }
                });

                final AlertDialog dialog = jBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Opens a dialog titled with the tapped number offering delete, call and SMS. It relies on
     * selectedLogId, selectedNumber and selectedDisplayName set by onListItemClick.
     */
    private void showEntryOptions() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Black));
        builderSingle.setCancelable(false);
        builderSingle.setTitle(selectedNumber);
        builderSingle.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Item order sets the which values used below: 0 delete, 1 call, 2 SMS.
        final String[] items = new String[]{getActivity().getResources().getString(R.string.delete_logCntx),
                getActivity().getResources().getString(R.string.call_logCntx),
                getActivity().getResources().getString(R.string.send_sms_logCntx)};
        builderSingle.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // delete
                        // Deletes only the tapped row; the list refreshes through the loader
                        // callback when the provider reports the change.
                        Uri uri = ContentUris.withAppendedId(logUri, selectedLogId);
                        getActivity().getContentResolver().delete(uri, null, null);
                        break;
                    case 1: // call
                        callClick(selectedNumber);
                        break;
                    case 2: // sms
                        smsClick();
                        break;
                }
            }

            // Places the call directly with ACTION_CALL. Without the CALL_PHONE permission it only
            // shows an error toast.
            private void callClick(String number) {
                // Writes false to the "exit" flag in MainPref before another app is opened; the
                // SMS paths do the same.
                mainPrefs.edit().putBoolean("exit", false).apply();
                String url = "tel:" + number;
                Intent intent = new Intent(Intent.ACTION_CALL);
                if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    // Lollipop and later target the telecom service package; older releases target
                    // the phone app package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        intent.setPackage("com.android.server.telecom");
                    else
                        intent.setPackage("com.android.phone");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }

            private void smsClick() {
                // On API 19 and later only the default SMS app may send, so the built-in sender
                // opens only when this app holds that role; otherwise the user is asked to make it
                // the default.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        String defaultSMS = Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext());
                        if (defaultSMS.equals(getActivity().getApplicationContext().getPackageName())) {
                            mainPrefs.edit().putBoolean("exit", false).apply();
                            sendSms(selectedNumber);
                        } else {
                            AppActions.requestDefaultSmsApp(getActivity());
                        }
                    } catch (Exception ignored) {
                    }

                } else {
                    try {
                        mainPrefs.edit().putBoolean("exit", false).apply();
                        // Before API 19, hands the number to the system messaging screen through
                        // the address extra.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("vnd.android-dir/mms-sms");
                        intent.putExtra("address", selectedNumber);
                        startActivity(intent);
                    } catch (Exception e) {
                        AppLog.error("Exception: " + e.getMessage());
                        if (mainPrefs.getBoolean("debugtofile", false))
                            DebugFileLog.write("Logs", "Exception: " + e.getMessage());
                    }
                }
            }

            // Opens SendSmsActivity with one-element recipient lists of number and display name,
            // plus the "standi" flag set to true.
            private void sendSms(String number) {
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> numbers = new ArrayList<>();
                numbers.add(number);
                names.add(selectedDisplayName);
                Intent intent = new Intent(getActivity(), SendSmsActivity.class);
                intent.putExtra("numi", numbers);
                intent.putExtra("nami", names);
                intent.putExtra("standi", true);
                getActivity().startActivity(intent);
            }
        });

        builderSingle.create().show();
    }

    /**
     * Records the first visible row and its pixel offset below the list padding so a reload can
     * return to the same spot. Example: row 12 showing from 30 px above the top, with no padding,
     * saves 12 and -30.
     */
    private static void saveScrollPosition() {
        try {
            if (logListView != null) {
                savedFirstPosition = logListView.getFirstVisiblePosition();
                View v = logListView.getChildAt(0);
                // An empty list has no child and saves offset 0.
                savedTopOffset = (v == null) ? 0 : v.getTop() - logListView.getPaddingTop();
            }
            // Set even when the list is missing, so the next restore still runs and uses the last
            // saved values.
            needRestorePosition = true;
        } catch (Exception e) {
            AppLog.error("BAR_ " + e.getMessage());
        }
    }

    /**
     * Applies the saved position once, after a reload, and clears the flag so later loads that did
     * not save a position leave the scroll alone.
     */
    private void restoreScrollPosition() {
        AppLog.debug("BAR_ needReturnPosition=" + needRestorePosition);
        try {
            if (needRestorePosition) {
                needRestorePosition = false;
                AppLog.debug("BAR_ index=" + savedFirstPosition + " top=" + savedTopOffset);
                if (logListView != null) {
                    // Posted so the jump runs after the list has laid out the new adapter's rows.
                    logListView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (logListView != null) {
                                    logListView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
                                }
                            } catch (Exception e) {
                                AppLog.error(e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            AppLog.error("BAR_ " + e.getMessage());
        }
    }

    // endregion

    // region ==================== BL ====================
    // region ==================== Lifecycle ====================

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup mainLayout,
                             Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.bl2holo);
        View v = inflater.cloneInContext(contextThemeWrapper).inflate(
                R.layout.log_layout, mainLayout, false);
        v.setBackgroundColor(getResources().getColor(R.color.body_sms));

        mainPrefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefsEditor = prefs.edit();

        logListView = (ListView) v.findViewById(android.R.id.list);
        // The static entry list and adapter are recreated for each new view; LoadLogsTask later
        // replaces the adapter again.
        logEntries = new ArrayList<CallLogEntry>();
        logAdapter = new LogAdapter(getActivity(), R.layout.log_row, logEntries);

        logListView.setAdapter(logAdapter);
        logListView.setFastScrollEnabled(true);

        logListView.setMultiChoiceModeListener(multiChoiceListener);
        // Modal multiple choice starts the contextual action mode on long press and sends every
        // check change to multiChoiceListener.
        logListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        rootLayout = (RelativeLayout) v.findViewById(R.id.rllog);

        handler = new Handler();

        // The empty-state views are created here but added to the layout only in
        // onActivityCreated.
        emptyTextView = new TextView(getActivity());
        emptyBackground = new View(getActivity());

        journalWarningText = new TextView(getActivity());
        journalWarningLayout = (RelativeLayout) v.findViewById(R.id.rl3);
        // Cached because setupFilterSpinner and the toggle action use this label to rebuild the
        // spinner entry.
        disableLogLabel = getResources().getString(R.string.disable_log);

        progressBar = (ProgressBar) v.findViewById(R.id.pblog);

        aboutButton = (ImageButton) v.findViewById(R.id.aboutBottom);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActions.showAbout(getActivity());
            }
        });


        return v;

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        AppLog.debug("ZZX_ worldnumberlistlog size=" + logEntries.size());
        AppLog.debug("ZZX_ arraylist size=" + allEntries.size());
        // Map the filtered position back to the full list
        if (!allEntries.equals(logEntries)) {
            // Needed when a search has narrowed the list, because the parallel lists stay in
            // full-list order.
            position = allEntries.indexOf(logEntries.get(position));
        }
        selectedLogId = Integer.parseInt(logIds.get(position));
        selectedNumber = phoneNumbers.get(position);
        selectedDisplayName = displayNames.get(position);

        // Clearing the search before the dialog opens also resets the adapter filter through
        // searchWatcher.
        searchField.setText("");
        searchField.clearFocus();
        showEntryOptions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("Logs", "This is logs onActivityCreated");

        // Each journal switch defaults to true, so the banner appears only when both call and SMS
        // journals are explicitly off.
        if (prefs.getBoolean("calljournal", true)
                || prefs.getBoolean("smsjournal", true)) {
            hideJournalWarning();
        } else {
            showJournalWarning();
        }


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The beige empty-state background sits below the stripe3 view and fills the rest of the
        // layout.
        layoutParams.addRule(RelativeLayout.BELOW, getView().findViewById(R.id.stripe3).getId());
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        emptyBackground.setLayoutParams(layoutParams);
        emptyBackground.setBackgroundColor(getResources().getColor(R.color.my_beige));
        rootLayout.addView(emptyBackground);

        RelativeLayout.LayoutParams layoutParamsTV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsTV.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyTextView.setLayoutParams(layoutParamsTV);
        rootLayout.addView(emptyTextView);
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setText(R.string.log_is_empty);

        // Screen density converts the 45 dp bar height to pixels; at density 2.0 it is 90 px.
        float scale = getResources().getDisplayMetrics().density;

        searchBackButton = new ImageButton(getActivity());
        searchField = new SearchEditText(getActivity());
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams layoutParamsBackB = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsBackB.height = (int) (45 * scale);
        layoutParamsBackB.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsBackB.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        searchBackButton.setLayoutParams(layoutParamsBackB);
        rootLayout.addView(searchBackButton);
        // The id must be set before the field's RIGHT_OF rule reads searchBackButton.getId(), or
        // the field could not be placed beside the button.
        searchBackButton.setId(R.id.searchBack);
        searchBackButton.setBackgroundColor(getResources().getColor(R.color.my_orange));
        searchBackButton.setImageResource(R.drawable.ic_arrowback32);


        // setBackground exists only from Jelly Bean; older releases use the deprecated
        // setBackgroundDrawable.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtext_shape));
        else
            searchField.setBackground(getResources().getDrawable(R.drawable.searchtext_shape));
        searchField.setHint(R.string.search_dfragment7);
        searchField.addTextChangedListener(searchWatcher);
        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0, 0, 0);

        RelativeLayout.LayoutParams layoutParamsSearchF = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsSearchF.height = (int) (45 * scale);
        layoutParamsSearchF.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsSearchF.addRule(RelativeLayout.RIGHT_OF, searchBackButton.getId());
        searchField.setLayoutParams(layoutParamsSearchF);
        rootLayout.addView(searchField);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big));

        // The search bar starts hidden and is shown by the spinner's search action.
        searchBackButton.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);

        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBackButton.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
                actionSpinner.setVisibility(View.VISIBLE);
                searchField.setText("");
                searchField.clearFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        });

        setupFilterSpinner();

        // Cancel the app's pending notifications
        try {
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the call, fake call, SMS, fake SMS, MMS and fake MMS notifications by the
            // ids stored in preferences, each falling back to its default id.
            nMgr.cancel(prefs.getInt("notice_call", 6));
            nMgr.cancel(prefs.getInt("notice_fakecall", 7));
            nMgr.cancel(prefs.getInt("notice_sms", 11));
            nMgr.cancel(prefs.getInt("notice_fakesms", 12));
            nMgr.cancel(prefs.getInt("notice_mms", 23));
            nMgr.cancel(prefs.getInt("notice_fakemms", 24));
        } catch (Exception ignored) {
        }

        // Keeps the keyboard hidden when the screen opens, even though the search field exists.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Rebuilds the action spinner from the current logEnabled value and routes each selection to
     * its action. After every action the selection goes back to the hint row, so the same action
     * can be chosen again.
     */
    public void setupFilterSpinner() {
        String searchL = getResources().getString(R.string.bl_search);
        String clearL = getResources().getString(R.string.clear_log);
        String enableLogLabel = getResources().getString(R.string.enable_log);
        String exportL = getResources().getString(R.string.bl_export);
        spinnerItems = new ArrayList<>();
        // Wrapped indexes 0 to 3 appear at spinner positions 1 to 4, because the hint row takes
        // position 0.
        spinnerItems.addAll(Arrays.asList(searchL, clearL, disableLogLabel, exportL));

        // Index 2, shown at spinner position 3, is the journal toggle. Its label states the action
        // a tap will take.
        if (logEnabled)
            spinnerItems.set(2, disableLogLabel);
        else
            spinnerItems.set(2, enableLogLabel);

        actionSpinner = (Spinner) getView().findViewById(R.id.spinner);
        spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The closed spinner always shows the "nothing selected" hint layout.
        actionSpinner.setAdapter(new HintSpinnerAdapter(spinnerAdapter, R.layout.spinner_row_nothing_selected, getActivity()));

        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                switch (position) {
                    case 0:
                        // Position 0 is the hint row, selected by setSelection(0) after each
                        // action; it does nothing.
                        break;
                    case 1: // search
                        // Any open selection mode is closed first, so its cleanup does not clear
                        // the search being started.
                        if (actionMode != null)
                            actionMode.finish();
                        else
                            AppLog.debug("DDS_ mmode null");
                        searchField.setVisibility(View.VISIBLE);
                        searchBackButton.setVisibility(View.VISIBLE);
                        actionSpinner.setVisibility(View.GONE);
                        actionSpinner.setSelection(0);
                        break;
                    case 2: // clear log
                        if (actionMode != null)
                            actionMode.finish();
                        try {
                            // The confirmation dialog is offered only when the list has rows.
                            if (logListView.getCount() > 0) {
                                AlertDialog.Builder clearBuilder = new AlertDialog.Builder(
                                        new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
                                View view = getActivity().getLayoutInflater().inflate(R.layout.empty, null);
                                view.setBackgroundColor(getResources().getColor(R.color.white));
                                clearBuilder.setView(view);
                                TextView textView = (TextView) view.findViewById(R.id.textView1);
                                clearBuilder.setCancelable(false);
                                clearBuilder.setTitle(getResources().getString(R.string.attention));
                                textView.setText(getResources().getString(R.string.clear_log_question));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));
                                clearBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                clearBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes every row through the collection URI; the loader
                                        // callback then reloads the now-empty list.
                                        getActivity().getContentResolver().delete(logUri, null, null);
                                        dialog.dismiss();
                                    }
                                });
                                clearBuilder.create().show();
                                // Starts a reload as soon as the dialog is shown, without waiting
                                // for the answer.
                                reloadLogs(getActivity());
                                if (actionMode != null)
                                    actionMode.finish();
                            }
                        } catch (Exception e) {
                            AppLog.error(e.getMessage());
                        }
                        actionSpinner.setSelection(0);
                        break;
                    case 3: // disable/enable log
                        if (actionMode != null)
                            actionMode.finish();
                        // Flips both journal switches together, updates the toggle label in place,
                        // and shows or hides the banner to match.
                        if (logEnabled) {
                            prefsEditor.putBoolean("calljournal", false);
                            prefsEditor.putBoolean("smsjournal", false);
                            prefsEditor.apply();

                            spinnerItems.set(2, enableLogLabel);
                            spinnerAdapter.notifyDataSetChanged();

                            showJournalWarning();
                        } else {
                            prefsEditor.putBoolean("calljournal", true);
                            prefsEditor.putBoolean("smsjournal", true);
                            prefsEditor.apply();
                            spinnerItems.set(2, disableLogLabel);
                            spinnerAdapter.notifyDataSetChanged();

                            hideJournalWarning();
                        }
                        actionSpinner.setSelection(0);
                        break;
                    case 4: // export
                        if (actionMode != null)
                            actionMode.finish();
                        // Export writes the file and starts sharing synchronously on the main
                        // thread.
                        exportLog(getActivity());
                        actionSpinner.setSelection(0);
                        break;
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {

        return new CursorLoader(getActivity(), logUri, null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Every delivered cursor, the first one and any later change, leads to a full reload.
        onLogsLoaded(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(loaderId);
        if (loader == null)
            getActivity().getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(loaderId);
        if (loader != null)
            getActivity().getLoaderManager().destroyLoader(loaderId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && !isVisibleToUser) {
            AppLog.debug("FFF Not visible fragment.");
            ProviderUris.smsFlag = false;
            ProviderUris.logFlag = false;
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // endregion

    // region ==================== Others ====================

    public void onLogsLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (getView() != null) {
            saveScrollPosition();
            reloadLogs(getActivity());
        }
    }

    /**
     * Appends one record to the export file, creating the file if it is missing. It opens and
     * closes a writer on each call, and any IO error sets appendFailed instead of being thrown.
     */
    public void appendToLogFile(String text) {
        AppLog.debug("LLK_ appendLog");
        File logFile = new File(Environment.getExternalStorageDirectory() + "/blacklist_log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                appendFailed = true;
                e.printStackTrace();
            }
        }
        AppLog.debug("LLK_ logFile=" + logFile.getAbsolutePath());
        try {
            // The true flag opens the writer in append mode, so records build up in the order
            // exportLog writes them.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            appendFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Offers the exported file to any app that accepts a send intent, attached as a file URI with
     * a fixed subject. If the chooser cannot start, an export error toast is shown.
     */
    public void sendLogByEmail(Context c, String filelocation) {
        AppLog.debug("sendByEmail");
        Intent sendIntent;

        AppLog.debug("LLK_ filelocation=" + filelocation);

        try {
            File fileout = new File(filelocation);
            Uri curi = Uri.fromFile(fileout);

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("vnd.android.cursor.dir/email");
            sendIntent.putExtra(Intent.EXTRA_STREAM, curi);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "BlackList Log");
            startActivity(Intent.createChooser(sendIntent, c.getResources().getString(R.string.bl_export)));

        } catch (Exception e) {
            Toast.makeText(c, c.getResources().getString(R.string.export_error), Toast.LENGTH_LONG).show();
        }
    }

    // endregion


    // endregion
}
