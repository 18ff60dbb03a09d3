/*
 * Offers to block or unblock calls for one list entry and writes the resulting two-digit block
 * code to ListDatabase. Callers must set the entry id, its current code and its display name
 * through the static setters before showing the dialog, because onCreateDialog and the click
 * handler read those static fields rather than arguments. The database is opened when the dialog
 * is built and closed in onDestroy, and the host activity is told of a change through Callback.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class CallBlockDialog extends DialogFragment {

	/**
	 * These fields are static, so a value set for one dialog is seen by every instance until it is
	 * set again.
	 */
	static String numberId;
	static String blockType;
	static String displayName;
	String[] items;
	MultiprocessPreferences.MultiprocessSharedPreferences blockPrefs;
	private ListDatabase callBlocker;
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

	public static void setDisplayName(String s) { displayName = s; }

	public static CallBlockDialog newInstance() {
		CallBlockDialog cfragment = new CallBlockDialog();
		return cfragment;
	}

	public interface Callback {
		public void onCallBlockUpdated();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Black));
		title = getActivity().getResources().getString(R.string.title_dfragmentBC);
		blockPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity());

		items = new String[]{getString(R.string.block_calls),
				getString(R.string.unblock_calls)};

		callBlocker = new ListDatabase(getActivity());
		callBlocker.open();

		builder.setCancelable(false);
		builder.setTitle(title + " " + displayName);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The id is parsed on each tap; a value that is not a decimal long makes parseLong
				// throw NumberFormatException.
				long number_id = Long.parseLong(numberId);

				switch (which) {
					case 0: {
						// Blocking is written only while "blockforcalls" is true (default true).
						// Otherwise a toast points to that setting and nothing changes.
						if (blockPrefs.getBoolean("blockforcalls", true) == true) {
							String blockCode;
							// The two-digit code appears to record call and SMS state together.
							// "00" and "02" become "00", and any other code becomes "01".
							if (blockType.equalsIgnoreCase(codeSecond) || blockType.equalsIgnoreCase(codeNone)) blockCode = codeNone;
							else blockCode = codeFirst;
							callBlocker.setBlockCode(number_id, blockCode);
							try {
								CallBlockDialog.Callback yourAnswer = (CallBlockDialog.Callback) getActivity();
								yourAnswer.onCallBlockUpdated();
							} catch (Exception e) {
								AppLog.debug(e.getMessage());
							}
						} else
						{
							Toast.makeText(getActivity(), R.string.mainprefs_set_unblock_calls
									, Toast.LENGTH_LONG).show();
						}
						break;
					}
					// For unblock, "00" becomes "02", "02" is left as it is, and any other code
					// such as "01" becomes "03". The host is notified even when nothing was
					// written.
					case 1: {
						if (blockType.equalsIgnoreCase(codeNone)) {
							String blockCode = codeSecond;
							callBlocker.setBlockCode(number_id, blockCode);
						} else if (!blockType.equalsIgnoreCase(codeSecond)) {
							String blockCode = codeThird;
							callBlocker.setBlockCode(number_id, blockCode);
						}
						try {
							CallBlockDialog.Callback yourAnswer = (CallBlockDialog.Callback) getActivity();
							yourAnswer.onCallBlockUpdated();
						} catch (Exception e) {
							AppLog.debug(e.getMessage());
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
		callBlocker.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause, so the choice is lost if the activity goes to the background.
		dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
