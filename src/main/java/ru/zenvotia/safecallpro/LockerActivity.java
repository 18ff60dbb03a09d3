/*
 * Shows a password prompt that must be passed before MainActivity opens. The Enter button checks
 * the typed text with AppActions.checkPassword. A match records the pass in "MainPref" and opens
 * MainActivity, and three misses close the screen. The restore button offers a full data reset,
 * but only while "sw_passprotect" is on. A long press on the masterPass view opens a dialog whose
 * accepted text switches protection off. The static and instance preference fields are set in
 * onCreate before any listener can fire, and all the listeners share them.
 */
package ru.zenvotia.safecallpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;

@SuppressWarnings("deprecation")
public class LockerActivity extends Activity {
	/**
	 * Counts failed Enter presses for this activity instance only and is never saved, so a new
	 * instance starts at zero. After misses 1, 2 and 3 the count reaches 3 and the screen
	 * finishes.
	 */
	int wrongAttempts = 0;
	/**
	 * Static, so every instance shares these two fields and each onCreate replaces them. The reset
	 * dialog clears "MainPref" through this editor.
	 */
	static SharedPreferences mainPrefs;
	static SharedPreferences.Editor prefsEditor;
	Context context;
	MultiprocessPreferences.MultiprocessSharedPreferences preferences;
	MultiprocessPreferences.Editor multiprocessEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.passprompt);

		context = getApplicationContext();

		// The editor is made once here and reused by both the reset and master-password dialogs,
		// so their puts go through the same object.
		preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
		this.multiprocessEditor = this.preferences.edit();

		mainPrefs = getSharedPreferences("MainPref", MODE_PRIVATE);
		prefsEditor = mainPrefs.edit();

		((Button) findViewById(R.id.restore)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder obuilder = new Builder(new ContextThemeWrapper(LockerActivity.this, android.R.style.Theme_Black));
				obuilder.setCancelable(false);
				obuilder.setTitle(getResources().getString(R.string.title_rest_message));
				// The reset is offered only while password protection is on. Otherwise the dialog
				// just says no password is set, and both of its buttons only dismiss it.
				if (preferences.getBoolean("sw_passprotect", false)) {
					obuilder.setMessage(getResources().getString(R.string.rest_message));

					obuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// wiping passprotect
							multiprocessEditor.putString("passprotect", "");
							multiprocessEditor.apply();
							multiprocessEditor.clear();
							multiprocessEditor.commit();

							// wiping MainPref
							prefsEditor.clear();
							prefsEditor.commit();
							
							// wiping the second multiprocess preferences
							MultiprocessMyPref1.Editor tempEditor = MultiprocessMyPref1.getDefaultSharedPreferences(context).edit();
							tempEditor.clear();
							tempEditor.commit();

							// wiping log here
							getApplicationContext().getContentResolver().delete(ProviderUris.LOG_URI, null, null);
							// wiping sms log here
							getApplicationContext().getContentResolver().delete(ProviderUris.SMS_URI, null, null);

							// Removes the whole blacklist database file, not just its rows.
							getApplicationContext().deleteDatabase("blacklist2");

							// Runs after every store above has been cleared, so AppActions works
							// on the emptied state.
							AppActions.onDataReset(context);

						}
					});
				} else {
					obuilder.setMessage(getResources().getString(R.string.rest_password_not_set));
					obuilder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

				}
				obuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				obuilder.show();

			}
		});

		final EditText passInput = (EditText) findViewById(R.id.inputPass);
		// The TextView only supplies the hint string. RelativeSizeSpan shrinks that string to 80%
		// over its full length.
		TextView mHint = new TextView(LockerActivity.this);
		mHint.setText(getResources().getString(R.string.enter_pass_here));
		final SpannableString hint = new SpannableString(mHint.getText().toString());
		hint.setSpan(new RelativeSizeSpan(0.8f), 0, mHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		passInput.setHint(hint);

		// The cursor stays hidden until the field is tapped while focusable. The tap then drops
		// the hint and shows the cursor.
		passInput.setCursorVisible(false);
		passInput.setGravity(Gravity.CENTER_HORIZONTAL);
		passInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passInput.isFocusable()) {
					passInput.setHint("");
					passInput.setCursorVisible(true);
				}
			}
		});

		passInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// When the field holds nothing but whitespace again, the small hint returns and
				// the cursor hides, so the field looks untouched.
				if (s.toString().trim().equalsIgnoreCase("")) {
					passInput.setHint(hint);
					passInput.setCursorVisible(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Button buttonEnter = (Button) findViewById(R.id.buttonEnter);
		buttonEnter.setText(R.string.enter_button);
		buttonEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The text is passed untrimmed, so leading or trailing spaces count as part of the
				// compared password.
				String passEntered = passInput.getText().toString();
				// check if pass is correct here

				if (AppActions.checkPassword(getApplicationContext(), passEntered)) {
					// entering app here
					AppActions.onUnlocked(LockerActivity.this);
					openMainActivity();
				} else {
					wrongAttempts++;
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_pass), Toast.LENGTH_SHORT).show();

					passInput.setText("");
					passInput.setHint(hint);
				}
				// This check runs after either branch. On a match, openMainActivity has already
				// finished the activity.
				if (wrongAttempts >= 3) {
					finish();
				}

			}
		});

		findViewById(R.id.masterPass).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(LockerActivity.this);
				final EditText edittext = new EditText(context);
				alert.setView(edittext);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Accepts either the fixed master string or the value from
						// TelephonyManager.getDeviceId, both compared ignoring case; any other
						// text leaves settings unchanged. A match switches "sw_passprotect" off
						// and blanks "passprotect" before MainActivity is launched.
						TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String uid = String.valueOf(tManager.getDeviceId());
						if (edittext.getText().toString().equalsIgnoreCase("master-password-placeholder") || edittext.getText().toString().equalsIgnoreCase(uid)) {
							multiprocessEditor.putBoolean("sw_passprotect", false);
							multiprocessEditor.putString("passprotect", "");
							multiprocessEditor.apply();
							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							// The intent is started from the activity, but it names the
							// application context as its source; CLEAR_TOP removes activities that
							// sit above an existing MainActivity.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setAction("ANDROID.INTENT.ACTION.MAIN");
							finish();
							startActivity(i);
						}
					}
				});

				alert.setNegativeButton(android.R.string.cancel, null).show();

				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		passInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a completed, uncancelled release of back asks whether to exit. Any other
				// key, and also the key-down event of back, makes the field focusable so that a
				// later tap shows the cursor.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)&& !event.isCanceled()) {
					// back pressed
					AlertDialog.Builder ad = new AlertDialog.Builder(LockerActivity.this);
					ad.setCancelable(false).setMessage(getResources().getString(R.string.exit_question))
							.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							}).setNegativeButton(android.R.string.no, null);
					ad.show();
				} else {
					passInput.setFocusableInTouchMode(true);
					passInput.setFocusable(true);
				}
				// The back key stops here, so that the screen waits for the answer.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

	}

	/**
	 * Sets "sw_passprotect_passed" in "MainPref" so other code can see the check succeeded. apply
	 * updates the in-memory values at once and writes to disk in the background. finish then
	 * removes the prompt from the back stack.
	 */
	private void openMainActivity() {
		SharedPreferences mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		Editor prefsEditor = mainPrefs.edit();
		prefsEditor.putBoolean("sw_passprotect_passed", true);
		prefsEditor.apply();
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passing zero for both animations makes the prompt leave without a transition.
		overridePendingTransition(0, 0);
	}
}
