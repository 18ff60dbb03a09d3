/*
 * Builds the app's call- and SMS-blocking dialogs and overlays in code, formats stored HHmm
 * schedule times for 24- or 12-hour display, looks numbers up in the contacts, call log and SMS
 * stores, and sends throttled automatic SMS replies. Settings live in two stores: the private
 * MainPref file, held in the static prefs field, and multiprocess preferences read through
 * MultiprocessPreferences, which many methods reassign into static fields before use. Open dialogs
 * keep edited times in static fields (blockAbsentFrom/blockAbsentTill, lastState/pendingState),
 * and the nested listener classes write them back only on Apply or OK, so each show method must
 * run before its listeners fire. Phone numbers are compared after stripping everything but digits,
 * '+', '*' and '#', and again after a libphonenumber E.164 reformat when the number parses as
 * valid for the SIM's country. Passcodes are kept as Encryptor hashes of the code wrapped in a
 * lazily created salt.
 */
package ru.zenvotia.safecallpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog.Calls;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.Editor;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.ui.SearchEditText;
import ru.zenvotia.safecallpro.ui.WrappingSlidingDrawer;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1.MultiprocessSharedMyPref1;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Window;
import ru.zenvotia.safecallpro.encryption.Encryptor;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import ru.zenvotia.safecallpro.data.SecretMenu;

public class Utility {


	/**
	 * Always the private MainPref file: every assignment in this class opens that same name, so
	 * listeners such as PreferenceCheckListener and StatusCheckListener can write through this
	 * field whichever method assigned it last.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	/**
	 * Multiprocess preferences shared by most methods here. Many methods reassign it from their
	 * own context before reading, so its value is whatever the last caller set. appendSchedule
	 * reads it without assigning it, so one of the assigning methods must have run first in this
	 * process or that read throws a NullPointerException.
	 */
	public static MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
	static MultiprocessPreferences.Editor multiprocessEditor;
	static boolean callForwardingFlag = false;
	static int cachedTime;
	static int callCount;
	static int dialogStep;
	/**
	 * The one call-state listener registered with TelephonyManager. startCallStateListener creates
	 * and registers it only while this field is null, so repeated calls in one process register it
	 * once.
	 */
	static CallBlockListener phoneStateListener;
	static String defaultTime = "00:00";
	static String tillTime = "00:00";
	static String defaultTimeText ="00:00";
	static int blockState, lastState, pendingState;
	/**
	 * The warning dialog of showWarningDialog. DialogDismissListener and dismissDialog act on
	 * whichever dialog was stored here last; the other dialogs in this class keep their own local
	 * references and are never stored here.
	 */
	static AlertDialog dialog;
	/**
	 * Read once when the class loads. The background branches below compare it with 16 because
	 * View.setBackground exists only from API 16, while setBackgroundDrawable covers older
	 * releases.
	 */
	static int sdkVersion = Build.VERSION.SDK_INT;
	
	
	/**
	 * Appends the general schedule to b_text and returns the same TextView: a header, the from and
	 * till times from commonschFrom/commonschTill (HHmm strings, default "0000"), and then either
	 * the weekdays with the selected ones highlighted or a single every-day line. Times and
	 * selected days get the engine_statusBackground_r colour; unselected days are struck through
	 * in another colour.
	 */
	public static TextView appendSchedule(final Activity activity, TextView b_text) {
		b_text.append("\n"+ activity.getResources().getString(R.string.mainview_scheduler_day_header) +" "+ activity.getResources().getString(R.string.mainview_scheduler) +" ");

		// Splitting the HHmm integer: "0930" parses to 930, so 930 / 100 = 9 and 930 % 100 = 30,
		// padded to "09" and "30". A stored value that is not a number makes parseInt throw, and
		// nothing in this method catches it.
		String fromhour = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) /100); 
		String frommin = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) % 100);
		String tohour = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) /100);
		String tomin = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) % 100);
		String interval_from_s = fromhour +":"+ frommin;
		String interval_till_s = tohour +":"+ tomin;
		
		/*for 12-hour clocks*/
		if(!DateFormat.is24HourFormat(activity)) {	
			// 12-hour conversion: hours 1 to 11 keep their zero-padded form with AM ("09:30 AM"),
			// 13 to 23 drop 12 without padding (hour 22 gives "10:30 PM"), 12 becomes "12:xx PM"
			// and 0 becomes "12:xx AM". Any other hour keeps the 24-hour text built above.
			if(Integer.parseInt(fromhour) > 0 && Integer.parseInt(fromhour) < 12){interval_from_s = fromhour +":"+frommin+" AM"; } else
			if(12 < Integer.parseInt(fromhour) && Integer.parseInt(fromhour) < 24){interval_from_s = String.valueOf(Integer.parseInt(fromhour)-12) +":"+frommin+" PM";} else
			if(Integer.parseInt(fromhour) == 12){interval_from_s = "12:" +frommin+" PM"; } else
			if(Integer.parseInt(fromhour) == 0){interval_from_s = "12:" +frommin+" AM"; }
		}
		
		// The whole start text takes one colour span.
		SpannableString interval_from = new SpannableString(interval_from_s);
		interval_from.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, interval_from_s.length(), 0); 
		SpannableString interval_till = null;
		
		
		// from <= till means a same-day range; a larger from means the range runs past midnight,
		// so the till text gets the engine_toast_another_day suffix. e.g. from 2200 till 0600
		// shows "22:00" to "06:00" plus that suffix. Equal values take the same-day branch.
		if(Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) <= Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) ){
			
			if(!DateFormat.is24HourFormat(activity)) {		
				
				// Same 12-hour rules as for the start time, except that each result ends in a
				// space.
				if(Integer.parseInt(tohour) > 0 && Integer.parseInt(tohour) < 12){interval_till_s = tohour +":"+tomin+" AM ";} else
				if(12 < Integer.parseInt(tohour) && Integer.parseInt(tohour) < 24){interval_till_s = String.valueOf(Integer.parseInt(tohour)-12) +":"+tomin+" PM ";} else
				if(Integer.parseInt(tohour) == 12){interval_till_s = "12:" +tomin+" PM "; } else
				if(Integer.parseInt(tohour) == 0){interval_till_s = "12:" +tomin+" AM "; }
				
			}
			
			interval_till = new SpannableString(interval_till_s);	
			interval_till.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, interval_till_s.length(), 0);
		} else {
			// The next-day suffix is added first for 24-hour mode; the 12-hour branches below
			// rebuild the whole string with AM or PM before the suffix.
			interval_till_s = tohour +":"+ tomin +" "+activity.getResources().getString(R.string.engine_toast_another_day);

			if(!DateFormat.is24HourFormat(activity)) {
				
				if(Integer.parseInt(tohour) > 0 && Integer.parseInt(tohour) < 12){interval_till_s = tohour +":"+tomin+" AM "+activity.getResources().getString(R.string.engine_toast_another_day);} else
				if(12 < Integer.parseInt(tohour) && Integer.parseInt(tohour) < 24){interval_till_s = String.valueOf(Integer.parseInt(tohour)-12) +":"+tomin+" PM "+activity.getResources().getString(R.string.engine_toast_another_day);}else 
				if(Integer.parseInt(tohour) == 12){interval_till_s = "12:" +tomin+" PM "+ activity.getResources().getString(R.string.engine_toast_another_day); } else
				if(Integer.parseInt(tohour) == 0){interval_till_s = "12:" +tomin+" AM "+ activity.getResources().getString(R.string.engine_toast_another_day); }
				
			}
			
			interval_till = new SpannableString(interval_till_s);	
			interval_till.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, interval_till_s.length(), 0);
		}
		
		
		b_text.append(interval_from);
		b_text.append(" "+ activity.getResources().getString(R.string.mainview_scheduler_till) +" ");
		b_text.append(interval_till);
		
		// With byday off the schedule applies to every day and only the single every-day line is
		// added.
		if(multiprocessPrefs.getBoolean("byday", false)){
			
			b_text.append("\n");
			b_text.append(activity.getResources().getString(R.string.mainview_scheduler_days) +" ");
			
			String monday_full = activity.getResources().getString(R.string.monday_full);
			String tuesday_full = activity.getResources().getString(R.string.tuesday_full);
			String wednesday_full = activity.getResources().getString(R.string.wednesday_full);
			String thursday_full = activity.getResources().getString(R.string.thursday_full);
			String friday_full = activity.getResources().getString(R.string.friday_full);
			String saturday_full = activity.getResources().getString(R.string.saturday_full);
			String sunday_full = activity.getResources().getString(R.string.sunday_full);
			
			ArrayList<String> week_full = new ArrayList<String>();
			// Sunday sits at both index 0 and index 7, matching daysSequence_small, so a week can
			// be read as 0..6 (Sunday first) or 1..7 (Monday first) without wrapping around.
			week_full.add(0, sunday_full);
			week_full.add(1, monday_full);
			week_full.add(2, tuesday_full);
			week_full.add(3, wednesday_full);
			week_full.add(4, thursday_full);
			week_full.add(5, friday_full);
			week_full.add(6, saturday_full);
			week_full.add(7, sunday_full);
			
			// Two-letter codes build the preference keys sch_day_Su through sch_day_Sa. They are
			// fixed English literals, so the keys stay the same whatever the display language.
			ArrayList<String> daysSequence_small = new ArrayList<String>();
			daysSequence_small.add(0, "Su");
			daysSequence_small.add(1, "Mo");
			daysSequence_small.add(2, "Tu");
			daysSequence_small.add(3, "We");
			daysSequence_small.add(4, "Th");
			daysSequence_small.add(5, "Fr");
			daysSequence_small.add(6, "Sa");
			daysSequence_small.add(7, "Su");
			
			// Starts as 8, the exclusive loop bound for the Monday-first range 1..7; the
			// Sunday-first cases below lower it to 7.
			int daysLength = daysSequence_small.size();
			
			// The locale of the resources' configuration, not Locale.getDefault, decides the
			// default first day of the week.
			Locale locale = activity.getResources().getConfiguration().locale;
			Calendar cal = Calendar.getInstance(locale);
			int firstdayofweek_week = cal.getFirstDayOfWeek();
			
			
			// 1 = неделя с понедельника, 0 = с воскресенья
			int idx = 1;
			
        	// The firstdayofweek_sw switch lets the stored firstdayofweek override the locale.
        	// That value is compared with Calendar's numbering, where 1 is Sunday; the default 2
        	// keeps Monday first. Only a stored 1 switches to the Sunday-first range 0..6.
        	if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {        		
        		if(multiprocessPrefs.getInt("firstdayofweek", 2)==1){
        			// воскресенье
        			daysLength = daysSequence_small.size() -1;
        			idx = 0;
        		}
        		
        	} else {
        		
        		// Without the switch the locale's Calendar decides; a first day of 1
        		// (Calendar.SUNDAY) picks the Sunday-first range.
        		if (firstdayofweek_week==1) {
        			daysLength = daysSequence_small.size() -1;
        			idx = 0;
        		}
        		
        	}
			
        	// Trace: Monday first gives j = 1..7, Mo to Su with Sunday taken from index 7; Sunday
        	// first gives j = 0..6, Su to Sa. Either way exactly seven days are written, each
        	// followed by a space.
        	for (int j = idx; j < daysLength; j++) {
				
        		if(multiprocessPrefs.getBoolean("sch_day_"+daysSequence_small.get(j), false)){
				
				SpannableString day_selected = new SpannableString(week_full.get(j));
				day_selected.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, week_full.get(j).length(), 0);
				b_text.append(day_selected);
				
				} else {
					
				SpannableString day_selected= new SpannableString(week_full.get(j));
				// An unselected day is drawn in a colour resource given by number and struck
				// through, so it stays readable but visibly off.
				day_selected.setSpan(new ForegroundColorSpan(activity.getResources().getColor(2131361806)), 0, week_full.get(j).length(), 0);
				day_selected.setSpan(new StrikethroughSpan(), 0, week_full.get(j).length(), 0);
				b_text.append(day_selected);
				
				}
				
				b_text.append(" ");
				
			}
		} else {
			b_text.append("\n");			
			b_text.append(activity.getResources().getString(R.string.mainview_scheduler_everyday) );
		}
		
		return b_text;
	} 
	
	
	
	
	/*генерация случайных букв той же длины*/
	public static String randomLetters(String text ){
		
		// Returns as many random lowercase letters as text has characters, e.g. "1234" gives four
		// letters such as "qzka"; only the length of text is used. A null text throws inside the
		// try and the catch returns it unchanged. migratePasscode uses the result as same-length
		// filler over the old passcode.
		try{
			
			int number_length = text.length();
			char[] letters =  "abcdefghijklmnopqrstuvwxyz".toCharArray();
			StringBuilder randomLetters = new StringBuilder();

			Random rnd = new Random();
			
			for (int i = 0; i < number_length; i++) {
				randomLetters.append(letters[rnd.nextInt(letters.length)]);
			}
			
			return randomLetters.toString();
		} catch (Exception e){}
		
		return text;		
	}
	
	
	
	/**
	 * Looks the number up through PhoneLookup.CONTENT_FILTER_URI, which applies the contacts
	 * provider's own number matching rather than exact text, and reads the first match's _ID and
	 * PHOTO_ID. The id comes back only when that contact also has a photo: no match, no photo or
	 * any failure gives null.
	 */
	public static String findContactIdByNumber(String phone, Context app_context){
	    // Uri.encode keeps characters such as '+' and '#' from being read as URI syntax in the
	    // appended path segment.
	    Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
	    Cursor c = null;
	    String contactId = "", contactPhoto = "";
	    try{
	    ContentResolver contentResolver = app_context.getContentResolver();
	    c = contentResolver.query(uri,
	        new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.PHOTO_ID }, null, null, null);

	    // When several contacts share the number only the first row the provider returns is used.
	    if( c.moveToFirst() ){
	        contactId = c.getString( c.getColumnIndex( PhoneLookup._ID ) );
	        contactPhoto = c.getString( c.getColumnIndex( PhoneLookup.PHOTO_ID ) );
	    }

	    } catch (Exception e){
	    	contactPhoto = "";
	    } finally {
	    	try{
	    		if(c!=null && !c.isClosed()) {
	    			c.close();
	    		}
	    	} catch (Exception e){}
	    }
	    
	    // getString gives null for a contact without a photo id, so that case returns null as
	    // well.
	    return (contactId.equals("") || contactPhoto==null || contactPhoto.equals("") ? null : contactId);
	}
	
	/**
	 * cancel rather than dismiss also runs any cancel listener of the dialog; either way the
	 * dialog closes. With no dialog stored this does nothing.
	 */
	public static void dismissDialog(){
		if(dialog!=null) dialog.cancel();
	}
	
	
	
	/**
	 * Shows a non-cancelable about dialog with the app name, version and about text in a scroll
	 * view, plus a button opening this app's store page. A transparent 50 by 30 view on the right
	 * edge of the title opens SecretMenu.show2 on long press. Any exception ends in a toast built
	 * from its cause.
	 */
	@SuppressLint("NewApi")
	public static void showAboutDialog(final Activity activity) {
		try{
			final Context context_app = activity.getApplicationContext();
			
			// ContextThemeWrapper with Theme_Black gives the builder a dark theme whatever theme
			// the activity itself uses.
			AlertDialog.Builder aboutDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
			
			aboutDialog.setCancelable(false);
		
			TextView title =  new TextView(context_app);
			title.setText(context_app.getResources().getString(R.string.about_title));

			title.setTextAppearance(context_app, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle );
			title.setTextColor(Color.WHITE);
			title.setPadding(10, 10, 0, 0);
			// The title needs an id because the long-press area is positioned with ALIGN_RIGHT
			// against it; the id is given as a resource number.
			title.setId(2131558413);
			title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			RelativeLayout titleLayout = new RelativeLayout(context_app);
			// 50 by 30 raw pixels, not dp, so the long-press area covers less physical space on
			// denser screens.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 30);
			params.addRule(RelativeLayout.ALIGN_RIGHT, title.getId());
			View longClick = new View(context_app);
			longClick.setLayoutParams(params);
			longClick.setBackgroundColor(Color.TRANSPARENT);
			longClick.setOnLongClickListener(new LongClickExitListener(activity));
			
			titleLayout.addView(title);
			titleLayout.addView(longClick);
			
			aboutDialog.setCustomTitle(titleLayout);

			/*The base view*/
			LinearLayout rootLayout = new LinearLayout(context_app);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setBackgroundColor(context_app.getResources().getColor(2131361795));
			
			/*The scroll view*/
			ScrollView scroll_view = new ScrollView(context_app);
			scroll_view.setBackgroundColor(context_app.getResources().getColor(android.R.color.transparent));
			scroll_view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
			
			/*About the text*/
			TextView about = new TextView(activity);
			about.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams params_about = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params_about.setMargins(30, 0, 30, 5);
			about.setLayoutParams(params_about);
			
			/*Version definition*/
			PackageInfo pInfo = null;
			// If the package lookup fails pInfo stays null and reading versionName below throws
			// into the outer catch, so no dialog appears in that case.
			try {
				pInfo = activity.getPackageManager().getPackageInfo(context_app.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			about.setText( "  " +
			context_app.getResources().getString(R.string.app_name) +" "+
			context_app.getResources().getString(R.string.about_version) +" "+ 
			pInfo.versionName+"\n  "+
			context_app.getResources().getString(R.string.about_text));
			rootLayout.addView(about);
			
			/*Developer site*/
			Button about_site = new Button(activity);
			about_site.setOnClickListener(new LinkClickListener(context_app));
			about_site.setText(R.string.developer_site);
			// setBackgroundDrawable below API 16 and setBackground from 16 on; both give the
			// button the same drawable.
			if(Build.VERSION.SDK_INT<16){
				about_site.setBackgroundDrawable(context_app.getResources().getDrawable(R.drawable.textview_background_black));
			} else {
				about_site.setBackground(context_app.getResources().getDrawable(R.drawable.textview_background_black));
			}
			rootLayout.addView(about_site);
			
			scroll_view.addView(rootLayout);
			
			aboutDialog.setView(scroll_view);
			// A null listener on the negative button just closes the dialog when it is pressed.
			aboutDialog.setNegativeButton(android.R.string.ok, null);
			
			aboutDialog.create().show();
		} catch(Exception e){

			Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
		}
		
	}





	/**
	 * Asks the user to confirm changing a CheckBoxPreference: OK inverts its checked state through
	 * PreferenceConfirmListener, Cancel closes the dialog without touching it. multiprocessPrefs
	 * is refreshed for the calling activity first.
	 */
	public static void showConfirmDialog(final Activity activity, final CheckBoxPreference preference) {
		
		try{
			multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity.getApplicationContext());
			
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
			
			confirmDialog.setCancelable(false);
			confirmDialog.setTitle(activity.getResources().getString(R.string.general_dialog_warning));
			TextView text = new TextView(activity);
			text.setText(R.string.hard_dialog);
			text.append("\n\n");
			// The question line ends in a literal "?" appended after the string resource, followed
			// by a blank line.
			text.append(activity.getResources().getString(R.string.debug_early_question) +"?");
			text.append("\n");
			
			
			text.setTextColor(Color.BLACK);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.textsize_r));
			text.setPadding(10, 10, 10, 10);
			text.setBackgroundColor(activity.getResources().getColor(2131361795));
			confirmDialog.setView(text);
			confirmDialog.setCancelable(false);
			confirmDialog.setPositiveButton( android.R.string.ok, new PreferenceConfirmListener(preference));
            confirmDialog.setNegativeButton( android.R.string.cancel, new CancelClickListener2());
			confirmDialog.create().show();
		} catch(Exception e){
			
			Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
		}
		
		
	}

    /**
     * Shows the non-cancelable upgrade warning in a scroll view with a "got it" button and, when
     * warningCheckbox is true, a "don't show again" box. The dialog is stored in the static dialog
     * field so the button's DialogDismissListener can close it; the box writes the inverse of its
     * state to MainPref under "showatt".
     */
    public static void showWarningDialog(final Activity mActivity, boolean warningCheckbox)
    {
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Black));
            LinearLayout globalLayout = new LinearLayout(mActivity.getApplicationContext());
            globalLayout.setOrientation(LinearLayout.VERTICAL);

            ScrollView scrollView = new ScrollView(mActivity.getApplicationContext());

            LinearLayout linearLayout = new LinearLayout(mActivity.getApplicationContext());

            // One LayoutParams object with 15 pixel margins on all sides, used for the warning
            // text.
            LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            innerLayoutParams.bottomMargin = 15;
            innerLayoutParams.topMargin =  15;
            innerLayoutParams.leftMargin =  15;
            innerLayoutParams.rightMargin =  15;

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.GhostWhite));
            scrollView.addView(linearLayout);
            globalLayout.addView(scrollView);

            alertDialog.setView(globalLayout);
            alertDialog.setTitle(mActivity.getResources().getString(R.string.upgrade_header));

            TextView warningText = new TextView(mActivity.getApplicationContext());
            warningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.dialog_text_size) );
            warningText.setTextColor(mActivity.getResources().getColor(R.color.black));
            warningText.setText(mActivity.getResources().getString(R.string.warningMessage));
            warningText.setLayoutParams( innerLayoutParams );
            linearLayout.addView(warningText);

            Button okButton = new Button(mActivity.getApplicationContext());
            if (sdkVersion<16) {
            	okButton.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.green_button));
            } else {
            	okButton.setBackground(mActivity.getResources().getDrawable(R.drawable.green_button));
            }

            okButton.setText(mActivity.getResources().getString(R.string.gotit) );
            okButton.setTextColor(mActivity.getResources().getColor(R.color.black));
            linearLayout.addView(okButton);

            // The listener reads the static dialog field at click time, so attaching it before the
            // dialog is created below is enough.
            okButton.setOnClickListener( new DialogDismissListener(mActivity));

            if (warningCheckbox) {

                LinearLayout.LayoutParams dialogCheckboxLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
                dialogCheckboxLayoutParams.topMargin = 20;
                dialogCheckboxLayoutParams.bottomMargin = 20;

                //add checkBox managing warning preference through shared preferences
                CheckBox warningDialogCheckBox = new CheckBox(mActivity.getApplicationContext());
                linearLayout.addView(warningDialogCheckBox);
                warningDialogCheckBox.setText(mActivity.getResources().getString(R.string.dontShowAgain));

                warningDialogCheckBox.setTextColor(mActivity.getResources().getColor(R.color.black));
                warningDialogCheckBox.setButtonDrawable(mActivity.getResources().getDrawable(R.drawable.texthelper_image_cb_holo_dark));

                warningDialogCheckBox.setLayoutParams(dialogCheckboxLayoutParams);

                // prefs must point at MainPref before the box can be ticked, because
                // PreferenceCheckListener writes through this static field rather than holding its
                // own reference.
                prefs = mActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

                warningDialogCheckBox.setOnCheckedChangeListener( new PreferenceCheckListener());

            }

            alertDialog.setCancelable(false);
            // Besides the got-it button, the dialog's own OK button also closes it.
            alertDialog.setNegativeButton(android.R.string.ok, null);
            // Stored before show so DialogDismissListener and dismissDialog find this dialog; a
            // later call of this method replaces it.
            dialog = alertDialog.create();
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }

    }

	/**
	 * Registers a CallBlockListener for LISTEN_CALL_STATE once per process. The null check on the
	 * static field keeps a second call from registering another listener; such a call only
	 * refreshes multiprocessPrefs.
	 */
	public static void startCallStateListener(Context mContext) {

        multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mContext);

        //Initialize Phone phoneStateListener if null
        if(phoneStateListener == null){

            phoneStateListener = new CallBlockListener(mContext);
            TelephonyManager tmanager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tmanager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

	/**
	 * Gives each of the seven day views its own click listener. Every listener class used here
	 * extends DayToggleListener without overriding it, so all seven only toggle the check and
	 * recolour the text blue or gray; nothing is saved until the dialog's Apply or OK listener
	 * reads the checks. Callers pass the views in Monday to Sunday order.
	 */
	public static void bindOptionClicks( Context mContext, CheckedTextView s1, CheckedTextView s2, CheckedTextView s3, CheckedTextView s4, CheckedTextView s5, CheckedTextView s6, CheckedTextView s7) {

		try{
			s1.setOnClickListener(new BlockCallsToggleListener(mContext));
			s2.setOnClickListener(new BlockSmsToggleListener(mContext));
			s3.setOnClickListener(new UnknownNumberToggleListener(mContext));
			s4.setOnClickListener(new AbsentNumberToggleListener(mContext));
			s5.setOnClickListener(new HiddenNumberToggleListener(mContext));
			s6.setOnClickListener(new ContactToggleListener(mContext));
			s7.setOnClickListener(new BlacklistToggleListener(mContext));
		} catch (Exception e){
			Toast.makeText(mContext, e.getCause().toString(), Toast.LENGTH_LONG).show();
		}

	}

	//Save sms to the blocked log
	public static void saveSmsToLog(Context mContext, String number, String message){

		// Builds and inserts one row into the app's log provider at ProviderUris.SMS_URI: number,
		// contact name (the number itself when getContactName finds none), message text, a
		// millisecond timestamp and fixed reserve fields, with res11 set to a random id from
		// randomId. Failures are swallowed, so the caller never learns whether the row was
		// written.
		String type = "0";
		String res1 = "0";
		String res2 = "";
		String res3 = "3";
		String res4 = "";
		String res5 = "0";
		String res6 = "";
		String res7 = "";
		String res8 = "";
		String res9 = "";
		String res10 = "0";
		String res11 = randomId();
		String res12 = "";
		String res13 = "";
		String res14 = "";
		String res15 = "";
		String res16 = "";

		// getContactName runs outside the try; it catches its own failures and falls back to
		// returning the number.
		String nameL = getContactName(mContext, number);

		try {
			// Epoch milliseconds as a decimal string; getNumberAndNameLists reads these rows
			// newest first by this column.
			String dateStampL = Long.toString(Calendar.getInstance().getTimeInMillis());

			ContentValues cv = new ContentValues();
			
		    cv.put("number", number);
			cv.put("name", nameL);
			cv.put("text", message);
			cv.put("type", type);
			cv.put("date_time", dateStampL);
			cv.put("res1",res1);
			cv.put("res2",res2);
			cv.put("res3",res3);
			cv.put("res4",res4);
			cv.put("res5",res5);
			cv.put("res6",res6);
			cv.put("res7",res7);
			cv.put("res8",res8);
			cv.put("res9",res9);
			cv.put("res10",res10);
			
			if (res11!= null) {
			            cv.put("res11",res11);
			         } else {
			            cv.put("res11","");
			         }
			
			cv.put("res12",res12);
			cv.put("res13",res13);
			cv.put("res14",res14);
			cv.put("res15",res15);
			cv.put("res16",res16);
			
			// ContentResolver.insert may return null; toString then throws a NullPointerException,
			// which the empty catch absorbs.
			Uri uri = mContext.getContentResolver().insert(ProviderUris.SMS_URI, cv);
			Logger.logDebug("insert, result Uri : " + uri.toString());

		} catch (Exception E) {
		}

	}
	
	//Send an automatic reply sms to the given number
	public static void sendAutoReply(final Context context, String phoneNumber, boolean sendAnyway)  {
		// Sends the stored auto-reply SMS to phoneNumber, throttled per hour, and only when the
		// app may handle SMS: always before KitKat, and on KitKat or later either when
		// blocksmskitkat is on and this app is the default SMS app (or that lookup throws), or
		// when RootUtil reports root. The reply text and mode come from the number's entry in
		// MultiprocessMyPref1.
		try {
			boolean spaceSmsBlock = false;
			
			boolean kitkatConditionSms = false;
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
			MultiprocessMyPref1.MultiprocessSharedMyPref1 radTable = MultiprocessMyPref1.getDefaultSharedPreferences(context);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		kitkatConditionSms = multiprocessPrefs.getBoolean("blocksmskitkat", false);
	
	    		if (kitkatConditionSms  ) {
	    			try {
	    				//the app has to be the default sms application
	    				String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
	    				if (defaultApp.equals(context.getPackageName())) {
	    					spaceSmsBlock = true;
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				spaceSmsBlock = true;
	    			}
	    		}
	            if (!spaceSmsBlock) { // otherwise root access is enough

	            	try {
	            		if (RootUtil.isDeviceRooted()) {
	            			spaceSmsBlock = true;
	            		}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            } 
			} else {
				spaceSmsBlock = true;
			}
			
			if (spaceSmsBlock) {


	    			String autoreplysms = "";
	    			String smsBlock = "";

	    			//Look up the stored entry for this number
	    			String strRow = radTable.getString( "number_"+phoneNumber.toLowerCase(Locale.ENGLISH), null);
	    			// Entries are keyed "number_" plus the lowercased number and hold fields
	    			// separated by "|||". Field 0 must equal a fixed marker for the entry to
	    			// count; field 5 holds the SMS mode and field 7 the reply text. An entry with
	    			// fewer than eight fields throws, which the outer catch turns into a toast. A
	    			// missing or unmarked entry leaves smsBlock empty, so nothing is sent.
	    			if (strRow != null) {
	    				String temp3 = strRow.toString();
	    	    		// split takes a regular expression, so each '|' is escaped; "a|||b" splits
	    	    		// into "a" and "b".
	    	    		String [] elements = temp3.split("\\|\\|\\|");
	    	    		String tempVal1 = elements[0].trim();
	    	    		smsBlock = elements[5].trim();
	    	    		String replyText = elements[7].trim();
	    	    		if (tempVal1.equalsIgnoreCase("()$%^&")){
	    	    			autoreplysms = replyText;
	    	    		} else {
	    	    			smsBlock = "";
	    	    		}

	    	    	}
	    			// Only modes "02" and "03" send a reply; every other value, including the
	    			// empty one, ends the method here.
	    			if (smsBlock.equalsIgnoreCase("02") || smsBlock.equalsIgnoreCase("03")) {
	    				
	    				Calendar c = Calendar.getInstance();
	    				int hours =  c.get(Calendar.HOUR_OF_DAY);
	    				// A day stamp of year * 1000 + day of year: day 45 gives year * 1000 + 45.
	    				// DAY_OF_YEAR stays at or below 366, so two different days never share a
	    				// stamp.
	    				int today = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	    				// The throttle applies only while everyHourSms_<number> is true; with it
	    				// false or missing, every qualifying call sends again.
	    				boolean dataPresent = multiprocessPrefs.getBoolean("everyHourSms_" + phoneNumber, false);
	    				boolean smsForHourExists;
	    				if (dataPresent) {
	    					// The -1 defaults never equal a real hour or day stamp, so a missing
	    					// stamp never blocks a reply.
	    					int storedBlockHour = multiprocessPrefs.getInt("sendedSms_" + phoneNumber, -1);
	    					int storedBlockDay = multiprocessPrefs.getInt("sendedSmsDay_" + phoneNumber, -1);
	    					// Both the hour of day and the date are compared, so only a reply sent
	    					// in this same hour of this same day suppresses another one.
	    					if (storedBlockHour == hours && storedBlockDay == today) {
	    						smsForHourExists = true;
	    					} else {
	    						smsForHourExists = false;
	    					} 
	    				} else {
	    					smsForHourExists = false;
	    				}

                        boolean sendAllowed = true;
                        // Sending is refused only when both the flag is set and the stored hour
                        // and day equal the current ones.
                        if ((dataPresent)&&(smsForHourExists)) sendAllowed = false;

                        if (sendAllowed) { //Send SMS
                        
	    					// Replies longer than 70 characters are not sent at all, and the hour
	    					// and day stamps are then left unchanged.
	    					if (autoreplysms.length()<=70) {
                                Settings set = new Settings();
                                // The send_message Transaction sends the Message built below with
                                // default Settings; sendNewMessage receives the long value 0 as
                                // its second argument.
                                Transaction sendTr = new Transaction(context, set);

                                Message mMessage = new Message();
                                mMessage.setAddress(phoneNumber);
                                mMessage.setText(autoreplysms);

                                sendTr.sendNewMessage(mMessage, (long) 0);

                                //save the sent sms to the log if the app is the default sms application or has root access
                                try {
                                    // The sent reply is logged only under the same rights that let
                                    // this method send on KitKat: this app as default SMS app with
                                    // blocksmskitkat on, otherwise root. Before KitKat the first
                                    // test fails on the API level, so only rooted devices log it
                                    // there.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                            && multiprocessPrefs.getBoolean("blocksmskitkat", false)
                                            && Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
                                        saveSmsToLog(context,phoneNumber,autoreplysms);
                                    } else {
                                    	try {
                                    		if (RootUtil.isDeviceRooted()) {
                                    			saveSmsToLog(context,phoneNumber,autoreplysms);
                                    		}
                                    	} catch (Exception e) {
                                    		e.printStackTrace();
                                    	}
                                    }
                                } catch (Exception e) {
                                }

                                //Record the hour when the autoreply has been sent
                                multiprocessPrefs.edit().putInt("sendedSms_" + phoneNumber, hours).putInt("sendedSmsDay_" + phoneNumber, today).apply();
	                        }
                        }
	    			}
	        	 
	        } 
		}
		catch (Exception e)
	    {
			// getCause is null for exceptions thrown directly; falling back to the exception
			// itself keeps the toast from throwing in turn.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			Toast.makeText(context,cause.toString(), Toast.LENGTH_LONG).show();
	    }
		
	}
	
	//Setting up BlockAllView
	public static void setupBlockAllView( String tableName, Activity    mActivity,
			View currentView, 
    		LinearLayout blackListBackground, ListView lv, WrappingSlidingDrawer slidingDrawer , SearchEditText  editSearch, ImageButton blacklistSearch, 
    		ImageButton addtoBlacklist, RelativeLayout smsDrawer ) {

		// Switches the page into block-all mode: blockall true and unblockall false in the
		// multiprocess preferences, SCPService stopped and started again, the list and its
		// controls hidden, and a black overlay added to smsDrawer. The overlay holds a header, a
		// logo, the block-all schedule status and an unblock button whose BlockAllButtonListener
		// reverses all of this.
		try {
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mActivity);
            multiprocessEditor = multiprocessPrefs.edit();

            multiprocessEditor.putBoolean("blockall", true);
            multiprocessEditor.putBoolean("unblockall", false);
            multiprocessEditor.apply();

            Intent intent = new Intent(mActivity.getApplicationContext(), SCPService.class);

            // Stop and start sit in separate try blocks, so a failing stop still lets the start
            // run.
            try {
                mActivity.stopService(intent);
            } catch (Exception e) {

            }

            try {
                mActivity.startService(intent);
            } catch (Exception e) {

            }

            // mEmpty and bottomLayoutbg are hidden here and handed to BlockAllButtonListener,
            // which shows them again on unblock.
            TextView mEmpty = (TextView) currentView.findViewById(R.id.emptyTitle); 
            mEmpty.setVisibility(View.GONE);
            RelativeLayout bottomLayoutbg = (RelativeLayout) currentView.findViewById(R.id.bottomAddLayout); 
            bottomLayoutbg.setVisibility(View.GONE);
            
            blackListBackground.setVisibility(View.GONE);
               
            TextView maintext = new TextView(mActivity);
            TextView subtext = new TextView(mActivity);
            Button button1 = new Button(mActivity);
            View divider = new View(mActivity);
            lv.setVisibility(View.GONE);
            slidingDrawer.setVisibility(View.GONE);
            editSearch.setVisibility(View.GONE);
            blacklistSearch.setVisibility(View.GONE);
            addtoBlacklist.setVisibility(View.GONE);
            
            RelativeLayout innerLayout = new RelativeLayout(mActivity.getApplicationContext());
            
            RelativeLayout interInnerLayout = new RelativeLayout(mActivity.getApplicationContext());

            View topLayoutbg = currentView.findViewById(R.id.linearTop); 
            RelativeLayout.LayoutParams blockAllLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
            // The overlay fills the area from below the linearTop view down to the bottom of the
            // parent.
            blockAllLayoutParams.addRule(RelativeLayout.BELOW,topLayoutbg.getId());
            blockAllLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            innerLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
            innerLayout.setLayoutParams(blockAllLayoutParams);

            RelativeLayout.LayoutParams secondLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);

            if (Utility.sdkVersion<16) {
            	button1.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.green_button));
            } else {
            	button1.setBackground(mActivity.getResources().getDrawable(R.drawable.green_button));
            }
            button1.setText(mActivity.getResources().getString(R.string.unblockall));
            button1.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams buttonLayoutParams  = new RelativeLayout.LayoutParams(  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button1.setLayoutParams(buttonLayoutParams);
            // Ids are needed because RelativeLayout rules refer to views by id: the inner block
            // sits ABOVE button1, the logo ABOVE maintext and the status row BELOW maintext.
            button1.setId(R.id.button1);
            
            RelativeLayout.LayoutParams instructionLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            instructionLayoutParams.addRule(RelativeLayout.ABOVE, button1.getId());
            instructionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            instructionLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            interInnerLayout.setLayoutParams(instructionLayoutParams);

            RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	if (Utility.sdkVersion<16) {
                divider.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.menuitem_divider_holo_dark));
            	} else {
            	divider.setBackground(mActivity.getResources().getDrawable(R.drawable.menuitem_divider_holo_dark));
            	}

            dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerLayoutParams.topMargin=10;
            dividerLayoutParams.rightMargin=10;
            dividerLayoutParams.leftMargin=10;
            dividerLayoutParams.bottomMargin=10;
            divider.setLayoutParams(dividerLayoutParams);

            // 20 pixel side margins with the header centred in its parent; the logo and status
            // rows are placed relative to it.
            secondLayoutParams.leftMargin = 20;
            secondLayoutParams.rightMargin = 20;
            secondLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            maintext.setGravity(Gravity.CENTER_HORIZONTAL);
            maintext.setLayoutParams(secondLayoutParams);
            maintext.setTextColor(mActivity.getResources().getColor(R.color.red));
            maintext.setText(mActivity.getResources().getString(R.string.blacklistBlockAllItemHeader) );
            maintext.setId(R.id.secondTextTop);
           
            
            RelativeLayout.LayoutParams secondLayoutNextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            secondLayoutNextParams.addRule(RelativeLayout.ABOVE, maintext.getId());
            secondLayoutNextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ImageView fabricklogo = new ImageView(mActivity);
            fabricklogo.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.fabric));
            fabricklogo.setLayoutParams(secondLayoutNextParams);

            
            LinearLayout customLayout = new LinearLayout(mActivity);
            RelativeLayout.LayoutParams customLayoutParams  = new RelativeLayout.LayoutParams(  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            customLayoutParams.addRule(RelativeLayout.BELOW,maintext.getId());
            customLayoutParams.topMargin = 10;
            customLayoutParams.leftMargin = 10;
            customLayoutParams.rightMargin = 10;
            customLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,maintext.getId());
            customLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,maintext.getId());
            
            customLayout.setLayoutParams(customLayoutParams);
            
            customLayout.setOrientation(LinearLayout.HORIZONTAL);
               
            ImageView statusIcon = new ImageView(mActivity);
            TextView statusText = new TextView(mActivity);
            statusText.setTextColor(mActivity.getResources().getColor(R.color.darkOrange));
               
                // blockall_sw set means a block-all schedule is active: the row then shows the red
                // icon and the schedule text from fillBlockAbsentSummary; otherwise a green icon
                // and the "off" text. Clicking the row runs BlockAllToggleListener, which switches
                // the schedule off or opens the schedule choice.
                boolean status = multiprocessPrefs.getBoolean("blockall_sw",false );
                if (!status) {
                	if (Utility.sdkVersion<16) {
                		statusIcon.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.exclamationgreen));
                	} else {
                		statusIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.exclamationgreen));
                	}
                	
                	customLayout.setGravity(Gravity.CENTER_VERTICAL);
                	statusText.setText("" + mActivity.getResources().getString(R.string.blockAllItemHeader) + " " + mActivity.getResources().getString(R.string.off));
                } else {
                		if (Utility.sdkVersion<16) {
                		statusIcon.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.redexclamation));
                		} else {
                		statusIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.redexclamation));
                		}
                		
                		customLayout.setGravity(Gravity.NO_GRAVITY);
                    	fillBlockAbsentSummary( mActivity,  statusText);
                }
            
               
                customLayout.setOnClickListener(new BlockAllToggleListener(mActivity));
                                
                customLayout.addView(statusIcon);
                customLayout.addView(statusText);

                try {
                	
                	boolean kitkatConditionSms = false;

                	// On KitKat or later with blocksmskitkat off, an extra row below the status
                	// row shows a warning and opens the default-SMS-app prompt on click. This
                	// branch only runs from API 19, so setBackground, which needs API 16, is
                	// called without the older fallback.
                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {	
                		kitkatConditionSms = multiprocessPrefs.getBoolean("blocksmskitkat", false);
                		
                		if (!kitkatConditionSms) {
                			
                			// The status row gets an id only here, because only the warning row is
                			// positioned BELOW it.
                			customLayout.setId(R.id.customInside0);
                			
                			LinearLayout customLayout2 = new LinearLayout(mActivity);
                            RelativeLayout.LayoutParams customLayoutParams2  = new RelativeLayout.LayoutParams(  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            customLayoutParams2.addRule(RelativeLayout.BELOW,customLayout.getId());
                            customLayoutParams2.topMargin = 10;
                            customLayoutParams2.leftMargin = 10;
                            customLayoutParams2.rightMargin = 10;
                            customLayoutParams2.addRule(RelativeLayout.ALIGN_LEFT,maintext.getId());
                            customLayoutParams2.addRule(RelativeLayout.ALIGN_RIGHT,maintext.getId());

                            customLayout2.setLayoutParams(customLayoutParams2);

                            customLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            customLayout2.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView kitkat = new ImageView(mActivity);
                            kitkat.setBackground(mActivity.getResources().getDrawable(R.drawable.attention));
                            
                            TextView kitkatText = new TextView(mActivity);
                            kitkatText.setText(mActivity.getResources().getString(R.string.kitkatwarn));
                            kitkatText.setTextColor(mActivity.getResources().getColor(R.color.darkOrange));
                            
                            customLayout2.addView(kitkat);
                            customLayout2.addView(kitkatText);
                			
                			interInnerLayout.addView(customLayout2);
                			
                			customLayout2.setOnClickListener( new SmsKitKatSettingsListener(mActivity));
                		}
                		
                		
                	} 

                	
                } catch (Exception e) {
                	Logger.logError(e.getMessage());
                }

            // Add order is drawing order: the divider goes first, so the text, logo and rows draw
            // on top of it.
            interInnerLayout.addView(divider);
            interInnerLayout.addView(maintext);
            interInnerLayout.addView(fabricklogo);
            interInnerLayout.addView(customLayout);
            innerLayout.addView(interInnerLayout);
            innerLayout.addView(button1);
            
            smsDrawer.addView(innerLayout);

            // The listener receives every view this method hid, plus what updateEmptyState needs
            // after unblocking.
            button1.setOnClickListener( new BlockAllButtonListener(blackListBackground, smsDrawer, innerLayout, lv, slidingDrawer, addtoBlacklist,
                    mEmpty,  bottomLayoutbg,
            		tableName, mActivity, currentView));
            
            
		} catch (Exception e)
		{
				Toast.makeText(mActivity.getApplicationContext(),e.getCause().toString(), Toast.LENGTH_LONG).show();
		}

	}
	
	//update empty state
	public static void updateEmptyState( String tableName, Activity mActivity, View currentView, ListView lv, WrappingSlidingDrawer slidingDrawer) {

        // Adds an empty-state message and an orange backdrop below linearTop in mainLayout, then
        // shows either them or the list. The blacklist table counts as empty only when the list
        // has no rows and none of the absent-number or unknown-number options are on; any other
        // table looks only at the unknown-number options. When empty it also sets nothingblocked,
        // which showStatusDialog reads.
        try {

            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mActivity);
            multiprocessEditor = multiprocessPrefs.edit();

            // Each call adds a new pair of views with ids view1 and view2 to mainLayout; both
            // share one LayoutParams object.
            TextView mEmpty = new TextView(mActivity);
            View vw2      = new View(mActivity);

            RelativeLayout bottomLayoutbg = (RelativeLayout) currentView.findViewById(R.id.mainLayout);


            RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            View topLayoutbg = currentView.findViewById(R.id.linearTop);
            layoutParams.addRule(RelativeLayout.BELOW,topLayoutbg.getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mEmpty.setLayoutParams(layoutParams);
            vw2.setLayoutParams(layoutParams);
            vw2.setBackgroundColor(mActivity.getResources().getColor(R.color.darkOrange));
            mEmpty.setText(mActivity.getResources().getString(R.string.nothingFound));
            mEmpty.setTextColor(Color.BLACK);
            mEmpty.setGravity(Gravity.CENTER);
            mEmpty.setId(R.id.view1);
            vw2.setId(R.id.view2);
            bottomLayoutbg.addView(vw2);
            bottomLayoutbg.addView(mEmpty);

            // tableName is compared ignoring case, so "Blacklist" also takes this branch.
            if (tableName.equalsIgnoreCase("blacklist")) {

                //Just to check if all blocking options are disabled
                if (lv.getCount() == 0 && !(multiprocessPrefs.getBoolean("blockabsentnumber",false) ) && !(multiprocessPrefs.getBoolean("blockabsentnumber_sms", false ))  && !(multiprocessPrefs.getBoolean("blockunknownnumber",false ) ) &&  !(multiprocessPrefs.getBoolean("blockunknownnumber_sms",false ) )  ) {
                    lv.setVisibility(View.GONE);
                    slidingDrawer.setVisibility(View.GONE);
                    mEmpty.setVisibility(View.VISIBLE);
                    vw2.setVisibility(View.VISIBLE);
                    mEmpty.setText(mActivity.getResources().getString(R.string.nothingFound));
                    mEmpty.append("\n" + mActivity.getResources().getString(R.string.searchHintNourl));
                    // Only true is written here; the non-empty branches leave nothingblocked as it
                    // was.
                    multiprocessEditor.putBoolean("nothingblocked", true).apply();

                } else {
                    lv.setVisibility(View.VISIBLE);
                    slidingDrawer.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    vw2.setVisibility(View.GONE);
                }
            } else {
                //Unknown num table
                //Just to check if all blocking options are disabled
                if (lv.getCount()==0 && !(multiprocessPrefs.getBoolean("blockunknownnumber", false )) &&  !(multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))  ) {
                    lv.setVisibility(View.GONE);
                    slidingDrawer.setVisibility(View.GONE);
                    mEmpty.setVisibility(View.VISIBLE);
                    vw2.setVisibility(View.VISIBLE);
                    mEmpty.setText(mActivity.getResources().getString(R.string.nothingUnknown));
                    mEmpty.append("\n" + mActivity.getResources().getString(R.string.searchHintNourl));
                    multiprocessEditor.putBoolean("nothingblocked", true).apply();

                } else {
                    lv.setVisibility(View.VISIBLE);
                    slidingDrawer.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    vw2.setVisibility(View.GONE);
                }
            }

		} catch (Exception e)
		{
				Toast.makeText(mActivity.getApplicationContext(),e.getCause().toString(), Toast.LENGTH_LONG).show();
		}
	}
	  
	  //Check if Installed
	public static boolean isPackageInstalled(Context context, String packagename) {
	      // getPackageInfo throws NameNotFoundException for a package that is not installed, which
	      // is the false case; GET_ACTIVITIES only widens what a successful lookup returns.
	      PackageManager pm = context.getPackageManager();
	      boolean installed = false;
	      try {
	         pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	         installed = true;
	      } catch (PackageManager.NameNotFoundException e) {
	         installed = false;
	      }
	      return installed;
	   }
	    
	//Check if list contains String ignoring case
	public static boolean containsIgnoreCase(String str, ArrayList searchList){     
		// Linear scan with equalsIgnoreCase that stops at the first hit. Every element must be a
		// non-null String: the unchecked cast fails on any other type and a null element throws a
		// NullPointerException. A null str matches nothing, since equalsIgnoreCase(null) is false.
		boolean answer = false;
		for (String k:(ArrayList<String>) searchList){     
			if(k.equalsIgnoreCase(str)){
			answer = true;
	        break;
	      }
	    }
	  return answer; 
	}
	
	//Random id stored with a log entry
	private static String randomId() {
	    // nextInt(999990001) gives 0 to 999990000, so the id lies between 9999 and 999999999 and
	    // always fits in an int.
	    int randomNum = 9999 + new Random().nextInt(999990001);
	    return String.valueOf(randomNum);
	}
	  
		
		/**
		 * Reads every call-log number newest first and returns a Map with "numberListA" and
		 * "nameListA"; both lists hold the same numbers in the same order, one entry per distinct
		 * number at its most recent position. Each number is stripped, passed through
		 * formatPhoneNumber and dropped if empty or one of the fixed placeholder strings. A null
		 * cursor shows a toast; other failures keep what was collected so far.
		 */
		public static Map loadCallLogNumbers(Context mContext) {
			
			Cursor phones = null;
			Map mapA = new HashMap();
			ArrayList<String> numberListA = new ArrayList<String>();
			ArrayList<String> nameListA = new ArrayList<String>();
			
			String [] projection = {Calls.NUMBER,Calls.DATE};
			
			try {
		 // Only NUMBER and DATE are projected; DATE gives the newest-first order.
		 phones  = mContext.getContentResolver().query(Calls.CONTENT_URI, projection, null, null, Calls.DATE + " DESC" );
						
				if (phones != null) 
				   { for (boolean hasItem = phones.moveToFirst(); hasItem; hasItem = phones.moveToNext())
				      { 
				        String phoneNumber = phones.getString(phones.getColumnIndex(Calls.NUMBER));
				        // Keeps digits, '+', '*' and '#': e.g. "+1 (555) 010-2000" becomes
				        // "+15550102000".
				        phoneNumber = phoneNumber.replaceAll("[^\\d+*#]", "");
				        phoneNumber = phoneNumber.trim();
				        //non interested in anonymous or unknown types
				        phoneNumber = formatPhoneNumber(mContext,phoneNumber);
				        // contains scans the whole list for each row, so the first, most recent
				        // occurrence of a number is the one kept.
				        if ( (!numberListA.contains(phoneNumber)) && (!phoneNumber.equalsIgnoreCase("-1")) && (!phoneNumber.equalsIgnoreCase("+0000000000000")) && (!phoneNumber.trim().equalsIgnoreCase("")) ) {
				        	numberListA.add(phoneNumber);
				        	nameListA.add(phoneNumber);
				        }
				       }
				      } 
				else 
				   { 
				   System.out.println("Cursor is NULL");
				   Toast.makeText(mContext,  R.string.historyLogMessage, Toast.LENGTH_LONG).show();
				   }
				
				} catch(Exception exc) {
					
				} finally {
					try {
						// The finally closes the cursor on every path, including failures inside
						// formatPhoneNumber.
						if ((phones!=null)&&(!phones.isClosed())) phones.close();
					} catch (Exception ignore) {
						
					}
				}
				
			    // Both keys are always present, possibly with empty lists.
			    mapA.put("numberListA", numberListA);
			    mapA.put("nameListA", nameListA);
			    
			    return mapA;

		}
    static int dialogState;
    // Start and end of the block-absent schedule, stored as HHmm
    static int blockAbsentFrom;
    static int blockAbsentTill;

    // Shows the dialog that sets up the block-absent timetable
    public static void showBlockAbsentDialog(Activity acA) {
        // Builds the timetable dialog for the absent-number rule. Times come from
        // sch_from_blockabsentnumber and sch_till_blockabsentnumber and live in
        // blockAbsentFrom/blockAbsentTill while the dialog is open; the seven day rows are built
        // in code and take their checks from the abs_sch_day_* keys. Apply hands everything to
        // BlockAbsentApplyListener, Cancel saves nothing, and setCancelable(false) keeps Back and
        // outside touches from closing it.
        try {
            Context context = acA.getBaseContext();
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(acA);
            multiprocessEditor = multiprocessPrefs.edit();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(acA, android.R.style.Theme_Black));
            // The inflated layout supplies the enable toggle, the two time buttons, the weekday
            // container and the informer text; the day rows are added to the weekday container
            // below.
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
            // 50 dp converted to pixels for this screen's density, used as each day row's minimum
            // height; e.g. at density 2.0 this is 100 pixels.
            int TimeButtonSizeScaled = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, acA.getResources().getDisplayMetrics());
            // One LayoutParams object is shared by all seven rows, and one lparamsLine by all six
            // 1 pixel separators.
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
            int weekday_ = Calendar.getInstance(context.getResources().getConfiguration().locale).getFirstDayOfWeek();
            // The user's setting overrides the locale's first day of the week
            boolean sundayFirst;
            if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
                sundayFirst = multiprocessPrefs.getInt("firstdayofweek", 2) == 1;
            } else {
                sundayFirst = weekday_ == 1;
            }
            // Sunday first puts option7 on top, then option1 to option6; otherwise option1 to
            // option7. restoreWeekdayChecks and BlockAbsentApplyListener treat option1 to option7
            // as Monday to Sunday, so option7 is Sunday. Only the add order changes; the
            // separators line1 to line6 sit between rows in both cases.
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
            // Day labels come from string resources given by number, set in option1 to option7
            // order.
            option1.setText(context.getResources().getString(2131165661));
            option2.setText(context.getResources().getString(2131165662));
            option3.setText(context.getResources().getString(2131165663));
            option4.setText(context.getResources().getString(2131165664));
            option5.setText(context.getResources().getString(2131165665));
            option6.setText(context.getResources().getString(2131165666));
            option7.setText(context.getResources().getString(2131165667));
            // The rows' enabled state follows the toggle as inflated from the layout, not a stored
            // preference; WeekdayToggleListener flips both state and colour afterwards.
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
            // The listener receives the rows in option1 to option7 order and flips all seven
            // together.
            checkedOptionEnableTimetable.setOnClickListener(new WeekdayToggleListener(context, btnTillTime, checkedOptionEnableTimetable, option1, acA, option2, option3, option4, option5, option6, option7));
            // Missing day keys read as checked here, matching BlockAbsentApplyListener, which
            // saves all seven as true when the by-days toggle is off.
            restoreWeekdayChecks(context, option1, option2, option3, option4, option5, option6, option7);
            bindOptionClicks(context, option1, option2, option3, option4, option5, option6, option7);
            TextView tv = (TextView) dialoglayout.findViewById(R.id.timetableinformer);
            // Same HHmm split as elsewhere: blockAbsentFrom 730 gives "07" and "30".
            String startHour = String.format(Locale.getDefault(), "%1$02d", blockAbsentFrom / 100);
            String startMinute = String.format(Locale.getDefault(), "%1$02d", blockAbsentFrom % 100);
            String endHour = String.format(Locale.getDefault(), "%1$02d", blockAbsentTill / 100);
            String endMinute = String.format(Locale.getDefault(), "%1$02d", blockAbsentTill % 100);
            String timeWatcherStart = startHour + ":" + startMinute;
            // Show time in AM/PM mode
            if (!DateFormat.is24HourFormat(context)) {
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
            // A start after the end means the range ends on the next day, shown with the
            // blockabsenttext suffix; e.g. 2300 to 0130 shows "01:30 " plus that text.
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
            // defaultTime keeps the initial end-button text; the time listeners do not update it.
            defaultTime = timeWatcherEnd;
            btnFromTime.setText(timeWatcherStart);
            btnTillTime.setText(timeWatcherEnd);
            // The suffix with its leading space goes to FromTimeClickListener as plain text and to
            // TillTimeClickListener as a Spannable with relative size 1, which leaves the size
            // unchanged; both append it only while the start is after the end.
            String timeWatcherEndWithoutBlockabsenttext = " " + context.getResources().getString(R.string.blockabsenttext);
            Spannable word2 = new SpannableString(timeWatcherEndWithoutBlockabsenttext);
            word2.setSpan(new RelativeSizeSpan(1.00f), 0, timeWatcherEndWithoutBlockabsenttext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(context.getResources().getString(R.string.blockabsenttimetableinformer));
            btnFromTime.setOnClickListener(new FromTimeClickListener(acA, context, btnFromTime, btnTillTime, timeWatcherEndWithoutBlockabsenttext, word2));
            btnTillTime.setOnClickListener(new TillTimeClickListener(acA, context, btnTillTime, word2));
            // The rows are handed over in option1 to option7 order, which the listener saves as
            // Monday to Sunday.
            builder.setPositiveButton(R.string.apply, new BlockAbsentApplyListener(acA, checkedOptionEnableTimetable, option1, option2, option3, option4, option5, option6, option7));
            builder.setNegativeButton(android.R.string.cancel, new BlockAbsentCancelListener(acA));
            builder.create().show();
        }
        catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Toast.makeText(acA.getApplicationContext(), cause.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // Fills the summary text of the block-absent schedule
    public static void fillBlockAbsentSummary(Activity acA, TextView blockAbsentStateInformerMessage) {
        // Reads the ba_schfrom/ba_schtill times and ba_byday/ba_sch_day_* days, the keys
        // SaveScheduleListener writes, and sets the message to the header with "from X to Y" plus
        // either the per-day list or an all-days line. Times and enabled days use
        // background_timer; disabled days use textColorLabel with strikethrough. setupBlockAllView
        // and showStatusDialog call it.
        try {
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(acA);
            multiprocessEditor = multiprocessPrefs.edit();
            // Each time key is read twice, once for hours and once for minutes; a missing key
            // counts as "0000", midnight.
            int startHour = Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) / 100;
            int startMinute = Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) % 100;
            String timeWatcherStart = String.format(Locale.getDefault(), "%1$02d", startHour) + ":" + String.format(Locale.getDefault(), "%1$02d", startMinute);
            int endHour = Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000")) / 100;
            int endMinute = Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000")) % 100;
            String timeWatcherEnd =String.format(Locale.getDefault(), "%1$02d", endHour) + ":" + String.format(Locale.getDefault(), "%1$02d", endMinute);
            // Show time in AM/PM mode
            if (!android.text.format.DateFormat.is24HourFormat(acA)) {
                // Each hour is formatted and parsed back, which returns the same number; the
                // branches follow the 12-hour rules used elsewhere, e.g. hour 0 with minute 15
                // gives "12:15 AM" and hour 13 gives "1:15 PM".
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
            // from <= till stays on one day; a larger from adds the blockabsenttext suffix after
            // the end time.
            if (Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000")) <= Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000"))) {
                timeWatcherEnd = String.format(Locale.getDefault(), "%1$02d", endHour) + ":" + (String.format(Locale.getDefault(), "%1$02d", endMinute));
                if (!android.text.format.DateFormat.is24HourFormat(acA)) {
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
            // setText resets the message; everything after it is appended.
            blockAbsentStateInformerMessage.setText(acA.getResources().getString(R.string.blockabsenttimetable) + " " + acA.getResources().getString(R.string.from) + " ");
            blockAbsentStateInformerMessage.append(word1);
            blockAbsentStateInformerMessage.append(" " + acA.getResources().getString(R.string.to) + " ");
            blockAbsentStateInformerMessage.append(word2);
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
                    int lastDay = daysmodeText.size();
                    Calendar calendar = Calendar.getInstance(acA.getResources().getConfiguration().locale);
                    int weekday_ = calendar.getFirstDayOfWeek();
                    // The first-day rules match appendSchedule: a stored firstdayofweek of 1 with
                    // the switch on, or a Sunday-first locale without it, picks indices 0 to 6;
                    // otherwise 1 to 7, with Sunday read from index 7.
                    if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
                        if (multiprocessPrefs.getInt("firstdayofweek", 2) == 1) {
                            firstDay = 0;
                            lastDay = daysmodeText.size() - 1;
                        }
                    } else if (weekday_ == 1) {
                        firstDay = 0;
                        lastDay = daysmodeText.size() - 1;
                    }
                    for (int i = firstDay; i < lastDay; i++) {
                        // Day keys are ba_sch_day_ plus the English two-letter code, the same keys
                        // SaveScheduleListener and ChoiceItemClickListener write.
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
                    // Without per-day selection a fixed all-days line follows the time range.
                    blockAbsentStateInformerMessage.append(acA.getResources().getString(R.string.blockabsenttimetableinformer) + acA.getResources().getString(R.string.allthesedays));
                }
        }
        catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Toast.makeText(acA.getApplicationContext(), cause.toString(), Toast.LENGTH_LONG).show();
        }
    }
	static int storedCount;
	static int storedIndex;
	
	
	/**
	 * Starts a direct call (ACTION_CALL, with no dialer step) to a tel: URI made of a fixed
	 * prefix, the number right-padded with zeros to 11 characters, and an encoded '#'. e.g.
	 * "12345" becomes "12345000000"; a number of 11 or more characters is used as is, since n is
	 * then zero or negative and the loop does not run.
	 */
	public static void dialWithHiddenId(Activity parentActivity, String phone) {
		try {
			StringBuilder sb = new StringBuilder(phone);
		    int n = 11 - phone.length();
		    
		    // pad the number with zeros up to 11 digits
		    for (int i = 0; i < n; i++) {
		    	sb.append("0");
		    }
			// URLEncoder.encode turns '#' into "%23"; an unencoded '#' would start the URI
			// fragment and be cut off the number.
			String callData = "tel:**67*+" + sb.toString() + URLEncoder.encode("#");
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			
			// Without CALL_PHONE a toast is shown and nothing is dialled.
			if (ActivityCompat.checkSelfPermission(parentActivity.getApplicationContext(), Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(parentActivity.getApplicationContext(), R.string.no_permission, Toast.LENGTH_SHORT).show();
				return;
			}
			// The intent is pinned to the system telecom package from API 21 and to the phone
			// package before that.
			if (Build.VERSION.SDK_INT >= 21) {
				callIntent.setPackage("com.android.server.telecom");
			} else {
				callIntent.setPackage("com.android.phone");
			}
			callIntent.setData(Uri.parse(callData));
			parentActivity.startActivity(callIntent);
			return;
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
    }
	
	
	/**
	 * Counterpart of setupBlockAllView for unblock-all: sets unblockall true and blockall false,
	 * stops SCPService without starting it again, hides the header, controls and list, and adds an
	 * overlay with a framed background, message, icon and unblock button to containerLayout. The
	 * button's UnblockAllClickListener clears unblockall, starts the service and restores the
	 * hidden views. Lookups and resources here use numeric ids.
	 */
	public static void showUnblockAllScreen(String mode, Activity activity, View rootView, LinearLayout controlsLayout,
			ListView listView, WrappingSlidingDrawer drawer, SearchEditText searchEdit, ImageButton actionButton,
			ImageButton extraButton, RelativeLayout containerLayout) {
		try {
			multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
			multiprocessEditor = multiprocessPrefs.edit();
			// Both flags go into one editor and are written together by apply.
			multiprocessEditor.putBoolean("unblockall", true);
			multiprocessEditor.putBoolean("blockall", false);
			multiprocessEditor.apply();
			Intent serviceIntent = new Intent(activity.getApplicationContext(), SCPService.class);
			// The service is only stopped here; UnblockAllClickListener starts it again.
			try {
				activity.stopService(serviceIntent);
			} catch (Exception e) {}
			TextView headerText = (TextView) rootView.findViewById(2131558481);
			headerText.setVisibility(View.GONE);
			RelativeLayout headerLayout = (RelativeLayout) rootView.findViewById(2131558484);
			headerLayout.setVisibility(View.GONE);
			controlsLayout.setVisibility(View.GONE);
			TextView messageText = new TextView(activity);
			Button unblockButton = new Button(activity);
			View frameView = new View(activity);
			listView.setVisibility(View.GONE);
			drawer.setVisibility(View.GONE);
			searchEdit.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			extraButton.setVisibility(View.GONE);
			
			// overlay shown in place of the hidden list
			RelativeLayout overlayLayout = new RelativeLayout(activity);
			// The overlay is placed below this view and stretches to the bottom of the parent.
			View anchorView = rootView.findViewById(2131558493);
			overlayLayout.setBackgroundColor(activity.getResources().getColor(2131361802));
			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			overlayParams.addRule(RelativeLayout.BELOW, anchorView.getId());
			overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			overlayLayout.setLayoutParams(overlayParams);
			containerLayout.addView(overlayLayout);
			
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textParams.leftMargin = 20;
			textParams.rightMargin = 20;
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			messageText.setLayoutParams(textParams);
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
			messageText.setText(activity.getResources().getString(2131165478));
			// The message and the button get ids so the icon can sit ABOVE the message and the
			// frame ABOVE the button.
			messageText.setId(2131558406);
			
			iconParams.addRule(RelativeLayout.ABOVE, messageText.getId());
			iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ImageView iconView = new ImageView(activity);
			iconView.setBackgroundDrawable(activity.getResources().getDrawable(2130837706));
			iconView.setLayoutParams(iconParams);
			
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			unblockButton.setLayoutParams(buttonParams);
			unblockButton.setId(2131558407);
			if (sdkVersion < 16) {
				unblockButton.setBackgroundDrawable(activity.getResources().getDrawable(2130837651));
			} else {
				unblockButton.setBackground(activity.getResources().getDrawable(2130837651));
			}
			unblockButton.setText(activity.getResources().getString(2131165675));
			unblockButton.setTextColor(Color.BLACK);
			
			if (sdkVersion < 16) {
				frameView.setBackgroundDrawable(activity.getResources().getDrawable(2130837844));
			} else {
				frameView.setBackground(activity.getResources().getDrawable(2130837844));
			}
			frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			frameParams.addRule(RelativeLayout.ABOVE, unblockButton.getId());
			frameParams.topMargin = 10;
			frameParams.rightMargin = 10;
			frameParams.leftMargin = 10;
			frameParams.bottomMargin = 10;
			frameView.setLayoutParams(frameParams);
			
			overlayLayout.addView(frameView);
			overlayLayout.addView(messageText);
			overlayLayout.addView(unblockButton);
			overlayLayout.addView(iconView);
			unblockButton.setOnClickListener(new UnblockAllClickListener(controlsLayout, containerLayout, overlayLayout,
					listView, drawer, extraButton, headerText, headerLayout, mode, activity, rootView));
		} catch (Exception e) {
			Throwable shown = e.getCause() != null ? e.getCause() : e;
			Toast.makeText(activity.getApplicationContext(), shown.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Returns true when phoneNum matches a contact number in either of two passes. Pass one walks
	 * every row of Phone.CONTENT_URI; pass two looks only at the phones of the first contact in
	 * Contacts.CONTENT_URI. A stored number matches if its stripped form equals phoneNum ignoring
	 * case, or if it parses as valid for the SIM's country and its E.164 form equals phoneNum.
	 * phoneNum itself is used as given.
	 */
	public static boolean isNumberInContacts(Context context, String phoneNum) {
		
		
		boolean result = false;
		    String contactNum = null;
	
		    String[] projection = new String[] {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME};
		    Cursor cursorFPH = null;
		    try {					
		    	// A null selection returns every phone row of every contact.
		    	cursorFPH = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
	
		
				if (cursorFPH != null) {
					cursorFPH.moveToFirst();
				}
		
			    if (cursorFPH != null && cursorFPH.moveToFirst()) {
			        while (!cursorFPH.isAfterLast()) {
			            // Strips the stored number to digits, '+', '*' and '#', e.g. "(555)
			            // 010-2000" becomes "5550102000".
			            contactNum = (cursorFPH.getString(cursorFPH.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll("[^\\d+*#]", "");
			            
			            if (phoneNum.equalsIgnoreCase(contactNum.replaceAll("[^\\d+*#]", "")))
			            	result = true;
	
			            
			            // The SIM country ISO, uppercased, is the default region for parsing
			            // numbers written without '+'; it is fetched again for every row.
			            String contactNumRegionCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());						
		               	PhoneNumber phoneNumberAST = null;
		               	String contactNumE164 = contactNum;
	            		
	            		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		        		try {
		        			// Numbers containing '*' or '#' or starting with '+' are not parsed;
		        			// e.g. "5550102000" with region "US" is parsed and, if valid, compared
		        			// as "+15550102000".
		        			if (!contactNum.contains("*") && !contactNum.contains("#") && !contactNum.startsWith("+"))
		        			{
		        				phoneNumberAST = phoneUtil.parse(contactNum, contactNumRegionCode);
		        			}
		        		} catch (NumberParseException e) {
							Logger.error(e.getMessage());
		        		}
		               	
		               	// An unparsed or invalid number keeps contactNumE164 as the stripped text,
		               	// so the comparison below repeats the raw one.
		               	if (phoneNumberAST == null || phoneUtil.isValidNumber(phoneNumberAST) == false) {
		               		
		               	}
		               	else {
		               		contactNumE164 = phoneUtil.format(phoneNumberAST, PhoneNumberUtil.PhoneNumberFormat.E164);
		               	}
	
		               	if (phoneNum.equalsIgnoreCase(contactNumE164))
			            	result = true;
	
		               	cursorFPH.moveToNext();
			        }
			    }
				
				
		    } catch (Exception ex) {
		    	Logger.error("Exception in  " + ex.getMessage());
		    } finally {
		    	try {
					if (cursorFPH != null && !cursorFPH.isClosed()) { cursorFPH.close(); }
				} catch (Exception e) {
					Logger.error("Exception in Blacklist " + e.getMessage());
				}
		    }
		    Logger.logDebug("VCX first inC=" + result);
	
		    String contactNum2 = null;	
		    Cursor cursorFPC = null;
		    Cursor phoneCursor = null;
	    	try {
				cursorFPC = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);	                
	            // Only the first contact row is read; its id builds the selection "contact_id =
	            // <id>" for the phone query.
	            if (cursorFPC.moveToFirst()) {
	                String contactId = cursorFPC.getString(cursorFPC.getColumnIndex(ContactsContract.Contacts._ID));
	                phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  null,  Phone.CONTACT_ID + " = " + contactId, null, null); 	
	
	                while (phoneCursor.moveToNext()) {
			            contactNum2 = (phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll("[^\\d+*#]", "");
			            phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			            
			            if (phoneNum.equalsIgnoreCase(contactNum2.replaceAll("[^\\d+*#]", "")))
			            	result = true;
	
			            
			            String contactNumRegionCode2 = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());						
		               	PhoneNumber phoneNumberAST2 = null;
		               	String contactNumE164 = contactNum2;
	            		
	            		PhoneNumberUtil phoneUtil2 = PhoneNumberUtil.getInstance();
		        		try {
		        			if (!contactNum2.contains("*") && !contactNum2.contains("#") && !contactNum2.startsWith("+"))
		        			{
		        				phoneNumberAST2 = phoneUtil2.parse(contactNum2, contactNumRegionCode2);
		        			}
		        		} catch (NumberParseException e) {
							Logger.error(e.getMessage());
		        		}
		               	
		               	if (phoneNumberAST2 == null || phoneUtil2.isValidNumber(phoneNumberAST2) == false) {
		               		
		               	}
		               	else {
		               		contactNumE164 = phoneUtil2.format(phoneNumberAST2, PhoneNumberUtil.PhoneNumberFormat.E164);
		               	}
	
		               	if (phoneNum.equalsIgnoreCase(contactNumE164))
			            	result = true;
	                }
	            }					
	    	} catch (Exception ex) {
	            Logger.error("Exception in Blacklist " + ex.getMessage());
	    	} finally {
	    		try {
					if (cursorFPC != null && !cursorFPC.isClosed()) { cursorFPC.close(); }
					if (phoneCursor != null && !phoneCursor.isClosed()) { phoneCursor.close(); }
				} catch (Exception e) {
					Logger.error("Exception in Blacklist " + e.getMessage());
				}
	    	}
			        
			return result;
    }
	
	
	/**
	 * Returns Arrays.toString of 256 SecureRandom bytes, i.e. text like "[12, -7, 103, ...]"
	 * holding 256 signed values; generateSalt uses it as the passcode salt. If SecureRandom fails,
	 * a fixed string encoded with Base64 is returned instead.
	 */
	private static String generateRandomString() {
		String result = "";
    	try {
    		final byte[] key = new byte[256];
    		final SecureRandom sr = new SecureRandom();
    		sr.nextBytes(key);
    		result = Arrays.toString(key);
    	}
    	catch (final Exception ex) {
    		result = Base64.encodeToString("8xn8@c$".getBytes(), Base64.DEFAULT);
    	}
    	return result;
	}

    /**
     * Returns the display name of a contact whose number matches phoneNumber, or phoneNumber
     * itself when nothing matches or a lookup fails. It runs the same two passes and the same
     * stripped and E.164 comparisons as isNumberInContacts; a match in the second pass, which
     * covers the first contact only, overwrites one from the first pass.
     */
    public static String getContactName(Context context, String phoneNumber) {
        String name = phoneNumber;
        String projection[] = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d+*#]","");
                    String name_temp = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    if (number.equalsIgnoreCase(phoneNumber)) {
                        name = name_temp;
                        // Jumping to the last row ends the walk after this row: the moveToNext at
                        // the bottom then moves past the end. The E.164 check below still runs on
                        // the number already read and can only set the same name.
                        cursor.moveToLast();
                    }
                    String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumberTemp = null;
                    try {
                        if(!number.contains("*")&&!number.contains("#")&&!number.startsWith("+"))phoneNumberTemp = phoneUtil.parse(number, countryCode);
                    } catch (NumberParseException e) {Logger.logError(e.getMessage());}
                    // Compare in E.164 form when the stored number parses as a valid one
                    String formattedNumber = number;
                    if(phoneNumberTemp!=null&&phoneUtil.isValidNumber(phoneNumberTemp)){
                        formattedNumber = phoneUtil.format(phoneNumberTemp, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                    if(formattedNumber.equalsIgnoreCase(phoneNumber)){
                        name = name_temp;
                        cursor.moveToLast();
                    }
                    cursor.moveToNext();
                }
            }
            // Closed here on success; the finally closes it only if still open, so it is not
            // closed twice.
            cursor.close();
        } catch (Exception e) {
            Logger.logError("QQA_ e="+e.getMessage());
        }finally {
            if((cursor!=null)&&!cursor.isClosed())cursor.close();
        }
        Cursor phones = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().
                    query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (c.moveToFirst()) {
                String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                phones = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                // Here moveToLast makes the moveToNext in the while condition return false, which
                // ends the loop after a match.
                while (phones.moveToNext()) {
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d+*#]","");
                    String name_temp = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    if (number.equalsIgnoreCase(phoneNumber)) {
                        name = name_temp;
                        phones.moveToLast();
                    }
                    String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumberTemp = null;
                    try {
                        if(!number.contains("*")&&!number.contains("#")&&!number.startsWith("+"))phoneNumberTemp = phoneUtil.parse(number, countryCode);
                    } catch (NumberParseException e) {Logger.logError(e.getMessage());}
                    String formattedNumber = number;
                    if(phoneNumberTemp!=null&&phoneUtil.isValidNumber(phoneNumberTemp)){
                        formattedNumber = phoneUtil.format(phoneNumberTemp, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                    if(formattedNumber.equalsIgnoreCase(phoneNumber)){
                        name = name_temp;
                        phones.moveToLast();
                    }
                }
            }
            phones.close();
            c.close();
        } catch (Exception e) {
            Logger.logError("Exception in Blacklist " + e.getMessage());
        } finally {
            try {
                if ((c != null)&&(!c.isClosed()))c.close();
                if ((phones != null)&&(!phones.isClosed()))phones.close();
            } catch (Exception ex) {
                Logger.logError("Exception in Blacklist " + ex.getMessage());
            }
        }
        return name;
    }

    public static Map getNumberAndNameLists(Context c) {
        ArrayList listAS = new ArrayList();
        ArrayList listAAS = new ArrayList();
        Map itemListAS = new HashMap();
        Cursor cursorAS = null;
        try {
            cursorAS = c.getContentResolver().
                    query(Uri.parse("content://sms/inbox"), null, null, null, null);
            if (cursorAS != null) {
                cursorAS.moveToFirst();
            } else System.out.println("Cursor is NULL");
            if (cursorAS != null && cursorAS.moveToFirst()) {
                int i = 0;
                do {
                    // Unlike the contact comparisons, '*' and '#' are removed here too, e.g.
                    // "+1-555*12" gives "+155512". A null address makes replaceAll throw, which
                    // ends the inbox pass in the catch.
                    String addressAS = cursorAS.getString(cursorAS.getColumnIndex("address")).replaceAll("[^\\d+]","");
                    listAS.add(addressAS);
                    cursorAS.moveToNext();
                    i++;
                } while (!cursorAS.isAfterLast() && i <= cursorAS.getCount());
            }
        } catch (Exception ex) {
            Logger.logError("Exception in cursorAS");
        } finally {
            try {
                if ((cursorAS != null)&&(!cursorAS.isClosed()))cursorAS.close();
            } catch (Exception ex) {}
        }
        try {
            // The sort order carries "limit 700"; when the provider passes its sort order to
            // SQLite, at most the 700 newest log rows come back.
            cursorAS = c.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, "date_time desc limit 700");
            cursorAS.moveToFirst();// Here you get the last message
            if (cursorAS.moveToFirst()) {
                while (!cursorAS.isAfterLast()) {
                    String addressAS = cursorAS.getString(cursorAS.getColumnIndex("number"));
                    String nameAS = cursorAS.getString(cursorAS.getColumnIndex("name"));
                    // containsIgnoreCase needs every listed element to be a String; inbox
                    // addresses are already in the list, so log rows for the same number are
                    // skipped.
                    if (!containsIgnoreCase(addressAS, listAS)) {
                        listAS.add(addressAS);
                        listAAS.add(nameAS);
                    }
                    cursorAS.moveToNext();
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        } finally {
            try {
                if ((cursorAS != null) && (!cursorAS.isClosed()))cursorAS.close();
            } catch (Exception ex) {}
        }
        itemListAS.put("numberListAS", listAS);
        itemListAS.put("nameListAS", listAAS);
        return itemListAS;
    }

	//обертка для записи-чтения в мультипроцесных настройках
	static MultiprocessSharedPreferences mpShPr;
	static MultiprocessPreferences.Editor mpEd;

	static int ptime;
	static int bls;

    /**
     * Shows a read-only summary of the absent-number timetable
     * (sch_from/sch_till_blockabsentnumber and abs_sch_day_*) and asks whether to change it; OK
     * opens showBlockAbsentDialog through ScheduleConfirmListener and Cancel just closes. Missing
     * day keys count as selected, so with nothing saved the summary reads as every day.
     */
    public static void showAbsentSchedule(final Activity a)
    {
    	
    	try 
    		{
    			Context appContext = a.getBaseContext ();
    			mpShPr = MultiprocessPreferences.getDefaultSharedPreferences(a);
				mpEd = mpShPr.edit();
    			AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(a, android.R.style.Theme_Black));
    			
    	        final TextView message = new TextView(a);
    	        message.setTextColor(Color.BLACK);
   	        	message.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.defaultTextSize));
    	        message.setPadding(10, 10, 10, 10);
    	        message.setBackgroundColor(a.getResources().getColor(
    	        		R.color.abc_background_cache_hint_selector_material_light));
    	        ad.setView(message);
    			ad.setCancelable(false);
    			ad.setTitle(a.getResources().getString(R.string.scheduler_absent_num) + " "+a.getResources().getString(R.string.absent_number_schedule));

    			String t1 = mpShPr.getString("sch_from_blockabsentnumber", "0000");
    			String t2 = mpShPr.getString("sch_till_blockabsentnumber","0000");
    			
    			// String.format here uses the default locale; the padded text is parsed back
    			// below, e.g. "0730" gives sh1 "07" and sm1 "30".
    			String sh1 = String.format("%1$02d", Integer.parseInt(t1) / 100);
    			String sm1 = String.format("%1$02d", Integer.parseInt(t1) % 100);

    			String sh2 = String.format("%1$02d", Integer.parseInt(t2) / 100);
    			String sm2 = String.format("%1$02d", Integer.parseInt(t2) % 100);
    			
    			String s2 = sh1 + ":"+ sm1;
    			String s3 = sh2 + ":"+ sm2;
    			if (!DateFormat.is24HourFormat(a)) {
    				if ((Integer.parseInt(sh1) > 0) && (Integer.parseInt(sh1) < 12)) {
    					s2 = sh1 + ":" + sm1 + " AM";
    				} else if ((12 < Integer.parseInt(sh1))
    						&& (Integer.parseInt(sh1) < 24)) {
    					s2 = String
    							.valueOf((Integer.parseInt(sh1) - 12))
    							+ ":" + sm1 + " PM";
    				} else if (Integer.parseInt(sh1) == 12) {
    					s2 ="12:"+ sm1 + " PM";
    				} else if (Integer.parseInt(sh1) == 0) {
    					s2 = "12:"+sm1 + " AM";
    				} 
    			}
    			SpannableString str1 = new SpannableString(s2);
    			str1.setSpan(new ForegroundColorSpan(a.getResources().getColor(
    					R.color.colorSummary)), 0, s2.length(), 0);
    			
    			
    			// A start after the end marks an overnight range, shown with the tomorrow string
    			// after the end time.
    			if (Integer.parseInt(t1)<=Integer.parseInt(t2))
    			{
    				
    			if (!DateFormat.is24HourFormat(a)) {
    				if ((Integer.parseInt(sh2) > 0) && (Integer.parseInt(sh2) < 12)) {
    					s3 = sh2 + ":" + sm2 + " AM ";
    				} else if ((12 < Integer.parseInt(sh2))
    						&& (Integer.parseInt(sh2) < 24)) {
    					s3 = String
    							.valueOf((Integer.parseInt(sh2) - 12))
    							+ ":" + sm2 + " PM ";
    				} else if (Integer.parseInt(sh2) == 12) {
    					s3 ="12:"+ sm2 + " PM ";
    				} else if (Integer.parseInt(sh2) == 0) {
    					s3 = "12:"+sm2 + " AM ";
    				} 
    			} }
    				else
    				{
    					                  s3 = sh2 + ":" + sm2 + " "+a.getResources().getString(R.string.tomorrow);
    					if (!DateFormat.is24HourFormat(a)) {
    	    				if ((Integer.parseInt(sh2) > 0) && (Integer.parseInt(sh2) < 12)) {
    	    					s3 = sh2 + ":" + sm2 + " AM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if ((12 < Integer.parseInt(sh2))
    	    						&& (Integer.parseInt(sh2) < 24)) {
    	    					s3 = String
    	    							.valueOf((Integer.parseInt(sh2) - 12))
    	    							+ ":" + sm2 + " PM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if (Integer.parseInt(sh2) == 12) {
    	    					s3 ="12:"+ sm2 + " PM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if (Integer.parseInt(sh2) == 0) {
    	    					s3 = "12:"+sm2 + " AM " + a.getResources().getString(R.string.tomorrow);
    	    				} 
    	    			}
    				}
    			
    			
    			SpannableString str2 = new SpannableString(s3);
    			str2.setSpan(new ForegroundColorSpan(a.getApplicationContext().getResources().getColor(
    					R.color.colorSummary)), 0, s3.length(), 0);
    			
    			// Clears the text before the pieces are appended.
    			message.setText("");

    			message.append(appContext.getResources().getString(
    		        		R.string.abs_num_scheduler_enabled)+" "+appContext.getResources().getString(R.string.absent_number_schedule)+"  "+
    		        		appContext.getResources().getString(R.string.abs_schedule_from)+" ");
    	        message.append(str1);
    	        message.append(" ");
    	        message.append(appContext.getResources().getString(R.string.abs_schedule_till)+" ");
    	        message.append(str2);
   
    	        String dom_Mo = appContext.getResources().getString(R.string.day_of_week_Mo);
    	        String dom_Tu = appContext.getResources().getString(R.string.day_of_week_Tu);
    	        String dom_We = appContext.getResources().getString(R.string.day_of_week_We);
    	        String dom_Th = appContext.getResources().getString(R.string.day_of_week_Th);
    	        String dom_Fr = appContext.getResources().getString(R.string.day_of_week_Fr);
    	        String dom_Sa = appContext.getResources().getString(R.string.day_of_week_Sa);
    	        String dom_Su = appContext.getResources().getString(R.string.day_of_week_Su);
    	        
    	        // Only when all seven days are on does a single every-day line replace the per-day
    	        // list; each key defaults to true.
    	        if ((mpShPr.getBoolean("abs_sch_day_Mo", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Tu", true))&&
    	        		(mpShPr.getBoolean("abs_sch_day_We", true))&&
    	        		(mpShPr.getBoolean("abs_sch_day_Th", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Fr", true))&&(mpShPr.getBoolean("abs_sch_day_Sa", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Su", true)))
    	        	{
    	        	message.append("\n"+appContext.getResources().getString(R.string.every_day));
    	        	}
    	        else
    	        {
    	        	message.append("\n"+appContext.getResources().getString(R.string.dayofWeek)+" ");
    	        	
		    		// Each day in Monday to Sunday order: selected in colorSummary, unselected in
		    		// colorSummaryGrey with strikethrough. This order is fixed and ignores the
		    		// first-day-of-week setting.
		    		if (mpShPr.getBoolean("abs_sch_day_Mo", true)) {
		    			SpannableString str5 = new SpannableString(dom_Mo);
		    			str5.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Mo.length(), 0);
				
		    			message.append(str5);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str5 = new SpannableString(dom_Mo);
		    			str5.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Mo.length(), 0);
		    			str5.setSpan(new StrikethroughSpan(), 0, dom_Mo.length(), 0);
		    			message.append(str5);
		    			message.append(" ");
		    		}

		    		if (mpShPr.getBoolean("abs_sch_day_Tu", true)) {
		    			SpannableString str6 = new SpannableString(dom_Tu);
		    			str6.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Tu.length(), 0);
		    			message.append(str6);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str6 = new SpannableString(dom_Tu);
		    			str6.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Tu.length(), 0);
		    			str6.setSpan(new StrikethroughSpan(), 0, dom_Tu.length(), 0);
		    			message.append(str6);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_We", true)) {
		    			SpannableString str7 = new SpannableString(dom_We);
		    			str7.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_We.length(), 0);
		    			message.append(str7);
		    			message.append(" ");
		    		} else
		    		{
		    			SpannableString str7 = new SpannableString(dom_We);
		    			str7.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_We.length(), 0);
		    			str7.setSpan(new StrikethroughSpan(), 0, dom_We.length(), 0);
		    			message.append(str7);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Th", true)) {
		    			SpannableString str8 = new SpannableString(dom_Th);
		    			str8.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Th.length(), 0);
		    			message.append(str8);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str8 = new SpannableString(dom_Th);
		    			str8.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Th.length(), 0);
		    			str8.setSpan(new StrikethroughSpan(), 0, dom_Th.length(), 0);
		    			message.append(str8);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Fr", true)) {
		    			SpannableString str9 = new SpannableString(dom_Fr);
		    			str9.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Fr.length(), 0);
		    			message.append(str9);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str9 = new SpannableString(dom_Fr);
		    			str9.setSpan(new ForegroundColorSpan(appContext.getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Fr.length(), 0);
		    			str9.setSpan(new StrikethroughSpan(), 0, dom_Fr.length(), 0);
		    			message.append(str9);
		    			message.append(" ");
		    			}

		    		if (mpShPr.getBoolean("abs_sch_day_Sa", true)) {
		    			SpannableString str10 = new SpannableString(dom_Sa);
		    			str10.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Sa.length(), 0);
		    			message.append(str10);
		    			message.append(" ");

		    		} else
		    			{
		    			SpannableString str10 = new SpannableString(dom_Sa);
		    			str10.setSpan(new ForegroundColorSpan(appContext.getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Sa.length(), 0);
		    			str10.setSpan(new StrikethroughSpan(), 0, dom_Sa.length(), 0);
		    			message.append(str10);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Su", true)) {
		    			SpannableString str11 = new SpannableString(dom_Su);
		    			str11.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Su.length(), 0);
		    			message.append(str11);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str11 = new SpannableString(dom_Su);
		    			str11.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Su.length(), 0);
		    			str11.setSpan(new StrikethroughSpan(), 0, dom_Su.length(), 0);
		    			message.append(str11);
		    			message.append(" ");
		    			}
		    			
	        }
    	        message.append("\n\n"+a.getResources().getString(R.string.do_u_want_change)+"?\n");
    			
    			// show() on the builder creates and shows the dialog in one call.
    			ad.setNegativeButton(android.R.string.cancel, null)
    					.setPositiveButton(android.R.string.ok,
    							new ScheduleConfirmListener(a)).show();

    		} catch (Exception e) {
    			Toast.makeText(a.getApplicationContext(),
    					e.getCause().toString(), Toast.LENGTH_LONG).show();
    		}
    }
    
  //вызов диалога с информацией
public static void showInfoDialog(Activity actv) {
	// Non-cancelable dialog with the defcallerid text and a plain OK; the local dialog variable
	// shadows the static field, so dismissDialog does not reach it.
	try 
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(actv, android.R.style.Theme_Black));

		final TextView message = new TextView(actv);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, actv.getResources().getDimension(R.dimen.defaultTextSize));
        message.setPadding(10, 10, 10, 10);
        message.setBackgroundColor(Color.WHITE);
        message.setText(actv.getResources().getString(R.string.defcallerid));
        builder.setView(message);
        
        builder.setTitle(actv.getResources().getString(R.string.about));
        builder.setCancelable(false);

    	builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
		
	} catch (Exception e) {
		Toast.makeText(actv.getApplicationContext(),
				e.getCause().toString(), Toast.LENGTH_LONG).show();
	}

	}

//сохранить номера контактов в настройках и удалить номер, которого больше нет в контактах
public static void syncContactBlacklist(Context appContext, String ph_number) 
{
	// Collects every contact phone number, stripped and also in E.164 form when valid, then brings
	// the numberC_ entries in MultiprocessMyPref1 in line: numberC_<ph_number> is written as null
	// if ph_number is no longer among them, and each collected number without an entry gets one
	// whose value is the number itself. Inner failures are caught; anything escaping them is
	// rethrown as a RuntimeException.
	try {
		MultiprocessSharedMyPref1 mpShPr1 = MultiprocessMyPref1.getDefaultSharedPreferences(appContext);
		MultiprocessMyPref1.Editor mpEd1 = mpShPr1.edit();

		// contactNumbers holds each number at most once. Both the stripped raw form and the normalized form of
		// a number can end up in it.
		ArrayList<String> contactNumbers = new ArrayList<String>();

		String[] projection = { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME };
		Cursor cursor = null;
		  try {
			   cursor = appContext.getContentResolver().query(
			   Phone.CONTENT_URI, projection, null, null, null);
			   if (cursor != null) {
			    
				   cursor.moveToFirst();
			    if (cursor.moveToFirst()) {
			     while (cursor.isAfterLast() == false) {
			      String contactNumber = cursor.getString(
			        cursor.getColumnIndex(Phone.NUMBER)).replaceAll("[^\\d+*#]", "");
			     
			      // The stripped form is added first; the E.164 form below is added too when it
			      // differs, so "5550102000" and "+15550102000" can both be present for one
			      // contact number.
			      if (contactNumbers.contains(contactNumber.replaceAll("[^\\d+*#]", "")) == false) {
			         if (contactNumber.trim().equalsIgnoreCase("") == false)
			         contactNumbers.add(String.valueOf(contactNumber).replaceAll("[^\\d+*#]", ""));
			        }
			      
			   		// The SIM country is read again for every row and used as the parse region.
			   		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
					String countryCodeValue = tm.getSimCountryIso()
								.toUpperCase(Locale.getDefault());
					
					PhoneNumber number;
					String isdCodeString;
			     	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				        isdCodeString = countryCodeValue;
				        number = null;
				        try {
				            // Numbers with '*', '#' or a leading '+' are not parsed and keep their
				            // stripped form.
				            if ((contactNumber.contains("*")) || (contactNumber.contains("#")) || (contactNumber.startsWith("+"))) {
				                number = null;
				            } else {

				                 number = phoneUtil.parse(contactNumber, isdCodeString);}

				        } catch (NumberParseException ex) {
							Logger.e(ex.getMessage());
				        }

				        if (number!=null)
				          if (phoneUtil.isValidNumber(number)) {
					            contactNumber = phoneUtil.format(number, PhoneNumberFormat.E164);

					        } 
			      
			      
			      // Stripping an E.164 string leaves it unchanged, since it holds only '+' and
			      // digits.
			      if (contactNumbers.contains(contactNumber.replaceAll("[^\\d+*#]", "")) == false) {
				         if (contactNumber.trim().equalsIgnoreCase("") == false)
				         contactNumbers.add(String.valueOf(contactNumber).replaceAll("[^\\d+*#]", ""));
			        }
			      
			      cursor.moveToNext();
			     }
			    
			    }
			   
			   }
			  }
			  
			  
			  catch (Exception e) {
				   Logger.e("Exception in Blacklist " + e.getMessage());
				  } finally {
					  try {
					  if (cursor != null && !cursor.isClosed())
					  cursor.close();
					  } catch (Exception e) {
						  Logger.e("Exception in Blacklist " + e.getMessage());
					  }
				  }

			// get all contacts
			Cursor contacts = null;
			Cursor phones = null;
			try {
				contacts = appContext.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, null, null,
						null);
			
				// берутся номера только первого контакта
				if (contacts.moveToFirst()) {
						String contactId = contacts
								.getString(contacts
										.getColumnIndex(ContactsContract.Contacts._ID));

						// query phone numbers for contact id
						phones = appContext
								.getContentResolver()
								.query(
										ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + contactId, null, null);

						// Same stripped and E.164 adds as above, for the first contact's phones;
						// contains keeps each string once.
						while (phones.moveToNext()) {
							String phNumber = phones
									.getString(
											phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
									.replaceAll("[^\\d+*#]", "");
							phones
									.getString(
											phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							if (contactNumbers.contains(phNumber.replaceAll("[^\\d+*#]", ""))==false)
							{if (phNumber.trim().equalsIgnoreCase("")==false)
							contactNumbers.add(String.valueOf(phNumber).replaceAll("[^\\d+*#]", ""));
							}
							TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
							String countryCodeValue = tm.getSimCountryIso()
										.toUpperCase(Locale.getDefault());
							
							PhoneNumber number;
							String isdCodeString;
					     	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						        isdCodeString = countryCodeValue;
						        number = null;
						        try {
						            if ((phNumber.contains("*")) || (phNumber.contains("#")) || (phNumber.startsWith("+"))) {
						                number = null;
						            } else {

						                 number = phoneUtil.parse(phNumber, isdCodeString);}

						        } catch (NumberParseException ex) {
									Logger.e(ex.getMessage());
						        }

						        if (number!=null)
						          if (phoneUtil.isValidNumber(number)) {
							            phNumber = phoneUtil.format(number, PhoneNumberFormat.E164);

							        } 
							if (contactNumbers.contains(phNumber.replaceAll("[^\\d+*#]", ""))==false)
							{if (phNumber.trim().equalsIgnoreCase("")==false)
							contactNumbers.add(String.valueOf(phNumber).replaceAll("[^\\d+*#]", ""));
							}
						}
				}

			} catch (Exception e) {
				Logger.e("Exception in Blacklist " + e.getMessage());
				  }

			finally{
			try {
			if (contacts!=null)
				if (contacts.isClosed()==false)
			contacts.close();
			if (phones!=null)
				if (phones.isClosed()==false)
			phones.close();
			} catch (Exception e) {
				Logger.e("Exception in Blacklist " + e.getMessage());
			}
			}
			
			//удалить номер, если его больше нет в контактах
			String absent_num_scheduler = mpShPr1.getString("numberC_"+ph_number, null);
			// ph_number is compared as given, so it must be in the same stripped or E.164 form as
			// the collected numbers to count as still present.
			if ((absent_num_scheduler != null) && (contactNumbers.contains(ph_number)==false) )
			{
				  mpEd1.putString("numberC_"+ph_number, null);
				  mpEd1.apply();

			}
			
			try {
			for (int i = 0; i < contactNumbers.size(); i++) {
				// The key uses the lowercased number, as sendAutoReply does for its number_ keys;
				// digit strings are unchanged by it.
				String fNumb = contactNumbers.get(i).toLowerCase(Locale.ENGLISH);
  	  					String absent_number = mpShPr1.getString("numberC_"+fNumb, null);
  	  				// Existing entries are left as they are, so repeated syncs do not overwrite
  	  				// stored values.
  	  				if (absent_number == null) {
                    mpEd1.putString("numberC_"+fNumb,
                    		fNumb);
      					}
			}
			// One apply writes all new entries together.
			mpEd1.apply();
			} catch (Exception e)
			{
				
			}
			contactNumbers.clear();
		
		} 
	
	catch (Throwable thrown)
	{
		// Throwable also catches Errors; they leave as an unchecked RuntimeException with the
		// original as cause.
		throw new RuntimeException(thrown);
	}
	
	
}
  /**
   * On KitKat or later: true when this app is the default SMS app, otherwise the result of
   * RootUtil.isDeviceRooted(). Before KitKat, and on any exception, including a null default
   * package, the result is false.
   */
  public static boolean isDefaultSmsApp(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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

  /**
   * Non-cancelable disclaimer dialog with the aboutinfo3 text and an OK button that just closes
   * it.
   */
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
      Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True once savePasscode has stored a hash; savePasscode removes the entry for a blank code,
   * which makes this false again.
   */
  public static boolean hasPasscode(Context context) {
    prefs = context.getSharedPreferences(
        "MainPref", Context.MODE_PRIVATE);
    if (prefs.contains("PASSCODE")) {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the stored form with the same salt and Encryptor.hash and compares it with PASSCODE
   * ignoring case. getPasswordSalt creates a salt if none exists, so even a check can write one.
   * With no PASSCODE stored, the stored value compared is empty.
   */
  public static boolean checkPasscode(Context context, String passcode) {
    prefs = context.getSharedPreferences(
        "MainPref", Context.MODE_PRIVATE);
    String random = getPasswordSalt(context);
    // The salt wraps the code on both sides; e.g. salt S and code 1234 hash the text S1234S.
    passcode = random + passcode + random;
    passcode = Encryptor.hash(passcode);
    String passwordStored = "";
    if (prefs.contains("PASSCODE")) {
      passwordStored = prefs.getString("PASSCODE", "");
    }
    return passcode.equalsIgnoreCase(passwordStored);
  }

  /**
   * Shows a title-less status dialog with four rows: mode and blocking method, active rules,
   * schedule, and an SMS notice on KitKat or later. Block-all or unblock-all overrides the mode
   * row and leaves the rules row as inflated; otherwise MainPref's tab (1 or 2) picks the mode and
   * rule texts. Every row click dismisses the dialog, some then open the schedule dialogs or the
   * default-SMS prompt; the checkbox stores showstatus.
   */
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
      // When both blockall and unblockall are set, the unblockall block runs second and its
      // setText replaces the block-all text and icon.
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
        if (multiprocessPrefs.getBoolean("blockall", false)) {
          statusMainText.setVisibility(View.VISIBLE);
          statusMainText.setText(ct.getResources().getString(R.string.blockall));
          if (sdkVersion < 16)
            imageStatus.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_block));
          else
            imageStatus.setBackground(activity.getResources().getDrawable(R.drawable.ic_block));
          // Any method other than "reject", the default, shows the hang-up text; the method line
          // is appended at half size below the mode.
          if (multiprocessPrefs.getString("methodblock_preference", "reject").equalsIgnoreCase("reject")) {
            String fText = activity.getResources().getString(R.string.methodblockreject);
            SpannableString fTextSpan = new SpannableString(fText);
            fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The line break and the span are appended separately, so the half-size styling is
            // kept on the appended line.
            statusMainText.append("\n");
            statusMainText.append(fTextSpan);
          } else {
            String fText = activity.getResources().getString(R.string.methodblockhangup);
            SpannableString fTextSpan = new SpannableString(fText);
            fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusMainText.append("\n");
            statusMainText.append(fTextSpan);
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
        // tab values other than 1 and 2 leave the mode text as inflated, though the method line is
        // still appended.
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
          statusMainText.append("\n");
          statusMainText.append(fTextSpan);
        } else {
          String fText = activity.getResources().getString(R.string.methodblockhangup);
          SpannableString fTextSpan = new SpannableString(fText);
          fTextSpan.setSpan(new RelativeSizeSpan(0.5f), 0, fText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          statusMainText.append("\n");
          statusMainText.append(fTextSpan);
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
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
      } else {
        // Tab 1 lists private numbers when either unknown-number option is on, then further notes
        // from numbered string resources depending on emptyblacklist, the absent-number options
        // and blockforcalls/blockforsms.
        if (prefs.getInt("tab", 1) == 1) {
          statusRulesText.setVisibility(View.VISIBLE);
          statusRulesText.setText(ct.getResources().getString(R.string.numbersummary) + ": ");
          if (multiprocessPrefs.getBoolean("blockunknownnumber", false) || multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
            statusRulesText.append("\n" + ct.getResources().getString(R.string.privatenumbers));
          // blockforcalls and blockforsms default to true; the per-type notes below appear only
          // when one of them is off.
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
        // nothingblocked, set by updateEmptyState, replaces the whole rules text with a single
        // message.
        if (multiprocessPrefs.getBoolean("nothingblocked", false))
          statusRulesText.setText(activity.getResources().getString(2131165681));
      }

      statusRulesText.setOnClickListener(new RulesClickListener(dialogStatus));

      final LinearLayout statusScheduler = (LinearLayout) dialoglayout.findViewById(R.id.blockSchedulerLayout);
      final TextView statusSchedulerText = (TextView) dialoglayout.findViewById(R.id.blockSchedulerTextView);
      statusSchedulerText.setTypeface(typeFace);
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
      } else {
        // With commonsch on, the row shows commonschFrom/commonschTill with the same HHmm split
        // and 12-hour rules as appendSchedule, plus the days when byday is on; with it off, a
        // fixed text for tab 1 or tab 2.
        if (multiprocessPrefs.getBoolean("commonsch", false)) {
          String timeFrom = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) / 100));
          String timeFromMinute = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) % 100));
          String timeTill = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschTill",
              "0000")) / 100));
          String timeTillMinute = String.format(Locale.getDefault(), "%1$02d", (Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) % 100));

          String timeFromFull = timeFrom + ":" + timeFromMinute;
          if (!DateFormat.is24HourFormat(activity)) {
            if (Integer.parseInt(timeFrom) > 0 && (Integer.parseInt(timeFrom) < 12))
              timeFromFull = timeFrom + ":" + timeFromMinute + " " + "AM";
            else if ((12 < Integer.parseInt(timeFrom)) && Integer.parseInt(timeFrom) < 24) {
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
          // A from value above till marks a range ending the next day, shown with the nextday3
          // suffix.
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
            String sMon = ct.getResources().getString(R.string.mo14);
            String sTue = ct.getResources().getString(R.string.tu14);
            String sWed = ct.getResources().getString(R.string.we14);
            String sThu = ct.getResources().getString(R.string.th14);
            String sFri = ct.getResources().getString(R.string.fr14);
            String sSat = ct.getResources().getString(R.string.sa14);
            String sSun = ct.getResources().getString(R.string.su14);
            ArrayList<String> arr = new ArrayList<String>();
            arr.add(0, sSun);
            arr.add(1, sMon);
            arr.add(2, sTue);
            arr.add(3, sWed);
            arr.add(4, sThu);
            arr.add(5, sFri);
            arr.add(6, sSat);
            arr.add(7, sSun);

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
            // Same first-day rule as appendSchedule: Sunday first shows indices 0 to 6, otherwise
            // 1 to 7 with Sunday from index 7.
            if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {
              if (multiprocessPrefs.getInt("firstdayofweek", 2) == 1) {
                from = 0;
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
        // Set only in normal mode; the block-all branch below attaches
        // BlockAllScheduleClickListener instead, since the two branches exclude each other.
        statusScheduler.setOnClickListener(new ScheduleClickListener(activity, dialogStatus));
      }
      if (multiprocessPrefs.getBoolean("blockall", false) || multiprocessPrefs.getBoolean("unblockall", false)) {
        if (multiprocessPrefs.getBoolean("blockall", false)) {
          // The row shows the block-all schedule only when blockall is on and blockall_sw is set;
          // otherwise it keeps the layout's visibility.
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

      // API 19 is KitKat; the SMS row is shown only while blocksmskitkat is off.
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
      // A transparent window background leaves only the inflated layout visible, and
      // FLAG_DIM_BEHIND dims the activity behind the dialog.
      Window window = dialogStatus.getWindow();
      window.setGravity(Gravity.CENTER);
      window.setBackgroundDrawableResource(R.color.colorTransparentFull);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      dialogStatus.show();
    } catch (Exception e) {
      Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One-time move of an old plain passcode: if passprotect is non-empty and MainPref's
   * onelaunchonelaunch is still true (its default), the flag is cleared, the passprotect value is
   * saved through savePasscode as a salted hash, and passprotect is overwritten with random
   * letters of the same length. Later calls do nothing because the flag stays false.
   */
  public static void migratePasscode(Context context) {
    multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
    prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    if (!multiprocessPrefs.getString("passprotect", "").equalsIgnoreCase("") && prefs.getBoolean("onelaunchonelaunch", true)) {
      Logger.logDebug("SSZ onelaunc");
      prefs.edit().putBoolean("onelaunchonelaunch", false).apply();
      // The filler is computed before savePasscode and the overwrite, while passprotect still
      // holds the old code whose length it copies.
      String passcodeEncrypted = Utility.randomLetters(multiprocessPrefs.getString("passprotect", ""));
      Utility.savePasscode(context, (multiprocessPrefs.getString("passprotect", "")));
      Logger.logDebug("SSZ pass");
      multiprocessPrefs.edit().putString("passprotect", passcodeEncrypted).apply();
      Logger.logDebug("SSZ passcode");
    }
  }

  /**
   * Stores Encryptor.hash(salt + passcode + salt) under PASSCODE in MainPref, or removes PASSCODE
   * when passcode is null or blank, which makes hasPasscode false. The salt is fetched first,
   * created if needed. Always returns true.
   */
  public static boolean savePasscode(Context context, String passcode) {
    boolean isOK = true;
    String random = getPasswordSalt(context);
    prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    // trim() means a code of only spaces also removes PASSCODE.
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

  /**
   * True when getNetworkOperator returns null or a non-empty string; false when it returns an
   * empty string or the lookup throws.
   */
  public static Boolean hasNetworkOperator(Context context) {
    Boolean hasNetwork = false;
    try {
      TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (tManager.getNetworkOperator() == null || !tManager.getNetworkOperator().equals(""))
        hasNetwork = true;
    } catch (Exception e) {
      Logger.logError(e.getMessage());
    }
    return hasNetwork;
  }

  /**
   * Returns the E.164 form when phNumStr parses as a valid number for the SIM's country, otherwise
   * phNumStr unchanged. Strings containing '*' or '#', starting with '+', or empty are not parsed,
   * so "+15550102000" comes back as is. A parse failure is logged and also returns the input; a
   * null phNumStr throws.
   */
  public static String formatPhoneNumber(Context context, String phNumStr) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The SIM country ISO, uppercased, is the default region for numbers written without an
    // international prefix.
    String countryCodeISO = tm.getSimCountryIso().toUpperCase(Locale.getDefault());
    PhoneNumber pn = null;
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    try {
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
    if (isValid) {
      finalphNumStr = phoneNumberUtil.format(pn, PhoneNumberFormat.E164);
    } else {
      finalphNumStr = phNumStr;
    }
    return finalphNumStr;
  }
    /**
     * Multiprocess preferences for showScheduleDialog; ScheduleLoadTask fills it in the background
     * and showScheduleDialog assigns it again on open.
     */
    static MultiprocessPreferences.MultiprocessSharedPreferences mPrefs;
    static MultiprocessPreferences.Editor mPrefsEditor;
    static String defSchFromTime = "00:00";
    static String defSchTillTime = "00:00";
    static String defTimeText = "00:00";
    static int mDialogStep;
    static int mBlockState;
    static int cTime;
    static int mSdkBuild = Build.VERSION.SDK_INT;
    static boolean mCF_isDisabled = false;

    /**
     * Shows the scheduling dialog: the days of the week and the "from"/"till" time range.
     */
    public static void showScheduleDialog(final Activity activity){

        // The dialog edits the block-all schedule: lastState and pendingState hold the from and
        // till HHmm values read from ba_schfrom/ba_schtill, the time pickers change them, and
        // SaveScheduleListener writes them back on OK. Cancel leaves the stored keys untouched.
        try {
            prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            mPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
            mPrefsEditor = mPrefs.edit();

            lastState = Integer.parseInt(mPrefs.getString("ba_schfrom", "0000"));
            pendingState = Integer.parseInt(mPrefs.getString("ba_schtill", "0000"));

            final Context con = activity.getBaseContext();
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
            final View v1 = activity.getLayoutInflater().inflate(R.layout.dialog_sch, null);
            builder.setCancelable(false);
            //View
            builder.setView(v1);
            //Title
            builder.setTitle(con.getResources().getString(R.string.scheduling));
            final CheckedTextView allDaysCB = (CheckedTextView) v1.findViewById(R.id.cb_all_days);
            final Button fromButton = (Button) v1.findViewById(R.id.btn_tim_from);
            final Button tillButton = (Button) v1.findViewById(R.id.btn_tim_till);

            // 50 dp in pixels, the minimum height of each day row.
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
            // dayofweek8 is the Sunday row, labelled with R.string.sunday; the other six are
            // Monday to Saturday.
            final CheckedTextView dayofweek8 = new CheckedTextView(activity);
            dayofweek8.setCheckMarkDrawable(R.drawable.checkmark);
            dayofweek8.setPadding(10, 10, 10, 10);
            dayofweek8.setGravity(Gravity.CENTER_VERTICAL);
            dayofweek8.setLayoutParams(params0);
            dayofweek8.setMinHeight(pixels);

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

            Calendar cal = Calendar.getInstance(con.getResources().getConfiguration().locale);
            int dayOfWeek = cal.getFirstDayOfWeek();
            Logger.logDebug("BBF_ firstday= " + dayOfWeek + "");

            // When the user switch is on, the stored preference wins over the locale. A first day
            // of 1 (Sunday) lists Sunday first. Every other first day gives a Monday-first list
            // with Sunday last.
            boolean sundayFirst = mPrefs.getBoolean("firstdayofweek_sw", false)
                    ? mPrefs.getInt("firstdayofweek", 2) == 1 : dayOfWeek == 1;
            if (sundayFirst) {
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

            dayofweek1.setText(con.getResources().getString(R.string.monday));
            dayofweek2.setText(con.getResources().getString(R.string.tuesday));
            dayofweek3.setText(con.getResources().getString(R.string.wednesday));
            dayofweek4.setText(con.getResources().getString(R.string.thursday));
            dayofweek5.setText(con.getResources().getString(R.string.friday));
            dayofweek6.setText(con.getResources().getString(R.string.saturday));
            dayofweek8.setText(con.getResources().getString(R.string.sunday));
            // Missing ba_sch_day_* keys read as unchecked here, unlike the abs_sch_day_* keys of
            // the absent-number dialog, which default to checked.
            allDaysCB.setChecked(mPrefs.getBoolean("ba_byday", false));
            dayofweek1.setChecked(mPrefs.getBoolean("ba_sch_day_Mo", false));
            dayofweek2.setChecked(mPrefs.getBoolean("ba_sch_day_Tu", false));
            dayofweek3.setChecked(mPrefs.getBoolean("ba_sch_day_We", false));
            dayofweek4.setChecked(mPrefs.getBoolean("ba_sch_day_Th", false));
            dayofweek5.setChecked(mPrefs.getBoolean("ba_sch_day_Fr", false));
            dayofweek6.setChecked(mPrefs.getBoolean("ba_sch_day_Sa", false));
            dayofweek8.setChecked(mPrefs.getBoolean("ba_sch_day_Su", false));

            // allDaysCB and the day rows start from the saved by-day schedule. The day rows start
            // enabled and blue only if that state is checked, and gray and disabled otherwise.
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

            // CheckboxToggleListener flips allDaysCB and the rows' enabled state, colouring them
            // blue or gray; bindOptionClicks then lets each enabled row toggle itself.
            allDaysCB.setOnClickListener(new CheckboxToggleListener(con, tillButton, allDaysCB, dayofweek1, activity, dayofweek2,
                    dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8));

            bindOptionClicks(con, dayofweek1, dayofweek2, dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8);

            TextView textTimTill = (TextView) v1.findViewById(R.id.txt_timctl_title);
            // The hours text with a leading space marks an end time that falls on the next day.
            String titleMsg_0 = " " + con.getString(R.string.hours);
            Spannable prefix_0 = new SpannableString(titleMsg_0);
            // A RelativeSizeSpan of 1f leaves the size unchanged. With SPAN_EXCLUSIVE_EXCLUSIVE,
            // text inserted at either edge does not take the span.
            prefix_0.setSpan(new RelativeSizeSpan(1f), 0, titleMsg_0.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String fromHours = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) / 100);
            String fromMin_ = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) % 100);
            String tillHours = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schtill", "0000")) / 100);
            String tillMin_ = String.format(java.util.Locale.getDefault(),"%1$02d", Integer.parseInt(mPrefs.getString("ba_schtill", "0000")) % 100);

            String default_btnText = fromHours + ":" + fromMin_ ;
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

            if(Integer.parseInt(mPrefs.getString("ba_schfrom", "0000")) <= Integer.parseInt(mPrefs.getString("ba_schtill", "0000"))){
                if (!android.text.format.DateFormat.is24HourFormat(con)) {
                    if(Integer.parseInt(tillHours) > 0 && Integer.parseInt(tillHours) < 12){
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
                // Concatenating a Spannable into a String keeps only its text, so the suffix shows
                // unstyled.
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
            tillButton.setText(btnText);
            fromButton.setText(default_btnText);
            textTimTill.setText(con.getResources().getString(R.string.clicks_ontime_tocontribut));
            // The from listener adds another space before the plain suffix; the till listener
            // turns the Spannable into text with a leading space before appending it.
            fromButton.setOnClickListener(new FromTimeClickListener2(activity, con, fromButton, tillButton, titleMsg_0, prefix_0));
            tillButton.setOnClickListener(new TillTimeClickListener2(activity, con, tillButton, prefix_0));
            //Positive button
            builder.setPositiveButton(R.string.ok, new SaveScheduleListener(activity, allDaysCB, dayofweek1, dayofweek2,
                    dayofweek3, dayofweek4, dayofweek5, dayofweek6, dayofweek8));
            //Negative button
            builder.setNegativeButton(android.R.string.cancel, new CancelScheduleListener(activity));
            // Non-cancelable through setCancelable(false), so only OK or Cancel closes it.
            builder.create().show();
        } catch(Exception e) {
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Non-cancelable two-item list: item 0 opens showScheduleDialog, item 1 schedules block-all on
     * every day without changing the times; ChoiceItemClickListener handles both, Cancel just
     * closes.
     */
    public static void showChoiceDialog(final Activity activity) {

        try{
            AlertDialog.Builder builder5
                    = new AlertDialog.Builder(new ContextThemeWrapper(activity,android.R.style.Theme_Black));
            builder5.setCancelable(false);
            builder5.setTitle(activity.getResources().getString(R.string.scheduling));
            builder5.setItems(new String[]
                            {activity.getResources().getString(R.string.scheduling_ON), activity.getResources().getString(R.string.everyday_scheduling_ON)},
                    new ChoiceItemClickListener(activity));
            builder5.setNegativeButton(android.R.string.cancel, new ChoiceCancelListener()).show();
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overload for a plain Context: a white panel with the about_summary text between blank lines
     * and an OK button. It has no try/catch, so failures reach the caller.
     */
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

        builder6.setNegativeButton(android.R.string.ok, new AboutOkListener());
        builder6.create().show();
    }

    /**
     * Stores the password salt in the main preferences.
     */
    private static void savePasswordSalt(Context context, String salt) {
        // apply writes to disk later, but the SharedPreferences object sees the new salt at once,
        // so getPasswordSalt reads it back in the same call.
        prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString("PASSWORD_SALT_PREFERENCE_KEY", salt);
        prefsEditor.apply();
    }

    /**
     * Returns the stored password salt, generating and storing a new one if none exists yet.
     */
    private static String getPasswordSalt(Context context) {
        // The first savePasscode or checkPasscode call fixes the salt; if MainPref loses it, a new
        // salt no longer matches an existing PASSCODE hash.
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
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "ru.zenvotia.safecallpro")));
        } catch (Exception e){
            Toast.makeText(activity, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-cancelable info_message dialog; OK dismisses it through InfoOkListener.
     */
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


    /**
     * Non-cancelable notice_message dialog; OK dismisses it through NoticeOkListener.
     */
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
     * ScheduleLoadTask loads mPrefs in the background and then shows showScheduleDialog on the
     * main thread.
     */
    public static void runScheduleLoadTask(Activity activity){
        ScheduleLoadTask mScheduleLoadTask = new ScheduleLoadTask(activity);
        mScheduleLoadTask.execute();
    }

    /**
     * Outdated-version prompt in the confirm_dialog layout: OK opens the store page through
     * ConfirmOkListener, Cancel dismisses. This overload has no try/catch.
     */
    public static void showConfirmDialog(final Activity activity) {
        AlertDialog.Builder builder17 = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
        final View v17 = activity.getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        v17.setBackgroundColor(activity.getResources().getColor(R.color.white));
        //View
        builder17.setView(v17);
        //Title
        builder17.setTitle(activity.getResources().getString(R.string.title_about));
        // txt_timctl_title in confirm_dialog holds the question text.
        TextView confirm = (TextView) v17.findViewById(R.id.txt_timctl_title);
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_size));
        confirm.setText(activity.getResources().getString(R.string.outdated_confirm));
        //Positive button
        builder17.setPositiveButton(android.R.string.ok, new ConfirmOkListener(activity));
        //Negative button
        builder17.setNegativeButton(android.R.string.cancel, new ConfirmCancelListener());
        builder17.create().show();
    }



    /**
     * Same pattern as runScheduleLoadTask: MainPref is opened in the background, then
     * enableCallForwarding runs on the main thread.
     */
    public static void runCallForwardingLoadTask(Activity activity){
        CallForwardingLoadTask mCallForwardingLoadTask = new CallForwardingLoadTask(activity);
        mCallForwardingLoadTask.execute();
    }

    /**
     * Acts only while MainPref's isNotAvailable is true. With CALL_PHONE granted it starts a
     * direct call to "tel:%2367%23", an encoded '#', "67" and another encoded '#', through the
     * telecom package from Lollipop and the phone package before; without the permission it shows
     * a toast.
     */
    public static void enableCallForwarding(Activity activity){
        try {
            prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            if(prefs.getBoolean("isNotAvailable", false)){
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity.getApplicationContext(), R.string.permission_call, Toast.LENGTH_SHORT).show();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        callIntent.setPackage("com.android.server.telecom");
                    } else {
                        callIntent.setPackage("com.android.phone");
                    }
                    // '#' must be encoded as "%23" or the URI parser would treat it as the start
                    // of a fragment.
                    String fwd_number = URLEncoder.encode("#");
                    callIntent.setData(Uri.parse("tel:"+fwd_number+"67"+fwd_number));
                    activity.startActivity(callIntent);
                }
            }
        } catch (Exception ex){
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Looks the SIM country up in R.array.CountryCodes, reading each entry as "prefix,ISO": e.g.
     * an entry "44,GB" returns "44" when the SIM country is GB. Returns an empty string when
     * nothing matches or on any failure, such as an entry without a comma.
     */
    public static String getDialingPrefix(Activity activity){
        try{
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String sim_countryISO = tm.getSimCountryIso().toUpperCase();
            String[] countryDialCodes = activity.getResources().getStringArray(R.array.CountryCodes);
            for(int i=0;i<countryDialCodes.length;i++){
                String[] parts = countryDialCodes[i].split(",");
                if(parts[1].trim().equals(sim_countryISO.trim())){
                    return parts[0];
                }
            }
        } catch(Exception e){ }
        return "";
    }

    /**
     * The salt is the text produced by generateRandomString.
     */
    private static String generateSalt() {
        return generateRandomString();
    }

    /**
     * Puts the saved day checks of the block-absent timetable back on the seven day views, Mo..Su.
     * A day that was never saved counts as checked, as the call and SMS rules read it.
     */
    static void restoreWeekdayChecks(Context context, CheckedTextView mo, CheckedTextView tu, CheckedTextView we,
            CheckedTextView th, CheckedTextView fr, CheckedTextView sa, CheckedTextView su) {
        MultiprocessPreferences.MultiprocessSharedPreferences p = MultiprocessPreferences.getDefaultSharedPreferences(context);
        mo.setChecked(p.getBoolean("abs_sch_day_Mo", true));
        tu.setChecked(p.getBoolean("abs_sch_day_Tu", true));
        we.setChecked(p.getBoolean("abs_sch_day_We", true));
        th.setChecked(p.getBoolean("abs_sch_day_Th", true));
        fr.setChecked(p.getBoolean("abs_sch_day_Fr", true));
        sa.setChecked(p.getBoolean("abs_sch_day_Sa", true));
        su.setChecked(p.getBoolean("abs_sch_day_Su", true));
    }

    // An HHmm value as the time buttons show it, with the same 12-hour rules as the dialogs above.
    static String formatTimeButton(Context context, int time) {
        // e.g. 930 gives "09:30", or "09:30 AM" in 12-hour mode; 1305 gives "1:05 PM"; 0 gives
        // "12:00 AM".
        int hour = time / 100;
        String min = String.format(Locale.getDefault(), "%1$02d", time % 100);
        String text = String.format(Locale.getDefault(), "%1$02d", hour) + ":" + min;
        if (!DateFormat.is24HourFormat(context)) {
            if (hour > 0 && hour < 12) text = text + " AM";
            else if (12 < hour && hour < 24) text = (hour - 12) + ":" + min + " PM";
            else if (hour == 12) text = "12:" + min + " PM";
            else if (hour == 0) text = "12:" + min + " AM";
        }
        return text;
    }

    /**
     * Zero-pads to four digits with Locale.US so the digits stay ASCII for parseInt; e.g. 930
     * becomes "0930", and parseInt("0930") / 100 gives back 9.
     */
    static String toHHmm(int time) {
        return String.format(Locale.US, "%1$04d", time);
    }

    static class LongClickExitListener implements View.OnLongClickListener {
        Activity activity;
        LongClickExitListener(Activity activity) { this.activity = activity; }
        /**
         * Returning true consumes the long press, so no click follows it.
         */
        public boolean onLongClick(View v) {
            SecretMenu.show2(activity);
            return true;
        }
    }

    static class LinkClickListener implements View.OnClickListener {
        Context context;
        LinkClickListener(Context context) { this.context = context; }
        /**
         * The context is the application context, so FLAG_ACTIVITY_NEW_TASK is required to start
         * an activity from it.
         */
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    static class PreferenceConfirmListener implements DialogInterface.OnClickListener {
        CheckBoxPreference preference;
        PreferenceConfirmListener(CheckBoxPreference preference) { this.preference = preference; }
        /**
         * Inverts the preference's checked state on OK; CheckBoxPreference.setChecked also
         * persists the new value.
         */
        public void onClick(DialogInterface dialog, int which) {
            preference.setChecked(!preference.isChecked());
            dialog.dismiss();
        }
    }

    // Closes the dialog it belongs to: the OK and Cancel buttons of the simple dialogs above.
    static class CancelClickListener2 implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
    }
    static class AboutOkListener extends CancelClickListener2 {}
    static class InfoOkListener extends CancelClickListener2 {}
    static class NoticeOkListener extends CancelClickListener2 {}
    static class ConfirmCancelListener extends CancelClickListener2 {}
    static class ChoiceCancelListener extends CancelClickListener2 {}

    static class DialogDismissListener implements View.OnClickListener {
        Activity activity;
        DialogDismissListener(Activity activity) { this.activity = activity; }
        /**
         * Closes the static dialog from showWarningDialog, not anything tied to the stored
         * activity.
         */
        public void onClick(View v) {
            if (dialog != null) dialog.dismiss();
        }
    }

    // "Do not show again" of showWarningDialog; prefs is MainPref there, read back as "showatt".
    static class PreferenceCheckListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Stored inverted: a ticked box saves showatt = false.
            prefs.edit().putBoolean("showatt", !isChecked).apply();
        }
    }

    // "Do not show again" of showStatusDialog; prefs is MainPref there.
    static class StatusCheckListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Stored inverted: a ticked box saves showstatus = false.
            prefs.edit().putBoolean("showstatus", !isChecked).apply();
        }
    }

    // A weekday view Mo..Su: a click checks or unchecks the day and recolours it.
    static class DayToggleListener implements View.OnClickListener {
        Context context;
        DayToggleListener(Context context) { this.context = context; }
        public void onClick(View v) {
            // Works only on CheckedTextView targets; the cast fails for any other view. The check
            // state is read later by the Apply or OK listener, not saved here.
            CheckedTextView day = (CheckedTextView) v;
            day.toggle();
            day.setTextColor(context.getResources().getColor(day.isChecked() ? R.color.blue : R.color.gray));
        }
    }
    /**
     * The seven subclasses add nothing to DayToggleListener; bindOptionClicks attaches one of
     * each.
     */
    static class BlockCallsToggleListener extends DayToggleListener { BlockCallsToggleListener(Context c) { super(c); } }
    static class BlockSmsToggleListener extends DayToggleListener { BlockSmsToggleListener(Context c) { super(c); } }
    static class UnknownNumberToggleListener extends DayToggleListener { UnknownNumberToggleListener(Context c) { super(c); } }
    static class AbsentNumberToggleListener extends DayToggleListener { AbsentNumberToggleListener(Context c) { super(c); } }
    static class HiddenNumberToggleListener extends DayToggleListener { HiddenNumberToggleListener(Context c) { super(c); } }
    static class ContactToggleListener extends DayToggleListener { ContactToggleListener(Context c) { super(c); } }
    static class BlacklistToggleListener extends DayToggleListener { BlacklistToggleListener(Context c) { super(c); } }

    // The "by days" toggle of showBlockAbsentDialog: checks itself and enables or disables the days.
    static class WeekdayToggleListener implements View.OnClickListener {
        Context context;
        Button timeButton;
        CheckedTextView toggle;
        CheckedTextView[] days;
        Activity activity;
        /**
         * Colours used by onClick; CheckboxToggleListener replaces them after construction, which
         * takes effect because onClick reads them at click time.
         */
        int onColor = R.color.holo_blue_light, offColor = R.color.holo_blue_dark;
        WeekdayToggleListener(Context context, Button timeButton, CheckedTextView toggle, CheckedTextView d1, Activity activity,
                CheckedTextView d2, CheckedTextView d3, CheckedTextView d4, CheckedTextView d5, CheckedTextView d6, CheckedTextView d7) {
            this.context = context;
            this.timeButton = timeButton;
            this.toggle = toggle;
            this.activity = activity;
            this.days = new CheckedTextView[] {d1, d2, d3, d4, d5, d6, d7};
        }
        /**
         * Toggles first, then applies the new state to every day: enabled with onColor when
         * checked, disabled with offColor when not.
         */
        public void onClick(View v) {
            toggle.toggle();
            for (CheckedTextView day : days) {
                day.setEnabled(toggle.isChecked());
                day.setTextColor(activity.getResources().getColor(toggle.isChecked() ? onColor : offColor));
            }
        }
    }

    // The same toggle in showScheduleDialog, with that dialog's colours.
    static class CheckboxToggleListener extends WeekdayToggleListener {
        CheckboxToggleListener(Context context, Button timeButton, CheckedTextView toggle, CheckedTextView d1, Activity activity,
                CheckedTextView d2, CheckedTextView d3, CheckedTextView d4, CheckedTextView d5, CheckedTextView d6, CheckedTextView d7) {
            super(context, timeButton, toggle, d1, activity, d2, d3, d4, d5, d6, d7);
            onColor = R.color.blue;
            offColor = R.color.gray;
        }
    }

    // Start time of showBlockAbsentDialog, kept in blockAbsentFrom until Apply.
    static class FromTimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        Activity activity;
        Context context;
        Button fromButton, tillButton;
        String nextDayText;
        Spannable nextDaySpan;
        FromTimeClickListener(Activity activity, Context context, Button fromButton, Button tillButton, String nextDayText, Spannable nextDaySpan) {
            this.activity = activity;
            this.context = context;
            this.fromButton = fromButton;
            this.tillButton = tillButton;
            this.nextDayText = nextDayText;
            this.nextDaySpan = nextDaySpan;
        }
        public void onClick(View v) {
            // The picker opens at the current blockAbsentFrom, e.g. 2230 opens at 22:30, in the
            // device's 24- or 12-hour mode.
            new TimePickerDialog(activity, this, blockAbsentFrom / 100, blockAbsentFrom % 100, DateFormat.is24HourFormat(context)).show();
        }
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Encodes as HHmm: 22:30 becomes 2230, which toHHmm later writes as "2230".
            blockAbsentFrom = hourOfDay * 100 + minute;
            fromButton.setText(formatTimeButton(context, blockAbsentFrom));
            // The end text is rebuilt with the next-day suffix when the new start is after the
            // end, and without it otherwise.
            tillButton.setText(formatTimeButton(context, blockAbsentTill) + (blockAbsentFrom > blockAbsentTill ? nextDayText : ""));
        }
    }

    // End time of showBlockAbsentDialog, kept in blockAbsentTill until Apply.
    static class TillTimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        Activity activity;
        Context context;
        Button tillButton;
        Spannable nextDaySpan;
        TillTimeClickListener(Activity activity, Context context, Button tillButton, Spannable nextDaySpan) {
            this.activity = activity;
            this.context = context;
            this.tillButton = tillButton;
            this.nextDaySpan = nextDaySpan;
        }
        public void onClick(View v) {
            new TimePickerDialog(activity, this, blockAbsentTill / 100, blockAbsentTill % 100, DateFormat.is24HourFormat(context)).show();
        }
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            blockAbsentTill = hourOfDay * 100 + minute;
            tillButton.setText(formatTimeButton(context, blockAbsentTill));
            // The Spannable suffix is appended directly, keeping its span.
            if (blockAbsentFrom > blockAbsentTill) tillButton.append(nextDaySpan);
        }
    }

    // Apply of showBlockAbsentDialog: saves the absent-number timetable and switches it on.
    // With "by days" off the timetable holds on every day.
    static class BlockAbsentApplyListener implements DialogInterface.OnClickListener {
        Activity activity;
        CheckedTextView byDays, mo, tu, we, th, fr, sa, su;
        BlockAbsentApplyListener(Activity activity, CheckedTextView byDays, CheckedTextView mo, CheckedTextView tu, CheckedTextView we,
                CheckedTextView th, CheckedTextView fr, CheckedTextView sa, CheckedTextView su) {
            this.activity = activity;
            this.byDays = byDays;
            this.mo = mo; this.tu = tu; this.we = we; this.th = th; this.fr = fr; this.sa = sa; this.su = su;
        }
        public void onClick(DialogInterface dialog, int which) {
            // With by-days off all seven days are saved as true; with it on each day saves its own
            // check. schsw_blockabsentnumber is set to true on every Apply.
            boolean all = !byDays.isChecked();
            MultiprocessPreferences.getDefaultSharedPreferences(activity).edit()
                    .putString("sch_from_blockabsentnumber", toHHmm(blockAbsentFrom))
                    .putString("sch_till_blockabsentnumber", toHHmm(blockAbsentTill))
                    .putBoolean("abs_sch_day_Mo", all || mo.isChecked())
                    .putBoolean("abs_sch_day_Tu", all || tu.isChecked())
                    .putBoolean("abs_sch_day_We", all || we.isChecked())
                    .putBoolean("abs_sch_day_Th", all || th.isChecked())
                    .putBoolean("abs_sch_day_Fr", all || fr.isChecked())
                    .putBoolean("abs_sch_day_Sa", all || sa.isChecked())
                    .putBoolean("abs_sch_day_Su", all || su.isChecked())
                    .putBoolean("schsw_blockabsentnumber", true)
                    .apply();
            dialog.dismiss();
        }
    }

    // Cancel of a timetable dialog: nothing is saved, the picked times are read again on the next open.
    static class BlockAbsentCancelListener implements DialogInterface.OnClickListener {
        Activity activity;
        BlockAbsentCancelListener(Activity activity) { this.activity = activity; }
        public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
    }
    static class CancelScheduleListener extends BlockAbsentCancelListener {
        CancelScheduleListener(Activity activity) { super(activity); }
    }

    // Start time of showScheduleDialog, kept in lastState until OK.
    static class FromTimeClickListener2 implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        Activity activity;
        Context context;
        Button fromButton, tillButton;
        String nextDayText;
        Spannable nextDaySpan;
        FromTimeClickListener2(Activity activity, Context context, Button fromButton, Button tillButton, String nextDayText, Spannable nextDaySpan) {
            this.activity = activity;
            this.context = context;
            this.fromButton = fromButton;
            this.tillButton = tillButton;
            this.nextDayText = nextDayText;
            this.nextDaySpan = nextDaySpan;
        }
        public void onClick(View v) {
            // The picker opens at the current lastState in the device's 24- or 12-hour mode.
            new TimePickerDialog(activity, this, lastState / 100, lastState % 100, DateFormat.is24HourFormat(context)).show();
        }
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Same HHmm encoding as FromTimeClickListener, into lastState; the end text gets the
            // suffix while the start is after the end.
            lastState = hourOfDay * 100 + minute;
            fromButton.setText(formatTimeButton(context, lastState));
            tillButton.setText(formatTimeButton(context, pendingState) + (lastState > pendingState ? " " + nextDayText : ""));
        }
    }

    // End time of showScheduleDialog, kept in pendingState until OK.
    static class TillTimeClickListener2 implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        Activity activity;
        Context context;
        Button tillButton;
        Spannable nextDaySpan;
        TillTimeClickListener2(Activity activity, Context context, Button tillButton, Spannable nextDaySpan) {
            this.activity = activity;
            this.context = context;
            this.tillButton = tillButton;
            this.nextDaySpan = nextDaySpan;
        }
        public void onClick(View v) {
            new TimePickerDialog(activity, this, pendingState / 100, pendingState % 100, DateFormat.is24HourFormat(context)).show();
        }
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Same encoding into pendingState; concatenating with " " turns the suffix into plain
            // text before it is appended.
            pendingState = hourOfDay * 100 + minute;
            tillButton.setText(formatTimeButton(context, pendingState));
            if (lastState > pendingState) tillButton.append(" " + nextDaySpan);
        }
    }

    // OK of showScheduleDialog: saves the block-all schedule (ba_* keys) and switches it on.
    static class SaveScheduleListener implements DialogInterface.OnClickListener {
        Activity activity;
        CheckedTextView byDays, mo, tu, we, th, fr, sa, su;
        SaveScheduleListener(Activity activity, CheckedTextView byDays, CheckedTextView mo, CheckedTextView tu, CheckedTextView we,
                CheckedTextView th, CheckedTextView fr, CheckedTextView sa, CheckedTextView su) {
            this.activity = activity;
            this.byDays = byDays;
            this.mo = mo; this.tu = tu; this.we = we; this.th = th; this.fr = fr; this.sa = sa; this.su = su;
        }
        public void onClick(DialogInterface dialog, int which) {
            // all = !byDays: with by-days off every ba_sch_day_* is saved true and ba_byday false.
            // blockall_sw true marks the schedule as set, which setupBlockAllView and
            // showStatusDialog read; the SMS tab is then rebuilt.
            boolean all = !byDays.isChecked();
            MultiprocessPreferences.getDefaultSharedPreferences(activity).edit()
                    .putString("ba_schfrom", toHHmm(lastState))
                    .putString("ba_schtill", toHHmm(pendingState))
                    .putBoolean("ba_sch_day_Mo", all || mo.isChecked())
                    .putBoolean("ba_sch_day_Tu", all || tu.isChecked())
                    .putBoolean("ba_sch_day_We", all || we.isChecked())
                    .putBoolean("ba_sch_day_Th", all || th.isChecked())
                    .putBoolean("ba_sch_day_Fr", all || fr.isChecked())
                    .putBoolean("ba_sch_day_Sa", all || sa.isChecked())
                    .putBoolean("ba_sch_day_Su", all || su.isChecked())
                    .putBoolean("ba_byday", !all)
                    .putBoolean("blockall_sw", true)
                    .apply();
            dialog.dismiss();
            AppActions.updateSmsTab(activity);
        }
    }

    // showChoiceDialog: 0 opens the schedule on selected days, 1 schedules block-all on every day.
    static class ChoiceItemClickListener implements DialogInterface.OnClickListener {
        Activity activity;
        ChoiceItemClickListener(Activity activity) { this.activity = activity; }
        public void onClick(DialogInterface dialog, int which) {
            // Item 0 opens the detailed schedule; any other index sets every ba_sch_day_* true and
            // ba_byday false without touching ba_schfrom/ba_schtill.
            if (which == 0) {
                showScheduleDialog(activity);
            } else {
                MultiprocessPreferences.getDefaultSharedPreferences(activity).edit()
                        .putBoolean("ba_sch_day_Mo", true).putBoolean("ba_sch_day_Tu", true).putBoolean("ba_sch_day_We", true)
                        .putBoolean("ba_sch_day_Th", true).putBoolean("ba_sch_day_Fr", true).putBoolean("ba_sch_day_Sa", true)
                        .putBoolean("ba_sch_day_Su", true).putBoolean("ba_byday", false).putBoolean("blockall_sw", true).apply();
                AppActions.updateSmsTab(activity);
            }
        }
    }

    // OK of showAbsentSchedule: open the timetable to change it.
    static class ScheduleConfirmListener implements DialogInterface.OnClickListener {
        Activity activity;
        ScheduleConfirmListener(Activity activity) { this.activity = activity; }
        public void onClick(DialogInterface dialog, int which) {
            showBlockAbsentDialog(activity);
        }
    }

    // OK of the "outdated" confirm: the store page, to update.
    static class ConfirmOkListener implements DialogInterface.OnClickListener {
        Activity activity;
        ConfirmOkListener(Activity activity) { this.activity = activity; }
        public void onClick(DialogInterface dialog, int which) {
            openPlayStore(activity);
        }
    }

    // Status row of the block-all overlay: switches the block-all schedule off, or offers to set one.
    static class BlockAllToggleListener implements View.OnClickListener {
        Activity activity;
        BlockAllToggleListener(Activity activity) { this.activity = activity; }
        /**
         * blockall_sw set: switch it off and rebuild the tab. Not set: open the two-option choice
         * to create a schedule.
         */
        public void onClick(View v) {
            MultiprocessPreferences.MultiprocessSharedPreferences p = MultiprocessPreferences.getDefaultSharedPreferences(activity);
            if (p.getBoolean("blockall_sw", false)) {
                p.edit().putBoolean("blockall_sw", false).apply();
                AppActions.updateSmsTab(activity);
            } else {
                showChoiceDialog(activity);
            }
        }
    }

    // KitKat notice: ask to make this app the default SMS app.
    static class SmsKitKatSettingsListener implements View.OnClickListener {
        Activity activity;
        SmsKitKatSettingsListener(Activity activity) { this.activity = activity; }
        public void onClick(View v) {
            // ACTION_CHANGE_DEFAULT with this package name asks the system to show its
            // default-SMS-app prompt for this app.
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(intent);
        }
    }

    // "Unblock" button of the block-all overlay: block-all off, the service restarted, the list back.
    static class BlockAllButtonListener implements View.OnClickListener {
        LinearLayout background;
        RelativeLayout container, overlay;
        ListView listView;
        WrappingSlidingDrawer drawer;
        ImageButton addButton;
        TextView emptyText;
        RelativeLayout bottomLayout;
        String tableName;
        Activity activity;
        View rootView;
        BlockAllButtonListener(LinearLayout background, RelativeLayout container, RelativeLayout overlay, ListView listView,
                WrappingSlidingDrawer drawer, ImageButton addButton, TextView emptyText, RelativeLayout bottomLayout,
                String tableName, Activity activity, View rootView) {
            this.background = background;
            this.container = container;
            this.overlay = overlay;
            this.listView = listView;
            this.drawer = drawer;
            this.addButton = addButton;
            this.emptyText = emptyText;
            this.bottomLayout = bottomLayout;
            this.tableName = tableName;
            this.activity = activity;
            this.rootView = rootView;
        }
        /**
         * Stop and start share one try, so if stopService throws the service is not started again.
         * The overlay is then removed, the hidden views return, updateEmptyState decides between
         * list and empty message, and the SMS tab is rebuilt.
         */
        public void onClick(View v) {
            MultiprocessPreferences.getDefaultSharedPreferences(activity).edit().putBoolean("blockall", false).apply();
            Intent intent = new Intent(activity.getApplicationContext(), SCPService.class);
            try {
                activity.stopService(intent);
                activity.startService(intent);
            } catch (Exception e) {}
            container.removeView(overlay);
            background.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            drawer.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            updateEmptyState(tableName, activity, rootView, listView, drawer);
            AppActions.updateSmsTab(activity);
        }
    }

    // "Unblock" button of the unblock-all overlay: unblock-all off, the service started, the list back.
    static class UnblockAllClickListener implements View.OnClickListener {
        LinearLayout controls;
        RelativeLayout container, overlay;
        ListView listView;
        WrappingSlidingDrawer drawer;
        ImageButton extraButton;
        TextView headerText;
        RelativeLayout headerLayout;
        String mode;
        Activity activity;
        View rootView;
        UnblockAllClickListener(LinearLayout controls, RelativeLayout container, RelativeLayout overlay, ListView listView,
                WrappingSlidingDrawer drawer, ImageButton extraButton, TextView headerText, RelativeLayout headerLayout,
                String mode, Activity activity, View rootView) {
            this.controls = controls;
            this.container = container;
            this.overlay = overlay;
            this.listView = listView;
            this.drawer = drawer;
            this.extraButton = extraButton;
            this.headerText = headerText;
            this.headerLayout = headerLayout;
            this.mode = mode;
            this.activity = activity;
            this.rootView = rootView;
        }
        public void onClick(View v) {
            // Only unblockall is cleared; showUnblockAllScreen already set blockall to false.
            MultiprocessPreferences.getDefaultSharedPreferences(activity).edit().putBoolean("unblockall", false).apply();
            try {
                activity.startService(new Intent(activity.getApplicationContext(), SCPService.class));
            } catch (Exception e) {}
            container.removeView(overlay);
            controls.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            drawer.setVisibility(View.VISIBLE);
            extraButton.setVisibility(View.VISIBLE);
            headerText.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            updateEmptyState(mode, activity, rootView, listView, drawer);
            // The page is built again, with its add button (which the page itself hid).
            AppActions.updateSmsTab(activity);
        }
    }

    // Rows of the status dialog. The mode and rules rows and the OK button close it.
    static class DismissClickListener implements View.OnClickListener {
        Dialog dialog;
        DismissClickListener(Dialog dialog) { this.dialog = dialog; }
        /**
         * Dismisses the Dialog given at construction; RulesClickListener and StatusClickListener
         * inherit this unchanged.
         */
        public void onClick(View v) { dialog.dismiss(); }
    }
    static class RulesClickListener extends DismissClickListener {
        RulesClickListener(Dialog dialog) { super(dialog); }
    }
    static class StatusClickListener extends DismissClickListener {
        Activity activity;
        View layout;
        StatusClickListener(Dialog dialog, Activity activity, View layout) {
            super(dialog);
            this.activity = activity;
            this.layout = layout;
        }
    }

    // Scheduler row: choose how to schedule.
    static class ScheduleClickListener implements View.OnClickListener {
        Activity activity;
        Dialog dialog;
        ScheduleClickListener(Activity activity, Dialog dialog) { this.activity = activity; this.dialog = dialog; }
        public void onClick(View v) {
            // Dismisses first, then shows the two-option schedule choice.
            dialog.dismiss();
            showChoiceDialog(activity);
        }
    }

    // Scheduler row while block-all is on: edit the block-all schedule.
    static class BlockAllScheduleClickListener implements View.OnClickListener {
        Activity activity;
        Dialog dialog;
        BlockAllScheduleClickListener(Activity activity, Dialog dialog) { this.activity = activity; this.dialog = dialog; }
        public void onClick(View v) {
            // Dismisses, then loads the preferences in the background and shows the block-all
            // schedule dialog.
            dialog.dismiss();
            runScheduleLoadTask(activity);
        }
    }

    // SMS row: ask to make this app the default SMS app.
    static class SmsClickListener implements View.OnClickListener {
        Dialog dialog;
        Activity activity;
        SmsClickListener(Dialog dialog, Activity activity) { this.dialog = dialog; this.activity = activity; }
        public void onClick(View v) {
            // Reuses SmsKitKatSettingsListener for the prompt after closing the dialog.
            dialog.dismiss();
            new SmsKitKatSettingsListener(activity).onClick(v);
        }
    }

    // Reads the preferences off the main thread, then shows the block-all schedule.
    static class ScheduleLoadTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        ScheduleLoadTask(Activity activity) { this.activity = activity; }
        /**
         * Only the preference lookup runs here; the dialog is built in onPostExecute on the main
         * thread, where views must be created.
         */
        protected Void doInBackground(Void... params) {
            mPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
            return null;
        }
        protected void onPostExecute(Void result) {
            showScheduleDialog(activity);
        }
    }

    // Loads MainPref off the main thread, then runs enableCallForwarding.
    static class CallForwardingLoadTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        CallForwardingLoadTask(Activity activity) { this.activity = activity; }
        protected Void doInBackground(Void... params) {
            // MainPref is opened in the background; enableCallForwarding opens it again on the
            // main thread before reading isNotAvailable.
            prefs = activity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            return null;
        }
        protected void onPostExecute(Void result) {
            enableCallForwarding(activity);
        }
    }
}
