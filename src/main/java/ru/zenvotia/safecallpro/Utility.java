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

public class Utility {


	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	static MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
	static MultiprocessPreferences.Editor multiprocessEditor;
	static boolean callForwardingFlag = false;
	static int cachedTime;
	static int callCount;
	static int dialogStep;
	static PhoneCallStateListener phoneStateListener;
	static String defaultTime = "00:00";
	static String tillTime = "00:00";
	static String defaultTimeText ="00:00";
	static int blockState, lastState, pendingState;
	static AlertDialog dialog;
	static int sdkVersion = Build.VERSION.SDK_INT;
	
	
	/**
	 * Appends the schedule summary to b_text and returns the same view. multiprocessPrefs must
	 * already be set, or this throws a NullPointerException.
	 */
	public static TextView appendSchedule(final Activity activity, TextView b_text) {
		b_text.append("\n"+ activity.getResources().getString(R.string.mainview_scheduler_day_header) +" "+ activity.getResources().getString(R.string.mainview_scheduler) +" ");

		// Times are stored as HHMM digit strings: "2230" / 100 gives hour 22 and % 100 gives
		// minute 30. A non-numeric value throws NumberFormatException.
		String fromhour = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) /100); 
		String frommin = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) % 100);
		String tohour = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) /100);
		String tomin = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) % 100);
		String interval_from_s = fromhour +":"+ frommin;
		String interval_till_s = tohour +":"+ tomin;
		
		/*for 12-hour clocks*/
		if(!DateFormat.is24HourFormat(activity)) {	
			// 12-hour conversion: 0 becomes 12 AM, 1 to 11 stay AM, 12 becomes 12 PM, and 13 to 23
			// lose 12 and become PM. For example 17 becomes "5:…" PM. Hours 1 to 11 keep their
			// leading zero from the %02d format, but hours shifted down from PM do not, so "09" AM
			// sits beside "5" PM.
			if(Integer.parseInt(fromhour) > 0 && Integer.parseInt(fromhour) < 12){interval_from_s = fromhour +":"+frommin+" AM"; } else
			if(12 < Integer.parseInt(fromhour) && Integer.parseInt(fromhour) < 24){interval_from_s = String.valueOf(Integer.parseInt(fromhour)-12) +":"+frommin+" PM";} else
			if(Integer.parseInt(fromhour) == 12){interval_from_s = "12:" +frommin+" PM"; } else
			if(Integer.parseInt(fromhour) == 0){interval_from_s = "12:" +frommin+" AM"; }
		}
		
		SpannableString interval_from = new SpannableString(interval_from_s);
		interval_from.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, interval_from_s.length(), 0); 
		SpannableString interval_till = null;
		
		
		// When the start time is not later than the end, the range stays within one day. Otherwise
		// it wraps past midnight (for example 2200 to 0600), and the end time gets the "another
		// day" suffix. Equal values count as the same day.
		if(Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000")) <= Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000")) ){
			
			if(!DateFormat.is24HourFormat(activity)) {		
				
				// The end-time strings carry a trailing space, which the start-time strings do
				// not.
				if(Integer.parseInt(tohour) > 0 && Integer.parseInt(tohour) < 12){interval_till_s = tohour +":"+tomin+" AM ";} else
				if(12 < Integer.parseInt(tohour) && Integer.parseInt(tohour) < 24){interval_till_s = String.valueOf(Integer.parseInt(tohour)-12) +":"+tomin+" PM ";} else
				if(Integer.parseInt(tohour) == 12){interval_till_s = "12:" +tomin+" PM "; } else
				if(Integer.parseInt(tohour) == 0){interval_till_s = "12:" +tomin+" AM "; }
				
			}
			
			interval_till = new SpannableString(interval_till_s);	
			interval_till.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, interval_till_s.length(), 0);
		} else {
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
			// Sunday appears at both index 0 and index 7. The loop then walks 0 to 6 for weeks
			// that start on Sunday, or 1 to 7 for weeks that start on Monday, so each day is shown
			// exactly once in the right order.
			week_full.add(0, sunday_full);
			week_full.add(1, monday_full);
			week_full.add(2, tuesday_full);
			week_full.add(3, wednesday_full);
			week_full.add(4, thursday_full);
			week_full.add(5, friday_full);
			week_full.add(6, saturday_full);
			week_full.add(7, sunday_full);
			
			// These two-letter codes build the per-day preference keys "sch_day_Su" through
			// "sch_day_Sa". They must stay aligned index by index with week_full.
			ArrayList<String> daysSequence_small = new ArrayList<String>();
			daysSequence_small.add(0, "Su");
			daysSequence_small.add(1, "Mo");
			daysSequence_small.add(2, "Tu");
			daysSequence_small.add(3, "We");
			daysSequence_small.add(4, "Th");
			daysSequence_small.add(5, "Fr");
			daysSequence_small.add(6, "Sa");
			daysSequence_small.add(7, "Su");
			
			int daysLength = daysSequence_small.size();
			
			Locale locale = activity.getResources().getConfiguration().locale;
			Calendar cal = Calendar.getInstance(locale);
			int firstdayofweek_week = cal.getFirstDayOfWeek();
			
			
			// 1 = неделя с понедельника, 0 = с воскресенья
			int idx = 1;
			
        	// A user-set first day overrides the locale. The stored value 1 means Sunday,
        	// following Calendar.SUNDAY. Any other value, including the default 2, keeps the week
        	// starting on Monday.
        	if (multiprocessPrefs.getBoolean("firstdayofweek_sw", false)) {        		
        		if(multiprocessPrefs.getInt("firstdayofweek", 2)==1){
        			// воскресенье
        			daysLength = daysSequence_small.size() -1;
        			idx = 0;
        		}
        		
        	} else {
        		
        		// Calendar.getFirstDayOfWeek() returns 1 for Sunday in locales whose weeks begin
        		// on Sunday.
        		if (firstdayofweek_week==1) {
        			daysLength = daysSequence_small.size() -1;
        			idx = 0;
        		}
        		
        	}
			
        	// Days turned on are shown in the highlight color. Days turned off are shown in
        	// another color with strikethrough.
        	for (int j = idx; j < daysLength; j++) {
				
        		if(multiprocessPrefs.getBoolean("sch_day_"+daysSequence_small.get(j), false)){
				
				SpannableString day_selected = new SpannableString(week_full.get(j));
				day_selected.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.engine_statusBackground_r)), 0, week_full.get(j).length(), 0);
				b_text.append(day_selected);
				
				} else {
					
				SpannableString day_selected= new SpannableString(week_full.get(j));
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
	public static String randomLetters(String length ){
		// Returns random lowercase letters of the same length as the input, for example "12345"
		// becomes 5 letters. A null input makes length() throw inside the try, so the input is
		// returned unchanged.
		String number = length;
		
		try{
			
			int number_length = number.length();
			char[] glypch =  (char[]) "abcdefghijklmnopqrstuvwxyz".toCharArray();
			StringBuilder rndchain = new StringBuilder();

			Random rnd = new Random();
			
			for (int i = 0; i < number_length; i++) {
				rndchain.append(glypch[rnd.nextInt(glypch.length)]);
			}
			
			return rndchain.toString();
		} catch (Exception e){}
		
		return number;		
	}
	
	
	
	/**
	 * Returns the contact id for a phone number only when that contact also has a photo id. It
	 * returns null when there is no match, no photo, or the query fails.
	 */
	public static String findContactIdByNumber(String phone, Context app_context){
	    // Uri.encode escapes characters such as "+" and "#" so the number stays a single path
	    // segment of the filter URI.
	    Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
	    Cursor c = null;
	    String contactId = "", contactPhoto = "";
	    try{
	    ContentResolver contentResolver = app_context.getContentResolver();
	    c = contentResolver.query(uri,
	        new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, PhoneLookup.PHOTO_ID }, null, null, null);

	    // Only the first matching contact is used.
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
	    
	    return (contactId.equals("") || contactPhoto==null || contactPhoto.equals("") ? null : contactId);
	}
	
	/**
	 * This only cancels the dialog held in the static field. It does nothing when the field is
	 * null.
	 */
	public static void dismissDialog(){
		if(dialog!=null) dialog.cancel();
	}
	
	
	
	@SuppressLint("NewApi")
	public static void showAboutDialog(final Activity activity) {
		try{
			final Context context_app = activity.getApplicationContext();
			
			// The ContextThemeWrapper gives the dialog the black theme regardless of the
			// activity's own theme.
			AlertDialog.Builder aboutDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
			
			aboutDialog.setCancelable(false);
		
			TextView title =  new TextView(context_app);
			title.setText(context_app.getResources().getString(R.string.about_title));

			title.setTextAppearance(context_app, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle );
			title.setTextColor(Color.WHITE);
			title.setPadding(10, 10, 0, 0);
			// The title needs an explicit id so the long-click area can be positioned against it
			// with ALIGN_RIGHT.
			title.setId(2131558413);
			title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			RelativeLayout titleLayout = new RelativeLayout(context_app);
			// This is a transparent 50x30 px view lying on the title. A long press on it triggers
			// LongClickExitListener.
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
			// If the package lookup fails, pInfo stays null and reading versionName below throws.
			// The outer catch then handles it.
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
			// setBackground exists only from API 16 on, so older devices use the deprecated
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT<16){
				about_site.setBackgroundDrawable(context_app.getResources().getDrawable(R.drawable.textview_background_black));
			} else {
				about_site.setBackground(context_app.getResources().getDrawable(R.drawable.textview_background_black));
			}
			rootLayout.addView(about_site);
			
			scroll_view.addView(rootLayout);
			
			aboutDialog.setView(scroll_view);
			aboutDialog.setNegativeButton(android.R.string.ok, null);
			
			aboutDialog.create().show();
		} catch(Exception e){

			// getCause() can be null for exceptions that have no cause, in which case this line
			// itself throws.
			Toast.makeText(activity.getApplicationContext(), e.getCause().toString(), Toast.LENGTH_LONG).show();
		}
		
	}





	/**
	 * Asks for confirmation before a preference change is applied. OK goes to
	 * PreferenceConfirmListener with the checkbox, and Cancel goes to CancelClickListener2.
	 */
	public static void showConfirmDialog(final Activity activity, final CheckBoxPreference preference) {
		
		try{
			// This also sets the static multiprocessPrefs shared by the other methods, such as
			// appendSchedule.
			multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity.getApplicationContext());
			
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
			
			confirmDialog.setCancelable(false);
			confirmDialog.setTitle(activity.getResources().getString(R.string.general_dialog_warning));
			TextView text = new TextView(activity);
			text.setText(R.string.hard_dialog);
			text.append("\n\n");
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
	
}
