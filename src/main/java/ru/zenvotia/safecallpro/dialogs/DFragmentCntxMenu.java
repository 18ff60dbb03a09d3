/*
 * Builds a context menu dialog for one number, whose number, type, mode and stored list come from
 * static setters called before the dialog is created. onCreateDialog picks the menu labels from
 * mode, type and the stored list. It then reads every database row into parallel lists and looks
 * for the first row matching both number and type, which sets selectedId, selectedName and the
 * title. Item clicks go to CntxItemListener, which receives this fragment; the adapter opened here
 * is closed in onDestroy.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.DialogClickListener;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.RemindersDbAdapter;

// Context menu dialog for a selected number
public class DFragmentCntxMenu extends DialogFragment {

	SharedPreferences prefs;
	RemindersDbAdapter dbAdapter;	
	Long selectedId;
	String selectedName;
	DialogClickListener clickListener;
    String[] itemLabels;
	/**
	 * These static fields are shared by every instance, so the setters must run before each show;
	 * mode and type are dereferenced in onCreateDialog and must be non-null.
	 */
	static String number;
	static String type;
	static String mode;
	/**
	 * Starts as an empty list, which gives the one-item menu unless setStoredList supplies a
	 * non-empty one.
	 */
	static ArrayList storedList = new ArrayList();
	
    /**
     * Parallel lists: index i of ids, numbers, titles and types all describe the same database
     * row.
     */
    ArrayList ids = new ArrayList();
    ArrayList numbers = new ArrayList();
    ArrayList titles = new ArrayList();
    ArrayList types = new ArrayList();
    ArrayList cacheA = new ArrayList();
    ArrayList cacheB = new ArrayList();
    ArrayList cacheC = new ArrayList();
    
	/**
	 * Sets ArrayList value for the stored list argument. 
	 * @param  stored  when empty, only one menu item is shown
	 */
    public static void setStoredList(ArrayList stored) {
    	storedList = stored;
    }

    /**
	 * Sets String value for the number argument.
	 * @param  num_ber  number of the selected entry
	 */
    public static void setNumber(String num_ber) {
    	number = num_ber;
    }

    /**
	 * Sets String value for the type argument.
	 * @param  typeArg  list type of the selected entry
	 */
    public static void setType(String typeArg) {
    	type = typeArg;
    }

    /**
	 * Sets String value for the mode parameter.
	 * @param  modeArg  "()$%^&" selects the full menu
	 */
    public static void setMode(String modeArg) {
    	mode = modeArg;
    }
    
	public static DFragmentCntxMenu newInstance() {
		DFragmentCntxMenu f = new DFragmentCntxMenu();
		return f;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
    	prefs = getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        
    	// Receiving list labels from strings.xml
    	String labelFirst = getString(R.string.phoneLog_spinner_Dfragment_option_1);
    	String labelSecond = getString(R.string.phoneLog_spinner_Dfragment_option_2);
    	String labelThird = getString(R.string.phoneLog_spinner_Dfragment_option_3);
    	String labelFourth = getString(R.string.phoneLog_spinner_Dfragment_option_4);
    	String labelFifth = getString(R.string.unhide_list);
    	
    	// With mode "()$%^&" and type "w" the menu has three items and no labelFirst; any other
    	// type gets four. Without that mode, an empty stored list gives only labelSecond,
    	// otherwise labelSecond and labelFifth.
    	if (mode.equalsIgnoreCase("()$%^&")) {
    		if (type.equalsIgnoreCase("w"))
    			itemLabels = new String[] {labelThird, labelFourth, labelSecond};
    		else
				itemLabels = new String[] {labelFirst, labelThird, labelFourth, labelSecond};
	    }
    	else if (storedList.size() < 1)
    		itemLabels = new String[] {labelSecond};
    	else
    		itemLabels = new String[] {labelSecond, labelFifth};
    	
    	builder.setCancelable(false);
    	
    	// initialize
    	dbAdapter = new RemindersDbAdapter(getActivity());
    	dbAdapter.open();
		Cursor cursor = null;

		// A read error is logged and the lists keep the rows read before it; the finally block
		// closes the cursor either way.
		try {
    	    cursor = dbAdapter.queryAll(); 
    	    cursor.moveToFirst();
    	    if (cursor.moveToFirst()) { 
    	        while (!cursor.isAfterLast()) {
	        		String d = cursor.getString(cursor.getColumnIndex("d"));
	            	String number = cursor.getString(cursor.getColumnIndex("number"));
	            	String t_name = cursor.getString(cursor.getColumnIndex("title_name"));
	            	String type = cursor.getString(cursor.getColumnIndex("typeList"));
	            	ids.add(d); numbers.add(number); titles.add(t_name); types.add(type);
    	        	cursor.moveToNext();
    	        }
    	    }
    	} catch (Exception ex) {Logger.logError(ex.getMessage()); ex.printStackTrace();} finally {
    	    try { if (cursor != null && !cursor.isClosed()) { cursor.close(); } } catch (Exception e) { e.printStackTrace(); }
    	}

    	// The entry is selected only if both its number and its type match
    	int id = -1;
    	// The id < 0 test stops the loop at the first match. A null number matches a null stored
    	// number, and types compare ignoring case; e.g. numbers ["5","5"] with types ["b","w"] and
    	// type "W" give id 1.
    	for (int i = 0; i < numbers.size() && id < 0; i++) {
    		Object n = numbers.get(i);
    		if ((number == null ? n == null : number.equals(n)) && type.equalsIgnoreCase((String) types.get(i)))
    			id = i;
    	}
    	if (id >= 0) {
    		// The "d" column text is parsed as a long, so a non-numeric value throws here.
    		Long iid = Long.parseLong((String) ids.get(id));
    		if (((String) types.get(id)).equalsIgnoreCase(type))
    			selectedId = iid;
    		else
    			id = -1;
    	}
    	
    	// Holds the "number" resource plus a space; the "()$%^&" mode shows the bare number
    	// instead.
    	String title = new StringBuilder(getActivity().getResources().getString(R.string.number)).append(" ").toString(); 
    	if (id >= 0) {
        	selectedName = (String) titles.get(id);
        	if (mode.equalsIgnoreCase("()$%^&"))
        		builder.setTitle((CharSequence) numbers.get(id));
        	else
        		builder.setTitle(title + numbers.get(id));
    	}
    	else {
    		// When no row matches, the raw number serves as the name and selectedId keeps its
    		// previous value.
    		selectedName = number;
    		if (mode.equalsIgnoreCase("()$%^&"))
    			builder.setTitle(number);
    		else
    			builder.setTitle(title + number);
    	}
    	builder.setItems(itemLabels, new CntxItemListener (this));
    	builder.setNegativeButton(android.R.string.cancel, null);
    	return builder.create();    
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    	// The null check covers destruction before onCreateDialog has opened the adapter.
    	if(dbAdapter !=null) dbAdapter.close();
    }
        
    @Override  
    public void onPause() {  
        super.onPause();  
        // Dismissing on pause means the menu is not shown again when the activity resumes.
        this.dismiss();
    }   
    
    @Override  
    public void onResume() {  
        super.onResume();
    }
}
