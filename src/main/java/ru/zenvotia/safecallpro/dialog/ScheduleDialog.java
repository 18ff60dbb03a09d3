/*
 * Edits one contact's call schedule. It stores a from/till time pair and an on/off state in
 * ListDatabase, and a per-weekday on/off flag in multiprocess preferences under keys ending in the
 * contact key. Callers must set the static fields through the setters before the dialog is
 * created, because onCreateDialog reads scheduleId, contactKey, fromTime and tillTime directly
 * from them. The dialog shows seven weekday rows, in preference order or locale order, and two
 * buttons that open nested time pickers; each picker rewrites fromTime or tillTime and redraws the
 * till button's next-day marker. Saving writes the times, state and day flags, then calls refresh
 * on the host activity; cancelling switches the schedule off and calls the host's onCancel.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;

/**
 * Dialog fragment whose inputs arrive through static setters instead of an arguments bundle, so
 * the last values set are shared by every instance.
 */
public class ScheduleDialog extends DialogFragment {
    private String title = null;

    /**
     * Row id of the schedule in ListDatabase; it must parse as a long when either main button is
     * pressed.
     */
    static String scheduleId;
    /**
     * Appended to the title and to every "pers_sch_day_XX_" preference key, so each contact has
     * its own seven day flags.
     */
    static String contactKey;
    static String dayLabel;
    /**
     * Times are held as HHMM integers, for example 2230 for 22:30 or 930 for 09:30; hours and
     * minutes are recovered with /100 and %100.
     */
    static int fromTime;
    static int tillTime;
    /**
     * Formatted till time without the next-day suffix; kept so the suffix can be added or dropped
     * by setting the button text again from this plain value.
     */
    String tillTimeText = "00:00";
    /**
     * Opened in onCreateDialog; the one editor is reused by the save and skip paths and committed
     * with apply().
     */
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;
    MultiprocessPreferences.Editor preferencesEditor;
    /**
     * Opened in onCreateDialog and closed in onDestroy; the button handlers use it in between.
     */
    private ListDatabase scheduleDb;

    /**
     * Suffix text shown after the till time when the range runs past midnight; built once in
     * onCreateDialog.
     */
    Spannable nextDaySpan;
    String nextDaySuffix;
    Button buttonFrom;
    Button buttonTill;

    public static void setScheduleId(String id){
        scheduleId = id;}

    public static void setContactKey(String key){
        contactKey = key;}

    public static void setDayLabel(String day){
        dayLabel = day;}

    /**
     * Expects the HHMM value as decimal text, for example "0930" becomes 930; text that is not a
     * number makes parseInt throw NumberFormatException.
     */
    public static void setFromTime(String time){
        fromTime = Integer.parseInt(time);}

    public static void setTillTime(String time){
        tillTime = Integer.parseInt(time);}

    /**
     * Creates the fragment with no arguments; everything it needs must already be in the static
     * fields.
     */
    public static ScheduleDialog newInstance(){return new ScheduleDialog(); }

    /**
     * Host activities implement this to learn that the user pressed cancel; the fragment finds it
     * by casting getActivity().
     */
    public interface CancelListener{
        void onCancel();
    }

    /**
     * Builds the whole dialog: the layout, the weekday rows and their saved state, the time
     * buttons and their pickers, and the save and cancel handlers, which all share the local views
     * through final captures.
     */
    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Wrapping the activity in DialogTheme styles the alert without changing the activity's
        // own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.dialog_sch, null);
        dialoglayout.setBackgroundColor(this.getResources().getColor(R.color.white));

        // The preferences are read here to set up the day rows and written later by the save
        // handlers.
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
        preferencesEditor = preferences.edit();

        AppLog.d("DDF here dfragmentsch");
        title = getString(R.string.title_dfragmentSCH);
        nextDaySuffix = " " + getString(R.string.next_day);
        scheduleDb = new ListDatabase(getActivity());
        scheduleDb.open();
        // Back presses and outside touches do not close the dialog, so it closes through one of
        // the two buttons or through onPause.
        builder.setCancelable(false);

        builder.setTitle(title + " " + contactKey);

        final CheckBox schedCheck = (CheckBox) dialoglayout.findViewById(R.id.schChk);
        // Always starts ticked; unticking it before saving switches the schedule off instead of
        // storing times.
        schedCheck.setChecked(true);
        final CheckBox byDayCheck = (CheckBox) dialoglayout.findViewById(R.id.byDay);

        //Minimum height of each day row: 50dp converted to pixels
        final int dowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());

        // One LayoutParams object is shared by all seven rows, and lparams2 by all six dividers,
        // so changing either one changes every row or divider that uses it.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout dowLayout = (LinearLayout) dialoglayout.findViewById(R.id.dows);
        final CheckedTextView dayMo = new CheckedTextView(getActivity());
        dayMo.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        dayMo.setPadding(10, 10, 10, 10);
        dayMo.setLayoutParams(lparams);
        dayMo.setGravity(Gravity.CENTER_VERTICAL);
        dayMo.setMinHeight(dowPadding);

        final CheckedTextView dayTu = new CheckedTextView(getActivity());
        dayTu.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        dayTu.setPadding(10, 10, 10, 10);
        dayTu.setGravity(Gravity.CENTER_VERTICAL);
        dayTu.setLayoutParams(lparams);
        dayTu.setMinHeight(dowPadding);

        final CheckedTextView dayWe = new CheckedTextView(getActivity());
        dayWe.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        dayWe.setPadding(10, 10, 10, 10);
        dayWe.setGravity(Gravity.CENTER_VERTICAL);
        dayWe.setLayoutParams(lparams);
        dayWe.setMinHeight(dowPadding);

        final CheckedTextView dayTh = new CheckedTextView(getActivity());
        dayTh.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        dayTh.setPadding(10, 10, 10, 10);
        dayTh.setGravity(Gravity.CENTER_VERTICAL);
        dayTh.setLayoutParams(lparams);
        dayTh.setMinHeight(dowPadding);

        final CheckedTextView dayFr = new CheckedTextView(getActivity());
        dayFr.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        dayFr.setPadding(10, 10, 10, 10);
        dayFr.setGravity(Gravity.CENTER_VERTICAL);
        dayFr.setLayoutParams(lparams);
        dayFr.setMinHeight(dowPadding);

        final CheckedTextView daySa = new CheckedTextView(getActivity());
        daySa.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        daySa.setPadding(10, 10, 10, 10);
        daySa.setGravity(Gravity.CENTER_VERTICAL);
        daySa.setLayoutParams(lparams);
        daySa.setMinHeight(dowPadding);

        final CheckedTextView daySu = new CheckedTextView(getActivity());
        daySu.setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
        daySu.setPadding(10, 10, 10, 10);
        daySu.setGravity(Gravity.CENTER_VERTICAL);
        daySu.setLayoutParams(lparams);
        daySu.setMinHeight(dowPadding);

        // Dividers are 1 pixel tall, not 1dp, and inset 10 pixels on each side.
        LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lparams2.leftMargin = 10;
        lparams2.rightMargin = 10;

        //Build dividers
        final View divider1 = new View(getActivity());
        divider1.setLayoutParams(lparams2);
        divider1.setBackgroundColor(Color.parseColor("#DADADC"));
        final View divider2 = new View(getActivity());
        divider2.setLayoutParams(lparams2);
        divider2.setBackgroundColor(Color.parseColor("#DADADC"));
        final View divider3 = new View(getActivity());
        divider3.setLayoutParams(lparams2);
        divider3.setBackgroundColor(Color.parseColor("#DADADC"));
        final View divider4 = new View(getActivity());
        divider4.setLayoutParams(lparams2);
        divider4.setBackgroundColor(Color.parseColor("#DADADC"));
        final View divider5 = new View(getActivity());
        divider5.setLayoutParams(lparams2);
        divider5.setBackgroundColor(Color.parseColor("#DADADC"));
        final View divider6 = new View(getActivity());
        divider6.setLayoutParams(lparams2);
        divider6.setBackgroundColor(Color.parseColor("#DADADC"));

        // Calendar reports Sunday as 1 and Monday as 2; this value is used only when the app's own
        // first-day switch is off.
        final int firstDayOfWeek = Calendar
                .getInstance(getActivity().getResources().getConfiguration().locale)
                .getFirstDayOfWeek();

        //Setting "first day of the week" layout
        if (preferences.getBoolean("firstdayofweek_sw", false)) {
            // With the switch on, a stored value of 1 gives a Sunday-first list and any other
            // value gives Monday-first; 2 is the default when nothing is stored.
            if (preferences.getInt("firstdayofweek", 2) == 1) {//start from Sunday
                dowLayout.addView(daySu);
                dowLayout.addView(divider1);
                dowLayout.addView(dayMo);
                dowLayout.addView(divider2);
                dowLayout.addView(dayTu);
                dowLayout.addView(divider3);
                dowLayout.addView(dayWe);
                dowLayout.addView(divider4);
                dowLayout.addView(dayTh);
                dowLayout.addView(divider5);
                dowLayout.addView(dayFr);
                dowLayout.addView(divider6);
                dowLayout.addView(daySa);
            } else {//start from Monday
                dowLayout.addView(dayMo);
                dowLayout.addView(divider1);
                dowLayout.addView(dayTu);
                dowLayout.addView(divider2);
                dowLayout.addView(dayWe);
                dowLayout.addView(divider3);
                dowLayout.addView(dayTh);
                dowLayout.addView(divider4);
                dowLayout.addView(dayFr);
                dowLayout.addView(divider5);
                dowLayout.addView(daySa);
                dowLayout.addView(divider6);
                dowLayout.addView(daySu);
            }
        } else {//first day switch is off, following the locale's first day of week
            // Any locale whose week does not start on Sunday, for example one that starts on
            // Saturday (7), gets the Monday-first list.
            if(firstDayOfWeek == 1){//first day of week is Sunday by default
                dowLayout.addView(daySu);
                dowLayout.addView(divider1);
                dowLayout.addView(dayMo);
                dowLayout.addView(divider2);
                dowLayout.addView(dayTu);
                dowLayout.addView(divider3);
                dowLayout.addView(dayWe);
                dowLayout.addView(divider4);
                dowLayout.addView(dayTh);
                dowLayout.addView(divider5);
                dowLayout.addView(dayFr);
                dowLayout.addView(divider6);
                dowLayout.addView(daySa);
            } else {//first day is Monday by default
                dowLayout.addView(dayMo);
                dowLayout.addView(divider1);
                dowLayout.addView(dayTu);
                dowLayout.addView(divider2);
                dowLayout.addView(dayWe);
                dowLayout.addView(divider3);
                dowLayout.addView(dayTh);
                dowLayout.addView(divider4);
                dowLayout.addView(dayFr);
                dowLayout.addView(divider5);
                dowLayout.addView(daySa);
                dowLayout.addView(divider6);
                dowLayout.addView(daySu);
            }
        }
        // Texts are set after the rows are added, so the same text is shown whatever the order.
        dayMo.setText(getActivity().getResources().getString(R.string.day_mo_full));
        dayTu.setText(getActivity().getResources().getString(R.string.day_tu_full));
        dayWe.setText(getActivity().getResources().getString(R.string.day_we_full));
        dayTh.setText(getActivity().getResources().getString(R.string.day_th_full));
        dayFr.setText(getActivity().getResources().getString(R.string.day_fr_full));
        daySa.setText(getActivity().getResources().getString(R.string.day_sa_full));
        daySu.setText(getActivity().getResources().getString(R.string.day_su_full));

        // The by-day box and the rows start from the day flags saved for this number. With all
        // seven days set, as for a new schedule, the box starts unticked.
        byDayCheck.setChecked(!(preferences.getBoolean("pers_sch_day_Mo_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_Tu_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_We_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_Th_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_Fr_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_Sa_" + contactKey, true) &&
                preferences.getBoolean("pers_sch_day_Su_" + contactKey, true)));
        // Only a ticked box shows the saved flags. For example, if only Sa was saved as false, not
        // every flag is true, so the box starts ticked with every row except Saturday checked.
        // Unticked, every row is disabled, cleared and greyed.
        if(byDayCheck.isChecked()){
            dayMo.setEnabled(true);
            dayMo.setChecked(preferences.getBoolean("pers_sch_day_Mo_" + contactKey, true));
            dayMo.setTextColor(getActivity().getResources().getColor(R.color.black));
            dayTu.setEnabled(true);
            dayTu.setChecked(preferences.getBoolean("pers_sch_day_Tu_" + contactKey, true));
            dayTu.setTextColor(getActivity().getResources().getColor(R.color.black));
            dayWe.setEnabled(true);
            dayWe.setChecked(preferences.getBoolean("pers_sch_day_We_" + contactKey, true));
            dayWe.setTextColor(getActivity().getResources().getColor(R.color.black));
            dayTh.setEnabled(true);
            dayTh.setChecked(preferences.getBoolean("pers_sch_day_Th_" + contactKey, true));
            dayTh.setTextColor(getActivity().getResources().getColor(R.color.black));
            dayFr.setEnabled(true);
            dayFr.setChecked(preferences.getBoolean("pers_sch_day_Fr_" + contactKey, true));
            dayFr.setTextColor(getActivity().getResources().getColor(R.color.black));
            daySa.setEnabled(true);
            daySa.setChecked(preferences.getBoolean("pers_sch_day_Sa_" + contactKey, true));
            daySa.setTextColor(getActivity().getResources().getColor(R.color.black));
            daySu.setEnabled(true);
            daySu.setChecked(preferences.getBoolean("pers_sch_day_Su_" + contactKey, true));
            daySu.setTextColor(getActivity().getResources().getColor(R.color.black));
        } else {
            dayMo.setEnabled(false);
            dayMo.setChecked(false);
            dayMo.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            dayTu.setEnabled(false);
            dayTu.setChecked(false);
            dayTu.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            dayWe.setEnabled(false);
            dayWe.setChecked(false);
            dayWe.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            dayTh.setEnabled(false);
            dayTh.setChecked(false);
            dayTh.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            dayFr.setEnabled(false);
            dayFr.setChecked(false);
            dayFr.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            daySa.setEnabled(false);
            daySa.setChecked(false);
            daySa.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
            daySu.setEnabled(false);
            daySu.setChecked(false);
            daySu.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
        }

        // Ticking the box by hand checks all seven rows instead of restoring the saved flags, and
        // unticking it clears them all; the day flags are written only when the user saves.
        byDayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(byDayCheck.isChecked()){
                    dayMo.setEnabled(true);
                    dayMo.setChecked(true);
                    dayMo.setTextColor(getActivity().getResources().getColor(R.color.black));
                    dayTu.setEnabled(true);
                    dayTu.setChecked(true);
                    dayTu.setTextColor(getActivity().getResources().getColor(R.color.black));
                    dayWe.setEnabled(true);
                    dayWe.setChecked(true);
                    dayWe.setTextColor(getActivity().getResources().getColor(R.color.black));
                    dayTh.setEnabled(true);
                    dayTh.setChecked(true);
                    dayTh.setTextColor(getActivity().getResources().getColor(R.color.black));
                    dayFr.setEnabled(true);
                    dayFr.setChecked(true);
                    dayFr.setTextColor(getActivity().getResources().getColor(R.color.black));
                    daySa.setEnabled(true);
                    daySa.setChecked(true);
                    daySa.setTextColor(getActivity().getResources().getColor(R.color.black));
                    daySu.setEnabled(true);
                    daySu.setChecked(true);
                    daySu.setTextColor(getActivity().getResources().getColor(R.color.black));
                } else {
                    dayMo.setEnabled(false);
                    dayMo.setChecked(false);
                    dayMo.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    dayTu.setEnabled(false);
                    dayTu.setChecked(false);
                    dayTu.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    dayWe.setEnabled(false);
                    dayWe.setChecked(false);
                    dayWe.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    dayTh.setEnabled(false);
                    dayTh.setChecked(false);
                    dayTh.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    dayFr.setEnabled(false);
                    dayFr.setChecked(false);
                    dayFr.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    daySa.setEnabled(false);
                    daySa.setChecked(false);
                    daySa.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                    daySu.setEnabled(false);
                    daySu.setChecked(false);
                    daySu.setTextColor(getActivity().getResources().getColor(R.color.gray_uncheck));
                }
            }
        });
        AppActions.bindDayViews(getActivity(), dayMo, dayTu, dayWe, dayTh, dayFr, daySa, daySu);
        //Building next day suffix as spannable string
        nextDaySpan = new SpannableString(nextDaySuffix);
        // The span covers characters 0 to 9 of the suffix, so the leading space plus the next_day
        // string must be at least nine characters; setSpan throws IndexOutOfBoundsException on a
        // shorter string. Text past index 9 stays full size.
        nextDaySpan.setSpan(new RelativeSizeSpan(0.5f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        buttonFrom = (Button) dialoglayout.findViewById(R.id.buttonFrom);
        buttonTill = (Button) dialoglayout.findViewById(R.id.buttonTill);

        // Splits HHMM into zero-padded parts: 930 gives "09" and "30", which form "09:30".
        String strFromTimeTrunc = String.format("%1$02d", fromTime / 100);
        String strFromTimeMod = String.format("%1$02d", fromTime % 100);
        String resultFrom24 = strFromTimeTrunc+":"+strFromTimeMod;
        String resultFrom;
        // In 12-hour mode the four-digit string, for example "0930", is passed to
        // AppActions.to12HourFormat, and its result is shown instead.
        if(!DateFormat.is24HourFormat(getActivity())){
            resultFrom = AppActions.to12HourFormat(strFromTimeTrunc+strFromTimeMod);
        } else {
           resultFrom = resultFrom24;
        }
        buttonFrom.setText(resultFrom);

        String strTimeTrunc = String.format("%1$02d", tillTime / 100);
        String strTimeMod = String.format("%1$02d", tillTime % 100);
        tillTimeText = strTimeTrunc+":"+strTimeMod;
        if(!DateFormat.is24HourFormat(getActivity())){
            tillTimeText = AppActions.to12HourFormat(strTimeTrunc+strTimeMod);
        }
        buttonTill.setText(tillTimeText);

        // A start later than the end means the range crosses midnight. From 2200 till 700 shows
        // the till button as "07:00" plus the half-size next-day suffix. Equal times get no
        // suffix.
        if (fromTime > tillTime) {
            buttonTill.setText(TextUtils.concat(tillTimeText, nextDaySpan));
        }

        // Opens a nested picker for the start time; the value changes only when OK is pressed, and
        // nothing is stored until the main save button runs.
        buttonFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d("DDT_ btnFrom clicked");
                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialoglayoutfrom = inflater.inflate(R.layout.dialog_sch_from, null);
                final TimePicker picker = (TimePicker) dialoglayoutfrom.findViewById(R.id.timePickerFrom);
                // The picker is switched to 24-hour view only when the device uses 24-hour time,
                // so in 12-hour mode it keeps its own default view.
                if (DateFormat.is24HourFormat(getActivity())) {
                    picker.setIs24HourView(true);
                }
                AlertDialog.Builder builderFrom = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
                dialoglayoutfrom.setBackgroundColor(getResources().getColor(R.color.white));

                builderFrom.setCancelable(false);
                builderFrom.setView(dialoglayoutfrom);
                builderFrom.setTitle(R.string.title_set_from_time);
                builderFrom.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Hours and minutes are padded to two digits before they are joined and
                        // parsed, so 7:05 gives "0705" and then 705. Without padding, 7:05 would
                        // become "75".
                        String resultHr = String.valueOf(picker.getCurrentHour() > 9 ? picker.getCurrentHour() : "0" + picker.getCurrentHour());
                        String resultMn = String.valueOf(picker.getCurrentMinute() > 9 ? picker.getCurrentMinute() : "0" + picker.getCurrentMinute());
                        fromTime = Integer.parseInt(resultHr + resultMn);

                        String resultFrom24 = resultHr+":"+resultMn;
                        String resultFrom;
                        if(!DateFormat.is24HourFormat(getActivity())){
                            resultFrom = AppActions.to12HourFormat(resultHr+resultMn);
                        } else {
                            resultFrom = resultFrom24;
                        }
                        buttonFrom.setText(resultFrom);
                        AppLog.d("DDT_ resultFrom="+resultFrom);
                        AppLog.d("DDT_ resultFr="+fromTime);
                        AppLog.d("DDT_ resultTill="+tillTimeText);
                        AppLog.d("DDT_ resultTl="+tillTime);

                        // The suffix is appended only if the till text does not already show it;
                        // when the new start no longer passes the end, the plain tillTimeText
                        // removes any suffix.
                        if (fromTime > tillTime) {
                            if(!buttonTill.getText().toString().contains(nextDaySuffix)) {
                                buttonTill.setText(TextUtils.concat(tillTimeText, nextDaySpan));
                            }
                        } else{
                            buttonTill.setText(tillTimeText);
                        }
                    }
                });
                // Pressing a builder button closes the picker without help, so the empty handler
                // just leaves fromTime as it was.
                builderFrom.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderFrom.create().show();
            }
        });

        // Opens a nested picker for the end time, with the same padding and 12/24-hour handling as
        // the start picker.
        buttonTill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                final View dialoglayouttill = inflater.inflate(R.layout.dialog_sch_till, null);
                final TimePicker picker = (TimePicker) dialoglayouttill.findViewById(R.id.timePickerTill);
                if (DateFormat.is24HourFormat(getActivity())) {
                    picker.setIs24HourView(true);
                }

                AlertDialog.Builder builderTill = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        R.style.DialogTheme));
                dialoglayouttill.setBackgroundColor(getResources().getColor(R.color.white));

                builderTill.setView(dialoglayouttill);
                builderTill.setCancelable(false);
                builderTill.setTitle(R.string.title_set_till_time);
                builderTill.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String resultHr = String.valueOf(picker.getCurrentHour() > 9 ? picker.getCurrentHour() : "0" + picker.getCurrentHour());
                        String resultMn = String.valueOf(picker.getCurrentMinute() > 9 ? picker.getCurrentMinute() : "0" + picker.getCurrentMinute());
                        // tillTime and its plain text are both refreshed before the suffix is
                        // chosen, so the later check against fromTime sees the new end time.
                        tillTime = Integer.parseInt(resultHr + resultMn);
                        tillTimeText = resultHr+":"+resultMn;
                        if(!DateFormat.is24HourFormat(getActivity())){
                            tillTimeText = AppActions.to12HourFormat(resultHr+resultMn);
                        }

                        // Unlike the start picker, this handler always sets the text again from
                        // tillTimeText, so the suffix cannot be doubled.
                        if (fromTime > tillTime) {
                            buttonTill.setText(TextUtils.concat(tillTimeText, nextDaySpan));
                        } else
                            buttonTill.setText(tillTimeText);
                    }
                });
                builderTill.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderTill.create().show();
            }
        });


        builder.setView(dialoglayout);
        // Saves the dialog. With the schedule box unticked it only turns the schedule off and
        // resets the day flags. With it ticked, equal times are rejected and other times are
        // stored along with the chosen days.
        builder.setPositiveButton(R.string.set_dfragmentSCH, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                // scheduleId must hold a numeric row id; a null or non-numeric value makes
                // parseLong throw before anything is written.
                long cId = Long.parseLong(scheduleId);
                // Turning the schedule off stores state "false" and sets all seven day flags to
                // true, so the next time the dialog opens its by-day box starts unticked. The
                // stored times are not changed.
                if (!schedCheck.isChecked()) {
                    scheduleDb.setScheduleState(cId, "false");
                    preferencesEditor.putBoolean("pers_sch_day_Mo_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_Tu_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_We_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_Th_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_Fr_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_Sa_" + contactKey, true);
                    preferencesEditor.putBoolean("pers_sch_day_Su_" + contactKey, true);

                    preferencesEditor.apply();
                } else {
                    String strFr = String.valueOf(fromTime);
                    String strTl = String.valueOf(tillTime);
                    // Start and end are compared as decimal strings of the HHMM values, so only
                    // the exact same minute counts as equal. For example, 900 and 900 show the
                    // toast, and nothing is written, not even the state.
                    if(!strFr.equalsIgnoreCase(strTl)) {

                        // The times are written before the state is set to "true", all through the
                        // same database row id.
                        scheduleDb.updateSchFrom(cId, strFr);
                        scheduleDb.updateSchTill(cId, strTl);
                        scheduleDb.setScheduleState(cId, "true");

                        // With the box ticked, each row's check state is saved as its flag, so
                        // leaving every row clear stores seven false flags. With it unticked, all
                        // seven are stored as true, which the dialog reads as no day filter.
                        if (byDayCheck.isChecked()){
                            AppLog.d("BAF_ byDay is checked true");
                            if(dayMo.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Mo_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Mo_" + contactKey, false);}
                            if(dayTu.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Tu_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Tu_" + contactKey, false);}
                            if(dayWe.isChecked()){preferencesEditor.putBoolean("pers_sch_day_We_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_We_" + contactKey, false);}
                            if(dayTh.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Th_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Th_" + contactKey, false);}
                            if(dayFr.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Fr_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Fr_" + contactKey, false);}
                            if(daySa.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Sa_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Sa_" + contactKey, false);}
                            if(daySu.isChecked()){preferencesEditor.putBoolean("pers_sch_day_Su_" + contactKey, true);}
                            else {preferencesEditor.putBoolean("pers_sch_day_Su_" + contactKey, false);}
                        } else {
                            preferencesEditor.putBoolean("pers_sch_day_Mo_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_Tu_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_We_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_Th_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_Fr_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_Sa_" + contactKey, true);
                            preferencesEditor.putBoolean("pers_sch_day_Su_" + contactKey, true);
                        }
                        // apply() commits the flags without waiting for the write to finish; a
                        // single call covers both branches above.
                        preferencesEditor.apply();
                    }else{
                        Toast.makeText(getActivity(), getResources().getString(R.string.schedule_is_not_set),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // Runs after every branch, the toast case included. If the host activity does not
                // implement RefreshListener, the cast throws, and the exception is caught and
                // logged.
                try {
                    ActivityCallbacks.RefreshListener listener = (ActivityCallbacks.RefreshListener)getActivity();
                    listener.refresh("non");
                    } catch (Exception e) {
                        Log.e("DFragmentSCH", "Catch was by click in DFragmentSCH");
                    }
            }
        });
        // Cancelling always stores state "false" for this schedule and leaves the stored times and
        // day flags unchanged.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which){
                long cId = Long.parseLong(scheduleId);
                scheduleDb.setScheduleState(cId, "false");
                try {
                    // A host that does not implement CancelListener causes a ClassCastException,
                    // which is caught and logged at debug level.
                    CancelListener listener1 = (CancelListener)getActivity();
                    listener1.onCancel();
                    } catch (Exception e) {
                        Log.d("DFragmentSCH", "Catch was by click in DFragmentSCH");
                    }
                }
            });
        return builder.create();
    }

    /**
     * Closes the database opened in onCreateDialog; if that method never ran, scheduleDb is still
     * null here.
     */
    @Override
    public void onDestroy()    {
        super.onDestroy();
        scheduleDb.close();
    }

    /**
     * Dismisses the dialog whenever the fragment pauses. Neither button handler runs then, so the
     * database and preferences keep their previous values.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dismiss();
        }
    @Override
    public void onResume() {
        super.onResume();
        }

}
