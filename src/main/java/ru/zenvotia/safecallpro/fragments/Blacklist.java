/*
 * List fragment that shows blacklist entries read through RemindersDbAdapter and lets the user
 * toggle blocking settings stored in MultiprocessPreferences. It also mirrors each black and white
 * entry into MultiprocessMyPref1 as string keys. onCreateView inflates the layout and wires
 * checkboxes and buttons to listener classes that receive this fragment. onActivityCreated creates
 * the list buffers, adapter, search bar and home button, then calls displayList. displayList
 * reloads everything from the database, rebuilds the mirror and adapter, starts LoadPhoneBookTask
 * and restores the scroll position. Static fields (listView, drawer, scroll state,
 * blacklistEntries, allNumbers, mainPrefs) are shared between instances and with the static
 * saveListPosition.
 */
package ru.zenvotia.safecallpro.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ClearableEditText;
import ru.zenvotia.safecallpro.Constants;
import ru.zenvotia.safecallpro.DialogClickListener;
import ru.zenvotia.safecallpro.FileLog;
import ru.zenvotia.safecallpro.ListAdaptBlacklist;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.WorldNumber;
import ru.zenvotia.safecallpro.WrappingSlidingDrawer;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1$Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1$MultiprocessSharedMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;
import ru.zenvotia.safecallpro.dialogs.DFragmentCntxMenu;

public class Blacklist extends ListFragment implements DialogClickListener {

    /**
     * Unified schedule button; its background is picked in onCreateView from the call, SMS and
     * schedule preferences.
     */
    Button scheduleButton;
    /**
     * Static so saveListPosition, which is static, can read the scroll state. It holds the list of
     * the last created instance until that instance's view is destroyed.
     */
    static ListView listView;
    /**
     * Scroll state written by saveListPosition and used once by restoreListPosition, which sets
     * needReturnPosition back to false before posting the restore.
     */
    static int savedFirstPosition;
    static int savedTopOffset;
    static boolean needReturnPosition;

    static String defaultTime = "00:00";

    ClearableEditText searchEditText;
    ImageButton clearButton;

    /**
     * Parallel lists with one element per blacklist row, in query order: index i in every black*
     * list describes the same database row. They are created in onActivityCreated and cleared and
     * refilled by displayList.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList blackNames = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackNumbers = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackIds = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackPrefixes = null;

    /**
     * Indexes into the black* lists whose prefix is not the no-prefix marker; displayList fills it
     * and checks it to decide how each row is labelled.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList validIndexes = null;

    @SuppressWarnings("rawtypes")
    private ArrayList blackModes = null;

    /**
     * Whitelist rows, parallel in the same way as the black* lists; showContextMenu scans
     * whiteNumbers for numbers under the selected prefix.
     */
    @SuppressWarnings("rawtypes")
    ArrayList whiteNumbers = null;
    @SuppressWarnings("rawtypes")
    private ArrayList whiteIds = null;
    @SuppressWarnings("rawtypes")
    private ArrayList whitePrefixes = null;
    @SuppressWarnings("rawtypes")
    private ArrayList whiteModes = null;

    @SuppressWarnings("rawtypes")
    private ArrayList blackExtraFlags = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackSchFrom = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackSchTill = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackAutoCheck = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackAutoCall = null;
    @SuppressWarnings("rawtypes")
    private ArrayList blackAutoSms = null;

    @SuppressWarnings("rawtypes")
    ArrayList numberListC = new ArrayList();
    @SuppressWarnings("rawtypes")
    ArrayList nameListC = new ArrayList();
    /**
     * displayList appends every database row of any type here, with its type in typeListB at the
     * same index; Blacklist$DialogWl passes these lists to DFragmentWl.
     */
    @SuppressWarnings("rawtypes")
    ArrayList numberListB = new ArrayList();
    @SuppressWarnings("rawtypes")
    ArrayList nameListB = new ArrayList();
    @SuppressWarnings("rawtypes")
    ArrayList typeListB = new ArrayList();
    @SuppressWarnings("rawtypes")
    ArrayList unusedList = new ArrayList();

    boolean pending = false;
    String pendingNumber;
    String pendingText;

    /**
     * Copy of blacklistEntries after sorting, cleared and refilled by each displayList; static, so
     * it is shared across instances.
     */
    @SuppressWarnings("rawtypes")
    static ArrayList allNumbers = new ArrayList();

    /**
     * Backing list for ListAdaptBlacklist. displayList appends one WorldNumber per blacklist row,
     * and onListItemClick indexes it by list position, so its order must match the adapter's
     * order.
     */
    static List blacklistEntries = new ArrayList();

    ListAdaptBlacklist listAdapter;

    LinearLayout blockAllLayout;

    /**
     * Multiprocess settings such as the blocking switches, sort order and schedule flags; changes
     * go through prefsEditor or a fresh edit().
     */
    MultiprocessPreferences$MultiprocessSharedPreferences prefs;
    MultiprocessPreferences$Editor prefsEditor;

    /**
     * Holds the per-number mirror that displayList clears and rewrites on every reload.
     */
    MultiprocessMyPref1$MultiprocessSharedMyPref1 myPrefs;
    MultiprocessMyPref1$Editor myPrefsEditor;

    /**
     * Set at the start of onCreateView; it selects setBackgroundDrawable or setBackground (added
     * in API 16) and the API 19 SMS branch.
     */
    int sdkVersion;

    /**
     * Private "MainPref" preferences, static and reassigned by each onCreateView; they hold UI
     * flags such as addbtn_clicked, showatt and debugtofile.
     */
    static SharedPreferences mainPrefs;

    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read first, because the padding, background and SMS branches below all depend on it.
        sdkVersion = Build.VERSION.SDK_INT;

        // apply own theme to inflater
        inflater = inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(),
                        2131230882));

        View v = inflater.inflate(2130968601, container, false);

        // Both editors are kept in fields; displayList reuses prefsEditor and replaces myPrefs and
        // myPrefsEditor with fresh ones.
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefsEditor = prefs.edit();
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
        myPrefsEditor = myPrefs.edit();

        mainPrefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        dbAdapter = new RemindersDbAdapter(getActivity());

        rootLayout = (RelativeLayout) v.findViewById(R.id.tabBlacklist);

        blockAllLayout = (LinearLayout) v.findViewById(R.id.block_all_layout);

        TextView headerText = (TextView) v.findViewById(R.id.headerText1);
        headerText.setTextColor(getActivity().getResources().getColor(2131361802));
        headerText.setOnClickListener(new TitleClickListener(this));

        statusText = (TextView) v.findViewById(R.id.text_status);

        drawer = (WrappingSlidingDrawer) v.findViewById(R.id.slidingDrawerBlacklist);
        drawerHandle = (ImageButton) v.findViewById(R.id.handleBlacklist);

        sortCheckBox = (CheckBox) v.findViewById(R.id.checkBoxSorting);
        // Below API 16, 20 dp converted to pixels with rounding is added to the left padding: at
        // density 2.0 that is (int)(40.0 + 0.5) = 40 px. The same adjustment is repeated for each
        // checkbox below.
        float scale = getResources().getDisplayMetrics().density;
        if (sdkVersion < 16) {
            sortCheckBox.setPadding(sortCheckBox.getPaddingLeft() + (int)(20.0f * scale + 0.5f), sortCheckBox.getPaddingTop(),
                    sortCheckBox.getPaddingRight(), sortCheckBox.getPaddingBottom());
        }

        CheckBox unknownNumbersCheckBox = (CheckBox) v.findViewById(R.id.checkBoxUnknownNumbers);
        if (sdkVersion < 16) {
            unknownNumbersCheckBox.setPadding(unknownNumbersCheckBox.getPaddingLeft() + (int)(20.0f * scale + 0.5f), unknownNumbersCheckBox.getPaddingTop(),
                    unknownNumbersCheckBox.getPaddingRight(), unknownNumbersCheckBox.getPaddingBottom());
        }
        // Checked when either the call flag or the SMS flag for unknown numbers is on; both
        // default to false.
        if (prefs.getBoolean("blockunknownnumber", false)
                || prefs.getBoolean("blockunknownnumber_sms", false)) {
            unknownNumbersCheckBox.setChecked(true);
        } else {
            unknownNumbersCheckBox.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so restoring the stored state
        // does not trigger it.
        unknownNumbersCheckBox
                .setOnCheckedChangeListener(new UnknownNumberCheckListener(this));

        CheckBox blockCallsCheckBox = (CheckBox) v.findViewById(R.id.checkBoxBlockCalls);
        if (sdkVersion < 16) {
            blockCallsCheckBox.setPadding(blockCallsCheckBox.getPaddingLeft() + (int)(20.0f * scale + 0.5f), blockCallsCheckBox.getPaddingTop(),
                    blockCallsCheckBox.getPaddingRight(), blockCallsCheckBox.getPaddingBottom());
        }
        // blockforcalls defaults to true, so the box starts checked when no value has been stored
        // yet.
        if (prefs.getBoolean("blockforcalls", true)) {
            blockCallsCheckBox.setChecked(true);
        } else {
            blockCallsCheckBox.setChecked(false);
        }
        blockCallsCheckBox
                .setOnCheckedChangeListener(new CallsCheckListener(this));

        CheckBox blockSmsCheckBox = (CheckBox) v.findViewById(R.id.checkBoxBlockSms);

        if (sdkVersion < 16) {
            blockSmsCheckBox.setPadding(blockSmsCheckBox.getPaddingLeft() + (int)(20.0f * scale + 0.5f), blockSmsCheckBox.getPaddingTop(),
                    blockSmsCheckBox.getPaddingRight(), blockSmsCheckBox.getPaddingBottom());
        }

        // Before API 19 the SMS box simply mirrors blockforsms. From API 19 on, the behaviour
        // depends on blocksmskitkat. When it is off, the box is forced unchecked, recolored, given
        // an extra click handler, and blockforsms is written as false so the stored state matches
        // the box.
        if (sdkVersion < 19) {
            if (prefs.getBoolean("blockforsms", true)) {
                blockSmsCheckBox.setChecked(true);
            } else {
                blockSmsCheckBox.setChecked(false);
            }
            blockSmsCheckBox
                    .setOnCheckedChangeListener(new SmsCheckListener(this));
        } else {
            if (!prefs.getBoolean("blocksmskitkat", false)) {
                blockSmsCheckBox.setTextColor(getActivity().getResources().getColor(2131361804));
                blockSmsCheckBox
                        .setOnCheckedChangeListener(new SmsKitkatCheckListener(this));
                // Unlike the other boxes, the listener is attached before setChecked(false) here,
                // so SmsKitkatCheckListener is called if the inflated box was checked.
                blockSmsCheckBox.setChecked(false);
                blockSmsCheckBox.setOnClickListener(new SmsKitkatClickListener(this));
                prefs.edit().putBoolean("blockforsms", false).apply();
            } else {
                // With blocksmskitkat on, the stored blockforsms is shown only if
                // Utility.isSmsBlockingAvailable confirms it; otherwise the flag is cleared. An
                // exception leaves the box as inflated, and the listener is still attached
                // afterwards.
                try {
                    if (!Utility.isSmsBlockingAvailable(getActivity().getApplicationContext())) {
                        blockSmsCheckBox.setChecked(false);
                        prefs.edit().putBoolean("blockforsms", false).apply();
                    } else if (prefs.getBoolean("blockforsms", true)) {
                        blockSmsCheckBox.setChecked(true);
                    } else {
                        blockSmsCheckBox.setChecked(false);
                    }
                } catch (Exception e) {
                }
                blockSmsCheckBox
                        .setOnCheckedChangeListener(new SmsPermissionCheckListener(this));
            }
        }

        final Button modeButton = (Button) v
                .findViewById(R.id.buttonBlacklistWhiteListModes);
        CheckBox whiteInBlackCheckBox = (CheckBox) v
                .findViewById(R.id.checkBoxWhiteInBlack);

        if (sdkVersion < 16) {
            whiteInBlackCheckBox.setPadding(whiteInBlackCheckBox.getPaddingLeft() + (int)(20.0f * scale + 0.5f), whiteInBlackCheckBox.getPaddingTop(),
                    whiteInBlackCheckBox.getPaddingRight(), whiteInBlackCheckBox.getPaddingBottom());
        }

        // whiteinblack (default true) also enables the mode button and sets its text color.
        // WhiteListCheckListener receives the button so that it can act on it when the box is
        // toggled.
        if (prefs.getBoolean("whiteinblack", true)) {
            whiteInBlackCheckBox.setChecked(true);
            modeButton.setTextColor(Color.BLACK);
            modeButton.setEnabled(true);
        } else {
            whiteInBlackCheckBox.setChecked(false);
            modeButton.setTextColor(Color.GRAY);
            modeButton.setEnabled(false);
        }

        whiteInBlackCheckBox
                .setOnCheckedChangeListener(new WhiteListCheckListener(this,
                        modeButton));

        modeButton.setOnClickListener(new WhiteListButtonListener(this));

        drawer.setOnDrawerScrollListener(new DrawerScrollListener(this));
        drawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
        drawer.setOnDrawerCloseListener(new DrawerCloseListener(this));

        sortCheckBox.setOnClickListener(new DrawerToggleClickListener(this));

        // Each of the three tab buttons gets a third of the display width in pixels: on a 1080 px
        // display that is 360 px each, and integer division drops any remainder (1081 / 3 = 360).
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        Button blockCallsButton = (Button) v
                .findViewById(R.id.button_block_calls);
        blockCallsButton.setWidth(screenWidth / 3);
        blockCallsButton.setOnClickListener(new BlockCallsClickListener(this));
        Button blockSmsButton = (Button) v.findViewById(R.id.button_block_sms);
        blockSmsButton.setWidth(screenWidth / 3);
        blockSmsButton.setOnClickListener(new BlockSmsClickListener(this));
        Button scheduleTabButton = (Button) v.findViewById(R.id.button_schedule);
        scheduleTabButton.setWidth(screenWidth / 3);
        scheduleTabButton.setOnClickListener(new ScheduleClickListener(this));

        absentNumberLayout = (RelativeLayout) v.findViewById(R.id.blockAbsentNumberRLayout);
        // The absent-number row is visible when either the call flag or the SMS flag for absent
        // numbers is set.
        if (prefs.getBoolean("blockabsentnumber", false)
                || prefs.getBoolean("blockabsentnumber_sms", false)) {
            absentNumberLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            absentNumberLayout.setVisibility(RelativeLayout.GONE);
        }
        absentNumberLayout.setOnClickListener(new AbsentNumberClickListener(this));

        final Animation inAnim = AnimationUtils.loadAnimation(getActivity(), 2131034118);
        final Animation outAnim = AnimationUtils.loadAnimation(getActivity(),
                2131034119);

        // For the call schedule button, the alternate drawable is used only when call blocking and
        // absent-number blocking for calls are both on; every other combination uses the default
        // drawable.
        Button blockCallsSchedule = (Button) v.findViewById(R.id.block_calls_schedule);
        if (prefs.getBoolean("blockforcalls", true)) {
            if (!prefs.getBoolean("blockabsentnumber", false)) {
                if (sdkVersion < 16) {
                    blockCallsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837726));
                } else {
                    blockCallsSchedule.setBackground(getActivity().getResources().getDrawable(2130837726));
                }
            } else {
                if (sdkVersion < 16) {
                    blockCallsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837724));
                } else {
                    blockCallsSchedule.setBackground(getActivity().getResources().getDrawable(2130837724));
                }
            }

        } else {
            if (sdkVersion < 16) {
                blockCallsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837726));
            } else {
                blockCallsSchedule.setBackground(getActivity().getResources().getDrawable(2130837726));
            }
        }
        blockCallsSchedule.setOnClickListener(new CallsScheduleClickListener(this, inAnim, outAnim));

        // The SMS schedule button follows the same rule as the call button, using blockforsms and
        // blockabsentnumber_sms.
        Button blockSmsSchedule = (Button) v.findViewById(R.id.block_sms_schedule);
        if (prefs.getBoolean("blockforsms", true)) {
            if (!prefs.getBoolean("blockabsentnumber_sms", false)) {
                if (sdkVersion < 16) {
                    blockSmsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837729));
                } else {
                    blockSmsSchedule.setBackground(getActivity().getResources().getDrawable(2130837729));
                }
            } else {
                if (sdkVersion < 16) {
                    blockSmsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837727));
                } else {
                    blockSmsSchedule.setBackground(getActivity().getResources().getDrawable(2130837727));
                }
            }

        } else {
            if (sdkVersion < 16) {
                blockSmsSchedule.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837729));
            } else {
                blockSmsSchedule.setBackground(getActivity().getResources().getDrawable(2130837729));
            }
        }
        blockSmsSchedule.setOnClickListener(new SmsScheduleClickListener(this, inAnim, outAnim));

        scheduleButton = (Button) v.findViewById(R.id.unified_schedule);

        // The unified button gets one drawable when calls or SMS blocking is on and commonsch is
        // set. It gets a second drawable when commonsch is off but schsw_blockabsentnumber and
        // both absent-number flags are on; the SMS flag counts only together with the call flag.
        // Every other case, including calls and SMS both off, falls to the default drawable.
        if (prefs.getBoolean("blockforcalls", true)
                || prefs.getBoolean("blockforsms", true)) {
            boolean commonSch = prefs.getBoolean("commonsch", false);
            if (commonSch) {
                if (sdkVersion < 16) {
                    scheduleButton.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837750));
                } else {
                    scheduleButton.setBackground(getActivity().getResources().getDrawable(2130837750));
                }
            } else {
                boolean swAbsentNumber = prefs.getBoolean("schsw_blockabsentnumber", false);
                if (swAbsentNumber) {
                    boolean swAbsentNumberCall = prefs.getBoolean("blockabsentnumber", false);
                    boolean swAbsentNumberSms = swAbsentNumberCall && prefs.getBoolean("blockabsentnumber_sms", false);
                    if (swAbsentNumberCall && swAbsentNumberSms) {
                        if (sdkVersion < 16) {
                            scheduleButton.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837753));
                        } else {
                            scheduleButton.setBackground(getActivity().getResources().getDrawable(2130837753));
                        }
                    } else {
                        if (sdkVersion < 16) {
                            scheduleButton.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837752));
                        } else {
                            scheduleButton.setBackground(getActivity().getResources().getDrawable(2130837752));
                        }
                    }
                } else {
                    if (sdkVersion < 16) {
                        scheduleButton.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837752));
                    } else {
                        scheduleButton.setBackground(getActivity().getResources().getDrawable(2130837752));
                    }
                }
            }
        } else {
            if (sdkVersion < 16) {
                scheduleButton.setBackgroundDrawable(getActivity().getResources().getDrawable(2130837752));
            } else {
                scheduleButton.setBackground(getActivity().getResources().getDrawable(2130837752));
            }
        }
        scheduleButton.setOnClickListener(new CommonScheduleClickListener(this, inAnim, outAnim));

        return v;
    }

    /**
     * Closes the drawer, then runs AddButtonHintTask as long as addbtn_clicked in MainPref is
     * false. onDestroy and setUserVisibleHint reset that flag to false, so the hint task can run
     * again later.
     */
    void checkAddButtonHint() {
        if (drawer != null) {
            drawer.close();
        }

        boolean addBtnClicked = mainPrefs.getBoolean("addbtn_clicked", false);
        if (!addBtnClicked) {
            // From API 11 the task goes to THREAD_POOL_EXECUTOR, so it does not wait behind other
            // AsyncTasks on the default serial executor; the same pattern is used in onDialogClick
            // and loadPhoneBook.
            if (Build.VERSION.SDK_INT >= 11) {
                new AddButtonHintTask(this, getActivity()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                new AddButtonHintTask(this, getActivity()).execute(new Void[0]);
            }
        }

    }

    @SuppressWarnings("unchecked")
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The working lists are created here, not at declaration, so displayList, which clears
        // them, must not run before this method.
        blackNames = new ArrayList();
        blackNumbers = new ArrayList();
        blackIds = new ArrayList();
        blackPrefixes = new ArrayList();
        validIndexes = new ArrayList();
        blackModes = new ArrayList();

        whiteNumbers = new ArrayList();
        whiteIds = new ArrayList();
        whitePrefixes = new ArrayList();
        whiteModes = new ArrayList();

        blackExtraFlags = new ArrayList();
        blackSchFrom = new ArrayList();
        blackSchTill = new ArrayList();
        blackAutoCheck = new ArrayList();
        blackAutoCall = new ArrayList();
        blackAutoSms = new ArrayList();

        listView = getListView();

        // The adapter wraps the static blacklistEntries; displayList later replaces it with a new
        // adapter over the same list.
        listAdapter = new ListAdaptBlacklist(getActivity(),
                2130968602, blacklistEntries);
        getListView().setAdapter(listAdapter);
        getListView().setFastScrollEnabled(true);

        // Modal multiple choice: a long press starts an action mode whose callbacks go to
        // SelectionModeListener.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(multiChoiceListener);

        float scale = getResources().getDisplayMetrics().density;

        // The hint image is added only on API 19 or later, when blocksmskitkat is off and showatt
        // in MainPref is still true. setBackground is safe to call directly because this branch
        // already requires API 19. The fade-in starts after 400 ms, lasts 1 s and plays twice
        // (repeat count 1). Any failure is only logged, and setup continues.
        try {
            if (!prefs
                    .getBoolean("blocksmskitkat", false)
                    && Build.VERSION.SDK_INT >= 19) {
                if (mainPrefs.getBoolean("showatt", true)) {
                    // add att image
                    hintImage = new ImageView(getActivity().getApplicationContext());
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    imageParams.height = (int) (45f * scale);
                    imageParams.width = (int) (45f * scale);

                    hintImage.setBackground(getResources().getDrawable(
                            2130837722));

                    // show animation
                    AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
                    animation1.setStartOffset(400);
                    animation1.setDuration(1000);
                    animation1.setRepeatCount(1);
                    hintImage.startAnimation(animation1);

                    hintImage.setLayoutParams(imageParams);
                    rootLayout.addView(hintImage);
                    hintImage.setOnClickListener(new HintImageClickListener2(this));
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        // The home button, clear button and search field are built in code and pinned to the
        // bottom of rootLayout; at density 1.5 each is (int)(45 * 1.5) = 67 px tall.
        homeButton = new ImageButton(getActivity());
        RelativeLayout.LayoutParams homeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        homeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        homeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        homeParams.height = (int) (45f * scale);
        homeParams.width = (int) (45f * scale);
        homeButton.setLayoutParams(homeParams);
        rootLayout.addView(homeButton);
	    if (sdkVersion < 16) {
            homeButton.setBackgroundDrawable(getResources().getDrawable(2130837794));
        } else {
            homeButton.setBackground(getResources().getDrawable(2130837794));
        }

	    clearButton = new ImageButton(getActivity());

	    searchEditText = new ClearableEditText(getActivity());
        searchEditText.setSingleLine();
        searchEditText.setLines(1);
        searchEditText.setMaxLines(1);
        searchEditText.setHorizontallyScrolling(true);
        searchEditText.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams searchBarPrams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams clearBtnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        clearBtnParams.height = (int) (45f * scale);

        clearBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clearBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        clearButton.setLayoutParams(clearBtnParams);
        rootLayout.addView(clearButton);
        // The clear button gets its id before the search field's RIGHT_OF rule refers to it.
        clearButton.setId(R.id.clearBlacklistButton);
        clearButton.setBackgroundColor(getResources().getColor(
                2131361803));
        clearButton.setImageResource(2130837719);

        if (sdkVersion < 16) {
            searchEditText.setBackgroundDrawable(getResources().getDrawable(2130837797));
        } else {
            searchEditText.setBackground(getResources().getDrawable(2130837797));
        }

        searchEditText.setHint(2131165400);
        searchEditText.addTextChangedListener(searchWatcher);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(2130837755,
                0, 0, 0);

        searchBarPrams.height = (int) (45f * scale);
        searchBarPrams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        searchBarPrams.addRule(RelativeLayout.RIGHT_OF, clearButton.getId());
        searchEditText.setLayoutParams(searchBarPrams);
        rootLayout.addView(searchEditText);

        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(2131427360));

        // Both the clear button and the search field start hidden.
        clearButton.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);

        clearButton.setOnClickListener(new ClearButtonClickListener(this));

        // initHomeButton needs the homeButton created above. displayList runs last because it uses
        // the adapter, lists and views set up in this method.
        initHomeButton();

        displayList();
    }

    private RemindersDbAdapter dbAdapter;
    private String selectedNumber;
    private String selectedPrefix;

	/**
	 * Derives selectedNumber from the tapped entry. The label is the same resource string
	 * displayList puts before prefixed rows, followed by a space. If the name equals one
	 * particular resource string, the number is taken from getNumber() with the label cut off. If
	 * the name starts with the label, the label is cut from the name. Otherwise the whole name is
	 * used. Example: with label "X", the name "X 123" gives "123".
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String startNumber = getActivity().getResources().getString(2131165484) + " ";
        String name = ((WorldNumber) blacklistEntries.get(position)).getName();
        String number = ((WorldNumber) blacklistEntries.get(position)).getNumber();

        if (name.equalsIgnoreCase(getActivity().getResources().getString(2131165652))) {
            selectedNumber = number.substring(startNumber.length());
        } else {
            if (name.startsWith(startNumber)) {
                selectedNumber = name.substring(startNumber.length());
            } else {
                selectedNumber = name;
            }
        }
        selectedPrefix = ((WorldNumber) blacklistEntries.get(position)).getPrefix();

        showContextMenu();
    }

    /**
     * Closes the drawer and saves the scroll position before opening DFragmentCntxMenu, so that
     * onDialogClick can restore the position afterwards. The number, type "b", prefix and the
     * whitelisted numbers starting with that prefix are handed over through static setters before
     * show. Example: prefix "12" with white numbers "123" and "456" passes ["123"]. Request code
     * 765 and the target fragment let the dialog return results to this fragment. Any exception is
     * shown as a toast.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void showContextMenu() {

        if (drawer != null) drawer.close();

        saveListPosition();

        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DFragmentCntxMenu dialogFragment = DFragmentCntxMenu
                    .newInstance();
            DFragmentCntxMenu.setNumber(selectedNumber);
            DFragmentCntxMenu.setType("b");
            DFragmentCntxMenu.setMode(selectedPrefix);

            ArrayList tempList = new ArrayList();
            for (int i = 0; i < whiteNumbers.size(); i++) {
                if (((String) whiteNumbers.get(i)).startsWith(selectedPrefix)) {
                    tempList.add((String) whiteNumbers.get(i));
                }
            }

            DFragmentCntxMenu.setStoredList(tempList);

            dialogFragment.setCancelable(false);
            // Show DialogFragment
            dialogFragment.setTargetFragment(this, 765);
            dialogFragment.show(fm, "DFragmentCntxMenu");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (drawer != null) {
            drawer.close();
        }

	    // Ends any selection action mode so it does not stay open while the fragment is paused.
	    if (actionMode != null) {
		    actionMode.finish();
	    }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug("CAS_ onResume");
    }

    /**
     * Runs at most once per saveListPosition, because the flag is cleared before
     * ScrollRestoreRunnable2 is posted. The post makes the restore run later on the UI thread,
     * after work already queued, such as the adapter swap in displayList.
     */
    private void restoreListPosition() {
        Logger.logDebug("BAR_ needReturnPosition=" + needReturnPosition);
        if (needReturnPosition) {
            try {
                needReturnPosition = false;
                Logger.logDebug("BAR_ index=" + savedFirstPosition + " top=" + savedTopOffset);
                // restore position
                if (getListView() != null) {
                    getListView().post(new ScrollRestoreRunnable2(this));
                }
            } catch (Exception e) {
                Logger.logError("BAR_ " + e.getMessage());
            }
        }
    }

    /**
     * Records the first visible row and its pixel offset from the list's top padding. Example: row
     * 12 scrolled up 30 px with top padding 0 gives savedFirstPosition 12 and savedTopOffset -30.
     * With no child views the offset is 0. needReturnPosition is set even when listView is null,
     * and a later restore then reuses the previously stored values.
     */
    public static void saveListPosition() {
        try {
            if (listView != null) {
                savedFirstPosition = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                savedTopOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
            }
            needReturnPosition = true;
        } catch (Exception e) {
            Logger.logError("BAR_ " + e.getMessage());
        }
    }

	/**
	 * Implements DialogClickListener: starts Blacklist$DialogWl to build and show DFragmentWl,
	 * then restores the position that showContextMenu saved.
	 */
	@Override
    public void onDialogClick() {
        if (Build.VERSION.SDK_INT >= 11) {
            new Blacklist$DialogWl(this, getActivity()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new Blacklist$DialogWl(this, getActivity()).execute(new Void[0]);
        }

        restoreListPosition();
    }

    /**
     * Static and reassigned by every onCreateView, so it refers to the drawer of the most recently
     * created view.
     */
    static WrappingSlidingDrawer drawer;
    ImageButton drawerHandle;

    RelativeLayout absentNumberLayout;

    CheckBox sortCheckBox;

    TextView statusText;

    RelativeLayout rootLayout;

    ImageButton homeButton;
    private void initHomeButton() {
        homeButton.setOnClickListener(new HomeButtonClickListener(this));
    }

    ImageView hintImage;

    /**
     * Builds a non-cancelable dialog from a custom layout with only an OK button, which just
     * dismisses it. showUnblockAllInfo differs only in its message string.
     */
    final void showBlockAllInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

        LayoutInflater inflater = (LayoutInflater) (getActivity())
                .getLayoutInflater();
        View layout = inflater.inflate(2130968619, null);
        layout.setBackgroundColor(getResources().getColor(2131361795));
        builder.setView(layout);

        TextView text = (TextView) layout.findViewById(R.id.text);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(2131165234));
        text.setText(getResources().getString(2131165487));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                2131427361));
        builder.setNegativeButton(android.R.string.ok,
                null);
        builder.create().show();
    }

    final void showUnblockAllInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

        LayoutInflater inflater = (LayoutInflater) (getActivity())
                .getLayoutInflater();
        View layout = inflater.inflate(2130968619, null);
        layout.setBackgroundColor(getResources().getColor(2131361795));
        builder.setView(layout);

        TextView text = (TextView) layout.findViewById(R.id.text);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(2131165234));
        text.setText(getResources().getString(2131165488));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                2131427361));
        builder.setNegativeButton(android.R.string.ok,
                null);
        builder.create().show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus. Nothing happens when no view has
     * focus, and any exception is swallowed.
     */
    final void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {

        }
    }

	/**
	 * Full reload in this order: clear the lists, read every database row, rewrite the
	 * MultiprocessMyPref1 mirror, build labels, sort, attach a new adapter, show the block-all or
	 * empty state, close the database, start LoadPhoneBookTask, and restore the scroll position.
	 * The database read and preference writes run on the calling thread, which is the UI thread
	 * when this is called from onActivityCreated.
	 */
	@SuppressWarnings("unchecked")
	public void displayList() {
		Logger.logInfo("It Started displayList");
		boolean needToLog = mainPrefs.getBoolean("debugtofile", false);

		if (needToLog)
			FileLog.logInfo("BlackList", "It Started displayList");

		// emptyblacklist is reset first and is set true again only if the list ends up empty while
		// neither blockall nor unblockall is on.
		prefsEditor.putBoolean("emptyblacklist", false).apply();

		blackNames.clear();
		blackNumbers.clear();
		blackIds.clear();
		blackPrefixes.clear();
		validIndexes.clear();
		blackModes.clear();

		whiteNumbers.clear();
		whiteIds.clear();
		whitePrefixes.clear();
		whiteModes.clear();
		allNumbers.clear();
		listAdapter.clear();

		blackExtraFlags.clear();
		blackSchFrom.clear();
		blackSchTill.clear();
		blackAutoCheck.clear();
		blackAutoCall.clear();
		blackAutoSms.clear();

		Cursor c = null;
		try {
			// A new adapter is opened on every call. If open throws, the error is only printed and
			// the query below is still attempted.
			dbAdapter = new RemindersDbAdapter(getActivity());
			dbAdapter.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			c = dbAdapter.queryAll();
			c.moveToFirst();

			if (c.moveToFirst()) {
				do {

					String recID = c.getString(c.getColumnIndex("d"));
					String numberTemp = c.getString(c.getColumnIndex("number"));
					String nameTemp = c.getString(c.getColumnIndex("title_name"));
					String elderTemp = c.getString(c.getColumnIndex("startsWith"));
					String modeTemp = c.getString(c.getColumnIndex("mode"));
					String typeTemp = c.getString(c.getColumnIndex("typeList"));
					String extraFlags = c.getString(c.getColumnIndex("false"));
					String schFrom = c.getString(c.getColumnIndex("schFrom"));
					String schTill = c.getString(c.getColumnIndex("schTill"));
					String autoCheck = c.getString(c.getColumnIndex("autoCheck"));
					String autoCall = c.getString(c.getColumnIndex("autoCall"));
					String autoSms = c.getString(c.getColumnIndex("autoSMS"));

					// Types are compared ignoring case: "b" rows fill the black* lists and "w"
					// rows fill the white* lists. Rows of any type also go to the B lists. A null
					// type throws before anything is added for that row, which ends the loop and
					// keeps the rows read so far.
					if (typeTemp.equalsIgnoreCase("b")) {
						blackNumbers.add(numberTemp);
						blackNames.add(nameTemp);
						blackPrefixes.add(elderTemp);
						blackModes.add(modeTemp);
						blackIds.add(recID);
						blackExtraFlags.add(extraFlags);
						blackSchFrom.add(schFrom);
						blackSchTill.add(schTill);
						blackAutoCheck.add(autoCheck);

						// An empty auto-call or auto-SMS value is stored as a single space. This
						// keeps every field non-empty in the joined value built below, so the
						// value never ends with a bare separator.
						if (autoCall.equalsIgnoreCase(""))
							blackAutoCall.add(" ");
						else
							blackAutoCall.add(autoCall);

						if (autoSms.equalsIgnoreCase(""))
							blackAutoSms.add(" ");
						else
							blackAutoSms.add(autoSms);
					}

					if (typeTemp.equalsIgnoreCase("w")) {
						whiteNumbers.add(numberTemp);
						whitePrefixes.add(elderTemp);
						whiteModes.add(modeTemp);
						whiteIds.add(recID);
					}

					typeListB.add(typeTemp);
					numberListB.add(numberTemp);
					nameListB.add(nameTemp);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Logger.logError("DDS Exception in Blacklist " + e.getMessage());

			if (mainPrefs.getBoolean("debugtofile", false))
				FileLog.logError("BlackList", "Exception in Blacklist " + e.getMessage());
		} finally {
			try {
				if (c != null && !c.isClosed())
					c.close();
			} catch (Exception e) {
				Logger.logError("DDS Exception in Blacklist " + e.getMessage());
			}
		}

		// The mirror is rebuilt from scratch: clear and commit remove the stored keys before the
		// new puts, so numbers deleted from the database do not remain.
		myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(getActivity());
		myPrefsEditor = myPrefs.edit();
		myPrefsEditor.clear();
		myPrefsEditor.commit();

		// Each black number becomes the key "number_" plus the number in lowercase. The value
		// joins eight fields with "|||": lowercased prefix, mode, extra flags, schedule from,
		// schedule till, auto-check, auto-call and auto-SMS. Example: number "AB1", prefix "x",
		// mode "1" and the other fields "a" through "f" give key "number_ab1" and value
		// "x|||1|||a|||b|||c|||d|||e|||f". A duplicate number overwrites the earlier value.
		for (int i = 0; i < blackNumbers.size(); i++) {
			String elderTemp = ((String) blackPrefixes.get(i)).toLowerCase(Locale.ENGLISH);
			String modeTemp = (String) blackModes.get(i);
			String extraFlags = (String) blackExtraFlags.get(i);
			String schFrom = (String) blackSchFrom.get(i);
			String schTill = (String) blackSchTill.get(i);
			String autoCheck = (String) blackAutoCheck.get(i);
			String autoCall = (String) blackAutoCall.get(i);
			String autoSms = (String) blackAutoSms.get(i);

			String temp = elderTemp + "|||" + modeTemp + "|||" + extraFlags + "|||" + schFrom + "|||" + schTill + "|||"
					+ autoCheck + "|||" + autoCall + "|||" + autoSms;

			myPrefsEditor.putString("number_" + ((String) blackNumbers.get(i)).toLowerCase(Locale.ENGLISH), temp);
			myPrefsEditor.apply();
		}

		// White numbers use the key "wnumber_" plus the lowercased number and store only the
		// lowercased prefix. Because both kinds of key are lowercased, a lookup must lowercase its
		// number to match.
		for (int i = 0; i < whiteNumbers.size(); i++) {
			String elderTemp = ((String) whitePrefixes.get(i)).toLowerCase(Locale.ENGLISH);

			myPrefsEditor.putString("wnumber_" + ((String) whiteNumbers.get(i)).toLowerCase(Locale.ENGLISH), elderTemp);
			myPrefsEditor.apply();
		}

		// "()$%^&" marks entries without a prefix
		for (int i = 0; i < blackPrefixes.size(); i++) {
			String temp = (String) blackPrefixes.get(i);
			if (!temp.equalsIgnoreCase("()$%^&")) {
				validIndexes.add(Integer.valueOf(i));
			}
		}

		// Rows with a real prefix show the label and a space before both number and name. When
		// whiteinblack is on and any white number starts with the black number, the number text is
		// replaced by a fixed resource string: black "12" with white "125" is replaced, while
		// white "13" keeps the label form. Rows with the no-prefix marker show number and name
		// unchanged.
		String strTemp = getActivity().getResources().getString(2131165484);

		String[] m_Name = new String[blackNumbers.size()];
		String[] m_not = new String[blackNames.size()];

		for (int i = 0; i < blackNumbers.size(); i++) {
			if (validIndexes.contains(i)) {
				m_Name[i] = strTemp + " " + blackNumbers.get(i);
				m_not[i] = strTemp + " " + blackNames.get(i);

				if (prefs.getBoolean("whiteinblack", true)) {
					for (int j = 0; j < whiteNumbers.size(); j++) {
						if (((String) whiteNumbers.get(j)).startsWith((String) blackNumbers
								.get(i))) {
							m_Name[i] = getResources().getString(
									2131165652);
						}
					}
				}

			} else {
				m_Name[i] = (String) blackNumbers.get(i);
				m_not[i] = (String) blackNames.get(i);
			}
		}

		// m_not is the first WorldNumber argument and m_Name the second. The black* lists are read
		// at the same index, so they must all have the same length.
		for (int i = 0; i < m_Name.length; i++) {
			WorldNumber wn = new WorldNumber(m_not[i], m_Name[i],
					(String) blackModes.get(i), (String) blackIds.get(i),
					(String) blackExtraFlags.get(i), (String) blackSchFrom.get(i), (String) blackSchTill.get(i), (String) blackPrefixes.get(i));
			blacklistEntries.add(wn);
		}

		// Only "ascending" sorts; any other value, including the default "none", keeps the
		// database order.
		String sortBlacklist = prefs.getString("sorting_blacklist", "none");
		if (sortBlacklist.equalsIgnoreCase("ascending")) {
			Collections.sort(blacklistEntries, new AscendingNumberComparator(this));
		}

		// allNumbers receives the entries after sorting, so it starts in the same order as
		// blacklistEntries.
		allNumbers.addAll(blacklistEntries);

		// A new adapter over the same static list replaces the one set in onActivityCreated.
		listAdapter = new ListAdaptBlacklist(getActivity(),
				2130968602, blacklistEntries);
		getListView().setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		prefsEditor.putBoolean("nothingblocked", false).apply();

		// If both blockall and unblockall are set, both state views are applied, with the
		// unblock-all view last.
		if ((prefs.getBoolean("blockall", false))
				|| (prefs.getBoolean("unblockall", false))) {
			if (prefs.getBoolean("blockall", false)) {
				Utility.showBlockAllState("blacklist", getActivity(), getView(), blockAllLayout, getListView(), drawer, searchEditText,
						clearButton, homeButton, rootLayout);
			}
			if (prefs.getBoolean("unblockall", false)) {
				Utility.showUnblockAllState("blacklist", getActivity(), getView(), blockAllLayout, getListView(), drawer, searchEditText,
						clearButton, homeButton, rootLayout);
			}
		} else {
			if (getListView().getCount() == 0) {
				prefsEditor.putBoolean("emptyblacklist", true).apply();
				Utility.showEmptyListInfo("blacklist", getActivity(), getView(), getListView(), drawer);
				if (!prefs.getBoolean("blockabsentnumber", false)
						&& !prefs.getBoolean("blockabsentnumber_sms", false)
						&& !prefs.getBoolean("blockunknownnumber", false)) {
					prefs.getBoolean("blockunknownnumber_sms", false);
				}
			}
		}

		// The database is closed here, before the background phone book load starts.
		if (dbAdapter != null) {
			try {
				dbAdapter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Calling restoreListPosition last means the restore is queued after the new adapter has
		// been attached.
		loadPhoneBook();

		restoreListPosition();
	}

	/**
	 * LoadPhoneBookTask receives statusText, which onCreateView assigns, so this must run after
	 * onCreateView.
	 */
	private void loadPhoneBook() {
        Logger.logInfo("getPhoneBook");

        if (Build.VERSION.SDK_INT >= 11) {
            new LoadPhoneBookTask(this, getActivity(), statusText).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new LoadPhoneBookTask(this, getActivity(), statusText).execute(new Void[0]);
        }
    }

    /**
     * Field initializers run at construction, so both listeners exist before onActivityCreated
     * attaches them.
     */
    private TextWatcher searchWatcher = new SearchTextWatcher(this);

    AbsListView.MultiChoiceModeListener multiChoiceListener = new SelectionModeListener(this);

	/**
	 * Ended in onPause and when the fragment is hidden from the user; only setUserVisibleHint also
	 * sets it back to null.
	 */
	ActionMode actionMode;

    @Override
    public void onDestroyView() {
        // Compares against this fragment's own list before clearing, so destroying an older
        // instance does not clear a newer instance's list.
        if (listView == getListView()) {
            listView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

	    // Resetting addbtn_clicked lets checkAddButtonHint run AddButtonHintTask again. The
	    // database adapter is closed, and any error is ignored.
	    mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();

	    if (dbAdapter != null) {
		    try {
			    dbAdapter.close();
		    } catch (Exception e) {
		    }
	    }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when told the fragment is not visible to the user while isVisible() is still
        // true. It then resets addbtn_clicked, closes the database, sets the static
        // Constants.callBlockEnabled to true, and ends any selection action mode.
        if (isVisible() && !isVisibleToUser) {
            Logger.logDebug("FFF Not visible fragment.");
            mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();

            if (dbAdapter != null) {
                try {
                    dbAdapter.close();
                } catch (Exception e) {
                }
            }
            Constants.callBlockEnabled = true;

            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

}
