/*
 * Shows a menu of ways to add numbers, built from resource labels and trimmed by preferences and
 * by the number lists passed in as arguments. onCreateDialog reads the argument lists and drops
 * the calls and messages entries when they would offer nothing new. A tapped row is mapped back to
 * its label through menuList, so the matching private open method can start its picker dialog with
 * the lists it needs. The "addbtn_clicked" flag in "MainPref" is set true when the dialog is built
 * and reset to false in onDestroy. Choosing the absent-number entry instead writes two
 * multiprocess preferences and tells the host activity through Callback.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.dialogs.DFragment7;
import ru.zenvotia.safecallpro.dialogs.DFragment8L;
import ru.zenvotia.safecallpro.dialogs.DFragment9;

public class AddNumberDialog extends DialogFragment {

	private String dialogTitle = null;
	/**
	 * The lists start empty so that the size and containsAll checks in onCreateDialog still have
	 * lists to work on when no arguments bundle was set. A successful argument read replaces them
	 * with the bundle's own lists.
	 */
	private ArrayList<String> numbersA = new ArrayList<String>();
	private ArrayList<String> namesA = new ArrayList<String>();
	/**
	 * numbersB is handed to every picker, and it is the list the call and message numbers are
	 * checked against before their menu entries are shown.
	 */
	private ArrayList<String> numbersB = new ArrayList<String>();
	private ArrayList<String> namesB = new ArrayList<String>();
	private ArrayList<String> typesB = new ArrayList<String>();
	private ArrayList<String> numbersAS = new ArrayList<String>();
	private ArrayList<String> namesAS = new ArrayList<String>();
	private ArrayList<String> numbersC = new ArrayList<String>();
	private ArrayList<String> namesC = new ArrayList<String>();

	SharedPreferences mainPrefs;
	MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
	MultiprocessPreferences.Editor prefsEditor;
	String contactsLabel, callsLabel, messagesLabel, handLabel, lettersLabel, startsWithLabel;
	String[] menuItems, visibleItems;
	String blockAbsentLabel = null;
	/**
	 * Holds the labels in display order after unwanted entries are removed. onClick looks up the
	 * tapped position here, so it must stay in the same order as visibleItems.
	 */
	ArrayList<String> menuList = new ArrayList<String>();

	public AddNumberDialog() {
	}

	/**
	 * Implemented by the host activity to learn that absent-number blocking was switched on. The
	 * activity is cast only when the option is chosen, so a host without this interface only
	 * causes a logged exception.
	 */
	public interface Callback {
		public void onAbsentBlocked();
	}

	public static AddNumberDialog newInstance() {
		AddNumberDialog dfragment = new AddNumberDialog();
		return dfragment;
	}

	/**
	 * Each open method starts one picker as a non-cancelable dialog and passes only the field
	 * lists that picker gets, under fixed keys such as "numberListB".
	 */
	private void openDialog5() {
		ContactImportDialog dialog5 = ContactImportDialog.newInstance();
		dialog5.setCancelable(false);
		Bundle bundle5 = new Bundle();
		bundle5.putStringArrayList("numberListB", numbersB);
		bundle5.putStringArrayList("nameListB", namesB);
		bundle5.putStringArrayList("numberListC", numbersC);
		bundle5.putStringArrayList("nameListC", namesC);
		dialog5.setArguments(bundle5);
		dialog5.show(getFragmentManager(), "dialog5");
	}

	private void openDialog6() {
		CallLogPickDialog dialog6 = CallLogPickDialog.newInstance();
		dialog6.setCancelable(false);
		Bundle bundle6 = new Bundle();
		bundle6.putStringArrayList("numberListA", numbersA);
		bundle6.putStringArrayList("nameListA", namesA);
		bundle6.putStringArrayList("numberListB", numbersB);
		bundle6.putStringArrayList("nameListB", namesB);
		bundle6.putStringArrayList("numberListC", numbersC);
		bundle6.putStringArrayList("nameListC", namesC);
		dialog6.setArguments(bundle6);
		dialog6.show(getFragmentManager(), "dialog6");
	}

	private void openDialog7() {
		DFragment7 dialog7 = DFragment7.newInstance();
		dialog7.setCancelable(false);
		Bundle bundle7 = new Bundle();
		bundle7.putStringArrayList("numberListAS", numbersAS);
		bundle7.putStringArrayList("nameListAS", namesAS);
		bundle7.putStringArrayList("numberListB", numbersB);
		bundle7.putStringArrayList("nameListB", namesB);
		bundle7.putStringArrayList("numberListC", numbersC);
		bundle7.putStringArrayList("nameListC", namesC);
		dialog7.setArguments(bundle7);
		dialog7.show(getFragmentManager(), "dialog7");
	}

	private void openDialog8() {
		ManualNumberDialog dialog8 = ManualNumberDialog.newInstance();
		dialog8.setCancelable(false);
		Bundle bundle8 = new Bundle();
		bundle8.putStringArrayList("numberListB", numbersB);
		bundle8.putStringArrayList("nameListB", namesB);
		// The manual and letters pickers also receive typesB under "typeListB".
		bundle8.putStringArrayList("typeListB", typesB);
		bundle8.putStringArrayList("numberListC", numbersC);
		bundle8.putStringArrayList("nameListC", namesC);
		dialog8.setArguments(bundle8);
		dialog8.show(getFragmentManager(), "dialog8");
	}

	private void openDialog8L() {
		DFragment8L dialogL = DFragment8L.newInstance();
		dialogL.setCancelable(false);
		Bundle bundleL = new Bundle();
		bundleL.putStringArrayList("numberListB", numbersB);
		bundleL.putStringArrayList("nameListB", namesB);
		bundleL.putStringArrayList("typeListB", typesB);
		bundleL.putStringArrayList("numberListC", numbersC);
		bundleL.putStringArrayList("nameListC", namesC);
		dialogL.setArguments(bundleL);
		dialogL.show(getFragmentManager(), "dialog8L");
	}
	
	/**
	 * The starts-with picker gets only the B lists, without the C lists.
	 */
	private void openDialog9() {
		DFragment9 dialog9 = DFragment9.newInstance();
		dialog9.setCancelable(false);
		Bundle bundle9 = new Bundle();
		bundle9.putStringArrayList("numberListB", numbersB);
		bundle9.putStringArrayList("nameListB", namesB);
		bundle9.putStringArrayList("typeListB", typesB);
		dialog9.setArguments(bundle9);
		dialog9.show(getFragmentManager(), "dialog9");
	}

	/**
	 * Sets both the call and SMS absent-number flags together with apply, which writes
	 * asynchronously, then shows a toast that joins the "added" string and the feature title.
	 */
	private void blockAbsentNumbers() {
		prefsEditor.putBoolean("blockabsentnumber", true);
		prefsEditor.putBoolean("blockabsentnumber_sms", true);
		prefsEditor.apply();
		Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.added) + " " +
						getActivity().getResources().getString(R.string.title_blockabsent)
				, Toast.LENGTH_LONG).show();
		// If the activity does not implement Callback, the cast throws ClassCastException, which
		// is logged instead of propagated.
		try {
			Callback yourAnswer = (Callback) getActivity();
			yourAnswer.onAbsentBlocked();
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Marks the add button as in use for as long as this dialog exists; onDestroy clears the
		// flag.
		mainPrefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		mainPrefs.edit().putBoolean("addbtn_clicked", true).apply();
		multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
		prefsEditor = multiprocessPrefs.edit();

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
		contactsLabel = getActivity().getResources().getString(R.string.add_from_contacts);
		callsLabel = getActivity().getResources().getString(R.string.add_from_calls_list);
		messagesLabel = getActivity().getResources().getString(R.string.add_from_messages_list);
		lettersLabel = getActivity().getResources().getString(R.string.add_by_hands_letters);
		handLabel = getActivity().getResources().getString(R.string.add_by_hands);
		startsWithLabel = getActivity().getResources().getString(R.string.starts_with);
		blockAbsentLabel = getActivity().getResources().getString(R.string.title_blockabsent);
		// The absent-number entry is offered only on tab 1 (the default) with "openwl" unset, and
		// only while neither absent-number flag is already on. In every other case the six add
		// options are shown.
		if (mainPrefs.getInt("tab", 1) == 1 && !mainPrefs.getBoolean("openwl", false))
		{
			if (multiprocessPrefs.getBoolean("blockabsentnumber", false) || multiprocessPrefs.getBoolean("blockabsentnumber_sms", false))
			{
				menuItems = new String[]{contactsLabel, callsLabel, messagesLabel, handLabel,
						lettersLabel, startsWithLabel};
			} else {
				menuItems = new String[]{contactsLabel, callsLabel, messagesLabel, handLabel,
						lettersLabel, startsWithLabel, blockAbsentLabel};
			}
		}
		else
		{
			menuItems = new String[]{contactsLabel, callsLabel, messagesLabel, handLabel,
					lettersLabel, startsWithLabel};
		}
		// The same tab and "openwl" test picks between the two title strings.
		if (mainPrefs.getInt("tab", 1) == 1 && !mainPrefs.getBoolean("openwl", false)) {
			dialogTitle = getActivity().getResources().getString(R.string.title_dfragment3);
		} else {
			dialogTitle = getActivity().getResources().getString(R.string.title_dfragment3w);
		}
		builder.setTitle(dialogTitle);
		for (int i = 0; i < menuItems.length; i++)
		{
			menuList.add(menuItems[i]);
		}
		//Receive data from arguments
		try {
			// With no arguments bundle, getArguments returns null and this call throws. The empty
			// catch then leaves the field's default empty list in place.
			numbersA = getArguments().getStringArrayList("numberListA");
			namesA = getArguments().getStringArrayList("nameListA");
		} catch (Exception e) {
		}

		try {
			numbersB = getArguments().getStringArrayList("numberListB");
			namesB = getArguments().getStringArrayList("nameListB");
			typesB = getArguments().getStringArrayList("typeListB");
		} catch (Exception e) {
		}

		try {
			numbersAS = getArguments().getStringArrayList("numberListAS");
			namesAS = getArguments().getStringArrayList("nameListAS");
		} catch (Exception e) {
		}

		try {
			numbersC = getArguments().getStringArrayList("numberListC");
			namesC = getArguments().getStringArrayList("nameListC");
		} catch (Exception e) {
		}
		// The calls entry is removed when there are no call numbers, or when numbersB already
		// holds all of them. For example, numbersA [111, 222] with numbersB [111, 222, 333] hides
		// the entry, while adding 444 to numbersA keeps it.
		if (numbersA.size()==0)
		{
			menuList.remove(menuList.get(menuList.indexOf(callsLabel)));
		} else {
			if (numbersB.containsAll(numbersA)) menuList.remove(menuList.get(menuList.indexOf(callsLabel)));
		}
		// The messages entry follows the same rule, using numbersAS.
		if (numbersAS.size()==0)
		{
			menuList.remove(menuList.get(menuList.indexOf(messagesLabel)));
		} else {
			if (numbersB.containsAll(numbersAS)) menuList.remove(menuList.get(menuList.indexOf(messagesLabel)));			
		}
		// Copies the trimmed list into the array form that setItems takes.
		visibleItems = new String[menuList.size()];
		for (int i = 0; i < menuList.size(); i++)
		{
			visibleItems[i] = menuList.get(i);
		}
		builder.setItems(visibleItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each test compares the tapped position with the label's current index in
				// menuList. A removed or never-added label gives -1, which no position matches, so
				// hidden options cannot fire.
				if (which == menuList.indexOf(contactsLabel)) {
					openDialog5();
				} 
				if (which == menuList.indexOf(callsLabel)) {
					openDialog6();
				} 
				if (which == menuList.indexOf(messagesLabel)) {
					openDialog7();
				} 
				if (which == menuList.indexOf(handLabel)) {
					openDialog8();
				}
				if (which == menuList.indexOf(lettersLabel)) {
					openDialog8L();
				}
				if (which == menuList.indexOf(startsWithLabel)) {
					openDialog9();
				}
				if (which == menuList.indexOf(blockAbsentLabel)) {
					blockAbsentNumbers();
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);
		// show() is called before returning so the window exists for the layout params. dimAmount
		// 0.8 sets how strongly the screen behind the dialog is darkened, on a scale of 0 to 1.
		Dialog dialog = builder.create();
		dialog.show();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.8f;
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the flag set in onCreateDialog, so "addbtn_clicked" is false once the dialog is
		// gone.
		mainPrefs.edit().putBoolean("addbtn_clicked", false).apply();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause means the menu does not survive the activity leaving the foreground
		// and has to be opened again.
		dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
