/*
 * Builds a searchable multi-select dialog of numbers to add to a list. onCreateDialog gathers
 * numbers from the SMS inbox and from ProviderUris.SMS_URI into the paired lists numberList and
 * displayNames. It drops the numbers found in the numberListB argument, swaps in names from
 * nameListC, and turns the result into ContactItem rows held by items and allItems. The nested
 * listeners share that state: the text watcher filters the adapter, the click listener toggles
 * selections by their allItems index, and the confirm listener writes each checked row to
 * ListDatabase and asks the activity to refresh.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.adapters.ContactAdapter;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.dialog.WhitelistFragment;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.model.ContactItem;

/**
 * Multi-select dialog listing numbers from recent SMS and from the ProviderUris.SMS_URI
 * provider. Numbers passed in "numberListB" are left out, and a name from "nameListC" replaces the
 * raw number wherever the number matches "numberListC".
 */
public class DFragment7 extends DialogFragment {

    public interface EditDialogListener7 {
        void onConfirm();
    }

    /**
     * Owns the shown rows and the selection; the search watcher filters it and the confirm
     * listener reads its checked positions.
     */
    ContactAdapter adapter;
    SharedPreferences preferences;
    private String title=null;
    /**
     * Paired with numberList: the entry at each index is the label for the number at the same
     * index, so every add or remove must touch both lists.
     */
    private ArrayList displayNames= new ArrayList();
    private ArrayList bundleNames= new ArrayList();
    private ArrayList bundleNamesC= new ArrayList();
    private Cursor smsCursor;
    private ArrayList numberList = new ArrayList();
    private ArrayList bundleNumbers= new ArrayList();
    private ArrayList bundleNumbersC= new ArrayList();
    EditText searchField;
    /**
     * Rows handed to the adapter; the click listener compares it with allItems to tell whether a
     * filter is active.
     */
    List items=new ArrayList();

    ListView listView;
    String[] numbers;
    String[] labels;
    ListDatabase dbAdapter;
    /**
     * Full row list, copied once after building; checked positions and mapped click positions are
     * indices into it.
     */
    ArrayList allItems = new ArrayList();

    ArrayList pendingList = new ArrayList();
    String[] spareNames;
    String[] spareNumbers;
    ArrayList extraList = new ArrayList();

    public static DFragment7 newInstance() {
        return new DFragment7();
    }

    public DFragment7(){}

    private TextWatcher textWatcher = new SearchTextWatcher7(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            new ContextThemeWrapper(
                                    getActivity(),
                                    android.R.style.Theme_Black
                            )
                    );
            View linearLayout = getActivity().getLayoutInflater()
                    .inflate(R.layout.custom_list, null);

            linearLayout.setBackgroundColor(getResources().getColor(R.color.MyBackGroundColor4));
            title = this.getActivity().getResources().getString(R.string.WhiteList2);
            builder.setTitle(title);
            preferences = this.getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            dbAdapter = new ListDatabase(this.getActivity());
            Calendar cal = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            // Gives the first day of the month two months back, at the current time of day. For
            // example, on 15 March the cutoff is 1 January, and only inbox messages dated after it
            // are kept.
            cal2.add(Calendar.MONTH, -2); // minus 2 months
            cal2.set(Calendar.DAY_OF_MONTH, 1); // 1st of month
            Date newDate2 = cal2.getTime();
            int type = 0;
            String sender, msg;
            Uri uri = Uri.parse("content://sms/inbox");
            try {
                // Sorted newest first; the "limit 700" appended to the sort order caps the scan at
                // 700 rows.
                smsCursor = this.getActivity().getContentResolver().query(uri, null, null, null, "DATE desc limit 700");

                if (smsCursor != null) {
                    smsCursor.moveToFirst();
                    if (smsCursor.moveToFirst()) {
                        int i = 0;
                        do {
                            try {
                            sender = smsCursor.getString(smsCursor.getColumnIndex("address"));
                            msg = smsCursor.getString(smsCursor.getColumnIndex("address"));

                            // A missing or non-numeric type or date throws here, and the inner
                            // catch skips just that row.
                            type = Integer.parseInt(smsCursor.getString(smsCursor.getColumnIndex("type")).toString()); // 1 - inbox

                            cal.setTimeInMillis(java.lang.Long.valueOf(smsCursor.getString(smsCursor.getColumnIndex("date"))));
                            Date newDate = cal.getTime();


                            // Keeps each sender once (exact match), only inside the date window,
                            // and skips the "-1" address; the sender goes into both lists so they
                            // stay aligned.
                            if (numberList.contains(sender) == false && newDate.after(newDate2) && sender.equalsIgnoreCase("-1") == false) {

                                numberList.add(sender);
                                displayNames.add(sender);
                            }
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                            smsCursor.moveToNext();
                            i++;
                            // Exit the loop if we've gone past the end of the cursor
                           if (smsCursor.isAfterLast()) {break;}
                            // Besides the isAfterLast check, this counter stops the loop once it
                            // has moved more times than there are rows.
                            if (i > smsCursor.getCount()) {break;}
                        } while (true);
                    }
                } else {
                    System.out.println("Cursor is NULL");
                }

            } catch (Exception e) {
                Logger.logError(e.getMessage());
            } finally {
                try {
                    // Closed here once the scan ends; onDestroy checks the same field again.
                    if (smsCursor != null && !smsCursor.isClosed())
                        smsCursor.close();
                } catch (Exception new_e) {
                }
            }

            Cursor callCursor = null;

            try {
                    callCursor=  this.getActivity().getContentResolver().query(ProviderUris.SMS_URI, null, null, null, "date_time desc limit 700");
                    // A null cursor throws here and is logged, leaving only the SMS numbers in the
                    // list.
                    callCursor.moveToFirst();
                    if (callCursor.moveToFirst()) {
                        String number;
                        String name;
                        while (!callCursor.isAfterLast()) {
                            number = callCursor.getString(callCursor.getColumnIndex("number"));
                            name = callCursor.getString(callCursor.getColumnIndex("name"));
                            // Numbers that Utility.containsIgnoreCase finds already in numberList
                            // are skipped; for new numbers the provider's name becomes the label.
                            if (Utility.containsIgnoreCase(number, numberList) == false) {
                                numberList.add(number);
                                displayNames.add(name);
                            }

                            callCursor.moveToNext();
                        }
                    }
                }
                catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                    finally {
                        try {
                            if (callCursor != null && !callCursor.isClosed()) callCursor.close();
                        } catch (Exception new_e) {}
                    }

                try {//номер может уже быть в базе, проверим
                    // Without arguments getArguments() is null, the call throws, and the empty
                    // lists from the field initialisers stay in place.
                    bundleNumbers = this.getArguments().getStringArrayList("numberListB");

                    bundleNames = this.getArguments().getStringArrayList("nameListB");
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
                try {//номер может уже быть в базе, проверим
                    bundleNumbersC = this.getArguments().getStringArrayList("numberListC");

                    bundleNamesC = this.getArguments().getStringArrayList("nameListC");
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }

            if (!bundleNumbers.isEmpty()) {
                for (int j = 0; j < bundleNumbers.size(); j++) {
                    // A number already in list B is dropped, and the same index is removed from
                    // both lists to keep them paired.
                    if (numberList.contains(bundleNumbers.get(j))) {
                        int i = numberList.indexOf(bundleNumbers.get(j));
                        numberList.remove(i);
                        displayNames.remove(i);
                    }

                }
            }

            // Sized after the removal, so each array has one slot per remaining number.
            numbers = new String[numberList.size()];
            labels = new String[numberList.size()];

                    if (!bundleNumbersC.isEmpty()) {//есть номер, теперь нужно взять его имя из списка и показать

                        ArrayList index1 = new ArrayList();
                        ArrayList index2 = new ArrayList();
                        // Collects a (k, j) index pair for every number that equals an entry in
                        // list C. If one number matches several entries, the later j wins when the
                        // names are applied.
                        for (int k = 0; k < numberList.size(); k++) {//перебираем все номера, которые отобрались заранее

                            for (int j = 0; j < bundleNumbersC.size(); j++) {//перебираем все номера, которые уже есть в базе

                                if (numberList.get(k).equals(bundleNumbersC.get(j))) {
                                    index1.add(k);
                                    index2.add(j);
                                }
                            }

                        }//после выполнения цикла нужно добавить в displayNames имена из списка выборки bundleNamesC на позиции
                        for (int i = 0;i<index1.size();i++) {
                            // For example, numberList ["+7001", "+7002"] with numberListC
                            // ["+7002"] and nameListC ["Home"] gives displayNames[1] = "Home".
                            displayNames.set((int)index1.get(i), (String) bundleNamesC.get((int)index2.get(i)));
                        }

                        // Pads the shorter list with the "!@#$" marker so the label loop below can
                        // index both lists at the same position.
                        if (numberList.size() > displayNames.size()) {
                            int col=numberList.size()-displayNames.size();
                            for (int i = 0;i<col;i++) {
                                displayNames.add("!@#$");//пустые строки, номера которых не сохранены в базу
                            }
                        }
                        if (numberList.size() < displayNames.size()) {
                            int col=displayNames.size()-numberList.size();
                            for (int i = 0;i<col;i++) {
                                numberList.add("!@#$");//пустые строки, имена которых не сохранены в базу
                            }
                        }

                        for (int i = 0; i < numberList.size(); i++) {
                            String NML = (String) displayNames.get(i);
                            // A null name or the padding marker falls back to the number as label.
                            // The marker is a string literal, so the identity check matches the
                            // padded entries.
                            if (NML!=null && NML!="!@#$") {
                                // The SMS path adds the same String object to both lists, so this
                                // identity check holds for numbers that no name replaced.
                                if (NML==numberList.get(i)) {
                                    labels[i] = (String) numberList.get(i);//имени не было в исходном списке
                                    numbers[i] = (String) numberList.get(i);
                                }
                                else {
                                    labels[i] = (String) NML;//имя сохранено
                                    numbers[i] = (String) numberList.get(i);
                                }
                            } else {
                                labels[i] = (String) numberList.get(i);
                                numbers[i] = (String) numberList.get(i);
                            }
                        }
                    } else {

                        // Without list C the labels are the numbers themselves, so names read from
                        // the provider are not shown in this branch.
                        for (int i = 0; i < numberList.size(); i++) {
                            numbers[i] = (String) numberList.get(i);
                        }


                        for (int i = 0; i < numberList.size(); i++) {
                            labels[i] = (String) numberList.get(i);//имени не было в исходном списке
                        }

                    }


            if (numbers.length == labels.length) {
                for (int i = 0; i < numbers.length; i++)
                {
                    // The label becomes the row's name and the number its number; the confirm
                    // listener stores both.
                    ContactItem item = new ContactItem(labels[i],numbers[i]);
                    items.add(item);
                }
            } else if (numbers.length <= labels.length) {
                for (int i = 0; i < labels.length; i++)
                {
                    ContactItem item = new ContactItem(numbers[i],numbers[i]);
                    items.add(item);
                }
            } else {
                for (int i = 0; i < numbers.length; i++)
                {
                    ContactItem item = new ContactItem(numbers[i],numbers[i]);
                    items.add(item);
                }
            }

            // Snapshot taken before any filtering, so the full-list indices recorded by the click
            // listener point to the intended rows.
            allItems.addAll(items);

            adapter = new ContactAdapter(this.getActivity(), R.layout.line, items);
            listView = new ListView(this.getActivity());
            listView.setAdapter(this.adapter);

            // The adapter tracks checked rows itself through toggleSelection; the confirm listener
            // reads the adapter, not the ListView's checked state.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(new ItemClickListener7(this));

            searchField = new EditText(this.getActivity());
            searchField.setSingleLine();
            searchField.setLines(1);
            searchField.setMaxLines(1);
            searchField.setHorizontallyScrolling(true);
            searchField.setEllipsize(TextUtils.TruncateAt.END ); // add a ... to end of truncated text
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchField.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.edittext));
            searchField.setHint(R.string.WhiteListDialogHint4);

            // Each keystroke filters the adapter again.
            searchField.addTextChangedListener(textWatcher);

                 LinearLayout linear = new LinearLayout(this.getActivity());
                 linear.setOrientation(LinearLayout.VERTICAL);

            linear.addView(searchField);
            linear.addView(listView);
            linear.setBackgroundColor(getResources().getColor(R.color.MyBackGroundColor4));
            builder.setView(linear);

            builder.setNegativeButton(android.R.string.cancel, new CancelClickListener7(this));
            builder.setPositiveButton(R.string.OkDialogButton, new ConfirmClickListener7(this));
             return builder.create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();


            if (smsCursor != null && !smsCursor.isClosed()) {
                smsCursor.close();
            }
            try {
                // When "openwl" is set, WhitelistFragment.refreshList runs with the application context.
                // getActivity() may already be null here, in which case the exception is caught
                // and logged.
                if (preferences.getBoolean("openwl", false)) {
                    WhitelistFragment.refreshList(getActivity().getApplicationContext());
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismissed on pause, so the dialog is not restored when the activity resumes.
            dismiss();
        }

        @Override
        public void onResume() {
            super.onResume();


        }

    /**
     * Filters the list by the typed text. The adapter narrows items and keeps the full list itself,
     * so an empty text shows every row again.
     */
    static class SearchTextWatcher7 implements TextWatcher {
        DFragment7 owner;

        SearchTextWatcher7(DFragment7 owner) {
            this.owner = owner;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The query is lower-cased with the default locale before it reaches the adapter's
            // filter, and notifyDataSetChanged redraws the narrowed rows.
            owner.adapter.filter(s.toString().toLowerCase(Locale.getDefault()));
            owner.adapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Click positions refer to the filtered list, so they are mapped back to the index in allItems
     * before the selection is toggled.
     */
    static class ItemClickListener7 implements AdapterView.OnItemClickListener {
        DFragment7 owner;

        ItemClickListener7(DFragment7 owner) {
            this.owner = owner;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When a filter has narrowed items, the clicked row is looked up in allItems by
            // equality, so the selection stays in full-list indices. For example, row 0 of a
            // filtered list may be index 5 in allItems.
            if (!owner.allItems.equals(owner.items))
                position = owner.allItems.indexOf(owner.items.get(position));
            owner.adapter.toggleSelection(position);
        }
    }

    static class CancelClickListener7 implements DialogInterface.OnClickListener {
        DFragment7 owner;

        CancelClickListener7(DFragment7 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancels first, then hides the keyboard; a failure there, such as a detached
            // activity, is ignored.
            dialog.cancel();
            try {
                InputMethodManager im = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(owner.searchField.getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores every selected row with the list type of the current mode, then asks the activity to
     * refresh its lists.
     */
    static class ConfirmClickListener7 implements DialogInterface.OnClickListener {
        DFragment7 owner;

        ConfirmClickListener7(DFragment7 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Indices into allItems, as recorded through ItemClickListener7.
                List<Integer> listSelected = owner.adapter.getCheckedPositions();
                String typeMode = null;
                // On tab 1 the whitelist flag picks "w" or "b"; any other tab always uses "w".
                int tab = owner.preferences.getInt("tab", 1);
                if (tab == 1) {
                    if (owner.preferences.getBoolean("openwl", false)) {
                        typeMode = "w";
                    } else {
                        typeMode = "b";
                    }
                } else {
                    typeMode = "w";
                }
                // The database is opened once for all inserts and closed after the loop.
                owner.dbAdapter.open();
                for (int i = 0; i < listSelected.size(); i++) {
                    ContactItem item = (ContactItem) owner.allItems.get(listSelected.get(i));
                    // Number and name come from the row; the other arguments are fixed values, and
                    // typeMode chooses the list.
                    owner.dbAdapter.addRecord(item.getNumber(), item.getName(), "00", "", "()$%^&", "false", "00", "00", typeMode, "00", "", "");
                }
                // If the activity does not implement ActivityCallbacks.RefreshListener, the
                // following cast throws and is logged after the records are already saved.
                owner.dbAdapter.close();
                ((ActivityCallbacks.RefreshListener) owner.getActivity()).refresh("non");
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            try {
                // Runs after the save, whether or not the save succeeded.
                InputMethodManager im = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(owner.searchField.getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }

}
