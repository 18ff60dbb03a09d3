package ru.zenvotia.safecallpro;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class Utility {

    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    static MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
    static MultiprocessPreferences.Editor multiprocessEditor;
    static int dialogState;
    // Start and end of the block-absent schedule, stored as HHmm
    static int blockAbsentFrom;
    static int blockAbsentTill;
    static String defaultTime = "00:00";

    // Shows the dialog that sets up the block-absent timetable
    public static void showBlockAbsentDialog(Activity acA) {
        try {
            Context context = acA.getBaseContext();
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(acA);
            multiprocessEditor = multiprocessPrefs.edit();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(acA, android.R.style.Theme_Black));
            View dialoglayout = acA.getLayoutInflater().inflate(R.layout.safecallpro_block_absent_timetable, null);
            builder.setCancelable(false);
            builder.setView(dialoglayout);
            builder.setTitle(context.getResources().getString(R.string.block_absent_timetable) + " " + context.getResources().getString(R.string.new_feature_voice));
            // time data
            blockAbsentFrom = Integer.parseInt(multiprocessPrefs.getString("sch_from_blockabsentnumber", "0000"));
            blockAbsentTill = Integer.parseInt(multiprocessPrefs.getString("sch_till_blockabsentnumber", "0000"));
            CheckedTextView checkedOptionEnableTimetable = (CheckedTextView) dialoglayout.findViewById(R.id.togglebutton_weekday);
            Button btnFromTime = (Button) dialoglayout.findViewById(R.id.spinner_from);
            Button btnTillTime = (Button) dialoglayout.findViewById(R.id.spinner_till);
            int lrpadding = 10;
            int TimeButtonSizeScaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, acA.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout item_day = (LinearLayout) dialoglayout.findViewById(R.id.weekday);
            CheckedTextView option1 = new CheckedTextView(acA);
            option1.setCheckMarkDrawable(R.drawable.option_checkbox);
            option1.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option1.setGravity(Gravity.CENTER_VERTICAL);
            option1.setLayoutParams(lparams);
            option1.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option2 = new CheckedTextView(acA);
            option2.setCheckMarkDrawable(R.drawable.option_checkbox);
            option2.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option2.setGravity(Gravity.CENTER_VERTICAL);
            option2.setLayoutParams(lparams);
            option2.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option3 = new CheckedTextView(acA);
            option3.setCheckMarkDrawable(R.drawable.option_checkbox);
            option3.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option3.setGravity(Gravity.CENTER_VERTICAL);
            option3.setLayoutParams(lparams);
            option3.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option4 = new CheckedTextView(acA);
            option4.setCheckMarkDrawable(R.drawable.option_checkbox);
            option4.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option4.setGravity(Gravity.CENTER_VERTICAL);
            option4.setLayoutParams(lparams);
            option4.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option5 = new CheckedTextView(acA);
            option5.setCheckMarkDrawable(R.drawable.option_checkbox);
            option5.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option5.setGravity(Gravity.CENTER_VERTICAL);
            option5.setLayoutParams(lparams);
            option5.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option6 = new CheckedTextView(acA);
            option6.setCheckMarkDrawable(R.drawable.option_checkbox);
            option6.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option6.setGravity(Gravity.CENTER_VERTICAL);
            option6.setLayoutParams(lparams);
            option6.setMinHeight(TimeButtonSizeScaled);
            CheckedTextView option7 = new CheckedTextView(acA);
            option7.setCheckMarkDrawable(R.drawable.option_checkbox);
            option7.setPadding(lrpadding, lrpadding, lrpadding, lrpadding);
            option7.setGravity(Gravity.CENTER_VERTICAL);
            option7.setLayoutParams(lparams);
            option7.setMinHeight(TimeButtonSizeScaled);
            LinearLayout.LayoutParams lparamsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lparamsLine.leftMargin = lrpadding;
            lparamsLine.rightMargin = lrpadding;
            View line1 = new View(acA);
            line1.setLayoutParams(lparamsLine);
            line1.setBackgroundColor(Color.parseColor("#DADADC"));
            View line2 = new View(acA);
            line2.setLayoutParams(lparamsLine);
            line2.setBackgroundColor(Color.parseColor("#DADADC"));
            View line3 = new View(acA);
            line3.setLayoutParams(lparamsLine);
            line3.setBackgroundColor(Color.parseColor("#DADADC"));
            View line4 = new View(acA);
            line4.setLayoutParams(lparamsLine);
            line4.setBackgroundColor(Color.parseColor("#DADADC"));
            View line5 = new View(acA);
            line5.setLayoutParams(lparamsLine);
            line5.setBackgroundColor(Color.parseColor("#DADADC"));
            View line6 = new View(acA);
            line6.setLayoutParams(lparamsLine);
            line6.setBackgroundColor(Color.parseColor("#DADADC"));
            // Calendar reports the first day of the week as Calendar.SUNDAY (1) or MONDAY (2);
            // only a value of 1 puts Sunday first.
            int weekday_ = Calendar.getInstance(context.getResources().getConfiguration().locale).getFirstDayOfWeek();
            // The user's setting overrides the locale's first day of the week
            boolean sundayFirst;
            if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
                // When the firstdayofweek_sw override is on, the stored firstdayofweek value
                // decides; it defaults to 2, meaning Monday, so Sunday moves to the top only when
                // the value is exactly 1.
                sundayFirst = multiprocessPrefs.getInt("firstdayofweek", 2) == 1;
            } else {
                sundayFirst = weekday_ == 1;
            }
            // When Sunday is first, option7 is placed at the top, so option7 stands for Sunday in
            // both orders. The separator lines are always added between two options, never after
            // the last one.
            if (sundayFirst) {
                item_day.addView(option7);
                item_day.addView(line1);
                item_day.addView(option1);
                item_day.addView(line2);
                item_day.addView(option2);
                item_day.addView(line3);
                item_day.addView(option3);
                item_day.addView(line4);
                item_day.addView(option4);
                item_day.addView(line5);
                item_day.addView(option5);
                item_day.addView(line6);
                item_day.addView(option6);
            } else {
                item_day.addView(option1);
                item_day.addView(line1);
                item_day.addView(option2);
                item_day.addView(line2);
                item_day.addView(option3);
                item_day.addView(line3);
                item_day.addView(option4);
                item_day.addView(line4);
                item_day.addView(option5);
                item_day.addView(line5);
                item_day.addView(option6);
                item_day.addView(line6);
                item_day.addView(option7);
            }
            option1.setText(context.getResources().getString(2131165661));
            option2.setText(context.getResources().getString(2131165662));
            option3.setText(context.getResources().getString(2131165663));
            option4.setText(context.getResources().getString(2131165664));
            option5.setText(context.getResources().getString(2131165665));
            option6.setText(context.getResources().getString(2131165666));
            option7.setText(context.getResources().getString(2131165667));
            // The weekday checkboxes are enabled only when the timetable toggle is checked;
            // otherwise they are disabled and shown in the dark colour. WeekdayToggleListener
            // handles any change after this point.
            if (checkedOptionEnableTimetable.isChecked()) {
                option1.setEnabled(true);
                option1.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option2.setEnabled(true);
                option2.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option3.setEnabled(true);
                option3.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option4.setEnabled(true);
                option4.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option5.setEnabled(true);
                option5.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option6.setEnabled(true);
                option6.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
                option7.setEnabled(true);
                option7.setTextColor(acA.getResources().getColor(R.color.holo_blue_light));
            } else {
                option1.setEnabled(false);
                option1.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option2.setEnabled(false);
                option2.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option3.setEnabled(false);
                option3.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option4.setEnabled(false);
                option4.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option5.setEnabled(false);
                option5.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option6.setEnabled(false);
                option6.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
                option7.setEnabled(false);
                option7.setTextColor(acA.getResources().getColor(R.color.holo_blue_dark));
            }
            checkedOptionEnableTimetable.setOnClickListener(new WeekdayToggleListener(context, btnTillTime, checkedOptionEnableTimetable, option1, acA, option2, option3, option4, option5, option6, option7));
            // The saved day checks are restored after the listener is attached and after the
            // labels are set.
            restoreWeekdayChecks(context, option1, option2, option3, option4, option5, option6, option7);
            TextView tv = (TextView) dialoglayout.findViewById(R.id.timetableinformer);
            // Times are split into zero-padded hour and minute text; for example 2205 gives "22"
            // and "05".
            String startHour = String.format(Locale.getDefault(), "%1$02d", blockAbsentFrom / 100);
            String startMinute = String.format(Locale.getDefault(), "%1$02d", blockAbsentFrom % 100);
            String endHour = String.format(Locale.getDefault(), "%1$02d", blockAbsentTill / 100);
            String endMinute = String.format(Locale.getDefault(), "%1$02d", blockAbsentTill % 100);
            String timeWatcherStart = startHour + ":" + startMinute;
            // Show time in AM/PM mode
            if (!DateFormat.is24HourFormat(context)) {
                // These 12-hour rules match the summary: 0 becomes 12 AM, 12 stays PM, and hours
                // from 13 up lose 12 without padding.
                if (Integer.parseInt(startHour) > 0 && Integer.parseInt(startHour) < 12)
                    timeWatcherStart = startHour + ":" + startMinute + " AM";
                else if (12 < Integer.parseInt(startHour) && Integer.parseInt(startHour) < 24)
                    timeWatcherStart = String.valueOf(Integer.parseInt(startHour) - 12) + ":" + startMinute + " PM";
                else if (Integer.parseInt(startHour) == 12)
                    timeWatcherStart = "12:" + startMinute + " PM";
                else if (Integer.parseInt(startHour) == 0)
                    timeWatcherStart = "12:" + startMinute + " AM";
            }
            String timeWatcherEnd = endHour + ":" + endMinute;
            // A start later than the end means the range runs into the next day, so the next-day
            // text goes on the end button.
            if (blockAbsentFrom <= blockAbsentTill) {
                if (!DateFormat.is24HourFormat(context)) {
                    if (Integer.parseInt(endHour) > 0 && Integer.parseInt(endHour) < 12)
                        timeWatcherEnd = endHour + ":" + endMinute + " AM ";
                    else if (12 < Integer.parseInt(endHour) && Integer.parseInt(endHour) < 24)
                        timeWatcherEnd = String.valueOf(Integer.parseInt(endHour) - 12) + ":" + endMinute + " PM ";
                    else if (Integer.parseInt(endHour) == 12)
                        timeWatcherEnd = "12:" + endMinute + " PM ";
                    else if (Integer.parseInt(endHour) == 0)
                        timeWatcherEnd = "12:" + endMinute + " AM ";
                }
            }
            else {
                // The schedule ends on the next day
                timeWatcherEnd = endHour + ":" + endMinute + " " + context.getResources().getString(R.string.blockabsenttext);
                if (!DateFormat.is24HourFormat(context)) {
                    if (Integer.parseInt(endHour) > 0 && Integer.parseInt(endHour) < 12)
                        timeWatcherEnd = endHour + ":" + endMinute + " AM " + context.getResources().getString(R.string.blockabsenttext);
                    else if (12 < Integer.parseInt(endHour) && Integer.parseInt(endHour) < 24)
                        timeWatcherEnd = String.valueOf(Integer.parseInt(endHour) - 12) + ":" + endMinute + " PM " + context.getResources().getString(R.string.blockabsenttext);
                    else if (Integer.parseInt(endHour) == 12)
                        timeWatcherEnd = "12:" + endMinute + " PM " + context.getResources().getString(R.string.blockabsenttext);
                    else if (Integer.parseInt(endHour) == 0)
                        timeWatcherEnd = "12:" + endMinute + " AM " + context.getResources().getString(R.string.blockabsenttext);
                }
            }
            // defaultTime keeps the end label exactly as it is shown, including any next-day text.
            defaultTime = timeWatcherEnd;
            btnFromTime.setText(timeWatcherStart);
            btnTillTime.setText(timeWatcherEnd);
            // This holds only the space and the next-day text, not a time. The time listeners
            // receive it to add or remove that suffix when the range changes.
            String timeWatcherEndWithoutBlockabsenttext = " " + context.getResources().getString(R.string.blockabsenttext);
            Spannable word2 = new SpannableString(timeWatcherEndWithoutBlockabsenttext);
            word2.setSpan(new RelativeSizeSpan((float) 1.00), 0, timeWatcherEndWithoutBlockabsenttext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(context.getResources().getString(R.string.blockabsenttimetableinformer));
            btnFromTime.setOnClickListener(new FromTimeClickListener(acA, context, btnFromTime, btnTillTime, timeWatcherEndWithoutBlockabsenttext, word2));
            btnTillTime.setOnClickListener(new TillTimeClickListener(acA, context, btnTillTime, word2));
            builder.setPositiveButton(R.string.apply, new BlockAbsentApplyListener(acA, checkedOptionEnableTimetable, option1, option2, option3, option4, option5, option6, option7));
            builder.setNegativeButton(android.R.string.cancel, new BlockAbsentCancelListener(acA));
            builder.create().show();
        }
        catch (Exception e) {
            // The wrapped cause is shown when present, so the toast reports the root failure
            // rather than a wrapper exception.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Toast.makeText(acA.getApplicationContext(), cause.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // Fills the summary text of the block-absent schedule
    public static void fillBlockAbsentSummary(Activity acA, TextView blockAbsentStateInformerMessage) {
        try {
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(acA);
            multiprocessEditor = multiprocessPrefs.edit();
            // The preference holds the time as an HHmm string; dividing by 100 gives the hour and
            // the remainder gives the minute, so "0930" gives 9 and 30. A value that is not
            // numeric throws NumberFormatException, which the catch below shows as a toast.
            int startHour = Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) / 100;
            int startMinute = Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) % 100;
            String timeWatcherStart = String.format(Locale.getDefault(), "%1$02d", startHour) + ":" + String.format(Locale.getDefault(), "%1$02d", startMinute);
            int endHour = Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000")) / 100;
            int endMinute = Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000")) % 100;
            String timeWatcherEnd =String.format(Locale.getDefault(), "%1$02d", endHour) + ":" + String.format(Locale.getDefault(), "%1$02d", endMinute);
            // Show time in AM/PM mode
            if (!android.text.format.DateFormat.is24HourFormat(acA)) {
                // The 12-hour form follows the device's clock setting. Hour 0 becomes 12 AM and
                // hour 12 stays 12 PM. Hours 13 to 23 lose 12 and are not zero-padded, so 1430
                // shows as "2:30 PM" while 0930 keeps its padding as "09:30 AM".
                if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) > 0 && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) < 12)
                    timeWatcherStart = (String.format(Locale.getDefault(), "%1$02d", startHour)) + ":" + String.format(Locale.getDefault(), "%1$02d", startMinute) + " AM";
                else if (12 < Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) < 24)
                    timeWatcherStart = (String.valueOf(Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) - 12)) + ":" + (String.format(Locale.getDefault(), "%1$02d", startMinute)) + " PM";
                    // 12:00 should remain 12:00 PM
                else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) == 12)
                    timeWatcherStart = "12" + ":" + String.format(Locale.getDefault(), "%1$02d", startMinute) + " PM";
                    // 0:00 should be 12:00 AM
                else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", startHour)) == 0)
                    timeWatcherStart = "12" + ":" + String.format(Locale.getDefault(), "%1$02d", startMinute) + " AM";
            }
            final Spannable word1 = new SpannableString(timeWatcherStart);
            word1.setSpan(new ForegroundColorSpan(acA.getResources().getColor(R.color.background_timer)), 0, timeWatcherStart.length(), 0);
            // The times are compared as plain HHmm integers, so a start later than the end, such
            // as 2200 to 0600, is read as a schedule that crosses midnight, and the next-day text
            // is added to the end time. Equal times fall into the same-day branch.
            if (Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) <= Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000"))) {
                timeWatcherEnd = String.format(Locale.getDefault(), "%1$02d", endHour) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute));
                if (!android.text.format.DateFormat.is24HourFormat(acA)) {
                    // End times in the same-day branch carry a trailing space after AM or PM, and
                    // start times do not.
                    if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) > 0 && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) < 12)
                        timeWatcherEnd = (String.format(Locale.getDefault(), "%1$02d", endHour)) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " AM ";
                    else if (12 < Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) < 24)
                        timeWatcherEnd = (String.valueOf(Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) - 12)) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " PM ";
                    else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) == 12)
                        timeWatcherEnd = "12" + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " PM ";
                    else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) == 0)
                        timeWatcherEnd = "12" + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " AM ";
                }
            }
            else {
                // When the schedule crosses midnight, the blockabsenttext string is appended to
                // the end time in both the 24-hour and the 12-hour forms.
                timeWatcherEnd =String.format(Locale.getDefault(), "%1$02d", endHour) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " " + acA.getString(R.string.blockabsenttext);
                if (!android.text.format.DateFormat.is24HourFormat(acA)) {
                    if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) > 0 && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) < 12)
                        timeWatcherEnd = (String.format(Locale.getDefault(), "%1$02d", endHour)) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " AM " + acA.getResources().getString(R.string.blockabsenttext);
                    else if (12 < Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) && Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) < 24)
                        timeWatcherEnd = (String.valueOf(Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) - 12)) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " PM " + acA.getString(R.string.blockabsenttext);
                    else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) == 12)
                        timeWatcherEnd = "12" + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " PM " + acA.getString(R.string.blockabsenttext);
                    else if (Integer.parseInt(String.format(Locale.getDefault(), "%1$02d", endHour)) == 0)
                        timeWatcherEnd = "12" + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute)) + " AM " + acA.getString(R.string.blockabsenttext);
                }
            }
            final Spannable word2 = new SpannableString(timeWatcherEnd);
            word2.setSpan(new ForegroundColorSpan(acA.getResources().getColor(R.color.background_timer)), 0, timeWatcherEnd.length(), 0);
            // setText starts the message fresh and every later part is appended, so the order of
            // these calls is the order the user reads.
            blockAbsentStateInformerMessage.setText(acA.getResources().getString(R.string.blockabsenttimetable) + " " + acA.getResources().getString(R.string.from) + " ");
            blockAbsentStateInformerMessage.append(word1);
            blockAbsentStateInformerMessage.append(" " + acA.getResources().getString(R.string.to) + " ");
            blockAbsentStateInformerMessage.append(word2);
                // With ba_byday off the summary names no single day and states that the schedule
                // applies on every day.
                if (multiprocessPrefs.getBoolean("ba_byday", false)) {
                    blockAbsentStateInformerMessage.append("\n");
                    blockAbsentStateInformerMessage.append(acA.getResources().getString(R.string.onlyonthese) + " ");
                    final String Sunday = acA.getResources().getString(R.string.Sunday);
                    final String Monday = acA.getResources().getString(R.string.Monday);
                    final String Tuesday = acA.getResources().getString(R.string.Tuesday);
                    final String Wednesday = acA.getResources().getString(R.string.Wednesday);
                    final String Thursday = acA.getResources().getString(R.string.Thursday);
                    final String Friday = acA.getResources().getString(R.string.Friday);
                    final String Saturday = acA.getResources().getString(R.string.Saturday);
                    ArrayList<String> dayArray = new ArrayList<String>();
                    ArrayList<String> daysmodeText = new ArrayList<String>();
                    dayArray.add(0, Sunday);
                    dayArray.add(1, Monday);
                    dayArray.add(2, Tuesday);
                    dayArray.add(3, Wednesday);
                    dayArray.add(4, Thursday);
                    dayArray.add(5, Friday);
                    dayArray.add(6, Saturday);
                    dayArray.add(7, Sunday);

                    daysmodeText.add(0, "Su");
                    daysmodeText.add(1, "Mo");
                    daysmodeText.add(2, "Tu");
                    daysmodeText.add(3, "We");
                    daysmodeText.add(4, "Th");
                    daysmodeText.add(5, "Fr");
                    daysmodeText.add(6, "Sa");
                    daysmodeText.add(7, "Su");

                    // Sunday is listed both first and last; the first day of the week picks which one is shown
                    int firstDay = 1;
                    // Indices 1..7 cover Monday to Sunday; when Sunday starts the week the range
                    // narrows to 0..6, so each day is listed exactly once. With a Monday start the
                    // loop runs i=1..7 and ends on the second Sunday entry.
                    int lastDay = daysmodeText.size();
                    Calendar calendar = Calendar.getInstance(acA.getResources().getConfiguration().locale);
                    int weekday_ = calendar.getFirstDayOfWeek();
                    if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
                        if (multiprocessPrefs.getInt("firstdayofweek", 2) == 1) {
                            firstDay = 0;
                            lastDay = daysmodeText.size() - 1;
                        }
                    } else if (weekday_ == 1) {
                        firstDay = 0;
                        lastDay = daysmodeText.size() - 1;
                    }
                    // Days that are on get the timer colour; days that are off get the label
                    // colour plus a strikethrough. Each day is followed by a space, so the text
                    // ends with a trailing space.
                    for (int i = firstDay; i < lastDay; i++) {
                        // The preference key is built from the two-letter code, so "ba_sch_day_Su"
                        // backs both Sunday slots (0 and 7) and the abbreviations must match
                        // whatever writes these keys.
                        if (multiprocessPrefs.getBoolean("ba_sch_day_" + daysmodeText.get(i), false)) {
                            final Spannable wordDaysOfWeekEnabled = new SpannableString(dayArray.get(i));
                            wordDaysOfWeekEnabled.setSpan(new ForegroundColorSpan(acA.getResources().getColor(R.color.background_timer)), 0, dayArray.get(i).length(), 0);
                            blockAbsentStateInformerMessage.append(wordDaysOfWeekEnabled);
                        }
                        else {
                            final Spannable wordDaysOfWeekDisabled = new SpannableString(dayArray.get(i));
                            wordDaysOfWeekDisabled.setSpan(new ForegroundColorSpan(acA.getResources().getColor(R.color.textColorLabel)), 0, dayArray.get(i).length(), 0);
                            wordDaysOfWeekDisabled.setSpan(new android.text.style.StrikethroughSpan(), 0, dayArray.get(i).length(), 0);
                            blockAbsentStateInformerMessage.append(wordDaysOfWeekDisabled);
                        }
                        blockAbsentStateInformerMessage.append(" ");
                    }
                }
                else {
                    blockAbsentStateInformerMessage.append("\n");
                    blockAbsentStateInformerMessage.append(acA.getResources().getString(R.string.blockabsenttimetableinformer) + acA.getResources().getString(R.string.allthesedays));
                }
        }
        catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Toast.makeText(acA.getApplicationContext(), cause.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
