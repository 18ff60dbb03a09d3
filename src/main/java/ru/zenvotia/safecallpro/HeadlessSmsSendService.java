/*
 * Handles the "respond via message" intent that Android sends to the default SMS app. It ignores
 * any other action, missing extras, or an empty number or text. When the "blocksmskitkat"
 * preference is on and this app is the default SMS app, it opens MainActivity's NEW_SMS screen
 * with the first recipient and the text. Any exception in that step is swallowed.
 */
package ru.zenvotia.safecallpro;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class HeadlessSmsSendService extends IntentService {
	public HeadlessSmsSendService() {
		super(HeadlessSmsSendService.class.getName());
		AppLog.d("SAR_ headlesssmsservice");
		// If the process dies before onHandleIntent returns, Android delivers the intent again.
		setIntentRedelivery(true);
	}

	private String extractNumber(Uri data) {
		// For "smsto:+7912?body=hi" the scheme-specific part is "+7912?body=hi", and the cut below
		// leaves "+7912".
		String number = data.getSchemeSpecificPart();
		int pos = number.indexOf('?');
		if (pos != -1) {
			number = number.substring(0, pos);
		}
		return number;
	}

	private void startNewSmsActivity(ContentResolver cr, String[] number, String text) {
		String destin = number.toString();
		AppLog.d("SAR_ destin=" + destin);
		
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.setAction("ANDROID.INTENT.ACTION.NEW_SMS");
		// Only the first recipient is handed on; the rest of the array is dropped.
		mainIntent.putExtra("numi", number[0]);
		mainIntent.putExtra("texti", text);
		
		startActivity(mainIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.d("SAR_ headlesssmsservice onHandleIntent");
		
		if (!android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE
				.equals(intent.getAction())) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		String text = extras.getString(Intent.EXTRA_TEXT);
		String number = extractNumber(intent.getData());
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(text)) {
			return;
		}

		final MultiprocessPreferences.MultiprocessSharedPreferences prefReader = MultiprocessPreferences.getDefaultSharedPreferences(
				getApplicationContext());

		try {
			// The preference defaults to false, so the message screen opens only after it has been
			// switched on.
			if ((prefReader.getBoolean("blocksmskitkat", false)) &&
				(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()).equals(
					getApplicationContext().getPackageName())) ) {
				
				ContentResolver cr = getContentResolver();
				// Recipients in the URI are separated by ';', so "+7912;+7913" gives two entries.
				String[] destArr = TextUtils.split(number, ";");

				startNewSmsActivity(cr, destArr, text);
			}
		} catch (Exception e) {}
	}

}
