/*
 * Adds a prefix rule to ListDatabase from one text field. onCreateDialog reads list B.
 * ConfirmClickListener9 strips the input and re-shows a fresh copy through showDialog when nothing
 * is left. It refuses a prefix that DFragment8L.isListed finds, and otherwise stores it with
 * DFragment8L.typeMode before asking the activity to refresh. The dialog dismisses itself on pause
 * and, on destroy, refreshes WhitelistFragment's list when "openwl" is set.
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

/**
 * Dialog with a single text field from the spare_add layout. Of its arguments it reads the listed
 * entries and their list types (numberListB, typeListB), to refuse a prefix already listed.
 */
public class DFragment9 extends DialogFragment { //для spare списков

    public interface EditDialogListener9 {
        void onValueSaved(String value);
    }

    EditText inputField;
    SharedPreferences preferences;
    private ArrayList spareTitle = new ArrayList();
    ArrayList bundleNames = new ArrayList();
    ArrayList bundleNumbers = new ArrayList();
    ArrayList bundleTypes = new ArrayList();
    ListDatabase dbAdapter;
    private String title=null;

    public static DFragment9 newInstance() {
        return new DFragment9();
    }

    public DFragment9(){}
    final void showDialog() {
        DFragment9 dialog9=DFragment9.newInstance();
        // Copies this fragment's arguments so the re-shown dialog still checks against list B.
        dialog9.setArguments(getArguments());
        dialog9.show(getFragmentManager(), "dialog9");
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
                .inflate(R.layout.spare_add, null);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.MyBackGroundColor4));
        title = this.getActivity().getResources().getString(R.string.add_new_list);
        builder.setTitle(title);
        builder.setView(linearLayout);
        preferences = this.getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        dbAdapter = new ListDatabase(this.getActivity());
        inputField = (EditText) linearLayout.findViewById(R.id.editText);
        // The listed entries, as DFragment8L reads them.
        try {
            // A missing arguments bundle throws here, is logged, and leaves both lists empty, so
            // isListed then accepts any prefix.
            bundleNumbers = this.getArguments().getStringArrayList("numberListB");
            bundleTypes = this.getArguments().getStringArrayList("typeListB");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener9(this));
        builder.setPositiveButton(R.string.add_new_list_add, new ConfirmClickListener9(this));
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Runs only when "openwl" is set; a null activity or unset preferences throws and is
            // logged.
            if (preferences.getBoolean("openwl", false))    {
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

    static class CancelClickListener9 implements DialogInterface.OnClickListener {
        DFragment9 owner;

        CancelClickListener9(DFragment9 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            hideKeyboard(owner);
        }
    }

    /**
     * Works like DFragment8L.hideKeyboard, but for this fragment's field; any failure is ignored.
     */
    static void hideKeyboard(DFragment9 owner) {
        try {
            InputMethodManager im = (InputMethodManager) owner.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(owner.inputField.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Stores a "starts with" rule: the typed digits are both the number and the startsWith field,
     * so the blockers match every number with that prefix. A prefix already listed is refused with
     * DFragment8L's toast; an empty entry is refused and the dialog is shown again.
     */
    static class ConfirmClickListener9 implements DialogInterface.OnClickListener {
        DFragment9 owner;

        ConfirmClickListener9(DFragment9 owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Keeps only digits and '+', as the number dialogs do.
                String prefix = owner.inputField.getText().toString().replaceAll("[^\\d+]", "");
                // Input with no digits and no '+' strips to empty and is refused.
                if (prefix.length() >= 1) {
                    // The stripped prefix is compared exactly, so "+7900" does not match a listed
                    // "7900".
                    if (!DFragment8L.isListed(owner.getActivity(), owner.bundleNumbers, owner.bundleTypes, prefix)) {
                        // Opened and closed around the single insert.
                        owner.dbAdapter.open();
                        // The prefix also serves as the record's name, since this dialog takes no
                        // separate name.
                        owner.dbAdapter.addRecord(prefix, prefix, "00", "", prefix, "false", "00", "00", DFragment8L.typeMode(owner.preferences), "00", "", "");
                        owner.dbAdapter.close();
                        ((ActivityCallbacks.RefreshListener) owner.getActivity()).refresh("non");
                    }
                } else {
                    Toast.makeText(owner.getActivity(), R.string.enter_correct_number, Toast.LENGTH_SHORT).show();
                    // Clicking the button closes the dialog, so a new instance with the same
                    // arguments is shown for another try.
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
