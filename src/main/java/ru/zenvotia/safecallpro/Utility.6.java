package ru.zenvotia.safecallpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import java.util.ArrayList;
import java.util.Locale;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1.Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1.MultiprocessSharedMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;

/**
 * Static helpers for the absent-number schedule dialog, the info dialog and mirroring contact
 * numbers into the multiprocess preferences.
 */
public class Utility {

	//обертка для записи-чтения в мультипроцесных настройках
	static MultiprocessSharedPreferences mpShPr;
	static MultiprocessPreferences.Editor mpEd;

	static int ptime;
	static int bls;

    public static void showAbsentSchedule(final Activity a)
    {
    	
    	try 
    		{
    			Context appContext = a.getBaseContext ();
    			// The static preference wrapper and editor are reassigned on every call, so later
    			// static users see the most recent activity's preferences.
    			mpShPr = MultiprocessPreferences.getDefaultSharedPreferences(a);
				mpEd = mpShPr.edit();
    			// The themed wrapper forces a dark dialog style regardless of the activity theme.
    			AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(a, android.R.style.Theme_Black));
    			
    	        final TextView message = new TextView(a);
    	        message.setTextColor(Color.BLACK);
   	        	message.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.defaultTextSize));
    	        message.setPadding(10, 10, 10, 10);
    	        message.setBackgroundColor(a.getResources().getColor(
    	        		R.color.abc_background_cache_hint_selector_material_light));
    	        ad.setView(message);
    			ad.setCancelable(false);
    			ad.setTitle(a.getResources().getString(R.string.scheduler_absent_num) + " "+a.getResources().getString(R.string.absent_number_schedule));

    			// Times are stored as HHMM digit strings, "0000" when unset: "2215" gives hour 22
    			// and minute 15, and "0930" gives 9 and 30.
    			String t1 = mpShPr.getString("sch_from_blockabsentnumber", "0000");
    			String t2 = mpShPr.getString("sch_till_blockabsentnumber","0000");
    			
    			// The hour and minute are zero-padded to two digits, so "0905" shows as "09:05" in
    			// 24-hour mode.
    			String sh1 = String.format("%1$02d", Integer.parseInt(t1) / 100);
    			String sm1 = String.format("%1$02d", Integer.parseInt(t1) % 100);

    			String sh2 = String.format("%1$02d", Integer.parseInt(t2) / 100);
    			String sm2 = String.format("%1$02d", Integer.parseInt(t2) % 100);
    			
    			String s2 = sh1 + ":"+ sm1;
    			String s3 = sh2 + ":"+ sm2;
    			// This converts to a 12-hour clock only when the device is not set to 24-hour
    			// time. For example, hour 22 becomes "10:15 PM", hour 0 becomes "12:.. AM" and
    			// hour 12 becomes "12:.. PM".
    			if (!DateFormat.is24HourFormat(a)) {
    				if ((Integer.parseInt(sh1) > 0) && (Integer.parseInt(sh1) < 12)) {
    					s2 = sh1 + ":" + sm1 + " AM";
    				} else if ((12 < Integer.parseInt(sh1))
    						&& (Integer.parseInt(sh1) < 24)) {
    					s2 = String
    							.valueOf((Integer.parseInt(sh1) - 12))
    							+ ":" + sm1 + " PM";
    				} else if (Integer.parseInt(sh1) == 12) {
    					s2 ="12:"+ sm1 + " PM";
    				} else if (Integer.parseInt(sh1) == 0) {
    					s2 = "12:"+sm1 + " AM";
    				} 
    			}
    			// The start time is coloured as a summary value so it stands out from the
    			// surrounding plain text.
    			SpannableString str1 = new SpannableString(s2);
    			str1.setSpan(new ForegroundColorSpan(a.getResources().getColor(
    					R.color.colorSummary)), 0, s2.length(), 0);
    			
    			
    			// A start at or before the end means the window lies within one day. Otherwise the
    			// window crosses midnight: from 2200 till 0600 ends on the next day, so the end
    			// time is labelled "tomorrow".
    			if (Integer.parseInt(t1)<=Integer.parseInt(t2))
    			{
    				
    			// The trailing space in these same-day end strings keeps them apart from the text
    			// appended after them.
    			if (!DateFormat.is24HourFormat(a)) {
    				if ((Integer.parseInt(sh2) > 0) && (Integer.parseInt(sh2) < 12)) {
    					s3 = sh2 + ":" + sm2 + " AM ";
    				} else if ((12 < Integer.parseInt(sh2))
    						&& (Integer.parseInt(sh2) < 24)) {
    					s3 = String
    							.valueOf((Integer.parseInt(sh2) - 12))
    							+ ":" + sm2 + " PM ";
    				} else if (Integer.parseInt(sh2) == 12) {
    					s3 ="12:"+ sm2 + " PM ";
    				} else if (Integer.parseInt(sh2) == 0) {
    					s3 = "12:"+sm2 + " AM ";
    				} 
    			} }
    				else
    				{
    					                  // The 24-hour form with the "tomorrow" suffix is the
    					                  // default. The block below replaces it when the device
    					                  // uses 12-hour time.
    					                  s3 = sh2 + ":" + sm2 + " "+a.getResources().getString(R.string.tomorrow);
    					if (!DateFormat.is24HourFormat(a)) {
    	    				if ((Integer.parseInt(sh2) > 0) && (Integer.parseInt(sh2) < 12)) {
    	    					s3 = sh2 + ":" + sm2 + " AM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if ((12 < Integer.parseInt(sh2))
    	    						&& (Integer.parseInt(sh2) < 24)) {
    	    					s3 = String
    	    							.valueOf((Integer.parseInt(sh2) - 12))
    	    							+ ":" + sm2 + " PM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if (Integer.parseInt(sh2) == 12) {
    	    					s3 ="12:"+ sm2 + " PM " + a.getResources().getString(R.string.tomorrow);
    	    				} else if (Integer.parseInt(sh2) == 0) {
    	    					s3 = "12:"+sm2 + " AM " + a.getResources().getString(R.string.tomorrow);
    	    				} 
    	    			}
    				}
    			
    			
    			SpannableString str2 = new SpannableString(s3);
    			str2.setSpan(new ForegroundColorSpan(a.getApplicationContext().getResources().getColor(
    					R.color.colorSummary)), 0, s3.length(), 0);
    			
    			// The view is cleared first, because every later part is appended to it.
    			message.setText("");

    			message.append(appContext.getResources().getString(
    		        		R.string.abs_num_scheduler_enabled)+" "+appContext.getResources().getString(R.string.absent_number_schedule)+"  "+
    		        		appContext.getResources().getString(R.string.abs_schedule_from)+" ");
    	        message.append(str1);
    	        message.append(" ");
    	        message.append(appContext.getResources().getString(R.string.abs_schedule_till)+" ");
    	        message.append(str2);
   
    	        String dom_Mo = appContext.getResources().getString(R.string.day_of_week_Mo);
    	        String dom_Tu = appContext.getResources().getString(R.string.day_of_week_Tu);
    	        String dom_We = appContext.getResources().getString(R.string.day_of_week_We);
    	        String dom_Th = appContext.getResources().getString(R.string.day_of_week_Th);
    	        String dom_Fr = appContext.getResources().getString(R.string.day_of_week_Fr);
    	        String dom_Sa = appContext.getResources().getString(R.string.day_of_week_Sa);
    	        String dom_Su = appContext.getResources().getString(R.string.day_of_week_Su);
    	        
    	        // Each day flag defaults to true, so a schedule with no saved days counts as every
    	        // day. The full weekday list is shown only when at least one day is off.
    	        if ((mpShPr.getBoolean("abs_sch_day_Mo", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Tu", true))&&
    	        		(mpShPr.getBoolean("abs_sch_day_We", true))&&
    	        		(mpShPr.getBoolean("abs_sch_day_Th", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Fr", true))&&(mpShPr.getBoolean("abs_sch_day_Sa", true))
    	        		&&(mpShPr.getBoolean("abs_sch_day_Su", true)))
    	        	{
    	        	message.append("\n"+appContext.getResources().getString(R.string.every_day));
    	        	}
    	        else
    	        {
    	        	message.append("\n"+appContext.getResources().getString(R.string.dayofWeek)+" ");
    	        	
		    		// Enabled days are drawn in the summary colour. Disabled days are drawn grey
		    		// and struck through, so all seven days always appear in order.
		    		if (mpShPr.getBoolean("abs_sch_day_Mo", true)) {
		    			SpannableString str5 = new SpannableString(dom_Mo);
		    			str5.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Mo.length(), 0);
				
		    			message.append(str5);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str5 = new SpannableString(dom_Mo);
		    			str5.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Mo.length(), 0);
		    			str5.setSpan(new StrikethroughSpan(), 0, dom_Mo.length(), 0);
		    			message.append(str5);
		    			message.append(" ");
		    		}

		    		if (mpShPr.getBoolean("abs_sch_day_Tu", true)) {
		    			SpannableString str6 = new SpannableString(dom_Tu);
		    			str6.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Tu.length(), 0);
		    			message.append(str6);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str6 = new SpannableString(dom_Tu);
		    			str6.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Tu.length(), 0);
		    			str6.setSpan(new StrikethroughSpan(), 0, dom_Tu.length(), 0);
		    			message.append(str6);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_We", true)) {
		    			SpannableString str7 = new SpannableString(dom_We);
		    			str7.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_We.length(), 0);
		    			message.append(str7);
		    			message.append(" ");
		    		} else
		    		{
		    			SpannableString str7 = new SpannableString(dom_We);
		    			str7.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_We.length(), 0);
		    			str7.setSpan(new StrikethroughSpan(), 0, dom_We.length(), 0);
		    			message.append(str7);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Th", true)) {
		    			SpannableString str8 = new SpannableString(dom_Th);
		    			str8.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Th.length(), 0);
		    			message.append(str8);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str8 = new SpannableString(dom_Th);
		    			str8.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Th.length(), 0);
		    			str8.setSpan(new StrikethroughSpan(), 0, dom_Th.length(), 0);
		    			message.append(str8);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Fr", true)) {
		    			SpannableString str9 = new SpannableString(dom_Fr);
		    			str9.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Fr.length(), 0);
		    			message.append(str9);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str9 = new SpannableString(dom_Fr);
		    			str9.setSpan(new ForegroundColorSpan(appContext.getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Fr.length(), 0);
		    			str9.setSpan(new StrikethroughSpan(), 0, dom_Fr.length(), 0);
		    			message.append(str9);
		    			message.append(" ");
		    			}

		    		if (mpShPr.getBoolean("abs_sch_day_Sa", true)) {
		    			SpannableString str10 = new SpannableString(dom_Sa);
		    			str10.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Sa.length(), 0);
		    			message.append(str10);
		    			message.append(" ");

		    		} else
		    			{
		    			SpannableString str10 = new SpannableString(dom_Sa);
		    			str10.setSpan(new ForegroundColorSpan(appContext.getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Sa.length(), 0);
		    			str10.setSpan(new StrikethroughSpan(), 0, dom_Sa.length(), 0);
		    			message.append(str10);
		    			message.append(" ");
		    			}
		    		if (mpShPr.getBoolean("abs_sch_day_Su", true)) {
		    			SpannableString str11 = new SpannableString(dom_Su);
		    			str11.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummary)), 0, dom_Su.length(), 0);
		    			message.append(str11);
		    			message.append(" ");
		    		} else
		    			{
		    			SpannableString str11 = new SpannableString(dom_Su);
		    			str11.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(
		    					R.color.colorSummaryGrey)), 0, dom_Su.length(), 0);
		    			str11.setSpan(new StrikethroughSpan(), 0, dom_Su.length(), 0);
		    			message.append(str11);
		    			message.append(" ");
		    			}
		    			
	        }
    	        message.append("\n\n"+a.getResources().getString(R.string.do_u_want_change)+"?\n");
    			
    			// A null listener on Cancel only dismisses the dialog. OK hands the activity to
    			// ScheduleConfirmListener. The dialog is not cancelable, so only these two buttons
    			// close it.
    			ad.setNegativeButton(android.R.string.cancel, null)
    					.setPositiveButton(android.R.string.ok,
    							new ScheduleConfirmListener(a)).show();

    		} catch (Exception e) {
    			// Any failure while building the dialog, including a number that cannot be parsed
    			// from a stored time, ends up in a toast rather than an exception.
    			Toast.makeText(a.getApplicationContext(),
    					e.getCause().toString(), Toast.LENGTH_LONG).show();
    		}
    }
    
  //вызов диалога с информацией
public static void showInfoDialog(Activity actv) {
	try 
	{
		
		// The dialog shows the caller-ID text on white and can only be closed with OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(actv, android.R.style.Theme_Black));

		final TextView message = new TextView(actv);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, actv.getResources().getDimension(R.dimen.defaultTextSize));
        message.setPadding(10, 10, 10, 10);
        message.setBackgroundColor(Color.WHITE);
        message.setText(actv.getResources().getString(R.string.defcallerid));
        builder.setView(message);
        
        builder.setTitle(actv.getResources().getString(R.string.about));
        builder.setCancelable(false);

    	builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
		
	} catch (Exception e) {
		Toast.makeText(actv.getApplicationContext(),
				e.getCause().toString(), Toast.LENGTH_LONG).show();
	}

	}

//сохранить номера контактов в настройках и удалить номер, которого больше нет в контактах
public static void syncContactBlacklist(Context appContext, String ph_number) 
{
	try {
		MultiprocessSharedMyPref1 mpShPr1 = MultiprocessMyPref1.getDefaultSharedPreferences(appContext);
		Editor mpEd1 = mpShPr1.edit();

		// bl holds each number at most once. Both the stripped raw form and the normalized form of
		// a number can end up in it.
		ArrayList<String> bl = new ArrayList<String>();

		String[] projection = { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME };
		Cursor cursorm = null;
		  try {
			   cursorm = appContext.getContentResolver().query(
			   Phone.CONTENT_URI, projection, null, null, null);
			   if (cursorm != null) {
			    
				   cursorm.moveToFirst();
			    if (cursorm.moveToFirst()) {
			     while (cursorm.isAfterLast() == false) {
			      // Everything except digits, '+', '*' and '#' is stripped: "+7 (912) 345-67-89"
			      // becomes "+79123456789".
			      String contactNameP = cursorm.getString(
			        cursorm.getColumnIndex(Phone.NUMBER)).replaceAll("[^\\d+*#]", "");
			     
			      // The raw form is added before normalization, so numbers matched later in their
			      // original spelling are still found. Empty results are skipped.
			      if (bl.contains(contactNameP.replaceAll("[^\\d+*#]", "")) == false) {
			         if (contactNameP.trim().equalsIgnoreCase("") == false)
			         bl.add(String.valueOf(contactNameP).replaceAll("[^\\d+*#]", ""));
			        }
			      
			   		TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
					// The SIM country ISO code is the default region for numbers written without a
					// leading '+'.
					String countryCodeValue = tm.getSimCountryIso()
								.toUpperCase(Locale.getDefault());
					
					PhoneNumber number;
					String isdCodeString;
			     	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				        isdCodeString = countryCodeValue;
				        number = null;
				        try {
				            // Service codes containing '*' or '#', and numbers already in
				            // international form, are not parsed and stay as they are.
				            if ((contactNameP.contains("*")) || (contactNameP.contains("#")) || (contactNameP.startsWith("+"))) {
				                number = null;
				            } else {

				                 number = phoneUtil.parse(contactNameP, isdCodeString);}

				        } catch (NumberParseException ex) {
							Logger.e(ex.getMessage());
				        }

				        // Only numbers the library reports as valid are rewritten to E.164, which
				        // is '+', the country code and the national number with no separators.
				        if (number!=null)
				          if (phoneUtil.isValidNumber(number)) {
					            contactNameP = phoneUtil.format(number, PhoneNumberFormat.E164);

					        } 
			      
			      
			      // The normalized form is added as well when it differs from the raw form.
			      if (bl.contains(contactNameP.replaceAll("[^\\d+*#]", "")) == false) {
				         if (contactNameP.trim().equalsIgnoreCase("") == false)
				         bl.add(String.valueOf(contactNameP).replaceAll("[^\\d+*#]", ""));
			        }
			      
			      // The cursor is advanced by hand, because the loop ends on isAfterLast rather
			      // than on moveToNext.
			      cursorm.moveToNext();
			     }
			    
			    }
			   
			   }
			  }
			  
			  
			  catch (Exception e) {
				   Logger.e("Exception in Blacklist " + e.getMessage());
				  } finally {
					  try {
					  if (cursorm != null && !cursorm.isClosed())
					  cursorm.close();
					  } catch (Exception e) {
						  Logger.e("Exception in Blacklist " + e.getMessage());
					  }
				  }

			// get all contacts
			Cursor contacts = null;
			Cursor phones = null;
			try {
				contacts = appContext.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI, null, null, null,
						null);
			
				// берутся номера только первого контакта
				if (contacts.moveToFirst()) {
						String contactId = contacts
								.getString(contacts
										.getColumnIndex(ContactsContract.Contacts._ID));

						// query phone numbers for contact id
						phones = appContext
								.getContentResolver()
								.query(
										ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + contactId, null, null);

						while (phones.moveToNext()) {
							String phNumber = phones
									.getString(
											phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
									.replaceAll("[^\\d+*#]", "");
							phones
									.getString(
											phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							if (bl.contains(phNumber.replaceAll("[^\\d+*#]", ""))==false)
							{if (phNumber.trim().equalsIgnoreCase("")==false)
							bl.add(String.valueOf(phNumber).replaceAll("[^\\d+*#]", ""));
							}
							TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
							String countryCodeValue = tm.getSimCountryIso()
										.toUpperCase(Locale.getDefault());
							
							PhoneNumber number;
							String isdCodeString;
					     	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						        isdCodeString = countryCodeValue;
						        number = null;
						        try {
						            if ((phNumber.contains("*")) || (phNumber.contains("#")) || (phNumber.startsWith("+"))) {
						                number = null;
						            } else {

						                 number = phoneUtil.parse(phNumber, isdCodeString);}

						        } catch (NumberParseException ex) {
									Logger.e(ex.getMessage());
						        }

						        if (number!=null)
						          if (phoneUtil.isValidNumber(number)) {
							            phNumber = phoneUtil.format(number, PhoneNumberFormat.E164);

							        } 
							if (bl.contains(phNumber.replaceAll("[^\\d+*#]", ""))==false)
							{if (phNumber.trim().equalsIgnoreCase("")==false)
							bl.add(String.valueOf(phNumber).replaceAll("[^\\d+*#]", ""));
							}
						}
				}

			} catch (Exception e) {
				Logger.e("Exception in Blacklist " + e.getMessage());
				  }

			finally{
			try {
			if (contacts!=null)
				if (contacts.isClosed()==false)
			contacts.close();
			if (phones!=null)
				if (phones.isClosed()==false)
			phones.close();
			} catch (Exception e) {
				Logger.e("Exception in Blacklist " + e.getMessage());
			}
			}
			
			//удалить номер, если его больше нет в контактах
			String absent_num_scheduler = mpShPr1.getString("numberC_"+ph_number, null);
			if ((absent_num_scheduler != null) && (bl.contains(ph_number)==false) )
			{
				  mpEd1.putString("numberC_"+ph_number, null);
				  mpEd1.apply();

			}
			
			try {
			// Keys are "numberC_" plus the number, and the value is the number itself. Existing
			// keys are left untouched, so repeated syncs add only new numbers.
			for (int i = 0; i < bl.size(); i++) {
				// Lower-casing under the English locale leaves digits and '+', '*', '#' unchanged.
				String fNumb = bl.get(i).toLowerCase(Locale.ENGLISH);
  	  					String absent_number = mpShPr1.getString("numberC_"+fNumb, null);
  	  				if (absent_number == null) {
                    mpEd1.putString("numberC_"+fNumb,
                    		fNumb);
      					}
			}
			// All new entries are written with one apply after the loop instead of one per number.
			mpEd1.apply();
			} catch (Exception e)
			{
				
			}
			// The list is cleared once its contents have been stored.
			bl.clear();
		
		} 
	
	catch (Throwable thrown)
	{
		throw rethrow$(thrown);
	}
	
	
}
}
