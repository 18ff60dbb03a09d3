/*
 * Shows a full-screen, non-cancelable dialog for editing one stored reminder. onCreateDialog scans
 * every row of RemindersDbAdapter and copies the row whose "d" column matches the static
 * reminderId into the orig* fields, then fills the widgets from those fields and from the
 * multiprocess preferences. The static reminderId and prefKeySuffix must be set before the dialog
 * is created, because the row lookup and the per-day preference keys depend on them. saveReminder
 * writes the mode, the auto options, a changed name or number, and either the personal schedule or
 * its reset, then notifies the host activity. The "editdialog" flag in "MainPref" is true from
 * dialog creation until onDestroy.
 */
package ru.zenvotia.safecallpro;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class EditDialog extends DialogFragment {

	/**
	 * The host activity implements this to hear about saves. saveReminder casts getActivity() to
	 * it, and a host that does not implement it only causes a logged error.
	 */
	public interface EditDialogListenerCntx2 {
		void onReminderSaved();
	}

    /**
     * Static, so it is shared by every instance and survives between dialogs. It is appended to
     * each "pers_sch_day_<Day>_" preference key, so it must be set before initDayViews or
     * saveReminder run.
     */
    static String prefKeySuffix;
    
	private RemindersDbAdapter dbAdapter;

	/**
	 * Static. Its string form is compared with each row's "d" column. A null value becomes the
	 * text "null" and matches no row.
	 */
	static Long reminderId;
	/**
	 * This cursor stays open after the scan in onCreateDialog and is closed only in onDestroy.
	 */
	Cursor cursor;
	/**
	 * A copy of reminderId taken in onCreateDialog, so a later setReminderId call does not change
	 * which row this dialog saves to.
	 */
	Long currentId;

	private static final String TAG = "EditDialog";

	EditText nameEdit, numberEdit, callTextEdit, smsTextEdit;
	CheckBox callModeCheck,smsModeCheck,autoCallCheck,autoSmsCheck;
	TextView commonScheduleLabel;
	CheckBox scheduleCheck;
	Button fromTimeButton;
	Button tillTimeButton;
	/**
	 * Times are held as HHMM integers, for example 1730 for 17:30. updateTimeButtons seeds them,
	 * and saveReminder treats equal values as an empty window.
	 */
	int fromTime,tillTime;
	CheckedTextView mondayView,tuesdayView,wednesdayView,thursdayView, fridayView, saturdayView,sundayView;
	
	/**
	 * These hold the raw column strings of the edited row and stay null when no row matches.
	 * Several of them are dereferenced unchecked in onCreateDialog.
	 */
	String origNumber,origName,origMode,origAutoCheck,origAutoCall,
	       origAutoSms,origSkipFlag,origFromTime,origTillTime;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	MultiprocessPreferences.MultiprocessSharedPreferences multiPrefs;
    MultiprocessPreferences.Editor multiPrefsEditor;
	
	/**
	 * Mode codes as they are written and read here: both boxes checked gives "00", call only gives
	 * "01", SMS only gives "02", neither gives "03". onCreateDialog checks callModeCheck for "00"
	 * or "01" and smsModeCheck for "00" or "02".
	 */
	String modeNone = "00";
	String modeCall = "01";
	String modeSms ="02";
	String modeBoth="03";
	
	RelativeLayout scheduleLayout;
	LinearLayout daysLayout;
	
	/**
	 * True only while the common schedule is on with a non-empty window. It hides the personal
	 * schedule widgets and makes saveReminder leave the schedule alone.
	 */
	boolean commonSchEnabled = false;
	
	/**
	 * Read once and used to add left padding to two checkboxes below API 16.
	 */
	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
	static String defaultTime = "00:00";
	
	/**
	 * Finds the seven day views, binds their clicks through Utility, and sets each view's checked
	 * state and colour from its preference key. Keys default to true, so a reminder with no stored
	 * days shows every day as active. This needs multiPrefs, so it is called only from
	 * onCreateDialog after the preferences are obtained.
	 */
	private void initDayViews(View view) {
		mondayView = (CheckedTextView) view.findViewById(R.id.Mo);
		tuesdayView = (CheckedTextView) view.findViewById(R.id.Tu);
		wednesdayView = (CheckedTextView) view.findViewById(R.id.We);
	    thursdayView = (CheckedTextView) view.findViewById(R.id.Th);
		fridayView = (CheckedTextView) view.findViewById(R.id.Fr);
		saturdayView = (CheckedTextView) view.findViewById(R.id.Sa);
		sundayView = (CheckedTextView) view.findViewById(R.id.Su);
		
		Utility.bindOptionClicks(getActivity(), mondayView, tuesdayView, wednesdayView,
			thursdayView, fridayView, saturdayView, sundayView);
		
		if (multiPrefs.getBoolean("pers_sch_day_Mo_"+prefKeySuffix, true)) {
			mondayView.setChecked(true);
			mondayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			mondayView.setChecked(false);
			mondayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_Tu_"+prefKeySuffix, true)) {
			tuesdayView.setChecked(true);
			tuesdayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			tuesdayView.setChecked(false);
			tuesdayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_We_"+prefKeySuffix, true)) {
			wednesdayView.setChecked(true);
			wednesdayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			wednesdayView.setChecked(false);
			wednesdayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_Th_"+prefKeySuffix, true)) {
			thursdayView.setChecked(true);
			thursdayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			thursdayView.setChecked(false);
			thursdayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_Fr_"+prefKeySuffix, true)) {
			fridayView.setChecked(true);
			fridayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			fridayView.setChecked(false);
			fridayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_Sa_"+prefKeySuffix, true)) {
			saturdayView.setChecked(true);
			saturdayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			saturdayView.setChecked(false);
			saturdayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
		if (multiPrefs.getBoolean("pers_sch_day_Su_"+prefKeySuffix, true)) {
			sundayView.setChecked(true);
			sundayView.setTextColor(getActivity().getResources().getColor(R.color.color_active));
		} else {
			sundayView.setChecked(false);
			sundayView.setTextColor(getActivity().getResources().getColor(R.color.color_inactive));
		}
	}
	
	/**
	 * This takes effect for the next onCreateDialog, which reads the static value.
	 */
	public static void setReminderId(Long id) {
		reminderId = id;
	}
	
	/**
	 * No arguments bundle is attached, so the target reminder and key suffix come only from the
	 * static setters.
	 */
	public static EditDialog newInstance() {       
        EditDialog fragment = new EditDialog();
        return fragment;
    }
	
	/**
	 * Decodes origFromTime and origTillTime as HHMM integers: hours are the value divided by 100,
	 * minutes are the remainder. For "930", that is 9 and 30, which shows as "09:30". In 12-hour
	 * format, AM hours keep the leading zero, 1745 becomes "5:45 PM", 0 becomes "12:00 AM" and
	 * 1200 becomes "12:00 PM". Both strings must be numeric, otherwise parseInt throws.
	 */
	private void updateTimeButtons() {
		String hmAm = " "+ getActivity().getString(R.string.hm_am);
	    Spannable spanText = new SpannableString(hmAm);
		spanText.setSpan(new RelativeSizeSpan(1f), 0, hmAm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final String hoursOfFromStr = String.format("%1$02d",Integer.parseInt(origFromTime) / 100);
		final String minutesOfFromStr = String.format("%1$02d", Integer.parseInt(origFromTime) % 100);
		final String hoursOfTillStr = String.format("%1$02d",Integer.parseInt(origTillTime) / 100);
		final String minutesOfTillStr = String.format("%1$02d", Integer.parseInt(origTillTime) % 100);
		// fromTime and tillTime start at the loaded values. saveReminder stores these unless the
		// time listeners change them.
		fromTime = Integer.parseInt(origFromTime);
		tillTime = Integer.parseInt(origTillTime);
		String fromTimeStr = new StringBuilder().append(hoursOfFromStr).append(":").append(minutesOfFromStr).toString();
		if (!DateFormat.is24HourFormat(getActivity())) {
			if ((Integer.parseInt(hoursOfFromStr) > 0) && (Integer.parseInt(hoursOfFromStr)<12)) {
			fromTimeStr = new StringBuilder().append(hoursOfFromStr).append(":").append(minutesOfFromStr).append(" AM").toString();
			} else if ((12 < Integer.parseInt(hoursOfFromStr)) && (Integer.parseInt(hoursOfFromStr)<24)) {
				fromTimeStr = new StringBuilder().append(String.valueOf(Integer.parseInt(hoursOfFromStr)-12)).append(":").append(minutesOfFromStr).append(" PM").toString();
			} else if (Integer.parseInt(hoursOfFromStr) == 12) {
				fromTimeStr = "12:"+minutesOfFromStr+" PM";
			} else if (Integer.parseInt(hoursOfFromStr) == 0) {
				fromTimeStr = "12:"+minutesOfFromStr+" AM";
			}
		}
		Spannable fromSpanText = new SpannableString(fromTimeStr);
		fromSpanText.setSpan(new ForegroundColorSpan(getActivity().getResources().
			   getColor(2131361800)), 0, fromTimeStr.length(), 0);
		String tillTimeStr = new StringBuilder().append(hoursOfTillStr).append(":").append(minutesOfTillStr).toString();
		// The till label gets the hm_am text appended only when the common schedule's start is
		// later than its end. Unset values count as "0000", which is 0.
		if (Integer.parseInt(multiPrefs.getString("commonschFrom", "0000")) > Integer.parseInt(multiPrefs.getString("commonschTill", "0000"))) {
			tillTimeStr = new StringBuilder().append(hoursOfTillStr).append(":").append(minutesOfTillStr).append(" ").append(spanText).toString();
			if (!DateFormat.is24HourFormat(getActivity())) {
				if ((Integer.parseInt(hoursOfTillStr) > 0) && (Integer.parseInt(hoursOfTillStr)<12)) {
				tillTimeStr = new StringBuilder().append(hoursOfTillStr).append(":").append(minutesOfTillStr).append(" AM ").append(spanText).toString();
				} else if ((12 < Integer.parseInt(hoursOfTillStr)) && (Integer.parseInt(hoursOfTillStr)<24)) {
					tillTimeStr = new StringBuilder().append(String.valueOf(Integer.parseInt(hoursOfTillStr)-12)).append(":").append(minutesOfTillStr).append(" PM ").append(spanText).toString();
				} else if (Integer.parseInt(hoursOfTillStr) == 12) {
					tillTimeStr = "12:"+minutesOfTillStr+" PM "+spanText;
				} else if (Integer.parseInt(hoursOfTillStr) == 0) {
					tillTimeStr = "12:"+minutesOfTillStr+" AM "+spanText;
				}
			}
		} else {
		  if (!DateFormat.is24HourFormat(getActivity())) {
			if ((Integer.parseInt(hoursOfTillStr) > 0) && (Integer.parseInt(hoursOfTillStr)<12)) {
			tillTimeStr = new StringBuilder().append(hoursOfTillStr).append(":").append(minutesOfTillStr).append(" AM ").toString();
			} else if ((12 < Integer.parseInt(hoursOfTillStr)) && (Integer.parseInt(hoursOfTillStr)<24)) {
				tillTimeStr = new StringBuilder().append(String.valueOf(Integer.parseInt(hoursOfTillStr)-12)).append(":").append(minutesOfTillStr).append(" PM ").toString();
			} else if (Integer.parseInt(hoursOfTillStr) == 12) {
				tillTimeStr = "12:"+minutesOfTillStr+" PM ";
			} else if (Integer.parseInt(hoursOfTillStr) == 0) {
				tillTimeStr = "12:"+minutesOfTillStr+" AM ";
			}
		  }	
		}
		fromTimeButton.setText(fromTimeStr);
		tillTimeButton 	.setText(tillTimeStr);
		
		// The click listeners are installed again on every call and are given the suffix text and
		// its span.
		fromTimeButton.setOnClickListener(new FromTimeClickListener3(this, hmAm, spanText));
		tillTimeButton.setOnClickListener(new TillTimeClickListener3(this, spanText));
		
	}
	
	/**
	 * Writes in a fixed order: mode, auto options, name and number, schedule. It then closes the
	 * adapter and only after that notifies the host. Every write targets currentId.
	 */
	final void saveReminder() {
		dbAdapter.open();	
		// The four tests cover every combination of the two checkboxes, so exactly one updateMode
		// runs.
		if (callModeCheck.isChecked() && smsModeCheck.isChecked()) {
			dbAdapter.updateMode(currentId, modeNone);
		}
		if (callModeCheck.isChecked() && !smsModeCheck.isChecked()) {
			dbAdapter.updateMode(currentId, modeCall);
		}
		if (!callModeCheck.isChecked() && smsModeCheck.isChecked()) {
			dbAdapter.updateMode(currentId, modeSms);
		}
		if (!callModeCheck.isChecked() && !smsModeCheck.isChecked()) {
			dbAdapter.updateMode(currentId, modeBoth);
		}
		// Auto option codes: "00" is neither, "01" is call text only, "02" is SMS text only, "03"
		// is both. The text for an unchecked option is stored as an empty string.
		if (!autoCallCheck.isChecked() && !autoSmsCheck.isChecked()) {
			Log.e("EditDialog", "IN here 00");
			dbAdapter.updateAutoOptions(currentId, "00", "", "");	
		}
		if (autoCallCheck.isChecked() && !autoSmsCheck.isChecked()) {
			dbAdapter.updateAutoOptions(currentId, "01", callTextEdit.getText().toString(), "");
		}
		if (!autoCallCheck.isChecked() && autoSmsCheck.isChecked()) {
			dbAdapter.updateAutoOptions(currentId, "02", "", smsTextEdit.getText().toString());
		}
		if (autoCallCheck.isChecked() && autoSmsCheck.isChecked()) {
			dbAdapter.updateAutoOptions(currentId, "03", callTextEdit.getText().toString(), smsTextEdit.getText().toString());
		}
		// Name and number are written only when they differ from the loaded values; the number
		// comparison ignores case.
		if (!nameEdit.getText().toString().equals(origName)) {
			Log.v(TAG,"nameEdit was modified");
			dbAdapter.updateTitle(currentId, nameEdit.getText().toString());
		}
		if (!numberEdit.getText().toString().equalsIgnoreCase(origNumber)) {
			dbAdapter.updateNumber(currentId, numberEdit.getText().toString());
		}
		// When scheduleCheck is checked, or the window is empty (from equals till), the skip flag
		// is stored as "false" and all seven day keys are reset to true. While the common schedule
		// is active, the personal schedule is left as stored.
		if (commonSchEnabled) {
			// Commits whatever is already pending on the shared multiPrefsEditor and writes
			// nothing new.
			multiPrefsEditor.apply();
		} else if (scheduleCheck.isChecked() || (fromTime == tillTime)) {
			dbAdapter.updateFlag(currentId, "false");
			multiPrefsEditor.putBoolean("pers_sch_day_Mo_"+prefKeySuffix, true);	
		    multiPrefsEditor.putBoolean("pers_sch_day_Tu_"+prefKeySuffix, true);
		    multiPrefsEditor.putBoolean("pers_sch_day_We_"+prefKeySuffix, true);
		    multiPrefsEditor.putBoolean("pers_sch_day_Th_"+prefKeySuffix, true);
		    multiPrefsEditor.putBoolean("pers_sch_day_Fr_"+prefKeySuffix, true);
		    multiPrefsEditor.putBoolean("pers_sch_day_Sa_"+prefKeySuffix, true);
		    multiPrefsEditor.putBoolean("pers_sch_day_Su_"+prefKeySuffix, true);
		    multiPrefsEditor.apply();
		} else {
			// The times are stored without zero padding, so 930 is saved as "930".
			// updateTimeButtons still reads it back as 09:30 through division and %02d formatting.
			String fromTimeString = String.valueOf(fromTime);
			String tillTimeString = String.valueOf(tillTime);
			dbAdapter.updateSchFrom(currentId, fromTimeString);
			dbAdapter.updateSchTill(currentId, tillTimeString);
			// "true" marks the personal schedule as active. onCreateDialog unchecks scheduleCheck
			// when this flag is "true" and the mode is not modeBoth, so a checked scheduleCheck
			// means no personal window.
			dbAdapter.updateFlag(currentId, "true");
			if (mondayView.isChecked()) {
				multiPrefsEditor.putBoolean("pers_sch_day_Mo_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Mo_"+prefKeySuffix, false);
			}
			if (tuesdayView.isChecked()) {	
				multiPrefsEditor.putBoolean("pers_sch_day_Tu_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Tu_"+prefKeySuffix, false);
			}
			if (wednesdayView.isChecked()) {
				multiPrefsEditor.putBoolean("pers_sch_day_We_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_We_"+prefKeySuffix, false);
			}
			if (thursdayView.isChecked()) {
				multiPrefsEditor.putBoolean("pers_sch_day_Th_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Th_"+prefKeySuffix, false);
			}
			if (fridayView.isChecked()) {
				multiPrefsEditor.putBoolean("pers_sch_day_Fr_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Fr_"+prefKeySuffix, false);
			}
			if (saturdayView.isChecked()) {
				multiPrefsEditor.putBoolean("pers_sch_day_Sa_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Sa_"+prefKeySuffix, false);
			}
			if (sundayView.isChecked()) {	
				multiPrefsEditor.putBoolean("pers_sch_day_Su_"+prefKeySuffix, true);
			} else {
				multiPrefsEditor.putBoolean("pers_sch_day_Su_"+prefKeySuffix, false);
			}	
			multiPrefsEditor.apply();
		}
		
					
		dbAdapter.close();
		// A host that is not an EditDialogListenerCntx2, or a detached fragment, ends up here and
		// is only logged.
		try {
			((EditDialogListenerCntx2) getActivity()).onReminderSaved();
		} catch (Exception e) {
			Log.e(TAG,"Catch was by click in EditDialog");
		}
		 
	}
	
	/**
	 * This replaces any filters already on the field with a single length limit.
	 */
	public void setMaxLength(EditText editText, int max) {
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
	}
	
	public void setPrefKeySuffix(String suffix) {
		prefKeySuffix = suffix;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The dialog uses the TransparentProgressDialog style with no title and a dimmed colour
		// background, and is sized to full screen after show.
		Dialog builder = new Dialog(getActivity(), R.style.TransparentProgressDialog);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dimmed)));
	    LayoutInflater getInflater = getActivity().getLayoutInflater();
		View view = getInflater.inflate(R.layout.edit_dialog,null);
		
		// The "editdialog" flag is raised here and lowered in onDestroy, so other readers of
		// "MainPref" can tell that the dialog is open.
		prefs = getActivity().getSharedPreferences("MainPref",Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		multiPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
	    multiPrefsEditor = multiPrefs.edit();
		prefsEditor.putBoolean("editdialog", true);
		prefsEditor.apply();
		
		// The adapter opened here is closed in onDestroy. saveReminder opens and closes it again
		// on its own.
		dbAdapter = new RemindersDbAdapter(getActivity());
		dbAdapter.open();
		
		String tempNumberStr,tempTitleStr,tempModeStr,tempID,tempAutoCall,tempAutoSMS,
		       tempAutoCheck,tempSkipFlag, tempFromTime,tempTillTime;
		
		// This is a linear scan over all rows. The last row whose "d" matches reminderId wins. Any
		// exception is logged and leaves the orig fields as far as they were filled.
		cursor = dbAdapter.queryAll();
		try {
		if (cursor.moveToFirst())
            {
                do
                {
                    // This break is the loop's only exit, because the while condition is always
                    // true.
                    if (cursor.isAfterLast())
                    {
                        break;
                    }
                    tempID = cursor.getString(cursor.getColumnIndex("d"));
                    tempNumberStr = cursor.getString(cursor.getColumnIndex("number"));
                    tempTitleStr = cursor.getString(cursor.getColumnIndex("title_name"));
                    tempModeStr = cursor.getString(cursor.getColumnIndex("mode"));
                    tempAutoCheck = cursor.getString(cursor.getColumnIndex("autoCheck"));
                    tempAutoCall = cursor.getString(cursor.getColumnIndex("autoCall"));
                    tempAutoSMS = cursor.getString(cursor.getColumnIndex("autoSMS"));
                    tempSkipFlag = cursor.getString(cursor.getColumnIndex("false"));
                    tempFromTime = cursor.getString(cursor.getColumnIndex("schFrom"));
                    tempTillTime = cursor.getString(cursor.getColumnIndex("schTill"));
                    if (tempID.equalsIgnoreCase(String.valueOf(reminderId))) {
                    	origNumber = tempNumberStr;
                    	origName = tempTitleStr;
                    	origMode = tempModeStr;
                    	origAutoCheck = tempAutoCheck;
                    	origAutoCall = tempAutoCall;
                    	origAutoSms = tempAutoSMS;
                    	origSkipFlag = tempSkipFlag;
                    	origFromTime = tempFromTime;
                    	origTillTime = tempTillTime;
                    }
                    cursor.moveToNext();
                } while (true);
            }
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}
        
        currentId = reminderId;
        final int width;
        final float d = getResources().getDisplayMetrics().density;
        final Button saveButton = (Button)view.findViewById(R.id.okay_button);
        final Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each button takes half the screen width, for example 540 px each on a 1080 px display.
        width = size.x;
        saveButton.setWidth(width/2);
        cancelButton.setWidth(width/2);
    	saveButton.setOnClickListener(new SaveClickListener(this, builder));
		cancelButton.setOnClickListener(new CancelClickListener3(this,builder));
		
		builder.setContentView(view);
		// Back presses and outside touches do not dismiss the dialog. Key events go to the
		// BackKeyListener2 set below.
		builder.setCancelable(false);
		
		nameEdit = (EditText)view.findViewById(R.id.name_edit);
		nameEdit.setText(origName);
		
		numberEdit = (EditText)view.findViewById(R.id.number_edit);
		numberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		numberEdit.setText(origNumber);
		
		callTextEdit = (EditText)view.findViewById(R.id.callText_edit);
		smsTextEdit = (EditText)view.findViewById(R.id.smsText_edit);
		
		// Auto call and SMS texts are capped at 70 characters.
		setMaxLength(callTextEdit,70); 
		setMaxLength(smsTextEdit,70); 
		
		fromTimeButton = (Button)view.findViewById(R.id.fromTime_button);
		tillTimeButton = (Button)view.findViewById(R.id.tillTime_button);
		
		scheduleCheck = (CheckBox)view.findViewById(R.id.scheduleCheck);
		// Adds 20 dp of left padding, rounded to pixels. At density 2.0 that is (int)(40 + 0.5),
		// which is 40 px.
		if (sdkVersion < 16) {
		  scheduleCheck.setPadding(scheduleCheck.getPaddingLeft()+(int) ((20*d) + 0.5f), 
			                     scheduleCheck.getPaddingTop(),scheduleCheck.getPaddingRight(), 
			                     scheduleCheck.getPaddingBottom());
		}
		
		CheckBox everyHourCallCheck = (CheckBox)view.findViewById(R.id.everyHourCallCheck);
		// The hourly options are keyed by the loaded number, not by prefKeySuffix. A missing
		// number gives the key "everyHourCall_null".
		if (multiPrefs.getBoolean("everyHourCall_"+origNumber,false)) {
		  everyHourCallCheck.setChecked(true);
		} else {
		  everyHourCallCheck.setChecked(false);
		}
		everyHourCallCheck.setOnCheckedChangeListener(new EveryHourCallListener(this));
		
		CheckBox everyHourSmsCheck = (CheckBox)view.findViewById(R.id.everyHourSmsCheck);
		if (multiPrefs.getBoolean("everyHourSms_"+origNumber,false)) {
			  everyHourSmsCheck.setChecked(true);
		} else {
			  everyHourSmsCheck.setChecked(false);
		}
		everyHourSmsCheck.setOnCheckedChangeListener(new EveryHourSmsListener(this));
		
		autoCallCheck = (CheckBox)view.findViewById(R.id.autoCallCheck);
		autoSmsCheck = (CheckBox)view.findViewById(R.id.autoSMSCheck);
		// A code matching none of the four cases leaves both boxes in their layout state. Texts
		// are filled only for the options that are enabled.
		if (origAutoCheck.equalsIgnoreCase("00")) {
			autoCallCheck.setChecked(false);
			autoSmsCheck.setChecked(false);
		}
		if (origAutoCheck.equalsIgnoreCase("01")) {
			autoCallCheck.setChecked(true);
			callTextEdit.setText(origAutoCall);
			autoSmsCheck.setChecked(false);
		}
		if (origAutoCheck.equalsIgnoreCase("02")) {
			autoCallCheck.setChecked(false);
			autoSmsCheck.setChecked(true);
			smsTextEdit.setText(origAutoSms);
		}
		if (origAutoCheck.equalsIgnoreCase("03")) {
			autoCallCheck.setChecked(true);
			callTextEdit.setText(origAutoCall);
		    autoSmsCheck.setChecked(true);
		    smsTextEdit.setText(origAutoSms);
		}
		
		// These listeners are attached after the initial setChecked calls, so loading the saved
		// state does not trigger them.
		autoCallCheck.setOnCheckedChangeListener(new AutoCallCheckListener(this));
		autoSmsCheck.setOnCheckedChangeListener(new AutoSmsCheckListener(this));
		
		callModeCheck = (CheckBox)view.findViewById(R.id.callModeCheck);
		if (origMode.equalsIgnoreCase(modeNone) || origMode.equalsIgnoreCase(modeCall)) {
			callModeCheck.setChecked(true);
		} else {
			callModeCheck.setChecked(false);
		}
		
		smsModeCheck = (CheckBox)view.findViewById(R.id.smsModeCheck);
		if (sdkVersion < 16) {
		  smsModeCheck.setPadding(smsModeCheck.getPaddingLeft()+(int) ((20*d) + 0.5f), 
			                     smsModeCheck.getPaddingTop(),smsModeCheck.getPaddingRight(), 
			                     smsModeCheck.getPaddingBottom());
		}
		if (origMode.equalsIgnoreCase(modeNone) || origMode.equalsIgnoreCase(modeSms)) {
			smsModeCheck.setChecked(true);
		} else {
			smsModeCheck.setChecked(false);
		}
		
		commonScheduleLabel = (TextView)view.findViewById(R.id.commonschedule_textview);
		
		scheduleLayout = (RelativeLayout)view.findViewById(R.id.editDialog_fromTill_layout);
		daysLayout = (LinearLayout)view.findViewById(R.id.schedule_options_layout);
		// This listener is attached before the setChecked below, so the initial state runs it when
		// it differs from the layout default.
		scheduleCheck.setOnCheckedChangeListener(new ScheduleCheckListener(this,view));
		if (origSkipFlag.equalsIgnoreCase("true") && (!origMode.equalsIgnoreCase(modeBoth))) {
			scheduleCheck.setChecked(false);
		} else {
			scheduleCheck.setChecked(true);
		}
		
		
		// The common schedule counts as active only when its switch is on and its from and till
		// strings differ. Both default to "0000".
		if (multiPrefs.getBoolean("commonsch", false) && 
			!multiPrefs.getString("commonschFrom", "0000").equalsIgnoreCase(multiPrefs.getString("commonschTill", "0000"))) {
			commonSchEnabled  = true;
			scheduleCheck.setVisibility(View.GONE);
			daysLayout.setVisibility(View.GONE);
			scheduleLayout.setVisibility(View.GONE);
			commonScheduleLabel.setVisibility(View.VISIBLE);
			commonScheduleLabel.setText(getResources().getString(R.string.commonReminderLabel));
			Utility.appendSchedule(getActivity(), commonScheduleLabel);
			commonScheduleLabel.setOnClickListener(new CommonScheduleClickListener(this, builder));
		} else {
			commonSchEnabled = false;
		}
		
		// With the common schedule active, the time buttons and day views are never initialized.
		// fromTime and tillTime stay 0 and the day views stay null, which saveReminder's
		// commonSchEnabled branch never reads.
		if (!commonSchEnabled) {
		  callModeCheck.setOnClickListener(new CallModeClickListener(this, view));
		  smsModeCheck.setOnClickListener(new SmsModeClickListener(this, view));
		  updateTimeButtons();
		  initDayViews(view);
		}
		
		builder.setOnKeyListener(new BackKeyListener2(this));
		
		// The full-screen size is applied to the window after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(builder.getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    
 	    builder.show();
	    builder.getWindow().setAttributes(lp);
	    
		return builder;
	    
	}
	
	/**
	 * Assumes onCreateDialog ran, because prefsEditor, cursor and dbAdapter are dereferenced
	 * without checks.
	 */
	@Override
	public void onDestroy () {
		super.onDestroy();
		prefsEditor.putBoolean("editdialog", false);
		prefsEditor.apply();
		cursor.close();
		dbAdapter.close();
	}
	
}
