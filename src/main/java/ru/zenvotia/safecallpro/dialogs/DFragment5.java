/*
 * Shows a filterable, multi-select list built from the C name and number lists, and sends the
 * checked rows to a DFragment4 target fragment. Before that, each numberListB entry removes its
 * first match from C. onCreateDialog reads the lists from the arguments, pairs names with numbers
 * by index into WorldPopulation rows and sorts them. It also keeps an unfiltered copy in allItems,
 * which the search watcher reloads into the adapter on every change. On accept, the checked rows
 * are joined with "%%%" and passed on with the row count and the "add" argument. The dialog
 * dismisses itself on pause and may reopen the DFragmentWl list on destroy.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenvotia.safecallpro.ListViewAdapter;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.WorldPopulation;

public class DFragment5 extends DialogFragment {

    private String title = null;
    ArrayList spareList1 = new ArrayList();
    ArrayList spareList2 = new ArrayList();
    String[] spareStrings1, spareStrings2, nameArray, numberArray;
    ListView listView;
    EditText searchField;
    ListViewAdapter listAdapter;
    /**
     * These rows go to the adapter; allItems is a separate list holding the same rows, so the full
     * set survives whatever the adapter does to items.
     */
    List items = new ArrayList();
    SharedPreferences prefs;

    RemindersDbAdapter dbAdapter;

    /**
     * These are parallel lists: a name and its number share an index, so every removal must hit
     * both lists at the same position.
     */
    private ArrayList nameListC = new ArrayList();
    private ArrayList nameListB = new ArrayList();
    private ArrayList numberListC = new ArrayList();
    private ArrayList numberListB = new ArrayList();
    ArrayList allItems = new ArrayList();
    /**
     * Read once when the fragment object is made; it picks which background setter the search
     * field uses.
     */
    int sdkVersion = Build.VERSION.SDK_INT;


    public DFragment5() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Sets no arguments; before showing the dialog, the caller must supply numberListB, nameListB,
     * numberListC, nameListC and add in a Bundle, and a DFragment4 target fragment.
     */
    public static DFragment5 newInstance() {
        DFragment5 frag = new DFragment5();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

        title = getActivity().getResources().getString(R.string.addnumberfeaturesdialog);
        prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        dbAdapter = new RemindersDbAdapter(getActivity());

        adb.setTitle(title);

        // A null arguments Bundle throws here, and the error is logged while the lists stay as the
        // empty field values; a missing key instead gives null from getStringArrayList.
        try {
            numberListB = (ArrayList) getArguments().getStringArrayList("numberListB");
            nameListB = (ArrayList) getArguments().getStringArrayList("nameListB");

        } catch (Exception e) {
            Logger.logError(e.getMessage());
            Logger.logError("DSA_" + e.getMessage());
        }

        // Unlike the block above, this one drops its failure silently.
        try {
            numberListC = (ArrayList) getArguments().getStringArrayList("numberListC");
            nameListC = (ArrayList) getArguments().getStringArrayList("nameListC");

        } catch (Exception e) {

        }

        // For each B number, only its first match in C is removed, together with the name at the
        // same index, which keeps the pairs aligned. Example: C numbers [111, 222, 333] with names
        // [Ann, Bob, Cid] and B [222] leave [111, 333] and [Ann, Cid].
        if (!numberListB.isEmpty()) {
            for (int i = 0; i < numberListB.size(); i++) {

                if (numberListC.contains(numberListB.get(i))) {
                    int index = numberListC.indexOf(numberListB.get(i));
                    numberListC.remove(index);
                    nameListC.remove(index);
                }
            }
        }

        // Both arrays get the larger of the two C sizes, so the shorter list leaves null in its
        // trailing slots. Example: 3 numbers and 2 names give two arrays of length 3, with
        // nameArray[2] null.
        if (numberListC.size() >= nameListC.size()) {
            numberArray = new String [numberListC.size()];
            nameArray = new String [numberListC.size()];
        } else {
            numberArray = new String [nameListC.size()];
            nameArray = new String [nameListC.size()];
        }

        for (int i = 0; i < numberListC.size(); i++) {

            numberArray[i] = (String) numberListC.get(i);
        }

        for (int i = 0; i < nameListC.size(); i++) {

            nameArray[i] = (String) nameListC.get(i);
        }


        // The arrays were sized the same above, so this branch builds one row per index from
        // nameArray[k] and numberArray[k].
        if (numberArray.length == nameArray.length) {
            for (int k = 0; k < numberArray.length; k++) {

                WorldPopulation immutableEntry = new WorldPopulation(nameArray[k], numberArray[k]);
                items.add(immutableEntry);
            }
        } else if (numberArray.length <= nameArray.length) {
            for (int j = 0; j < nameArray.length; j++) {

                WorldPopulation immutableEntry2 = new WorldPopulation(numberArray[j], numberArray[j]);
                items.add(immutableEntry2);
            }

        } else if (numberArray.length > nameArray.length) {
            for (int j = 0; j < numberArray.length; j++) {

                WorldPopulation immutableEntry2 = new WorldPopulation(numberArray[j], numberArray[j]);
                items.add(immutableEntry2);
            }

        }

        // сортировка списка
        Collections.sort(items, new Comparator <WorldPopulation>() {

            // Rows are ordered by the string form of getPopulation(), so the order is
            // lexicographic: "10" sorts before "9".
            public int compare(WorldPopulation o1, WorldPopulation o2) {
                return String.valueOf(o1.getPopulation()).compareTo(String.valueOf(o2.getPopulation()));
            }
        });

        allItems.addAll(items); // для хранения полного списка (в том числе отфильтрованные элементы)

        // allItems is filled first and keeps the unfiltered rows; the search field reloads the
        // adapter from it.
        listAdapter = new ListViewAdapter(getActivity(), R.layout.list_item_needs_layout, items);
        listView = new ListView(getActivity());
        listView.setAdapter(listAdapter);
        // Multiple choice lets getCheckedItemPositions report every checked row when the dialog is
        // accepted.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                int cntChoice = listView.getCheckedItemCount();
            }

        });


        searchField = new EditText(getActivity());
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);
        // IME_ACTION_DONE puts a done key on the keyboard instead of a newline, which suits the
        // single-line query.
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_back));
        } else {
            searchField.setBackground(getResources().getDrawable(R.drawable.edittext_back));
        }



        searchField.setHint(R.string.filter_text);

        searchField.addTextChangedListener(textWatcher);

        // The search field sits above the list in one vertical layout, which becomes the dialog's
        // custom view.
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(searchField);
        ll.addView(listView);

        ll.setBackgroundColor(getResources().getColor(R.color.colorDrawerMainScreen));

        adb.setView(ll);

        // The handler is empty; the builder's button still closes the dialog, and nothing is sent
        // to the target.
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        adb.setPositiveButton(R.string.btncap_accept,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int i) {

                        try {

                            // On API below 11 the selection is read from items, otherwise from
                            // the rows the list currently shows. Both are indexed by checked row position.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                                SparseBooleanArray checked = listView.getCheckedItemPositions();

                                // Checked rows are joined by their toString() text with "%%%", and
                                // the last three characters are cut off. Example: checked rows X
                                // and Y give "X%%%Y". With nothing checked, the string stays
                                // empty, substring(0, -3) throws, the catch logs it, and the
                                // target is not updated.
                                String checkeditems = "";

                                for (int j = 0; j < listView.getCount(); j++) {
                                    if (checked.get(j)) {
                                        checkeditems += items.get(j) + "%%%";
                                    }
                                }

                                Logger.logInfo("checkeditems = " + checkeditems);
                                checkeditems = checkeditems.substring(0, checkeditems.length() - 3);


                                Bundle bundle = getArguments();
                                String message = bundle.getString("add");
                                // The target must be a DFragment4: another type throws
                                // ClassCastException, and a missing target throws on the call,
                                // both ending in the catch.
                                DFragment4 frag1 = (DFragment4) getTargetFragment();
                                // Sends the joined rows, the adapter's current row count and the
                                // add argument from the Bundle.
                                frag1.updateView(checkeditems, listAdapter.getCount(), message);
                            } else {


                                SparseBooleanArray checked = listView.getCheckedItemPositions();
                                String checkeditems = "";

                                for (int j = 0; j < listView.getCount(); j++) {
                                    if (checked.get(j)) {
                                        checkeditems += listView.getItemAtPosition(j) + "%%%";
                                    }
                                }

                                Logger.logInfo("checkeditems = " + checkeditems);
                                checkeditems = checkeditems.substring(0, checkeditems.length() - 3);


                                Bundle bundle = getArguments();
                                String message = bundle.getString("add");
                                DFragment4 frag2 = (DFragment4) getTargetFragment();
                                frag2.updateView(checkeditems, listAdapter.getCount(), message);

                            }

                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                }
        );

        return adb.create();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // openwl is read from MainPref; when it is true, the DFragmentWl list is shown again
            // with the application context once this dialog is gone. Any exception is logged.
            if (prefs.getBoolean("openwl", false)) {
                DFragmentWl.displayList(getActivity().getApplicationContext());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Because it dismisses on every pause, the dialog closes whenever its screen goes to the
        // background and has to be shown again afterwards.
        this.dismiss();
    }


    /**
     * Attached to the search field; only onTextChanged does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {

            // Errors in this block are dropped without logging.
            try {
                // On every change, the adapter's allItems is refilled from this dialog's full
                // copy, so each filter starts from all rows and not from the last result. An empty
                // query only notifies the list and applies no filter.
                if (s.length() == 0) {
                    listAdapter.clear();
                    listAdapter.allItems.clear();
                    listAdapter.allItems.addAll(allItems);
                    listAdapter.notifyDataSetChanged();

                } else if (s.length() > 0) {
                    listAdapter.clear();
                    listAdapter.allItems.clear();
                    listAdapter.allItems.addAll(allItems);
                    // Filtering runs through the adapter's Filter, which publishes its results to
                    // the list after this call returns.
                    listAdapter.getFilter().filter(s);
                }
            } catch (Exception e) {

            }


        }
    };
}
