/*
 * Builds a multi-select list from the numbers in the "numberListA" argument, drops any number also
 * found in "numberListB", and labels each row with the matching name from "nameListC", or with the
 * number itself when there is no match. A search field filters the adapter. Clicks and the
 * select-all box turn visible positions into indexes in allEntries, so a selection keeps pointing
 * at the same item while the list is filtered. The add button passes those indexes to
 * SaveContactsTask. The task opens the database on the UI thread, writes one record per selected
 * entry in the background, then closes the database and asks the host activity to refresh.
 * onCreateDialog must run before the task, because it sets prefs, callDatabase and allEntries,
 * which the task reads.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.adapters.ContactAdapter;
import ru.zenvotia.safecallpro.model.ContactItem;

public class CallLogPickDialog extends DialogFragment {

    /**
     * Assigned in onCreateDialog and read later by SaveContactsTask and onDestroy for the "tab"
     * and "openwl" keys, so it is null until the dialog has been created.
     */
    private SharedPreferences prefs;
    ContactAdapter adapter;
    ListView listView;
    EditText searchField;
    private String title = null;
    /**
     * Argument lists keep each number aligned with its name by index: A holds the candidates
     * shown, B the numbers to leave out, C the names to apply by number match.
     */
    private ArrayList<String> namesC = new ArrayList<String>();
    private ArrayList<String> namesB = new ArrayList<String>();
    private ArrayList<String> namesA = new ArrayList<String>();
    private ArrayList<String> numbersB = new ArrayList<String>();
    private ArrayList<String> numbersA = new ArrayList<String>();
    private ArrayList<String> numbersC = new ArrayList<String>();
    /**
     * Parallel arrays sized from numbersA after the B numbers are removed; slot i of each becomes
     * one ContactItem.
     */
    String[] numbers;
    String[] names;
    /**
     * entries is the list handed to the adapter, and allEntries holds every item in its first
     * order; the selection indexes kept by the adapter refer to allEntries.
     */
    List<ContactItem> entries = new ArrayList<ContactItem>();
    ArrayList<ContactItem> allEntries = new ArrayList<ContactItem>();
    /**
     * Filled by doInBackground in allEntries order, so selectedNumbers.get(i) and
     * selectedNames.get(i) always describe the same entry.
     */
    ArrayList<String> selectedNumbers = new ArrayList<String>();
    ArrayList<String> selectedNames = new ArrayList<String>();
    /**
     * Created here but opened in onPreExecute and closed in onPostExecute, so every write in
     * doInBackground happens while it is open.
     */
    private ListDatabase callDatabase;
    /**
     * Chooses between setBackgroundDrawable and setBackground, because setBackground only exists
     * from API 16 (Jelly Bean).
     */
    int sdkVersion = Build.VERSION.SDK_INT;

    public static CallLogPickDialog newInstance() {
        return new CallLogPickDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder uses a themed context, so the dialog takes the black platform theme whatever
        // the activity theme is.
        AlertDialog.Builder alert = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
        title = getActivity().getResources().getString(R.string.title_dfragment6);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The custom title layout carries both the title text and the chkAll select-all checkbox.
        View curview = inflater.inflate(R.layout.titledialog, null);
        alert.setCustomTitle(curview);
        ((TextView) curview.findViewById(R.id.textTitle)).setText(title);

        ((CheckBox) curview.findViewById(R.id.chkAll)).setOnCheckedChangeListener
                (new CheckBox.OnCheckedChangeListener() {
                    // Checking the box selects only the rows the current filter shows. Each
                    // visible position is mapped to its allEntries index before toggleSelection.
                    // For example, if a filter shows 3 of 10 rows, only those 3 allEntries indexes
                    // are toggled, and clearSelection first makes sure each one is toggled from a
                    // cleared state.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            adapter.clearSelection();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                listView.setItemChecked(i, true);
                                adapter.toggleSelection(allEntries.indexOf(entries.get(i)));
                            }
                        } else {
                            // Unchecking clears both the adapter selection and the ListView check
                            // marks, including rows the filter hides.
                            adapter.clearSelection();
                            for (int i = 0; i < adapter.getCount(); i++) {
                                listView.setItemChecked(i, false);
                            }
                        }
                    }
                });

        prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        callDatabase = new ListDatabase(getActivity());

        // Each list pair is read in its own try, so a failure on one pair doesn't stop the others.
        // If getArguments() is null, the call throws before the assignment and the fields keep
        // their empty initial lists.
        try {
            numbersA = getArguments().getStringArrayList("numberListA");
            namesA = getArguments().getStringArrayList("nameListA");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        try {
            numbersB = getArguments().getStringArrayList("numberListB");
            namesB = getArguments().getStringArrayList("nameListB");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        try {
            numbersC = getArguments().getStringArrayList("numberListC");
            namesC = getArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        // Removes each B number from A along with the name at the same index, so the two lists
        // stay aligned. indexOf finds only the first match, so with A=[111,222,111] and B=[111], A
        // becomes [222,111].
        if (!numbersB.isEmpty()) {
            for (int i = 0; i < numbersB.size(); i++) {
                if (numbersA.contains(numbersB.get(i))) {
                    int indexB = numbersA.indexOf(numbersB.get(i));
                    numbersA.remove(indexB);
                    namesA.remove(indexB);
                }
            }
        }

        // Sized after the B numbers are removed but before any padding, so these lengths fix how
        // many rows the dialog shows.
        numbers = new String[numbersA.size()];
        names = new String[numbersA.size()];

        if (!numbersC.isEmpty()) {   //SET TO LISTS OF ALL CONTACTS NAMES OF ONLY SELECTED LOG NUMBERS

            //searching for the same numbers in CALLOG and CONTACTS
            ArrayList<Integer> indexA = new ArrayList<Integer>();
            ArrayList<Integer> indexC = new ArrayList<Integer>();

            // Pairs every A index with every C index that holds the same number. With A=[5,7] and
            // C=[7,9,7], the pairs are (1,0) and (1,2).
            for (int i = 0; i < numbersA.size(); i++) {
                for (int j = 0; j < numbersC.size(); j++) {
                    if (numbersA.get(i).equals(numbersC.get(j))) {
                        indexA.add(i);
                        indexC.add(j);
                    }
                }
            }
            // Replaces the name at each matched A index with the contact name. Pairs are applied
            // in order, so when C lists a number twice, the later C name wins.
            for (int i = 0; i < indexA.size(); i++) {
                namesA.set(indexA.get(i), namesC.get(indexC.get(i)));
            }


            // Pads namesA with the "!@#$" marker so every number has a name slot; the loop below
            // treats that marker like a null or empty name.
            if (numbersA.size() > namesA.size()) {
                int diff = numbersA.size() - namesA.size();
                for (int i = 0; i < diff; i++) {
                    namesA.add("!@#$");
                }
            }

            // After this padding, numbersA can be longer than the arrays sized above; the loop
            // below stops at their end.
            if (numbersA.size() < namesA.size()) {
                int diff = namesA.size() - numbersA.size();
                for (int i = 0; i < diff; i++) {
                    numbersA.add("!@#$");
                }
            }


            for (int i = 0; i < numbers.length; i++) {

                // A real name is kept; otherwise the number is used as its own label. For example,
                // namesA.get(i) == "" gives names[i] = numbers[i] = numbersA.get(i).
                if (namesA.get(i) != null && !namesA.get(i).equals("!@#$") && !namesA.get(i).equals("")) {
                    names[i] = namesA.get(i);
                    numbers[i] = numbersA.get(i);
                } else {
                    names[i] = numbersA.get(i);
                    numbers[i] = numbersA.get(i);
                }
            }
        } else {

            // Without a contact list, every row shows its number as both name and number.
            if (numbers.length > numbersA.size()) {
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = numbersA.get(i);
                    names[i] = numbersA.get(i);
                }
            } else {
                for (int i = 0; i < numbersA.size(); i++) {
                    numbers[i] = numbersA.get(i);
                    names[i] = numbersA.get(i);
                }
            }
        }

        // Create list of ContactItem
        if (numbers.length == names.length) {
            for (int i = 0; i < numbers.length; i++) {
                ContactItem item = new ContactItem(names[i], numbers[i]);
                entries.add(item);
            }
        } else if (numbers.length > names.length) {
            for (int i = 0; i < numbers.length; i++) {
                ContactItem item = new ContactItem(numbers[i], numbers[i]);
                entries.add(item);
            }
        } else {
            for (int i = 0; i < names.length; i++) {
                ContactItem item = new ContactItem(numbers[i], numbers[i]);
                entries.add(item);
            }
        }
        // allEntries is a separate list holding the same items, so it keeps the full order for
        // index lookups even when entries changes.
        allEntries.addAll(entries);


        adapter = new ContactAdapter(getActivity(),
                R.layout.listview_item, entries);

        listView = new ListView(getActivity());
        listView.setAdapter(adapter);

        // Multiple-choice mode lets the ListView keep its own check marks alongside the adapter's
        // selection.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // When entries no longer matches allEntries, the visible position is converted to
                // the item's allEntries index. For example, if the filter leaves [X, Y] and X sits
                // at allEntries index 5, tapping row 0 toggles index 5.
                if (!allEntries.equals(entries))
                    position = allEntries.indexOf(entries.get(position));

                CallLogPickDialog.this.adapter.toggleSelection(position);

            }
        });


        searchField = new EditText(getActivity());
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Both branches apply the same rounded filter background; only the setter call differs by
        // API level.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.filtertext_shape));
        } else {
            searchField.setBackground(getResources().getDrawable(R.drawable.filtertext_shape));
        }
        searchField.setHint(R.string.search);
        // The watcher re-filters the adapter on every keystroke.
        searchField.addTextChangedListener(searchWatcher);

        // create a LinearLayout that contains the EditText + ListView of contacts
        LinearLayout dialogContent = new LinearLayout(getActivity());
        dialogContent.setOrientation(LinearLayout.VERTICAL);

        dialogContent.addView(searchField);
        dialogContent.addView(listView);
        dialogContent.setBackgroundColor(getResources().getColor(R.color.white));

        // add this layout to the dialog
        alert.setView(dialogContent);

        // Set the neutral/cancel button click listener
        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    // Hides the soft keyboard after closing. Any exception, for example from a
                    // detached activity, is ignored.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        try {
                            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                        } catch (Exception e) {

                        }
                    }
                });

        alert.setPositiveButton(R.string.add_dfragment6, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // The checked positions come from toggleSelection calls, so they are
                    // allEntries indexes, not visible row numbers.
                    List<Integer> listSelected = adapter.getCheckedPositions();
                    SaveContactsTask task = new SaveContactsTask(getActivity(), listSelected);
                    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
                    // of waiting on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                } catch (Exception e) {
                }

            }
        });
        return alert.create();
    }

    /**
     * Runs the save in three steps: onPreExecute shows a spinner and opens the database on the UI
     * thread, doInBackground turns the selected indexes into records, and onPostExecute dismisses
     * the spinner, closes the database and refreshes the activity.
     */
    class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        FragmentActivity activity;
        List<Integer> selectedIndexes;
        ProgressDialog progress;

        public SaveContactsTask(FragmentActivity activity, List<Integer> selectedIndexes) {
            this.activity = activity;
            this.selectedIndexes = selectedIndexes;
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");

            // Stores a flag in "MainPref" before any record is written.
            prefs.edit().putBoolean("addbtn_clicked", true).apply();

            try {
                // If the progress dialog can't be built or shown, the error is logged and the save
                // goes on; onPostExecute catches the failure again when progress is null.
                progress = new ProgressDialog(activity, R.style.StyledProgressDialog);
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                progress.show();
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }

            // Opened here on the UI thread so the background writes find it open; onPostExecute
            // closes it.
            callDatabase.open();

        }

        @Override
        protected Void doInBackground(Void... params) {
            AppLog.debug("DDF_ doInBackground");

            try {
                // Each entry whose index appears in the selected positions is collected.
                if (allEntries.size() != 0) {
                    // Collects entries in allEntries order, not in the order they were selected,
                    // so selected indexes [4,1] produce entry 1 and then entry 4.
                    for (int i = 0; i < allEntries.size(); i++) {
                        for (int j = 0; j < selectedIndexes.size(); j++) {
                            if (i == selectedIndexes.get(j)) {
                                selectedNumbers.add(allEntries.get(i).getNumber());
                                selectedNames.add(allEntries.get(i).getName());
                            }
                        }
                    }
                    String[] numbersToAdd = new String[selectedNumbers.size()];
                    String[] namesToAdd = new String[selectedNumbers.size()];


                    // A null name falls back to the number, so every record gets a non-null name.
                    for (int i = 0; i < selectedNumbers.size(); i++) {
                        numbersToAdd[i] = selectedNumbers.get(i);
                        if (selectedNames.get(i) != null) {
                            namesToAdd[i] = selectedNames.get(i);
                        } else {
                            namesToAdd[i] = selectedNumbers.get(i);
                        }
                    }
                    // Tab 1 gives "w" when "openwl" is true and "b" otherwise; any other tab gives
                    // "w". A missing "tab" key counts as tab 1.
                    String typeMode = null;
                    int tab = prefs.getInt("tab", 1);
                    if (tab == 1) {
                        boolean openwl = prefs.getBoolean("openwl", false);
                        if (openwl) {
                            typeMode = "w";
                        } else {
                            typeMode = "b";
                        }
                    } else {
                        typeMode = "w";
                    }

                    // One addRecord call per selected entry; every argument except number, name
                    // and type is passed as a fixed literal.
                    for (int j = 0; j < numbersToAdd.length; j++) {
                        callDatabase.addRecord(numbersToAdd[j], namesToAdd[j], "00", "", "()$%^&", "false", "00", "00", typeMode, "00", "", "");

                    }


                } else {
                    Toast.makeText(activity, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Exceptions are only printed; onPostExecute still runs and closes the database.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            } catch (Exception e) {
                AppLog.error(e.getMessage());
            }

            callDatabase.close();
            try {
                // Refreshes the host only if it implements RefreshListener; otherwise the
                // ClassCastException is caught and logged at debug level.
                ActivityCallbacks.RefreshListener listener = (ActivityCallbacks.RefreshListener) activity;
                listener.refresh("non");

            } catch (Exception e) {
                AppLog.debug("Catch was by click in DFragmentFromCallLog");
            }

        }

    }

    /**
     * Lowercases the query with the default locale before passing it to the adapter's filter.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // apply the typed text as the adapter filter
            String filterinput = searchField.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(filterinput);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * When the whitelist is open ("openwl"), the whitelist is refreshed as the dialog is
     * destroyed, so records added while it was shown appear.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (prefs.getBoolean("openwl", false)) {
                WhitelistFragment.refreshList(getActivity().getApplicationContext());
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    /**
     * Dismisses on every pause, so the dialog doesn't come back when the activity resumes.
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
}
