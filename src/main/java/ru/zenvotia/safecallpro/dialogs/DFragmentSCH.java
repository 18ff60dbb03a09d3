/*
 * Builds a non-cancelable dialog for choosing the weekdays and the time range of a scheduled call.
 * Callers set the title text and the start and end times through the static setters, then create
 * the fragment with newInstance. onCreateDialog reads that static state, orders seven weekday rows
 * by the configured or the locale's first day of the week, and formats both times for the device's
 * 12- or 24-hour clock. Save, Cancel, the select-all toggle and the time buttons are handled by
 * listener classes that receive this fragment and its views. A reminders database adapter is
 * opened when the dialog is built and closed in onDestroy.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;

public class DFragmentSCH extends DialogFragment {

    Button startButton, endButton;
    Spannable suffixSpan;
    MultiprocessPreferences$MultiprocessSharedPreferences prefs;
    MultiprocessPreferences$Editor prefsEditor;
    /**
     * These static texts are shared by every instance and are meant to be set before the dialog is
     * built; onCreateDialog appends titleText to the title.
     */
    static String titleText;
    static String headerText;
    static String footerText;
    RemindersDbAdapter reminders;
    private String title = null;
    String rangeSuffix;
    /**
     * The range bounds are HHMM integers, for example 2230 for 22:30. Because they are static,
     * onCreateDialog reads whatever the setters last stored, whichever instance it runs on.
     */
    static int startTime, endTime;
    String defaultTime = "00:00";
    
    public DFragmentSCH() {
        // Empty constructor required for DialogFragment
    }
    
    public static void setHeaderText(String headerString) {
        headerText = headerString;
    }
    
    public static void setTitleText(String faq2) {
        titleText = faq2;
    }
    
    public static void setFooterText(String faq3) {
        footerText = faq3;
    }
    
    /**
     * Parses the HHMM digits. A null or non-numeric string throws NumberFormatException and leaves
     * the previous value in place.
     */
    public static void setStartTime(String start_time) {
        startTime = Integer.parseInt(start_time);
    }
    
    public static void setEndTime(String end_time) {
        endTime = Integer.parseInt(end_time);
    }

    /**
     * Takes no arguments, so all configuration comes from the static setters, which must run
     * before the dialog is created.
     */
    public static DFragmentSCH newInstance() {
        DFragmentSCH frag = new DFragmentSCH();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder works on a black-themed context, so the dialog and its buttons use that
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
        LayoutInflater inflater;
        inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_scheduled_calls, null);
        view.setBackgroundColor(getResources().getColor(R.color.black_translucent));
        
        // These preferences supply the first-day-of-week choice that decides the row order below.
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        
        title = getString(R.string.holder_scheduled_call);
        rangeSuffix = " " + getString(R.string.clocks_suffix);
        
        // The adapter is opened here and closed in onDestroy, so it stays open as long as the
        // fragment.
        reminders = new RemindersDbAdapter(getActivity());
        reminders.open();
        
        // A non-cancelable dialog ignores the back key and outside touches, so it closes only
        // through Save, Cancel or the dismiss in onPause.
        builder.setCancelable(false);
        builder.setTitle(title + " " + titleText);
        TextView h1 = (TextView) view.findViewById(R.id.reminder_days);
        h1.setText(getResources().getString(R.string.holder_irdays_header));
        CheckedTextView selectAllBtn = (CheckedTextView) view.findViewById(R.id.reminder_select_all);
        // Converts 50 dp to pixels for the minimum row height; at a density of 2.0 this is 100 px.
        int dimensionInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout wdaysLayout = (LinearLayout) view.findViewById(R.id.weekdays);
        // chk1 to chk7 become Monday to Sunday through the texts set below. They share one
        // LayoutParams and differ only in their label.
        final CheckedTextView chk1 = new CheckedTextView(getActivity());
        chk1.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk1.setPadding(10, 10, 10, 10);
        chk1.setLayoutParams(params);
        chk1.setGravity(Gravity.CENTER_VERTICAL);
        chk1.setMinHeight(dimensionInDp);
        final CheckedTextView chk2 = new CheckedTextView(getActivity());
        chk2.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk2.setPadding(10, 10, 10, 10);
        chk2.setGravity(Gravity.CENTER_VERTICAL);
        chk2.setLayoutParams(params);
        chk2.setMinHeight(dimensionInDp);
        final CheckedTextView chk3 = new CheckedTextView(getActivity());
        chk3.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk3.setPadding(10, 10, 10, 10);
        chk3.setGravity(Gravity.CENTER_VERTICAL);
        chk3.setLayoutParams(params);
        chk3.setMinHeight(dimensionInDp);
        final CheckedTextView chk4 = new CheckedTextView(getActivity());
        chk4.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk4.setPadding(10, 10, 10, 10);
        chk4.setGravity(Gravity.CENTER_VERTICAL);
        chk4.setLayoutParams(params);
        chk4.setMinHeight(dimensionInDp);
        final CheckedTextView chk5 = new CheckedTextView(getActivity());
        chk5.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk5.setPadding(10, 10, 10, 10);
        chk5.setGravity(Gravity.CENTER_VERTICAL);
        chk5.setLayoutParams(params);
        chk5.setMinHeight(dimensionInDp);
        final CheckedTextView chk6 = new CheckedTextView(getActivity());
        chk6.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk6.setPadding(10, 10, 10, 10);
        chk6.setGravity(Gravity.CENTER_VERTICAL);
        chk6.setLayoutParams(params);
        chk6.setMinHeight(dimensionInDp);
        final CheckedTextView chk7 = new CheckedTextView(getActivity());
        chk7.setCheckMarkDrawable(R.drawable.abc_list_pressed_holo_light);
        chk7.setPadding(10, 10, 10, 10);
        chk7.setGravity(Gravity.CENTER_VERTICAL);
        chk7.setLayoutParams(params);
        chk7.setMinHeight(dimensionInDp);
        
        // Each separator is a 1 px line inset 10 px on each side; six of them sit between the
        // seven day rows.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        pp.leftMargin = 10;
        pp.rightMargin = 10;
        View tv1 = new View(getActivity());
        tv1.setLayoutParams(pp);
        tv1.setBackgroundColor(Color.parseColor("#DADADC"));
        View tv2 = new View(getActivity());
        tv2.setLayoutParams(pp);
        tv2.setBackgroundColor(Color.parseColor("#DADADC"));
        View tv3 = new View(getActivity());
        tv3.setLayoutParams(pp);
        tv3.setBackgroundColor(Color.parseColor("#DADADC"));
        View tv4 = new View(getActivity());
        tv4.setLayoutParams(pp);
        tv4.setBackgroundColor(Color.parseColor("#DADADC"));
        View tv5 = new View(getActivity());
        tv5.setLayoutParams(pp);
        tv5.setBackgroundColor(Color.parseColor("#DADADC"));
        View tv6 = new View(getActivity());
        tv6.setLayoutParams(pp);
        tv6.setBackgroundColor(Color.parseColor("#DADADC"));
        
        // Order the weekdays by the configured or the locale's first day of the week (1 = Sunday)
        int fda1 = java.util.Calendar.getInstance(getActivity().getResources().getConfiguration().locale).getFirstDayOfWeek();
        // The stored day is used only when the firstdayofweek_sw switch is on, with 2 as the
        // default when no day is stored; otherwise the locale decides. A locale whose week starts
        // on Sunday gives fda1 = 1, which puts Sunday at the top.
        boolean sundayFirst = prefs.getBoolean("firstdayofweek_sw", false)
                ? prefs.getInt("firstdayofweek", 2) == 1 : fda1 == 1;
        // Sunday-first puts chk7 at the top and moves the other rows down one place, while a
        // separator still sits between every two rows.
        if (sundayFirst) {
            wdaysLayout.addView(chk7);
            wdaysLayout.addView(tv1);
            wdaysLayout.addView(chk1);
            wdaysLayout.addView(tv2);
            wdaysLayout.addView(chk2);
            wdaysLayout.addView(tv3);
            wdaysLayout.addView(chk3);
            wdaysLayout.addView(tv4);
            wdaysLayout.addView(chk4);
            wdaysLayout.addView(tv5);
            wdaysLayout.addView(chk5);
            wdaysLayout.addView(tv6);
            wdaysLayout.addView(chk6);
        } else {
            wdaysLayout.addView(chk1);
            wdaysLayout.addView(tv1);
            wdaysLayout.addView(chk2);
            wdaysLayout.addView(tv2);
            wdaysLayout.addView(chk3);
            wdaysLayout.addView(tv3);
            wdaysLayout.addView(chk4);
            wdaysLayout.addView(tv4);
            wdaysLayout.addView(chk5);
            wdaysLayout.addView(tv5);
            wdaysLayout.addView(chk6);
            wdaysLayout.addView(tv6);
            wdaysLayout.addView(chk7);
        }
        
        chk1.setText(getActivity().getResources().getString(R.string.Monday));
        chk2.setText(getActivity().getResources().getString(R.string.Tuesday));
        chk3.setText(getActivity().getResources().getString(R.string.Wednesday));
        chk4.setText(getActivity().getResources().getString(R.string.Thursday));
        chk5.setText(getActivity().getResources().getString(R.string.Friday));
        chk6.setText(getActivity().getResources().getString(R.string.Saturday));
        chk7.setText(getActivity().getResources().getString(R.string.Sunday));
        // selectAllBtn comes straight from the freshly inflated layout, so this reads the layout's
        // initial state. If it is checked, every day is enabled, checked and blue; otherwise every
        // day is disabled, unchecked and gray.
        if (selectAllBtn.isChecked()) {
            chk1.setEnabled(true);
            chk1.setChecked(true);
            chk1.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk2.setEnabled(true);
            chk2.setChecked(true);
            chk2.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk3.setEnabled(true);
            chk3.setChecked(true);
            chk3.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk4.setEnabled(true);
            chk4.setChecked(true);
            chk4.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk5.setEnabled(true);
            chk5.setChecked(true);
            chk5.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk6.setEnabled(true);
            chk6.setChecked(true);
            chk6.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
            chk7.setEnabled(true);
            chk7.setChecked(true);
            chk7.setTextColor(getActivity().getResources().getColor(R.color.holo_blue_light));
        } else {
            chk1.setEnabled(false);
            chk1.setChecked(false);
            chk1.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk2.setEnabled(false);
            chk2.setChecked(false);
            chk2.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk3.setEnabled(false);
            chk3.setChecked(false);
            chk3.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk4.setEnabled(false);
            chk4.setChecked(false);
            chk4.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk5.setEnabled(false);
            chk5.setChecked(false);
            chk5.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk6.setEnabled(false);
            chk6.setChecked(false);
            chk6.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
            chk7.setEnabled(false);
            chk7.setChecked(false);
            chk7.setTextColor(getActivity().getResources().getColor(R.color.holo_gray_light));
        }
        
        // The toggle listener and the save listener receive the same seven row views that were
        // added to the layout above.
        selectAllBtn.setOnClickListener(new CheckToggleListener(this, selectAllBtn, chk1, chk2, chk3, chk4, chk5, chk6, chk7));
        
        Utility.bindOptionClicks(getActivity(), chk1, chk2, chk3, chk4, chk5, chk6, chk7);
        
        // The suffix is drawn at half size after the end time. The span covers characters 0 to 9,
        // so rangeSuffix (a space plus the clocks_suffix string) must be at least 9 characters
        // long, or setSpan throws.
        suffixSpan = new SpannableString(rangeSuffix);
        suffixSpan.setSpan(new RelativeSizeSpan(0.5f), 0, 9,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        startButton = (Button) view.findViewById(R.id.start_time_button);
        endButton = (Button) view.findViewById(R.id.end_time_button);
        // Times are stored as HHMM integers
        String hr = String.format("%1$02d", (startTime/100));
        String mn = String.format("%1$02d", (startTime%100));
        String btnST = hr + ":" + mn;
        // In 12-hour mode, hours 1 to 11 keep their padding and get AM (930 becomes "09:30 AM").
        // Hours 13 to 23 have 12 subtracted, are not padded and get PM (1430 becomes "2:30 PM").
        // Hour 12 gives "12:.. PM" and hour 0 gives "12:.. AM". An hour of 24 or more matches no
        // case and keeps its 24-hour text.
        if (!DateFormat.is24HourFormat(getActivity())) {
            if (Integer.parseInt(hr) > 0 && Integer.parseInt(hr) < 12) btnST = hr + ":" + mn + " AM"; else
            if (12 < Integer.parseInt(hr) && Integer.parseInt(hr) < 24) btnST = String.valueOf(Integer.parseInt(hr)-12) + ":" + mn + " PM"; else
            if (Integer.parseInt(hr) == 12) btnST = "12:" + mn + " PM"; else
            if (Integer.parseInt(hr) == 0) btnST = "12:" + mn + " AM";
        }
        startButton.setText(btnST);
        
        // The end time goes through the same HHMM split and 12-hour conversion as the start time.
        String hr_end = String.format("%1$02d", (endTime/100));
        String mn_end = String.format("%1$02d", (endTime%100));
        String btnET = hr_end + ":" + mn_end;
        if (!DateFormat.is24HourFormat(getActivity())) {
            if (Integer.parseInt(hr_end) > 0 && Integer.parseInt(hr_end) < 12) btnET = hr_end + ":" + mn_end + " AM"; else
            if (12 < Integer.parseInt(hr_end) && Integer.parseInt(hr_end) < 24) btnET = String.valueOf(Integer.parseInt(hr_end) - 12) + ":" + mn_end + " PM"; else
            if (Integer.parseInt(hr_end) == 12) btnET = "12:" + mn_end + " PM"; else
            if (Integer.parseInt(hr_end) == 0) btnET = "12:" + mn_end + " AM";
        }
        endButton.setText(btnET);
        
        // An end before the start means the range runs into the next day
        if (startTime > endTime) {
            endButton.append(suffixSpan);
        }
        
        startButton.setOnClickListener(new StartTimeClickListener(this));
        endButton.setOnClickListener(new EndTimeClickListener(this));
        builder.setView(view);
        // Save receives the select-all view and all seven day rows, while Cancel receives only the
        // fragment.
        builder.setPositiveButton(R.string.save, new SaveClickListener(this, selectAllBtn, chk1, chk2, chk3, chk4, chk5, chk6, chk7));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
        return builder.create();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the adapter that onCreateDialog opened.
        reminders.close();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Dismisses on every pause, so leaving the screen closes the dialog instead of keeping it
        // open for the user's return.
        this.dismiss();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
}
