/*
 * Lists the whitelist entries stored in a local database and hosts the controls that change how
 * blocking treats them: a sliding drawer of checkboxes, block-all and unblock-all buttons, a
 * search field and a bottom-right button. onCreateView inflates the layout, opens three preference
 * stores and attaches listener classes to the drawer widgets; onActivityCreated then builds the
 * bottom bar in code and calls displayList. displayList reads rows of list type "w" into parallel
 * lists, rewrites the MultiprocessMyPref1 store with one "wnumber_" key per number, builds
 * WorldNumber items and a new adapter, and picks the block-all, unblock-all or empty view. Static
 * fields keep the list view and its scroll position so that saveListPosition, called before the
 * item menu opens, and restoreListPosition, run at the end of a reload, can return the list to the
 * same place.
 */
package ru.zenvotia.safecallpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ClearableEditText;
import ru.zenvotia.safecallpro.Constants;
import ru.zenvotia.safecallpro.ListAdaptWhitelist;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.WorldNumber;
import ru.zenvotia.safecallpro.WrappingSlidingDrawer;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.dialogs.DFragmentCntxMenu;

public class WhiteList extends ListFragment 
{

	/**
	 * Replaced with a new instance on every displayList call; the first instance is created in
	 * onActivityCreated.
	 */
	ListAdaptWhitelist whitelistAdapter;
	/**
	 * These five lists are filled together by displayList, so index i in each one refers to the
	 * same database row; all of them are cleared at the start of each load.
	 */
	private ArrayList whitelistTitles = new ArrayList(); // Titles of the whitelisted entries
	private ArrayList whitelistNumbers = new ArrayList(); // Numbers of the whitelisted entries
	private ArrayList whitelistIds = new ArrayList(); // Row ids of the whitelisted entries
	private ArrayList whitelistPrefixes = new ArrayList(); // Prefixes of the whitelisted entries
	private ArrayList whitelistModes = new ArrayList(); // Modes of the whitelisted entries
	/**
	 * Holds boxed int positions into the lists above; displayList checks contains(i) to decide
	 * whether a row gets the prefix label.
	 */
	private ArrayList prefixedIndexes = new ArrayList(); // Indexes of entries that have a prefix
	/**
	 * Static, so it is shared by every instance; it is cleared at the start of displayList and
	 * then receives a copy of all built items.
	 */
	static ArrayList allNumbers = new ArrayList();
	/**
	 * Static backing list for the adapter; onListItemClick indexes it by the clicked position.
	 */
	static List whitelistItems = new ArrayList();
	
	ArrayList selectedNumbers = new ArrayList();
	ArrayList selectedTitles = new ArrayList();
	ArrayList selectedIds = new ArrayList();
	ArrayList selectedPrefixes = new ArrayList();
	ArrayList selectedModes = new ArrayList();
	
	MultiprocessPreferences.Editor prefsEditor;
	
	/**
	 * Multi-process store for flags such as blockall, unblockall, sorting_whitelist and
	 * emptywhitelist.
	 */
	MultiprocessPreferences.MultiprocessSharedPreferences prefs;
	
	SharedPreferences.Editor mainPrefsEditor;
	
	/**
	 * Private "MainPref" file; holds addbtn_clicked, which gates refreshList, and showatt, which
	 * gates the hint image.
	 */
	SharedPreferences mainPrefs;
	
	/**
	 * Finished when the fragment is paused or stops being visible to the user.
	 */
	ActionMode actionMode;
	
	String lastSearch;
	
	String lastQuery;
	
	/**
	 * Opened in displayList and closed at its end; it is also closed again when the fragment is
	 * hidden or destroyed.
	 */
	RemindersDbAdapter dbAdapter;
    
    MultiprocessMyPref1.Editor myPrefsEditor;
    
    /**
     * Cleared and refilled on every displayList call with "wnumber_" keys built from the whitelist
     * rows.
     */
    MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;

	/**
	 * Static root layout; onActivityCreated adds the hint image, the right button and the search
	 * views to it.
	 */
	static RelativeLayout containerLayout;
	
	ImageButton searchClearButton;
	ClearableEditText searchField;
	
	LinearLayout blockAllLayout;
	WrappingSlidingDrawer slidingDrawer;
	ImageButton drawerHandle;
	CheckBox allowAllCheckBox;    
    ImageButton rightButton;
    ImageView hintImage;
    /**
     * The saved index, pixel offset and one-shot flag are static, so a position saved by one
     * instance can be restored by the next one.
     */
    static int savedFirstPosition;
    static int savedTopOffset;
    static boolean needReturnPosition;
    static ListView listView;
    
    /**
     * Set by onListItemClick and passed to the item menu; the number has any prefix label already
     * removed.
     */
    private String selectedNumber;
    private String selectedDescription;
    
    /**
     * Compared against 16 to choose between setBackgroundDrawable and setBackground, which exists
     * only from API 16.
     */
    int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
    	super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the view is attached, so this block only runs after
        // onCreateView has set mainPrefs.
        if (this.isVisible())
        {
            // the fragment is currently shown
            if (!isVisibleToUser)   // If we are becoming invisible, then...
            {
            	Logger.logDebug("FFF Not visible fragment.");
				// Clearing addbtn_clicked lets a later refreshList reload the list again.
				mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
                if (dbAdapter != null) {
            		try {
						// Any failure to close is ignored so that hiding the fragment still ends
						// the action mode below.
						dbAdapter.close();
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
	 * Static so it can be called without an instance; it builds a dialog that cannot be cancelled,
	 * and its only button is handled by WhiteListDialogOkListener.
	 */
	protected static void showEmptyListInfo(Context mContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(mContext, android.R.style.Theme_Black));
        
        builder.setCancelable(false);
        builder.setTitle(mContext.getResources().getString(R.string.information));
        
        //dialoglayout
        LinearLayout dialogLayout = new LinearLayout(mContext);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(mContext.getResources().getColor(R.color.background_holo_dark_light));
        
        //textview1
        TextView tv = new TextView(mContext);
        // The leading and trailing newlines add a blank line above and below the hint text.
        String message = "\n"
				+ mContext.getResources().getString(R.string.empty_list_hint)
				+ "\n";
        tv.setText(message);
        LinearLayout.LayoutParams params13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels, not dp.
		params13.setMargins(30, 0, 30, 5);
        tv.setLayoutParams(params13);
        
        dialogLayout.addView(tv);
        builder.setView(dialogLayout);
        builder.setNegativeButton(android.R.string.ok, new WhiteListDialogOkListener());       
        builder.create().show();
	}

	/**
	 * Records the first visible row index and that row's top edge relative to the list padding.
	 * Example: first visible row 12, child top -40, padding 0 gives savedFirstPosition 12 and
	 * savedTopOffset -40.
	 */
	public static void saveListPosition() {
		try {
			if (listView != null) {
				savedFirstPosition = listView.getFirstVisiblePosition();

				View v = listView.getChildAt(0);
				// With no child views, the list is empty or not laid out yet, so the offset falls
				// back to 0.
				savedTopOffset = (v == null) ? 0 : v.getTop()
						- listView.getPaddingTop();

			}

			// Set even when listView is null; restoreListPosition then clears it without scrolling
			// if no list view is present.
			needReturnPosition = true;
		} catch (Exception e) {
			Logger.logError("BAR_ " + e.getMessage());
		}

	}
 
	private void setupRightButton() {
		rightButton.setOnClickListener(new WhiteListRightButtonClickListener(this));
	}
	
	/**
	 * Shows an informational dialog with a single OK button; it is identical to
	 * showSecondSupportDialog apart from the message string. The text size is read as a pixel
	 * dimension resource.
	 */
	final void showFirstSupportDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), android.R.style.Theme_Black));
		LayoutInflater adbInflater = getActivity().getLayoutInflater();
		View eulaLayout = adbInflater.inflate(R.layout.newversion, null);
		eulaLayout.setBackgroundColor(getResources().getColor(
				R.color.background_holo_dark_light));
		b.setView(eulaLayout);
		TextView tx1 = (TextView) eulaLayout.findViewById(R.id.textView1);

		b.setCancelable(false);
		b.setTitle(getResources().getString(R.string.information));

		String title2 = getResources().getString(R.string.support_msg1);
		tx1.setText(title2);
		tx1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.abs__dropdownitem_text_padding_left));

		b.setNegativeButton(android.R.string.ok, null);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	final void showSecondSupportDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), android.R.style.Theme_Black));
		LayoutInflater adbInflater = getActivity().getLayoutInflater();
		View eulaLayout = adbInflater.inflate(R.layout.newversion, null);
		eulaLayout.setBackgroundColor(getResources().getColor(
				R.color.background_holo_dark_light));
		b.setView(eulaLayout);
		TextView tx1 = (TextView) eulaLayout.findViewById(R.id.textView1);

		b.setCancelable(false);
		b.setTitle(getResources().getString(R.string.information));
		String title2 = getResources().getString(R.string.support_msg2);
		tx1.setText(title2);
		tx1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.abs__dropdownitem_text_padding_left));

		b.setNegativeButton(android.R.string.ok, null);
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Always closes the drawer first, then reloads only when addbtn_clicked is false.
	 */
	final void refreshList() {
		if (slidingDrawer != null) {
			slidingDrawer.close();
		}
		if (!mainPrefs.getBoolean("addbtn_clicked", false)) {
			// executeOnExecutor exists only from API 11; the thread pool lets the load run
			// alongside other AsyncTasks instead of waiting in the serial queue that execute uses
			// there.
			if (Build.VERSION.SDK_INT >= 11) {
				new WhiteListLoadTask(this, getActivity())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new WhiteListLoadTask(this, getActivity()).execute();
			}
		}
	}

	/**
	 * Saves the scroll position first so the list can return to the same place after the menu
	 * causes a reload.
	 */
	private void showItemMenu() {
		saveListPosition();
		try {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			DFragmentCntxMenu menu = DFragmentCntxMenu.newInstance();
			// The menu receives its data through static setters before show(), so these calls must
			// come before the fragment is displayed.
			DFragmentCntxMenu.setNumber(selectedNumber);
			DFragmentCntxMenu.setListType("w");
			DFragmentCntxMenu.setDescription(selectedDescription);
			menu.setCancelable(false);
			menu.show(fm, "DFragmentCntxMenu");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	
	/**
	 * One-shot: the flag is cleared before posting, so each saved position is applied at most
	 * once.
	 */
	private void restoreListPosition() {
		Logger.logDebug("BAR_ needReturnPosition=" + needReturnPosition);
		if (needReturnPosition) {
			try {
				needReturnPosition = false;
				Logger.logDebug("BAR_ index="+savedFirstPosition+" top="+savedTopOffset);
				if (getListView() != null) {
					// Posting delays the scroll until the list has processed the new adapter set
					// in displayList.
					getListView().post(new WhiteListRestorePositionRunnable(this));
				}
			} catch (Exception e) {
				Logger.logError("BAR_ " + e.getMessage());
			}
		}
	}

	/**
	 * Created when the instance is built and attached to the search field in onActivityCreated.
	 */
	private TextWatcher searchWatcher = new WhiteListSearchWatcher(this);
	
    /**
     * Rebuilds the whole list from the database. It must run after onActivityCreated has created
     * the search views, the right button and the adapter, because it uses them here.
     */
    public void displayList() {
    	Log.i("Whitelist", "displayList");
    	
    	// Reset on each load; it is set to true again only in the empty-list branch below.
    	prefsEditor.putBoolean("emptywhitelist", false).apply();
    	
    	whitelistTitles.clear();
    	whitelistNumbers.clear();
    	whitelistIds.clear();
    	whitelistPrefixes.clear();
    	whitelistModes.clear();
    	prefixedIndexes.clear();
    	allNumbers.clear();
    	whitelistAdapter.clear();
    	
    	try {
    		dbAdapter = new RemindersDbAdapter(getActivity());
        	dbAdapter.open();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Only rows whose typeList equals "w", ignoring case, are kept; rows of any other type are
    	// skipped. A null typeList throws, and the catch below logs it and keeps the rows read so
    	// far.
    	Cursor cursor = dbAdapter.queryAll();
        
        try {
        	cursor.moveToFirst();
        	
            if (cursor.moveToFirst()) {
	                while (!cursor.isAfterLast()) {
	                	String selecteditem = cursor.getString(cursor.getColumnIndex("d"));
	                	String numberNumber = cursor.getString(cursor.getColumnIndex("number"));
	                	String title = cursor.getString(cursor.getColumnIndex("title_name"));
	                	String prefix = cursor.getString(cursor.getColumnIndex("startsWith"));
						String mode = cursor.getString(cursor.getColumnIndex("mode"));
						String typeList = cursor.getString(cursor.getColumnIndex("typeList")); 
						if (typeList.equalsIgnoreCase("w")) {
			            	whitelistNumbers.add(numberNumber); // Adds the numbers one by one on the array
			            	whitelistTitles.add(title);
			            	whitelistPrefixes.add(prefix);
			            	whitelistModes.add(mode);
			            	whitelistIds.add(selecteditem);
		                }		                	
						cursor.moveToNext(); 
	            	}            
        	}   
        } catch (Exception e) {
        	Logger.logError(e.getMessage());
		} finally {
			try {
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			} catch (Exception e) {
			}
		}	
        
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
        myPrefsEditor = myPrefs.edit();
        // Clearing and committing synchronously first means numbers deleted from the database do
        // not keep old keys in this store.
        myPrefsEditor.clear(); 
        myPrefsEditor.commit(); 
        
        for (int i=0; i<whitelistNumbers.size(); i++) {
        	// Example: number "+7 123", prefix "AB", mode "1" gives the key "wnumber_+7 123" and
        	// the value "ab|||1"; the number and the prefix are lowercased, the mode is not.
        	String numbers = ((String)whitelistPrefixes.get(i)).toLowerCase(Locale.ENGLISH) + "|||" + (String) whitelistModes.get(i);
            myPrefsEditor.putString("wnumber_" + ((String) whitelistNumbers.get(i)).toLowerCase(Locale.ENGLISH),
            		numbers);
            myPrefsEditor.apply();
		}
        
        // "()$%^&" marks an entry without a prefix
        for (int i=0; i<whitelistPrefixes.size(); i++) {
			if (!((String)whitelistPrefixes.get(i)).equalsIgnoreCase("()$%^&")) {
				prefixedIndexes.add(i);
			}
		}
        
        String prefix = getActivity().getResources().getString(R.string.prefix_assigned);
        String[] numbers = new String[whitelistNumbers.size()];
        String[] titles = new String[whitelistTitles.size()];
        
		// Prefixed rows get the prefix_assigned label and a space in front of both number and
		// title. Example: label "P" and number "123" give "P 123". onListItemClick strips this
		// label again.
		for (int i = 0; i < whitelistNumbers.size(); i++) {
			if (prefixedIndexes.contains(i)) {
				numbers[i] = prefix + " "
						+ (String) whitelistNumbers.get(i);
				titles[i] = prefix + " "
						+ (String) whitelistTitles.get(i);
			} else {
				numbers[i] = (String) whitelistNumbers.get(i);
				titles[i] = (String) whitelistTitles.get(i);
			}
		}
        
        for (int i = 0; i < numbers.length; i++) {
            
            // Arguments are the display title, display number, mode, row id, three fixed values
            // and the raw prefix, in that order.
            WorldNumber world_num = new WorldNumber(titles[i], numbers[i], (String)whitelistModes.get(i), 
                    (String)whitelistIds.get(i), "false", "0000", "0000", (String) whitelistPrefixes.get(i));
            
            whitelistItems.add(world_num);
        }
        allNumbers.addAll(whitelistItems);
        
		// The new adapter replaces the one set in onActivityCreated and wraps the same static
		// list.
		whitelistAdapter = new ListAdaptWhitelist(getActivity(), R.layout.world_list_item, whitelistItems);
		
		// Sorting is applied only for "ascending"; the default "none" keeps the database order.
		if (prefs.getString("sorting_whitelist", "none").equalsIgnoreCase("ascending")) {
			whitelistAdapter.sort(new WhiteListAscendingComparator(this));
		} 
		
        getListView().setAdapter(whitelistAdapter);
        whitelistAdapter.notifyDataSetChanged();
        prefsEditor.putBoolean("nothingblocked", false).apply();
		
		// When both flags are set, both views are shown in turn, unblock-all last. The empty-list
		// view is used only when neither flag is set and the list has no rows.
		if (prefs.getBoolean("blockall", false) ||
        		prefs.getBoolean("unblockall", false)) {
        	
        	if (prefs.getBoolean("blockall", false)) {
        		Utility.showBlockAllView("whitelist", getActivity(), getView(), 
                		blockAllLayout, getListView(), slidingDrawer, searchField, 
                		searchClearButton, rightButton, containerLayout);
        	}
        	if (prefs.getBoolean("unblockall", false)) {
        		Utility.showUnblockAllView("whitelist", getActivity(), getView(), 
                		blockAllLayout, getListView(), slidingDrawer, searchField, 
                		searchClearButton, rightButton, containerLayout);
        	}
		} else if (getListView().getCount() == 0) {
			prefsEditor.putBoolean("emptywhitelist", true).apply();
			Utility.showEmptyListView("whitelist", getActivity(), getView(), getListView(), slidingDrawer);
		}
        
        if (dbAdapter != null) {
    		try {
				dbAdapter.close();
        	} catch (Exception e) {
				e.printStackTrace();
			}   
		}
        
        // Runs after the adapter is set so the posted scroll applies to the new rows.
        restoreListPosition();
	}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Stored in the static field so saveListPosition can read the scroll state without an
		// instance.
		listView = getListView();

		// Shows whatever whitelistItems already holds until displayList rebuilds it at the end of
		// this method.
		whitelistAdapter = new ListAdaptWhitelist(getActivity(), R.layout.world_list_item, whitelistItems);
		
		getListView().setAdapter(whitelistAdapter);
		
		getListView().setFastScrollEnabled(true);
		
		// Long-press multi-select is handled by multiChoiceListener, which creates the action
		// mode.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		getListView().setMultiChoiceModeListener(multiChoiceListener);
		
		// Every 45 * dp size converts 45 dp to pixels. Example: density 2.0 gives 90 px.
		float dp = getResources().getDisplayMetrics().density;
		
		//hint
		try {
			// The bottom-left hint appears only on API 19 or higher when blocksmskitkat is false
			// and showatt is true.
			if (!prefs.getBoolean("blocksmskitkat", false)) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					if (mainPrefs.getBoolean("showatt", true)) {
						
						hintImage = new ImageView(getActivity().getApplicationContext());
						
						RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						float r1 = 45 * dp;
						int r2 = (int) r1;
						params6.height = r2;
						params6.width = r2;
						
						hintImage.setBackground(getResources().getDrawable(R.drawable.attention_back));
						
						// Fades from 0 to 1 over 1000 ms after a 400 ms delay; a repeat count of 1
						// plays the fade twice.
						Animation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setStartOffset(400);
						animation.setDuration(1000);
						animation.setRepeatCount(1);
						hintImage.startAnimation(animation);
						
						hintImage.setLayoutParams(params6);
						containerLayout.addView(hintImage);
						hintImage.setOnClickListener(new WhiteListAttentionClickListener(this));						
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}
		
		rightButton = new ImageButton(getActivity());
		
		RelativeLayout.LayoutParams params14 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params14.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params14.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params14.height = (int) (45 * dp);
		params14.width = (int) (45 * dp);
		
		rightButton.setLayoutParams(params14);
		// Placed at the bottom-right corner of the container, 45 dp square.
		containerLayout.addView(rightButton);
		
		if (sdkVersion < 16) {
			rightButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_share_pack_holo_dark));
        } else {
        	rightButton.setBackground(getResources().getDrawable(R.drawable.abs__ab_share_pack_holo_dark));
        }
		
		//searchTab
		
		searchClearButton = new ImageButton(getActivity());
		
		searchField = new ClearableEditText(getActivity());
		searchField.setSingleLine();
		searchField.setLines(1);
		searchField.setMaxLines(1);
		searchField.setHorizontallyScrolling(true);
		searchField.setEllipsize(TextUtils.TruncateAt.END);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.height = (int) (45 * dp);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		searchClearButton.setLayoutParams(params);
		containerLayout.addView(searchClearButton);
		
		// The id must be set before params1 uses it for the RIGHT_OF rule.
		searchClearButton.setId(R.id.clearBTSearch);
		searchClearButton.setBackgroundColor(getResources().getColor(R.color.holo_device_defaul_c2));
		searchClearButton.setImageResource(R.drawable.abc_ic_clear_holo_light);
		
		
		if (sdkVersion < 16) {
			searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.textfield_search_activated_holo_dark));
        } else {
        	searchField.setBackground(getResources().getDrawable(R.drawable.textfield_search_activated_holo_dark));
        }
		
		searchField.setHint(R.string.search);
		
		// Every edit is routed to searchWatcher.
		searchField.addTextChangedListener(searchWatcher);
		
		searchField.setCompoundDrawablesWithIntrinsicBounds(
				2130837755, 0, 0, 0);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params1.height = (int) (45 * dp);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params1.addRule(RelativeLayout.RIGHT_OF, searchClearButton.getId());
		searchField.setLayoutParams(params1);
		containerLayout.addView(searchField);
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abs__action_button_min_width));

		searchClearButton.setVisibility(View.GONE);
		searchField.setVisibility(View.GONE);
		
		searchClearButton.setOnClickListener(new WhiteListClearSearchClickListener(this));
		
		setupRightButton();
		
		// Called last because displayList passes the views created above to Utility.
		displayList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with the CallMenu style applied through a cloned inflater.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CallMenu); 
	    // clone the inflater using the ContextThemeWrapper
	    LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
	    // inflate the layout using the cloned inflater, not default inflater
        View vw = localInflater.inflate(R.layout.whitelist, container, false);
        
        // All three preference stores are opened here, so they are ready before onActivityCreated
        // and displayList run.
        prefs = MultiprocessPreferences
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		prefsEditor = prefs.edit();
		
        mainPrefs = getActivity().getSharedPreferences("MainPref",
				Context.MODE_PRIVATE);
        mainPrefsEditor = mainPrefs.edit();
        
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
        myPrefsEditor = myPrefs.edit();
        
        containerLayout = (RelativeLayout) vw.findViewById(R.id.rootLayoutWhite);
		
        blockAllLayout = (LinearLayout) vw.findViewById(R.id.linearLayout4);
		
		slidingDrawer = (WrappingSlidingDrawer) vw
				.findViewById(R.id.drawerWhite);
		drawerHandle = (ImageButton) vw.findViewById(R.id.handle);
    	
    	float dp = getResources().getDisplayMetrics().density;
        
        allowAllCheckBox = (CheckBox) vw.findViewById(R.id.allowall_checkbox);
		
		if (sdkVersion < 16) {
			// Before API 16 the checkbox gets an extra left padding of 20 dp, rounded by the added
			// 0.5. Example: density 1.5 and padding 0 give (int)30.5 = 30 px.
			allowAllCheckBox.setPadding((int) (allowAllCheckBox.getPaddingLeft() + (20 * dp + 0.5f)),
					allowAllCheckBox.getPaddingTop(), allowAllCheckBox.getPaddingRight(), allowAllCheckBox.getPaddingBottom());
        }
		
        CheckBox unknownCheckBox1 = (CheckBox) vw
				.findViewById(R.id.unknownCheckBox41);
		
        if (sdkVersion < 16) {
			unknownCheckBox1.setPadding((int) (unknownCheckBox1.getPaddingLeft() + (20 * dp + 0.5f)),
					unknownCheckBox1.getPaddingTop(), unknownCheckBox1.getPaddingRight(), unknownCheckBox1.getPaddingBottom());
        }
        		
		// Checked when either the call or the SMS unknown-number flag is on.
		if (prefs.getBoolean("blockunknownnumber", false) ||
				prefs.getBoolean("blockunknownnumber_sms", false)) {
			unknownCheckBox1.setChecked(true);
		} else {
			unknownCheckBox1.setChecked(false);
		}
		unknownCheckBox1.setOnCheckedChangeListener(new WhiteListUnknownCheckedListener(this));
        
		CheckBox forCalls = (CheckBox) vw
				.findViewById(R.id.forCallsCheckBox5);

		if (sdkVersion < 16) {
			forCalls.setPadding((int) (forCalls.getPaddingLeft() + (20 * dp + 0.5f)),
					forCalls.getPaddingTop(), forCalls.getPaddingRight(), forCalls.getPaddingBottom());
        }
		// An unset blockforcalls counts as true, so the box starts checked.
		if (prefs.getBoolean("blockforcalls", true)) {
			forCalls.setChecked(true);
		} else {
			forCalls.setChecked(false);
		}
		forCalls.setOnCheckedChangeListener(new WhiteListCallsCheckedListener(this));
		
		final CheckBox forSms = (CheckBox) vw
				.findViewById(R.id.forSmsCheckBox6);
		
		if (sdkVersion < 16) {
			forSms.setPadding((int) (forSms.getPaddingLeft() + (20 * dp + 0.5f)),
					forSms.getPaddingTop(), forSms.getPaddingRight(), forSms.getPaddingBottom());
        }
		// Below KitKat the SMS box simply mirrors blockforsms. From KitKat on, it depends on
		// blocksmskitkat.
		if (sdkVersion < android.os.Build.VERSION_CODES.KITKAT) {
			if (prefs.getBoolean("blockforsms", true)) {
				forSms.setChecked(true);
			} else {
				forSms.setChecked(false);
			}
			forSms.setOnCheckedChangeListener(new WhiteListSmsCheckedListener(this));
		} else {
			if (prefs.getBoolean("blocksmskitkat", false)) {
				try {
						// It is checked only when the app is the default SMS app and blockforsms
						// is on; if this check throws, the box keeps its inflated state.
						if (Utility.isDefaultSmsApp((getActivity().getApplicationContext()))) {
							if (prefs.getBoolean("blockforsms", true)) {
								forSms.setChecked(true);
							} else {
								forSms.setChecked(false);
							}
						} else {
							forSms.setChecked(false);
						}
				} catch (Exception e) {
					
				}
				
				forSms.setOnCheckedChangeListener(new WhiteListSmsDefaultCheckedListener(this));
			} else {				
				forSms.setTextColor(getActivity().getResources().getColor(R.color.holo_device_defaul_c));
				// The listener is attached before setChecked(false), so if the box was checked in
				// the layout, the listener receives that change.
				forSms.setOnCheckedChangeListener(new WhiteListSmsKitkatCheckedListener(this));
				forSms.setChecked(false);
		        
				// Clicks go to their own listener while SMS blocking for KitKat is off; the text
				// is shown in a different color.
				forSms.setOnClickListener(new WhiteListSmsKitkatClickListener(this));		        
			}
		}	
		slidingDrawer.setOnDrawerScrollListener(new WhiteListDrawerScrollListener(this));
		
		slidingDrawer.setOnDrawerOpenListener(new WhiteListDrawerOpenListener(this));
		    
		slidingDrawer.setOnDrawerCloseListener(new WhiteListDrawerCloseListener(this));
        
		allowAllCheckBox.setOnClickListener(new WhiteListAllowAllClickListener(this));
        
        // The screen width is split evenly among the three buttons. Example: a width of 1080 px
        // gives 360 px each.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        int width = size.x;
        	
        Button unBlockAllButton = (Button) vw.findViewById(R.id.unblockAllButton);
        unBlockAllButton.setWidth(width / 3);
        unBlockAllButton.setOnClickListener(new WhiteListUnblockAllClickListener(this));
        
        Button cancelButton = (Button) vw.findViewById(R.id.cancelBAButton);
        cancelButton.setWidth(width / 3);
        cancelButton.setOnClickListener(new WhiteListCancelClickListener(this));
        
        Button blockAllButton = (Button) vw.findViewById(R.id.blockAllButton);
        blockAllButton.setWidth(width / 3);
        blockAllButton.setOnClickListener(new WhiteListBlockAllClickListener(this));
        	
        
        return vw;
    }
		
	AbsListView.MultiChoiceModeListener multiChoiceListener = new WhiteListChoiceModeListener(this); 

	/**
	 * Resets addbtn_clicked and closes the database, as happens when the fragment is hidden.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
		if (dbAdapter != null) {
    		try {
				dbAdapter.close();
        	} catch (Exception e) {
				e.printStackTrace();
			}   
		}
	}
	
	
	/**
	 * position indexes whitelistItems directly, as filled by displayList.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String prefix1 = getActivity().getResources().getString(R.string.prefix_assigned);
		
		String prefix = prefix1 + " ";
		
		String number = ((WorldNumber) whitelistItems.get(position)).getNumber();
		// Removes the label and space added by displayList. Example: "P 123" becomes "123";
		// numbers without the label are passed unchanged.
		if (number.startsWith(prefix)) {
			selectedNumber = number.substring(prefix.length());
		} else {
			selectedNumber = number;
		}
		
		selectedDescription = ((WorldNumber) whitelistItems.get(position)).getDescription();
		showItemMenu();
	}
	
	/**
	 * Ends any multi-select action mode when the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (actionMode != null) {
		       actionMode.finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	}

}
