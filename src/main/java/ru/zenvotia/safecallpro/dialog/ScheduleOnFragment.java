/*
 * Shows a confirmation dialog that asks whether to switch off the schedule set for one number. The
 * static setters must be called before the dialog is created, because onCreateDialog reads only
 * those shared static fields. It turns the HHMM start and end times into 24-hour or AM/PM text,
 * marks the end as next-day when it is earlier than the start, and lists the active weekdays from
 * per-number preferences. On Yes it writes the schedule state "false" through ListDatabase and
 * reopens ScheduleDialog with the same values. It then tells the host activity through
 * ScheduleListener.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class ScheduleOnFragment extends DialogFragment {
    /**
     * Shared by every instance and never saved to the Bundle, so a dialog always shows whatever
     * the last setter calls stored.
     */
    static String numberString, scheduleId, scheduleType;
    static int startTime, endTime;
    /**
     * Read only for the seven per-day flags of the current number.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Created only when Yes is pressed; onDestroy closes it if it exists.
     */
    private ListDatabase dbAdapter;
    /**
     * Parsed once in onCreateDialog so the Yes handler can pass the numeric id to
     * setScheduleState.
     */
    long scheduleIdLong;

    public static ScheduleOnFragment newInstance() {
        return new ScheduleOnFragment();
    }

    public static void setNumber(String message) {
        numberString = message;

    }

    public static void setScheduleId(String message) {
        scheduleId = message;

    }

    public static void setScheduleType(String message) {
        scheduleType = message;

    }

    /**
     * Non-numeric text throws NumberFormatException here, so callers must pass digits such as
     * "2230" for 22:30.
     */
    public static void setStartTime(String message) {
        startTime = Integer.parseInt(message);

    }

    /**
     * Same HHMM format as the start time, e.g. "600" for 06:00.
     */
    public static void setEndTime(String message) {
        endTime = Integer.parseInt(message);

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
        // The dialog chrome uses Theme_Black, while the content layout below sets its own white
        // background and black text.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
        LinearLayout ll = new LinearLayout(getActivity().getApplicationContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        ll.setBackgroundColor(Color.WHITE);
        final TextView mLabel = new TextView(getActivity().getApplicationContext());
        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        float realSize = getResources().getDimension(R.dimen.very_big);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
        mLabel.setTextColor(Color.BLACK);
        mLabel.setPadding(10, 10, 10, 10);

        // Back and outside taps do not close the dialog; only the Yes and No buttons do.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.title_dfragmentSCH) + " " + numberString);

        // A null or non-numeric id makes parseLong throw before the dialog is built.
        scheduleIdLong = Long.parseLong(scheduleId);
        // times are stored as HHMM integers
        String fromHourStr = String.format("%1$02d", startTime / 100);
        // %02d pads each part, so 905 becomes "09" and "05", and 2230 becomes "22" and "30".
        String fromMinutesStr = String.format("%1$02d", startTime % 100);
        String tillHourStr = String.format("%1$02d", endTime / 100);
        String tillSelMinutsStr = String.format("%1$02d", endTime % 100);

        String startTimeString = fromHourStr + ":" + fromMinutesStr;
        String endTimeString = tillHourStr + ":" + tillSelMinutsStr;

        // In 12-hour mode, hours 1 to 11 keep their zero padding plus AM ("09:05 AM"). Hours 13 to
        // 23 lose 12 without padding (2230 gives "10:30 PM"). Hour 12 gives PM and hour 0 gives
        // "12:.. AM". An hour of 24 or more matches no branch and keeps the 24-hour text.
        if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
            if (Integer.parseInt(fromHourStr) > 0 && Integer.parseInt(fromHourStr) < 12) {
                startTimeString = fromHourStr + ":" + fromMinutesStr + " AM";
            } else if (12 < Integer.parseInt(fromHourStr) && Integer.parseInt(fromHourStr) < 24) {
                startTimeString = String.valueOf((Integer.parseInt(fromHourStr)) - 12) + ":" + fromMinutesStr + " PM";
            } else if (Integer.parseInt(fromHourStr) == 12) {
                startTimeString = "12:" + fromMinutesStr + " PM";
            } else if (Integer.parseInt(fromHourStr) == 0) {
                startTimeString = "12:" + fromMinutesStr + " AM";
            }
        }
        // The whole start time is coloured my_red so it stands out inside the sentence.
        SpannableString mmm = new SpannableString(startTimeString);
        mmm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.my_red)), 0, startTimeString.length(), 0);

        // Equal times count as the same day. In 12-hour mode the end text gets a trailing space,
        // while the 24-hour text has no suffix.
        if (startTime <= endTime) {
            if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
                if (Integer.parseInt(tillHourStr) > 0 && Integer.parseInt(tillHourStr) < 12) {
                    endTimeString = tillHourStr + ":" + tillSelMinutsStr + " AM" + " ";
                } else if (12 < Integer.parseInt(tillHourStr) && Integer.parseInt(tillHourStr) < 24) {
                    endTimeString = String.valueOf((Integer.parseInt(tillHourStr)) - 12) + ":" + tillSelMinutsStr + " PM" + " ";
                } else if (Integer.parseInt(tillHourStr) == 12) {
                    endTimeString = "12:" + tillSelMinutsStr + " PM" + " ";
                } else if (Integer.parseInt(tillHourStr) == 0) {
                    endTimeString = "12:" + tillSelMinutsStr + " AM" + " ";
                }
            }

        } else {
            // the end time is earlier than the start time, so it falls on the next day
            endTimeString = tillHourStr + ":" + tillSelMinutsStr + " " + getActivity().getResources().getString(R.string.text_next_day);
            // The 24-hour next-day text built just above is replaced in 12-hour mode. For example,
            // start 2200 and end 600 gives "06:00 AM " followed by the next-day string.
            if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
                if (Integer.parseInt(tillHourStr) > 0 && Integer.parseInt(tillHourStr) < 12) {
                    endTimeString = tillHourStr + ":" + tillSelMinutsStr + " AM" + " " + getActivity().getResources().getString(R.string.text_next_day);
                } else if (12 < Integer.parseInt(tillHourStr) && Integer.parseInt(tillHourStr) < 24) {
                    endTimeString = String.valueOf((Integer.parseInt(tillHourStr)) - 12) + ":" + tillSelMinutsStr + " PM" + " " + getActivity().getResources().getString(R.string.text_next_day);
                } else if (Integer.parseInt(tillHourStr) == 12) {
                    endTimeString = "12:" + tillSelMinutsStr + " PM" + " " + getActivity().getResources().getString(R.string.text_next_day);
                } else if (Integer.parseInt(tillHourStr) == 0) {
                    endTimeString = "12:" + tillSelMinutsStr + " AM" + " " + getActivity().getResources().getString(R.string.text_next_day);
                }
            }


        }


        // Coloured the same way as the start time, including any next-day suffix.
        SpannableString mmm2 = new SpannableString(endTimeString);
        mmm2.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, endTimeString.length(), 0);

        // The text is cleared and then appended piece by piece so the coloured spans survive. It
        // reads: prefix, number, "from" text, start, "till" text, end.
        mLabel.setText("");
        mLabel.append(getActivity().getResources().getString(R.string.schedule_is_on_for_number) + " " + numberString + " " + getString(R.string.and_set_from) + " ");
        mLabel.append(mmm);
        mLabel.append(" ");
        mLabel.append(getActivity().getResources().getString(R.string.text_till) + " ");
        mLabel.append(mmm2);

        String moStr = getActivity().getResources().getString(R.string.day_mo);
        String tuStr = getActivity().getResources().getString(R.string.day_tu);
        String weStr = getActivity().getResources().getString(R.string.day_we);
        String thStr = getActivity().getResources().getString(R.string.day_th);
        String frStr = getActivity().getResources().getString(R.string.day_fr);
        String saStr = getActivity().getResources().getString(R.string.day_sa);
        String suStr = getActivity().getResources().getString(R.string.day_su);

        // Each key is "pers_sch_day_" plus a two-letter day plus the number, and a missing key
        // counts as enabled. All seven true (or absent) gives the single everyday line.
        Boolean daysDefaultFlag = true;
        daysDefaultFlag = prefs.getBoolean("pers_sch_day_Mo_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_Tu_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_We_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_Th_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_Fr_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_Sa_" + numberString, true) &&
                prefs.getBoolean("pers_sch_day_Su_" + numberString, true);

        if (daysDefaultFlag) {
            mLabel.append("\n" + getActivity().getResources().getString(R.string.everyday));
        } else if (!daysDefaultFlag) {
            // Otherwise all seven days are listed in order Mo to Su. Enabled days are shown in
            // my_red, and disabled ones in gray with strikethrough.
            mLabel.append("\n" + getActivity().getResources().getString(R.string.by_days) + " ");
            // Each day below repeats this same enabled/disabled pattern with its own key and
            // label.
            if (prefs.getBoolean("pers_sch_day_Mo_" + numberString, true)) {
                SpannableString mm = new SpannableString(moStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, moStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(moStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, moStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, moStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_Tu_" + numberString, true)) {
                SpannableString mm = new SpannableString(tuStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, tuStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(tuStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, tuStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, tuStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_We_" + numberString, true)) {
                SpannableString mm = new SpannableString(weStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, weStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(weStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, weStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, weStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_Th_" + numberString, true)) {
                SpannableString mm = new SpannableString(thStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, thStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(thStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, thStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, thStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_Fr_" + numberString, true)) {
                SpannableString mm = new SpannableString(frStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, frStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(frStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, frStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, frStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_Sa_" + numberString, true)) {
                SpannableString mm = new SpannableString(saStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, saStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(saStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, saStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, saStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
            if (prefs.getBoolean("pers_sch_day_Su_" + numberString, true)) {
                SpannableString mm = new SpannableString(suStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getApplicationContext().getResources().getColor(R.color.my_red)), 0, suStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            } else {
                SpannableString mm = new SpannableString(suStr);
                mm.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.gray)), 0, suStr.length(), 0);
                mm.setSpan(new StrikethroughSpan(), 0, suStr.length(), 0);
                mLabel.append(mm);
                mLabel.append(" ");
            }
        }


        // Ends the text with the question that the Yes and No buttons answer.
        mLabel.append("\n\n" + getString(R.string.text_switch_off) + "?\n");


        ll.addView(mLabel);

        builder.setView(ll);
        // A null listener means No just closes the dialog and changes nothing.
        builder.setNegativeButton(android.R.string.no, null);
        // On Yes the order is: store "false" for the schedule, close the database, show
        // ScheduleDialog, then notify the host.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dbAdapter = new ListDatabase(getActivity());
                dbAdapter.open();
                dbAdapter.setScheduleState(scheduleIdLong, "false");


                if (dbAdapter != null) {
                    dbAdapter.close();
                }
                // ScheduleDialog opens before the host is notified, so it appears even if the
                // callback fails.
                showScheduleDialog();
                try {
                    // A host that does not implement ScheduleListener makes the cast throw. That
                    // is only logged, and the state change above has already been stored.
                    ScheduleListener listener = (ScheduleListener) getActivity();
                    listener.onScheduleDisabled();
                } catch (Exception e) {
                    Log.e("DFragmentSwOnSch", "Catch was by click in DFragmentSwOnSch");
                }
            }
        });
        return builder.create();
    }

    /**
     * Hands the current static values to ScheduleDialog's static setters and shows it under tag
     * "DFragmentSCH", not cancelable. Times go back as plain integers, so 600 is passed as "600",
     * not "0600".
     */
    private void showScheduleDialog() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        ScheduleDialog.setScheduleId(scheduleId);

        ScheduleDialog frag = ScheduleDialog.newInstance();
        ScheduleDialog.setContactKey(numberString);
        ScheduleDialog.setDayLabel(scheduleType);
        ScheduleDialog.setFromTime(String.valueOf(startTime));
        ScheduleDialog.setTillTime(String.valueOf(endTime));
        frag.setCancelable(false);
        frag.show(manager, "DFragmentSCH");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database only if Yes opened it.
        if (dbAdapter != null) dbAdapter.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog never outlives the activity going to the
        // background or being recreated. It must be shown again after fresh setter calls.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Implemented by the host activity to learn that a schedule was switched off.
     */
    public interface ScheduleListener {
        void onScheduleDisabled();
    }
}
