/*
 * Shows the whitelist as a sorted, tappable list built from every ListDatabase row whose type is
 * "w". An add button opens AddNumberDialog, and tapping a row offers a single delete action that
 * removes it by database id. Nearly all state is static (database adapter, cursor, row buffers,
 * list adapter and ListView), so the static refreshList can rebuild the list after a delete.
 * onCreateDialog must open the database and find the ListView before its first refreshList call.
 * "openwl" in MainPref is set true on create and false on destroy.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.adapters.WhitelistAdapter;
import ru.zenvotia.safecallpro.model.WhitelistEntry;

public class WhitelistFragment extends DialogFragment {


    /**
     * Static so refreshList can reach it; opened in onCreateDialog and closed in onDestroy.
     */
    private static ListDatabase dbAdapter;


    private static Cursor cursor;
    /**
     * These hold every row of any type and are passed to AddNumberDialog with the add button's
     * arguments.
     */
    private static ArrayList<String> numberListB = new ArrayList<String>();
    private static ArrayList<String> nameListB = new ArrayList<String>();
    private static ArrayList<String> typeListB = new ArrayList<String>();

    /**
     * Positions in the whitelist lists whose entry is a "starts with" prefix rather than a full
     * number.
     */
    private static ArrayList<Integer> specialIndexes = new ArrayList<Integer>();


    /**
     * Parallel lists: index i in each one describes the same "w" row.
     */
    static ArrayList<String> whitelistNumbers = new ArrayList<String>();
    static ArrayList<String> whitelistNames = new ArrayList<String>();
    static ArrayList<String> whitelistIds = new ArrayList<String>();
    static ArrayList<String> whitelistStartsWith = new ArrayList<String>();
    static ArrayList<String> whitelistModes = new ArrayList<String>();

    /**
     * Sorted by display name, and the list adapter is built over it.
     */
    static List<WhitelistEntry> entries = new ArrayList<WhitelistEntry>();

    static WhitelistAdapter adapter;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Copied from this fragment's arguments and forwarded unchanged to AddNumberDialog.
     */
    private ArrayList<String> argNumbers = new ArrayList<String>();
    private ArrayList<String> argNames = new ArrayList<String>();
    private ArrayList<String> argSpecialNumbers = new ArrayList<String>();
    private ArrayList<String> argSpecialNames = new ArrayList<String>();
    private ArrayList<String> argContactNumbers = new ArrayList<String>();
    private ArrayList<String> argContactNames = new ArrayList<String>();
    private String selectedName;
    /**
     * Holds the tapped row's database id, not its list position, because deleteEntry takes an id.
     */
    private int selectedIndex;
    static ListView listView;

    Context context;


    /**
     * Clears every buffer, reads all rows and keeps the "w" ones (any case) in the parallel lists.
     * It prefixes "starts with" rows, adds entries, sorts them and attaches a new adapter. It
     * needs dbAdapter opened and listView set.
     */
    public static void refreshList(Context context) {
        Log.i("DFragmentWl", "displayList");
        if (whitelistNumbers != null) whitelistNumbers.clear();
        if (whitelistNames != null) whitelistNames.clear();
        if (whitelistIds != null) whitelistIds.clear();
        if (whitelistStartsWith != null) whitelistStartsWith.clear();
        if (whitelistModes != null) whitelistModes.clear();

        if (specialIndexes != null) specialIndexes.clear();


        if (adapter != null) adapter.clear();

        if (numberListB != null) numberListB.clear();
        if (nameListB != null) nameListB.clear();
        if (typeListB != null) typeListB.clear();


        try {
            cursor = dbAdapter.getAllEntries();
            cursor.moveToFirst();

            // An empty table skips the loop, leaving all lists empty.
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    // Column "d" holds the row id later used for deletion.
                    String id = cursor.getString(cursor.getColumnIndex("d"));
                    String number_str = cursor.getString(cursor.getColumnIndex("number"));
                    String nameTitle_str = cursor.getString(cursor.getColumnIndex("title_name"));
                    String startWith_str = cursor.getString(cursor.getColumnIndex("startsWith"));
                    String mode_str = cursor.getString(cursor.getColumnIndex("mode"));

                    String type_str = cursor.getString(cursor.getColumnIndex("typeList"));

                    // A null type throws here. The catch below logs it, and the rows read so far
                    // are kept.
                    if (type_str.equalsIgnoreCase("w")) {
                        whitelistNumbers.add(number_str);
                        whitelistNames.add(nameTitle_str);
                        whitelistStartsWith.add(startWith_str);
                        whitelistModes.add(mode_str);
                        whitelistIds.add(id);
                    }
                    // Every row is recorded here whatever its type, so AddNumberDialog sees the
                    // full table.
                    numberListB.add(number_str);
                    nameListB.add(nameTitle_str);
                    typeListB.add(type_str);


                    cursor.moveToNext();
                }
            }


        } catch (Exception e) {



            Log.e("DFragmentWl", "Exception in Whitelist");
        } finally {
            try {
                // The cursor is closed whether reading finished or failed.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            } catch (Exception e) {
            }
        }


        try {
            // A null startsWith value throws and ends the scan, leaving later indexes unmarked.
            for (int i = 0; i < whitelistStartsWith.size(); i++) {

                // any value other than the placeholder marks a "starts with" entry
                if (!whitelistStartsWith.get(i).equalsIgnoreCase("()$%^&")) {
                    specialIndexes.add(i);

                }

            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        // For marked rows the prefix text is put before both number and name, e.g.
        // "<num_starts_with> 123".
        String startsWithString = context.getResources().getString(R.string.num_starts_with);
        String[] numbers = new String[whitelistNumbers.size()];
        String[] names = new String[whitelistNames.size()];


        for (int i = 0; i < whitelistNumbers.size(); i++) {
            if (specialIndexes.contains(i)) {
                numbers[i] = startsWithString + " " + whitelistNumbers.get(i);
                names[i] = startsWithString + " " + whitelistNames.get(i);
            } else {
                numbers[i] = whitelistNumbers.get(i);
                names[i] = whitelistNames.get(i);
            }
        }

        for (int i = 0; i < whitelistNumbers.size(); i++) {
            // The remaining constructor values are fixed: "false", "0000", "0000", "false".
            WhitelistEntry entry = new WhitelistEntry(names[i], numbers[i], whitelistModes.get(i), whitelistIds.get(i), "false", "0000", "0000", whitelistStartsWith.get(i), "false");
            entries.add(entry);

        }

        // Names are compared ignoring case, so prefixed entries sort by the prefix text first.
        Collections.sort(entries, new Comparator<WhitelistEntry>() {

            @Override
            public int compare(WhitelistEntry lhs, WhitelistEntry rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());

            }

        });


        // A new adapter is created on each refresh over the shared entries list, so listView must
        // already be set.
        adapter = new WhitelistAdapter(context, R.layout.dialog_wl_row, entries);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }


    public static WhitelistFragment newInstance() {
        return new WhitelistFragment();
    }

    /**
     * Order matters: mark the dialog open, open the database, read the arguments, wire the button,
     * and find listView before refreshList runs.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_wl, null);

        prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // apply writes asynchronously, so readers in the same process see the flag at once, but
        // the disk write may lag.
        prefsEditor.putBoolean("openwl", true);
        prefsEditor.apply();

        context = getActivity().getApplicationContext();


        builder.setTitle(getActivity().getResources().getString(R.string.whitelist));


        dbAdapter = new ListDatabase(getActivity());
        dbAdapter.open();

        // A null arguments bundle throws here and is swallowed, keeping the initial empty lists. A
        // bundle without the key assigns null instead.
        try {
            argNumbers = getArguments().getStringArrayList("numberListA");
            argNames = getArguments().getStringArrayList("nameListA");

        } catch (Exception e) {
        }

        try {
            argSpecialNumbers = getArguments().getStringArrayList("numberListAS");
            argSpecialNames = getArguments().getStringArrayList("nameListAS");
        } catch (Exception e) {
        }

        try {
            argContactNumbers = getArguments().getStringArrayList("numberListC");
            argContactNames = getArguments().getStringArrayList("nameListC");

        } catch (Exception e) {
        }


        Button addWl = (Button) dialogView.findViewById(R.id.addWl);
        addWl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The B lists passed here are a snapshot from the last refresh, so they reflect
                // any deletions made since opening.
                FragmentManager manager = getFragmentManager();
                AddNumberDialog dialogAdd = AddNumberDialog.newInstance();

                Bundle args = new Bundle();
                args.putStringArrayList("numberListA", argNumbers);
                args.putStringArrayList("nameListA", argNames);
                args.putStringArrayList("numberListB", numberListB);
                args.putStringArrayList("nameListB", nameListB);
                args.putStringArrayList("typeListB", typeListB);

                args.putStringArrayList("numberListAS", argSpecialNumbers);
                args.putStringArrayList("nameListAS", argSpecialNames);
                args.putStringArrayList("numberListC", argContactNumbers);
                args.putStringArrayList("nameListC", argContactNames);

                dialogAdd.setArguments(args);
                dialogAdd.show(manager, "DFragmentAdd");


            }
        });

        listView = (ListView) dialogView.findViewById(R.id.wl);

        refreshList(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                // The position indexes the sorted entries, matching the adapter's order. A
                // non-numeric id makes parseInt throw.
                selectedIndex = Integer.parseInt(entries.get(position).getId());
                selectedName = entries.get(position).getNumber();

                showDeleteMenu();
            }

            private void showDeleteMenu() {

                try {
                    AlertDialog.Builder menuBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));

                    menuBuilder.setTitle(selectedName);

                    final String items[] = {context.getResources().getString(R.string.delete)};
                    menuBuilder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            // Deletes by database id and then rebuilds the list from the database.
                            dbAdapter.deleteEntry(selectedIndex);


                            refreshList(context);

                        }
                    });

                    menuBuilder.setNegativeButton(android.R.string.cancel, null);
                    menuBuilder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setView(dialogView);
        // OK sits in the negative-button slot. It notifies a host that implements
        // WhitelistListener and logs the failure for any other host.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int rId) {
                try {
                    WhitelistListener listener = (WhitelistListener) getActivity();
                    listener.onWhitelistConfirmed();

                } catch (Exception e) {
                    AppLog.error("Exception: " + e.getMessage());

                }

            }
        });

        return builder.create();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();


        // Closes the cursor if refreshList left it open.
        if (cursor != null && !cursor.isClosed())
            cursor.close();

        if (dbAdapter != null) {
            AppLog.info("Close not null mDbAdapter");
            dbAdapter.close();
        }

        // Clears the flag set in onCreateDialog so other code can tell the whitelist dialog is
        // gone.
        prefsEditor.putBoolean("openwl", false);
        prefsEditor.apply();
        AppLog.info("Destroy dialogWl");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info("resume dialog wl");
    }


    /**
     * Implemented by the host activity to react when the user presses OK.
     */
    public interface WhitelistListener {
        void onWhitelistConfirmed();

    }


}
