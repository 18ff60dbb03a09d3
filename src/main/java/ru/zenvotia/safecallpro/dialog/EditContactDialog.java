/*
 * Edits one stored contact in a full-screen dialog. onCreateDialog reads the row whose id matches
 * the static contactId from ListDatabase, fills the name, number, blocking, auto-reply and
 * schedule controls from it, and attaches their listeners. saveChanges writes the control states
 * back to the database and the per-contact day flags to multiprocess preferences, then calls the
 * host activity's EditDialogCallback. Callers set the contact id and the schedule key through the
 * static setters before the dialog is created, since onCreateDialog and loadDays read them.
 * Schedule times are kept as HHMM integers, shared by setupTimeButtons, its picker callbacks and
 * saveChanges.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;

/**
 * Shows an edit form for the contact chosen through setContactId; after a save, the host activity
 * receives onEditFinished only if it implements EditDialogCallback.
 */
public class EditContactDialog extends DialogFragment {

    /**
     * Database id of the row being edited, copied from contactId during onCreateDialog and passed
     * to every update in saveChanges.
     */
    Long editingId;
    /**
     * Block mode codes kept in the mode column: saveChanges writes modeNone when both block boxes
     * are checked, modeCallOnly for calls only, modeSmsOnly for SMS only and modeBoth when neither
     * is checked, and onCreateDialog reads them back with the same mapping.
     */
    String modeNone = "00";
    String modeCallOnly = "01";
    String modeSmsOnly = "02";
    String modeBoth = "03";
    /**
     * Static, so it is shared by all instances and must be set through setContactId before
     * onCreateDialog runs.
     */
    static Long contactId;
    /**
     * Cursor over all rows, kept open for the dialog's lifetime and closed in onDestroy.
     */
    Cursor contactCursor;
    /**
     * Till time as display text without the next-day remark, in 24-hour or 12-hour form; the from
     * picker uses it to rebuild the till button label. Because it is static, the last value
     * carries over to the next instance.
     */
    static String tillTimeText = "00:00";
    /**
     * The plain preferences hold only the editdialog flag, while the multiprocess reader and
     * writer hold the day, every-hour and common schedule settings.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    MultiprocessPreferences.MultiprocessSharedPreferences prefsReader;
    MultiprocessPreferences.Editor prefsWriter;
    /**
     * Column values of the matching row; they stay null when no row has the contact's id.
     */
    String savedNumber, savedName, savedMode, savedAutoCheck, savedAutoCall, savedAutoSms, savedFlag, savedSchFrom, savedSchTill;
    EditText nameInput, numberInput, autoCallText, autoSmsText;
    CheckBox blockInCallCheck;
    CheckBox blockInSmsCheck;
    CheckBox autoCallCheck, autoSmsCheck, offCheck;
    Button fromButton, tillButton;
    /**
     * Schedule bounds as HHMM integers, for example 2230 for 22:30; both stay 0 when
     * setupTimeButtons is not called.
     */
    int tillTime, fromTime;
    int sdkVersion = Build.VERSION.SDK_INT;
    TextView schTitle;
    RelativeLayout schButtonsLayout;
    LinearLayout daysLayout;
    CheckedTextView mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, sundayCheck;
    /**
     * Suffix of every per-contact day preference key, for example pers_sch_day_Mo_ followed by
     * this value; static and set through setScheduleKey.
     */
    static String scheduleKey;
    /**
     * True when the common schedule is active, which hides the per-contact schedule controls and
     * makes saveChanges keep the stored schedule.
     */
    boolean commonSchUsed = false;
    private ListDatabase contactDb;

    /**
     * Finds the seven day toggles in the layout, hands them to AppActions.setupDayToggles, then
     * sets each one from its pers_sch_day_ key for scheduleKey. A missing key reads as true, so a
     * contact with no stored days shows all seven checked. Checked days are drawn black and
     * unchecked ones gray. It runs again each time the schedule section is shown, so the toggles
     * are reset to the stored flags.
     */
    private void loadDays(View layout) {
        mondayCheck = (CheckedTextView) layout.findViewById(R.id.chkMo);
        tuesdayCheck = (CheckedTextView) layout.findViewById(R.id.chkTu);
        wednesdayCheck = (CheckedTextView) layout.findViewById(R.id.chkWe);
        thursdayCheck = (CheckedTextView) layout.findViewById(R.id.chkTh);
        fridayCheck = (CheckedTextView) layout.findViewById(R.id.chkFr);
        saturdayCheck = (CheckedTextView) layout.findViewById(R.id.chkSa);
        sundayCheck = (CheckedTextView) layout.findViewById(R.id.chkSu);
        AppActions.setupDayToggles(getActivity(), mondayCheck, tuesdayCheck, wednesdayCheck, thursdayCheck, fridayCheck, saturdayCheck, sundayCheck);
        if (prefsReader.getBoolean("pers_sch_day_Mo_"+ scheduleKey, true)) {
            mondayCheck.setChecked(true);
            mondayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            mondayCheck.setChecked(false);
            mondayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_Tu_"+ scheduleKey, true)) {
            tuesdayCheck.setChecked(true);
            tuesdayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            tuesdayCheck.setChecked(false);
            tuesdayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_We_"+ scheduleKey, true)) {
            wednesdayCheck.setChecked(true);
            wednesdayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            wednesdayCheck.setChecked(false);
            wednesdayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_Th_"+ scheduleKey, true)) {
            thursdayCheck.setChecked(true);
            thursdayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            thursdayCheck.setChecked(false);
            thursdayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_Fr_"+ scheduleKey, true)) {
            fridayCheck.setChecked(true);
            fridayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            fridayCheck.setChecked(false);
            fridayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_Sa_"+ scheduleKey, true)) {
            saturdayCheck.setChecked(true);
            saturdayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            saturdayCheck.setChecked(false);
            saturdayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
        if (prefsReader.getBoolean("pers_sch_day_Su_"+ scheduleKey, true)) {
            sundayCheck.setChecked(true);
            sundayCheck.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            sundayCheck.setChecked(false);
            sundayCheck.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }
    }


    /**
     * Stores the row id in the static field that onCreateDialog reads; call it before the dialog
     * is created.
     */
    public static void setContactId(Long id) {
            contactId = id;
        }

        /**
         * Creates a fragment with no arguments, so the contact and the schedule key come only from
         * the static setters.
         */
        public static EditContactDialog newInstance() {
            EditContactDialog fragment = new EditContactDialog();
            return fragment;
        }

    /**
     * Implemented by the host activity to learn that saveChanges has finished; saveChanges casts
     * getActivity() to it and logs the error when the cast or the call throws.
     */
    public interface EditDialogCallback {
        void onEditFinished();
    }



    /**
     * Parses savedSchFrom and savedSchTill as HHMM numbers into fromTime and tillTime, labels both
     * buttons and attaches a time picker prompt to each. For a saved from of 2230, 2230 / 100
     * gives hour 22 and 2230 % 100 gives minute 30, shown as 22:30, or in 12-hour form when the
     * device does not use 24-hour time. When from is later than till, as in 2230 to 0600, the till
     * label gets the next-day remark because the range crosses midnight. Both saved times must be
     * numeric strings, or parseInt throws.
     */
    private void setupTimeButtons() {
        // The leading space separates the remark from the time and is part of the text that the
        // from picker later searches for with contains.
        final String nextDayText = " " + getActivity().getString(R.string.text_next_day);
        final Spannable nextDayReimarkFrom = new SpannableString(nextDayText);
        nextDayReimarkFrom.setSpan(new RelativeSizeSpan(1f), 0, nextDayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final String fromHourText = String.format("%1$02d", (Integer.parseInt(savedSchFrom) / 100));
        final String fromMinText = String.format("%1$02d", (Integer.parseInt(savedSchFrom) % 100));
        final String toHourText = String.format("%1$02d", (Integer.parseInt(savedSchTill) / 100));
        final String toMinText = String.format("%1$02d", (Integer.parseInt(savedSchTill) % 100));
        fromTime = Integer.parseInt(savedSchFrom);
        tillTime = Integer.parseInt(savedSchTill);
        String fromTimeText = fromHourText + ":" + fromMinText;
        if (!DateFormat.is24HourFormat(getActivity())) fromTimeText = AppActions.formatTime12h(fromHourText+fromMinText);
        Spannable am = new SpannableString(fromTimeText);
        am.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.my_red)), 0, fromTimeText.length(), 0);
        String tillButtonText  = toHourText + ":" + toMinText;
        if (!DateFormat.is24HourFormat(getActivity())) tillButtonText = AppActions.formatTime12h(toHourText+toMinText);
        // The stored till time never carries the next-day remark; it is appended for display only
        tillTimeText = tillButtonText;
        // Equal times get no remark; only a from time strictly later than the till time counts as
        // crossing midnight.
        if (fromTime > tillTime) {
            tillButtonText = toHourText + ":" + toMinText + " " + nextDayReimarkFrom;
            if (!DateFormat.is24HourFormat(getActivity())) tillButtonText = AppActions.formatTime12h(toHourText+toMinText) + " " + nextDayReimarkFrom;
        }
        fromButton.setText(fromTimeText);
        tillButton.setText(tillButtonText);

        // Opens a time picker prompt that cannot be canceled by touching outside it. OK updates
        // fromTime and the from label and rechecks the remark on the till label, and Cancel only
        // dismisses.
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View promptView = inflater.inflate(R.layout.dialog_sch_from, null);
                final TimePicker picker = (TimePicker) promptView.findViewById(R.id.timePickerFrom);
                // The picker uses the 24-hour view only when the device setting does.
                if (DateFormat.is24HourFormat(getActivity()))
                    picker.setIs24HourView(true);
                alert.setCancelable(false);
                promptView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
                alert.setView(promptView);

                alert.setTitle(R.string.title_set_from_time);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Pads single-digit values with a zero, so hour 7 and minute 5 give 07 and
                        // 05, and fromTime becomes Integer.parseInt("0705") = 705.
                        String fromHours = String.valueOf(picker.getCurrentHour() > 9 ? picker.getCurrentHour() : "0" + picker.getCurrentHour());
                        String fromMins = String.valueOf(picker.getCurrentMinute() > 9 ? picker.getCurrentMinute() : "0" + picker.getCurrentMinute());
                        String fromTimeText = fromHours + ":" + fromMins ;
                        if (!DateFormat.is24HourFormat(getActivity())) fromTimeText = AppActions.formatTime12h(fromHours+fromMins);
                        fromButton.setText(fromTimeText);

                        fromTime = Integer.parseInt(fromHours+fromMins);
                        // The remark is added only once, because it is skipped when the till label
                        // already contains the remark text. When from is no longer later than
                        // till, the label falls back to tillTimeText, which never carries the
                        // remark.
                        if (fromTime > tillTime) {
                            if (!tillButton.getText().toString().contains(nextDayText))
                            tillButton.setText(tillTimeText + " " + nextDayReimarkFrom);
                        } else {
                            if (tillTimeText != null)
                            tillButton.setText(tillTimeText);
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        });


        // Same prompt for the till time. OK stores tillTimeText and tillTime, then labels the
        // button with or without the remark after comparing it with the current fromTime.
        tillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View promptView = inflater.inflate(R.layout.dialog_sch_till, null);
                final TimePicker picker = (TimePicker) promptView.findViewById(R.id.timePickerTill);
                if (DateFormat.is24HourFormat(getActivity()))
                    picker.setIs24HourView(true);
                alert.setCancelable(false);
                promptView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.white));
                alert.setView(promptView);

                alert.setTitle(R.string.title_set_from_time);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String tillHours = String.valueOf(picker.getCurrentHour() > 9 ? picker.getCurrentHour() : "0" + picker.getCurrentHour());
                        String tillMins = String.valueOf(picker.getCurrentMinute() > 9 ? picker.getCurrentMinute() : "0" + picker.getCurrentMinute());
                        tillTimeText = tillHours + ":" + tillMins;
                        // tillTime is parsed from the padded digits rather than from tillTimeText,
                        // so it stays HHMM even when the text is converted to 12-hour form on the
                        // next line.
                        tillTime = Integer.parseInt(tillHours+tillMins);
                        if (!DateFormat.is24HourFormat(getActivity())) tillTimeText = AppActions.formatTime12h(tillHours+tillMins);
                        // For example, a from of 2200 and a picked till of 01:30 give 2200 > 130,
                        // so the label reads the time followed by the next-day remark.
                        if (fromTime > tillTime) {
                            tillButton.setText(tillTimeText + " " + nextDayReimarkFrom);
                        } else {
                            tillButton.setText(tillTimeText);
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        });
    }


    /**
     * Writes every control back to the row editingId in a fixed order: block mode, auto-reply,
     * name and number when they changed, then the schedule and day flags. It opens the database
     * itself, closes it at the end, then notifies the host. The schedule branch reads the day
     * toggles, which loadDays binds on the same path where setupTimeButtons sets two different
     * times.
     */
    private void saveChanges() {
        contactDb.open();
        // The four block combinations cover every case and exclude each other, so exactly one mode
        // code is written, using the mapping onCreateDialog uses to set the boxes.
        if (blockInCallCheck.isChecked() && blockInSmsCheck.isChecked()) {
            contactDb.updateMode(editingId, modeNone);
        }
        if (blockInCallCheck.isChecked() && !blockInSmsCheck.isChecked()) {
            contactDb.updateMode(editingId, modeCallOnly);
        }
        if (!blockInCallCheck.isChecked() && blockInSmsCheck.isChecked()) {
            contactDb.updateMode(editingId, modeSmsOnly);
        }
        if (!blockInCallCheck.isChecked() && !blockInSmsCheck.isChecked()) {
            contactDb.updateMode(editingId, modeBoth);
        }
        // The auto-reply code is 00 for none, 01 for call text only, 02 for SMS text only and 03
        // for both; the text of an unchecked kind is stored empty.
        if (!autoCallCheck.isChecked() && !autoSmsCheck.isChecked()) {
            Log.e("EditDialog", "IN here 00");
            contactDb.updateAutoReply(editingId, "00", "", "");
        }
        if (autoCallCheck.isChecked() && !autoSmsCheck.isChecked()) {
            contactDb.updateAutoReply(editingId, "01", autoCallText.getText().toString(), "");
        }
        if (!autoCallCheck.isChecked() && autoSmsCheck.isChecked()) {
            contactDb.updateAutoReply(editingId, "02", "", autoSmsText.getText().toString());
        }
        if (autoCallCheck.isChecked() && autoSmsCheck.isChecked()) {
            contactDb.updateAutoReply(editingId, "03", autoCallText.getText().toString(), autoSmsText.getText().toString());
        }
        // Name and number are written only when they differ from the saved values; the number
        // comparison ignores case.
        if (!nameInput.getText().toString().equals(savedName)) {
            Log.v("EditDialog", "nameEdit was modified");
            contactDb.updateTitle(editingId, nameInput.getText().toString());
        }
        if (!numberInput.getText().toString().equalsIgnoreCase(savedNumber)) {
            contactDb.updateNumber(editingId, numberInput.getText().toString());
        }
        // A schedule is stored only when it is switched on and the two times differ. While the
        // common schedule is on, the stored schedule is kept. Otherwise equal times, for example
        // from 0000 to 0000, are treated as no schedule, and the else branch disables it.
        if (!offCheck.isChecked() && !(fromTime == tillTime)) {
            // String.valueOf drops leading zeros, so 07:05 is stored as 705, and setupTimeButtons
            // still reads it back as hour 7 and minute 5 through / 100 and % 100.
            String timeFrom = String.valueOf(fromTime);
            String timeTill = String.valueOf(tillTime);
            contactDb.updateSchFrom(editingId, timeFrom);
            contactDb.updateSchTill(editingId, timeTill);
            contactDb.updateFlag(editingId, "true");
            // Each day's checkbox state overwrites its key for this scheduleKey, and the apply
            // below commits the batch together with any every-hour change already queued on
            // prefsWriter.
            if (mondayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Mo_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Mo_"+ scheduleKey, false);
            if (tuesdayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Tu_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Tu_"+ scheduleKey, false);
            if (wednesdayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_We_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_We_"+ scheduleKey, false);
            if (thursdayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Th_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Th_"+ scheduleKey, false);
            if (fridayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Fr_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Fr_"+ scheduleKey, false);
            if (saturdayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Sa_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Sa_"+ scheduleKey, false);
            if (sundayCheck.isChecked()) prefsWriter.putBoolean("pers_sch_day_Su_"+ scheduleKey, true); else prefsWriter.putBoolean("pers_sch_day_Su_"+ scheduleKey, false);
            prefsWriter.apply();
        } else if (commonSchUsed) {
            prefsWriter.apply();
        } else {
            // Turning the schedule off resets all seven days to true, the same default that
            // loadDays reads for a missing key.
            contactDb.updateFlag(editingId, "false");
            prefsWriter.putBoolean("pers_sch_day_Mo_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_Tu_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_We_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_Th_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_Fr_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_Sa_"+ scheduleKey, true);
            prefsWriter.putBoolean("pers_sch_day_Su_"+ scheduleKey, true);
            prefsWriter.apply();
        }
        contactDb.close();
        try {
            // Notify the host activity that the contact was edited
            EditDialogCallback callback = (EditDialogCallback) getActivity();
            callback.onEditFinished();
        } catch (Exception e) {
            Log.e("EditDialog", "Catch was by click in EditDialog");
        }
    }

    /**
     * Replaces any existing input filters with a single length limit.
     */
    public void setMaxLength (EditText editText, int maxLength){
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Sets the static day key suffix used by loadDays and saveChanges; call it before the dialog
     * is created.
     */
    public void setScheduleKey (String key) {
        scheduleKey = key;
    }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Builds a plain Dialog without a title rather than an AlertDialog, and shows it
            // before returning so that the window attributes set at the end take effect.
            final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Bl2);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // If setting the white background fails, the error is logged and dialog creation
            // continues.
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        getResources().getColor(R.color.white)));
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            };

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View layout = inflater.inflate(R.layout.editcontact, null);

            // The editdialog flag is set to true here and back to false in onDestroy, so other
            // code reading MainPref can tell that the edit dialog is open.
            prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            prefsReader = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
            prefsWriter = prefsReader.edit();
            prefsEditor.putBoolean("editdialog", true);
            prefsEditor.apply();

            contactDb = new ListDatabase(getActivity());
            contactDb.open();
            // Scans every row and keeps the one whose d column equals contactId as text, so if
            // several rows match, the last one wins. An exception while reading is logged and
            // leaves the saved values as they were. The setup below calls methods on
            // savedAutoCheck, savedMode and savedFlag, so contactId must name an existing row.
            contactCursor = contactDb.getAllReminders();
            try {
                if (contactCursor.moveToFirst()) {
                    while (!contactCursor.isAfterLast()) {
                        final String contactID = contactCursor.getString(contactCursor.getColumnIndex("d"));
                        final String contactNumber = contactCursor.getString(contactCursor.getColumnIndex("number"));
                        final String contactName = contactCursor.getString(contactCursor.getColumnIndex("title_name"));
                        final String contactMode = contactCursor.getString(contactCursor.getColumnIndex("mode"));
                        final String contactAutoDivert = contactCursor.getString(contactCursor.getColumnIndex("autoCheck"));
                        final String contactAutoCallText = contactCursor.getString(contactCursor.getColumnIndex("autoCall"));
                        final String contactAutoSmsText = contactCursor.getString(contactCursor.getColumnIndex("autoSMS"));
                        final String contactSchOn = contactCursor.getString(contactCursor.getColumnIndex("false"));
                        final String contactSchFrom = contactCursor.getString(contactCursor.getColumnIndex("schFrom"));
                        final String contactSchTill = contactCursor.getString(contactCursor.getColumnIndex("schTill"));
                        // The comparison ignores case and uses String.valueOf(contactId), which is
                        // "null" when no id was set.
                        if (contactID.equalsIgnoreCase((String.valueOf(contactId)))) {
                            savedNumber = contactNumber;
                            savedName = contactName;
                            savedMode = contactMode;
                            savedAutoCheck = contactAutoDivert;
                            savedAutoCall = contactAutoCallText;
                            savedAutoSms = contactAutoSmsText;
                            savedFlag = contactSchOn;
                            savedSchFrom = contactSchFrom;
                            savedSchTill = contactSchTill;
                        }
                        contactCursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }
            editingId = contactId;

            // Gives the save and close buttons half of the display width each, so together they
            // span the screen.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            final float scale = getResources().getDisplayMetrics().density;

            Button saveButton = (Button) layout.findViewById(R.id.save);
            Button closeButton = (Button) layout.findViewById(R.id.close);
            saveButton.setWidth(width / 2);
            closeButton.setWidth(width / 2);


            // Save writes all changes and then closes; close dismisses without writing anything to
            // the database.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveChanges();
                    dialog.dismiss();
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            dialog.setContentView(layout);
            // Because the dialog is not cancelable, the back key does not close it directly and is
            // handled by the key listener below.
            dialog.setCancelable(false);

            nameInput = (EditText) layout.findViewById(R.id.nameEdit);
            nameInput.setText(savedName);
            numberInput = (EditText) layout.findViewById(R.id.numberEdit);
            // The phone input type switches the keyboard for the number field.
            numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
            numberInput.setText(savedNumber);
            autoCallText = (EditText) layout.findViewById(R.id.autoCallEdit);
            autoSmsText = (EditText) layout.findViewById(R.id.autoSMSEdit);
            // Auto-reply texts are limited to 70 characters.
            setMaxLength(autoCallText, 70);
            setMaxLength(autoSmsText, 70);
            fromButton = (Button) layout.findViewById(R.id.buttonFrom);
            tillButton = (Button) layout.findViewById(R.id.buttonTill);
            offCheck = (CheckBox) layout.findViewById(R.id.off);
            // Before Jelly Bean the checkbox gets 20 dp of extra left padding, converted to pixels
            // with rounding: at density 2.0 that is 20 * 2 + 0.5 = 40.5, which the int cast
            // truncates to 40.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                offCheck.setPadding(offCheck
                        .getPaddingLeft()
                        + (int) (20.0f * scale + 0.5f), offCheck
                        .getPaddingTop(), offCheck.getPaddingRight(), offCheck
                        .getPaddingBottom());
            }
            final CheckBox everyHourCallBox = (CheckBox) layout.findViewById(R.id.everyHourCall);
            // The every-hour flags are keyed by the saved number rather than the row id, so rows
            // with the same number share the setting; an unset key reads as false.
            if (prefsReader.getBoolean("everyHourCall_"+savedNumber, false)) {
                everyHourCallBox.setChecked(true);
            } else {
                everyHourCallBox.setChecked(false);
            }
            // The new state is only queued on prefsWriter here; saveChanges calls apply on the
            // same editor in each of its branches.
            everyHourCallBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (everyHourCallBox.isChecked()){
                        prefsWriter.putBoolean("everyHourCall_"+savedNumber, true);
                    } else {
                        prefsWriter.putBoolean("everyHourCall_"+savedNumber, false);
                    }
                }
            });
            final CheckBox everyHourSmsBox = (CheckBox) layout.findViewById(R.id.everyHourSms);
            if (prefsReader.getBoolean("everyHourSms_"+savedNumber, false)) {
                everyHourSmsBox.setChecked(true);
            } else {
                everyHourSmsBox.setChecked(false);
            }
            // Unlike the call box, this listener calls apply right after the put.
            everyHourSmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (everyHourSmsBox.isChecked()){
                        prefsWriter.putBoolean("everyHourSms_"+savedNumber, true);
                    } else {
                        prefsWriter.putBoolean("everyHourSms_"+savedNumber, false);
                    }
                    prefsWriter.apply();
                }
            });
            autoCallCheck = (CheckBox) layout.findViewById(R.id.autoCallCheck);
            autoSmsCheck = (CheckBox) layout.findViewById(R.id.autoSMSCheck);
            // savedAutoCheck decides which boxes start checked and which saved texts are shown; a
            // code outside 00 to 03 leaves both boxes as the layout defines them.
            if (savedAutoCheck.equalsIgnoreCase("00")) {
                autoCallCheck.setChecked(false);
                autoSmsCheck.setChecked(false);
            }
            if (savedAutoCheck.equalsIgnoreCase("01")) {
                autoCallCheck.setChecked(true);
                autoCallText.setText(savedAutoCall);
                autoSmsCheck.setChecked(false);
            }
            if (savedAutoCheck.equalsIgnoreCase("02")) {
                autoCallCheck.setChecked(false);
                autoSmsCheck.setChecked(true);
                autoSmsText.setText(savedAutoSms);
            }
            if (savedAutoCheck.equalsIgnoreCase("03")) {
                autoCallCheck.setChecked(true);
                autoCallText.setText(savedAutoCall);
                autoSmsCheck.setChecked(true);
                autoSmsText.setText(savedAutoSms);
            }
            // Checking the box while its text is empty fills in the default sorry string, and
            // unchecking clears the text, so saveChanges stores an empty text for it. It is
            // attached after the initial setChecked calls, so loading the saved values does not
            // trigger it.
            autoCallCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (autoCallCheck.isChecked()) {
                        if (autoCallText.getText().toString().equalsIgnoreCase("")) {

                            autoCallText.setText(getResources().getString(R.string.sorry));
                        }
                    } else {
                        autoCallText.setText("");
                    }

                }
            });
            autoSmsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (autoSmsCheck.isChecked()) {
                        if (autoSmsText.getText().toString().equalsIgnoreCase("")) {
                            autoSmsText.setText(getResources().getString(R.string.sorry));
                        }
                    } else {
                        autoSmsText.setText("");
                    }

                }
            });

            blockInCallCheck = (CheckBox) layout.findViewById(R.id.blockInCall);
            // Call blocking starts on for codes 00 and 01, and SMS blocking for 00 and 02; code 03
            // leaves both off, matching what saveChanges writes.
            if (savedMode.equalsIgnoreCase(modeNone) || savedMode.equalsIgnoreCase(modeCallOnly)) {
                blockInCallCheck.setChecked(true);
            } else {
                blockInCallCheck.setChecked(false);
            }

            blockInSmsCheck = (CheckBox) layout.findViewById(R.id.blockInSMS);
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                blockInSmsCheck.setPadding(blockInSmsCheck
                        .getPaddingLeft()
                        + (int) (20.0f * scale + 0.5f), blockInSmsCheck
                        .getPaddingTop(), blockInSmsCheck.getPaddingRight(), blockInSmsCheck
                        .getPaddingBottom());
            }

            if (savedMode.equalsIgnoreCase(modeNone) || savedMode.equalsIgnoreCase(modeSmsOnly)) {
                blockInSmsCheck.setChecked(true);
            } else {
                blockInSmsCheck.setChecked(false);
            }

            schTitle = (TextView) layout.findViewById(R.id.schTextTitle);
            schButtonsLayout = (RelativeLayout) layout.findViewById(R.id.schBtns_rl);
            daysLayout = (LinearLayout) layout.findViewById(R.id.ll_days);
            // Checking off hides the time buttons and the days and shows the will-off text;
            // unchecking reloads the day flags from preferences and shows the schedule section
            // again.
            offCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (offCheck.isChecked()) {
                        schTitle.setText(getResources().getString(R.string.sch_will_off));
                        schButtonsLayout.setVisibility(View.GONE);
                        daysLayout.setVisibility(View.GONE);

                    } else {
                        loadDays(layout);
                        daysLayout.setVisibility(View.VISIBLE);
                        schButtonsLayout.setVisibility(View.VISIBLE);
                        schTitle.setVisibility(View.VISIBLE);
                        schTitle.setText(getResources().getString(R.string.schedule));
                    }
                }
            });

            // The schedule starts on only when the saved flag is true and the mode is not 03, the
            // code with neither block box checked. The listener is already attached, so a change
            // of state here runs it and shows or hides the section.
            if (savedFlag.equalsIgnoreCase("true") && !savedMode.equalsIgnoreCase(modeBoth)) {
                offCheck.setChecked(false);
            } else {
                offCheck.setChecked(true);
            }

            //Check common schedule is on / off
            if (prefsReader.getBoolean("commonsch", false) && !prefsReader.getString("commonschFrom", "0000").equalsIgnoreCase(prefsReader.getString("commonschTill", "0000"))) {
                // Reached only when the common schedule is switched on and its from and till
                // strings differ; equal strings, such as both left at the default 0000, count as
                // off.
                commonSchUsed = true;
                offCheck.setVisibility(View.GONE);
                daysLayout.setVisibility(View.GONE);
                schButtonsLayout.setVisibility(View.GONE);
                schTitle.setVisibility(View.VISIBLE);
                schTitle.setText(getResources().getString(R.string.switch_on_common_schedule));
                // The title becomes a link that opens the common schedule screen and closes this
                // dialog without saving.
                AppActions.styleClickableText(getActivity(), schTitle);
                schTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppActions.openCommonSchedule(getActivity());
                        dialog.dismiss();
                    }
                });
            } else {
                commonSchUsed = false;
            }

            // While the common schedule is active, the block listeners, time buttons and day
            // toggles are not set up, so fromTime and tillTime stay 0.
            if (commonSchUsed) {
            } else {
                // Runs on user clicks only. While the schedule is on, the section stays visible as
                // long as at least one block box is checked; with both unchecked, the off box and
                // the schedule controls are hidden and the not-active text is shown.
                blockInCallCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (offCheck.isChecked()) {
                            schTitle.setText(getResources().getString(R.string.sch_will_off));
                            daysLayout.setVisibility(View.GONE);
                            schButtonsLayout.setVisibility(View.GONE);

                        } else {
                            loadDays(layout);
                            daysLayout.setVisibility(View.VISIBLE);
                            schButtonsLayout.setVisibility(View.VISIBLE);
                            schTitle.setVisibility(View.VISIBLE);
                            schTitle.setText(getResources().getString(R.string.schedule));
                            if (blockInCallCheck.isChecked() || blockInSmsCheck.isChecked()) {
                                loadDays(layout);
                                daysLayout.setVisibility(View.VISIBLE);
                                schButtonsLayout.setVisibility(View.VISIBLE);
                                schTitle.setVisibility(View.VISIBLE);
                                schTitle.setText(getResources().getString(R.string.schedule));
                                offCheck.setVisibility(View.VISIBLE);
                            } else {
                                offCheck.setVisibility(View.GONE);
                                schTitle.setVisibility(View.VISIBLE);
                                schTitle.setText(getResources().getString(R.string.block_contact_is_not_active));
                                daysLayout.setVisibility(View.GONE);
                                schButtonsLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // Same logic as the call box listener, so either box gives the same result for the
                // same pair of states.
                blockInSmsCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (offCheck.isChecked()) {
                            schTitle.setText(getResources().getString(R.string.sch_will_off));
                            daysLayout.setVisibility(View.GONE);
                            schButtonsLayout.setVisibility(View.GONE);

                        } else {
                            loadDays(layout);
                            daysLayout.setVisibility(View.VISIBLE);
                            schButtonsLayout.setVisibility(View.VISIBLE);
                            schTitle.setVisibility(View.VISIBLE);
                            schTitle.setText(getResources().getString(R.string.schedule));
                            if (blockInCallCheck.isChecked() || blockInSmsCheck.isChecked()) {
                                loadDays(layout);
                                daysLayout.setVisibility(View.VISIBLE);
                                schButtonsLayout.setVisibility(View.VISIBLE);
                                schTitle.setVisibility(View.VISIBLE);
                                schTitle.setText(getResources().getString(R.string.schedule));
                                offCheck.setVisibility(View.VISIBLE);
                            } else {
                                offCheck.setVisibility(View.GONE);
                                schTitle.setVisibility(View.VISIBLE);
                                schTitle.setText(getResources().getString(R.string.block_contact_is_not_active));
                                daysLayout.setVisibility(View.GONE);
                                schButtonsLayout.setVisibility(View.GONE);
                            }
                        }


                    }
                });
                // Must run after the time buttons are bound and the saved times are loaded; it
                // sets fromTime and tillTime, which saveChanges reads.
                setupTimeButtons();

                // Binds the day toggles that saveChanges reads when it stores a schedule.
                loadDays(layout);
            }


            // The back key shows a save prompt on key release unless the event was canceled, so
            // one press gives one prompt. Yes saves and closes both dialogs, No closes both
            // without saving, and returning false leaves the event unconsumed.
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            AlertDialog.Builder builderQuit = new AlertDialog.Builder(getActivity());
                            builderQuit.setCancelable(false)
                                    .setMessage(getResources().getString(R.string.save_changes))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog2, int id) {
                                            saveChanges();
                                            dialog2.cancel();
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog2, int id) {
                                            dialog2.cancel();
                                            dialog.cancel();
                                        }
                                    });
                            builderQuit.show();
                        }
                    }
                    return false;
                }
            });
            // The attributes are copied from the window and set after show() so the dialog fills
            // the screen in both directions.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            dialog.show();

            dialog.getWindow().setAttributes(lp);
            return dialog;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            prefsEditor.putBoolean("editdialog", false);
            prefsEditor.apply();
            contactCursor.close();
            contactDb.close();
        }

    }
