/*
 * Builds a dialog with one text field from number_change2 that adds the typed entry to
 * ListDatabase. onCreateDialog loads the list B and list C arguments. ConfirmClickListener8L
 * re-shows the dialog through showDialog when the entry is empty, refuses an entry that isListed
 * finds in list B, and otherwise stores it. The stored record takes a name from list C when one
 * matches and a list type from typeMode, then the activity is asked to refresh. isListed and
 * typeMode are static, and DFragment9 calls them too.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.ActivityCallbacks;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.dialog.WhitelistFragment;

public class DFragment8L extends DialogFragment {

    public interface EditDialogListener8L {
        void onValueChanged(String value);
    }

    SharedPreferences preferences;
    private String title=null;
    EditText inputField;
    ListDatabase dbAdapter;
    ArrayList bundleNamesC = new ArrayList();
    private ArrayList bundleNames = new ArrayList();
    ArrayList bundleNumbersC = new ArrayList();
    ArrayList bundleNumbers = new ArrayList();
    ArrayList bundleTypes = new ArrayList();

    public static DFragment8L newInstance() {
        return new DFragment8L();
    }

    public DFragment8L(){}
    final void showDialog() {
        DFragment8L dialog8=DFragment8L.newInstance();
        // Copies this fragment's arguments so the re-shown dialog still has lists B and C.
        dialog8.setArguments(getArguments());
        dialog8.show(getFragmentManager(), "dialog8");
    }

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
                .inflate(R.layout.number_change2, null);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.MyBackGroundColor4));
        title = this.getActivity().getResources().getString(R.string.setname);
        builder.setTitle(title);
        preferences = this.getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        dbAdapter = new ListDatabase(this.getActivity());
        inputField = (EditText) linearLayout.findViewById(R.id.editText);
        try {
            // bundleTypes is read alongside bundleNumbers, and isListed indexes the two in step; a
            // missing arguments bundle throws, is logged, and leaves the empty lists.
            bundleNumbers = this.getArguments().getStringArrayList("numberListB");

            bundleNames = this.getArguments().getStringArrayList("nameListB");

            bundleTypes = this.getArguments().getStringArrayList("typeListB");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        try {//номер может уже быть в базе, проверим
            bundleNumbersC = this.getArguments().getStringArrayList("numberListC");

            bundleNamesC = this.getArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener8L(this));
        builder.setPositiveButton(R.string.ok, new ConfirmClickListener8L(this));
        builder.setView(linearLayout);
        return builder.create();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (preferences.getBoolean("openwl", false)) {
                // Runs only when "openwl" is set; a null activity or unset preferences throws and
                // is logged.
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

    static class CancelClickListener8L implements DialogInterface.OnClickListener {
        DFragment8L owner;

        CancelClickListener8L(DFragment8L owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            hideKeyboard(owner);
        }
    }

    static void hideKeyboard(DFragment8L owner) {
        // Any failure, such as a detached activity, is swallowed, so hiding the keyboard cannot
        // abort the click handler.
        try {
            InputMethodManager im = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(owner.inputField.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * The list type follows the current mode: on tab 1 the whitelist flag picks "w" or "b", and
     * any other tab always uses "w".
     */
    static String typeMode(SharedPreferences preferences) {
        // Only tab 1 with "openwl" false gives "b". Tab 1 with "openwl" true, or tab 2 either way,
        // gives "w"; "tab" defaults to 1 when unset.
        if (preferences.getInt("tab", 1) == 1 && !preferences.getBoolean("openwl", false)) {
            return "b";
        }
        return "w";
    }

    /** True when list B already holds the entry; a toast then names the list (as DFragment9 does too). */
    static boolean isListed(Context context, ArrayList bundleNumbers, ArrayList bundleTypes, String numberS) {
        // A miss returns false at once, with no toast.
        if (!bundleNumbers.contains(numberS)) return false;
        // Every index that holds the entry shows a toast, so a duplicate gives two. A type other
        // than "w" or "b" shows none, yet the result is still true. bundleTypes has to be at least
        // as long as bundleNumbers.
        for (int i = 0; i < bundleNumbers.size(); i++) {
            if (bundleNumbers.get(i).equals(numberS)) {
                if (bundleTypes.get(i).equals("w")) {
                    Toast.makeText(context, R.string.record_in_whitelist, Toast.LENGTH_LONG).show();
                }
                if (bundleTypes.get(i).equals("b")) {
                    Toast.makeText(context, R.string.record_in_blacklist, Toast.LENGTH_LONG).show();
                }
            }
        }
        return true;
    }

    /**
     * Stores the typed name as it is (letters are kept, so senders such as "Bank" can be listed),
     * unless list B already holds it. An empty entry is refused and the dialog is shown again.
     */
    static class ConfirmClickListener8L implements DialogInterface.OnClickListener {
        DFragment8L owner;

        ConfirmClickListener8L(DFragment8L owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String numberS = owner.inputField.getText().toString();
                // The length is checked on the raw text, so a single space counts as an entry.
                if (numberS.length() >= 1) {
                    if (!isListed(owner.getActivity(), owner.bundleNumbers, owner.bundleTypes, numberS)) {
                        // A name from list C is stored when the entry matches one of its numbers;
                        // otherwise the entry itself is the name.
                        String nameToDB = numberS;
                        if (owner.bundleNumbersC.contains(numberS)) {
                            // indexOf takes the first matching number, and the name at the same
                            // index in list C is used. For example, entry "+7002" with numberListC
                            // ["+7002"] and nameListC ["Home"] stores "Home".
                            nameToDB = (String) owner.bundleNamesC.get(owner.bundleNumbersC.indexOf(numberS));
                        }
                        // After the insert the activity has to implement
                        // ActivityCallbacks.RefreshListener; otherwise the cast throws and is
                        // logged after the record is already saved.
                        owner.dbAdapter.open();
                        owner.dbAdapter.addRecord(numberS, nameToDB, "00", "", "()$%^&", "false", "00", "00", typeMode(owner.preferences), "00", "", "");
                        owner.dbAdapter.close();
                        ((ActivityCallbacks.RefreshListener) owner.getActivity()).refresh("non");
                    }
                } else {
                    // Clicking the button closes the dialog, so a new instance with the same
                    // arguments is shown for another try.
                    Toast.makeText(owner.getActivity(), R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                    owner.showDialog();
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            // Runs after every outcome, including a caught exception.
            hideKeyboard(owner);
        }
    }

}
