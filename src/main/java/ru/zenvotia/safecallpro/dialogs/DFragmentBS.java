package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;

// Dialog with the actions for a selected entry.
public class DFragmentBS extends DialogFragment {
	
	String[] items;
    MultiprocessPreferences$MultiprocessSharedPreferences prefs;
    private String title = null;	

    RemindersDbAdapter dbAdapter;	

    /**
     * Static fields are shared by all instances and must be set before the dialog is created.
     */
    static String numberArg;
    static String nameArg;
    static String titleArg;
    
    /** Sets the string value for the number argument. 
     * @param  number  number of the selected entry
     */    
    public static void setNumberArg(String number) {
    	numberArg = number;
    }
    
    /** Sets the string value for the name argument. 
     * @param   name  name of the selected entry
     */    
    public static void setNameArg(String name) {
    	nameArg = name;
    }
    
    /** Sets the string value for the title argument. 
     * @param   title  text appended to the dialog title
     */    
    public static void setTitleArg(String title) {
    	titleArg = title;
    }
    
	String code00 = "00"; String code01 = "01"; String code02 = "02"; String code03 = "03";
	
	public static DFragmentBS newInstance() {
		DFragmentBS f = new DFragmentBS();
		return f;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
    	prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
		// The item order must match what BsItemListener expects for each position.
		items = new String[] {getString(2131165418), getString(2131165419)};
    	dbAdapter = new RemindersDbAdapter(getActivity());
    	// Closed in onDestroy; keep the open and the close paired.
    	dbAdapter.open();
    	builder.setCancelable(false);
    	title = getActivity().getResources().getString(2131165417);	    	
    	builder.setTitle(title + " " + titleArg);
    	builder.setItems(items, new BsItemListener(this));
    	builder.setNegativeButton(android.R.string.cancel, null);
    	return builder.create();  
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    	dbAdapter.close();
    }
        
    @Override  
    public void onPause() {  
        super.onPause();  
        // The dialog is dismissed on every pause, so it must be shown again after resume.
        this.dismiss();
    }   
    
    @Override  
    public void onResume() {  
        super.onResume();
    }
}
