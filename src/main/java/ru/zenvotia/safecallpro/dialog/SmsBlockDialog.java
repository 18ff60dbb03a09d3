/*
 * Offers to block or unblock SMS for one list entry and stores the new two-digit block code
 * through ListDatabase, in the same way the call dialog does for calls. The entry id, current code
 * and display name come from static fields that callers fill through the setters before showing
 * the dialog. The database is opened in onCreateDialog and closed in onDestroy, and the host
 * activity is notified through Callback after a change.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;

import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class SmsBlockDialog extends DialogFragment {

	/**
	 * These fields are static and shared by every instance, so they hold whatever the setters were
	 * last given.
	 */
	static String numberId;
	static String blockType;
	static String displayName;
	String[] items;
	MultiprocessPreferences.MultiprocessSharedPreferences blockPrefs;
	private ListDatabase smsBlocker;
	private String title = null;
	String codeNone = "00";
	String codeFirst = "01";
	String codeSecond = "02";
	String codeThird = "03";

	public static void setNumberId(String s) {
		numberId = s;
	}

	public static void setBlockType(String s) {
		blockType = s;
	}

	public static void setDisplayName(String s) {
		displayName = s;
	}

	public static SmsBlockDialog newInstance() {
		SmsBlockDialog sfragment = new SmsBlockDialog();
		return sfragment;
	}

	public interface Callback {
		public void onSmsBlockUpdated();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
		blockPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());
		items = new String[]{getString(R.string.block_sms),
				getString(R.string.unblock_sms)};
		smsBlocker = new ListDatabase(getActivity());
		smsBlocker.open();

		builder.setCancelable(false);
		title = getActivity().getResources().getString(R.string.title_dfragmentBS);
		builder.setTitle(title + " " + displayName);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				long number_id = Long.parseLong(numberId);

				switch (which) {
					case 0: {
						// Blocking is written only while "blockforsms" is true (default true).
						// When it is false, no toast is shown, nothing is written and the host is
						// not notified.
						if (blockPrefs.getBoolean("blockforsms", true) == true) {
							String blockCode;
							// "01" and "00" become "00", and any other code becomes "02".
							if (blockType.equalsIgnoreCase(codeFirst) || blockType.equalsIgnoreCase(codeNone)) blockCode = codeNone;
							else blockCode = codeSecond;
							smsBlocker.setBlockCode(number_id, blockCode);
							try {
								SmsBlockDialog.Callback yourAnswer = (SmsBlockDialog.Callback) getActivity();
								yourAnswer.onSmsBlockUpdated();
							} catch (Exception e) {
								// A host without Callback lands here, and only a fixed debug
								// message is logged, not the exception text.
								Log.d("DFragmentBS", "Catch was by click in DFragmentBS");
							}
						}
						break;
					}
					case 1: {
						// For unblock, "00" becomes "01", "01" is left unchanged, and any other
						// code such as "02" becomes "03". The callback runs in each of these
						// cases.
						if (blockType.equalsIgnoreCase(codeNone)) {
							String blockCode = codeFirst;
							smsBlocker.setBlockCode(number_id, blockCode);
						} else if (!blockType.equalsIgnoreCase(codeFirst)) {
							String blockCode = codeThird;
							smsBlocker.setBlockCode(number_id, blockCode);
						}
						try {
							SmsBlockDialog.Callback yourAnswer = (SmsBlockDialog.Callback) getActivity();
							yourAnswer.onSmsBlockUpdated();
						} catch (Exception e) {
							Log.d("DFragmentBS", "Catch was by click in DFragmentBS");
						}
						break;
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the connection opened in onCreateDialog.
		smsBlocker.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause, so the dialog has to be shown again after the activity returns.
		dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
