/*
 * Shows a full-screen, non-cancelable dialog fragment listing the SMS templates saved in the
 * MainPref preferences under keys smstempl_0, smstempl_1 and so on. onCreateDialog inflates the
 * layout, opens the preferences, loads the templates and binds them to a simple list. It then
 * hands this fragment to separate listener classes for the close, help, add, cancel, key and
 * item-click events. loadTemplates fills items with the non-blank texts and realPositions with
 * each text's stored key index, so a list position can be mapped back to its preference key.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.safecallpro.R;

public class TemplSmsDialog extends DialogFragment {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    TextView titleView;
    ImageButton leftButton;
    ImageButton rightButton;

    ArrayList<String> items = new ArrayList<String>();
    /**
     * Parallel to items: realPositions.get(n) is the smstempl_ suffix, as a string, of the n-th
     * template shown.
     */
    ArrayList<String> realPositions = new ArrayList<String>();
    String[] itemArray = null;

    Dialog dialog;
    Dialog confirmDialog;
    Dialog cancelDialog;

    ListView listView;
    ArrayAdapter<String> adapter;

    int sdkVersion = Build.VERSION.SDK_INT;


    public static TemplSmsDialog newInstance() {
        TemplSmsDialog templSmsDialog = new TemplSmsDialog();

        return templSmsDialog;
    }

    /**
     * Needs prefs to be set first. Index 0 is always read and becomes an empty string if its key
     * is missing. Reading goes on only while the next key exists, so a gap in the numbering ends
     * the scan.
     */
    final void loadTemplates() {
        items.clear();
        realPositions.clear();
        int mIndex = 0;
        do {
            Log.v("TemplSmsDialog", "smstempl_" + mIndex + " = " + prefs.getString("smstempl_" + mIndex, ""));
            items.add(mIndex, prefs.getString("smstempl_" + mIndex, ""));
            mIndex++;
        } while (prefs.getString("smstempl_" + (mIndex), null) != null);

        // Walking backward keeps lower indices valid while items are removed. Example: stored Hi,
        // blank, Late leaves items as Hi, Late; realPositions collects 2 then 0, and the reverse
        // below makes it 0, 2.
        for (int i = items.size()-1; i >= 0; i--) {
            if (items.get(i).trim().equalsIgnoreCase("")) {
                items.remove(i);
            } else {
                realPositions.add("" + i);
            }
        }
        Collections.reverse(realPositions);
        Log.v("TemplSmsDialog", "realPosList = " + realPositions);

        // itemArray is a snapshot of the filtered list, and the adapter in onCreateDialog is built
        // from this array.
        itemArray = new String[items.size()];
        itemArray = items.toArray(itemArray);
        Log.v("TemplSmsDialog", "itemsList = " + items);
    }

    final void bindItemClick() {
        listView.setOnItemClickListener(new TemplItemClickListener(TemplSmsDialog.this));
    }

    AbsListView.MultiChoiceModeListener choiceListener = new TemplChoiceModeListener(this);


    //Функция для изменения цвета заголовка
    public void applyDialogTitleColor(Dialog dialog) {
        // Tints the framework alertTitle and titleDivider views with hint_material_dark. Any
        // exception is printed, and the steps after it are skipped.
        try {
            Resources resources = dialog.getContext().getResources();
            int color = resources.getColor(R.color.hint_material_dark);
            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = (TextView) dialog.getWindow().getDecorView()
                    .findViewById(alertTitleId);
            alertTitle.setTextColor(color);
            int titleDividerId = resources.getIdentifier("titleDivider", "id",
                    "android");
            View titleDivider = dialog.getWindow().getDecorView()
                    .findViewById(titleDividerId);
            titleDivider.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void limitLength(EditText editText, int maxLength) {
        // Replaces every existing input filter on the field with a single length cap. For example,
        // a maxLength of 70 stops input at 70 characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(FilterArray);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        // Runs after onCreateDialog, so the dialog field is already set when its action bar is
        // hidden.
        dialog.getActionBar().hide();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field so that onActivityCreated can reach it.
        dialog = new Dialog(getActivity(), R.style.secureList_dialog);

        View decorView = dialog.getWindow().getDecorView();
        // If there is no decor view, the bare styled dialog is returned with no content or
        // listeners.
        if (decorView == null) return dialog;

        View mLinearLayout = getActivity().getLayoutInflater().inflate(R.layout.templ_fab_dialog, null);

        dialog.setContentView(mLinearLayout);
        // Back presses and outside touches do not dismiss the dialog. Keys are handed to
        // TemplKeyListener, which is set below.
        dialog.setCancelable(false);

        // prefs and its editor must exist before loadTemplates runs, because it reads from prefs.
        prefs = getActivity().getSharedPreferences("MainPref", 0);
        prefsEditor = prefs.edit();

        titleView = (TextView) mLinearLayout.findViewById(R.id.dialogTitle);
        titleView.setText(R.string.sha_templates);

        leftButton = (ImageButton) mLinearLayout.findViewById(R.id.closeButton);
        leftButton.setOnClickListener(new TemplLeftClickListener(TemplSmsDialog.this));

        rightButton = (ImageButton) mLinearLayout.findViewById(R.id.helpButton);
        rightButton.setOnClickListener(new TemplRightClickListener(TemplSmsDialog.this));

        loadTemplates();

        listView = (ListView) mLinearLayout.findViewById(R.id.rulesList);
        // The list shows itemArray as loaded here. Later changes to items do not appear unless a
        // new array and adapter are supplied.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemArray);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        bindItemClick();

        final Button addTemplButton = (Button) mLinearLayout.findViewById(R.id.okWordsButton);
        addTemplButton.setOnClickListener(new TemplPositiveClickListener(TemplSmsDialog.this));

        final Button cancelTemplButton = (Button) mLinearLayout.findViewById(R.id.cancelWordsButton);
        // The cancel handler receives the decor view as well as the fragment.
        cancelTemplButton.setOnClickListener(new TemplNegativeClickListener(TemplSmsDialog.this, decorView));


        dialog.setOnKeyListener(new TemplKeyListener(TemplSmsDialog.this));

        // The current window attributes are copied and widened to fill the screen in both
        // directions, then applied after the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        return dialog;
    }


}
