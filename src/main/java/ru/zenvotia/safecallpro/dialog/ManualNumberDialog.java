/*
 * Shows a one-field dialog for typing a number and keeps only its digits and '+' signs. The number
 * is checked against the "numberListB" argument in both raw and normalized form, and a name is
 * taken from "nameListC" when the raw digits match. A new number is saved to ListDatabase in
 * normalized form, with type "w" or "b" chosen from the "tab" and "openwl" preferences. If
 * normalization returns null, a second dialog asks before saving the raw digits. A number already
 * in B shows a toast naming its list, and an empty entry shows a toast and reopens a fresh copy of
 * the dialog. Each write opens and closes the database around a single addRecord and then
 * refreshes the host through callback.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.data.AppActions;

public class ManualNumberDialog extends DialogFragment {

    SharedPreferences prefs;
    private String title = null;
    private EditText numberInput;
    private ArrayList<String> namesC = new ArrayList<String>();
    private ArrayList<String> namesB = new ArrayList<String>();
    private ArrayList<String> numbersB = new ArrayList<String>();
    private ArrayList<String> numbersC = new ArrayList<String>();
    /**
     * Parallel to numbersB: typesB.get(i) is the list type ("w" or "b") of numbersB.get(i), used
     * to choose the duplicate toast.
     */
    private ArrayList<String> typesB = new ArrayList<String>();
    private ListDatabase callDatabase;
    /**
     * Set by casting the activity in onCreateDialog; a host that doesn't implement RefreshListener
     * makes that cast throw.
     */
    ActivityCallbacks.RefreshListener callback;

    public static ManualNumberDialog newInstance() {
        return new ManualNumberDialog();
    }

    /**
     * Shows a new instance with the same arguments under the "dialog8" tag, since pressing the
     * positive button has already closed this one.
     */
    private void reopen() {
        ManualNumberDialog dialog = newInstance();
        dialog.setArguments(getArguments());
        dialog.show(getFragmentManager(), "dialog8");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alert = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_8, null);
        layout.setBackgroundColor(getResources().getColor(R.color.white));
        title = getActivity().getResources().getString(R.string.title_dfragment8);
        alert.setTitle(title);

        prefs = getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        callDatabase = new ListDatabase(getActivity());
        numberInput = (EditText) layout.findViewById(R.id.editNumber);

        // Cast once here so both save paths below can refresh the host after writing.
        callback = ((ActivityCallbacks.RefreshListener) getActivity());

        // Each group is read in its own try; if getArguments() is null, the call throws before the
        // assignment and the lists stay empty.
        try {
            numbersB = getArguments().getStringArrayList("numberListB");
            namesB = getArguments().getStringArrayList("nameListB");
            typesB = getArguments().getStringArrayList("typeListB");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        try {
            numbersC = getArguments().getStringArrayList("numberListC");
            namesC = getArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }

        // Set the neutral/cancel button click listener
        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        try {
                            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            im.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                        } catch (Exception e) {

                        }
                    }
                });

        alert.setPositiveButton(R.string.add_dfragment8, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // The database is opened right before a record is added and closed after it.

                    String numberS = numberInput.getText().toString();
                    // Keeps only digits and '+' signs, so "+7 (900) 12-3" becomes "+7900123", and
                    // input with no digits becomes an empty string.
                    numberS = numberS.replaceAll("[^\\d+]", "");

                    String nameToDB = null;
                    String typeMode = null;

                    if (numberS != null && numberS.length() >= 1) {
                        // Duplicates are checked against both the raw digits and the normalized
                        // form of the number.
                        String normalizedS = AppActions.normalizeNumber(getActivity().getApplicationContext(), numberS);
                        // Both forms must be absent from B. For example, a typed local form whose
                        // normalized form is already listed counts as a duplicate.
                        if (!numbersB.contains(numberS) && (normalizedS == null || !numbersB.contains(normalizedS))) {

                            int numberCIndex;
                            String name = null;

                            // The name lookup uses only the raw digits and takes the first C entry
                            // with that number; with no match, the number itself is used as the
                            // name.
                            if (numbersC.contains(numberS)) {

                                numberCIndex = numbersC.indexOf(numberS);
                                name = namesC.get(numberCIndex);
                                nameToDB = name;
                            } else {
                                nameToDB = numberS;
                            }
                            //SELECT modes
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
                            String number = null;
                            number = AppActions.normalizeNumber(getActivity().getApplicationContext(), numberS);
                            Context c = getActivity().getApplicationContext();
                            // A null result means normalizeNumber couldn't convert the input, so
                            // saving is left to the user in a confirmation dialog.
                            if (number == null) {

                                // Copied into final locals so the anonymous OK listener can
                                // capture them.
                                final String finalNumber = numberS;
                                final String finalTypeMode = typeMode;

                                AlertDialog.Builder builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
                                View curview = getActivity().getLayoutInflater().inflate(R.layout.empty, null);

                                curview.setBackgroundColor(c.getResources().getColor(R.color.white));
                                builder.setView(curview);
                                builder.setTitle(c.getResources().getString(R.string.attention));

                                TextView tv = (TextView) curview.findViewById(R.id.textView1);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.very_big));
                                tv.setTextColor(c.getResources().getColor(R.color.black));

                                tv.setText(c.getResources().getString(R.string.incorrect_format_number));

                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                final String nameToDBf = nameToDB;

                                // On OK, the raw digits (not a normalized form) are written with
                                // the chosen name and type, then the host list is refreshed.
                                builder.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                callDatabase.open();
                                                callDatabase.addRecord(finalNumber, nameToDBf, "00", "", "()$%^&", "false", "00", "00", finalTypeMode, "00", "", "");
                                                callback.refresh("non");
                                                callDatabase.close();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                // The normal path stores the normalized number, so later duplicate
                                // checks against B can match it.
                                callDatabase.open();
                                callDatabase.addRecord(number, nameToDB, "00", "", "()$%^&", "false", "00", "00", typeMode, "00", "", "");
                                callback.refresh("non");
                                callDatabase.close();
                            }
                        } else {
                            // Every B entry matching either form shows a toast for its own type;
                            // types other than "w" and "b" show nothing.
                            for (int i = 0; i < numbersB.size(); i++) {
                                if (numbersB.get(i).equals(numberS) || numbersB.get(i).equals(normalizedS)) {
                                    if (typesB.get(i).equals("w")) {
                                        Toast.makeText(getActivity(), R.string.record_in_whitelist, Toast.LENGTH_LONG).show();
                                    }

                                    if (typesB.get(i).equals("b")) {
                                        Toast.makeText(getActivity(), R.string.record_in_blacklist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Empty input gets a short toast and the dialog is reopened so the user
                        // can type again.
                        Toast.makeText(getActivity(), R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                        reopen();
                    }
                    numberInput.setFocusable(false);
                } catch (Exception e) {
                    // On any exception the listener logs and returns early, so the keyboard is
                    // left as it is.
                    AppLog.error(e.getMessage());
                    return;
                }

                try {
                    // Hides the soft keyboard using the input field's window token once the entry
                    // is handled.
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
                } catch (Exception e) {

                }

            }
        });
        alert.setView(layout);
        return alert.create();
    }

    /**
     * When the whitelist is open ("openwl"), it is refreshed as this dialog is destroyed, so a
     * number added here appears there.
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
