/*
 * Shows a filterable, multi-select list of the A numbers and sends the checked rows to a
 * DFragment4 target fragment. Each numberListB entry first removes its first match from A, and
 * rows take a name from the C lists when C holds the same number. onCreateDialog reads three
 * parallel name and number pairs from the arguments. It then overwrites A names with matching C
 * names, pads the shorter A list with a marker value, and builds WorldPopulation rows in A's
 * order. allItems keeps the unfiltered rows, which the search watcher reloads into the adapter on
 * every change. The dialog dismisses itself on pause.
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
import java.util.List;

import ru.zenvotia.safecallpro.ListViewAdapter;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.WorldPopulation;

public class DFragment6 extends DialogFragment {

    private String title = null;
    ListViewAdapter listAdapter;
    List items = new ArrayList();
    RemindersDbAdapter dbAdapter;
    SharedPreferences prefs;

    /**
     * Read once when the fragment object is made, to choose the search field's background setter.
     */
    int sdkVersion = Build.VERSION.SDK_INT;

    ArrayList spareList1 = new ArrayList();
    ArrayList spareList2 = new ArrayList();
    /**
     * displayLabels and numberArray are parallel: a row's shown label and its number share an
     * index.
     */
    String[] spareStrings1, spareStrings2, displayLabels, numberArray;

    /**
     * Three parallel name and number pairs: A is the source set, B holds numbers to drop from A,
     * and C supplies names looked up by number.
     */
    private ArrayList nameListA = new ArrayList();
    private ArrayList nameListB = new ArrayList();
    private ArrayList nameListC = new ArrayList();
    private ArrayList numberListA = new ArrayList();
    private ArrayList numberListB = new ArrayList();
    private ArrayList numberListC = new ArrayList();

    ListView listView;
    EditText searchField;
    ArrayList allItems = new ArrayList();

    public DFragment6() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Sets no arguments; the caller must supply numberListA, nameListA, numberListB, nameListB,
     * numberListC, nameListC and add in a Bundle, and a DFragment4 target, before the dialog is
     * shown.
     */
    public static DFragment6 newInstance() {
        DFragment6 frag = new DFragment6();

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

        title = getActivity().getResources().getString(R.string.addnumbersdialog);

        adb.setTitle(title);

        prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        dbAdapter = new RemindersDbAdapter(getActivity());

        // Each pair is read in its own try, so one failure still lets the others load; a null
        // Bundle makes all three fail and leaves the empty field lists.
        try {
            numberListA = (ArrayList) getArguments().getStringArrayList("numberListA");
            nameListA = (ArrayList) getArguments().getStringArrayList("nameListA");

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        try {
            numberListB = (ArrayList) getArguments().getStringArrayList("numberListB");
            nameListB = (ArrayList) getArguments().getStringArrayList("nameListB");

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        try {
            numberListC = (ArrayList) getArguments().getStringArrayList("numberListC");
            nameListC = (ArrayList) getArguments().getStringArrayList("nameListC");

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }


        // For each B number, only its first match in A is removed, along with the name at that
        // index, so the pairs stay aligned. Example: A numbers [111, 222, 333] with names [Ann,
        // Bob, Cid] and B [111] leave [222, 333] and [Bob, Cid].
        if (!numberListB.isEmpty()) {

            for (int i = 0; i < numberListB.size(); i++) {

                if (numberListA.contains(numberListB.get(i))) {
                    int index = numberListA.indexOf(numberListB.get(i));
                    numberListA.remove(index);
                    nameListA.remove(index);
                }
            }
        }

        // The arrays are sized after the B removal and before any padding, so they hold exactly
        // the remaining A entries; the padding below never adds slots.
        numberArray = new String [numberListA.size()];
        displayLabels = new String [numberListA.size()];

        // With C present, every matching index pair is recorded first, and then the C name is
        // written over the A name at that index. If a number appears twice in C, the later C entry
        // wins, because its pair is applied last. Example: A numbers [111, 222] and C numbers
        // [222] with names [Bob] give posA [1] and posB [0], so nameListA[1] becomes Bob.
        if (!numberListC.isEmpty()) {

            ArrayList posA = new ArrayList();
            ArrayList posB = new ArrayList();

            for (int j = 0; j < numberListA.size(); j++) {
                for (int r = 0; r < numberListC.size(); r++) {
                    if (numberListA.get(j).equals(numberListC.get(r))) {
                        posA.add(j);
                        posB.add(r);
                    }
                }
            }

            for (int t = 0; t < posA.size(); t++) {
                nameListA.set((Integer) posA.get(t), (String) nameListC.get((Integer) posB.get(t)));
            }

            // The marker pads whichever A list is shorter, so every index below the array length
            // exists in both lists.
            if (numberListA.size() > nameListA.size()) {

                int size = numberListA.size() - nameListA.size();
                for (int a = 0; a < size; a++) {
                    nameListA.add("!@#$");
                }
            }

            if (numberListA.size() < nameListA.size()) {
                int size = nameListA.size() - numberListA.size();
                for (int a = 0; a < size; a++) {
                    numberListA.add("!@#$");
                }
            }

            // A label falls back to the number when the name is null, empty or the padding marker.
            // Example: names [Ann, marker] with numbers [111, 222] give labels [Ann, 222].
            for (int r = 0; r < numberArray.length; r++) {
                String name = (String) nameListA.get(r);
                if (name != null && !name.equals("!@#$") && !name.isEmpty()){
                    displayLabels[r] = name;
                    numberArray[r] = (String) numberListA.get(r);
                } else {
                    displayLabels[r] = (String) numberListA.get(r);
                    numberArray[r] = (String) numberListA.get(r);
                }
            }

            } else {

            // Without C, every row's label is simply its number.
            if (numberArray.length > numberListA.size()) {
                for (int j = 0; j < numberArray.length; j++) {
                    numberArray[j] = (String) numberListA.get(j);
                    displayLabels[j] = (String) numberListA.get(j);
                }
            } else {
                for (int j = 0; j < numberListA.size(); j++) {
                    numberArray[j] = (String) numberListA.get(j);
                    displayLabels[j] = (String) numberListA.get(j);
                }
            }
        }

        // Both arrays share one length, so this branch makes one row of label and number per
        // index.
        if (numberArray.length == displayLabels.length) {
            for (int i = 0; i < numberArray.length; i++) {

                WorldPopulation immutableEntry = new WorldPopulation(displayLabels[i], numberArray[i]);
                items.add(immutableEntry);
            }
        }  else if (numberArray.length <= displayLabels.length) {
            for (int i = 0; i < displayLabels.length; i++) {

                WorldPopulation immutableEntry = new WorldPopulation(numberArray[i], numberArray[i]);
                items.add(immutableEntry);
            }
        } else if (numberArray.length > displayLabels.length)   {
            for (int i = 0; i < numberArray.length; i++) {

                WorldPopulation immutableEntry = new WorldPopulation(numberArray[i], numberArray[i]);
                items.add(immutableEntry);
            }
        }

        // Rows keep A's order, since no sort is applied here. allItems holds the unfiltered copy
        // used to reload the adapter when the search text changes.
        allItems.addAll(items);

        listAdapter = new ListViewAdapter(getActivity() , R.layout.list_item_needs_layout, items);
        listView = new ListView(getActivity());
        listView.setAdapter(listAdapter);
        // Multiple choice lets the accept handler read every checked position at once.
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
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // setBackground was added in API 16, so older devices use setBackgroundDrawable instead.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            searchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_back));
        } else {
            searchField.setBackground(getResources().getDrawable(R.drawable.edittext_back));
        }

        searchField.setHint(R.string.BlackListFragment_search_contact_hint);
        // Each text change refills the adapter from allItems and filters again through
        // textWatcher.
        searchField.addTextChangedListener(textWatcher);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(searchField);
        ll.addView(listView);

        ll.setBackgroundColor(getResources().getColor(R.color.colorDrawerMainScreen));

        adb.setView(ll);

        // The empty handler still lets the builder close the dialog, and the target gets nothing.
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        adb.setPositiveButton(2131165397, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface di, int i) {

                        try {

                            // On API below 11 the selection is read from items, otherwise from
                            // the list view's current rows. Both are indexed by checked row position.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                                SparseBooleanArray checked = listView.getCheckedItemPositions();

                                // Checked rows are joined by their toString() text with "%%%", and
                                // the final three characters are removed. Example: checked X and Y
                                // give "X%%%Y". With no row checked, substring(0, -3) throws on
                                // the empty string, the catch logs it, and no update is sent.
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
                                DFragment4 frag1 = (DFragment4) getTargetFragment();
                                // A missing target just skips the update, but a target that isn't
                                // a DFragment4 throws on the cast and is logged.
                                if (frag1 != null)
                                    frag1.updateView(checkeditems, listAdapter.getCount(), message);
                            } else {

                                SparseBooleanArray checked = listView.getCheckedItemPositions();

                                String checkeditems = "";

                                for (int j = 0; j < listView.getCount(); j++) {
                                    if (checked.get(j)) {
                                        checkeditems += listView.getItemAtPosition(j) +  "%%%";
                                    }
                                }

                                Logger.logInfo("checkeditems = " + checkeditems);
                                checkeditems = checkeditems.substring(0, checkeditems.length() - 3);


                                Bundle bundle = getArguments();
                                String message = bundle.getString("add");
                                DFragment4 frag2 = (DFragment4) getTargetFragment();
                                if (frag2 != null)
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
            // When openwl in MainPref is true, the DFragmentWl list is shown again through the
            // application context; any exception is logged.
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
        // Dismissing on each pause closes the dialog whenever its screen leaves the foreground.
        this.dismiss();
    }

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

            // Exceptions in this block are swallowed without logging.
            try {
                // Before each filter, the adapter's allItems is rebuilt from the full copy, so a
                // narrowed query never starts from an earlier, smaller result; empty text restores
                // all rows without filtering.
                if (s.length() == 0) {
                    listAdapter.clear();
                    listAdapter.allItems.clear();
                    listAdapter.allItems.addAll(allItems);
                    listAdapter.notifyDataSetChanged();

                } else if (s.length() > 0) {
                    listAdapter.clear();
                    listAdapter.allItems.clear();
                    listAdapter.allItems.addAll(allItems);
                    listAdapter.getFilter().filter(s);
                }
            } catch (Exception e) {

            }
        }
    };
}
