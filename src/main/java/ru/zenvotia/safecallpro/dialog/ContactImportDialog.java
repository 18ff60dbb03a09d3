/*
 * Lets the user pick phone numbers to add to a list kept in ListDatabase, either by ticking
 * contacts passed in through the fragment arguments or by ticking contact groups read from the
 * system contacts provider. onCreateDialog builds a select-all checkbox in the title, a radio
 * toggle between contacts and groups, a search box and the lists, and the positive button starts
 * one of two AsyncTasks depending on groupMode. AddSelectedTask maps checked adapter positions
 * onto allItems and inserts them directly. GroupImportTask gathers numbers from the chosen groups
 * through loadContactsInGroup, drops those already stored, asks for confirmation and then hands
 * the rest to AddNumbersTask. The tasks share the fragment's prefs and database fields, pick the
 * white or black list from the "tab" and "openwl" preferences, and AddSelectedTask and
 * AddNumbersTask finish by asking the host activity to refresh.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.adapters.ContactAdapter;
import ru.zenvotia.safecallpro.model.ContactItem;

public class ContactImportDialog extends DialogFragment {
    FragmentActivity activity;
    ContactAdapter contactAdapter;
    EditText searchEdit;
    ListView contactListView;
    /**
     * Filled in onCreateDialog from numberList and nameList; both arrays get the length of the
     * longer list, so unmatched slots stay null.
     */
    String[] contactNumbers;
    String[] contactNames;
    ListView groupListView;
    Context appContext;
    SharedPreferences prefs;
    /**
     * Filled on the background thread of AddSelectedTask in allItems order, parallel by index with
     * selectedNames.
     */
    ArrayList<String> selectedNumbers = new ArrayList<>();
    ArrayList<String> selectedNames = new ArrayList<>();
    /**
     * The list handed to ContactAdapter; the click handlers compare it with allItems to decide
     * whether a row position must be mapped to a full-list index.
     */
    List<ContactItem> contactItems = new ArrayList<>();
    ArrayAdapter<String> groupAdapter;
    ArrayList<String> groupIds = new ArrayList<>();
    ArrayList<String> groupNames = new ArrayList<>();
    /**
     * excludedNumbers comes from the "numberListB" argument, numberList and nameList from
     * "numberListC" and "nameListC"; the empty initial values remain when reading the arguments
     * throws.
     */
    private ArrayList<String> nameList = new ArrayList<>(), numberList = new ArrayList<>(), excludedNumbers = new ArrayList<>();
    /**
     * Kept parallel with selectedGroupNames: index i of both lists describes the same chosen
     * group.
     */
    private ArrayList<Integer> selectedGroupIds = new ArrayList<>();
    private ArrayList<String> selectedGroupNames = new ArrayList<>();
    /**
     * Sorted copy of every contact offered; selection indices stored in the adapter and read by
     * AddSelectedTask refer to positions in this list.
     */
    ArrayList<ContactItem> allItems = new ArrayList<>();
    /**
     * groupsLoaded makes the groups query run once per dialog; groupMode decides which list the
     * select-all box acts on and which task the positive button starts.
     */
    boolean groupsLoaded, groupMode;
    /**
     * Created in onCreateDialog but not opened there; each task opens it in onPreExecute and
     * closes it in onPostExecute.
     */
    private ListDatabase database;

    int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Returns a fragment with no arguments; if the caller sets none, getArguments() yields null,
     * the resulting exceptions in onCreateDialog are caught and logged, and the contact list stays
     * empty.
     */
    public static ContactImportDialog newInstance() {
        return new ContactImportDialog();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // All dialogs built here use a dark theme wrapper around the activity, while the content
        // layouts set their own white background.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));


        activity = getActivity();
        appContext = getActivity().getApplicationContext();
        // The same "MainPref" preferences are read later by the tasks and by onDestroy, so they
        // must be loaded before any of those run.
        prefs = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        database = new ListDatabase(getActivity());


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogTitle = inflater.inflate(ru.zenvotia.safecallpro.R.layout.titledialog, null);
        builder.setCustomTitle(dialogTitle);
        TextView titleTextView = (TextView) dialogTitle.findViewById(ru.zenvotia.safecallpro.R.id.textTitle);
        titleTextView.setText(appContext.getResources().getString(ru.zenvotia.safecallpro.R.string.add_from_contacts));

        // The select-all box sits in the custom title view, so it stays visible in both contacts
        // and groups mode.
        final CheckBox chkAll = (CheckBox) dialogTitle
                .findViewById(ru.zenvotia.safecallpro.R.id.chkAll);
        chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Checking in group mode appends every loaded group id, parsed as an int, and name
                // to the selection and ticks each row; unchecking empties both selection lists and
                // unticks every row.
                if (groupMode) {
                    if (isChecked) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            selectedGroupIds.add(Integer.parseInt(groupIds.get(i)));
                            selectedGroupNames.add(groupNames.get(i));
                            groupListView.setItemChecked(i, true);
                        }
                    } else {

                        selectedGroupIds.clear();
                        selectedGroupNames.clear();

                        for (int i = 0; i < groupListView.getCount(); i++) {
                            groupListView.setItemChecked(i, false);
                        }
                    }
                } else {
                    // The adapter selection is cleared first so that toggleSelection below always
                    // turns items on. Each visible row is looked up in allItems, so with a filter
                    // showing 2 of 10 contacts only those two full-list indices end up selected;
                    // the loop assumes the adapter count matches contactItems.
                    if (isChecked) {
                        contactAdapter.clearSelection();
                        for (int i = 0; i < contactAdapter.getCount(); i++) {
                            contactListView.setItemChecked(i, true);

                            contactAdapter.toggleSelection(allItems.indexOf(contactItems.get(i)));
                        }


                    } else {
                        // Unchecking clears the adapter selection as a whole, including contacts
                        // hidden by the current filter.
                        contactAdapter.clearSelection();
                        for (int i = 0; i < contactAdapter.getCount(); i++) {
                            contactListView.setItemChecked(i, false);

                        }
                    }
                }
            }
        });


        try {
            excludedNumbers = getArguments().getStringArrayList("numberListB");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }


        try {
            numberList = getArguments().getStringArrayList("numberListC");
            nameList = getArguments().getStringArrayList("nameListC");
            AppLog.debug("DSA_ numberListC size =" + numberList.size());
        } catch (Exception e) {
            AppLog.error("DSA_" + e.getMessage());

        }


        // Numbers that are already in the list are not offered again
        if (!excludedNumbers.isEmpty()) {
            // Each excluded number removes only its first occurrence, and the same index is
            // removed from nameList to keep the two lists aligned. Example: numbers [A, B, C],
            // names [a, b, c], excluded [B] gives [A, C] and [a, c].
            for (int i = 0; i < excludedNumbers.size(); i++) {
                if (numberList.contains(excludedNumbers.get(i))) {
                    int ind = numberList.indexOf(excludedNumbers.get(i));
                    numberList.remove(ind);
                    nameList.remove(ind);
                    contactNumbers = new String[numberList.size()];
                    contactNames = new String[numberList.size()];
                }

            }
        }


        // Sizing both arrays to the longer list lets both copy loops below run without
        // overrunning. Example: 3 numbers and 2 names give two arrays of length 3 with
        // contactNames[2] left null.
        if (numberList.size() >= nameList.size()) {
            contactNumbers = new String[numberList.size()];
            contactNames = new String[numberList.size()];
        } else {
            contactNumbers = new String[nameList.size()];
            contactNames = new String[nameList.size()];
        }
        for (int i = 0; i < numberList.size(); i++) {
            contactNumbers[i] = numberList.get(i);

        }

        for (int i = 0; i < nameList.size(); i++) {
            contactNames[i] = nameList.get(i);

        }

        // Pairs the name and number at each index into one ContactItem.
        if (contactNumbers.length == contactNames.length) {
            for (int i = 0; i < contactNumbers.length; i++) {
                ContactItem contactItem = new ContactItem(contactNames[i], contactNumbers[i]);
                contactItems.add(contactItem);
            }
        } else if (contactNumbers.length > contactNames.length) {
            for (int i = 0; i < contactNumbers.length; i++) {
                ContactItem contactItem = new ContactItem(contactNumbers[i], contactNumbers[i]);
                contactItems.add(contactItem);
            }

        } else {
            for (int i = 0; i < contactNames.length; i++) {
                ContactItem contactItem = new ContactItem(contactNumbers[i], contactNumbers[i]);
                contactItems.add(contactItem);
            }
        }
        // Sorting case-insensitively by name fixes the order of allItems, so adapter positions and
        // stored indices follow alphabetical order rather than the order of the arguments.
        Collections.sort(contactItems, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem item1, ContactItem item2) {
                return item1.getName().compareToIgnoreCase(item2.getName());
            }
        });

        // allItems and contactItems hold the same ContactItem objects, so indexOf in the handlers
        // locates a visible item's position in the full list.
        allItems.addAll(contactItems);
        contactAdapter = new ContactAdapter(getActivity(), ru.zenvotia.safecallpro.R.layout.listview_item, contactItems);

        contactListView = new ListView(getActivity());
        contactListView.setAdapter(contactAdapter);
        contactListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView,
                                            View view, int i, long l) {
                        // Map the position in the (possibly filtered) list to the full list
                        int p;
                        // When the lists differ, the row is looked up in the full list. Example: a
                        // filter leaves the contact at allItems index 7 as row 0, so a click on
                        // row 0 toggles selection 7.
                        if (!allItems.equals(contactItems)) {
                            ContactItem contactItem = contactItems.get(i);
                            p = allItems.indexOf(contactItem);
                        } else {
                            p = i;
                        }
                        contactAdapter.toggleSelection(p);
                    }
                });


        searchEdit = new EditText(activity);
        searchEdit.setSingleLine();
        searchEdit.setLines(1);
        searchEdit.setMaxLines(1);
        searchEdit.setHorizontallyScrolling(true);
        searchEdit.setEllipsize(TextUtils.TruncateAt.END);
        // The keyboard shows a Done action, and the single-line settings keep long queries on one
        // scrolling line.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);


        // setBackground exists only from API 16, so older devices use setBackgroundDrawable for
        // the same drawable.
        if (sdkVersion < 16) {
            searchEdit.setBackgroundDrawable(getResources().getDrawable(ru.zenvotia.safecallpro.R.drawable.filtertext_shape));
        } else {
            searchEdit.setBackground(getResources().getDrawable(ru.zenvotia.safecallpro.R.drawable.filtertext_shape));
        }


        searchEdit.setHint(ru.zenvotia.safecallpro.R.string.search_dfragment5);


        // searchWatcher is a field initialised when the fragment is constructed, so it already
        // exists when it is attached here.
        searchEdit.addTextChangedListener(searchWatcher);


        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(appContext.getResources().getColor(ru.zenvotia.safecallpro.R.color.white));


        // Created empty; its adapter and click handler are attached only the first time the groups
        // tab is chosen.
        groupListView = new ListView(activity);


        FrameLayout frameLayout = new FrameLayout(activity);
        View fl = activity.getLayoutInflater().inflate(ru.zenvotia.safecallpro.R.layout.container_radio_buttons, null, false);
        frameLayout.addView(fl);

        // Switching tabs swaps child views of layout below the toggle frame and resets the
        // selection of the tab being left.
        RadioGroup toggle = (RadioGroup) fl.findViewById(ru.zenvotia.safecallpro.R.id.toggle);
        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == ru.zenvotia.safecallpro.R.id.groups) {
                    groupMode = true;

                    // The contact selection is cleared before the list is removed, so returning to
                    // contacts starts with nothing ticked.
                    if (contactListView != null) {
                        contactAdapter.clearSelection();
                        for (int i = 0; i < contactAdapter.getCount(); i++) {
                            contactListView.setItemChecked(i, false);
                        }
                        contactAdapter.notifyDataSetChanged();
                        layout.removeView(contactListView);
                    }

                    if (searchEdit != null) {
                        layout.removeView(searchEdit);
                    }

                    // groupMode is already true here, so if the box was ticked its listener runs
                    // the group branch and empties any group selection; setting an unticked box to
                    // false fires no callback.
                    chkAll.setChecked(false);
                    // Appended after the toggle frame, taking the place of the removed search box
                    // and contact list.
                    layout.addView(groupListView);


                    AppLog.debug("VBN_ firstClick=" + groupsLoaded);
                    // Contact groups are queried only the first time this tab is shown
                    if (!groupsLoaded) {
                        // The flag is set before querying, so a null cursor still counts as loaded
                        // and the query is not repeated.
                        groupsLoaded = true;
                        // The projection puts _ID at index 0 and TITLE at index 1, which is how
                        // the loop below reads each row.
                        Cursor cursor = appContext.getContentResolver().query(
                                ContactsContract.Groups.CONTENT_URI,
                                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                                null,
                                null,
                                null
                        );

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                String groupName = cursor.getString(1);
                                String groupId = cursor.getString(0);

                                groupNames.add(groupName);
                                groupIds.add(groupId);
                            }
                        }

                        AppLog.debug("VBN_ groupsIdList" + groupIds.toString());
                        AppLog.debug("VBN_ groupsNameList" + groupNames.toString());


                        // groupNames backs the adapter directly, so a row position is also the
                        // index into groupIds for the same group.
                        groupAdapter = new ArrayAdapter<>(activity, ru.zenvotia.safecallpro.R.layout.simple_list_item_multiple_choice, groupNames);

                        AppLog.debug("VBN_ adapter size = " + groupAdapter.getCount());

                        groupListView.setAdapter(groupAdapter);
                        groupListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                        AppLog.debug("VBN_ listView2 size=" + groupListView.getCount());


                        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Rebuilds the selection from the list's checked positions on
                                // every click, so it always mirrors the ticks. Example: checked
                                // {0: true, 1: false, 2: true} selects the groups at positions 0
                                // and 2; an id that fails to parse is logged and skipped.
                                selectedGroupIds.clear();
                                selectedGroupNames.clear();

                                SparseBooleanArray checked = groupListView.getCheckedItemPositions();

                                for (int i = 0; i < checked.size(); i++) {
                                    if (checked.valueAt(i)) {
                                        try {
                                            selectedGroupIds.add(Integer.parseInt(groupIds.get(checked.keyAt(i))));
                                            selectedGroupNames.add(groupNames.get(checked.keyAt(i)));
                                        } catch (Exception e) {
                                            AppLog.error(e.getMessage());
                                        }
                                    }
                                }


                            }
                        });


                    }
                } else if (checkedId == ru.zenvotia.safecallpro.R.id.contacts) {
                    groupMode = false;


                    if (groupListView != null) {
                        groupListView.clearChoices();
                        for (int i = 0; i < groupListView.getCount(); i++) {
                            groupListView.setItemChecked(i, false);
                        }
                        groupAdapter.notifyDataSetChanged();

                        layout.removeView(groupListView);

                    }


                    // Restores the contacts layout in its original order: toggle frame, search
                    // box, then the list.
                    chkAll.setChecked(false);
                    layout.addView(searchEdit);
                    layout.addView(contactListView);

                }

            }
        });

        // The dialog opens in contacts mode, with the toggle frame on top.
        layout.addView(frameLayout);
        layout.addView(searchEdit);
        layout.addView(contactListView);


        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The keyboard is hidden through the search box's window token because the
                        // box may still hold focus when the dialog closes.
                        dialog.cancel();
                        try {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        } catch (Exception e) {
                            AppLog.error(e.getMessage());
                        }
                    }
                });

        builder.setPositiveButton(ru.zenvotia.safecallpro.R.string.add_dfragment5,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!groupMode) {

                            try {
                                database.open();
                                // The adapter's checked positions were toggled with allItems
                                // indices, so they index allItems, not the possibly filtered rows.
                                List<Integer> selectedIndexes = contactAdapter.getCheckedPositions();


                                AddSelectedTask addSelectedTask = new AddSelectedTask(activity, selectedIndexes);
                                // THREAD_POOL_EXECUTOR lets the task run in parallel with other
                                // AsyncTasks instead of waiting on the default serial executor.
                                addSelectedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                try {
                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                                } catch (Exception e) {
                                    AppLog.error(e.getMessage());
                                }


                            } catch (Exception e) {
                                AppLog.error(e.getMessage());
                            }

                        } else {
                            // The task receives the live selection lists rather than copies.
                            GroupImportTask groupImportTask = new GroupImportTask(activity, selectedGroupIds, selectedGroupNames);
                            groupImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                            } catch (Exception e) {
                                AppLog.error(e.getMessage());
                            }
                        }
                    }
                });

        return builder.create();

    }


    /**
     * Only onTextChanged acts; the other two callbacks are required by the interface and do
     * nothing.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


            // Reads the whole field rather than the changed range, lower-cased with the default
            // locale, before passing it to the adapter's filter.
            String text = searchEdit.getText().toString().toLowerCase(Locale.getDefault());

            contactAdapter.filter(text);
            contactAdapter.notifyDataSetChanged();


        }

    };


    /**
     * Runs on GroupImportTask's background thread. First queries Data rows whose group membership
     * row id equals groupID to get contact ids, then for each contact id queries all its phone
     * rows. Returns one PhoneContact per phone row, so a contact with two numbers gives two
     * entries and contacts shared between groups repeat across calls; GroupImportTask removes
     * repeated numbers afterwards.
     */
    private ArrayList<PhoneContact> loadContactsInGroup(int groupID) {


        AppLog.debug("VBN_ s##########################");
        AppLog.debug("VBN_ groupID=" + groupID);

        ArrayList<PhoneContact> phonesInGroup = new ArrayList<>();

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.CONTACT_ID,};
        // The id is concatenated into the selection, which is possible because it is an int and so
        // only digits and a sign can appear.
        String selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=" + groupID;
        ContentResolver resolver = appContext.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, selection, null, null);


        if (cursor != null) {
            while (cursor.moveToNext()) {
                String CONTACT_ID = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                // The contact id is bound as a selection argument, and a null projection returns
                // every phone column.
                Cursor phones = appContext.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = ?",
                        new String[]{CONTACT_ID}, null);


                if (phones != null) {
                    while (phones.moveToNext()) {
                        PhoneContact contact = new PhoneContact();

                        String name = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                        String number = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        TelephonyManager manager =
                                (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // The SIM country code, upper-cased, serves as the default region for
                        // parsing numbers without a country prefix.
                        String country = manager.getSimCountryIso().toUpperCase(Locale.getDefault());


                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();


                        // Service codes and numbers already in international form are kept as they are
                        Phonenumber.PhoneNumber phoneNumber = null;
                        try {
                            // Numbers containing * or # and numbers already starting with + skip
                            // parsing; others are parsed against the SIM region and, if valid,
                            // rewritten in E.164 form as + followed by country code and digits.
                            if (number.contains("*") || number.contains("#") || number.startsWith("+")) {
                                phoneNumber = null;
                            } else {
                                phoneNumber = phoneUtil.parse(number, country);
                            }


                        } catch (NumberParseException e) {
                            System.err.println("NumberParseException was thrown: " + e.toString());
                            AppLog.error("VBN:" + e.toString());
                        }
                        if (phoneNumber != null) {
                            if (phoneUtil.isValidNumber(phoneNumber)) {

                                number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                            }
                        }


                        contact.name = name;
                        // Keeps only digits, +, * and #, so "(12) 34-5" is stored as "12345".
                        contact.phone = number.replaceAll("[^\\d+*#]", "");

                        phonesInGroup.add(contact);
                    }
                }
                // Each phone cursor is closed after its rows are read, before the next contact is
                // queried.
                if (phones != null) {
                    phones.close();
                }
            }
        }

        for (int i = 0; i < phonesInGroup.size(); i++) {
            AppLog.debug("VBN_ name=" + phonesInGroup.get(i).name);
            AppLog.debug("VBN_ phone=" + phonesInGroup.get(i).phone);
        }


        AppLog.debug("VBN_ e##########################");

        return phonesInGroup;
    }


    /**
     * Inserts prepared name and number lists into the database and then refreshes the host
     * activity; it is started only from GroupImportTask's confirmation dialog.
     */
    class AddNumbersTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
        ProgressDialog progressDialog;
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();


        /**
         * GroupImportTask passes foundNames as n and foundNumbers as num, so the field numbers
         * holds names and names holds numbers; insertReminder below therefore receives the number
         * first, the same argument order AddSelectedTask uses.
         */
        public AddNumbersTask(FragmentActivity a, ArrayList<String> n, ArrayList<String> num) {
            activity = a;
            numbers = n;
            names = num;
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            // Records "addbtn_clicked" as true in the shared preferences before any work starts.
            prefs.edit().putBoolean("addbtn_clicked", true).apply();
            try {
                // Any failure while building or showing the progress dialog is only logged, so the
                // insert still proceeds.
                progressDialog = new ProgressDialog(activity, ru.zenvotia.safecallpro.R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }
            // Opened on the UI thread before doInBackground inserts on a worker thread.
            database.open();

        }


        @Override
        protected Void doInBackground(Void... voids) {
            AppLog.debug("DDF_ doInBackground");

            try {

                // "w" adds to the white list, "b" to the black list
                String type;
                // List type: tab 1, also the default when the key is missing, uses "openwl" to
                // choose "w" or "b"; any other tab always gives "w". Example: tab 1 with openwl
                // false inserts into "b".
                int t = prefs.getInt("tab", 1);
                if (t == 1) {
                    boolean openwl = prefs.getBoolean("openwl", false);

                    if (openwl) {
                        type = "w";
                    } else {
                        type = "b";
                    }

                } else {
                    type = "w";
                }

                for (int i = 0; i < names.size(); i++) {


                    // Only the first two arguments vary per row; the rest are the same fixed
                    // literals AddSelectedTask passes.
                    database.insertReminder(names.get(i), numbers.get(i),
                            "00", "", "()$%^&", "false", "00", "00", type, "00", "", "");
                }


                if (database != null) {
                    database.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }

            if (database != null) {
                database.close();
            }
            // The activity must implement RefreshListener; otherwise the cast throws, the
            // exception is caught and only a debug line is logged.
            try {
                ((ActivityCallbacks.RefreshListener) activity).refresh("non");
            } catch (Exception e) {
                AppLog.debug("Catch was by click in DFragmentFromCallLog");
            }
        }
    }


    /**
     * Collects the numbers of the chosen groups, removes those already in the database, and shows
     * them for confirmation in onPostExecute.
     */
    class GroupImportTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
        ProgressDialog progressDialog;
        List<Integer> groupIds;
        ArrayList<String> groupNames;
        /**
         * Parallel lists, unique by number, filled in doInBackground and read in onPostExecute
         * after the background work has finished.
         */
        final ArrayList<String> foundNumbers = new ArrayList<String>();
        final ArrayList<String> foundNames = new ArrayList<String>();


        public GroupImportTask(FragmentActivity a, List<Integer> ids, ArrayList<String> names) {
            activity = a;
            groupIds = ids;
            groupNames = names;

        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            prefs.edit().putBoolean("addbtn_clicked", true).apply();
            try {
                progressDialog = new ProgressDialog(activity, ru.zenvotia.safecallpro.R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }
            database.open();

        }


        @Override
        protected Void doInBackground(Void... voids) {
            AppLog.debug("DDF_ doInBackground");

            try {
                // With no id list the task ends early, foundNumbers stays empty, and onPostExecute
                // shows the already-added toast.
                if (groupIds == null) {
                    return null;
                }
                try {
                    // Replaces the shared database field with a new instance on the application
                    // context; onPostExecute closes whichever instance the field then holds.
                    database = new ListDatabase(appContext);
                    database.open();
                } catch (Exception e) {
                    AppLog.error("VBN" + e.getMessage());
                }


                ArrayList<PhoneContact> contacts = new ArrayList<>();


                // Groups are loaded in selection order, so a contact in two groups appears twice
                // in contacts.
                for (int i = 0; i < groupIds.size(); i++) {
                    contacts.addAll(loadContactsInGroup(groupIds.get(i)));

                }

                for (int i = 0; i < contacts.size(); i++) {


                    String number = contacts.get(i).phone;
                    String name = contacts.get(i).name;


                    // The first name seen for a number is kept and later duplicates are dropped.
                    // Example: the same number under two groups gives a single entry.
                    if (!foundNumbers.contains(number)) {
                        foundNumbers.add(number);
                        foundNames.add(name);
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }


            // Drop the numbers that are already stored
            Cursor cursor = null;

            try {

                try {
                    cursor = database.getAllEntries();

                    cursor.moveToFirst();

                    // An empty table makes moveToFirst return false, so nothing is removed.
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {

                            String number = cursor.getString(cursor.getColumnIndex("number"));

                            // Because foundNumbers holds no duplicates, one removal covers a
                            // stored number; names and numbers are removed at the same index to
                            // stay aligned.
                            if (foundNumbers.contains(number)) {


                                int ind = foundNumbers.indexOf(number);


                                foundNames.remove(ind);
                                foundNumbers.remove(ind);

                                AppLog.debug("VBN_  ind=" + ind);
                            }


                            cursor.moveToNext();


                        }


                    }


                } catch (Exception e) {

                    AppLog.error(e.getMessage());

                } finally {
                    // The cursor is closed in finally so it is released even when reading a row
                    // throws.
                    try {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();

                        }
                    } catch (Exception e) {
                        AppLog.error(e.getMessage());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        /**
         * Runs on the UI thread after the search; either shows a confirmation listing what would
         * be added or a toast when every found number is already stored.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }

            if (database != null) {
                database.close();
            }

            if (foundNumbers.size() > 0) {


                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
                View dialogLayout = activity.getLayoutInflater().inflate(ru.zenvotia.safecallpro.R.layout.empty, null);
                dialogLayout.setBackgroundColor(appContext.getResources().getColor(ru.zenvotia.safecallpro.R.color.white));
                builder.setView(dialogLayout);
                builder.setTitle(appContext.getResources().getString(ru.zenvotia.safecallpro.R.string.attention));
                TextView textView = (TextView) dialogLayout.findViewById(ru.zenvotia.safecallpro.R.id.textView1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(ru.zenvotia.safecallpro.R.dimen.very_big));
                textView.setTextColor(appContext.getResources().getColor(ru.zenvotia.safecallpro.R.color.black));


                // Collapses repeated group names so each chosen group is listed once in the
                // message.
                ArrayList<String> groupNames1 = new ArrayList<>();
                for (int i = 0; i < groupNames.size(); i++) {
                    if (!groupNames1.contains(groupNames.get(i))) {
                        groupNames1.add(groupNames.get(i));
                    }
                }


                // Example: groups A and B give "\"A\" \"B\" ", and each contact becomes a line
                // "name   number".
                String groups = "";
                for (int i = 0; i < groupNames1.size(); i++) {
                    groups = groups + "\"" + groupNames1.get(i) + "\" ";
                }

                String contacts = "";
                for (int i = 0; i < foundNumbers.size(); i++) {
                    contacts = contacts + foundNames.get(i) + "   " + foundNumbers.get(i) + "\n";
                }


                textView.setText(activity.getResources().getString(ru.zenvotia.safecallpro.R.string.from_selected_groups)
                        + " (" + groups + ") " + activity.getResources().getString(ru.zenvotia.safecallpro.R.string.will_be_added_following_contacts) + ": " + "\n" + contacts);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {


                        // The insert starts only after OK and receives the live found lists;
                        // Cancel just closes the dialog.
                        AddNumbersTask addNumbersTask = new AddNumbersTask(activity, foundNames, foundNumbers);
                        addNumbersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                });
                builder.create().show();

            } else {
                Toast.makeText(activity, ru.zenvotia.safecallpro.R.string.selected_group_have_been_already, Toast.LENGTH_SHORT).show();
            }


        }
    }


    /**
     * Inserts the contacts whose allItems indices were checked in the adapter, then refreshes the
     * host activity.
     */
    class AddSelectedTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
        ProgressDialog progressDialog;
        List<Integer> selectedIndexes;


        public AddSelectedTask(FragmentActivity a, List<Integer> ind) {
            activity = a;
            selectedIndexes = ind;
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            prefs.edit().putBoolean("addbtn_clicked", true).apply();
            try {
                progressDialog = new ProgressDialog(activity, ru.zenvotia.safecallpro.R.style.StyledProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                try {
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                }
                progressDialog.show();
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }
            database.open();

        }


        @Override
        protected Void doInBackground(Void... voids) {
            AppLog.debug("DDF_ doInBackground");

            try {
                // For each full-list index, every selected index is compared, so entries come out
                // in allItems order whatever the selection order. Example: indexes [5, 2] add item
                // 2 then item 5.
                if (allItems.size() != 0) {
                    for (int i = 0; i < allItems.size(); i++) {
                        for (int j = 0; j < selectedIndexes.size(); j++) {
                            if (i == selectedIndexes.get(j)) {
                                selectedNumbers.add(allItems.get(i).getNumber());
                                selectedNames.add(allItems.get(i).getName());
                            }
                        }
                    }


                    String[] numbers = new String[selectedNumbers.size()];
                    String[] names = new String[selectedNumbers.size()];
                    for (int n = 0; n < selectedNumbers.size(); n++) {
                        numbers[n] = selectedNumbers.get(n);
                        // A contact without a name is stored with its number in the name slot.
                        if (selectedNames.get(n) != null) {
                            names[n] = selectedNames.get(n);
                        } else {
                            names[n] = selectedNumbers.get(n);
                        }
                    }


                    // "w" adds to the white list, "b" to the black list
                    String type;
                    // Same list choice as in AddNumbersTask: tab 1 or a missing key uses "openwl",
                    // any other tab gives "w".
                    int t = prefs.getInt("tab", 1);
                    if (t == 1) {
                        boolean openwl = prefs.getBoolean("openwl", false);

                        if (openwl) {
                            type = "w";
                        } else {
                            type = "b";
                        }

                    } else {
                        type = "w";
                    }

                    for (int i = 0; i < numbers.length; i++) {


                        // The number is passed first and the name second.
                        database.insertReminder(numbers[i], names[i],
                                "00", "", "()$%^&", "false", "00", "00", type, "00", "", "");
                    }


                } else {
                    Toast.makeText(activity, ru.zenvotia.safecallpro.R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }

            if (database != null) {
                database.close();
            }
            // Same refresh as AddNumbersTask; an activity without the listener interface only
            // produces a debug log line.
            try {
                ((ActivityCallbacks.RefreshListener) activity).refresh("non");
            } catch (Exception e) {
                AppLog.debug("Catch was by click in DFragmentFromCallLog");
            }
        }
    }


    /**
     * When the white list is open, its static list is refreshed after this dialog is destroyed; if
     * prefs was never set, the exception is caught and logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            boolean openwl = prefs.getBoolean("openwl", false);

            if (openwl) {
                WhitelistFragment.refreshList(appContext);
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    /**
     * The dialog is dismissed whenever the fragment pauses, so it is not restored after leaving
     * the screen and must be opened again; tasks already started keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Holder filled by loadContactsInGroup; phone holds the cleaned number with only digits, +, *
     * and #.
     */
    class PhoneContact {
        String phone;
        String name;
    }

}
