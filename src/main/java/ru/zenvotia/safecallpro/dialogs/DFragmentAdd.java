package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;

// Dialog with the ways to add entries to a list; the title depends on the selected tab.
public class DFragmentAdd extends DialogFragment {
	
	String[] options;
	String[] visibleItems;
	
	public static DFragmentAdd newInstance() {
		DFragmentAdd f = new DFragmentAdd();
		return f;
	}
	
	String labelFirst, labelSecond, labelThird, labelFifth, labelFourth, labelSixth;
	MultiprocessPreferences$MultiprocessSharedPreferences multiprocessPrefs; MultiprocessPreferences$Editor prefsEditor;
	SharedPreferences prefs; 
	private String title = null;	
	private ArrayList numbersA = new ArrayList();
	private ArrayList namesA = new ArrayList();
	private ArrayList numbersB = new ArrayList();
	private ArrayList namesB = new ArrayList();
	private ArrayList typesB = new ArrayList();
	private ArrayList numbersAS = new ArrayList();
	private ArrayList namesAS = new ArrayList();
	private ArrayList numbersC = new ArrayList();
	private ArrayList namesC = new ArrayList();
	String labelAbsent = null;
	ArrayList optionList = new ArrayList();
	
	/**
	 * Method shows DFragment5 with the lists B and C as arguments
	 */	
	final void showDialog5() {
    	// Not cancelable, so it closes only through its own buttons.
    	DFragment5 d = DFragment5.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        // The lists are passed as they are; a null list is stored as null under its key.
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("numberListC", numbersC);
        arg.putStringArrayList("nameListC", namesC);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog5");
    }
	
	/**
	 * Method shows DFragment6 with the lists A, B and C as arguments
	 */
	final void showDialog6() {
    	DFragment6 d = DFragment6.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        arg.putStringArrayList("numberListA", numbersA);
        arg.putStringArrayList("nameListA", namesA);
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("numberListC", numbersC);
        arg.putStringArrayList("nameListC", namesC);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog6");
    }
	
	/**
	 * Method shows DFragment7 with the lists B and C as arguments
	 */
	final void showDialog7() {
    	DFragment7 d = DFragment7.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("numberListC", numbersC);
        arg.putStringArrayList("nameListC", namesC);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog7");
    }


	/**
	 * Method shows DFragment8 with the lists B (with types) and C as arguments
	 */
	final void showDialog8() {
    	DFragment8 d = DFragment8.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("typeListB", typesB);
        arg.putStringArrayList("numberListC", numbersC);
        arg.putStringArrayList("nameListC", namesC);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog8");
    }
	
	/**
	 * Method shows DFragment8L with the lists B (with types) and C as arguments
	 */
	final void showDialog8L() {
    	DFragment8L d = DFragment8L.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("typeListB", typesB);
        arg.putStringArrayList("numberListC", numbersC);
        arg.putStringArrayList("nameListC", namesC);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog8L");
    }	


	/**
	 * Method shows DFragment9 with the list B (with types) as arguments
	 */
	final void showDialog9() {
    	DFragment9 d = DFragment9.newInstance();
    	d.setCancelable(false);
		// Supply input as an argument.
    	Bundle arg = new Bundle();
        arg.putStringArrayList("numberListB", numbersB);
        arg.putStringArrayList("nameListB", namesB);
        arg.putStringArrayList("typeListB", typesB);
        d.setArguments(arg);
        d.show(getFragmentManager(), "dialog9");
    }

    
	/**
	 * Method blocks all the absent numbers. This option is offered in tab 1 only.
	 */
	final void blockAbsentNumbers(){
		// Setting 'block absent number' to user prefs
		prefsEditor.putBoolean("blockabsentnumber", true);
		prefsEditor.putBoolean("blockabsentnumber_sms", true);
		// apply writes asynchronously, so the activity callback below may run before the values
		// are persisted.
		prefsEditor.apply();
		
		// Showing toast to the user
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.absentisselected) + " " + getActivity().getResources().getString(R.string.block_absent_number), Toast.LENGTH_LONG).show(); 	    

	    // Notifying the activity
	    try { ((DFragmentAdd$EditDialogListenerAdd) getActivity()).onEditFinishedAdd(); } catch (Exception ex) {Logger.logError(ex.getMessage());}
	}
	
    
    @SuppressWarnings("unchecked")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The flag is set here and cleared in onDestroy, so it stays true for as long as this
    	// fragment exists.
    	prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("addbtn_clicked", true).apply();
    	multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
		prefsEditor = multiprocessPrefs.edit();
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
    	    	
    	// Receiving list labels from strings.xml
		labelFirst = getActivity().getResources().getString(R.string.caller_list_manual);
		labelSecond = getActivity().getResources().getString(R.string.caller_list_by_number);
		labelThird = getActivity().getResources().getString(R.string.caller_list_by_mask);
		labelFifth = getActivity().getResources().getString(R.string.caller_list_by_category);
		labelFourth = getActivity().getResources().getString(R.string.caller_list_by_contact);
		labelSixth = getActivity().getResources().getString(R.string.caller_list_temporary);
		labelAbsent = getActivity().getResources().getString(R.string.block_absent_number);
		
		// The absent number option is offered in tab 1 (without openwl) only, and only while it is not enabled yet
		if (prefs.getInt("tab", 1) == 1 && !prefs.getBoolean("openwl", false)) {
			// The absent option is offered only while both the call and the SMS flags are false;
			// blockAbsentNumbers sets both.
			if (!multiprocessPrefs.getBoolean("blockabsentnumber", false) && !multiprocessPrefs.getBoolean("blockabsentnumber_sms", false)) {
				options = new String[] {labelFirst, labelSecond, labelThird, labelFourth, labelFifth, labelSixth, labelAbsent};
			}
			// absent number blocking is already enabled, so the option is left out
			else {
				options = new String[] {labelFirst, labelSecond, labelThird, labelFourth, labelFifth, labelSixth};
			}
		}
		else
			options = new String[] {labelFirst, labelSecond, labelThird, labelFourth, labelFifth, labelSixth};	    	
    	
		// Setting the title according to currently selected tab number and the openwl preference
    	if (prefs.getInt("tab", 1) == 1 && !prefs.getBoolean("openwl", false)) 
			title = getActivity().getResources().getString(R.string.choose_list_incoming);
    	else
    		title = getActivity().getResources().getString(R.string.choose_list_outgoing);
    	builder.setTitle(title);
    	
    	// ...fill optionList with available options and then iterate through this list to create visibleItems string array to be used by the builder
    	for (int i=0; i < options.length; i++)
    		optionList.add(options[i]);

		// Receiving numbers/names that exist in the lists
        try {
        	// A missing bundle or key leaves the list null or throws into the empty catch; either
        	// way size() below can then fail, so callers must pass all four list pairs.
        	numbersA = getArguments().getStringArrayList("numberListA");
            namesA = getArguments().getStringArrayList("nameListA");
        } catch (Exception ex) {}
        try {
        	numbersB = getArguments().getStringArrayList("numberListB");
            namesB = getArguments().getStringArrayList("nameListB");
            typesB = getArguments().getStringArrayList("typeListB");
        } catch (Exception ex) {}
        try {
        	numbersAS = getArguments().getStringArrayList("numberListAS");
            namesAS = getArguments().getStringArrayList("nameListAS");
        } catch (Exception ex) {}
    	try {
    		numbersC = getArguments().getStringArrayList("numberListC");
        	namesC = getArguments().getStringArrayList("nameListC");
        } catch (Exception ex) {}  
		// Removing options whose source list is empty or already fully contained in list B
    	if (numbersA.size()==0) { // if A list is empty
    		optionList.remove(optionList.get(optionList.indexOf(labelSecond)));
    	}
    	else if (numbersB.containsAll(numbersA)) // if all of the numbers are already contained in list B
    		optionList.remove(optionList.get(optionList.indexOf(labelSecond)));

    	if (numbersAS.size()==0) { // if AS list is empty
    		optionList.remove(optionList.get(optionList.indexOf(labelThird)));
    	}
    	else if (numbersB.containsAll(numbersAS)) // if all of the numbers are already contained in list B
    		optionList.remove(optionList.get(optionList.indexOf(labelThird)));
        
        // Fill visibleItems array with the current optionList content
        visibleItems = new String[optionList.size()];
		// The array order follows optionList, so the position clicked no longer matches the fixed
		// options order once entries are removed.
		for (int i=0; i < optionList.size(); i++) {
			visibleItems[i] = (String) optionList.get(i);
		}
        
		// Setting items to the alert dialog
    	builder.setItems(visibleItems, new AddItemListener(this));
    	builder.setNegativeButton(android.R.string.cancel, null);    
        
    	AlertDialog dialog = builder.create();
		// The window exists only after show(), so the dim amount must be set after this call.
		dialog.show();

		// Changing background dim amount
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// 0.8 darkens the content behind the dialog more strongly than the platform default.
		lp.dimAmount=0.8f;
		dialog.getWindow().setAttributes(lp);
		
    	return dialog;   
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
		// Runs even when the dialog was dismissed in onPause, since dismissal ends with destroying
		// the fragment.
		prefs.edit().putBoolean("addbtn_clicked", false).apply();
    }
    
    @Override  
    public void onPause() {  
        super.onPause();  
        // The dialog never survives a pause; returning to the screen needs a new instance.
        this.dismiss();
    }   

    @Override  
    public void onResume() {  
        super.onResume();
    }
}
