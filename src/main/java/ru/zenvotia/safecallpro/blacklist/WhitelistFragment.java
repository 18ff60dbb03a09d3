/*
 * Shows the whitelist, meaning the ListDatabase rows whose typeList is "w", as a list that
 * supports multiple selection. A bottom sliding drawer holds the blocking toggles and a summary of
 * the general schedule, and the screen also has a search bar and a floating add button.
 * refreshList reads the database, mirrors each whitelist number into MultiprocessMyPref1 under
 * "wnumber_" keys, builds WhitelistEntry rows into the static entries list, optionally sorts them,
 * and binds a new adapter. Adding runs AddDialogTask, which starts the contact and blacklist
 * loader tasks, waits for both, and hands their lists to AddNumberDialog. Deleting goes through
 * the contextual action mode and DeleteTask. The scroll position is kept in static fields by
 * saveScrollPosition and reapplied once at the end of the next refreshList.
 */
package ru.zenvotia.safecallpro.blacklist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.SCPService;
import ru.zenvotia.safecallpro.adapters.WhitelistAdapter;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.dialog.AddNumberDialog;
import ru.zenvotia.safecallpro.dialog.ContactMenuDialog;
import ru.zenvotia.safecallpro.model.WhitelistEntry;
import ru.zenvotia.safecallpro.ui.SearchEditText;
import ru.zenvotia.safecallpro.ui.WrappingSlidingDrawer;

/**
 * Several fields are static, so the list contents, the ListView and the saved scroll position are
 * shared by every instance of this fragment. This is also what lets the static saveScrollPosition
 * work without an instance.
 */
public class WhitelistFragment extends ListFragment {

    /**
     * Set by saveScrollPosition and cleared by restoreScrollPosition, so each save is restored at
     * most once.
     */
    static boolean needReturnPosition;
    /**
     * Snapshot of entries taken at the end of each refreshList. It is cleared at the start of the
     * next refresh.
     */
    static ArrayList<WhitelistEntry> allEntries = new ArrayList<WhitelistEntry>();
    /**
     * Backing list handed to every WhitelistAdapter. DeleteTask and onListItemClick index it by
     * list position, so its order must match the rows on screen.
     */
    static List<WhitelistEntry> entries = new ArrayList<WhitelistEntry>();
    WrappingSlidingDrawer drawer;
    FloatingActionButton addButton;
    SearchEditText searchField;
    ImageButton drawerHandle, searchButton, searchBackButton;
    TextView scheduleText;
    /**
     * Filled by onListItemClick and read by showContextMenu to configure ContactMenuDialog.
     */
    private String selectedNumber, selectedStartsWith;
    /**
     * Parallel lists filled by refreshList, one element per whitelist row. Index i in each list
     * refers to the same database row, so they must be appended and cleared together.
     */
    private ArrayList<String> nameList = new ArrayList<String>(), numberList = new ArrayList<String>(), idList = new ArrayList<String>(), startsWithList = new ArrayList<String>(), modeList = new ArrayList<String>();
    /**
     * Positions in startsWithList whose value is not the "()$%^&" marker. These rows are shown
     * with the "starts with" label.
     */
    private ArrayList<Integer> startsWithIndexes = new ArrayList<Integer>();
    /**
     * Non-null only while the contextual selection mode is active. Handlers check it before
     * showing the add button and finish it before dialogs or drawer changes.
     */
    ActionMode actionMode;
    private RelativeLayout container;
    private ImageView attentionImage;

    /**
     * Formatted schedule start and end times, rebuilt each time the drawer opens.
     */
    String fromTimeText, tillTimeText;

    /**
     * Multiprocess preferences hold the blocking settings read elsewhere. sharedPrefs is the local
     * "MainPref" file holding UI flags such as "addbtn_clicked" and "showatt".
     */
    MultiprocessPreferences.Editor prefsPreditor;
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;
	SharedPreferences sharedPrefs;
    SharedPreferences.Editor sharedPrefsEditor;
    /**
     * Shared handle that is reopened by refreshList and DeleteTask. It is closed by each of those,
     * by onDestroy, and when the fragment is hidden.
     */
    ListDatabase database;
    WhitelistAdapter adapter;

    /**
     * Filled by LoadContactsTask with stripped phone numbers and the matching display names at the
     * same index.
     */
    ArrayList<String> contactNumbers = new ArrayList<String>();
    ArrayList<String> contactNames = new ArrayList<String>();

    /**
     * Filled by LoadBlacklistTask from every ListDatabase row, in database order.
     */
    ArrayList<String> blacklistNumbers = new ArrayList<String>();
    ArrayList<String> blacklistNames = new ArrayList<String>();
    ArrayList<String> blacklistTypes = new ArrayList<String>();


    /**
     * Versions below 16 get extra left padding on the drawer checkboxes and use
     * setBackgroundDrawable instead of setBackground.
     */
    int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Index of the first visible row and its top offset in pixels, as recorded by
     * saveScrollPosition and used by setSelectionFromTop.
     */
    static int firstVisiblePosition, firstVisibleTop;
    /**
     * Assigned in onActivityCreated so the static saveScrollPosition can reach the list.
     */
    static ListView listView;

    /**
     * Builds a non-cancelable alert with a plain text label. It is shown when the SMS-block
     * checkbox is tapped on SDK 19 and above while "blocksmskitkat" is false.
     */
    protected static void showMessagingDialog(Context context) {
        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Black));
        ad.setCancelable(false);
        ad.setTitle(context.getResources().getString(R.string.attention));

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);

        linear.setBackgroundColor(context.getResources().getColor(R.color.white));
        final TextView labelView = new TextView(context);
        labelView.setText("\n" + context.getResources().getString(R.string.go_to_enable_messaging) + "\n");
        // Layout parameters:
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Margins are raw pixels, not scaled by display density.
        labelParams.setMargins(30, 0, 30, 5);
        labelView.setLayoutParams(labelParams);

        linear.addView(labelView);
        ad.setView(linear);

        // The only button just cancels the dialog; no setting is changed.
        ad.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
            }
        });
        ad.create().show();


    }

    /**
     * Records the first visible row and how far its top sits from the list's top padding, so
     * setSelectionFromTop can place that row at the same pixel offset later. For example, if row
     * 12 is scrolled 30 px above the padding, firstVisibleTop becomes -30. needReturnPosition is
     * set even when listView is null, and in that case the previous values are reused.
     */
    public static void saveScrollPosition() {
        try {
			if (listView != null) {
				firstVisiblePosition = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				// An empty list has no child view, so the offset falls back to 0.
				firstVisibleTop = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
			}
            needReturnPosition = true;
        } catch (Exception e) {
            AppLog.error("BAR_ " + e.getMessage());
        }
    }


    /**
     * Inflates the layout and wires the drawer checkboxes, the drawer listeners, the schedule
     * text, the add button and the block-all and unblock-all buttons. Search controls are created
     * later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView;

		// The layout is inflated through a clone of the inflater with the bl2holo theme, so its
		// widgets take that style rather than the activity's.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.bl2holo);
		myFragmentView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.whitelist_layout, container, false);
		// Blocking settings come from the multiprocess provider so the service process sees the
		// same values. UI flags stay in the private "MainPref" file.
		preferences = MultiprocessPreferences.getDefaultSharedPreferences(getActivity().getApplicationContext());
		prefsPreditor = preferences.edit();
		sharedPrefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		sharedPrefsEditor = sharedPrefs.edit();

        this.container = (RelativeLayout)myFragmentView.findViewById(R.id.RelativeLayout1);

        // Converts dp to pixels with rounding. At density 1.5, 20 dp becomes (int)(30 + 0.5) = 30
        // px.
        float scale = getResources().getDisplayMetrics().density;

        drawer = (WrappingSlidingDrawer)myFragmentView.findViewById(R.id.slidingDrawer1);
        drawerHandle = (ImageButton)myFragmentView.findViewById(R.id.handle);

        scheduleText = ((TextView) myFragmentView.findViewById(R.id.btnSch));
		if (sdkVersion < 16) {
			scheduleText.setPadding((int)(20 * scale + 0.5f) + scheduleText.getPaddingLeft(),
					scheduleText.getPaddingTop(),
					scheduleText.getPaddingRight(),
					scheduleText.getPaddingBottom()
			);
		}

		CheckBox chk = (CheckBox) myFragmentView.findViewById(R.id.hiddennumbers);
		if (sdkVersion < 16) {
			chk.setPadding((int)(20 * scale + 0.5f) + chk.getPaddingLeft(),
					chk.getPaddingTop(),
					chk.getPaddingRight(),
					chk.getPaddingBottom()
			);
		}
		// The box is checked if either the call or the SMS unknown-number flag is set. Toggling it
		// always writes both flags to the same value.
		if (preferences.getBoolean("blockunknownnumber", false) || preferences.getBoolean("blockunknownnumber_sms", false)) {
			chk.setChecked(true);
		} else {
			chk.setChecked(false);
		}
		chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					prefsPreditor.putBoolean("blockunknownnumber", true);
					prefsPreditor.putBoolean("blockunknownnumber_sms", true);
					prefsPreditor.apply();
				} else {
					prefsPreditor.putBoolean("blockunknownnumber", false);
					prefsPreditor.putBoolean("blockunknownnumber_sms", false);
					prefsPreditor.apply();
				}
				// The host activity must implement ActivityCallbacks.RefreshListener. If it does
				// not, the cast exception is caught and logged, and no refresh happens.
				try {
					((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
				} catch (Exception e1) {
					AppLog.error("Catch" + e1.getCause());
				}
			}
        });

		chk = (CheckBox) myFragmentView.findViewById(R.id.blockforcalls);
		if (sdkVersion < 16) {
			chk.setPadding((int)(20 * scale + 0.5f) + chk.getPaddingLeft(),
					chk.getPaddingTop(),
					chk.getPaddingRight(),
					chk.getPaddingBottom()
			);
		}
		// Call blocking counts as enabled when the preference has never been written.
		if (preferences.getBoolean("blockforcalls", true)) {
			chk.setChecked(true);
		} else {
			chk.setChecked(false);
		}
		chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					prefsPreditor.putBoolean("blockforcalls", true);
					prefsPreditor.apply();
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_call_block_is_enabled), Toast.LENGTH_LONG).show();
				} else {
					prefsPreditor.putBoolean("blockforcalls", false);
					prefsPreditor.apply();
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_call_block_is_disabled), Toast.LENGTH_LONG).show();
				}

				// The service is stopped and started again after the new value is applied. Each
				// call has its own try, so a failed stop still attempts the start.
				try {
					Intent serviceWatchdog = new Intent(getActivity(), SCPService.class);
					try {
						getActivity().stopService(serviceWatchdog);
					} catch (Exception e) {
						AppLog.error(e.getMessage());
					}
					try {
						getActivity().startService(serviceWatchdog);
					} catch (Exception e) {
						AppLog.error(e.getMessage());
					}
				} catch (Exception e) {
					AppLog.error(e.getMessage());
				}
				try {
					((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
				} catch (Exception e1) {
					AppLog.error(e1.getMessage());
				}

			}
		});
        // The SMS checkbox has three behaviours: a plain toggle below SDK 19, a locked and grayed
        // box on SDK 19+ without "blocksmskitkat", and a default-SMS-app check otherwise.
        chk = (CheckBox) myFragmentView.findViewById(R.id.blockforsms);
		if (sdkVersion < 16) {
			chk.setPadding((int)(20 * scale + 0.5f) + chk.getPaddingLeft(),
					chk.getPaddingTop(),
					chk.getPaddingRight(),
					chk.getPaddingBottom()
			);
		}
        if (sdkVersion < 19) {
            if (preferences.getBoolean("blockforsms", true)) {
                chk.setChecked(true);
            } else {
                chk.setChecked(false);
            }

            chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    if (buttonView.isChecked()) {
                        prefsPreditor.putBoolean("blockforsms", true);
                        prefsPreditor.apply();
                    } else {
                        prefsPreditor.putBoolean("blockforsms", false);
                        prefsPreditor.apply();
                    }
                    Intent serviceWatchdog = new Intent(getActivity(),
                            SCPService.class);
                    try {
                        getActivity().stopService(serviceWatchdog);
                        getActivity().startService(serviceWatchdog);
                    } catch (Exception e) {
                        AppLog.error(e.getMessage());
                    }
                    try {
                        ((ActivityCallbacks.RefreshListener) getActivity())
                                .refresh("non");
                    } catch (Exception e1) {
                        AppLog.error(e1.getMessage());
                    }

                }
            });
        } else {
            // In this branch the box can never stay checked. A click only opens
            // showMessagingDialog.
            if (!preferences.getBoolean("blocksmskitkat", false)) {
                chk.setTextColor(getActivity().getResources().getColor(R.color.my_gray));
                chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        if (buttonView.isChecked()) {
							// Unchecking from inside the listener calls it again with false, which
							// takes no action, so there is no loop.
							buttonView.setChecked(false);
                        }
                    }
                });

				chk.setChecked(false);
                chk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessagingDialog(getActivity());

                    }
                });

            } else {
                try {
                    // With "blocksmskitkat" set, the box shows the stored value only while this
                    // app is the default SMS app; otherwise it shows unchecked.
                    if (!AppActions.isDefaultSmsApp(getActivity().getApplicationContext())) {
                        chk.setChecked(false);
                    } else {
                        if (preferences.getBoolean("blockforsms", true)) {
                            chk.setChecked(true);
                        } else {
                            chk.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                }

                chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                        try {
                            // If the app is not the default SMS app, the system request to become
                            // default is launched. The new toggle value is saved in either case.
                            if (!AppActions.isDefaultSmsApp(getActivity().getApplicationContext())) {
                                // This is the action string of
                                // Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, with the package to
                                // promote passed in the "package" extra.
                                Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
                                intent.putExtra("package", getActivity().getApplicationContext()
                                        .getPackageName());
                                startActivity(intent);

                                if (buttonView.isChecked()) {
                                    prefsPreditor.putBoolean("blockforsms", true);
                                    prefsPreditor.apply();
                                } else {
                                    prefsPreditor.putBoolean("blockforsms", false);
                                    prefsPreditor.apply();
                                }
                            } else {
                                if (buttonView.isChecked()) {
                                    prefsPreditor.putBoolean("blockforsms", true);
                                    prefsPreditor.apply();
                                } else {
                                    prefsPreditor.putBoolean("blockforsms", false);
                                    prefsPreditor.apply();
                                }
                            }

                        } catch (Exception e) {
                            AppLog.error(e.getMessage());
                        }
                        // The service restart and the refresh run even if the default-app check
                        // above threw.
                        Intent serviceWatchdog = new Intent(getActivity(),
                                SCPService.class);
                        try {
                            getActivity().stopService(serviceWatchdog);
                            getActivity().startService(serviceWatchdog);
                        } catch (Exception e) {
                            AppLog.error(e.getMessage());
                        }
                        try {
                            ((ActivityCallbacks.RefreshListener) getActivity())
                                    .refresh("non");
                        } catch (Exception e1) {
                            AppLog.error(e1.getMessage());
                        }

                    }
                });
            }
        }

		// While the drawer is being dragged, the search button, attention icon and add button are
		// hidden so they do not overlap it.
		drawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
			@Override
			public void onScrollStarted() {
				if (searchButton != null) {
					searchButton.setVisibility(View.GONE);
				}

				if (attentionImage != null) {
					attentionImage.clearAnimation();
					attentionImage.setVisibility(View.GONE);
				}

				if (addButton != null) {
					addButton.hide();
				}

			}

			@Override
			public void onScrollEnded() {

				// The search button is restored only if the drag ended with the drawer closed. The
				// add button returns whenever no selection mode is active.
				if (!drawer.isOpened()) {
					if (searchButton != null) {
						AppActions.updateSearchButton(searchButton, getListView().getCount());
					}
				}

				if (actionMode == null) {
					AppActions.showAddButton(addButton);
				}
			}

		});

		// On open, the general schedule summary is rebuilt from the preferences. The floating
		// controls are hidden and any selection mode is ended.
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				drawerHandle.setImageResource(R.drawable.closearrow32);
				drawer.setBackgroundColor(getResources().getColor(R.color.my_orange));

				// Times are stored as HHMM integers in strings. "2230" gives 2230 / 100 = 22 and
				// 2230 % 100 = 30, formatted as "22" and "30". A missing value defaults to "0000".
				String hourFromTimeC = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) / 100);
				String minuteFromTimeC = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschFrom", "0000")) % 100);
				String hourTillTimeC = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) / 100);
				String minuteTillTimeC = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt(preferences.getString("commonschTill", "0000")) % 100);
				fromTimeText = hourFromTimeC + ":" + minuteFromTimeC;

				// In 12-hour locales, to12HourFormat receives the four-digit HHMM string, e.g.
				// "2230".
				if (!DateFormat.is24HourFormat(getActivity())) {
					fromTimeText = AppActions.to12HourFormat(hourFromTimeC + minuteFromTimeC);
				}

				SpannableString s1 = new SpannableString(fromTimeText);
				s1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, fromTimeText.length(), 0);
				// A start later than the end means the span crosses midnight. For example, from
				// 2200 till 0600 gives "06:00" plus the next-day suffix.
				if (Integer.parseInt(preferences.getString("commonschFrom", "0000")) <= Integer.parseInt(preferences.getString("commonschTill", "0000"))) {
					tillTimeText = hourTillTimeC + ":" + minuteTillTimeC;
					if (!DateFormat.is24HourFormat(getActivity())) {
						tillTimeText = AppActions.to12HourFormat(hourTillTimeC + minuteTillTimeC);
					}
				} else {
					tillTimeText = hourTillTimeC + ":" + minuteTillTimeC + " " + getString(R.string.text_next_day);
					if (!DateFormat.is24HourFormat(getActivity())) {
						tillTimeText = AppActions.to12HourFormat(hourTillTimeC + minuteTillTimeC) + " " + getString(R.string.text_next_day);
					}
				}
				SpannableString s2 = new SpannableString(tillTimeText);
				s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, tillTimeText.length(), 0);
				// The schedule text is shown only when "commonsch" is on and the two times differ.
				// Equal times fall to the not-for-all-numbers text.
				if (preferences.getBoolean("commonsch", false) && !preferences.getString("commonschFrom", "0000").equalsIgnoreCase(preferences.getString("commonschTill", "0000"))) {
					scheduleText.setText(getResources().getString(R.string.general_schedule_for_all_numbers) + " " + getResources().getString(R.string.is_installed_from) + " ");
					scheduleText.append(s1);
					scheduleText.append(" " + getResources().getString(R.string.text_till) + " ");
					scheduleText.append(s2);
					AppLog.debug("FFG_ byday from userprefs=" + preferences.getBoolean("byday", false));
					if (preferences.getBoolean("byday", false)) {
						scheduleText.append("\n");
						scheduleText.append(getResources().getString(R.string.by_days) + " ");
						String day_mo = getResources().getString(R.string.day_mo);
						String day_tu = getResources().getString(R.string.day_tu);
						String day_we = getResources().getString(R.string.day_we);
						String day_th = getResources().getString(R.string.day_th);
						String day_fr = getResources().getString(R.string.day_fr);
						String day_sa = getResources().getString(R.string.day_sa);
						String day_su = getResources().getString(R.string.day_su);

						// Both lists are indexed to match. The day names are drawn from the
						// localized list, while the two-letter keys in dayList build the
						// "sch_day_" preference names.
						ArrayList<String> dayListLocalized = new ArrayList<String>();
						dayListLocalized.add(0, day_su);
						dayListLocalized.add(1, day_mo);
						dayListLocalized.add(2, day_tu);
						dayListLocalized.add(3, day_we);
						dayListLocalized.add(4, day_th);
						dayListLocalized.add(5, day_fr);
						dayListLocalized.add(6, day_sa);
						dayListLocalized.add(7, day_su);

						ArrayList<String> dayList = new ArrayList<String>();
						dayList.add(0, "Su");
						dayList.add(1, "Mo");
						dayList.add(2, "Tu");
						dayList.add(3, "We");
						dayList.add(4, "Th");
						dayList.add(5, "Fr");
						dayList.add(6, "Sa");
						dayList.add(7, "Su");

						// Sunday appears at both ends; the week start decides which one is shown
						int i;
						int len = dayList.size();
						int firstDayOfWeek = Calendar.getInstance(getResources().getConfiguration().locale).getFirstDayOfWeek();
						// The "firstdayofweek_sw" override wins over the locale. A stored value of
						// 1 (Calendar.SUNDAY) means the week starts on Sunday.
						if (preferences.getBoolean("firstdayofweek_sw", false)) {
							if (preferences.getInt("firstdayofweek", 2) == 1) {
								// For a Sunday start, i = 0 and len = 7, so indexes 0..6 give
								// Su..Sa. Otherwise i = 1 and len = 8, giving Mo..Su from indexes
								// 1..7.
								len = dayList.size() - 1;
								i = 0;
							} else {
								i = 1;
							}
						} else if (firstDayOfWeek == 1) {
							len = dayList.size() - 1;
							i = 0;
						} else {
							i = 1;
						}

						for (int day = i; day < len; day++) {
							// Each day reads its own flag, e.g. "sch_day_Mo". Enabled days are
							// red; disabled days are gray and struck through.
							if (preferences.getBoolean("sch_day_" + dayList.get(day), false)) {
								SpannableString s = new SpannableString(dayListLocalized.get(day));
								s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.my_red)), 0, dayList.get(day).length(), 0);
								scheduleText.append(s);
							} else {
								SpannableString s = new SpannableString(dayListLocalized.get(day));
								s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), 0, dayList.get(day).length(), 0);
								s.setSpan(new StrikethroughSpan(), 0, dayList.get(day).length(), 0);
								scheduleText.append(s);
							}
							scheduleText.append(" ");
						}
					} else {
						scheduleText.append("\n");
						scheduleText.append(getResources().getString(R.string.everyday));
					}
				} else {
					scheduleText.setText(getResources().getString(R.string.general_schedule_not_for_all_numbers));
				}
				if (searchButton != null) {
					searchButton.setVisibility(View.GONE);
				}

				if (attentionImage != null) {
					attentionImage.clearAnimation();
					attentionImage.setVisibility(View.GONE);
				}

				if (addButton != null) {
					addButton.hide();
				}

				// Opening the drawer ends selection mode, and actionMode is cleared here as well
				// as in onDestroyActionMode.
				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}

			}
		});

		// Bottom padding equal to the handle height keeps the last row from sitting under the
		// collapsed handle.
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                getListView().setPadding(0, 0, 0, 0);
                drawerHandle.setImageResource(R.drawable.openarrow32);
                drawer.setBackgroundColor(0);
                getListView().setPadding(0, 0, 0, drawerHandle.getHeight());
                AppActions.updateSearchButton(searchButton, getListView().getCount());
                if (actionMode == null) {
                    AppActions.showAddButton(addButton);
                }
            }

        });

		// Tapping the summary opens the schedule editor supplied by AppActions.
		scheduleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppActions.showScheduleDialog(getActivity());

			}
		});

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int displayWidth = size.x;

        addButton = (FloatingActionButton) myFragmentView.findViewById(R.id.fab_add_w);
        // Any selection mode ends first. When a global block-all or unblock-all mode is on, the
        // matching notice is shown instead of starting the add flow.
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (actionMode != null) {
					actionMode.finish();
				}

				if (preferences.getBoolean("unblockall", false) || preferences.getBoolean("blockall", false)) {
					if (preferences.getBoolean("blockall", false)) {
						showBlockedAllDialog();
					}
					if (preferences.getBoolean("unblockall", false)) {
						AppActions.showUnblockedAllDialog(getActivity());
					}
				} else {
					launchAddTask();
				}

			}
		});


        // Closes the drawer and applies block-all to this view, unless a global mode is already
        // on. If block-all is already set, nothing further happens; if unblock-all is set, its
        // notice is shown.
        Button blockAllWhitelistBtn = (Button) myFragmentView.findViewById(R.id.blockall_button_w);
        blockAllWhitelistBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionMode != null) {
					actionMode.finish();
				}

				if (drawer != null) {
					drawer.close();
				}

				if (preferences.getBoolean("unblockall", false) || preferences.getBoolean("blockall", false)) {
					if (!preferences.getBoolean("blockall", false)) {
						AppActions.showUnblockedAllDialog(getActivity());
					}
				} else {

					AppActions.applyBlockAll("whitelist", getActivity(), getView(), getListView(), drawer, searchField, searchBackButton, searchButton, WhitelistFragment.this.container, addButton);
				}

			}
		});

        // Mirrors the block-all button. Unblock-all is applied only when neither global mode is
        // on, and the block-all notice appears if block-all is active.
        Button disBlockAllWhitelistBtn = (Button) myFragmentView.findViewById(R.id.disblock_button_w);
        disBlockAllWhitelistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionMode != null) {
					actionMode.finish();
				}

				if (drawer != null) {
					drawer.close();
				}
				if (preferences.getBoolean("unblockall", false) || preferences.getBoolean("blockall", false)) {
					if (!preferences.getBoolean("unblockall", false)) {
						showBlockedAllDialog();
					}
				} else {

					AppActions.applyUnblockAll("whitelist", getActivity(), getView(), getListView(), drawer, searchField, searchBackButton, searchButton, WhitelistFragment.this.container, addButton);
				}
			}
		});


		return myFragmentView;
	}



    /**
     * Binds the adapter to the static entries list and enables modal multi-choice. It then builds
     * the search button, back button, search field and optional attention icon in code, and
     * finally calls refreshList. refreshList must come last because it uses the adapter, the list
     * and these views.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept in the static field so saveScrollPosition can read the list without an instance.
		listView = getListView();

		adapter = new WhitelistAdapter(getActivity(), R.layout.whitelist_row, entries);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);

		// In this modal multiple-choice mode, a long press starts an action mode that is handled
		// by multiChoiceListener.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(multiChoiceListener);

		float scale = getResources().getDisplayMetrics().density;

		searchButton = new ImageButton(getActivity());
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// 45 dp converted to pixels and truncated. At density 2 this is 90 px.
		buttonParams.height = (int) (45 * scale);
		buttonParams.width = (int) (45 * scale);
		searchButton.setLayoutParams(buttonParams);
		container.addView(searchButton);
		if (sdkVersion < 16) {
			searchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_btn_shape));
		} else {
			searchButton.setBackground(getResources().getDrawable(R.drawable.search_btn_shape));
		}
        // The id lets the attention icon be placed RIGHT_OF the search button.
        searchButton.setId(R.id.searchBtn_w);


		searchBackButton = new ImageButton(getActivity());

		searchField = new SearchEditText(getActivity());
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);

		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		iconParams.height = (int) (45 * scale);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		searchBackButton.setLayoutParams(iconParams);
		container.addView(searchBackButton);
        // The id must be set before the search field's RIGHT_OF rule refers to it.
        searchBackButton.setId(R.id.searchBack);

        searchBackButton.setBackgroundColor(getResources().getColor(R.color.my_orange));
        searchBackButton.setImageResource(R.drawable.ic_arrowback32);
        if (sdkVersion < 16) {
            searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtext_shape));
        } else {
            searchField.setBackground(getResources().getDrawable(R.drawable.searchtext_shape));
        }
        searchField.setHint(R.string.search_dfragment7);

        // Every edit re-filters the adapter through searchTextWatcher.
        searchField.addTextChangedListener(searchTextWatcher);

        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0, 0, 0);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		textParams.height = (int) (45 * scale);
		textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		textParams.addRule(RelativeLayout.RIGHT_OF, searchBackButton.getId());
		searchField.setLayoutParams(textParams);
		container.addView(searchField);

        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big));

        // The search controls stay hidden until the search button is tapped.
        searchBackButton.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);
        searchBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing search restores the search button. Clearing the text runs the watcher
				// with an empty string, re-filtering the adapter with no query. The soft keyboard
				// is then hidden, and the add button returns if no selection mode is active.
				searchBackButton.setVisibility(View.GONE);
				searchField.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				searchField.setText("");
				searchField.clearFocus();

				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				} catch (Exception e) {
				}
                if (actionMode == null) {
                    AppActions.showAddButton(addButton);
                }

			}
		});

        setupSearchButton();
        try {
            // The attention icon is added only on SDK 19+, while "blocksmskitkat" is false and the
            // "showatt" flag in MainPref is true.
            if (!preferences.getBoolean("blocksmskitkat", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (sharedPrefs.getBoolean("showatt", true)) {
                        attentionImage = new ImageView(getActivity().getApplicationContext());
                        RelativeLayout.LayoutParams attParams = new RelativeLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                        attParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        if (searchButton == null) {
                            attParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        } else {
                            attParams.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
                        }
                        attParams.height = (int) (45 * scale);
                        attParams.width = (int) (45 * scale);
						attentionImage.setBackground(getResources().getDrawable(R.drawable.ic_attention));

                        // The icon fades from transparent to opaque over 1000 ms after a 400 ms
                        // delay. A repeat count of 1 plays the fade twice.
                        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
                        animation1.setStartOffset(400);
                        animation1.setDuration(1000);
                        animation1.setRepeatCount(1);
                        attentionImage.startAnimation(animation1);
                        attentionImage.setLayoutParams(attParams);
                        container.addView(attentionImage);
                        attentionImage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Tapping the icon stops its animation, removes it from the layout
                                // and shows the SMS notice through AppActions.
                                attentionImage.clearAnimation();

                                attentionImage.setVisibility(View.GONE);
                                container.removeView(attentionImage);
                                AppActions.showSmsAttention(getActivity(), true);
                            }
                        });
						if (searchButton == null) {
							attParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						} else {
							attParams.addRule(RelativeLayout.RIGHT_OF, searchButton.getId());
						}
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        // Populates the list once all views it touches exist.
        refreshList();
    }

    /**
     * Resets "addbtn_clicked" so launchAddTask is not blocked the next time the fragment is
     * created. A failure to close the database is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sharedPrefs.edit().putBoolean("addbtn_clicked", false).apply();
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {
            }
        }

    }

	@Override
	public void onResume() {
		super.onResume();

	}



    /**
     * Tapping search swaps the search button for the back button and the text field, and hides the
     * add button.
     */
    private void setupSearchButton()
    {
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchField.setVisibility(View.VISIBLE);
                searchBackButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
                if (addButton != null) {
                    addButton.hide();
                }

            }
        });
    }


    /**
     * afterTextChanged swaps the field icon: a search glyph on the left when empty, a cross on the
     * right when there is text. onTextChanged lowercases the whole text with the default locale
     * and filters the adapter.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {

                searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cross, 0);
            } else {
                searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_sms, 0, 0, 0);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Collects device contact numbers in the background into contactNumbers and contactNames. It
     * normalizes numbers where possible, skips duplicates, and writes each number as a "numberC_"
     * key into MultiprocessMyPref1.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
		public LoadContactsTask(FragmentActivity activity) {
			this.activity = activity;
		}

        @Override
        protected void onPreExecute() {
            // The lists are cleared on the main thread before the background read starts.
            AppLog.debug("DDF_ onPreExecute");
            contactNumbers.clear();
            contactNames.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("DDF_ doInBackground");

			String number;
			String[] NUMBER_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
			Cursor mCursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, NUMBER_PROJECTION, null, null, null);
            if (mCursor != null) {
                try {
                    mCursor.moveToFirst();
                    if (mCursor.moveToFirst()) {
                        while (!mCursor.isAfterLast()) {
                            number = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String contactName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            // The SIM country code, uppercased, is the default region for parsing
                            // numbers written in national format.
                            String iso = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber numberProto = null;
                            try {
                                // Numbers containing '*' or '#' or already starting with '+' are
                                // not parsed and keep their original text. A parse error only
                                // prints to stderr.
                                if (!number.contains("*") && !number.contains("#") && !number.startsWith("+")) {
                                    numberProto = phoneUtil.parse(number, iso);
                                }
                            } catch (NumberParseException e) {
                                System.err.println("NumberParseException was thrown: " + e.toString());
                            }
                            boolean isValid = false;
                            if (numberProto != null) {
                                isValid = phoneUtil.isValidNumber(numberProto);
                            }
                            // Valid numbers are rewritten to E.164. With SIM region "US", "(650)
                            // 253-0000" becomes "+16502530000".
                            if (isValid) {
                                String formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                                number = formattedNumber;
                            }

                            // The stored form keeps only digits, '+', '*' and '#', and doubles as
                            // the duplicate key. "+1 650-253-0000" and "(650) 253-0000" both end
                            // as "+16502530000", so only the first one is added. Blank numbers are
                            // skipped, and names are added only together with their number,
                            // keeping indexes aligned.
                            if (!contactNumbers.contains(number.replaceAll("[^\\d+*#]", "")) && !number.trim().equalsIgnoreCase("")) {
                                contactNumbers.add(String.valueOf(number).replaceAll("[^\\d+*#]", ""));
                                contactNames.add(contactName);
                            }

                            mCursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("Exception in Blacklist " + e.getMessage());

                } finally {
                    try {
                        if (mCursor != null && !mCursor.isClosed()) {
                            mCursor.close();
                        }
                    } catch (Exception ignored) {
                        AppLog.error("Exception in Blacklist " + ignored.getMessage());
                    }
                }

            }

            Cursor phones = null;
            Cursor cursor = null;
            try {
                // This second pass applies the same normalization and duplicate check, so numbers
                // already collected above are not added again. Failures are logged, and both
                // cursors are closed in the finally block.
                cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
                    // Phone numbers of the first contact.
                    phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                            null);

                    while (phones.moveToNext()) {
                        number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String iso = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        Phonenumber.PhoneNumber numberProto = null;
                        try {
                            if (!number.contains("*") && !number.contains("#") && !number.startsWith("+")) {
                                numberProto = phoneUtil.parse(number, iso);
                            }
                        } catch (NumberParseException e) {
                            System.err.println("NumberParseException was thrown: " + e.toString());
                        }
                        boolean isValid = false;
                        if (numberProto != null) {
                            isValid = phoneUtil.isValidNumber(numberProto);
                        }
                        if (isValid) {
                            String formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                            number = formattedNumber;
                        }

                        if (!contactNumbers.contains(number.replaceAll("[^\\d+*#]", "")) && !number.trim().equalsIgnoreCase("")) {
                            contactNumbers.add(String.valueOf(number).replaceAll("[^\\d+*#]", ""));
                            contactNames.add(contactName);
                        }

                    }
                }
            } catch (Exception e) {
                AppLog.error("Exception in Blacklist " + e.getMessage());
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (phones != null && !phones.isClosed()) {
                        phones.close();
                    }
				} catch (Exception ignored) {
					AppLog.error("Exception in Blacklist " + ignored.getMessage());
                    if (sharedPrefs.getBoolean("debugtofile", false)) {
                        DebugFileLog.write("Whitelist", "Exception in Blacklist " + ignored.getMessage());
                    }
                }
            }

            // Key and value are the same stripped number. Lowercasing changes nothing for these
            // characters. refreshList clears this preference file, so these keys remain only until
            // the next refresh.
            MultiprocessMyPref1.Editor prefsEditor = MultiprocessMyPref1.getDefaultSharedPreferences(activity).edit();
            try {
				for (int f = 0; f < contactNumbers.size(); f++) {
					String valueToSave = contactNumbers.get(f).toLowerCase(Locale.ENGLISH);
					prefsEditor.putString("numberC_" + contactNumbers.get(f).toLowerCase(Locale.ENGLISH), valueToSave);
				}

				prefsEditor.apply();
            } catch (Exception ignored) {
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }



	/**
	 * Reads every ListDatabase row into blacklistNumbers, blacklistNames and blacklistTypes. All
	 * list types are included, not only the blacklist rows.
	 */
	class LoadBlacklistTask extends AsyncTask<Void, Void, Void>
	{
		FragmentActivity activity;
		ListDatabase blacklistDatabase;
		public LoadBlacklistTask(FragmentActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute()
		{
			AppLog.debug("DDF_ onPreExecute");
			// The shared lists are cleared on the main thread so AddDialogTask never sees data
			// from a previous run.
			blacklistTypes.clear();
			blacklistNumbers.clear();
			blacklistNames.clear();
			try
			{
				// The database is opened on the main thread before the background read, and it is
				// closed when the read ends.
				blacklistDatabase = new ListDatabase(activity);
				blacklistDatabase.open();
			}
			catch (Exception ignored)
			{
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			AppLog.debug("DDF_ doInBackground");
			Cursor cursor = null;
			try
			{
				cursor = blacklistDatabase.getAllEntries();
				cursor.moveToFirst();
				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						cursor.getString(cursor.getColumnIndex("d"));
						String number = cursor.getString(cursor.getColumnIndex("number"));
						String title_name = cursor.getString(cursor.getColumnIndex("title_name"));
						String typeList = cursor.getString(cursor.getColumnIndex("typeList"));
						blacklistTypes.add(typeList);
						blacklistNumbers.add(number);
						blacklistNames.add(title_name);
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e)
			{
				AppLog.error("Exception in Blacklist " + e.getMessage());
				if (sharedPrefs.getBoolean("debugtofile", false)) {
					DebugFileLog.write("Whitelist", "Exception in Blacklist " + e.getMessage());
				}
			}
			finally
			{
				try
				{
					if (cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
					// This task's own database handle is closed in the background thread once the
					// read ends, whether or not it failed.
					if (blacklistDatabase != null)
					{
						blacklistDatabase.close();
					}
				}
				catch (Exception ignored)
				{
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{

		}
	}



	/**
	 * Builds and shows AddNumberDialog. It runs both loaders, waits for them in the background,
	 * packs their lists and the AppActions lists into the dialog arguments, and shows the dialog
	 * on the main thread.
	 */
	class AddDialogTask extends AsyncTask<Void, Void, Void>
    {
        FragmentActivity activity;
        public AddDialogTask(FragmentActivity activity) {
            this.activity = activity;
            // The progress dialog is created in the constructor, on the thread that constructs the
            // task.
            progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
        }

        ProgressDialog progressDialog;
        FragmentManager fm;
        AddNumberDialog addNumberDialog;
        AsyncTask<Void, Void, Void> contactsLoader, blacklistLoader;

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");

            // Setting "addbtn_clicked" makes launchAddTask ignore further taps. In this file the
            // flag is cleared only in onDestroy and when the fragment stops being visible.
            sharedPrefs.edit().putBoolean("addbtn_clicked", true).apply();

            try {
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                // A transparent window background leaves just the spinner visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.show();

            } catch (Exception e) {
            }
			// The contact and blacklist loaders run in parallel with this task, and doInBackground
			// waits for both before the dialog arguments are built.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				contactsLoader = new LoadContactsTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				contactsLoader = new LoadContactsTask(getActivity()).execute();
			}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					blacklistLoader = new LoadBlacklistTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					blacklistLoader = new LoadBlacklistTask(getActivity()).execute();
				}

        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("DDF_ doInBackground");

            try {
                // get() blocks this worker until each loader's doInBackground has finished, so the
                // shared lists are complete before they go into the Bundle. Any exception,
                // including one from a loader, skips the remaining steps and is printed.
                contactsLoader.get();
                blacklistLoader.get();
                fm = getFragmentManager();
                addNumberDialog = AddNumberDialog.newInstance();
                addNumberDialog.setCancelable(false);

                Bundle args = new Bundle();
				Map<String, ArrayList<String>> dialogA;
				Map<String, ArrayList<String>> dialogAS;

                dialogA = new HashMap<String, ArrayList<String>>();
                dialogAS = new HashMap<String, ArrayList<String>>();
                dialogA = AppActions.loadNumberListA(getActivity().getApplicationContext());
                dialogAS = AppActions.loadNumberListAS(getActivity().getApplicationContext());

				// Suffix A and AS lists come from AppActions, B from the database rows, and C from
				// the device contacts.
				args.putStringArrayList("numberListA", dialogA.get("numberListA"));
				args.putStringArrayList("nameListA", dialogA.get("nameListA"));
				args.putStringArrayList("numberListB", blacklistNumbers);
				args.putStringArrayList("nameListB", blacklistNames);
				args.putStringArrayList("typeListB", blacklistTypes);

				args.putStringArrayList("numberListAS", dialogAS.get("numberListAS"));
				args.putStringArrayList("nameListAS", dialogAS.get("nameListAS"));

				args.putStringArrayList("numberListC", contactNumbers);
				args.putStringArrayList("nameListC", contactNames);

                addNumberDialog.setArguments(args);
            } catch (Exception e) {
				e.printStackTrace();
            }
            return null;
        }

        /**
         * The progress dialog is dismissed after the add dialog is shown. If show throws, the
         * cause is shown as a toast and the dismiss still runs.
         */
        public void onPostExecute(Void result) {
            try {
                addNumberDialog.show(fm, "DFragmentAdd");

            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                Toast.makeText(activity.getApplicationContext(), cause.toString(), Toast.LENGTH_LONG).show();
            } finally {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }



    /**
     * Deletes the database rows behind the checked list positions, then ends the selection mode.
     * Ending that mode is what triggers the list refresh.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void>
    {

        FragmentActivity activity;
        ProgressDialog progressDialog;
        SparseBooleanArray checked;
        public DeleteTask(FragmentActivity activity, SparseBooleanArray sp) {
            this.activity = activity;
            this.checked = sp;
            progressDialog = new ProgressDialog(activity, R.style.StyledProgressDialog);
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");

			// The shared database field is opened here on the main thread, before the background
			// loop uses it.
			try {
				database = new ListDatabase(activity);
				database.open();
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("DDF_ doInBackground");

			int id;
			try {

				// Keys are list positions, and a value may be false for a row that was checked and
				// then unchecked. For example, {2:true, 5:false, 7:true} deletes the rows of
				// entries 7 and then 2.
				for (int i = checked.size() - 1; i >= 0; i--) {
					if (checked.valueAt(i)) {
						// The id is the row's "d" column as a string. A non-numeric id throws and
						// stops the remaining deletions.
						id = Integer.parseInt(entries.get(checked.keyAt(i)).getId());
						database.deleteEntry(id);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public void onPostExecute(Void result) {
            AppLog.debug("DDF_ onPostExecute");
            try {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Finishing the action mode calls onDestroyActionMode. Unless ProviderUris.logFlag
                // is set, that saves the scroll position and asks the host to refresh, so the
                // deleted rows disappear.
                if (actionMode != null) {
                    actionMode.finish();
                }

                if (database  != null) {
					database.close();
				}

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


	/**
	 * Handles the contextual selection mode: the select-all, unselect-all and delete actions, the
	 * per-row selection state in the adapter, and hiding or restoring the floating controls.
	 */
	AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener()
	{
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
			boolean returnFlag = false;
			switch (item.getItemId())
			{
				// After select all, only delete and unselect remain visible. After unselect all,
				// all three of these items are hidden.
				case R.id.menu_all_entry_select:
					adapter.removeSelection();
					for (int i = 0; i < adapter.getCount(); i++) {
						getListView().setItemChecked(i, true);
                    }
					MenuItem itemSelect = mode.getMenu().findItem(R.id.menu_all_entry_select);
                    itemSelect.setVisible(false);
                    itemSelect = mode.getMenu().findItem(R.id.menu_delete);
                    itemSelect.setVisible(true);
					itemSelect = mode.getMenu().findItem(R.id.menu_all_entry_unselect);
					itemSelect.setVisible(true);
                    returnFlag = true;
					break;
				case R.id.menu_all_entry_unselect:
					for (int i = 0; i < adapter.getCount(); i++) {
						getListView().setItemChecked(i, false);
                    }
                    adapter.removeSelection();
					MenuItem itemUnSelect = mode.getMenu().findItem(R.id.menu_all_entry_select);
                    itemUnSelect.setVisible(false);
                    itemUnSelect = mode.getMenu().findItem(R.id.menu_delete);
					itemUnSelect.setVisible(false);
					itemUnSelect = mode.getMenu().findItem(R.id.menu_all_entry_unselect);
					itemUnSelect.setVisible(false);
                    returnFlag = true;
					break;
				case R.id.menu_delete:

					// The checked positions are handed to DeleteTask, and deletion continues
					// asynchronously after this method returns.
					SparseBooleanArray checked = getListView().getCheckedItemPositions();

					new DeleteTask(getActivity(), checked).execute();

                    returnFlag = true;
					break;
				default:
					break;
			}
			return returnFlag;
		}

        // Clears the selection and the mode reference, then restores the add and search buttons.
        // The refresh is skipped while ProviderUris.logFlag is true, which setUserVisibleHint sets
        // just before it finishes the mode.
        public void onDestroyActionMode(ActionMode mode)
        {
            adapter.removeSelection();
            actionMode = null;

            if (actionMode == null) {
                AppActions.showAddButton(addButton);
                if (searchButton != null) {
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

			if (!ProviderUris.logFlag) {
				saveScrollPosition();
				try {
					((ActivityCallbacks.RefreshListener) getActivity()).refresh("non");
				} catch (Exception e1) {
					AppLog.error("Catch" + e1.getMessage());
				}
			}
        }

        // Stores the mode so other handlers can end it. The unselect item starts hidden, and all
        // floating controls are hidden while selecting.
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
			actionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.longmenu, menu);
            MenuItem itemUnSelect = menu.findItem(R.id.menu_all_entry_unselect);
            itemUnSelect.setVisible(false);

			if (addButton != null) {
				addButton.hide();
			}

			if (searchButton != null) {
				searchButton.setVisibility(View.GONE);
			}

			if (searchBackButton != null) {
				searchBackButton.setVisibility(View.GONE);
			}

			if (searchField != null) {
				searchField.setVisibility(View.GONE);
			}


			return true;
        }

        // Returning false tells the framework the menu was not changed.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }


        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
        {
            // Set the CAB title according to total checked items
            mode.setTitle(getListView().getCheckedItemCount() + " " + getResources().getString(R.string.selected));
            // The adapter is re-read from the list because refreshList replaces it with a new
            // instance. toggleSelection flips that row's state on each change.
            adapter = ((WhitelistAdapter) getListView().getAdapter());
            adapter.toggleSelection(position);
        }
    };


    /**
     * Rows that are prefix rules display the label plus a space before the number. The label is
     * stripped so the menu receives the bare number; for example, "<label> 495" becomes "495".
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);

		String resStrin = getActivity().getResources().getString(R.string.num_starts_with) + " ";
		String numberClicked = entries.get(position).getNumber();
		if (numberClicked.startsWith(resStrin)) {
			selectedNumber = numberClicked.substring(resStrin.length());
		} else {
			selectedNumber = numberClicked;
		}

		selectedStartsWith = entries.get(position).getStartsWith();
        showContextMenu();

    }


    /**
     * The scroll position is saved first so the refresh that follows a menu action returns to the
     * same row. The number, list type "w" and origin are passed through static setters before the
     * dialog is shown.
     */
    private void showContextMenu() {
        saveScrollPosition();
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            ContactMenuDialog cmd = ContactMenuDialog.newInstance();
            ContactMenuDialog.setNumber(selectedNumber);
            ContactMenuDialog.setListType("w");
            ContactMenuDialog.setOrigin(selectedStartsWith);
            cmd.setCancelable(false);
            cmd.show(fm, "DFragmentCntxMenu");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void restoreScrollPosition() {
        AppLog.debug("BAR_ needReturnPosition=" + needReturnPosition);
        if (needReturnPosition) {
            try {
                // The flag is cleared before the post, so a second call restores nothing until the
                // next save. The post delays setSelectionFromTop until the list has handled the
                // new adapter.
                needReturnPosition = false;
                AppLog.debug("BAR_ index=" + firstVisiblePosition + " top=" + firstVisibleTop);
                if (getListView() != null) {
                    getListView().post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (getListView() != null) {
                                    getListView().setSelectionFromTop(
                                            firstVisiblePosition, firstVisibleTop);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppLog.error(ex.getMessage());
                            }

                        }
                    });
                }
            } catch (Exception e) {
                AppLog.error("BAR_ " + e.getMessage());
            }

        }

    }

	/**
	 * Reloads the whitelist from the database and rewrites the "wnumber_" preference keys. It
	 * rebuilds entries, sorts them if configured, sets a new adapter, applies the empty or
	 * global-mode views, and finally restores the saved scroll position.
	 */
	public void refreshList() {
		AppLog.info("displayList");

		// "emptywhitelist" starts as false and is set to true only when the rebuilt list turns out
		// empty.
		prefsPreditor.putBoolean("emptywhitelist", false).apply();

		try {
			database = new ListDatabase(getActivity());
			database.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		nameList.clear();
		numberList.clear();
		idList.clear();
		startsWithList.clear();
		modeList.clear();
		startsWithIndexes.clear();

        // entries is the backing list of the current adapter; new rows are appended to it further
        // down.
        allEntries.clear();
        adapter.clear();

        Cursor cursor = null;

        try
        {
            cursor = database.getAllEntries();
            cursor.moveToFirst();
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    String d = cursor.getString(cursor.getColumnIndex("d"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String title_name = cursor.getString(cursor.getColumnIndex("title_name"));
                    String startsWith = cursor.getString(cursor.getColumnIndex("startsWith"));
					String mode = cursor.getString(cursor.getColumnIndex("mode"));
                    String typeList = cursor.getString(cursor.getColumnIndex("typeList"));

					// Rows of any other list type are skipped. All five lists are appended
					// together, so their indexes stay aligned.
					if (typeList.equalsIgnoreCase("w")) {
						numberList.add(number);
						nameList.add(title_name);
						startsWithList.add(startsWith);
						modeList.add(mode);
						idList.add(d);
					}

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            AppLog.error(e.getMessage());
        }
        finally
        {
            try
            {
                if (cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }
            catch (Exception ignored)
            {
                AppLog.error(ignored.getMessage());
            }
        }

		// clear plus commit synchronously removes every key in this preference file, including the
		// "numberC_" keys written by LoadContactsTask, before the whitelist keys are written.
		MultiprocessMyPref1.Editor prefsEditor = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity()).edit();
		prefsEditor.clear();
		prefsEditor.commit();

		for (int f = 0; f < numberList.size(); f++) {
			// The value is the lowercased startsWith field, then "|||", then the mode. A plain
			// number with mode m is stored as "()$%^&|||m" under "wnumber_" plus the lowercased
			// number.
			String valueToSave = startsWithList.get(f).toLowerCase(Locale.ENGLISH) + "|||" + modeList.get(f);
			prefsEditor.putString("wnumber_" + numberList.get(f).toLowerCase(Locale.ENGLISH), valueToSave);
			prefsEditor.apply();
		}

		// "()$%^&" marks entries that are not prefix rules
		for (int f = 0; f < startsWithList.size(); f++) {
			if (!startsWithList.get(f).equalsIgnoreCase("()$%^&")) {
				startsWithIndexes.add(f);
			}
		}

		// Prefix-rule rows get the label and a space in front of both the number and the name.
		String startsWithStr = getActivity().getResources().getString(R.string.num_starts_with);

		String[] items = new String[numberList.size()];
		String[] itemsName = new String[nameList.size()];

		for (int i = 0; i < numberList.size(); i++) {
			if (startsWithIndexes.contains(i)) {
				items[i] = startsWithStr + " " + numberList.get(i);
				itemsName[i] = startsWithStr + " " + nameList.get(i);
			} else {
				items[i] = numberList.get(i);
				itemsName[i] = nameList.get(i);
			}
		}


		WhitelistEntry obj;
		for (int i = 0; i < items.length; i++) {
			String d = idList.get(i);
			// Whitelist rows carry fixed values for the direction, time-range and final flag
			// fields of WhitelistEntry.
			String incomingOrOutgoing = "false";
			String secondsFrom = "0000";
			String secondsTill = "0000";
			obj = new WhitelistEntry(itemsName[i], items[i], modeList.get(i), d, incomingOrOutgoing, secondsFrom, secondsTill, startsWithList.get(i), "false");

			entries.add(obj);

		}

        // Names are compared ignoring case. Prefix-rule names start with the label, so they sort
        // together under it. Without "ascending", database order is kept.
        Comparator<WhitelistEntry> comparator = new Comparator<WhitelistEntry>()
        {
            public int compare(WhitelistEntry left, WhitelistEntry right)
            {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        };

        String sortingSetting = preferences.getString("sorting_whitelist", "none");

        if (sortingSetting.equalsIgnoreCase("ascending")) {
            Collections.sort(entries, comparator);
        }

        allEntries.addAll(entries);
		// A new adapter replaces the one from onActivityCreated on every refresh.
		adapter = new WhitelistAdapter(getActivity(), R.layout.whitelist_row, entries);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		prefsPreditor.putBoolean("nothingblocked", false).apply();

		// In a global block-all or unblock-all mode, AppActions takes over the view and the
		// empty-list check is skipped.
		if (preferences.getBoolean("blockall", false) || preferences.getBoolean("unblockall", false)) {
			if (preferences.getBoolean("blockall", false)) {
				AppActions.applyBlockAll("whitelist", getActivity(), getView(), listView, drawer, searchField, searchBackButton, searchButton, container, addButton);
			}
			if (preferences.getBoolean("unblockall", false)) {
				AppActions.applyUnblockAll("whitelist", getActivity(), getView(), listView, drawer, searchField, searchBackButton, searchButton, container, addButton);
			}
		} else {
			if (actionMode == null) {
				AppActions.showAddButton(addButton);
			}

			// The count is taken from the list after the new adapter is set. Zero marks the
			// whitelist empty and shows the empty view.
			int listCount = listView.getCount();
			if (listCount == 0) {
				prefsPreditor.putBoolean("emptywhitelist", true).apply();

				AppActions.showEmptyList("whitelist", getActivity(), getView(), listView, addButton, searchField, searchBackButton, searchButton);

			}
		}

		if (database  != null) {
			try {
				database.close();
			} catch (Exception e) {
				AppLog.error(e.getMessage());
			}
		}

        // Runs last, so the saved row is restored against the rebuilt list.
        restoreScrollPosition();

    }



    private void launchAddTask() {

		// While "addbtn_clicked" is true, taps on the add button start nothing.
		boolean btnClicked = sharedPrefs.getBoolean("addbtn_clicked", false);
		if (!btnClicked) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AddDialogTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new AddDialogTask(getActivity()).execute();
			}
		}

    }


	@Override
	public void onPause() {
		super.onPause();

		// Ending the selection here runs onDestroyActionMode, which refreshes through the host
		// unless ProviderUris.logFlag is set.
		if (actionMode != null) {
			actionMode.finish();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only a fragment that is currently visible and is being hidden reaches the cleanup.
		// ProviderUris.logFlag is set before the mode is finished, so the resulting
		// onDestroyActionMode skips saving the scroll position and refreshing.
		if (isVisible()) {
			if (!isVisibleToUser){
				AppLog.debug("FFF Not visible fragment.");
				ProviderUris.logFlag = true;
				sharedPrefs.edit().putBoolean("addbtn_clicked", false).apply();
				if (database != null) {
					try {
						database.close();
					} catch (Exception e) {
					}
				}

				if (actionMode != null) {
					actionMode.finish();
					actionMode = null;
				}
			}
		}
	}

    /**
     * Shows a non-cancelable notice that everything is blocked. The OK button has no listener, so
     * it only dismisses the dialog.
     */
    private void showBlockedAllDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
        LayoutInflater factory = getActivity().getLayoutInflater();
        View deleteDialogView = factory.inflate(R.layout.empty, null);
        deleteDialogView.setBackgroundColor(getResources().getColor(R.color.white));
        deleteDialog.setView(deleteDialogView);
        final TextView text1 = (TextView) deleteDialogView.findViewById(R.id.textView1);
        deleteDialog.setCancelable(false);
        deleteDialog.setTitle(getResources().getString(R.string.attention));
        text1.setText(getResources().getString(R.string.blocked_all_sms_and_calls));
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));

        deleteDialog.setNegativeButton(android.R.string.ok, null);
        deleteDialog.create().show();
	}


}
