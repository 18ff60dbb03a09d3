package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.ListDatabase;

/**
 * Same shape as DFragment8, but it uses the number_change2 layout and the ConfirmClickListener8L
 * and CancelClickListener8L handlers.
 */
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
    /**
     * Uses the same "dialog8" tag as DFragment8, so the fragment manager cannot tell the two apart
     * by tag.
     */
    final void showDialog() {
        DFragment8L dialog8=DFragment8L.newInstance();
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
        // Reads "numberListB", "nameListB" and "typeListB". A missing arguments bundle throws and
        // is logged, leaving the empty lists from the initializers.
        try {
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
            // When "openwl" is set, the list is shown again after destruction. A null activity at
            // this point is caught and logged.
            if (preferences.getBoolean("openwl", false)) {
                DFragmentWl.displayList(getActivity().getApplicationContext());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on every pause, so the dialog never survives backgrounding or recreation.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
