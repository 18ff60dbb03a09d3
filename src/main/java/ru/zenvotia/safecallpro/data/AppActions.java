/*
 * Collects the actions that the list, schedule, options and lock screens call. Schedule settings
 * live in MultiprocessPreferences as HHmm strings plus sch_day_XX flags. showCommonScheduleDialog
 * turns these into ints while editing and writes them back on OK. The per-entry showScheduleDialog
 * either clears commonsch and opens the entry's own dialog, or returns to the common editor.
 * copySms and copySmsFrom move messages between the app's SMS provider at ProviderUris.SMS_URI and
 * the system inbox and sent boxes, mapping the columns each way. The only mutable state held here
 * is listenerStarted; other screens talk to this class through MainPref flags.
 */
package ru.zenvotia.safecallpro.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.LockerActivity;
import ru.zenvotia.safecallpro.OptionsSmsActivity;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.SCPService;
import ru.zenvotia.safecallpro.SmsWriteOpUtil;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.dialog.ScheduleDialog;
import ru.zenvotia.safecallpro.dialog.ScheduleOnFragment;
import ru.zenvotia.safecallpro.ui.SearchEditText;
import ru.zenvotia.safecallpro.ui.WrappingSlidingDrawer;

/**
 * The new screens' shared actions. Where the old Utility already does the work, the member hands
 * on to it; the rest is written here for the new widget types.
 */
public class AppActions {

	/**
	 * Process-wide and never reset, so init starts the call listener only on its first call in a
	 * process.
	 */
	static boolean listenerStarted = false;
	/**
	 * Suffixes of the weekday preference keys, so index 0 gives "sch_day_Mo". DAY_NAMES must stay
	 * in the same Monday-first order, because both arrays are read with the same index.
	 */
	static final String[] DAYS = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
	static final int[] DAY_NAMES = {R.string.day_mo_full, R.string.day_tu_full, R.string.day_we_full, R.string.day_th_full,
			R.string.day_fr_full, R.string.day_sa_full, R.string.day_su_full};

	// ===== hand-ons to Utility =====

	public static boolean isDefaultSmsApp(Context context) { return Utility.isDefaultSmsApp(context); }

	public static String getContactName(Context context, String number) { return Utility.getContactName(context, number); }

	public static boolean isContact(Context context, String number) { return Utility.isNumberInContacts(context, number); }

	/**
	 * Same answer as isContact: any number found in the contacts counts as known.
	 */
	public static boolean isKnownNumber(Context context, String number) { return isContact(context, number); }

	public static String getContactIDFromNumber(String number, Context context) { return Utility.findContactIdByNumber(number, context); }

	public static String normalizeNumber(Context context, String number) { return Utility.formatPhoneNumber(context, number); }

	@SuppressWarnings("unchecked")
	public static Map<String, ArrayList<String>> loadListA(Context context) { return Utility.loadCallLogNumbers(context); }

	/**
	 * Alias of loadListA, so both names return the same map from Utility.loadCallLogNumbers.
	 */
	public static Map<String, ArrayList<String>> loadNumberListA(Context context) { return loadListA(context); }

	@SuppressWarnings("unchecked")
	public static Map<String, ArrayList<String>> loadListAS(Context context) { return Utility.getNumberAndNameLists(context); }

	/**
	 * Alias of loadListAS; both names hand back Utility.getNumberAndNameLists.
	 */
	public static Map<String, ArrayList<String>> loadNumberListAS(Context context) { return loadListAS(context); }

	public static void onNumberBlocked(Context context, String number, boolean sendAnyway) { Utility.sendAutoReply(context, number, sendAnyway); }

	public static void blockAbsent(Context context, String number) { Utility.syncContactBlacklist(context, number); }

	/**
	 * A number that passes goes through the same contact-blacklist sync as blockAbsent.
	 */
	public static void onNumberPassed(Context context, String number) { blockAbsent(context, number); }

	public static boolean checkPassword(Context context, String pass) { return Utility.checkPasscode(context, pass); }

	public static void setupDayToggles(FragmentActivity a, CheckedTextView mo, CheckedTextView tu, CheckedTextView we, CheckedTextView th,
			CheckedTextView fr, CheckedTextView sa, CheckedTextView su) {
		Utility.bindOptionClicks(a, mo, tu, we, th, fr, sa, su);
	}

	/**
	 * Alias of setupDayToggles, which hands the seven views to Utility.bindOptionClicks in
	 * Monday-to-Sunday order.
	 */
	public static void bindDayViews(FragmentActivity a, CheckedTextView mo, CheckedTextView tu, CheckedTextView we, CheckedTextView th,
			CheckedTextView fr, CheckedTextView sa, CheckedTextView su) {
		setupDayToggles(a, mo, tu, we, th, fr, sa, su);
	}

	public static void showAbout(FragmentActivity a) { Utility.showAboutDialog((Activity) a); }

	public static void showSmsAttention(FragmentActivity a, boolean withCheckbox) { Utility.showWarningDialog(a, withCheckbox); }

	public static void styleClickableText(FragmentActivity a, TextView text) {
		// appendSchedule reads the static multiprocessPrefs, so it is loaded first.
		Utility.multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(a.getApplicationContext());
		Utility.appendSchedule(a, text);
	}

	/** Registers the call listener once per process. */
	public static void init(Context context) {
		if (!listenerStarted) {
			// The flag is set before the listener is started, so a second init call made while
			// this one is still running does not start another listener.
			listenerStarted = true;
			Utility.startCallStateListener(context);
		}
	}

	public static void showAbsentScheduleDialog(FragmentActivity a) { Utility.showAbsentSchedule(a); }

	public static void showAbsentScheduleOffDialog(FragmentActivity a) { Utility.showBlockAbsentDialog(a); }

	/** Records the already sent auto-reply in the app's SMS store. */
	public static void sendSms(Context context, String number, String text) { Utility.saveSmsToLog(context, number, text); }

	// ===== written here =====

	public static void requestDefaultSmsApp(Context context) {
		// Opens the system dialog that asks the user to make this package the default SMS app. The
		// user's answer is not reported back to this method.
		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getApplicationContext().getPackageName());
		context.startActivity(intent);
	}

	public static void hideKeyboard(FragmentActivity a) {
		// Without a focused view there is no window token to hide the keyboard from, so the method
		// does nothing. Any exception from the lookup is ignored.
		try {
			View view = a.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {}
	}

	/**
	 * "HHmm" to the 12-hour form the schedule screens use: 00 gives "12:mm AM", 01-11 keep their
	 * leading zero ("09:30 AM"), 12 gives "12:mm PM", 13-23 lose 12 ("5:45 PM").
	 */
	public static String to12HourFormat(String hhmm) {
		// The input must be at least four characters, hour first, as the %04d formatting elsewhere
		// in this class produces. Examples: "0000" gives "12:00 AM", "1200" gives "12:00 PM", and
		// "1730" has 12 taken off the hour to give "5:30 PM".
		String hour = hhmm.substring(0, 2);
		String min = hhmm.substring(2, 4);
		int h = Integer.parseInt(hour);
		if (h > 0 && h < 12) return hour + ":" + min + " AM";
		if (12 < h && h < 24) return String.valueOf(h - 12) + ":" + min + " PM";
		if (h == 12) return "12:" + min + " PM";
		if (h == 0) return "12:" + min + " AM";
		// Reached only for an hour above 23, such as "2500", which comes back unchanged as
		// "25:00".
		return hour + ":" + min;
	}

	public static String formatTime12h(String hhmm) { return to12HourFormat(hhmm); }

	/** The search button is offered only while the list has rows. */
	public static void updateSearchButton(ImageButton searchButton, int count) {
		searchButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public static void showFab(FloatingActionButton fab) {
		// A page without a floating button passes null, and the call then does nothing.
		if (fab != null) fab.show();
	}

	public static void showAddButton(FloatingActionButton fab) { showFab(fab); }

	/** Utility.setupBlockAllView on a list page: its top row is the background that gives way to the overlay. */
	public static void applyBlockAll(String table, FragmentActivity a, View root, ListView lv, WrappingSlidingDrawer drawer,
			SearchEditText search, ImageButton searchBack, ImageButton searchButton, ViewGroup container, FloatingActionButton fab) {
		// The root view must hold a LinearLayout with id linearTop, and the container must be a
		// RelativeLayout, or these casts throw ClassCastException.
		Utility.setupBlockAllView(table, a, root, (LinearLayout) root.findViewById(R.id.linearTop), lv, drawer, search, searchBack,
				searchButton, (RelativeLayout) container);
	}

	/** Utility.showUnblockAllScreen on a list page, with the same views as applyBlockAll. */
	public static void applyUnblockAll(String table, FragmentActivity a, View root, ListView lv, WrappingSlidingDrawer drawer,
			SearchEditText search, ImageButton searchBack, ImageButton searchButton, ViewGroup container, FloatingActionButton fab) {
		// The same casts as in applyBlockAll apply here, with the same views handed on to Utility.
		Utility.showUnblockAllScreen(table, a, root, (LinearLayout) root.findViewById(R.id.linearTop), lv, drawer, search, searchBack,
				searchButton, (RelativeLayout) container);
	}

	/** Stops the blocking service and starts it again, so that it reads the flags anew. */
	private static void restartService(Context context) {
		// Built on the application context, so the intent does not depend on the lifetime of the
		// calling screen.
		Intent intent = new Intent(context.getApplicationContext(), SCPService.class);
		try {
			context.stopService(intent);
		} catch (Exception e) {}
		// Kept in its own try block, so a failed stop still lets the start be attempted.
		try {
			context.startService(intent);
		} catch (Exception e) {}
	}

	/** Utility.updateEmptyState on a list page; the caller has already put its empty…list flag. */
	public static void showEmptyListHint(String table, FragmentActivity a, View root, ListView lv, FloatingActionButton fab,
			SearchEditText search, ImageButton searchBack, ImageButton searchButton) {
		// The sliding drawer is looked up in the page root under slidingDrawer1, not passed in by
		// the caller.
		Utility.updateEmptyState(table, a, root, lv, (WrappingSlidingDrawer) root.findViewById(R.id.slidingDrawer1));
		// Utility lays its hint ("Tap + to add a number") over the page; the page's + stays above it.
		root.findViewById(R.id.RelativeLayout1).bringToFront();
	}

	public static void showEmptyList(String table, FragmentActivity a, View root, ListView lv, FloatingActionButton fab,
			SearchEditText search, ImageButton searchBack, ImageButton searchButton) {
		showEmptyListHint(table, a, root, lv, fab, search, searchBack, searchButton);
	}

	/** Mirror of BlacklistFragment.showBlockAllActive with the unblock-all text. */
	public static void showUnblockAllActive(FragmentActivity a) {
		// The dialog cannot be cancelled by back or an outside touch; only its OK button closes
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(a, android.R.style.Theme_Black));
		View dialogView = a.getLayoutInflater().inflate(R.layout.empty, null);
		dialogView.setBackgroundColor(a.getResources().getColor(R.color.white));
		builder.setView(dialogView);
		TextView textView = (TextView) dialogView.findViewById(R.id.textView1);
		builder.setCancelable(false);
		builder.setTitle(a.getResources().getString(R.string.attention));
		textView.setText(a.getResources().getString(R.string.unblockAllItemHeader));
		// The size is given in pixels, because getDimension has already turned the dimen resource
		// into pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getResources().getDimension(R.dimen.very_big));
		builder.setNegativeButton(android.R.string.ok, null);
		builder.create().show();
	}

	public static void showUnblockedAllDialog(FragmentActivity a) { showUnblockAllActive(a); }

	/**
	 * Common body of the "disabled" and "off" notices: a titled message with a single OK button
	 * that does nothing else.
	 */
	private static void showNotice(Context context, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Black));
		ad.setTitle(context.getResources().getString(R.string.attention));
		ad.setMessage(message);
		ad.setPositiveButton(android.R.string.ok, null);
		ad.create().show();
	}

	public static void showBlockingDisabled(Activity a) { showNotice(a, a.getString(R.string.blocking_is_disabled)); }

	public static void showBlockingOff(FragmentActivity a) { showBlockingDisabled(a); }

	public static void showCallBlockingDisabled(Activity a) { showNotice(a, a.getString(R.string.mainprefs_set_unblock_calls)); }

	public static void showCallBlockingOff(FragmentActivity a) { showCallBlockingDisabled(a); }

	public static void showSmsBlockingDisabled(Activity a) { showNotice(a, a.getString(R.string.block_sms) + ": " + a.getString(R.string.off)); }

	public static void showSmsBlockingOff(FragmentActivity a) { showSmsBlockingDisabled(a); }

	public static void showAbsentBlockingOff(FragmentActivity a) { showNotice(a, a.getString(R.string.title_blockabsent) + ": " + a.getString(R.string.off)); }

	/** On API 19 and later SMS blocking needs the app to be the default SMS app. */
	public static void showKitkatSmsNotice(Context context) { showNotice(context, context.getString(R.string.kitkatwarn)); }

	public static void showSmsKitkatDisabled(Context context) { showKitkatSmsNotice(context); }

	public static void showContacts(FragmentActivity a, ArrayList<String> numbers, ArrayList<String> names) {
		// Names are matched to numbers by index, and a missing name becomes "". For names ["Ann"]
		// and numbers ["123", "456"], the items are "Ann\n123" and "\n456". A name that equals its
		// number is shown once.
		String[] items = new String[numbers.size()];
		for (int i = 0; i < items.length; i++) {
			String name = i < names.size() ? names.get(i) : "";
			items[i] = name.equals(numbers.get(i)) ? name : name + "\n" + numbers.get(i);
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(a, android.R.style.Theme_Black));
		ad.setTitle(a.getString(R.string.view_contacts));
		// The item listener is null, so tapping a row does nothing; the list is for viewing only.
		ad.setItems(items, null);
		ad.setPositiveButton(android.R.string.ok, null);
		ad.create().show();
	}

	/**
	 * Editor of the common schedule: MultiprocessPreferences commonsch, commonschFrom/Till (HHmm),
	 * the weekdays sch_day_XX that CallBlockListener reads and the "by day" box (byday) that the
	 * drawer's summary reads.
	 */
	public static void showCommonScheduleDialog(final FragmentActivity a) {
		// Every value below is read from and written to the multiprocess store, which the call
		// listener in the service process also reads.
		final MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(a);
		final View layout = a.getLayoutInflater().inflate(R.layout.dialog_sch, null);
		layout.setBackgroundColor(a.getResources().getColor(R.color.white));
		// The layout's own time buttons and all-days box are hidden. This dialog uses buttonFrom
		// and buttonTill and its own seven day views instead.
		layout.findViewById(R.id.btn_tim_from).setVisibility(View.GONE);
		layout.findViewById(R.id.btn_tim_till).setVisibility(View.GONE);
		layout.findViewById(R.id.cb_all_days).setVisibility(View.GONE);
		final CheckBox schChk = (CheckBox) layout.findViewById(R.id.schChk);
		schChk.setChecked(prefs.getBoolean("commonsch", false));
		final CheckBox byDay = (CheckBox) layout.findViewById(R.id.byDay);
		LinearLayout dows = (LinearLayout) layout.findViewById(R.id.dows);
		final CheckedTextView[] days = new CheckedTextView[7];
		// Begins true and stays true only if each day flag is set, with unset flags counting as
		// set. With Saturday and Sunday off, it ends false and the "by day" box starts checked.
		boolean allDays = true;
		for (int i = 0; i < 7; i++) {
			days[i] = new CheckedTextView(a);
			days[i].setCheckMarkDrawable(R.drawable.bl2holo_btn_check_holo_light);
			days[i].setPadding(10, 10, 10, 10);
			days[i].setTextColor(a.getResources().getColor(R.color.black));
			days[i].setText(DAY_NAMES[i]);
			days[i].setChecked(prefs.getBoolean("sch_day_" + DAYS[i], true));
			allDays &= days[i].isChecked();
			dows.addView(days[i]);
		}
		byDay.setChecked(!allDays);
		bindDayViews(a, days[0], days[1], days[2], days[3], days[4], days[5], days[6]);

		// Times are held as HHmm integers while the dialog is open. A stored "0930" becomes 930,
		// and a missing value becomes 0, which means midnight.
		final int[] times = {Integer.parseInt(prefs.getString("commonschFrom", "0000")), Integer.parseInt(prefs.getString("commonschTill", "0000"))};
		final Button[] buttons = {(Button) layout.findViewById(R.id.buttonFrom), (Button) layout.findViewById(R.id.buttonTill)};
		for (int i = 0; i < 2; i++) {
			// The copy of i is final so the click listener can capture it, and each button then
			// updates its own slot in times.
			final int which = i;
			showTime(a, buttons[i], times[i]);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new TimePickerDialog(a, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hour, int minute) {
							// For example, a pick of 17:05 is stored as 1705. The picker itself
							// was opened at 1705 / 100 = 17 hours and 1705 % 100 = 5 minutes.
							times[which] = hour * 100 + minute;
							showTime(a, buttons[which], times[which]);
						}
					}, times[which] / 100, times[which] % 100, DateFormat.is24HourFormat(a)).show();
				}
			});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(a, R.style.DialogTheme));
		builder.setTitle(a.getString(R.string.general_schedule_for_all_numbers));
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MultiprocessPreferences.Editor editor = prefs.edit();
				editor.putBoolean("commonsch", schChk.isChecked());
				editor.putBoolean("byday", byDay.isChecked());
				// %04d pads the value back to four digits, so 905 is saved as "0905". The
				// substring calls that read these keys need four digits.
				editor.putString("commonschFrom", String.format("%1$04d", times[0]));
				editor.putString("commonschTill", String.format("%1$04d", times[1]));
				// With "by day" unchecked, all seven days are saved as on, whatever the day views
				// show. Only a checked box keeps the individual choices.
				for (int i = 0; i < 7; i++)
					editor.putBoolean("sch_day_" + DAYS[i], !byDay.isChecked() || days[i].isChecked());
				editor.apply();
				// Refreshes the host's lists so they show the new schedule; this needs a host that
				// implements RefreshListener.
				updateSmsTab(a);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	private static void showTime(Context context, Button button, int hhmm) {
		String time = String.format("%1$04d", hhmm);
		// Follows the device's clock setting. 1705 is shown as "17:05" on a 24-hour device and as
		// "5:05 PM" otherwise.
		button.setText(DateFormat.is24HourFormat(context) ? time.substring(0, 2) + ":" + time.substring(2) : to12HourFormat(time));
	}

	public static void openCommonSchedule(FragmentActivity a) { showCommonScheduleDialog(a); }

	public static void showScheduleDialog(FragmentActivity a) { showCommonScheduleDialog(a); }

	/**
	 * Schedule of one list entry ("perssch") or of the absent-number rule ("abssch") while the
	 * common schedule is on: the common schedule rules, so it is shown with a choice to edit it or
	 * to switch it off and go on to the entry's own schedule.
	 */
	public static void showScheduleDialog(final FragmentActivity a, final String type, final String name, final String id,
			final String enabled, final String from, final String till) {
		final MultiprocessPreferences.MultiprocessSharedPreferences prefs = MultiprocessPreferences.getDefaultSharedPreferences(a);
		// Parsing and padding again turns a stored value such as "930" into "0930" before the
		// substring and to12HourFormat calls, which need four digits.
		String timeFrom = String.format("%1$04d", Integer.parseInt(prefs.getString("commonschFrom", "0000")));
		String timeTill = String.format("%1$04d", Integer.parseInt(prefs.getString("commonschTill", "0000")));
		if (!DateFormat.is24HourFormat(a)) {
			timeFrom = to12HourFormat(timeFrom);
			timeTill = to12HourFormat(timeTill);
		} else {
			timeFrom = timeFrom.substring(0, 2) + ":" + timeFrom.substring(2);
			timeTill = timeTill.substring(0, 2) + ":" + timeTill.substring(2);
		}
		AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(a, android.R.style.Theme_Black));
		ad.setTitle(a.getString(R.string.schedule));
		ad.setMessage(a.getString(R.string.general_schedule_for_all_numbers) + " " + a.getString(R.string.is_installed_from) + " "
				+ timeFrom + " " + a.getString(R.string.text_till) + " " + timeTill);
		ad.setPositiveButton(R.string.text_switch_off, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The common schedule is switched off first, so the dialog opened next edits a
				// schedule that is actually in force.
				prefs.edit().putBoolean("commonsch", false).apply();
				if (type.equalsIgnoreCase("abssch")) {
					// The absent-number rule opens its schedule editor if its own schedule switch
					// is on, and its off dialog if not.
					if (prefs.getBoolean("schsw_blockabsentnumber", false)) showAbsentScheduleDialog(a);
					else showAbsentScheduleOffDialog(a);
				} else if (enabled.equalsIgnoreCase("false")) {
					// The entry's values are passed through static setters, so they must be set
					// before newInstance and show. A second dialog opened at the same time would
					// share these values.
					ScheduleDialog.setScheduleId(id);
					ScheduleDialog.setContactKey(name);
					ScheduleDialog.setDayLabel(enabled);
					ScheduleDialog.setFromTime(from);
					ScheduleDialog.setTillTime(till);
					ScheduleDialog scheduleDialog = ScheduleDialog.newInstance();
					scheduleDialog.setCancelable(false);
					scheduleDialog.show(a.getSupportFragmentManager(), "DFragmentSCH");
				} else {
					// For an entry whose flag is not "false", the same five values go to
					// ScheduleOnFragment through its static setters, before it is created.
					ScheduleOnFragment.setNumber(name);
					ScheduleOnFragment.setScheduleId(id);
					ScheduleOnFragment.setScheduleType(enabled);
					ScheduleOnFragment.setStartTime(from);
					ScheduleOnFragment.setEndTime(till);
					ScheduleOnFragment scheduleOnFragment = ScheduleOnFragment.newInstance();
					scheduleOnFragment.setCancelable(false);
					scheduleOnFragment.show(a.getSupportFragmentManager(), "DFragmentSwOnSch");
				}
			}
		});
		ad.setNeutralButton(R.string.schedule, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the common schedule editor without changing commonsch. The editor's own OK
				// button saves any changes.
				showCommonScheduleDialog(a);
			}
		});
		ad.setNegativeButton(android.R.string.cancel, null);
		ad.create().show();
	}

	public static void openSchedule(Activity a, String type, String name, String id, String enabled, String from, String till) {
		// The activity must be a FragmentActivity, because the entry dialogs are shown through its
		// support fragment manager.
		showScheduleDialog((FragmentActivity) a, type, name, id, enabled, from, till);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks, LoaderManager lm) {
		// Raw types let callers pass any LoaderCallbacks. The LoaderManager keeps an existing
		// loader with the same id rather than creating a new one.
		lm.initLoader(id, args, callbacks);
	}

	/** Reloads the host's lists through its RefreshListener, as the dialogs do. */
	public static void updateSmsTab(Activity a) {
		// If the host does not implement RefreshListener, the cast throws; the error is logged and
		// no refresh happens.
		try {
			((ActivityCallbacks.RefreshListener) a).refresh("non");
		} catch (Exception e) {
			AppLog.error(String.valueOf(e.getMessage()));
		}
	}

	/** The result comes back to OptionsSmsActivity.onActivityResult under request code 999. */
	public static void pickSmsRingtone(OptionsSmsActivity a) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, a.getString(R.string.settings_sms));
		// Opens the picker with the device's current default notification sound already selected.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		a.startActivityForResult(intent, 999);
	}

	/** Copies the SMS rows of the app's store (type "1" received, "0" sent; res5 "1" marks MMS) to the system provider. */
	public static void copySms(OptionsSmsActivity a) {
		int copied = 0;
		Cursor c = null;
		try {
			// The SMS write operation is turned on before any insert into the system provider is
			// attempted.
			if (!SmsWriteOpUtil.isWriteEnabled(a)) SmsWriteOpUtil.setWriteEnabled(a, true);
			c = a.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null);
			while (c != null && c.moveToNext()) {
				// Rows marked as MMS are skipped and left out of the count.
				if ("1".equals(c.getString(c.getColumnIndex("res5")))) continue;
				ContentValues cv = new ContentValues();
				cv.put("address", c.getString(c.getColumnIndex("number")));
				cv.put("body", c.getString(c.getColumnIndex("text")));
				// date_time must hold a decimal number. Anything else throws, which stops the
				// whole copy with the error toast, while rows already inserted stay in the system
				// provider.
				cv.put("date", Long.parseLong(c.getString(c.getColumnIndex("date_time"))));
				cv.put("read", 1);
				// Only type "0" goes to the sent box; every other type, "1" included, is written
				// to the inbox.
				boolean sent = "0".equals(c.getString(c.getColumnIndex("type")));
				// A row counts as copied only when the provider returns a URI for it.
				if (a.getContentResolver().insert(Uri.parse(sent ? "content://sms/sent" : "content://sms/inbox"), cv) != null) copied++;
			}
			Toast.makeText(a, a.getString(R.string.import_was_successful) + " (" + copied + ")", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			AppLog.error(String.valueOf(e.getMessage()));
			Toast.makeText(a, R.string.import_error, Toast.LENGTH_SHORT).show();
		} finally {
			if (c != null) c.close();
		}
	}

	/** Copies the system inbox and sent messages into the app's store, in the columns SmsReceiver writes. */
	public static void copySmsFrom(OptionsSmsActivity a) {
		int copied = 0;
		boolean failed = false;
		String[] boxes = {"content://sms/inbox", "content://sms/sent"};
		// Each box has its own try block, so a failure while reading the inbox still lets the sent
		// box be copied.
		for (String box : boxes) {
			Cursor c = null;
			try {
				c = a.getContentResolver().query(Uri.parse(box), new String[]{"address", "body", "date"}, null, null, null);
				while (c != null && c.moveToNext()) {
					String number = c.getString(0);
					ContentValues cv = new ContentValues();
					cv.put("number", number);
					cv.put("name", getContactName(a, number));
					cv.put("text", c.getString(1));
					cv.put("type", box.endsWith("inbox") ? "1" : "0");
					// The system date is stored in its decimal string form, which is the form
					// copySms parses back with Long.parseLong.
					cv.put("date_time", String.valueOf(c.getLong(2)));
					// res1 "0" marks the imported row as not a new incoming message, so it is not
					// treated as unread.
					cv.put("res1", "0");
					cv.put("res5", "0");
					cv.put("res10", "0");
					// nextInt(999990001) returns 0 to 999990000, so the id ranges from 9999 to
					// 999999999. Ids are drawn at random, so two rows can get the same one.
					cv.put("res11", String.valueOf(9999 + new Random().nextInt(999990001)));
					// Every other res column is filled with an empty string, so the inserted row
					// has no nulls in them.
					for (String col : new String[]{"res2", "res3", "res4", "res6", "res7", "res8", "res9", "res12", "res13", "res14", "res15", "res16"})
						cv.put(col, "");
					if (a.getContentResolver().insert(ProviderUris.SMS_URI, cv) != null) copied++;
				}
			} catch (Exception e) {
				AppLog.error(String.valueOf(e.getMessage()));
				failed = true;
			} finally {
				if (c != null) c.close();
			}
		}
		// update_smstab is set when nothing failed, even with 0 rows, or when at least one row was
		// copied despite a failure.
		if (!failed || copied > 0)
			a.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("update_smstab", true).apply();
		// Any failure shows the error toast, even if some rows were copied before it.
		Toast.makeText(a, failed ? a.getString(R.string.import_error)
				: a.getString(R.string.import_was_successful) + " (" + copied + ")", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Leaving the options: the app clears MainPref "exit" and "onpauserestartservice" before it
	 * opens its own screens, so that the main screen's pause is not taken for leaving the app.
	 * Coming back puts both back.
	 */
	public static void onBack(OptionsSmsActivity a) {
		SharedPreferences mainPrefs = a.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		// apply writes in the background; both flags are set true together in a single edit.
		mainPrefs.edit().putBoolean("exit", true).putBoolean("onpauserestartservice", true).apply();
	}

	/** Marks the lock passed, on disk before the main screen (a new task) reads it. */
	public static void onUnlocked(LockerActivity a) {
		// commit writes to disk before returning. The main screen runs in a new task and reads the
		// flag from the file, so an apply that had not finished yet could be missed.
		a.getSharedPreferences("MainPref", Context.MODE_PRIVATE).edit().putBoolean("sw_passprotect_passed", true).commit();
	}

	/** After the full reset the blocking service starts again, so it reads the wiped settings afresh. */
	public static void onDataReset(Context context) {
		// The service is stopped and started again, so it does not keep settings from before the
		// reset.
		restartService(context);
	}
}
