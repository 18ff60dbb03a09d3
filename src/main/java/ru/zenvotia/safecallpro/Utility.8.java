package ru.zenvotia.safecallpro;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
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

import java.net.URLEncoder;
import java.util.Calendar;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class Utility {

    /**
     * These fields are shared by every method in this class and reassigned on each call, so they
     * always hold whichever preferences the last caller loaded.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    static MultiprocessPreferences.MultiprocessSharedPreferences mPrefs;
    static MultiprocessPreferences.Editor mPrefsEditor;

    static int lastState;
    static int pendingState;
    static String defSchFromTime = "00:00";
    static String defSchTillTime = "00:00";
    static String defTimeText = "00:00";
    static int mDialogStep;
    static int mBlockState;
    static int cTime;
    static int mSdkBuild = Build.VERSION.SDK_INT;
    static PhoneCallStateListener phoneStateListener;
    static boolean mCF_isDisabled = false;

    /**
     * Shows the scheduling dialog: the days of the week and the "from"/"till" time range.
     */
    public static void showScheduleDialog(final Activity activity){

        try {
            prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            mPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
            mPrefsEditor = mPrefs.edit();

            // The schedule times are stored as HHMM strings without a colon and parsed to ints, so
            // "0930" becomes 930. A non-numeric value throws here, and the outer catch turns that
            // into a toast instead of opening the dialog.
            lastState = Integer.parseInt(mPrefs.getString("ba_schfrom", "0000"));
            pendingState = Integer.parseInt(mPrefs.getString("ba_schtill", "0000"));

            final Context con = activity.getBaseContext();
            // All dialogs here wrap the activity in Theme_Black, so their styling does not depend
            // on the activity's own theme.
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
            final View v1 = activity.getLayoutInflater().inflate(R.layout.dialog_sch, null);
            // With cancelling off, the dialog closes only through OK or Cancel, so every exit
            // passes through one of those listeners.
            builder.setCancelable(false);
            //View
            builder.setView(v1);
            //Title
            builder.setTitle(con.getResources().getString(R.string.scheduling));
            final CheckedTextView allDaysCB = (CheckedTextView) v1.findViewById(R.id.cb_all_days);
            // The names run opposite to the ids: btnTill_ is bound to btn_tim_from and shows the
            // "from" time, while btnFrom is bound to btn_tim_till and shows the "till" time. Keep
            // that pairing when touching the listeners below.
            final Button btnTill_ = (Button) v1.findViewById(R.id.btn_tim_from);
            final Button btnFrom = (Button) v1.findViewById(R.id.btn_tim_till);

            // This converts 50dp to pixels for the current screen, so each day row is at least
            // 50dp tall; at a density of 2.0 it gives 100px.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout llista = (LinearLayout) v1.findViewById(R.id.days_prior_cbox);
            final CheckedTextView  dayofweek1 = new CheckedTextView(activity);
            dayofweek1.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek1.setPadding(10, 10, 10, 10);
            dayofweek1.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek1.setLayoutParams(params0);
            dayofweek1.setMinHeight(pixels);
            final CheckedTextView dayofweek2 = new CheckedTextView(activity);
            dayofweek2.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek2.setPadding(10, 10, 10, 10);
            dayofweek2.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek2.setLayoutParams(params0);
            dayofweek2.setMinHeight(pixels);
            final CheckedTextView dayofweek3 = new CheckedTextView(activity);
            dayofweek3.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek3.setPadding(10, 10, 10, 10);
            dayofweek3.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek3.setLayoutParams(params0);
            dayofweek3.setMinHeight(pixels);
            final CheckedTextView dayofweek4 = new CheckedTextView(activity);
            dayofweek4.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek4.setPadding(10, 10, 10, 10);
            dayofweek4.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek4.setLayoutParams(params0);
            dayofweek4.setMinHeight(pixels);
            final CheckedTextView dayofweek5 = new CheckedTextView(activity);
            dayofweek5.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek5.setPadding(10, 10, 10, 10);
            dayofweek5.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek5.setLayoutParams(params0);
            dayofweek5.setMinHeight(pixels);
            final CheckedTextView dayofweek6 = new CheckedTextView(activity);
            dayofweek6.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek6.setPadding(10, 10, 10, 10);
            dayofweek6.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek6.setLayoutParams(params0);
            dayofweek6.setMinHeight(pixels);
            // Sunday is dayofweek8 and there is no dayofweek7; the row order comes only from the
            // addView calls below.
            final CheckedTextView dayofweek8 = new CheckedTextView(activity);
            dayofweek8.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek8.setPadding(10, 10, 10, 10);
            dayofweek8.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek8.setLayoutParams(params0);
            dayofweek8.setMinHeight(pixels);

            // One 1px-high params object is shared by all six divider lines, so a change here
            // changes every divider at once.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    1);
            params3.leftMargin = 10;
            params3.rightMargin = 10;
            final View horizontalline1 = new View(activity);
            horizontalline1.setLayoutParams(params3);
            horizontalline1.setBackgroundColor(Color.parseColor("#DADADC"));

            final View horizontalline2 = new View(activity);
            horizontalline2.setLayoutParams(params3);
            horizontalline2.setBackgroundColor(Color.parseColor("#DADADC"));

            final View horizontalline3 = new View(activity);
            horizontalline3.setLayoutParams(params3);
            horizontalline3.setBackgroundColor(Color.parseColor("#DADADC"));

            final View horizontalline4 = new View(activity);
            horizontalline4.setLayoutParams(params3);
            horizontalline4.setBackgroundColor(Color.parseColor("#DADADC"));

            final View horizontalline5 = new View(activity);
            horizontalline5.setLayoutParams(params3);
            horizontalline5.setBackgroundColor(Color.parseColor("#DADADC"));

            final View horizontalline6 = new View(activity);
            horizontalline6.setLayoutParams(params3);
            horizontalline6.setBackgroundColor(Color.parseColor("#DADADC"));

            // The calendar uses the resources' configured locale, so the week start follows the
            // app's configuration and not the JVM default.
            Calendar cal = Calendar.getInstance(con.getResources().getConfiguration().locale);
            // Calendar numbers days from 1 = SUNDAY, so 1 here means the locale starts its week on
            // Sunday.
            int dayOfWeek = cal.getFirstDayOfWeek();
            Logger.logDebug("BBF_ firstday= " + dayOfWeek + "");

            // When the user switch is on, the stored preference wins over the locale. Rows are
            // added only when that value is 1, which puts Sunday first.
            if (mPrefs.getBoolean("firstdayofweek_sw", false)) {
                if (mPrefs.getInt("firstdayofweek", 2) == 1) {
                    llista.addView(dayofweek8);
                    llista.addView(horizontalline1);
                    llista.addView(dayofweek1);
                    llista.addView(horizontalline2);
                    llista.addView(dayofweek2);
                    llista.addView(horizontalline3);
                    llista.addView(dayofweek3);
                    llista.addView(horizontalline4);
                    llista.addView(dayofweek4);
                    llista.addView(horizontalline5);
                    llista.addView(dayofweek5);
                    llista.addView(horizontalline6);
                    llista.addView(dayofweek6);
                }
            } else {
                // A locale week that starts on Sunday lists Sunday first. Every other first day
                // gives a Monday-first list with Sunday last.
                if (dayOfWeek == 1) {
                    llista.addView(dayofweek8);
                    llista.addView(horizontalline1);
                    llista.addView(dayofweek1);
                    llista.addView(horizontalline2);
                    llista.addView(dayofweek2);
                    llista.addView(horizontalline3);
                    llista.addView(dayofweek3);
                    llista.addView(horizontalline4);
                    llista.addView(dayofweek4);
                    llista.addView(horizontalline5);
                    llista.addView(dayofweek5);
                    llista.addView(horizontalline6);
                    llista.addView(dayofweek6);
                } else {
                    llista.addView(dayofweek1);
                    llista.addView(horizontalline1);
                    llista.addView(dayofweek2);
                    llista.addView(horizontalline2);
                    llista.addView(dayofweek3);
                    llista.addView(horizontalline3);
                    llista.addView(dayofweek4);
                    llista.addView(horizontalline4);
                    llista.addView(dayofweek5);
                    llista.addView(horizontalline5);
                    llista.addView(dayofweek6);
                    llista.addView(horizontalline6);
                    llista.addView(dayofweek8);
                }
            }

            dayofweek1.setText(con.getResources().getString(R.string.monday));
            dayofweek2.setText(con.getResources().getString(R.string.tuesday));
            dayofweek3.setText(con.getResources().getString(R.string.wednesday));
            dayofweek4.setText(con.getResources().getString(R.string.thursday));
            dayofweek5.setText(con.getResources().getString(R.string.friday));
            dayofweek6.setText(con.getResources().getString(R.string.saturday));
            dayofweek8.setText(con.getResources().getString(R.string.sunday));

            // allDaysCB comes straight from the inflated layout, so its initial checked state is
            // whatever the layout declares, not a saved value. The day rows start enabled and blue
            // only if that state is checked, and gray and disabled otherwise.
            if(allDaysCB.isChecked()){
                dayofweek1.setEnabled(true);
                dayofweek1.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek2.setEnabled(true);
                dayofweek2.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek3.setEnabled(true);
                dayofweek3.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek4.setEnabled(true);
                dayofweek4.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek5.setEnabled(true);
                dayofweek5.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek6.setEnabled(true);
                dayofweek6.setTextColor(activity.getResources().getColor(R.color.blue));
                dayofweek8.setEnabled(true);
                dayofweek8.setTextColor(activity.getResources().getColor(R.color.blue));
            } else {
                dayofweek1.setEnabled(false);
                dayofweek1.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek2.setEnabled(false);
                dayofweek2.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek3.setEnabled(false);
                dayofweek3.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek4.setEnabled(false);
                dayofweek4.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek5.setEnabled(false);
                dayofweek5.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek6.setEnabled(false);
                dayofweek6.setTextColor(activity.getResources().getColor(R.color.gray));
                dayofweek8.setEnabled(false);
                dayofweek8.setTextColor(activity.getResources().getColor(R.color.gray));
            }

            // The toggle listener receives every day row, so it can flip their enabled state and
            // colour together with the checkbox.
            allDaysCB.setOnClickListener(new CheckboxToggleListener(con, btnFrom, allDaysCB, dayofweek1, activity, dayofweek2,
                    dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8));

            bindOptionClicks(con, dayofweek1, dayofweek2, dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8);

            TextView textTimTill = (TextView) v1.findViewById(R.id.txt_timctl_title);
            String titleMsg_0 = " " + con.getString(R.string.hours);
            Spannable prefix_0 = new SpannableString(titleMsg_0);
            // A RelativeSizeSpan of 1f leaves the size unchanged. The flag 0x21 is
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not take the
            // span.
            prefix_0.setSpan(new RelativeSizeSpan(1f), 0, titleMsg_0.length(), 0x21);

            // Integer division and remainder split HHMM into two-digit parts: 930 gives "09" and
            // "30", and 2315 gives "23" and "15".
            String fromHours = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) / 100);
            String fromMin_ = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) % 100);
            String tillHours = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schtill", "0000")) / 100);
            String tillMin_ = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schtill", "0000")) % 100);

            String default_btnText = fromHours + ":" + fromMin_ ;
            // On a 12-hour clock the hour is mapped as follows: 0 becomes 12 AM, 1 to 11 keep
            // their padded form, 12 becomes 12 PM, and 13 to 23 lose 12 and become PM. The PM case
            // is not zero-padded, so 2315 shows "11:15 PM" while 0930 shows "09:30 AM".
            if (!android.text.format.DateFormat.is24HourFormat(con)) {
                if(Integer.parseInt(fromHours) > 0 && Integer.parseInt(fromHours) < 12){
                    default_btnText = fromHours + ":" + fromMin_ + " " + "AM" ;
                } else if(12 < Integer.parseInt(fromHours) && Integer.parseInt(fromHours) < 24){
                    default_btnText = String.valueOf(Integer.parseInt(fromHours) - 12) + ":" + fromMin_ + " " + "PM" ;
                } else if(Integer.parseInt(fromHours) == 12){
                    default_btnText = "12" + ":" + fromMin_ + " " + "PM";
                } else if(Integer.parseInt(fromHours) == 0){
                    default_btnText = "12" + ":" + fromMin_ + " " + "AM";
                }
            }
            Spannable launchSource_0 = new SpannableString(default_btnText);
            launchSource_0.setSpan(new ForegroundColorSpan(con.getResources().
                    getColor(R.color.green)), 0, default_btnText.length(), 0);

            String btnText = tillHours + ":" + tillMin_ ;

            // A "from" that is not after "till" means a same-day range. Otherwise the range
            // crosses midnight, and the till label gets the " hours" text from prefix_0 appended;
            // 2200 to 0600 shows "06:00 hours" on a 24-hour clock.
            if(Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) <= Integer.parseInt(mPrefs.getString("ba_schtill", "0000"))){
                if (!android.text.format.DateFormat.is24HourFormat(con)) {
                    if(Integer.parseInt(tillHours) > 0 && Integer.parseInt(tillHours) < 12){
                        // The trailing space after AM/PM is kept here but not on the from label,
                        // so till labels differ slightly in spacing.
                        btnText = tillHours + ":" + tillMin_ + " " + "AM " ;
                    } else if(12 < Integer.parseInt(tillHours) && Integer.parseInt(tillHours) < 24){
                        btnText = String.valueOf(Integer.parseInt(tillHours) - 12) + ":" + tillMin_ + " " + "PM " ;
                    } else if(Integer.parseInt(tillHours) == 12){
                        btnText = "12" + ":" + tillMin_ + " " + "PM ";
                    } else if(Integer.parseInt(tillHours) == 0){
                        btnText = "12" + ":" + tillMin_ + " " + "AM ";
                    }
                }
            } else {
                // Concatenating the Spannable adds only its plain text, so the span styling does
                // not reach the button label.
                btnText = tillHours + ":" + tillMin_  + " " + prefix_0;
                if (!android.text.format.DateFormat.is24HourFormat(con)) {
                    if(Integer.parseInt(tillHours) > 0 && Integer.parseInt(tillHours) < 12){
                        btnText = tillHours + ":" + tillMin_ + " " + "AM " + prefix_0 ;
                    } else if(12 < Integer.parseInt(tillHours) && Integer.parseInt(tillHours) < 24){
                        btnText = String.valueOf(Integer.parseInt(tillHours) - 12) + ":" + tillMin_ + " " + "PM " + prefix_0 ;
                    } else if(Integer.parseInt(tillHours) == 12){
                        btnText = "12" + ":" + tillMin_ + " " + "PM " + prefix_0;
                    } else if(Integer.parseInt(tillHours) == 0){
                        btnText = "12" + ":" + tillMin_ + " " + "AM " + prefix_0;
                    }
                }
            }
            // The labels are set before the click listeners are attached, so each listener starts
            // from text that matches the stored times.
            btnFrom.setText(btnText);
            btnTill_.setText(default_btnText);
            textTimTill.setText(con.getResources().getString(R.string.clicks_ontime_tocontribut));
            // The from-time listener also gets the till button and the suffix text, so picking a
            // new start can redraw the till label when the range starts or stops crossing
            // midnight.
            btnTill_.setOnClickListener(new FromTimeClickListener2(activity, con, btnTill_, btnFrom, titleMsg_0, prefix_0));
            btnFrom.setOnClickListener(new TillTimeClickListener2(activity, con, btnFrom, prefix_0));
            //Positive button
            builder.setPositiveButton(R.string.ok, new SaveScheduleListener(activity, allDaysCB, dayofweek1, dayofweek2,
                    dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8));
            //Negative button
            builder.setNegativeButton(android.R.string.cancel, new CancelScheduleListener(activity));
            builder.create().show();
        } catch(Exception e) {
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }

    }


    public static void showChoiceDialog(final Activity activity) {

        try{
            AlertDialog.Builder builder5
                    = new AlertDialog.Builder(new ContextThemeWrapper(activity,android.R.style.Theme_Black));
            builder5.setCancelable(false);
            builder5.setTitle(activity.getResources().getString(R.string.scheduling));
            builder5.setItems(new String[]
                            {activity.getResources().getString(R.string.scheduling_ON), activity.getResources().getString(R.string.everyday_scheduling_ON)},
                    new ChoiceItemClickListener(activity));
            // Cancelling the choice list is handled only by ChoiceCancelListener, because
            // back-press dismissal is off.
            builder5.setNegativeButton(android.R.string.cancel, new ChoiceCancelListener()).show();
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }
    }

    public static void showAboutDialog(final Context cx){
        AlertDialog.Builder builder6 = new AlertDialog.Builder(new ContextThemeWrapper(cx, android.R.style.Theme_Black));
        builder6.setCancelable(false);
        builder6.setTitle(cx.getResources().getString(R.string.title_about));

        LinearLayout llista = new LinearLayout(cx);
        llista.setOrientation(LinearLayout.VERTICAL);
        llista.setBackgroundColor(cx.getResources().getColor(R.color.white));
        TextView textview = new TextView(cx);
        textview.setText("\n"+cx.getResources().getString(R.string.about_summary)+"\n");

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.setMargins(30, 0, 30, 5);
        textview.setLayoutParams(params2);
        llista.addView(textview);

        builder6.setView(llista);

        // The About dialog puts its only button in the negative slot, which is its single way out
        // since cancelling is off.
        builder6.setNegativeButton(android.R.string.ok, new AboutOkListener());
        builder6.create().show();
    }

    /**
     * Stores the password salt in the main preferences.
     */
    private static void savePasswordSalt(Context context, String salt) {
        // apply() writes asynchronously; the in-memory preferences already hold the value when
        // this method returns.
        prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString("PASSWORD_SALT_PREFERENCE_KEY", salt);
        prefsEditor.apply();
    }

    /**
     * Returns the stored password salt, generating and storing a new one if none exists yet.
     */
    private static String getPasswordSalt(Context context) {
        prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        String salt = prefs.getString("PASSWORD_SALT_PREFERENCE_KEY", null);
        if (salt == null) {
            salt = generateSalt();
            savePasswordSalt(context, salt);
        }
        return salt;
    }

    public static void openPlayStore(Activity activity){
        try{
            // The market: scheme needs an installed store app to handle it. Without one,
            // startActivity throws and only a short toast is shown.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "ru.zenvotia.safecallpro")));
        } catch (Exception e){
            Toast.makeText(activity, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showInfoDialog2(Activity activity){
        try{
            AlertDialog.Builder builder3 = new AlertDialog.Builder(new ContextThemeWrapper(activity,android.R.style.Theme_Black));
            builder3.setCancelable(false);
            builder3.setTitle(activity.getResources().getString(R.string.title_about));
            //Message body
            TextView txtview = new TextView(activity);
            txtview.setText(R.string.info_message);
            txtview.setTextColor(Color.BLACK);
            txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size));
            txtview.setPadding(10, 10, 10, 10);
            txtview.setBackgroundColor(activity.getResources().getColor(R.color.white));
            //View
            builder3.setView(txtview);
            builder3.setCancelable(false);
            builder3.setPositiveButton(android.R.string.ok, new InfoOkListener());
            builder3.create().show();
        } catch (Exception e){
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }
    }


    public static void showNoticeDialog2(Activity activity){
        try{
            AlertDialog.Builder builder4 = new AlertDialog.Builder(new ContextThemeWrapper(activity,android.R.style.Theme_Black));
            builder4.setCancelable(false);
            builder4.setTitle(activity.getResources().getString(R.string.title_about));
            //Message body
            TextView txtview5 = new TextView(activity);
            txtview5.setText(R.string.notice_message);
            txtview5.setTextColor(Color.BLACK);
            txtview5.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size));
            txtview5.setPadding(10, 10, 10, 10);
            txtview5.setBackgroundColor(activity.getResources().getColor(R.color.white));
            //View
            builder4.setView(txtview5);
            builder4.setCancelable(false);
            builder4.setPositiveButton(android.R.string.ok, new NoticeOkListener());
            builder4.create().show();
        } catch (Exception e){
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * AsyncTask.execute must be called on the main thread, so call this only from UI code.
     */
    public static void runScheduleLoadTask(Activity activity){
        ScheduleLoadTask mScheduleLoadTask = new ScheduleLoadTask(activity);
        mScheduleLoadTask.execute();
    }

    public static void showConfirmDialog(final Activity activity) {
        AlertDialog.Builder builder17 = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
        final View v17 = activity.getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        v17.setBackgroundColor(activity.getResources().getColor(R.color.white));
        //View
        builder17.setView(v17);
        //Title
        builder17.setTitle(activity.getResources().getString(R.string.title_about));
        TextView confirm = (TextView) v17.findViewById(R.id.txt_timctl_title);
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size));
        confirm.setText(activity.getResources().getString(R.string.outdated_confirm));
        //Positive button
        builder17.setPositiveButton(android.R.string.ok, new ConfirmOkListener(activity));
        //Negative button
        builder17.setNegativeButton(android.R.string.cancel, new ConfirmCancelListener());
        builder17.create().show();
    }



    public static void runCallForwardingLoadTask(Activity activity){
        CallForwardingLoadTask mCallForwardingLoadTask = new CallForwardingLoadTask(activity);
        mCallForwardingLoadTask.execute();
    }

    public static void enableCallForwarding(Activity activity){
        try {
            prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            // Nothing is dialled unless the isNotAvailable flag has been set in MainPref.
            if(prefs.getBoolean("isNotAvailable", false)){
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // Without CALL_PHONE, ACTION_CALL would throw a SecurityException, so the user
                // gets a toast instead.
                if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity.getApplicationContext(), R.string.permission_call, Toast.LENGTH_SHORT).show();
                } else {
                    // From Lollipop onward calls are placed by the telecom package; earlier
                    // releases use the phone package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        callIntent.setPackage("com.android.server.telecom");
                    } else {
                        callIntent.setPackage("com.android.phone");
                    }
                    // '#' has to be percent-encoded as "%23"; left raw, Uri.parse reads everything
                    // after it as a fragment and the dialled string is cut short.
                    String fwd_number = URLEncoder.encode("#");
                    callIntent.setData(Uri.parse("tel:"+fwd_number+"67"+fwd_number));
                    activity.startActivity(callIntent);
                }
            }
        } catch (Exception ex){
            Logger.logError(ex.getMessage());
        }
    }

    public static String getDialingPrefix(Activity activity){
        try{
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM country is upper-cased to match the entries in the CountryCodes array.
            String sim_countryISO = tm.getSimCountryIso().toUpperCase();
            String[] countryDialCodes = activity.getResources().getStringArray(R.array.CountryCodes);
            for(int i=0;i<countryDialCodes.length;i++){
                // Each entry is expected as "dialcode,ISO"; the first entry whose ISO part matches
                // wins, and its dial code is returned as written, without trimming.
                String[] parts = countryDialCodes[i].split(",");
                if(parts[1].trim().equals(sim_countryISO.trim())){
                    return parts[0];
                }
            }
        } catch(Exception e){ }
        return "";
    }


}
