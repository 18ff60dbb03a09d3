package ru.zenvotia.safecallpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;

public class Utility {

	static SharedPreferences.Editor prefsEditor;
	static MultiprocessSharedPreferences multiprocessPrefs;
	static Editor multiprocessEditor;
	static int storedCount;
	static int storedIndex;
	static int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
	
	/**
	 * Places a call through the *67 prefix for the given number. Returns without calling when
	 * CALL_PHONE is not granted, and any exception is only logged.
	 */
	public static void dialWithHiddenId(Activity parentActivity, String phone) {
		try {
			StringBuilder sb = new StringBuilder(phone);
		    // Numbers of 11 or more characters make n zero or negative, so the loop is skipped and
		    // nothing is trimmed.
		    int n = 11 - phone.length();
		    
		    // pad the number with zeros up to 11 digits
		    for (int i = 0; i < n; i++) {
		    	// Zeros go on the end, not the front: "12345" becomes "12345000000".
		    	sb.append("0");
		    }
			// The "#" is URL-encoded to "%23" because a bare "#" in a tel: URI would start the
			// fragment and be dropped from the dialed number.
			String callData = "tel:**67*+" + sb.toString() + URLEncoder.encode("#");
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			
			// The permission is checked before the intent is fired so that a missing grant shows a
			// toast instead of throwing.
			if (ActivityCompat.checkSelfPermission(parentActivity.getApplicationContext(), Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(parentActivity.getApplicationContext(), R.string.no_permission, Toast.LENGTH_SHORT).show();
				return;
			}
			// From API 21 calls are handled by the telecom package, and earlier by the phone
			// package. The target is pinned so that no chooser or other dialer takes the intent.
			if (Build.VERSION.SDK_INT >= 21) {
				callIntent.setPackage("com.android.server.telecom");
			} else {
				callIntent.setPackage("com.android.phone");
			}
			callIntent.setData(Uri.parse(callData));
			parentActivity.startActivity(callIntent);
			return;
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
    }
	
	
	/**
	 * Switches the screen into "unblock all" mode. The flags are written first, then the service
	 * is stopped, then the normal views are hidden and an overlay with a message, icon and unblock
	 * button is built. The listener gets the hidden views so it can restore them.
	 */
	public static void showUnblockAllScreen(String mode, Activity activity, View rootView, LinearLayout controlsLayout,
			ListView listView, WrappingSlidingDrawer drawer, ClearableEditText searchEdit, ImageButton actionButton,
			ImageButton extraButton, RelativeLayout containerLayout) {
		try {
			multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(activity);
			multiprocessEditor = multiprocessPrefs.edit();
			multiprocessEditor.putBoolean("unblockall", true);
			multiprocessEditor.putBoolean("blockall", false);
			// apply() is asynchronous, so the flags may not yet be on disk when the service stops.
			multiprocessEditor.apply();
			Intent serviceIntent = new Intent(activity.getApplicationContext(), SCPService.class);
			// A failure to stop the service is ignored on purpose, so the overlay is still shown.
			try {
				activity.stopService(serviceIntent);
			} catch (Exception e) {}
			TextView headerText = (TextView) rootView.findViewById(2131558481);
			headerText.setVisibility(View.GONE);
			RelativeLayout headerLayout = (RelativeLayout) rootView.findViewById(2131558484);
			headerLayout.setVisibility(View.GONE);
			controlsLayout.setVisibility(View.GONE);
			TextView messageText = new TextView(activity);
			Button unblockButton = new Button(activity);
			View frameView = new View(activity);
			listView.setVisibility(View.GONE);
			drawer.setVisibility(View.GONE);
			searchEdit.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			extraButton.setVisibility(View.GONE);
			
			// overlay shown in place of the hidden list
			RelativeLayout overlayLayout = new RelativeLayout(activity);
			View anchorView = rootView.findViewById(2131558493);
			overlayLayout.setBackgroundColor(activity.getResources().getColor(2131361802));
			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The overlay fills the space from below the anchor view to the bottom of the
			// container.
			overlayParams.addRule(RelativeLayout.BELOW, anchorView.getId());
			overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			overlayLayout.setLayoutParams(overlayParams);
			containerLayout.addView(overlayLayout);
			
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			textParams.leftMargin = 20;
			textParams.rightMargin = 20;
			textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			messageText.setLayoutParams(textParams);
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
			messageText.setText(activity.getResources().getString(2131165478));
			// The text needs an id before the icon's ABOVE rule can refer to it.
			messageText.setId(2131558406);
			
			iconParams.addRule(RelativeLayout.ABOVE, messageText.getId());
			iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			ImageView iconView = new ImageView(activity);
			iconView.setBackgroundDrawable(activity.getResources().getDrawable(2130837706));
			iconView.setLayoutParams(iconParams);
			
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			unblockButton.setLayoutParams(buttonParams);
			// The button needs an id before the frame's ABOVE rule can refer to it.
			unblockButton.setId(2131558407);
			// setBackground only exists from API 16, so older versions use setBackgroundDrawable.
			if (sdkVersion < 16) {
				unblockButton.setBackgroundDrawable(activity.getResources().getDrawable(2130837651));
			} else {
				unblockButton.setBackground(activity.getResources().getDrawable(2130837651));
			}
			unblockButton.setText(activity.getResources().getString(2131165675));
			unblockButton.setTextColor(Color.BLACK);
			
			if (sdkVersion < 16) {
				frameView.setBackgroundDrawable(activity.getResources().getDrawable(2130837844));
			} else {
				frameView.setBackground(activity.getResources().getDrawable(2130837844));
			}
			frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			frameParams.addRule(RelativeLayout.ABOVE, unblockButton.getId());
			frameParams.topMargin = 10;
			frameParams.rightMargin = 10;
			frameParams.leftMargin = 10;
			frameParams.bottomMargin = 10;
			frameView.setLayoutParams(frameParams);
			
			// Children are drawn in the order they are added, so the frame sits beneath the text,
			// button and icon.
			overlayLayout.addView(frameView);
			overlayLayout.addView(messageText);
			overlayLayout.addView(unblockButton);
			overlayLayout.addView(iconView);
			unblockButton.setOnClickListener(new UnblockAllClickListener(controlsLayout, containerLayout, overlayLayout,
					listView, drawer, extraButton, headerText, headerLayout, mode, activity, rootView));
		} catch (Exception e) {
			// Shows the underlying cause when there is one, since a wrapped exception's own
			// message is often uninformative.
			Throwable shown = e.getCause() != null ? e.getCause() : e;
			Toast.makeText(activity.getApplicationContext(), shown.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Returns true if phoneNum matches any stored contact number. The pass over all phone rows is
	 * followed by a second pass over the first contact only. result is only ever set to true, so
	 * neither pass can undo a match from the other.
	 */
	public static boolean isNumberInContacts(Context context, String phoneNum) {
		
		
		boolean result = false;
		    String contactNum = null;
	
		    String[] projection = new String[] {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME};
		    Cursor cursorFPH = null;
		    try {					
		    	cursorFPH = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
	
		
				if (cursorFPH != null) {
					cursorFPH.moveToFirst();
				}
		
			    if (cursorFPH != null && cursorFPH.moveToFirst()) {
			        while (!cursorFPH.isAfterLast()) {
			            // Removes everything but digits, '+', '*' and '#': "(555) 123-4567"
			            // becomes "5551234567".
			            contactNum = (cursorFPH.getString(cursorFPH.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll("[^\\d+*#]", "");
			            
			            // phoneNum is compared as given, so it must already be in the stripped or
			            // E.164 form to match.
			            if (phoneNum.equalsIgnoreCase(contactNum.replaceAll("[^\\d+*#]", "")))
			            	result = true;
	
			            
			            // The SIM country is the default region for numbers written without a '+'.
			            String contactNumRegionCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());						
		               	PhoneNumber phoneNumberAST = null;
		               	String contactNumE164 = contactNum;
	            		
	            		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		        		try {
		        			// Service codes containing '*' or '#', and numbers already starting
		        			// with '+', are not parsed and are compared only in stripped form.
		        			if (!contactNum.contains("*") && !contactNum.contains("#") && !contactNum.startsWith("+"))
		        			{
		        				phoneNumberAST = phoneUtil.parse(contactNum, contactNumRegionCode);
		        			}
		        		} catch (NumberParseException e) {
							Logger.error(e.getMessage());
		        		}
		               	
		               	// An unparseable or invalid number keeps its stripped text as the
		               	// comparison value.
		               	if (phoneNumberAST == null || phoneUtil.isValidNumber(phoneNumberAST) == false) {
		               		
		               	}
		               	else {
		               		// A valid local number becomes E.164, so "5551234567" under region
		               		// "US" gives "+15551234567".
		               		contactNumE164 = phoneUtil.format(phoneNumberAST, PhoneNumberUtil.PhoneNumberFormat.E164);
		               	}
	
		               	if (phoneNum.equalsIgnoreCase(contactNumE164))
			            	result = true;
	
		               	// The loop does not stop at a match, and every row is still scanned.
		               	cursorFPH.moveToNext();
			        }
			    }
				
				
		    } catch (Exception ex) {
		    	Logger.error("Exception in  " + ex.getMessage());
		    } finally {
		    	try {
					// The cursor is closed in finally so it is released even when a row throws.
					if (cursorFPH != null && !cursorFPH.isClosed()) { cursorFPH.close(); }
				} catch (Exception e) {
					Logger.error("Exception in Blacklist " + e.getMessage());
				}
		    }
		    Logger.d("VCX first inC=" + result);
	
		    String contactNum2 = null;	
		    Cursor cursorFPC = null;
		    Cursor phoneCursor = null;
	    	try {
				cursorFPC = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);	                
	            // Only the first contact row is read, so this pass checks just that contact's
	            // numbers. A null cursor throws here and is only logged, leaving result from the
	            // first pass.
	            if (cursorFPC.moveToFirst()) {
	                String contactId = cursorFPC.getString(cursorFPC.getColumnIndex(ContactsContract.Contacts._ID));
	                // The contact id comes from the provider and is placed directly into the
	                // selection.
	                phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  null,  Phone.CONTACT_ID + " = " + contactId, null, null); 	
	
	                // moveToNext on a fresh cursor moves to the first row, and an empty cursor
	                // skips the loop.
	                while (phoneCursor.moveToNext()) {
			            contactNum2 = (phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))).replaceAll("[^\\d+*#]", "");
			            phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			            
			            if (phoneNum.equalsIgnoreCase(contactNum2.replaceAll("[^\\d+*#]", "")))
			            	result = true;
	
			            
			            String contactNumRegionCode2 = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());						
		               	PhoneNumber phoneNumberAST2 = null;
		               	String contactNumE164 = contactNum2;
	            		
	            		PhoneNumberUtil phoneUtil2 = PhoneNumberUtil.getInstance();
		        		try {
		        			if (!contactNum2.contains("*") && !contactNum2.contains("#") && !contactNum2.startsWith("+"))
		        			{
		        				phoneNumberAST2 = phoneUtil2.parse(contactNum2, contactNumRegionCode2);
		        			}
		        		} catch (NumberParseException e) {
							Logger.error(e.getMessage());
		        		}
		               	
		               	if (phoneNumberAST2 == null || phoneUtil2.isValidNumber(phoneNumberAST2) == false) {
		               		
		               	}
		               	else {
		               		contactNumE164 = phoneUtil2.format(phoneNumberAST2, PhoneNumberUtil.PhoneNumberFormat.E164);
		               	}
	
		               	if (phoneNum.equalsIgnoreCase(contactNumE164))
			            	result = true;
	                }
	            }					
	    	} catch (Exception ex) {
	            Logger.error("Exception in Blacklist " + ex.getMessage());
	    	} finally {
	    		try {
					// Both cursors are closed independently, since either may be null.
					if (cursorFPC != null && !cursorFPC.isClosed()) { cursorFPC.close(); }
					if (phoneCursor != null && !phoneCursor.isClosed()) { phoneCursor.close(); }
				} catch (Exception e) {
					Logger.error("Exception in Blacklist " + e.getMessage());
				}
	    	}
			        
			return result;
    }
	
	
	private static String generateRandomString() {
		String result = "";
    	try {
    		// 256 random bytes from SecureRandom.
    		final byte[] key = new byte[256];
    		final SecureRandom sr = new SecureRandom();
    		sr.nextBytes(key);
    		// Arrays.toString yields text like "[12, -3, 88, ...]", not an encoded string.
    		result = Arrays.toString(key);
    	}
    	catch (final Exception ex) {
    		// On any failure a fixed Base64 string is returned instead.
    		result = Base64.encodeToString("8xn8@c$".getBytes(), Base64.DEFAULT);
    	}
    	return result;
	}	
	
}
