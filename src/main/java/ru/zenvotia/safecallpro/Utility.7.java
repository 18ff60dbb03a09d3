package ru.zenvotia.safecallpro;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;
import ru.zenvotia.safecallpro.encryption.Encryptor;

@SuppressLint("NewApi")
public class Utility {
  public static boolean isDefaultSmsApp(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Apart from being the default SMS app, a rooted device also counts. Before KitKat, or
        // when any lookup throws, the result is false; a null default package lands in the outer
        // catch.
        if (!Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
          try {
            return RootUtil.isDeviceRooted();
          } catch (Exception e) {
            e.printStackTrace();
            return false;
          }
        } else
          return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @SuppressLint({"CutPasteId", "NewApi"})
  public static void showNoticeDialog(Activity activity) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
      TextView message = new TextView(activity);
      message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.global_text_size));
      message.setPadding(10, 10, 10, 10);
      message.setBackgroundColor(Color.WHITE);
      message.setText(activity.getResources().getString(R.string.aboutinfo3));
      builder.setView(message);
      builder.setTitle(activity.getResources().getString(R.string.disclaimer));
      builder.setCancelable(false);
      builder.setPositiveButton(android.R.string.ok, null);
      AlertDialog dialog = builder.create();
      dialog.show();
    } catch (Exception e) {
      // getCause() can be null for many exceptions, in which case this handler itself throws a
      // NullPointerException.
      Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * These static fields are shared and reassigned on every call, so they always reflect the
   * context from the most recent call.
   */
  static SharedPreferences prefs;

  static SharedPreferences.Editor prefsEditor;

  public static boolean hasPasscode(Context context) {
    prefs = context.getSharedPreferences(
        "MainPref", Context.MODE_PRIVATE);
    if (prefs.contains("PASSCODE")) {
      return true;
    }
    return false;
  }

  public static boolean checkPasscode(Context context, String passcode) {
    prefs = context.getSharedPreferences(
        "MainPref", Context.MODE_PRIVATE);
    String random = getSalt(context);
    // The salt wraps both sides of the passcode before hashing. savePasscode must apply exactly
    // the same layout, or stored hashes will never match.
    passcode = random + passcode + random;
    passcode = Encryptor.hash(passcode);
    String passwordStored = "";
    if (prefs.contains("PASSCODE")) {
      passwordStored = prefs.getString("PASSCODE", "");
    }
    // The comparison ignores case, so a hex hash stored in either case matches. With no stored
    // PASSCODE the comparison is against "", which a non-empty hash never equals.
    return passcode.equalsIgnoreCase(passwordStored);
  }

  static MultiprocessSharedPreferences multiprocessPrefs;

  static Editor multiprocessEditor;

  @SuppressWarnings("static-access")
  public static void showStatusDialog(Activity activity) {
    try {
      Context ct = activity.getBaseContext();
      prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
      prefsEditor = prefs.edit();
      multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
      final Dialog dialogStatus = new Dialog(activity);
      final LayoutInflater inflater = activity.getLayoutInflater();
      final View dialoglayout = inflater.inflate(R.layout.dialog_status, null);
      dialogStatus.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialogStatus.setContentView(dialoglayout);
      dialogStatus.setCancelable(false);
      CheckBox check = (CheckBox) dialoglayout.findViewById(R.id.checkBox1);
      check.setOnCheckedChangeListener(new StatusCheckListener());
      Typeface typeFace = new TypefaceCache().getTypeface("fonts/kutt.ttf", activity);
      final LinearLayout statusMain = (LinearLayout) dialoglayout.findViewById(R.id.blockStatusInLayout);
      final ImageView imageStatus = (ImageView) dialoglayout.findViewById(R.id.statusImageView);
      final TextView statusMainText = (TextView) dialoglayout.findViewById(R.id.blockStatusTextView);
      statusMainText.setTypeface(typeFace);
      // blockall and unblockall override the tab mode. If both are set, the unblockall check runs
      // second and its text and icon replace the blockall ones.
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
        if (multiprocessPrefs.getBoolean("blockall", false)) {
          statusMainText.setVisibility(View.VISIBLE);
          statusMainText.setText(ct.getResources().getString(R.string.blockall));
          if (sdkVersion < 16)
            imageStatus.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_block));
          else
            imageStatus.setBackground(activity.getResources().getDrawable(R.drawable.ic_block));
          if (multiprocessPrefs.getString("methodblock_preference", "reject").equalsIgnoreCase("reject")) {
            String fText = activity.getResources().getString(R.string.methodblockreject);
            SpannableString fTextSpan = new SpannableString(fText);
            fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Concatenating the span with a String keeps only its text, so the half-size styling
            // is not applied to the appended line.
            statusMainText.append("\n" + fTextSpan);
          } else {
            String fText = activity.getResources().getString(R.string.methodblockhangup);
            SpannableString fTextSpan = new SpannableString(fText);
            fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusMainText.append("\n" + fTextSpan);
          }
        }
        if (multiprocessPrefs.getBoolean("unblockall", false)) {
          statusMainText.setVisibility(View.VISIBLE);
          statusMainText.setText(ct.getResources().getString(R.string.unblockall));
          if (sdkVersion < 16)
            imageStatus.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_unblock));
          else
            imageStatus.setBackground(activity.getResources().getDrawable(R.drawable.ic_unblock));
        }
      } else {
        // Tab 1 is the blacklist mode and tab 2 the whitelist mode. Any other value leaves the
        // main text without a mode line, although the block-method line is still appended.
        switch (prefs.getInt("tab", 1)) {
        case 1:
          statusMainText.setVisibility(View.VISIBLE);
          statusMainText.setText(ct.getResources().getString(R.string.modeblacklittle));
          break;
        case 2:
          statusMainText.setVisibility(View.VISIBLE);
          statusMainText.setText(ct.getResources().getString(R.string.modewhitelittle));
          break;
        default:
          break;
        }
        if (multiprocessPrefs.getString("methodblock_preference", "reject").equalsIgnoreCase("reject")) {
          String fText = activity.getResources().getString(R.string.methodblockreject);
          SpannableString fTextSpan = new SpannableString(fText);
          fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          statusMainText.append("\n" + fTextSpan);
        } else {
          String fText = activity.getResources().getString(R.string.methodblockhangup);
          SpannableString fTextSpan = new SpannableString(fText);
          fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          statusMainText.append("\n" + fTextSpan);
        }

        if (sdkVersion < 16)
          imageStatus.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_greendefense64));
        else
          imageStatus.setBackground(activity.getResources().getDrawable(R.drawable.ic_greendefense64));
      }
      statusMain.setOnClickListener(new StatusClickListener(dialogStatus, activity, dialoglayout));
      final LinearLayout statusRules = (LinearLayout) dialoglayout.findViewById(R.id.blockRulesLayout);
      final TextView statusRulesText = (TextView) dialoglayout.findViewById(R.id.blockRulesTextView);
      statusRulesText.setTypeface(typeFace);
      // The rules summary is left empty while a block-all or unblock-all override is active.
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
      } else {
        if (prefs.getInt("tab", 1) == 1) {
          statusRulesText.setVisibility(View.VISIBLE);
          statusRulesText.setText(ct.getResources().getString(R.string.numbersummary) + ": ");
          if (multiprocessPrefs.getBoolean("blockunknownnumber", false) || multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
            statusRulesText.append("\n" + ct.getResources().getString(R.string.privatenumbers));
          if (multiprocessPrefs.getBoolean("blockforcalls", true) || multiprocessPrefs.getBoolean("blockforsms", true)) {
            if (!multiprocessPrefs.getBoolean("emptyblacklist", false))
              statusRulesText.append("\n" + ct.getResources().getString(2131165673));
            if (multiprocessPrefs.getBoolean("blockabsentnumber", false) || multiprocessPrefs.getBoolean("blockabsentnumber_sms", false))
              statusRulesText.append("\n" + ct.getResources().getString(2131165324));
            if (!multiprocessPrefs.getBoolean("blockforcalls", true))
              statusRulesText.append("\n" + ct.getResources().getString(2131165415));
            if (!multiprocessPrefs.getBoolean("blockforsms", true))
              statusRulesText.append("\n" + ct.getResources().getString(2131165419));
          }
        }
        if (prefs.getInt("tab", 1) == 2) {
          statusRulesText.setVisibility(View.VISIBLE);
          statusRulesText.setText(ct.getResources().getString(R.string.numbersummary) + ":");
          if (multiprocessPrefs.getBoolean("blockunknownnumber", false) || multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
            statusRulesText.append("\n" + ct.getResources().getString(R.string.privatenumbers));
          if (!multiprocessPrefs.getBoolean("emptywhitelist", false))
            statusRulesText.append("\n" + activity.getResources().getString(2131165671));
          if (!multiprocessPrefs.getBoolean("blockforcalls", true))
            statusRulesText.append("\n" + ct.getResources().getString(2131165415));
          if (!multiprocessPrefs.getBoolean("blockforsms", true))
            statusRulesText.append("\n" + ct.getResources().getString(2131165419));
        }
        // This flag replaces all of the rules text built above, not just part of it.
        if (multiprocessPrefs.getBoolean("nothingblocked", false))
          statusRulesText.setText(activity.getResources().getString(2131165681));
      }

      statusRulesText.setOnClickListener(new RulesClickListener(dialogStatus));

      final LinearLayout statusScheduler = (LinearLayout) dialoglayout.findViewById(R.id.blockSchedulerLayout);
      final TextView statusSchedulerText = (TextView) dialoglayout.findViewById(R.id.blockSchedulerTextView);
      statusSchedulerText.setTypeface(typeFace);
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
      } else {
        if (multiprocessPrefs.getBoolean("commonsch", false)) {
          // Schedule times are stored as HHMM strings, so division by 100 gives the hour and the
          // remainder gives the minute; for example "2230" gives 22 and 30. A value that is not
          // numeric throws NumberFormatException, which the outer catch turns into a toast.
          String timeFrom = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) / 100));
          String timeFromMinute = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) % 100));
          String timeTill = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschTill",
              "0000")) / 100));
          String timeTillMinute = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) % 100));

          String timeFromFull = timeFrom + ":" + timeFromMinute;
          if (!DateFormat.is24HourFormat(activity)) {
            // 12-hour display: hour 0 becomes 12 AM, hour 12 becomes 12 PM, and hours 13 to 23
            // drop by 12, so "17" shows as "5:30 PM". An hour of 24 or above matches no branch and
            // keeps the 24-hour text.
            if (Integer.parseInt(timeFrom) > 0 && (Integer.parseInt(timeFrom) < 12))
              timeFromFull = timeFrom + ":" + timeFromMinute + " " + "AM";
            else if ((12 < Integer.parseInt(timeFrom)) && Integer.parseInt(timeFrom) < 24) {
              // The 12-hour value is not zero-padded, unlike the AM branch, which keeps the padded
              // "09".
              String result = String.valueOf(Integer.parseInt(timeFrom) - 12);
              timeFromFull = result + ":" + timeFromMinute + " " + "PM";
            } else if (Integer.parseInt(timeFrom) == 12)
              timeFromFull = "12:" + timeFromMinute + " " + "PM";
            else if (Integer.parseInt(timeFrom) == 0)
              timeFromFull = "12:" + timeFromMinute + " " + "AM";
          }
          SpannableString timeFromFullSpan = new SpannableString(timeFromFull);
          timeFromFullSpan.setSpan(new ForegroundColorSpan(ct.getResources().getColor(R.color.psewdoText)), 0, timeFromFull.length(), 0);

          String timeTillFull;
          // A start later than the end means the window wraps past midnight, for example 2200 to
          // 0600, so the end time is labelled with the next-day suffix. Equal values count as the
          // same day.
          if (Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) <= Integer.parseInt(multiprocessPrefs.getString("commonschTill",
              "0000"))) {
            timeTillFull = timeTill + ":" + timeTillMinute;
            if (!DateFormat.is24HourFormat(activity)) {
              if (Integer.parseInt(timeTill) > 0 && (Integer.parseInt(timeTill) < 12))
                timeTillFull = timeTill + ":" + timeTillMinute + " " + "AM" + " ";
              else if ((12 < Integer.parseInt(timeTill)) && Integer.parseInt(timeTill) < 24) {
                String result = String.valueOf(Integer.parseInt(timeTill) - 12);
                timeTillFull = result + ":" + timeTillMinute + " " + "PM" + " ";
              } else if (Integer.parseInt(timeTill) == 12)
                timeTillFull = "12:" + timeTillMinute + " " + "PM" + " ";
              else if (Integer.parseInt(timeTill) == 0)
                timeTillFull = "12:" + timeTillMinute + " " + "AM" + " ";
            }
          } else {
            timeTillFull = timeTill + ":" + timeTillMinute + " " + ct.getString(R.string.nextday3);
            if (!DateFormat.is24HourFormat(activity)) {
              if (Integer.parseInt(timeTill) > 0 && (Integer.parseInt(timeTill) < 12))
                timeTillFull = timeTill + ":" + timeTillMinute + " " + "AM" + " " + ct.getResources().getString(R.string.nextday3);
              else if ((12 < Integer.parseInt(timeTill)) && Integer.parseInt(timeTill) < 24) {
                String result = String.valueOf(Integer.parseInt(timeTill) - 12);
                timeTillFull = result + ":" + timeTillMinute + " " + "PM" + " " + ct.getString(R.string.nextday3);
              } else if (Integer.parseInt(timeTill) == 12)
                timeTillFull = "12:" + timeTillMinute + " " + "PM" + " " + ct.getString(R.string.nextday3);
              else if (Integer.parseInt(timeTill) == 0)
                timeTillFull = "12:" + timeTillMinute + " " + "AM" + " " + ct.getString(R.string.nextday3);
            }
          }
          SpannableString timeTillFullSpan = new SpannableString(timeTillFull);
          timeTillFullSpan.setSpan(new ForegroundColorSpan(ct.getResources().getColor(R.color.psewdoText)), 0, timeTillFull.length(), 0);

          statusScheduler.setVisibility(View.VISIBLE);
          statusSchedulerText.setText(ct.getResources().getString(R.string.activeon) + " " + ct.getResources().getString(R.string.onlyat) + " ");
          statusSchedulerText.append(timeFromFullSpan);
          statusSchedulerText.append(" " + ct.getResources().getString(R.string.to) + " ");
          statusSchedulerText.append(timeTillFullSpan);
          if (multiprocessPrefs.getBoolean("byday", false)) {
            statusSchedulerText.append("\n");
            String dayString = ct.getResources().getString(R.string.onlyon) + " ";
            statusSchedulerText.append(dayString);
            String sMon = ct.getResources().getString(R.string.su14);
            String sTue = ct.getResources().getString(R.string.mo14);
            String sWed = ct.getResources().getString(R.string.tu14);
            String sThu = ct.getResources().getString(R.string.we14);
            String sFri = ct.getResources().getString(R.string.th14);
            String sSat = ct.getResources().getString(R.string.fr14);
            String sSun = ct.getResources().getString(R.string.sa14);
            // Index 7 repeats Sunday so that a Monday-first week can run over indices 1 to 7 and a
            // Sunday-first week over 0 to 6. Both arr and arr2 must keep this eight-entry layout
            // and the same order.
            ArrayList<String> arr = new ArrayList<String>();
            arr.add(0, sSun);
            arr.add(1, sMon);
            arr.add(2, sTue);
            arr.add(3, sWed);
            arr.add(4, sThu);
            arr.add(5, sFri);
            arr.add(6, sSat);
            arr.add(7, sSun);

            // These short codes build the preference keys "sch_day_Su", "sch_day_Mo" and so on, so
            // they must match the keys written by the scheduler screen.
            ArrayList<String> arr2 = new ArrayList<String>();
            arr2.add(0, "Su");
            arr2.add(1, "Mo");
            arr2.add(2, "Tu");
            arr2.add(3, "We");
            arr2.add(4, "Th");
            arr2.add(5, "Fr");
            arr2.add(6, "Sa");
            arr2.add(7, "Su");
            int arr2size = arr2.size();
            // the week starts on Sunday (index 0) or Monday (index 1, ending with Sunday at index 7)
            int from = 1;
            Calendar c = Calendar.getInstance(ct.getResources().getConfiguration().locale);
            int firstDayOfWeek = c.getFirstDayOfWeek();
            // An explicit user setting takes priority over the locale. A stored value of 1
            // (Calendar.SUNDAY) starts the week on Sunday, and the default of 2 keeps it on
            // Monday.
            if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
              if (multiprocessPrefs.getInt("firstdayofweek", 2) == 1) {
                from = 0;
                // Dropping the trailing Sunday stops it appearing twice when the loop starts at
                // index 0.
                arr2size = arr2.size() - 1;
              }
            } else {
              if (firstDayOfWeek == 1) {
                from = 0;
                arr2size = arr2.size() - 1;
              }
            }
            for (int i = from; i < arr2size; i++) {
              if (multiprocessPrefs.getBoolean("sch_day_" + arr2.get(i), false)) {
                SpannableString dayNum1 = new SpannableString(arr.get(i));
                dayNum1.setSpan(new ForegroundColorSpan(ct.getResources().getColor(R.color.psewdoText)), 0, arr.get(i).length(), 0);
                statusSchedulerText.append(dayNum1);
              } else {
                SpannableString dayNum1 = new SpannableString(arr.get(i));
                dayNum1.setSpan(new ForegroundColorSpan(ct.getResources().getColor(R.color.dim)), 0, arr.get(i).length(), 0);
                dayNum1.setSpan(new StrikethroughSpan(), 0, arr.get(i).length(), 0);
                statusSchedulerText.append(dayNum1);
              }
              statusSchedulerText.append(" ");
            }
          } else {
            statusSchedulerText.append("\n");
            statusSchedulerText.append(ct.getResources().getString(R.string.alldaysearly6) + ct.getResources().getString(R.string.daysch));

          }
        } else {
          if (prefs.getInt("tab", 1) == 1) {
            statusScheduler.setVisibility(View.VISIBLE);
            statusSchedulerText.setText(ct.getResources().getString(R.string.alldaysearly6) + " " + ct.getResources().getString(R.string.alltimesearly1));

          }
          if (prefs.getInt("tab", 1) == 2) {
            statusScheduler.setVisibility(View.VISIBLE);
            statusSchedulerText.setText(ct.getResources().getString(R.string.alldaysearly6) + " " + ct.getResources().getString(R.string.prohibitonly));
          }
        }
        statusScheduler.setOnClickListener(new ScheduleClickListener(activity, dialogStatus));
      }
      // In override modes, this click listener replaces any scheduler listener. The schedule line
      // is shown only when blockall has its own schedule switch on.
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
        if (multiprocessPrefs.getBoolean("blockall", false)) {
          if (multiprocessPrefs.getBoolean("blockall_sw", false)) {
            statusScheduler.setVisibility(View.VISIBLE);
            fillBlockAbsentSummary(activity, statusSchedulerText);
          }
        }
        statusScheduler.setOnClickListener(new BlockAllScheduleClickListener(activity, dialogStatus));
      }
      final LinearLayout blockSms = (LinearLayout) dialoglayout.findViewById(R.id.blockSmsLayout);
      final TextView statusBlockSms = (TextView) dialoglayout.findViewById(R.id.blockSmsTextView);
      statusBlockSms.setTypeface(typeFace);

      // The SMS entry is shown on API 19 and above unless the user has switched it off.
      if (Build.VERSION.SDK_INT >= 19 && !multiprocessPrefs.getBoolean("blocksmskitkat", false)) {
        blockSms.setVisibility(View.VISIBLE);
        statusBlockSms.setVisibility(View.VISIBLE);
      } else {
        blockSms.setVisibility(View.GONE);
        statusBlockSms.setVisibility(View.GONE);
      }
      blockSms.setOnClickListener(new SmsClickListener(dialogStatus, activity));
      Button mOKButton = (Button) dialoglayout.findViewById(R.id.buttonOK);
      mOKButton.setOnClickListener(new DismissClickListener(dialogStatus));
      Window window = dialogStatus.getWindow();
      window.setGravity(Gravity.CENTER);
      // A transparent window background lets the layout's own background define the dialog's
      // shape, and the dim flag still darkens the screen behind it.
      window.setBackgroundDrawableResource(R.color.colorTransparentFull);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      dialogStatus.show();
    } catch (Exception e) {
      Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
    }
  }

  static int blockState;

  static int cachedTime;

  static int callCount;

  static String defaultTime = "00:00";

  /**
   * This is read once, when the class loads, and is used for the setBackground choice, which needs
   * API 16.
   */
  static int sdkVersion = Build.VERSION.SDK_INT;

  public static void migratePasscode(Context context) {
    multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
    prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    // This runs once: the flag is cleared before the migration, so a later launch does not hash
    // the passcode again. Migration only happens while the old "passprotect" value is non-empty.
    if (!multiprocessPrefs.getString("passprotect", "").equalsIgnoreCase("") && prefs.getBoolean("onelaunchonelaunch", true)) {
      Logger.logDebug("SSZ onelaunc");
      prefs.edit().putBoolean("onelaunchonelaunch", false).apply();
      // The masked replacement is computed from the plain value before that value is overwritten.
      // Saving the hash also has to read the plain value before line 428 replaces it.
      String passcodeEncrypted = Utility.randomLetters(multiprocessPrefs.getString("passprotect", ""));
      Utility.savePasscode(context, (multiprocessPrefs.getString("passprotect", "")));
      Logger.logDebug("SSZ pass");
      multiprocessPrefs.edit().putString("passprotect", passcodeEncrypted).apply();
      Logger.logDebug("SSZ passcode");
    }
  }

  public static boolean savePasscode(Context context, String passcode) {
    boolean isOK = true;
    String random = getSalt(context);
    prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    // A null, empty or whitespace-only passcode removes the stored hash, which turns passcode
    // protection off. The method always returns true, because apply() writes asynchronously and
    // reports no failure.
    if (passcode != null && !passcode.trim().equals("")) {
      passcode = random + passcode + random;
      passcode = Encryptor.hash(passcode);
      prefsEditor.putString("PASSCODE", passcode);
      prefsEditor.apply();
    } else {
      prefsEditor.remove("PASSCODE");
      prefsEditor.apply();
    }
    return isOK;
  }

  public static Boolean hasNetworkOperator(Context context) {
    Boolean hasNetwork = false;
    try {
      TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // A null operator also counts as having a network. Only an empty string, or an exception
      // while querying, gives false.
      if (tManager.getNetworkOperator() == null || !tManager.getNetworkOperator().equals(""))
        hasNetwork = true;
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    return hasNetwork;
  }

  private static String formatPhoneNumber(Context context, String phNumStr) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String countryCodeISO = tm.getSimCountryIso().toUpperCase(Locale.getDefault());
    PhoneNumber pn = null;
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    try {
      // Numbers containing * or #, numbers already starting with +, and empty input are not
      // parsed, and are returned unchanged. Everything else is parsed against the SIM's country.
      if (!(phNumStr.contains("*") || phNumStr.contains("#") || phNumStr.startsWith("+") || phNumStr.equalsIgnoreCase("")))
        pn = phoneNumberUtil.parse(phNumStr, countryCodeISO);
    } catch (NumberParseException e) {
      Logger.logError(e.getMessage() + " = " + phNumStr);
    }
    String finalphNumStr;
    boolean isValid = false;
    if (pn != null) {
      isValid = phoneNumberUtil.isValidNumber(pn);
    }
    // Only numbers that parse and validate are rewritten, to E.164 form, for example
    // "+15551234567". Invalid or unparsable input falls back to the raw string.
    if (isValid) {
      finalphNumStr = phoneNumberUtil.format(pn, PhoneNumberFormat.E164);
    } else {
      finalphNumStr = phNumStr;
    }
    return finalphNumStr;
  }

}
