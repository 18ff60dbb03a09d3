/*
 * Asks what to do with one phone number handed over by an SMS or compose intent: add it to the
 * block list ("b"), add it to the allow list ("w"), or, on API 19+ when this app is the default
 * SMS app, write a message to it. onCreate resolves the number and opens the dialog. The dialog
 * method first loads the list database records and the device contacts into parallel lists, which
 * the item listener then uses to skip duplicates and look up a contact name. Each dialog choice,
 * the cancel, and the no-number case all finish this screen and restart MainActivity with an
 * action that tells it what to show next.
 */
package ru.zenvotia.safecallpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;

public class ComposeSmsActivity extends Activity {
	/**
	 * Set in onCreate from the "numi" extra or the intent data, and empty when neither is present.
	 */
	String number;

	private ListDatabase blockDb;
	private Cursor listCursor;
	private Cursor contactCursor;

	/**
	 * listNumbers, listTypes and titleNames are parallel: index i of each describes the same list
	 * record.
	 */
	private ArrayList<String> listNumbers = null;
	private ArrayList<String> listTypes = null;
	private ArrayList<String> titleNames = null;

	/**
	 * Parallel lists with one entry per phone row. Numbers are reduced to digits and '+', the same
	 * form onCreate gives the incoming number, so contains() can match them.
	 */
	private ArrayList<String> contactNumbers = null;
	private ArrayList<String> contactNames = null;

	/**
	 * Builds and shows the choice dialog for the given number. The listeners run later, after this
	 * method has returned, and read the lists and database it filled.
	 */
	@SuppressLint("NewApi")
	private void showAddNumberDialog(String number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
				android.R.style.Theme_Black));
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setTitle(getApplicationContext().getResources().getString(
				R.string.add_number)
				+ " " + number);
		// A final copy, so the anonymous listeners below can capture the number.
		final String numberA = number;

		// extract number from database
		blockDb = new ListDatabase(this);
		// Stays open after this method returns, because the item listener writes through it.
		// onDestroy closes it.
		blockDb.open();

		titleNames = new ArrayList<String>();
		listNumbers = new ArrayList<String>();
		listTypes = new ArrayList<String>();
		titleNames.clear();
		listNumbers.clear();
		listTypes.clear();
		listCursor = blockDb.getAllReminders();
		String nameA;
		String numberDbA;
		String typeA;
		try {
			listCursor.moveToFirst();
			// On an empty table this returns false, so the lists stay empty and every number is
			// treated as new.
			if (listCursor.moveToFirst()) {
				while (listCursor.isAfterLast() == false) {
					numberDbA = listCursor.getString(listCursor
							.getColumnIndex("number"));
					nameA = listCursor.getString(listCursor
							.getColumnIndex("title_name"));
					typeA = listCursor.getString(listCursor
							.getColumnIndex("typeList"));

					listNumbers.add(numberDbA);
					titleNames.add(nameA);
					listTypes.add(typeA);
					listCursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (listCursor != null && !listCursor.isClosed()) {
					listCursor.close();
				}
			} catch (Exception e) {
			}
		}

		// extract contacts
		contactNumbers = new ArrayList<String>();
		contactNames = new ArrayList<String>();

		// Phone.CONTENT_URI has one row per phone number, so a contact with two numbers adds two
		// entries.
		String[] projection = { ContactsContract.Data._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Contacts.DISPLAY_NAME };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
		String display_name = "";
		String num = "";
		try {
			contactCursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							projection, selection, selectionArgs, sortOrder);
			if (contactCursor != null) {
				contactCursor.moveToFirst();
				do {
					display_name = contactCursor
							.getString(contactCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					num = contactCursor
							.getString(contactCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// For example, "+7 (912) 345-67-89" becomes "+79123456789".
					num = num.replaceAll("[^\\d+]", "");
					contactNumbers.add(num);
					contactNames.add(display_name);
				} while (contactCursor.moveToNext());
			} else {
				System.out.println("Cursor is NULL");
			}
		} catch (Exception e) {
		} finally {
			try {
				if (contactCursor != null && !contactCursor.isClosed()) {
					contactCursor.close();
				}
			} catch (Exception e) {
			}
		}

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_item);
		// Item positions matter: the listener maps 0 to the block list, 1 to the allow list and 2
		// to the SMS option. getDefaultSmsPackage needs API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			arrayAdapter.add(getResources().getString(R.string.add_to_blacklist));
			arrayAdapter.add(getResources().getString(R.string.add_to_whitelist));

			if (getApplicationContext().getPackageName()
					.equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()))) {
				arrayAdapter.add(getResources().getString(R.string.send_sms));
			}
		} else {
			arrayAdapter.add(getResources().getString(R.string.add_to_blacklist));
			arrayAdapter.add(getResources().getString(R.string.add_to_whitelist));
		}

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cancel listener below closes this screen and opens the app.
						dialog.cancel();
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent mainIntent = new Intent(ComposeSmsActivity.this,
						MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainIntent.setAction("ANDROID.INTENT.ACTION.MAIN");

				finish();
				startActivity(mainIntent);
			}
		});

		builder.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String number;
						String name;

						Intent mainIntent = new Intent(ComposeSmsActivity.this,
								MainActivity.class);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// contact exists
						if (contactNumbers.contains(numberA)) {
							number = numberA;
							name = contactNames.get(contactNumbers
									.indexOf(numberA));
						} else {
							number = numberA;
							name = numberA;
						}
						
						if (which ==  0) {
							// A number already stored in either list is not added again; the toast
							// names the list that holds it.
							if (! listNumbers.contains(numberA)) {
								// Only number, name and the ninth argument vary between the two
								// add branches. The ninth is "b" here and "w" below, the same
								// codes the loop above reads from typeList.
								blockDb.addRecord(number, 
										name,
										"00",
										"",
										"()$%^&", 
										"false", 
										"00", 
										"00", 
										"b", 
										"00", 
										"", 
										"");
							} else {
								// Scans every record, so a number stored more than once can raise
								// one toast per match.
								for (int i1=0; i1<listNumbers.size(); i1++) {
									if (listNumbers.get(i1).equals(numberA)) {
										if (listTypes.get(i1).equals("w")) {
											Toast.makeText(ComposeSmsActivity.this, 
													R.string.record_in_whitelist, Toast.LENGTH_LONG).show();
										}
										if (listTypes.get(i1).equals("b")) {
											Toast.makeText(ComposeSmsActivity.this, 
													R.string.record_in_blacklist, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
							// MAIN_NODIALOG is set whether or not a record was added.
							mainIntent.setAction("ANDROID.INTENT.ACTION.MAIN_NODIALOG");
						} else if (which == 1) {
							if (! listNumbers.contains(numberA)) {
								blockDb.addRecord(number, 
										name,
										"00",
										"",
										"()$%^&", 
										"false", 
										"00", 
										"00", 
										"w", 
										"00", 
										"", 
										"");
							} else {
								for (int i1=0; i1<listNumbers.size(); i1++) {
									if (listNumbers.get(i1).equals(numberA)) {
										if (listTypes.get(i1).equals("w")) {
											Toast.makeText(ComposeSmsActivity.this, 
													R.string.record_in_whitelist, Toast.LENGTH_LONG).show();
										}
										if (listTypes.get(i1).equals("b")) {
											Toast.makeText(ComposeSmsActivity.this, 
													R.string.record_in_blacklist, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
							mainIntent.setAction("ANDROID.INTENT.ACTION.MAIN_NODIALOG");
						} else if (which == 2) {
							// Hands the resolved number and name to MainActivity as the "numi" and
							// "nami" extras.
							mainIntent.setAction("ANDROID.INTENT.ACTION.NEW_SMS");
							mainIntent.putExtra("numi", number);
							mainIntent.putExtra("nami", name);
							AppLog.d("RED_ numbrA=" + number);
						}
						dialog.dismiss();

						// The screen is finished before MainActivity starts, so back does not
						// return to this dialog.
						finish();
						startActivity(mainIntent);
					}
				});
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ComposeSmsActivity", "onCreate");
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		setContentView(R.layout.activity_main);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				if (b.getString("numi") != null) {
					number = b.getString("numi");
				} else {
					number = "";
				}

			} else {
				number = "";
			}
			// A data URI such as "sms:%2B7912..." takes priority over the "numi" extra. Any query
			// ("?body=...") or fragment is cut off, "%2B" is turned back into '+', any other
			// percent-escape is dropped, and then only digits and '+' are kept.
			if ((intent.getDataString() != null)) {
				number = intent.getData().toString();
				number = number.replaceAll("(?s)[?#].*", "");
				number = number.replace("%2B", "+");
				number = number.replaceAll("%..", "");
				// This last step also strips the scheme letters. For example,
				// "smsto:%2B7912%20345?body=hi" becomes "+7912345".
				number = number.replaceAll("[^\\d+]", "");
			}
		}

		// A missing number (no intent) or an empty one (an smsto: link without a number) leads to
		// the error toast and return to MainActivity; only a number opens the dialog.
		if (number != null && !number.isEmpty()) {
			showAddNumberDialog(number);
		} else {
			Toast.makeText(
					this,
					getResources().getString(
						R.string.unknown_error),
					Toast.LENGTH_SHORT).show();
			Intent mainIntent = new Intent(ComposeSmsActivity.this,
					MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainIntent.setAction("ANDROID.INTENT.ACTION.MAIN");

			finish();
			startActivity(mainIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursors are usually closed already in the dialog's finally blocks. These checks
		// cover a destroy that happens during loading.
		if (contactCursor != null && !contactCursor.isClosed()) {
			contactCursor.close();
		}
		if (listCursor != null && !listCursor.isClosed()) {
			listCursor.close();
		}
		// blockDb is set only once the dialog has been built; on the error path it stays null.
		if (blockDb != null) {
			blockDb.close();
		}
	}

}
