package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;

// Dialog with the actions for a selected entry.
public class DFragmentBC extends DialogFragment {
	
	String[] items;
    MultiprocessPreferences$MultiprocessSharedPreferences prefs;
    private String title = null;	

    RemindersDbAdapter dbAdapter;
    /**
     * Static fields are shared by all instances and must be set before onCreateDialog; a title
     * left unset shows as "null".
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
	
	public static DFragmentBC newInstance() {
		DFragmentBC f = new DFragmentBC();
		return f;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
    	title = getActivity().getResources().getString(R.string.choose_action);
    	prefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
    	items = new String[] {getString(R.string.list_add_number), getString(R.string.list_substitute_number)};
    	dbAdapter = new RemindersDbAdapter(getActivity());
    	// The adapter opened here is closed in onDestroy; onCreateDialog and onDestroy must stay
    	// paired.
    	dbAdapter.open();
    	// The builder is not cancelable, so only the items and the cancel button close the dialog.
    	builder.setCancelable(false);	    	
    	builder.setTitle(title + " " + titleArg);
    	builder.setItems(items, new BcItemListener(this));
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
        // The dialog never survives a pause and needs a new instance afterwards.
        this.dismiss();
    }   
    
    @Override  
    public void onResume() {  
        super.onResume();
    }
}
