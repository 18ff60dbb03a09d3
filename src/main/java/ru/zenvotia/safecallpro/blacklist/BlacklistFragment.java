/*
 * Shows the numbers kept in ListDatabase as a blocked list, with a search box, a floating add
 * button, a bottom sliding drawer of blocking switches, and controls for numbers missing from the
 * phone book. displayList reads each row returned by getAllEntries into parallel lists, mirrors
 * block and allow entries into MultiprocessMyPref1 keys, and builds WhitelistEntry rows for
 * BlockListAdapter. It then starts ContactsLoadTask, which reads the phone book and finds allowed
 * numbers that are absent from it. Switches write MultiprocessPreferences values and often restart
 * SCPService and ask the hosting activity to refresh. Background tasks prepare the add, allow-list
 * and delete steps, and static fields keep the entries and scroll position across fragment
 * instances.
 */
package ru.zenvotia.safecallpro.blacklist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.DebugFileLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.OnDoneListener;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.SCPService;
import ru.zenvotia.safecallpro.adapters.BlockListAdapter;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.dialog.AddNumberDialog;
import ru.zenvotia.safecallpro.dialog.ContactMenuDialog;
import ru.zenvotia.safecallpro.dialog.WhitelistFragment;
import ru.zenvotia.safecallpro.model.WhitelistEntry;
import ru.zenvotia.safecallpro.ui.SearchEditText;
import ru.zenvotia.safecallpro.ui.WrappingSlidingDrawer;

// Blacklist screen: list of blocked numbers with search, settings drawer and absent-number controls
@SuppressLint("InflateParams")
public class BlacklistFragment extends ListFragment implements OnDoneListener {

	/**
	 * Both are set by onListItemClick from the tapped row and read by showContextMenu;
	 * selectedPrefix is the row's startsWith value and picks which allow-list numbers go to the
	 * menu dialog.
	 */
	private String selectedNumber, selectedPrefix;
	private RelativeLayout searchContainer;
	/**
	 * Row for blocking numbers that are not in the phone book; onCreateView shows it only while
	 * blockabsentnumber or blockabsentnumber_sms is on, and its delete item hides it again.
	 */
	RelativeLayout noContactLayout;
	/**
	 * Title of that row; ContactsLoadTask.onPostExecute rewrites it and adds a note when some
	 * allowed numbers are missing from the phone book.
	 */
	TextView contactCountView;
	SearchEditText searchField;
	private ImageButton searchButton;
	/**
	 * The handle image is swapped between open and close arrows by the drawer listeners, and its
	 * height becomes the list's bottom padding when the drawer closes.
	 */
	ImageButton searchBackButton, handleButton;
	private ImageView attentionIcon;
	/**
	 * Filled by updateScheduleText each time the drawer opens; tapping it opens the common
	 * schedule dialog.
	 */
	TextView scheduleView;
	Button absSchButton;
	/**
	 * Captured in onCreateView and used to choose setBackground or the older
	 * setBackgroundDrawable, and to add extra checkbox padding below Jelly Bean.
	 */
	int sdkVersion;
	/**
	 * True while the drawer is being dragged or stays open; the list scroll listener does not
	 * bring the FAB back while it is set.
	 */
	boolean drawerBusy = false;
	String scheduleFrom, scheduleTill;
	/**
	 * Replaced by each displayList call; onItemCheckedStateChanged reads it back from the list
	 * view so toggles reach the adapter actually shown.
	 */
	BlockListAdapter blacklistAdapter;
	/**
	 * Static copy of the entries, filled after sorting in displayList.
	 */
	static ArrayList<WhitelistEntry> blacklistCache = new ArrayList<WhitelistEntry>();
	/**
	 * Static list backing the adapter; position i in the list view is entry i here, which
	 * onListItemClick and DeleteBlacklistTask rely on to map a row to its data and database id.
	 */
	static List<WhitelistEntry> blacklistEntries = new ArrayList<WhitelistEntry>();
	private ListDatabase dbHelper;
	MultiprocessPreferences.MultiprocessSharedPreferences prefs;
	MultiprocessPreferences.Editor prefEditor;
	MultiprocessMyPref1.Editor myPrefEditor;
	MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefManager;
	/**
	 * Static handle to the "MainPref" file, which holds the addbtn_clicked guard, the showatt
	 * switch and the debugtofile switch.
	 */
	static SharedPreferences mainPrefs;
	FloatingActionButton addFab;
	/**
	 * Non-null only while the multi-choice action bar is open; several paths finish it, and the
	 * FAB is shown only when it is null.
	 */
	ActionMode actionMode;
	/**
	 * Parallel lists: contactNames.get(i) belongs to contactNumbers.get(i). ContactsLoadTask fills
	 * them while holding the lock on contactNumbers, and they are passed to the add and allow-list
	 * dialogs.
	 */
	ArrayList<String> contactNumbers = new ArrayList<String>();
	ArrayList<String> contactNames = new ArrayList<String>();
	/**
	 * Rows of every list type, rebuilt by displayList; listTypes.get(i) is the type of
	 * listNumbers.get(i).
	 */
	ArrayList<String> listNumbers = new ArrayList<String>();
	ArrayList<String> listNames = new ArrayList<String>();
	ArrayList<String> listTypes = new ArrayList<String>();
	/**
	 * Allowed numbers that are not in the phone book, computed in ContactsLoadTask.onPostExecute
	 * and shown by the absent-number menu.
	 */
	ArrayList<String> exceptionNumbers = new ArrayList<String>();
	/**
	 * Decides whether the absent-number menu offers its third item, the exception list.
	 */
	boolean hasExceptions = false;
	/**
	 * Static so a scroll position saved by one instance can be restored by the next one.
	 */
	static int savedFirstPosition = 0, savedTopOffset = 0;
	/**
	 * Set by saveListPosition and consumed by restoreListPosition, so each save is restored at
	 * most once.
	 */
	static boolean needReturnPosition = false;
	/**
	 * Parallel lists filled by displayList: index i of every blacklist list describes the same
	 * database row, and likewise for the whitelist lists. They are created in onActivityCreated
	 * and must exist before displayList clears them.
	 */
	private ArrayList<String> blacklistNumbers = null, blacklistNames = null, blacklistIds = null, blacklistStartsWith = null, blacklistModes = null, whitelistNumbers = null, whitelistIds = null, whitelistStartsWith = null, whitelistModes = null, blacklistFlags = null, blacklistSchFrom = null, blacklistSchTill = null, blacklistAutoCheck = null, blacklistAutoCall = null, blacklistAutoSms = null;
	/**
	 * Positions in the blacklist lists whose startsWith value marks a prefix rule rather than an
	 * exact number.
	 */
	private ArrayList<Integer> startsWithIndexes = null;
	/**
	 * Static so the static saveListPosition can reach the list; onDestroyView clears it only when
	 * it still points at this fragment's list.
	 */
	static ListView blacklistListView;
	/**
	 * Static reference to the settings drawer, also handed to AppActions helpers that change the
	 * screen for block-all and unblock-all.
	 */
	static WrappingSlidingDrawer slidingDrawer;
	/**
	 * Kept so onStop can cancel the task while it is still running.
	 */
	AddDialogTask addTask;

    /**
     * Only one case does work: a fragment that is currently visible being hidden from the user. It
     * then clears the add-button guard so a later tap can open the add dialog, closes the
     * database, sets ProviderUris.smsFlag so onDestroyActionMode skips its refresh, and ends any
     * open selection mode.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible()) {
            if(!isVisibleToUser){
                AppLog.debug("FFF Not visible fragment.");
                mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
                if(dbHelper!=null){
                    try{
                        dbHelper.close();
                    } catch (Exception ignored){
                    }
                }
                ProviderUris.smsFlag = true;
                if(actionMode!=null){
                    actionMode.finish();
                    actionMode = null;
                }
            }
        }
    }

	/**
	 * On each text change the adapter is filtered with the whole field lowercased in the default
	 * locale; after the change the icon moves to a cross at the end while text exists, and back to
	 * a search icon at the start when the field is empty.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = searchField.getText().toString()
					.toLowerCase(Locale.getDefault());
			blacklistAdapter.filter(text);
			blacklistAdapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (s.toString().length() > 0) {
				searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cross, 0);
			} else {
				searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0, 0, 0);
			}

		}
	};

	/**
	 * Public alias that delegates to saveListPosition.
	 */
	public static void saveScrollPosition() { saveListPosition(); }

	/**
	 * Stores the first visible row and how far its top sits from the list's top padding, so
	 * restoreListPosition can put that row back at the same height. Example: first row 12 with top
	 * at -22 px and padding 8 gives offset -30. The flag is set even when no list view exists, so
	 * the last stored numbers are used on restore.
	 */
	public static void saveListPosition() {

		try {
			if (blacklistListView != null) {
				savedFirstPosition = blacklistListView.getFirstVisiblePosition();
				View v = blacklistListView.getChildAt(0);
				savedTopOffset = (v == null) ? 0 : (v.getTop() - blacklistListView.getPaddingTop());
			}
			needReturnPosition = true;
		} catch (Exception e) {
			AppLog.error("BAR_ " + e.getMessage());
		}

	}

	/**
	 * Called at the end of onActivityCreated, after displayList, once slidingDrawer and the search
	 * button exist.
	 */
	private void setupDrawerListeners() {
		//****************  For sliding Drawer  ***********************************************************************************//
		slidingDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			// Dragging hides the search button, attention icon and FAB, and drawerBusy keeps the
			// scroll listener from showing the FAB mid-drag.
			@Override
			public void onScrollStarted() {
				if (searchButton != null) {
					searchButton.setVisibility(View.GONE);
				}
				if (attentionIcon != null) {
					attentionIcon.clearAnimation();
					attentionIcon.setVisibility(View.GONE);
				}
				if (addFab != null)
					addFab.hide();
				drawerBusy = true;

			}

			// Controls come back only when the drag ends with the drawer closed; if it ends open,
			// onDrawerOpened has already hidden them.
			@Override
			public void onScrollEnded() {
				if (!slidingDrawer.isOpened()) {
					if (searchButton != null) {						
						searchButton.setVisibility(View.VISIBLE);
					}
					drawerBusy = false;
					if(actionMode == null){
							AppActions.showFab(addFab);				
					}
				}

			}
		});


		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			// Returns early when the fragment is detached, because the steps below need its
			// resources and list view. Otherwise it refreshes the schedule text, pads the list
			// bottom by the drawer's height so rows can scroll clear of it, hides the search and
			// add controls and ends selection mode.
			@Override
			public void onDrawerOpened() {
				if (getActivity() == null)
					return;
				handleButton.setImageResource(R.drawable.closearrow32);
				updateScheduleText();
				slidingDrawer.setBackgroundColor(getResources().getColor(R.color.my_orange));
				int padding = slidingDrawer.getHeight();				
				
				getListView().setPadding(0, 0, 0, padding);
				if (searchButton != null) {
					searchButton.setVisibility(View.GONE);
				}
				if(attentionIcon != null){
					attentionIcon.clearAnimation();
					attentionIcon.setVisibility(View.GONE);
				}
				drawerBusy = true;
				if (addFab != null)
					addFab.hide();
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
				
			}
		});

		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			// The bottom padding becomes the handle's height, leaving room for the closed drawer's
			// handle under the last row; the search button then follows the row count.
			@Override
			public void onDrawerClosed() {
				getListView().setPadding(0, 0, 0, 0);
				
				handleButton.setImageResource(R.drawable.openarrow32);
				slidingDrawer.setBackgroundColor(Color.TRANSPARENT);
				int paddingBottom = handleButton.getHeight();
				
				
				getListView().setPadding(0, 0, 0, paddingBottom);
				searchButton.setVisibility(View.VISIBLE);

				// The helper gets the row count so it can set the search button's state for the
				// current list size.
				AppActions.updateSearchButton(searchButton, getListView().getCount());
				drawerBusy = false;
				if(actionMode == null){
					AppActions.showFab(addFab);
				}

			}
		});
	}

	/**
	 * Writes the common schedule into scheduleView. Times are stored as HHMM strings, so "2230"
	 * splits into hour 22 and minute 30. Start and end are shown in red, with "next day" added
	 * when the end is before the start, then the active days follow. When the common schedule is
	 * off, or start and end are equal, a single notice replaces everything.
	 */
	private void updateScheduleText() {
		
		// Equal start and end would be an empty window, so that case falls through to the
		// not-for-all-numbers text.
		if(prefs.getBoolean("commonsch", false) && (!prefs.getString("commonschFrom", "0000").equalsIgnoreCase(prefs.getString("commonschTill", "0000")))){
			scheduleView.setText(getResources().getString(R.string.general_schedule_for_all_numbers) + " " + getResources().getString(R.string.is_installed_from) + " ");
		// Integer division and remainder split the HHMM value; "%1$02d" pads to two digits, so
		// "0905" gives "09" and "05".
		String hourFrom = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(prefs.getString("commonschFrom", "0000")) / 100);
		String minFrom = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(prefs.getString("commonschFrom", "0000")) % 100);
		String hourTill = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(prefs.getString("commonschTill", "0000")) / 100);
		String minTill = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(prefs.getString("commonschTill", "0000")) % 100);
		scheduleFrom = hourFrom + ":" + minFrom;
		// In 12-hour mode 1–11 keep the padded hour with AM, 13–23 subtract 12 with PM, 12 becomes
		// 12 PM and 0 becomes 12 AM. Example: "09:05" stays "09:05 AM" and "22:30" becomes "10:30
		// PM".
		if (!DateFormat.is24HourFormat(getActivity())) { // time must be displayed in 12 hour format
			if ((Integer.parseInt(hourFrom) > 0)
					&& (Integer.parseInt(hourFrom) < 12)) {
				scheduleFrom = hourFrom + ":" + minFrom + " AM";
			} else if ((12 < Integer.parseInt(hourFrom))
					&& (Integer.parseInt(hourFrom) < 24)) {
				int xM12 = Integer.parseInt(hourFrom) - 12;
				scheduleFrom = String.valueOf(xM12) + ":" + minFrom
						+ " PM";
			} else if (Integer.parseInt(hourFrom) == 12) {
				scheduleFrom = "12" + ":" + minFrom + " PM";
			} else if (Integer.parseInt(hourFrom) == 0) {
				scheduleFrom = "12" + ":" + minFrom + " AM";
			}
		}
		SpannableString ss1 = new SpannableString(scheduleFrom);
		ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, scheduleFrom.length(), 0); // set color
		// A start not after the end is a same-day window. Example: from 2230 till 0600 compares
		// 2230 > 600, so the else branch adds the next-day label, giving "10:30 PM" till "06:00
		// AM" plus that label in 12-hour mode.
		if (Integer.parseInt(prefs.getString("commonschFrom", "0000")) <= Integer.parseInt(prefs.getString("commonschTill", "0000"))) {
			scheduleTill = hourTill + ":" + minTill;
			if (!DateFormat.is24HourFormat(getActivity())) { // time must be displayed in 12 hour format
				if ((Integer.parseInt(hourTill) > 0)
						&& (Integer.parseInt(hourTill) < 12)) {
					scheduleTill = hourTill + ":" + minTill + " AM ";
				} else if ((12 < Integer.parseInt(hourTill))
						&& (Integer.parseInt(hourTill) < 24)) {
					int xM12 = Integer.parseInt(hourTill) - 12;
					scheduleTill = String.valueOf(xM12) + ":"
							+ minTill + " PM ";
				} else if (Integer.parseInt(hourTill) == 12) {
					scheduleTill = "12" + ":" + minTill + " PM ";
				} else if (Integer.parseInt(hourTill) == 0) {
					scheduleTill = "12" + ":" + minTill + " AM ";
				}
			}
		} else {
			scheduleTill = hourTill + ":" + minTill + " " + getString(R.string.text_next_day);
			if (!DateFormat.is24HourFormat(getActivity())) { // time must be displayed in 12 hour format
				if ((Integer.parseInt(hourTill) > 0)
						&& (Integer.parseInt(hourTill) < 12)) {
					scheduleTill = hourTill + ":" + minTill + " AM "
							+ getString(R.string.text_next_day);
				} else if ((12 < Integer.parseInt(hourTill))
						&& (Integer.parseInt(hourTill) < 24)) {
					int xM12 = Integer.parseInt(hourTill) - 12;
					scheduleTill = String.valueOf(xM12) + ":"
							+ minTill + " PM "
							+ getString(R.string.text_next_day);
				} else if (Integer.parseInt(hourTill) == 12) {
					scheduleTill = "12" + ":" + minTill + " PM "
							+ getString(R.string.text_next_day);
				} else if (Integer.parseInt(hourTill) == 0) {
					scheduleTill = "12" + ":" + minTill + " AM "
							+ getString(R.string.text_next_day);
				}
			}
		}
		SpannableString ss2 = new SpannableString(scheduleTill);
		ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, scheduleTill.length(), 0); // set color
		
		scheduleView.append(ss1);
		scheduleView.append(" " + getResources().getString(R.string.text_till) + " ");
		scheduleView.append(ss2);
		
		// With byday on, each weekday label is listed; otherwise the schedule is described as
		// every day.
		if (prefs.getBoolean("byday", false)) {
			scheduleView.append("\n");
			scheduleView.append(getResources().getString(R.string.by_days)
					+ " ");

			String dayMo = getResources().getString(R.string.day_mo);
			String dayTu = getResources().getString(R.string.day_tu);
			String dayWe = getResources().getString(R.string.day_we);
			String dayTh = getResources().getString(R.string.day_th);
			String dayFr = getResources().getString(R.string.day_fr);
			String daySa = getResources().getString(R.string.day_sa);
			String daySu = getResources().getString(R.string.day_su);

			// Eight entries with Sunday at both ends let one loop show a Monday-first week from
			// index 1 to 7 or a Sunday-first week from 0 to 6.
			List<String> dayLabels = new ArrayList<String>();
			List<String> dayKeys = new ArrayList<String>();

			dayLabels.add(0, daySu);
			dayLabels.add(1, dayMo);
			dayLabels.add(2, dayTu);
			dayLabels.add(3, dayWe);
			dayLabels.add(4, dayTh);
			dayLabels.add(5, dayFr);
			dayLabels.add(6, daySa);
			dayLabels.add(7, daySu);

			dayKeys.add(0, "Su");
			dayKeys.add(1, "Mo");
			dayKeys.add(2, "Tu");
			dayKeys.add(3, "We");
			dayKeys.add(4, "Th");
			dayKeys.add(5, "Fr");
			dayKeys.add(6, "Sa");
			dayKeys.add(7, "Su");

			// Defaults give indexes 1..7, Monday first.
			int x = 1, y = dayKeys.size();
			int dayOfWeek = Calendar.getInstance(
					getResources().getConfiguration().locale).getFirstDayOfWeek();
			// With firstdayofweek_sw on, the stored setting decides and 1 means Sunday first;
			// otherwise the locale calendar decides, where Calendar.SUNDAY is 1.
			if (prefs.getBoolean("firstdayofweek_sw", false)) {
				if (prefs.getInt("firstdayofweek", 2) == 1) {
					x = 0;
					y = dayKeys.size() - 1;
				}
			} else {
				if (dayOfWeek == 1) {
					x = 0;
					y = dayKeys.size() - 1;
				}
			}

			// Each day is looked up under "sch_day_" plus its two-letter key, e.g. "sch_day_Mo";
			// set days are red, unset days gray and struck through.
			for (int i = x; i < y; i++) {

				if (prefs.getBoolean("sch_day_"
						+ dayKeys.get(i), false)) {
					// schedule text highlighting by days of week, for a checked day
					ss2 = new SpannableString(
							dayLabels.get(i));
					ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, (dayLabels.get(i).length()), 0); // set color

				} else {
					// for an unchecked day
					ss2 = new SpannableString(
							dayLabels.get(i));
					ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, (dayLabels.get(i).length()), 0); // set color
					ss2.setSpan(new StrikethroughSpan(), 0, (dayLabels.get(i).length()), 0);
				}
				scheduleView.append(ss2);
				scheduleView.append(" ");
			}

		} else {
			scheduleView.append("\n");
			scheduleView.append(getResources().getString(R.string.everyday));
		}
		}else{
			// Replaces any earlier text, since this branch never appends.
			scheduleView.setText(getResources().getString(R.string.general_schedule_not_for_all_numbers));
		}



	}

	/**
	 * Opening search shows the field and back button and hides the search button, FAB and
	 * attention icon; the back button in onActivityCreated reverses this.
	 */
	private void setupSearchButton() {
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchField.setVisibility(View.VISIBLE);
				searchBackButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.GONE);
				if (addFab != null) {
					addFab.hide();
				}

				if(attentionIcon != null){
					attentionIcon.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Informs that block-all is active; the dialog cannot be dismissed by tapping outside, only
	 * with its OK button.
	 */
	private void showBlockAllActive() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
		LayoutInflater localInflater = getActivity().getLayoutInflater();
		View dialogView = localInflater.inflate(R.layout.empty, null);
		dialogView.setBackgroundColor(getResources().getColor(R.color.white));
		builder.setView(dialogView);
		TextView textView = (TextView) dialogView.findViewById(R.id.textView1);
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.attention));
		textView.setText(getResources().getString(R.string.blocked_all_sms_and_calls));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));
		builder.setNegativeButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * From Honeycomb on the task runs on the thread pool, so it does not wait behind other
	 * AsyncTasks on the serial default executor.
	 */
	private void loadPhoneBook(){
		AppLog.info("getPhoneBook");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new ContactsLoadTask(getActivity(), contactCountView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ContactsLoadTask(getActivity(), contactCountView).execute();
		}
	}
	
	@Override
	public void onDone() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new WhitelistDialogTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new WhitelistDialogTask(getActivity()).execute();
		}
		restoreListPosition();
	}

	/**
	 * Reads phone book numbers on a worker thread into contactNumbers and contactNames, stores
	 * them as numberC_ keys, then on the UI thread works out which allowed numbers are absent from
	 * the phone book.
	 */
	class ContactsLoadTask extends AsyncTask<Void, Void, Void>{
		FragmentActivity activity;
		TextView contactsView;

		public ContactsLoadTask(FragmentActivity activity, TextView contactsView) {
			this.activity = activity;
			this.contactsView = contactsView;
		}

		@SuppressLint("InlinedApi")
		@Override
		protected Void doInBackground(Void... params) {
			AppLog.debug("DDF_ doInBackground");
			String[] projection = {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME};
			// The first pass reads every phone row with only id, number and display name.
			Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
			try{
				if (cursor != null) {
					cursor.moveToFirst();
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
							String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));					
							// The SIM country code is the default region for parsing numbers
							// written without a country prefix.
							String countryCodeValue = ((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
							PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
							PhoneNumberUtil.PhoneNumberFormat formattedFirst = null;
							Phonenumber.PhoneNumber parsedNumber = null;
							try {
								// Numbers with * or # and numbers already starting with + are not
								// parsed, so they keep their typed form apart from the stripping
								// below.
								if(!number.contains("*") && !number.contains("#") && !number.startsWith("+")){
									parsedNumber = phoneUtil.parse(number, countryCodeValue);
								}
							} catch (NumberParseException e) {
								System.err.println("NumberParseException was thrown: " + e.toString());
							}
							// Only numbers the library accepts as valid are rewritten in E.164
							// form; unparsed or invalid ones stay as typed.
							boolean isV = parsedNumber != null ? phoneUtil.isValidNumber(parsedNumber) : false;
							if (isV)
								formattedFirst = PhoneNumberUtil.PhoneNumberFormat.E164;
							if (formattedFirst != null) {
								number = phoneUtil.format(parsedNumber, formattedFirst);
							}
							synchronized (contactNumbers) {
								// Everything but digits, +, * and # is stripped before the
								// duplicate check, so "+7 (912) 345-67-89" is stored as
								// "+79123456789" once only. Blank numbers are skipped, and a name
								// is added only with its number so both lists stay aligned.
								if (!contactNumbers.contains(number.replaceAll("[^\\d+*#]", "")) && !number.trim().equalsIgnoreCase("")) {
									contactNumbers.add(String.valueOf(number).replaceAll("[^\\d+*#]", ""));
									contactNames.add(name);
								}
							}
							cursor.moveToNext();
						}
					}
				}
			} catch (Exception e){
				AppLog.error("Exception in Blacklist " + e.getMessage());
			}
			finally{
				try {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e){
					AppLog.error("Exception in Blacklist " + e.getMessage());
					if(mainPrefs.getBoolean("debugtofile", false))
						DebugFileLog.error("BlackList", "Exception in Blacklist " + e.getMessage());
				}
			}
			
			// The second pass reads the Contacts table but handles only its first row, then adds
			// that contact's phone rows through the same normalising and duplicate check.
			Cursor phones = null, c = null;
			try {
				c = activity.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
				if(c.moveToFirst()){
					String contactId = c.getString(c.getColumnIndex(Contacts._ID));
					// The selection is built from the contact id read from the cursor.
					phones = activity.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID +" = "+ contactId, null, null);
					while(phones.moveToNext()){
						String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						String name= phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));

						String countryCodeValue = ((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						PhoneNumberUtil.PhoneNumberFormat formattedFirst = null;
						Phonenumber.PhoneNumber parsedNumber = null;
						try {
							if(number.contains("*") || number.contains("#") || number.startsWith("+") == true){
								// numbers like *100# are not parsed
							} else {
								parsedNumber = phoneUtil.parse(number, countryCodeValue);
							}
						} catch (NumberParseException e) {
							System.err.println("NumberParseException was thrown: " + e.toString());
						}
						boolean isV = parsedNumber != null ? phoneUtil.isValidNumber(parsedNumber) : false;
						if (isV) {
							formattedFirst = PhoneNumberUtil.PhoneNumberFormat.E164;
						}

						if (formattedFirst != null) {
							number = phoneUtil.format(parsedNumber, formattedFirst);
						}
						synchronized (contactNumbers) {
							if (!contactNumbers.contains(number.replaceAll("[^\\d+*#]", "")) && !number.trim().equalsIgnoreCase("")) {
								contactNumbers.add(String.valueOf(number).replaceAll("[^\\d+*#]", ""));
								contactNames.add(name);
							}
						}
					}
				}
			} catch (Exception e) {
				AppLog.error("Exception in Blacklist " + e.getMessage());

			} finally{
				try {
					if (c != null && !c.isClosed()) {
						c.close();
					}
					if (phones != null && !phones.isClosed()) {
						phones.close();
					}
				} catch (Exception e){
					AppLog.error("Exception in Blacklist " + e.getMessage());
					if(mainPrefs.getBoolean("debugtofile", false))
						DebugFileLog.error("BlackList", "Exception in Blacklist " + e.getMessage());
				}
			}
			// Every collected number is written as numberC_<number> with the number as value;
			// displayList clears this store and then calls loadPhoneBook, so these keys are
			// written back after each clear.
			MultiprocessMyPref1.MultiprocessSharedMyPref1 localPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(activity);
			MultiprocessMyPref1.Editor editor = localPrefs.edit();
			try{
				int i = 0;
				for (i = 0; i < contactNumbers.size(); i++){
					String numberC = contactNumbers.get(i).toLowerCase(Locale.ENGLISH);
					editor.putString("numberC_" + contactNumbers.get(i).toLowerCase(Locale.ENGLISH), numberC);
				}
				editor.apply();
			}
			catch (Exception ex){
			}
			return null;
		}

		/**
		 * Example: allowed numbers [+111, +222] and contacts [+111] leave [+222]. With
		 * whiteinblack on and at least one number left, the title gets the exception note and
		 * hasExceptions becomes true; otherwise the plain title is set and the flag is false.
		 */
		@Override
		protected void onPostExecute(Void result) {
			exceptionNumbers.clear();
			// The comparison is exact text, so an allowed number matches a contact only if both
			// are stored in the same normalised form.
			exceptionNumbers.addAll(whitelistNumbers);
			synchronized (contactNumbers) {
				exceptionNumbers.removeAll(contactNumbers); // delete needless
			}
														// number
			if (contactsView != null) {
				if (prefs.getBoolean("whiteinblack", true)&& exceptionNumbers.size() > 0) {
					contactsView.setText(activity.getResources().getString(R.string.title_blockabsent) + " " + activity.getResources().getString(R.string.there_are_exception));
					hasExceptions = true;
				} else {
					contactsView.setText(activity.getResources().getString(R.string.title_blockabsent));
					hasExceptions = false;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			AppLog.debug("DDF_ onPreExecute");
			synchronized (contactNumbers) {
				contactNumbers.clear();
				contactNames.clear();
			}
		}
	}

	/**
	 * Builds an AddNumberDialog with the list data it needs off the main thread, shows it on
	 * completion and runs a small progress dialog meanwhile.
	 */
	class AddDialogTask extends AsyncTask<Void, Void, Void> {
		FragmentActivity activity;
		FragmentManager fragmentManager;
		AddNumberDialog dialogF;
		ProgressDialog progressDialog;

		public AddDialogTask(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppLog.debug("DDF_ doInBackground");
			try {
				// The dialog object and its arguments are built here; showing waits for
				// onPostExecute on the UI thread.
				fragmentManager = getFragmentManager();
				dialogF = AddNumberDialog.newInstance();
				dialogF.setCancelable(false);
				Bundle args = new Bundle();
				Map<String, ArrayList<String>> hashMapA = new HashMap<String, ArrayList<String>>();
				Map<String, ArrayList<String>> hashMapB = new HashMap<String, ArrayList<String>>();

				// A lists come from loadListA, AS lists from loadListAS, B lists are the rows from
				// displayList and C lists are the phone book from ContactsLoadTask.
				hashMapA = AppActions.loadListA(getActivity().getApplicationContext());
				hashMapB = AppActions.loadListAS(getActivity().getApplicationContext());
				args.putStringArrayList("numberListA", hashMapA.get("numberListA"));
				args.putStringArrayList("nameListA", hashMapA.get("nameListA"));
				args.putStringArrayList("numberListB", listNumbers);
				args.putStringArrayList("nameListB", listNames);
				args.putStringArrayList("typeListB", listTypes);
				args.putStringArrayList("numberListAS", hashMapB.get("numberListAS"));
				args.putStringArrayList("nameListAS", hashMapB.get("nameListAS"));
				args.putStringArrayList("numberListC", contactNumbers);
				args.putStringArrayList("nameListC", contactNames);
				dialogF.setArguments(args);
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e){
				AppLog.error(e.getMessage());
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			AppLog.debug("DDF_ onPostExecute");
			try {
				dialogF.show(fragmentManager, "DFragmentAdd");		
			} catch (Exception e) {
				AppLog.error(e.getMessage());
			}
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e){
				AppLog.error(e.getMessage());
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			AppLog.debug("DDF_ onPreExecute");
			mainPrefs.edit().putBoolean("addbtn_clicked", true).apply();
			try {
				progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
				try {
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				} catch (Exception e){
					AppLog.error(e.getMessage());
				}
				progressDialog.show();
			} catch (Exception e){
				AppLog.error(e.getMessage());
			}
		}
	}

	/**
	 * Deletes the checked rows from the database on a worker thread; the list is reloaded through
	 * the refresh that follows when the selection mode ends.
	 */
	class DeleteBlacklistTask extends AsyncTask<Void, Void, Void>{
		FragmentActivity mActivity;
		SparseBooleanArray mSparseBooleanArray;
		ListDatabase dbHelper;
		ProgressDialog progressDialog;
		ListView listView;

		public DeleteBlacklistTask(FragmentActivity activity,
				SparseBooleanArray mSparseBooleanArray, ListView listView) {
			this.mActivity = activity;
			this.mSparseBooleanArray = mSparseBooleanArray;
			this.listView = listView;
			progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			AppLog.debug("DDF_ doInBackground");
			try {
				// The array maps list positions to checked state and may hold positions that were
				// unchecked again, so only true values are used. Example: positions 2 and 5
				// checked are deleted in the order 5, then 2, each via the id of its entry.
				for (int i = mSparseBooleanArray.size() - 1; i >= 0; i--) {

					if (mSparseBooleanArray.valueAt(i)) { // checked positions one by one
						// The entry id is a string holding the database key, so it is parsed to
						// int before deleteEntry.
						int id = Integer.parseInt(blacklistEntries.get(mSparseBooleanArray.keyAt(i)).getId()); // get id from array
						dbHelper.deleteEntry(id); // delete entry by ID
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLog.debug("DDF_ onPostExecute");
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (actionMode != null)
					actionMode.finish();
				if(dbHelper != null){
					dbHelper.close();
				}			

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			AppLog.debug("DDF_ onPreExecute");
			try {
				dbHelper = new ListDatabase(mActivity);
				dbHelper.open();
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.show();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the allow-list dialog with the same list arguments as AddDialogTask and shows it when
	 * done.
	 */
	public class WhitelistDialogTask extends AsyncTask<Void, Void, Void> {
		FragmentActivity activity;
		WhitelistFragment dialogD;
		FragmentManager fragmentManager;
		ProgressDialog progressDialog;

		public WhitelistDialogTask(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppLog.debug("DDF_ doInBackground");
			try {
				fragmentManager = getFragmentManager();
				dialogD = WhitelistFragment.newInstance();
				dialogD.setCancelable(false);
				Bundle args = new Bundle();
				Map<String, ArrayList<String>> hashMapA = new HashMap<String, ArrayList<String>>();
				Map<String, ArrayList<String>> hashMapB = new HashMap<String, ArrayList<String>>();

				hashMapA = AppActions.loadListA(getActivity().getApplicationContext());
				hashMapB = AppActions.loadListAS(getActivity().getApplicationContext());
				args.putStringArrayList("numberListA", hashMapA.get("numberListA"));
				args.putStringArrayList("nameListA", hashMapA.get("nameListA"));
				args.putStringArrayList("numberListB", listNumbers);
				args.putStringArrayList("nameListB", listNames);
				args.putStringArrayList("typeListB", listTypes);
				args.putStringArrayList("numberListAS", hashMapB.get("numberListAS"));
				args.putStringArrayList("nameListAS", hashMapB.get("nameListAS"));
				args.putStringArrayList("numberListC", contactNumbers);
				args.putStringArrayList("nameListC", contactNames);
				dialogD.setArguments(args);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLog.debug("DDF_ onPostExecute");
			try {
				dialogD.show(fragmentManager, "DFragmentWl");
			} catch (Exception e) {
			}
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e){
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			AppLog.debug("DDF_ onPreExecute");
			try {
				progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.show();
			} catch (Exception e){

			}

		}
	}

	/**
	 * Closes the drawer first, then starts AddDialogTask only while the addbtn_clicked guard is
	 * clear; the task itself sets the guard.
	 */
	private void showAddDialog() {
		if(slidingDrawer != null)
			slidingDrawer.close();
		// define onClick button to
		// add dialog
		if(!mainPrefs.getBoolean("addbtn_clicked", false)){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				addTask = (AddDialogTask) new AddDialogTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				addTask = (AddDialogTask) new AddDialogTask(getActivity()).execute();
			}
		}
	}

	/**
	 * Saves the scroll position, then opens the per-number menu dialog configured through its
	 * static setters with the selected number, list type "b", the prefix and the allow-list
	 * numbers under that prefix.
	 */
	private void showContextMenu() {
		if(slidingDrawer != null)
			slidingDrawer.close();
		saveListPosition();
		try {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			ContactMenuDialog dialogC = ContactMenuDialog.newInstance();
			ContactMenuDialog.setNumber(selectedNumber);
			ContactMenuDialog.setListType("b");
			ContactMenuDialog.setOrigin(selectedPrefix);

			ArrayList<String> numberListC = new ArrayList<String>(); // whitelist numbers that start with the selected prefix
			for(int i = 0; i < whitelistNumbers.size(); i++){
				if (whitelistNumbers.get(i).startsWith(selectedPrefix)){
					numberListC.add(whitelistNumbers.get(i));
				}
			}
			ContactMenuDialog.setExceptionList(numberListC);
			dialogC.setCancelable(false);
			// Makes this fragment the dialog's target fragment with that request code.
			dialogC.setTargetFragment(BlacklistFragment.this, 765);
			dialogC.show(fragmentManager, "DFragmentCntxMenu");

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs only once per save because the flag is cleared first.
	 */
	private void restoreListPosition(){
		AppLog.debug("BAR_ needReturnPosition=" + needReturnPosition);
		if (needReturnPosition) {
			try {
				needReturnPosition = false;
				if (getListView() != null) {
					// Posting runs the selection after the list has laid out its new adapter, when
					// setSelectionFromTop can place the saved row at its saved offset.
					getListView().post(new Runnable() {

						@Override
						public void run() {
							try {
							if (getListView() != null) {
									getListView().setSelectionFromTop(savedFirstPosition, savedTopOffset);
							}
							} catch (Exception e){
								e.printStackTrace();
								AppLog.error(e.getMessage());
							}
						}
						});
				}
			} catch (Exception e) {
				AppLog.error("BAR_ " + e.getMessage());
			}
		}
	}

	// Reloads the blacklist from the database and refreshes the cached number preferences
	public void displayList() {
		AppLog.info("It Started displayList");
		if(mainPrefs.getBoolean("debugtofile", false))
			DebugFileLog.info("BlackList", "It Started displayList");
		// Reset here and set again near the end when the list comes out empty.
		prefEditor.putBoolean("emptyblacklist", false).apply();
		blacklistNames.clear();
		blacklistNumbers.clear();
		blacklistIds.clear();
		blacklistStartsWith.clear();
		startsWithIndexes.clear();
		blacklistModes.clear();
		whitelistNumbers.clear();
		whitelistIds.clear();
		whitelistStartsWith.clear();
		whitelistModes.clear();
		blacklistCache.clear();
		blacklistAdapter.clear();
		blacklistFlags.clear();
		blacklistSchFrom.clear();
		blacklistSchTill.clear();
		blacklistAutoCheck.clear();
		blacklistAutoCall.clear();
		blacklistAutoSms.clear();
		listTypes.clear();
		listNumbers.clear();
		listNames.clear();
		// Parallel to the blacklist lists: "true" when the row's autoCheck code is one of three
		// values, else "false"; passed into each WhitelistEntry.
		ArrayList<String> autoCheckState = new ArrayList<String>();
		int i = 0;
		try{
			// Opened here and closed at the end of this method.
			dbHelper = new ListDatabase(getActivity());
			dbHelper.open();
		}catch (Exception e){
			e.printStackTrace();
		}
		Cursor cursor = null;
		try{
			cursor = dbHelper.getAllEntries();
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {				
				while (!cursor.isAfterLast()) {
					// Column "d" supplies the row id that DeleteBlacklistTask later parses to
					// delete the row.
					String keyId = cursor.getString(cursor.getColumnIndex("d"));
					String number = cursor.getString(cursor.getColumnIndex("number"));
					String name = cursor.getString(cursor.getColumnIndex("title_name"));
					String startsWith = cursor.getString(cursor.getColumnIndex("startsWith"));
					String mode = cursor.getString(cursor.getColumnIndex("mode"));
					String type = cursor.getString(cursor.getColumnIndex("typeList"));
					String flag = cursor.getString(cursor.getColumnIndex("false")); // from column false
					String schFrom = cursor.getString(cursor.getColumnIndex("schFrom"));
					String schTill = cursor.getString(cursor.getColumnIndex("schTill"));
					String autCheck = cursor.getString(cursor.getColumnIndex("autoCheck"));
					String autCall = cursor.getString(cursor.getColumnIndex("autoCall"));
					String autSms = cursor.getString(cursor.getColumnIndex("autoSMS"));
					// Rows of type "b" go into the block lists and rows of type "w" into the allow
					// lists; a row of another type only reaches the combined lists below.
					if(type.equalsIgnoreCase("b")){ 						
						blacklistNumbers.add(number);
						blacklistNames.add(name);
						blacklistStartsWith.add(startsWith);
						blacklistModes.add(mode);
						blacklistIds.add(keyId);
						blacklistFlags.add(flag);
						blacklistSchFrom.add(schFrom);
						blacklistSchTill.add(schTill);
						// Codes "01", "02" and "03" count as enabled; any other value, including
						// empty, counts as disabled.
						if(autCheck.equalsIgnoreCase("01") || autCheck.equalsIgnoreCase("02") || autCheck.equalsIgnoreCase("03")){
							autoCheckState.add("true");
						}else{
							autoCheckState.add("false");
						}
						blacklistAutoCheck.add(autCheck);
						// An empty autoCall or autoSMS value is stored as a single space, so the
						// matching field in the joined string below is never empty.
						if(autCall.equalsIgnoreCase("")){
							blacklistAutoCall.add(" ");
						}else{
							blacklistAutoCall.add(autCall);
						}
						if(autSms.equalsIgnoreCase("")){
							blacklistAutoSms.add(" ");
						}else{
							blacklistAutoSms.add(autSms);
						}
					}
					if(type.equalsIgnoreCase("w")){
						whitelistNumbers.add(number);
						whitelistStartsWith.add(startsWith);
						whitelistModes.add(mode);
						whitelistIds.add(keyId);	
					}
					// The combined lists collect rows of every type for the add and whitelist
					// dialogs. They are cleared at the start of this method, so each call to
					// displayList rebuilds them.
					listTypes.add(type);
					listNumbers.add(number);
					listNames.add(name);
					cursor.moveToNext();
				}
			}

		} catch (Exception e){
					AppLog.error("DDS Exception in Blacklist " + e.getMessage());
					if(mainPrefs.getBoolean("debugtofile", false))
						DebugFileLog.error("BlackList","Exception in Blacklist " + e.getMessage());
		} finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e){
				AppLog.error("DDS Exception in Blacklist " + e.getMessage());
			}
		}

			// The shared store is wiped synchronously with commit before rewriting, so keys of
			// rows deleted since the last call do not linger.
			myPrefManager = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
			myPrefEditor = myPrefManager.edit();
			myPrefEditor.clear();
			myPrefEditor.commit();
			for (i = 0; i < blacklistNumbers.size(); i++){
				// Key number_<lowercased number> holds eight fields joined by "|||" in the order
				// startsWith, mode, flag, schFrom, schTill, autoCheck, autoCall, autoSms; the
				// startsWith field is lowercased.
				String data = blacklistStartsWith.get(i).toLowerCase(Locale.ENGLISH) + "|||" + blacklistModes.get(i) + "|||" + blacklistFlags.get(i) + "|||" + blacklistSchFrom.get(i) + "|||" + blacklistSchTill.get(i) + "|||" + 
			blacklistAutoCheck.get(i) + "|||" + blacklistAutoCall.get(i) + "|||" + blacklistAutoSms.get(i);
				myPrefEditor.putString("number_" + blacklistNumbers.get(i).toLowerCase(Locale.ENGLISH), data);
				myPrefEditor.apply();
			}

			// Allow-list rows are stored as wnumber_<lowercased number> with their lowercased
			// startsWith value.
			for (i = 0; i < whitelistNumbers.size(); i++) {
				String numberW = whitelistStartsWith.get(i).toLowerCase(Locale.ENGLISH);
				myPrefEditor.putString("wnumber_" + whitelistNumbers.get(i).toLowerCase(Locale.ENGLISH), numberW);
				myPrefEditor.apply();
			}
		// Rows whose startsWith value differs from this fixed marker are prefix rules and get the
		// starts-with label below.
		for(i = 0; i < blacklistStartsWith.size(); i++){
			if (!blacklistStartsWith.get(i).equalsIgnoreCase("()$%^&"))
				startsWithIndexes.add(i);
		}

		String startsWithText = getActivity().getResources().getString(R.string.num_starts_with);
		String[] array = new String[blacklistNumbers.size()];
		String[] arrayNames = new String[blacklistNames.size()];
		// Prefix rows show the label plus the number and name; with whiteinblack on, a prefix that
		// starts any allowed number shows the exception text instead of its number. Other rows
		// show number and name unchanged.
		for (i = 0; i < blacklistNumbers.size(); i++) {
			if(startsWithIndexes.contains(i)){
				array[i] = startsWithText + " " + blacklistNumbers.get(i);
				arrayNames[i] = startsWithText + " " + blacklistNames.get(i);
				if(prefs.getBoolean("whiteinblack", true)){
					for(int k = 0; k < whitelistNumbers.size(); k++){
						if (whitelistNumbers.get(k).startsWith(blacklistNumbers.get(i))) {
												array[i] = getResources().getString(R.string.there_are_exception);
						}
					}
				}
			}else{
				array[i] = blacklistNumbers.get(i);
				arrayNames[i] = blacklistNames.get(i);
			}
		}
		// Each entry takes its display text from the arrays and its other fields from the same
		// index of the parallel lists.
		for (i = 0; i < array.length; i++) {
			WhitelistEntry lf = new WhitelistEntry(arrayNames[i], array[i], blacklistModes.get(i), blacklistIds.get(i), blacklistFlags.get(i), blacklistSchFrom.get(i), blacklistSchTill.get(i), blacklistStartsWith.get(i), autoCheckState.get(i));
			blacklistEntries.add(lf);
		}

		// sorting blacklist
		if (prefs.getString("sorting_blacklist", "none")
				.equalsIgnoreCase("ascending")) {

			// With "ascending" chosen, entries are sorted by name ignoring case; otherwise they
			// stay in database order.
			Collections.sort(blacklistEntries, new Comparator<Object>() {
				public int compare(Object param1, Object param2) {
					WhitelistEntry e1 = (WhitelistEntry) param1;
					WhitelistEntry e2 = (WhitelistEntry) param2;
					return e1.getName().compareToIgnoreCase(e2.getName());
				}
			});
		}

		blacklistCache.addAll(blacklistEntries);
		// set custom adapter for my ListView
		blacklistAdapter = new BlockListAdapter(
				getActivity(),
				R.layout.blacklist_row,
				blacklistEntries);
		// A new adapter is set each time, so list position and checked state start fresh until
		// restoreListPosition runs.
		getListView().setAdapter(blacklistAdapter);
		blacklistAdapter.notifyDataSetChanged();
		prefEditor.putBoolean("nothingblocked", false).apply();
		if(actionMode == null){			
				AppActions.showFab(addFab);
		}
		// disable view and set toast if blockall or unblockall enabled
		if (prefs.getBoolean("blockall", false) || prefs.getBoolean("unblockall", false)) {
			if (prefs.getBoolean("blockall", false)) {
				AppActions.applyBlockAll("blacklist", getActivity(), getView(), getListView(), slidingDrawer, searchField, searchBackButton, searchButton, searchContainer, addFab);
			}
			if (prefs.getBoolean("unblockall", false)) {
				AppActions.applyUnblockAll("blacklist", getActivity(), getView(), getListView(), slidingDrawer, searchField, searchBackButton, searchButton, searchContainer, addFab);
			}
		} else {
			// With neither block-all mode on and no rows, the empty flag is stored and the
			// empty-list hint replaces the list.
			if (getListView().getCount() == 0){
				prefEditor.putBoolean("emptyblacklist", true).apply();
				AppActions.showEmptyListHint("blacklist", getActivity(), getView(), getListView(), addFab, searchField, searchBackButton, searchButton);
			}
		}
		if(dbHelper != null ){
			try{
				dbHelper.close();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// The phone book load must come after the store was cleared above, since it writes the
		// numberC_ keys back.
		loadPhoneBook();
		restoreListPosition();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

				// These must exist before displayList, which starts by clearing each of them.
				blacklistNames = new ArrayList<String>();
				blacklistNumbers = new ArrayList<String>();
				blacklistIds = new ArrayList<String>();
				blacklistStartsWith = new ArrayList<String>();
				startsWithIndexes = new ArrayList<Integer>();
				blacklistModes = new ArrayList<String>();
				whitelistNumbers = new ArrayList<String>();
				whitelistIds = new ArrayList<String>();
				whitelistStartsWith = new ArrayList<String>();
				whitelistModes = new ArrayList<String>();
				blacklistFlags = new ArrayList<String>();
				blacklistSchFrom = new ArrayList<String>();
				blacklistSchTill = new ArrayList<String>();
				blacklistAutoCheck = new ArrayList<String>();
				blacklistAutoCall = new ArrayList<String>();
				blacklistAutoSms = new ArrayList<String>();
				
				float scale = getResources().getDisplayMetrics().density;
				blacklistListView = this.getListView();
				// When the last row is visible and the list is longer than the screen, the FAB
				// hides. Example: first 12, visible 8, total 20 gives 20 == 20, so it hides; first
				// 0, visible 5, total 5 changes nothing. Otherwise it shows unless the drawer is
				// busy or selection mode is open.
				blacklistListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView listView, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
											 int totalItemCount) {
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// the last item is visible
							if (addFab != null){
								if(totalItemCount > visibleItemCount){
									addFab.hide();
								}
							}

						} else {
							if(!drawerBusy && actionMode == null){
								AppActions.showFab(addFab);
							}
					}
				}});
				// This adapter is replaced by the one displayList creates a few steps later.
				blacklistAdapter = new BlockListAdapter(
						getActivity(),
						R.layout.blacklist_row,
						blacklistEntries);
				
				blacklistListView.setAdapter(blacklistAdapter);
				blacklistListView.setFastScrollEnabled(true);
				// Modal multiple choice makes a long press open the action bar handled by
				// multiChoiceListener.
				blacklistListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				blacklistListView.setMultiChoiceModeListener(multiChoiceListener);
				// Search controls are created in code at 45 dp, e.g. 67 px at density 1.5, and
				// anchored to the bottom left of searchContainer.
				searchButton = new ImageButton(getActivity());
				RelativeLayout.LayoutParams rltOptions = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rltOptions.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rltOptions.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rltOptions.height = (int) (45 * scale);
				rltOptions.width = (int) (45 * scale);
				searchButton.setLayoutParams(rltOptions);
				searchContainer.addView(searchButton);
				if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
				searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_btn_shape));
				} else {
					searchButton.setBackground(getResources().getDrawable(R.drawable.search_btn_shape));
				}
				// Ids are set so RIGHT_OF rules can point at these views.
				searchButton.setId(R.id.searchBtn);
				searchBackButton = new ImageButton(getActivity());
				searchField = new SearchEditText(getActivity());
				searchField.setSingleLine();
				searchField.setLines(1);
				searchField.setMaxLines(1);
				searchField.setHorizontallyScrolling(true);
				searchField.setEllipsize(TextUtils.TruncateAt.END);
				rltOptions = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rltOptions.height = (int) (45 * scale);
				rltOptions.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rltOptions.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				searchBackButton.setLayoutParams(rltOptions);
				searchContainer.addView(searchBackButton);
				searchBackButton.setId(R.id.searchBack);
				searchBackButton.setBackgroundColor(getResources().getColor(R.color.my_orange));
				searchBackButton.setImageResource(R.drawable.ic_arrowback32);
				if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
					searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtext_shape));
				} else {
					searchField.setBackground(getResources().getDrawable(R.drawable.searchtext_shape));
				}
				searchField.setHint(R.string.search_dfragment7);
				searchField.addTextChangedListener(searchWatcher);
				searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0,
						0, 0);
				rltOptions = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rltOptions.height = (int) (45 * scale);
				rltOptions.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// The field fills the width to the right of the back button, which shares the
				// search button's bottom-left spot.
				rltOptions.addRule(RelativeLayout.RIGHT_OF, searchBackButton.getId());
				searchField.setLayoutParams(rltOptions);
				searchContainer.addView(searchField);
				searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big));
				searchBackButton.setVisibility(View.GONE);
				searchField.setVisibility(View.GONE);
				// Closing search clears the text, which resets the adapter filter through
				// searchWatcher, and hides the keyboard.
				searchBackButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						searchBackButton.setVisibility(View.GONE);
						searchField.setVisibility(View.GONE);
						searchButton.setVisibility(View.VISIBLE);
						searchField.setText("");
						searchField.clearFocus();
						if(actionMode == null)
							AppActions.showFab(addFab);
						AppActions.hideKeyboard(getActivity());
						}
				});
try { // attention icon
	// The icon appears only on Android 4.4 and later, when blocksmskitkat is off and showatt is
	// on, next to the search button.
	if (!prefs.getBoolean("blocksmskitkat", false)
			&& Build.VERSION.SDK_INT >= 19) {
		if(mainPrefs.getBoolean("showatt", true)){
			attentionIcon = new ImageView(getActivity().getApplicationContext());
			RelativeLayout.LayoutParams attImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			attImage.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (searchButton == null)
				attImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			else
				attImage.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
			attImage.height = (int) (45 * scale);
			attImage.width = (int) (45 * scale);				
			attentionIcon.setBackground(getResources().getDrawable(R.drawable.ic_attention));
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setStartOffset(400);
			anim.setDuration(1000);
			// A repeat count of 1 plays the fade-in twice.
			anim.setRepeatCount(1);
			attentionIcon.startAnimation(anim);
			attentionIcon.setLayoutParams(attImage);
			searchContainer.addView(attentionIcon);
			attentionIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping removes the icon from the layout and shows the SMS notice.
					attentionIcon.clearAnimation();
					attentionIcon.setVisibility(View.GONE);
					searchContainer.removeView(attentionIcon);
					AppActions.showSmsAttention(getActivity(), true);
				}
			});
		}
	}
} catch (Exception e){
	AppLog.error(e.getMessage());
}
				setupSearchButton();
				displayList();
				setupDrawerListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		sdkVersion = Build.VERSION.SDK_INT;
		// The layout is inflated through a themed copy of the inflater so its views take the
		// bl2holo style.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.bl2holo);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		// Inflate the layout for this fragment
		View view = localInflater.inflate(R.layout.blacklist_layout, container, false);
		prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity().getApplicationContext());
		prefEditor = prefs.edit();
		myPrefManager = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
		myPrefEditor = myPrefManager.edit();
		mainPrefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

		// Only constructed here; displayList opens and closes it.
		dbHelper = new ListDatabase(getActivity());

		searchContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout1);

		TextView emptyList = (TextView) view.findViewById(R.id.summary);
		emptyList.setTextColor(getActivity().getResources().getColor(R.color.my_beige));

		emptyList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		
		contactCountView = (TextView) view.findViewById(R.id.nocontact_item);
		
		slidingDrawer = (WrappingSlidingDrawer) view.findViewById(R.id.slidingDrawer1);

		handleButton = (ImageButton) view.findViewById(R.id.handle);
		scheduleView = (TextView) view.findViewById(R.id.btnSch);
		float scale = getResources().getDisplayMetrics().density;
		

		// Checked when either hidden-number setting is on; changing it sets both the call and the
		// SMS setting together.
		CheckBox switcHdNo = (CheckBox) view.findViewById(R.id.hiddennumbers);

			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
				// Below Jelly Bean the text is pushed right by 20 dp, rounded down after adding
				// 0.5; at density 1.5 that is 30 px.
				switcHdNo.setPadding(switcHdNo.getPaddingLeft()
						+ (int) (20.0f * scale + 0.5f),
						switcHdNo.getPaddingTop(),
						switcHdNo.getPaddingRight(),
						switcHdNo.getPaddingBottom());
			}

			if (prefs.getBoolean("blockunknownnumber", false)
					|| prefs.getBoolean("blockunknownnumber_sms", false))
				switcHdNo.setChecked(true);
			else
				switcHdNo.setChecked(false);
			switcHdNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button,
						boolean isChecked) {

					if (button.isChecked()) {

						prefEditor.putBoolean("blockunknownnumber", true);
						prefEditor.putBoolean("blockunknownnumber_sms", true);
						prefEditor.apply();

					} else {

						prefEditor.putBoolean("blockunknownnumber", false);
						prefEditor.putBoolean("blockunknownnumber_sms", false);
						prefEditor.apply();

					}

					try {
						((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
					} catch (Exception e) {
						AppLog.error("Catch" + e.getCause());
					}
				}
			});
		// === end of hidden numbers ===
		
		CheckBox callSwitchB = (CheckBox) view.findViewById(R.id.blockforcalls);

		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
			callSwitchB.setPadding(callSwitchB.getPaddingLeft()
					+ (int) (20.0f * scale + 0.5f),
					callSwitchB.getPaddingTop(),
					callSwitchB.getPaddingRight(),
					callSwitchB.getPaddingBottom());
		}

		if (prefs.getBoolean("blockforcalls", true))
			callSwitchB.setChecked(true);
		else
			callSwitchB.setChecked(false);

		// Each change stores blockforcalls, shows a toast, restarts SCPService with stop then
		// start, and asks the activity to refresh.
		callSwitchB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {

				if (button.isChecked()) {
					prefEditor
							.putBoolean("blockforcalls", true)
							.apply();

					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_call_block_is_enabled), Toast.LENGTH_LONG).show();
				} else {
					prefEditor
							.putBoolean("blockforcalls", false)
							.apply();

					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_call_block_is_disabled), Toast.LENGTH_LONG).show();
				}

				// restart the service so it picks up the new settings
				Intent intent = new Intent(getActivity(), SCPService.class);
				try{
					getActivity().stopService(intent);
					getActivity().startService(intent);
				} catch (Exception e){
					AppLog.error(e.getMessage());
				}
				try {
					((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
				} catch (Exception e) {
					AppLog.error("Catch: " + e.getMessage());
				}

			}
		});
		
		
		
		
		// Three cases follow: before Android 4.4 the switch simply stores blockforsms; on 4.4 and
		// later with blocksmskitkat off it is forced off; otherwise it depends on whether this app
		// is the default SMS app.
		CheckBox smsSwitchB = (CheckBox) view.findViewById(R.id.blockforsms);
		if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
			smsSwitchB.setPadding(smsSwitchB.getPaddingLeft()
					+ (int) (20.0f * scale + 0.5f),
					smsSwitchB.getPaddingTop(),
					smsSwitchB.getPaddingRight(),
					smsSwitchB.getPaddingBottom());
		}
		
		// Below KitKat the switch state mirrors blockforsms and each change restarts SCPService.
		if(sdkVersion < Build.VERSION_CODES.KITKAT){
			if (prefs.getBoolean("blockforsms", true))
				smsSwitchB.setChecked(true);
			else
				smsSwitchB.setChecked(false);
			smsSwitchB
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							if (button.isChecked()) {

								prefEditor.putBoolean("blockforsms", true).apply();

							} else {

								prefEditor.putBoolean("blockforsms", false).apply();

							}

							Intent intent = new Intent(getActivity(),
									SCPService.class);
							try{
								getActivity().stopService(intent);
								getActivity().startService(intent);
							} catch (Exception e){
								AppLog.error(e.getMessage());
							}
							try {
								((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
							} catch (Exception e) {
								AppLog.error("Catch was " + "by click in BlackList"
										+ e.getMessage());
							}
						}
					});
		} else { // if sdk >= 19
			// The switch is grayed out, any attempt to check it is undone at once, a click shows
			// the notice, and blockforsms is forced to false.
			if(!prefs.getBoolean("blocksmskitkat", false)){
				smsSwitchB.setTextColor(getActivity().getResources().getColor(R.color.my_gray));
				smsSwitchB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						if (button.isChecked()) {
							button.setChecked(false);
						}
					}
				});
				smsSwitchB.setChecked(false);
				smsSwitchB.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						AppActions.showKitkatSmsNotice(getActivity());				
					}
				});
				prefs.edit().putBoolean("blockforsms", false).apply();
			} else {
				try{
					// If this app is not the default SMS app, the switch shows off and blockforsms
					// is stored as false regardless of the saved value.
					if (!AppActions.isDefaultSmsApp(getActivity().getApplicationContext())){
						smsSwitchB.setChecked(false);
						prefs.edit().putBoolean("blockforsms", false).apply();
					} else {
						if (prefs.getBoolean("blockforsms", true))
							smsSwitchB.setChecked(true);
						else
							smsSwitchB.setChecked(false);
					}
				} catch (Exception e){
				}
				// When the app is not the default SMS app a change first opens the system prompt
				// to make it default; in both branches the new state is stored, then the service
				// restarts and the activity refreshes.
				smsSwitchB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {

						try{
							if (!AppActions.isDefaultSmsApp(getActivity().getApplicationContext())){
								// ask the user to make this app the default SMS app
								Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getActivity().getApplicationContext().getPackageName());
								startActivity(intent);
								if (button.isChecked()) {
									prefEditor.putBoolean("blockforsms", true).apply();
								} else {
									prefEditor.putBoolean("blockforsms", false).apply();
								}
							} else {
								if (button.isChecked()) {
									prefEditor.putBoolean("blockforsms", true).apply();
								} else {
									prefEditor.putBoolean("blockforsms", false).apply();
								}
							}
						} catch (Exception ignored){
						}
						Intent intent = new Intent(getActivity(), SCPService.class);
						try{
							getActivity().stopService(intent);
							getActivity().startService(intent);
						} catch (Exception ignored){
						}
						try {
							((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
						} catch (Exception e) {
							AppLog.error("Catch was " + "by click in BlackList"
									+ e.getMessage());
						}
					}
				});
			}
		}
		
		


		// Opens the allow-list dialog; enabled and black while whiteinblack is on, disabled and
		// gray otherwise.
		final Button WhiteListButton = (Button) view.findViewById(R.id.winb);

		CheckBox switchWL = (CheckBox) view.findViewById(R.id.swWl);
		if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN){
			switchWL.setPadding(switchWL.getPaddingLeft()
					+ (int) (20.0f * scale + 0.5f),
					switchWL.getPaddingTop(),
					switchWL.getPaddingRight(),
					switchWL.getPaddingBottom());
		}

		if (prefs.getBoolean("whiteinblack", true)) {
			switchWL.setChecked(true);
			WhiteListButton.setTextColor(Color.BLACK);
			WhiteListButton.setEnabled(true);
		} else {
			switchWL.setChecked(false);
			WhiteListButton.setTextColor(Color.GRAY);
			WhiteListButton.setEnabled(false);
		}

		// Changing this rebuilds the list, since exception labels on prefix rows depend on
		// whiteinblack; the FAB is hidden again if the drawer is open, because displayList may
		// have shown it.
		switchWL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button,
					boolean isChecked) {
				if (button.isChecked()) {
					prefEditor.putBoolean("whiteinblack", true).apply();
					WhiteListButton.setEnabled(true);
				} else {
					prefEditor.putBoolean("whiteinblack", false).apply();
					WhiteListButton.setEnabled(false);
				}
				displayList();
				if(prefs.getBoolean("whiteinblack", true))
					WhiteListButton.setTextColor(Color.BLACK);
				else
					WhiteListButton.setTextColor(Color.GRAY);
				if(slidingDrawer.isOpened() && addFab != null)
						addFab.hide();
			}
		});
		// Closes the drawer before the dialog task starts.
		WhiteListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(slidingDrawer != null)
					slidingDrawer.close();
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new WhitelistDialogTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new WhitelistDialogTask(getActivity()).execute();
				}
			}
		});

		// ===== Schedule dialog ====
		scheduleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppActions.showCommonScheduleDialog(getActivity());
			}
		});
		

		Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
		
		// Hidden at first; displayList shows it when no selection mode is open.
		addFab = (FloatingActionButton) view.findViewById(R.id.fab_add);
		if(addFab != null)
			addFab.hide();
				
		// While block-all or unblock-all is on, the tap only shows the matching notice; otherwise
		// it opens the add dialog.
		addFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(actionMode != null)
					actionMode.finish();

				if ((prefs.getBoolean("unblockall", false))|| prefs.getBoolean("blockall", false)) {
					if (prefs.getBoolean("blockall", false))
						showBlockAllActive();
					if (prefs.getBoolean("unblockall", false)){
						AppActions.showUnblockAllActive(getActivity());
					}
				} else {
					showAddDialog();
				}
			}
		});
		//***********************************   Fab add  end  *********************************************************//
		
		Button blockButton = (Button) view.findViewById(R.id.blockall_button);
		// If a block-all mode is already on, only unblock-all gets a notice, and a repeated
		// block-all does nothing; otherwise block-all is applied to the screen.
		blockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(actionMode != null)
					actionMode.finish();
				if(slidingDrawer != null)
					slidingDrawer.close();

				// disable view and set toast if unblockall enabled
				if ((prefs.getBoolean("blockall", false))|| prefs.getBoolean("unblockall", false)) {
					if (!prefs.getBoolean("blockall", false))
						AppActions.showUnblockAllActive(getActivity());
				}

				else {
					AppActions.applyBlockAll("blacklist", getActivity(), getView(), getListView(), slidingDrawer, searchField, searchBackButton, searchButton, searchContainer, addFab);

				}

			}
		});

		Button unblockButton = (Button) view.findViewById(R.id.disblock_button);
		// If block-all is on, its notice shows and the FAB hides; if unblock-all is already on,
		// the FAB comes back; otherwise unblock-all is applied and the FAB hides.
		unblockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(actionMode != null)
					actionMode.finish();
				if(slidingDrawer != null)
					slidingDrawer.close();

				// disable view and set toast if blockall enabled
				if ((prefs.getBoolean("unblockall", false))|| prefs.getBoolean("blockall", false)) {
					if (!prefs.getBoolean("unblockall", false)) {
						showBlockAllActive();
						if(addFab != null)
							addFab.hide();

					} else {
						if(actionMode == null)
							AppActions.showFab(addFab);
					}
				} else {
					AppActions.applyUnblockAll("blacklist", getActivity(), getView(), getListView(), slidingDrawer, searchField, searchBackButton, searchButton, searchContainer, addFab);
					if(addFab != null)
						addFab.hide();
				}

			}
		});

		noContactLayout = (RelativeLayout) view.findViewById(R.id.rl_nocontact);

		if (prefs.getBoolean("blockabsentnumber", false)|| prefs.getBoolean("blockabsentnumber_sms", false)){
			noContactLayout.setVisibility(View.VISIBLE);

		} else {
			noContactLayout.setVisibility(View.GONE);
		}

		// Offers delete and view contacts, plus exceptions when hasExceptions is true, so item
		// index 2 exists only then.
		noContactLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(getActivity(),
								android.R.style.Theme_Black));
				
				builder.setTitle(getActivity().getResources().getString(R.string.title_blockabsent));
				String deleteLabel = getActivity().getResources().getString(R.string.delete);
				String viewContactsLabel = getActivity().getResources().getString(R.string.view_contacts);
				String exceptionsLabel = getActivity().getResources().getString(R.string.exceptions);
				String[] menuItems = {deleteLabel, viewContactsLabel, exceptionsLabel};
				if(!hasExceptions)
					menuItems = new String[] { deleteLabel, viewContactsLabel};
				builder.setItems(menuItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Lists the allowed numbers missing from the phone book; choosing any of
						// them opens the full allow-list dialog.
						if (which == 2){
							if (hasExceptions){
									AlertDialog.Builder arbuilder = new AlertDialog.Builder(
											new ContextThemeWrapper(getActivity(),
													android.R.style.Theme_Black));
									arbuilder.setTitle(getActivity().getResources().getString(R.string.exceptions));
									String[] termsArray = new String[exceptionNumbers.size()];
									arbuilder.setItems(exceptionNumbers.toArray(termsArray),
													   new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int id) {
																if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
																	new WhitelistDialogTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
																} else {
																	new WhitelistDialogTask(getActivity()).execute();
																}
															}
									})
									.setNegativeButton(android.R.string.cancel, null)
									.show();
				}
						}
				
						if (which == 1) {
							AppActions.showContacts(getActivity(),
									contactNumbers, contactNames);
						}
						// Deleting turns off both absent-number settings, hides the row and asks
						// the activity to refresh.
						if (which == 0) {

							prefEditor.putBoolean("blockabsentnumber", false);
							prefEditor.putBoolean("blockabsentnumber_sms", false);
							prefEditor.apply();

							noContactLayout.setVisibility(View.GONE);
							try{
								((ActivityCallbacks.RefreshListener) getActivity())
								.refresh("non");
							}
							catch (Exception e){
								AppLog.error("Catch " + e.getMessage());
								if(mainPrefs.getBoolean("debugtofile", false))
									DebugFileLog.error("BlackList", "Catch " + e.getMessage());
							}
							
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();

			}
		});


		// Both animations are combined on each press of the three absent-number buttons.
		final Animation animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha);
		final Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate);
		
		
		// The icon shows blocked only when call blocking and absent-number call blocking are both
		// on; otherwise the unblocked icon is used.
		final Button absCallButton = (Button) view.findViewById(R.id.abs_cal);
		if(prefs.getBoolean("blockforcalls", true)){
			if(!prefs.getBoolean("blockabsentnumber", false)){					
				if (sdkVersion < 16)
					absCallButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bcu2));
				else
					absCallButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bcu2));
				
			} else {
				if (sdkVersion < 16)
					absCallButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bcc));
				else
					absCallButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bcc));
			}
		} else {
			if (sdkVersion < 16)
				absCallButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bcu2));
			else
				absCallButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bcu2));
		}
		
		// With call blocking off the tap shows a notice instead of the choice dialog.
		absCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AnimationSet s = new AnimationSet(false);
				s.addAnimation(animAlpha);
				s.addAnimation(animRotate);
				v.startAnimation(s);
				if(prefs.getBoolean("blockforcalls", true)){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(getActivity(),
								android.R.style.Theme_Black));
				builder.setTitle(getActivity().getResources().getString(R.string.title_dfragmentBC) + " " + getActivity().getResources().getString(R.string.numbers_not_in_contacts_to));
				String[] contacts = new String[] {getString(R.string.block_calls), 
						getString(R.string.unblock_calls)};
				builder.setItems(contacts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Blocking is stored only if call blocking is still on when the item is
						// chosen; unblocking is always stored.
						if (which == 0 && prefs.getBoolean("blockforcalls", true)) {

							prefEditor
							.putBoolean("blockabsentnumber", true);
							prefEditor.apply();
						}

						if (which == 1) {

							prefEditor
									.putBoolean("blockabsentnumber", false);
							prefEditor.apply();


						}
						try{
							((ActivityCallbacks.RefreshListener) getActivity())
							.refresh("non");
						}
						catch (Exception e){
							AppLog.error("Catch " + e.getMessage());
							if(mainPrefs.getBoolean("debugtofile", false))
								DebugFileLog.error("BlackList", "Catch " + e.getMessage());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				} else {
					AppActions.showCallBlockingOff(getActivity());
				}

			}
		});
		
		
		// Same icon rule as the call button, using the SMS settings.
		final Button absSmsButton = (Button) view.findViewById(R.id.abs_sms);
		if(prefs.getBoolean("blockforsms", true)){
			if(!prefs.getBoolean("blockabsentnumber_sms", false)){
				if (sdkVersion < 16)
					absSmsButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bsu2));
				else 
					absSmsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bsu2));
			} else {
				if (sdkVersion < 16)
					absSmsButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bss));
				else 
					absSmsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bss));
			}
		} else {
			if (sdkVersion < 16)
				absSmsButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_bsu2));
			else 
				absSmsButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_bsu2));
		}
		
		
		// With SMS blocking off the tap shows a notice instead of the choice dialog.
		absSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AnimationSet s = new AnimationSet(false);
				s.addAnimation(animAlpha);
				s.addAnimation(animRotate);
				v.startAnimation(s);
				if(prefs.getBoolean("blockforsms", true)){
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(getActivity(),
								android.R.style.Theme_Black));
				builder.setTitle(getActivity().getResources().getString(R.string.title_dfragmentBS) + " " + getActivity().getResources().getString(R.string.numbers_not_in_contacts_to));
				String[] contacts = new String[] {getString(R.string.block_sms), getString(R.string.unblock_sms)};
				builder.setItems(contacts, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0) {

							prefEditor
									.putBoolean("blockabsentnumber_sms", true);
						}
						if (which == 1) {

							prefEditor
									.putBoolean("blockabsentnumber_sms", false);
							
						}
						// Applied for either item, then the activity refreshes.
						prefEditor.apply();
						try{
							((ActivityCallbacks.RefreshListener) getActivity())
							.refresh("non");
						}
						catch (Exception e){
							AppLog.error("Catch " + e.getMessage());
							if(mainPrefs.getBoolean("debugtofile", false))
								DebugFileLog.error("BlackList", "Catch " + e.getMessage());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				} else {
					AppActions.showSmsBlockingOff(getActivity());
				}

			}
		});
		
		
		// The icon is off when calls and SMS blocking are both off, the common icon when the
		// common schedule is on, and on only when the absent-number schedule switch and at least
		// one absent-number setting are on.
		absSchButton = (Button) view.findViewById(R.id.abs_sch);
		if(!prefs.getBoolean("blockforcalls", true) && !prefs.getBoolean("blockforsms", true)){
			if (sdkVersion < 16)
				absSchButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
			else
				absSchButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
		} else {
			if(prefs.getBoolean("commonsch", false)){
				if (sdkVersion < 16)
					absSchButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_sch3));
				else
					absSchButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_sch3));
			} else {
				if(prefs.getBoolean("schsw_blockabsentnumber", false)){
					if (prefs.getBoolean("blockabsentnumber", false) || prefs.getBoolean("blockabsentnumber_sms", false)){
						if (sdkVersion < 16)
							absSchButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_schon));
						else
							absSchButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_schon));
					} else {
						if (sdkVersion < 16)
							absSchButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
						else
							absSchButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
					}
				} else {
					if (sdkVersion < 16)
						absSchButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
					else
						absSchButton.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_schoff2));
				}
			}
		}
		// The dialog shown follows the same order: blocking off, absent blocking off, common
		// schedule, then the absent-number schedule switch.
		absSchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AnimationSet s = new AnimationSet(false);
				s.addAnimation(animAlpha);
				s.addAnimation(animRotate);
				v.startAnimation(s);
				if(prefs.getBoolean("blockforcalls", true) || prefs.getBoolean("blockforsms", true)){
				if(prefs.getBoolean("blockabsentnumber", false)|| prefs.getBoolean("blockabsentnumber_sms", false)){
					if(prefs.getBoolean("commonsch", false))
							AppActions.showScheduleDialog(getActivity(), "abssch", "", "", "", "", "");										
						else{
							if(prefs.getBoolean("schsw_blockabsentnumber", false)){
								AppActions.showAbsentScheduleDialog(getActivity());								
							} else {
								AppActions.showAbsentScheduleOffDialog(getActivity());								
							}
						}						
				} else {
					AppActions.showAbsentBlockingOff(getActivity());
				}
				} else {
					AppActions.showBlockingOff(getActivity());
				}

			}
		});
		return view;

	}



/**
 * Handles the long-press selection mode: select all, unselect all and delete of the checked rows.
 */
AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

	@Override
	public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The checked positions are read when the menu item is tapped and passed to the delete
		// task.
		case R.id.menu_delete:
			SparseBooleanArray mSparseBooleanArray = getListView()
					.getCheckedItemPositions();
			new DeleteBlacklistTask(getActivity(), mSparseBooleanArray,
					getListView()).execute();

			result = true;
			break;
		// Clearing the adapter selection first keeps its toggles in step, because setItemChecked
		// on each row calls onItemCheckedStateChanged, which toggles that row once.
		case R.id.menu_all_entry_select:
			blacklistAdapter.clearSelection();
			for(int i = 0; i < blacklistAdapter.getCount(); i++){
				getListView().setItemChecked(i, true);
			}
			item.setVisible(false);
			mode.getMenu().findItem(R.id.menu_delete).setVisible(true);
			mode.getMenu().findItem(R.id.menu_all_entry_unselect).setVisible(true);
			result = true;
			break;
		// Rows are unchecked first and the adapter selection cleared after, so the adapter ends
		// with nothing selected.
		case R.id.menu_all_entry_unselect:
			for(int i = 0; i < blacklistAdapter.getCount(); i++){
				getListView().setItemChecked(i, false);
			}			
			blacklistAdapter.clearSelection();	
			item.setVisible(false);
			mode.getMenu().findItem(R.id.menu_all_entry_select).setVisible(false);
			mode.getMenu().findItem(R.id.menu_delete).setVisible(false);
			
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
		actionMode = mode;
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.longmenu, menu);
		menu.findItem(R.id.menu_all_entry_unselect).setVisible(false);
		if(addFab != null)
		addFab.hide();
		if (searchButton != null)
			searchButton.setVisibility(View.GONE);
		if(searchBackButton != null)
			searchBackButton.setVisibility(View.GONE);
		if(searchField != null)
			searchField.setVisibility(View.GONE);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		blacklistAdapter.clearSelection();
		actionMode = null;
		if(actionMode == null){
			AppActions.showFab(addFab);
			if(searchButton != null)
				searchButton.setVisibility(View.VISIBLE);
		}
		if (!ProviderUris.smsFlag) {
			saveListPosition();
			try {
				((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
			} catch (Exception ignored) {

			}
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// update the title in the CAB
		mode.setTitle(getListView().getCheckedItemCount() + " " + getResources().getString(R.string.selected));

		// The field is re-read from the list view because displayList replaces the adapter.
		blacklistAdapter = (BlockListAdapter) getListView().getAdapter();
		blacklistAdapter.toggleChecked(position);

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the system the menu was not changed.
		return false;
	}

};

@Override
public void onListItemClick(ListView list, View view, int position, long id) {
	super.onListItemClick(list, view, position, id);
	String s1 = getActivity().getResources().getString(R.string.num_starts_with);
	s1 += " ";
	String number = blacklistEntries.get(position).getNumber();
	String name = blacklistEntries.get(position).getName();
			if(number.equalsIgnoreCase(getActivity().getResources().getString(R.string.there_are_exception))){
				selectedNumber = name.substring(s1.length());
			} else if(number.startsWith(s1)) {
			selectedNumber = number.substring(s1.length());
			} else {
		selectedNumber = number;
			}
		selectedPrefix = blacklistEntries.get(position).getStartsWith();
		showContextMenu();
}

@Override
public void onPause() {
	super.onPause();
	if(slidingDrawer != null)
		slidingDrawer.close();
	if(actionMode != null){
		actionMode.finish();
	}
}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug("CAS_ onResume");
	}

	@Override
	public void onStop() {
		super.onStop();
		AppLog.debug("VBN onStop");
		if(addTask != null)
			if(addTask.getStatus() == AsyncTask.Status.RUNNING)
				addTask.cancel(true);
	}

	@Override
	public void onDestroyView() {
		if (blacklistListView == getListView()) {
			blacklistListView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
		if(dbHelper != null){
			try{
				dbHelper.close();
			} catch (Exception ignored){

			}
		}
	}
}
