/*
 * Builds a dialog around the text field of the number_change layout, titled with R.string.setname.
 * onCreateDialog loads the list B (number, name, type) and list C (number, name) arguments into
 * fields. It also sets up dbAdapter and preferences and passes the fragment to
 * CancelClickListener8 and ConfirmClickListener8. The dialog is dismissed on pause, and on destroy
 * DFragmentWl.displayList runs when "openwl" is set.
 */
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
import ru.zenvotia.safecallpro.RemindersDbAdapter;

public class DFragment8 extends DialogFragment {

    public interface EditDialogListener8 {
        void onValueEntered(String value);
    }

    SharedPreferences preferences;
    private String title=null;
    EditText inputField;
    RemindersDbAdapter dbAdapter;
    ArrayList bundleNamesC = new ArrayList();
    private ArrayList bundleNames = new ArrayList();
    ArrayList bundleNumbersC = new ArrayList();
    ArrayList bundleNumbers = new ArrayList();
    ArrayList bundleTypes = new ArrayList();

    public static DFragment8 newInstance() {
        return new DFragment8();
    }

    public DFragment8(){}
    /**
     * Shows a fresh instance without passing on any arguments, so that instance's argument reads
     * throw, are logged, and leave its lists empty.
     */
    final void showDialog() {
        DFragment8 dialog8=DFragment8.newInstance();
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
                .inflate(R.layout.number_change, null);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.MyBackGroundColor4));
        title = this.getActivity().getResources().getString(R.string.setname);
        builder.setTitle(title);
        preferences = this.getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        dbAdapter = new RemindersDbAdapter(this.getActivity());
        inputField = (EditText) linearLayout.findViewById(R.id.editText);
        try {
            // A missing arguments bundle throws on the first read and is logged, leaving list B at
            // its empty initial values.
            bundleNumbers = this.getArguments().getStringArrayList("numberListB");

            bundleNames = this.getArguments().getStringArrayList("nameListB");

            bundleTypes = this.getArguments().getStringArrayList("typeListB");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        try {//номер может уже быть в базе, проверим
            // Read separately, so list C is still attempted when list B failed.
            bundleNumbersC = this.getArguments().getStringArrayList("numberListC");

            bundleNamesC = this.getArguments().getStringArrayList("nameListC");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener8(this));
        builder.setPositiveButton(R.string.ok, new ConfirmClickListener8(this));
        builder.setView(linearLayout);
        return builder.create();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // preferences is set in onCreateDialog; if that never ran, or the activity is gone,
            // the call throws and is logged.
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
        // Dismissed on pause, so the dialog is not restored when the activity resumes.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
