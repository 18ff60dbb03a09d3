/*
 * Screens each incoming SMS broadcast against the user's block rules and, when none blocks it and
 * the app is the default SMS app, stores and announces the message itself. onReceive loads three
 * preference stores, records which SIM received the message, joins the PDUs into one sender,
 * timestamp and body, then applies either the global block-all switch (with an optional weekly
 * window) or the rule set chosen by the "tab" preference. Each block path aborts the broadcast,
 * writes a journal row, sets the blockedNumber field and raises at most one notification chosen by
 * the parent/child notice flags. blockedNumber is cleared for every message and works as the
 * shared "already blocked" marker that later rules and the final delivery step check. A message
 * that passes is, on API 19 and up, given a random id, sounded, inserted into the app provider,
 * notified, optionally copied into the system inbox, and vibrated.
 */
package ru.zenvotia.safecallpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.ProviderUris;

/**
 * The helper methods read the preference and time fields, so onReceive must fill them before any
 * helper runs.
 */
public class SmsReceiver extends BroadcastReceiver 
{
	/**
	 * Holds Calendar.DAY_OF_WEEK, so 1 is Sunday and 7 is Saturday, which matches the _Su through
	 * _Sa schedule keys.
	 */
	int dayOfWeek;
	SharedPreferences mainPrefs;
	SharedPreferences.Editor prefsEditor;
	MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
	MultiprocessMyPref1.Editor myPrefsEditor;
	AudioManager audioManager;
	/**
	 * blockAndLog blocks only when a stored entry's flag equals one of these two codes, compared
	 * case-insensitively.
	 */
	String blockCodeA="00";
	String blockCodeB="02"; 
	
	MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
	
	/**
	 * Clock time packed as HHMM, so 07:05 becomes 705 and 23:59 becomes 2359. Every schedule
	 * window is compared against this form.
	 */
	int currentTime;
	/**
	 * Null until some rule blocks the current message, then the sender or the private-number
	 * label. blockAndLog, the absent-number rules and the delivery step test it, so a message is
	 * blocked at most once and a blocked message is never delivered.
	 */
	String blockedNumber;
	/**
	 * Set by generateId just before delivery, then read by storeSmsRecord (column res11) and by
	 * showIncomingNotification (notification id).
	 */
	String randomId;
	
	int sdkVersion = Build.VERSION.SDK_INT;
		
   	/**
   	 * The system SMS inbox provider. writeInboxSms queries its newest row.
   	 */
   	Uri inboxUri = Uri.parse("content://sms/inbox");
   
	boolean active = true;
	
	/**
	 * Plays the default notification sound. Any failure is caught and printed, so delivery goes on
	 * without sound; getRingtone can return null.
	 */
	private void playRingtone(Context context){		
		try {
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, ringtoneUri);
			r.play();
		} catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * Returns a value in [9999, 999999999]: nextInt(999990001) yields 0..999990000, and adding
	 * 9999 shifts the range. The maximum fits in an int, so Integer.parseInt in
	 * showIncomingNotification always succeeds. Repeats are possible.
	 */
	private String generateId() {
		int min = 9999;
		int max = 999999999;		
		
		Random ran = new Random();
		
		int randomnumber = ran.nextInt((max - min) + 1) + min;
		 
		return String.valueOf(randomnumber);
	}
	
	
	 /**
     * Stores the incoming message into the app's content provider
     */
	private void storeSmsRecord(Context context, String incomingNumber, long time, String messageText)
	{
		Logger.logInfo("senddialogSMS");
			String date_time = Long.toString(time);
			String contactName = Utility.getContactName(context, incomingNumber);
				
			// Scans the whole app SMS table and counts rows for the same number whose res1 is "1".
			// count+1 goes into res10, so with two such earlier rows the new row gets "3".
			Cursor cursor = null;
		    int count = 0;
		    Uri smsUri = ProviderUris.SMS_URI;
		    
		    try
	    	{
		    	cursor = context.getContentResolver().query(smsUri, null,null,null, null);
		           if(cursor !=null){
		           cursor.moveToFirst();
		          
		            if (cursor.moveToFirst()) {
		            	 while (cursor.isAfterLast() == false) {
		            		 	String number = cursor.getString(cursor.getColumnIndex("number"));
		           		    
			            		String flagBlock = cursor.getString(cursor.getColumnIndex("res1"));
			            		
			            		// The number match ignores case. The res1 test matches the "1"
			            		// this method writes below, so each stored row counts toward the
			            		// next message from that number.
			            		if (incomingNumber.equalsIgnoreCase(number) && flagBlock.equalsIgnoreCase("1"))
			            		{
			            			count++;    
			            		}
			            		
			            	  cursor.moveToNext();
		            	 }	            	 
		            	 
		            }
		        }
		    }	catch (Exception e) { 	
		    		// A query failure is only logged. The row is still inserted below with
		    		// whatever count was reached, "1" in res10 if the count is still 0.
		    		Logger.logDebug("Exception: "+ e.getMessage());
		    		
		         }
		         finally {
		             try {
		                 if (cursor != null && !cursor.isClosed()) {
		                     cursor.close();
		                 }
		             } catch (Exception e) {Logger.logDebug("Exception: "+ e.getMessage());}
		         }
		    
		    Logger.logDebug("Added new sms 1");
			  ContentValues values = new ContentValues();
			  values.put("number", incomingNumber);
			  values.put("name", contactName);
			  values.put("text", messageText);
			  // date_time holds the SMS timestamp in milliseconds as text. res1 is "1", which the
			  // counting loop above looks for.
			  values.put("type", "1");
			  values.put("date_time", date_time);		 
			  values.put("res1", "1");
			  values.put("res2", "");
			  values.put("res3", "");
			  values.put("res4", "");
			  values.put("res5", "0");
			  values.put("res6", "");
			  values.put("res7", "");
			  values.put("res8", "");
			  values.put("res9", "");
			  
			  values.put("res10", String.valueOf(count+1));
			  
			  // res11 carries the same id that showIncomingNotification uses as its notification
			  // id, so the stored row and its notification share one value.
			  if (randomId!=null)
			  {
				  values.put("res11", randomId);
			  }else
			  {
				  values.put("res11", "");
			  }			  
			  
			  values.put("res12", "");
			  values.put("res13", "");
			  values.put("res14", "");
			  values.put("res15", "");
			  values.put("res16", "");
			   
              Uri result = context.getContentResolver().insert(ProviderUris.SMS_URI , values);
			  Log.d("SmsReceiver", "insert, result Uri : " + result.toString());
		
	}
	
	/**
	 * Used by the block-all switch. A null or empty sender is shown as the private-number label.
	 * If parent_notice is off, showSmsNotification runs. If it is on, showJournalNotice runs only
	 * when child_notice is also on. Parent on with child off gives no notification.
	 */
	private void blockMessage(Context context, String smsSenderNumber, String messageText)
	{
		// Stops lower-priority receivers of this ordered broadcast from getting the message. The
		// journal row is written before any notification.
		abortBroadcast();
		addJournalEntry(context, smsSenderNumber, messageText);
		
		if (smsSenderNumber != null)
		{
			if (smsSenderNumber.isEmpty())
			{
				blockedNumber = context.getResources().getString(R.string.private_number);
				
				if (!multiprocessPrefs.getBoolean("parent_notice", false))
				{					
					showSmsNotification(context , blockedNumber);
				}else
				{					
					if (multiprocessPrefs.getBoolean("child_notice", false))
					{
						showJournalNotice(context , blockedNumber);
					}
				}					
			}else
			{
				blockedNumber = smsSenderNumber;
				
				if (!multiprocessPrefs.getBoolean("parent_notice", false))
				{					
					showSmsNotification(context , blockedNumber);
				}else
				{					
					if (multiprocessPrefs.getBoolean("child_notice", false))
					{
						showJournalNotice(context , blockedNumber);
					}
				}	
			}
		}else
		{
			blockedNumber = context.getResources().getString(R.string.private_number);
			
			if (!multiprocessPrefs.getBoolean("parent_notice", false))
			{					
				showSmsNotification(context , blockedNumber);
			}else
			{					
				if (multiprocessPrefs.getBoolean("child_notice", false))
				{
					showJournalNotice(context , blockedNumber);
				}
			}	
		}
	}
	
	
	/**
	 * Blocks only when nothing has blocked this message yet, the flag is one of the two block
	 * codes and blockforsms is on (default true). For example, flag "02" blocks and "01" does
	 * nothing. Once blockedNumber is set, later calls from the prefix loop for shorter prefixes do
	 * nothing.
	 */
	private void blockAndLog(Context context, String flagBlock, String smsSenderNumber, String messageText)
	{
		if (blockedNumber == null && (flagBlock.equalsIgnoreCase(blockCodeA) || flagBlock.equalsIgnoreCase(blockCodeB)))
		 {
			if (multiprocessPrefs.getBoolean("blockforsms", true))
			{				
				abortBroadcast();
				addJournalEntry(context, smsSenderNumber, messageText);
				 
				blockedNumber = smsSenderNumber;
				
				if (!multiprocessPrefs.getBoolean("parent_notice", false))
				{					
					showSmsNotification(context , blockedNumber);
				}else
				{					
					if (multiprocessPrefs.getBoolean("child_notice", false))
					{
						showJournalNotice(context , blockedNumber);
					}
				}
			}
		 }
	}
	
	
	 /**
     * Shows a notice about a blocked message
     * @param context
     * @param number
     */
    
    private void showJournalNotice(Context context, String number){
    	
    	if (multiprocessPrefs.getBoolean("smsjournal", true))
		{
	    	// Shows only the last three characters of the number, so "+15551234567" becomes "567".
	    	String noticeNumber = number.substring(number.length()-3);
	    	
	        // ID of notification
	    	int notificationId = multiprocessPrefs.getInt("notice_fakesms", 12);
	        NotificationCompat.Builder mBuilder  =     new NotificationCompat.Builder(context);
	
	        mBuilder.setTicker(context.getResources().getString(R.string.blockmessage));
	        mBuilder.setContentTitle(context.getResources().getString(R.string.infoblockmessage));
	        
	        String appname = "";
	        // Uses the custom name only when it is non-blank after trimming; otherwise it falls
	        // back to the app_name resource.
	        if (multiprocessPrefs.getString("custom_appname", "").toString().trim().equals(""))
			{
	        	appname = context.getResources().getString(R.string.app_name);
			}else
			{
				appname = multiprocessPrefs.getString("custom_appname", "");
			}
	        
	        mBuilder.setStyle(new NotificationCompat.BigTextStyle().
	  	            bigText(context.getResources().getString(R.string.notice1) + " " + noticeNumber+" "+context.getResources().getString(R.string.notice2)+" "+appname+" "+context.getResources().getString(R.string.notice3)+"\n  "));
	  	  
	        mBuilder.setSmallIcon(R.drawable.call_notification_1);
	        mBuilder.setAutoCancel(true);
	   
	        Intent resultIntent = new Intent(context, MainActivity.class);
	        resultIntent.setAction("ru.zenvotia.blockcall.Log");
	        
	        // Opening the notice starts MainActivity with the "Log" action on top of its parent
	        // stack. FLAG_ONE_SHOT lets the PendingIntent fire only once.
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	        // Adds the back stack
	        stackBuilder.addParentStack(MainActivity.class);
	        // Adds the Intent to the top of the stack
	        stackBuilder.addNextIntent(resultIntent);
	        // Gets a PendingIntent containing the entire back stack
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
	     
	        mBuilder.setContentIntent(resultPendingIntent);
	        
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        mNotificationManager.notify(notificationId, mBuilder.build());
		}
    	 
}
    
    
    private void writeInboxSms(Context context, String smsSenderNumber, long dateTimeMillis, String messageText) {
    	
    	// Turns SMS writing on through SmsWriteOpUtil when it reports it off, before the inbox
    	// query and insert below.
    	if (!SmsWriteOpUtil.isWriteEnabled(context))
		{
			SmsWriteOpUtil.setWriteEnabled(context, true);
		}
    	
    	Cursor cursor = null;
    	String date = null;
    	String[] COLUMNS = {"_id", "date", "body"};
    	
		   try
	    	{
    		 // The "limit 1" in the sort order caps the result at the newest row. The loop leaves
    		 // date holding that row's date in milliseconds, or null when the inbox is empty.
    		 cursor = context.getContentResolver().query(inboxUri, COLUMNS, null,null, "DATE desc limit 1");
	    	
	           if(cursor !=null){
	           cursor.moveToFirst();
	            if (cursor.moveToFirst()) { 
	            	 while (cursor.isAfterLast() == false) {
	            		date = cursor.getString(cursor.getColumnIndex("date"));
	            		   
	               	 cursor.moveToNext();
	            	 }
	            }
	        }
	    }	catch (Exception e) {
	    		// A query failure leaves date null, so the duplicate check below compares against
	    		// 0 and the insert still happens.
	    		Logger.logError("Exception: "+ e.getMessage());
	         } finally {
	             try {
	                 if (cursor != null && !cursor.isClosed()) {
	                     cursor.close();
	                 }
	             } catch (Exception e) {}
	         }
		
    	String SMS_INBOX = "content://sms/inbox";
    	Uri uri = Uri.parse(SMS_INBOX);
    	try
    	{
	    	// The duplicate check works in whole seconds. A new timestamp of 123456789 ms and a
	    	// newest inbox row at 123456100 ms both give 123456, so nothing is inserted. A new
	    	// message one second later would be inserted.
	    	Long newSeconds = (dateTimeMillis/1000);
	 
	    	Long latestSeconds = (long) 0;
	    	
	    	if (date!=null)
	    	{
	    		 latestSeconds = (Long.parseLong(date)/1000);    		      		
	    	}else
	    	{
	    		// With an empty inbox, any real timestamp differs from 0, so the message is
	    		// inserted.
	    		latestSeconds = (long) 0;
	    		
	    	}
	    	
	    	// Skip the insert if a message with the same timestamp is already the latest in the inbox
	    	if (!newSeconds.equals(latestSeconds))
	    	{	    		 
	        	final ContentValues values = new ContentValues();
	        	values.put("address", smsSenderNumber);
	        	values.put("date", dateTimeMillis);
	        	values.put("body", messageText);
	        	// The copy goes into the system inbox already marked read. It uses the application
	        	// context's resolver, and any failure is only logged.
	        	values.put("read", true);
	        	context.getApplicationContext().getContentResolver().insert(uri, values);
	    	}
    	}catch (Exception e) {
    		Logger.logError("Exception: "+ e.getMessage());
       }
	}

    private void addJournalEntry(Context context, String smsSenderNumber, String messageText)
    {
    	// Writes a journal row only when both smsjournal and journal are on; both default to true.
    	if (multiprocessPrefs.getBoolean("smsjournal", true))
		{	
			if (multiprocessPrefs.getBoolean("journal", true))
			{
			Logger.logInfo("Add SMS log");
		
			// smssim comes from MainPref and is written earlier in the same onReceive, so the SIM
			// must be recorded before any rule can journal. The type maps "0" to "111", "1" to
			// "112", and anything else, including "-1" for single-SIM, to "11".
			String smsSim = mainPrefs.getString("smssim", "-1");
			
			String simType = "11";
			if (smsSim.equalsIgnoreCase("0"))
			{
				simType = "111";
			}else
			{
				simType = "11";
			}
			
			if (smsSim.equalsIgnoreCase("1"))
			{
				simType = "112";
			}
			
			// The journal time is the current clock time when the block happens, not the SMS
			// timestamp that storeSmsRecord stores.
			String date_time = Long.toString(Calendar.getInstance().getTimeInMillis());
			 
			ContentValues values = new ContentValues();
		    values.put("number", smsSenderNumber);
		    values.put("text", messageText);
		    values.put("type", simType);
		    values.put("date_time", date_time);
		    
		    // Journal rows go to LOG_URI, apart from the delivered-message rows under SMS_URI.
		    Uri result = context.getContentResolver().insert(ProviderUris.LOG_URI , values);
		    Log.d("SmsReceiver", "insert, result Uri : " + result.toString());
		}			
	}
    	
    }

	private void showIncomingNotification(Context context, String smsSenderNumber, String messageText)
	{
    	// The title is whatever Utility.getContactName returns for the sender.
    	String contactName = Utility.getContactName(context, smsSenderNumber);
    		
    	int notificationId;
    	// onReceive assigns randomId right before calling this, so there each delivered message
    	// gets its own notification id and 111 is not used.
    	if (randomId!=null)
		{
    		notificationId = Integer.parseInt(randomId);
		}else
		{
			notificationId = 111;
		}
        
        NotificationCompat.Builder mBuilder  = new NotificationCompat.Builder(context);

        mBuilder.setTicker(context.getResources().getString(R.string.incomingsmsmess_title));
        mBuilder.setContentTitle(contactName);
        
  	  mBuilder.setContentText(messageText);        

        mBuilder.setSmallIcon(R.drawable.inmessage_notification);
        mBuilder.setAutoCancel(true);
        
        Intent resultIntent = new Intent(context, MainActivity.class);
        // The "insms" action lets MainActivity tell an incoming-message tap apart from the journal
        // taps, which use "Log".
        resultIntent.setAction("ru.zenvotia.blockcall.insms");
        
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
     
        mBuilder.setContentIntent(resultPendingIntent);        
        
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());        
  }
	
	public void showSmsNotification(Context context, String number)
	{
		// Gated by the same two switches as addJournalEntry, so a blocked message is journalled
		// and notified under the same settings.
		if (multiprocessPrefs.getBoolean("smsjournal", true))
		{
			if (multiprocessPrefs.getBoolean("journal", true))
			{
		        // A fixed id from notice_sms (default 11), so successive blocked messages refresh
		        // one notification and do not pile up.
		        int notificationId = multiprocessPrefs.getInt("notice_sms", 11);       
		        NotificationCompat.Builder mBuilder  =     new NotificationCompat.Builder(context);
		
		        mBuilder.setContentTitle(context.getResources().getString(R.string.smsmess));
		        mBuilder.setContentText(context.getResources().getString(R.string.blockmessage2));
		        mBuilder.setTicker(context.getResources().getString(R.string.blockmessage1));	  	  
		        mBuilder.setSmallIcon(R.drawable.message_not);
		        mBuilder.setAutoCancel(true);
		        
		        Intent resultIntent = new Intent(context, MainActivity.class);
		        resultIntent.setAction("ru.zenvotia.blockcall.Log");
		        
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		        // Adds the back stack
		        stackBuilder.addParentStack(MainActivity.class);
		        // Adds the Intent to the top of the stack
		        stackBuilder.addNextIntent(resultIntent);
		        // Gets a PendingIntent containing the entire back stack
		        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
		     
		        mBuilder.setContentIntent(resultPendingIntent);
		
		        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        mNotificationManager.notify(notificationId, mBuilder.build());
			}
		}
}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Logger.logInfo("SmsReceiver");
    	
    	// The preference stores and editors are loaded again on every broadcast, because each
    	// helper reads them through these instance fields.
    	mainPrefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
    	
    	multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);  
        
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(context);  
        myPrefsEditor = myPrefs.edit();
        
        prefsEditor = mainPrefs.edit();
        
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        // This vibration happens before any rule runs, so blocked messages vibrate too. Delivered
        // messages pass through a second vibration check near the end.
        boolean optnotifvibr = multiprocessPrefs.getBoolean("optnotifvibr", true);
        if (optnotifvibr)
		{
        	if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
        	{
	        	Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	            // Vibrate for 400 milliseconds
	            v.vibrate(400);
        	}
		}
        
     // Если телефон поддерживает 2 симки
		if (mainPrefs.getBoolean("dualsim", false))
		{
			try
			{
				// A missing simId extra gives -1, stored as "-1". A failure here, such as a null
				// extras Bundle, is only logged and leaves smssim at its previous value.
				String smsSIM = String.valueOf(intent.getExtras().getInt("simId", -1));
				
				// apply() updates the in-memory preferences at once and writes to disk later, so
				// addJournalEntry reads the new SIM through mainPrefs in this same call.
				prefsEditor.putString("smssim", smsSIM);
		    	prefsEditor.apply(); // apply or commit          		    	
		    	
		    	Logger.logVerbose("smsSIM = " + smsSIM);
		    	
		    	if (mainPrefs.getBoolean("debugtofile", false))
				{
					DebugFileLog.debug("TAG", "callingSIM = " + smsSIM);
				}
			} catch (Exception c)
			{
				Logger.logError(c.getMessage());
				
				if (mainPrefs.getBoolean("debugtofile", false))
				{
					DebugFileLog.debug("TAG", c.getMessage());
				}
			}
		}else
		{
			prefsEditor.putString("smssim", "-1");
	    	// Single-SIM phones always store "-1", which addJournalEntry maps to journal type
	    	// "11".
	    	prefsEditor.apply(); // apply or commit
		}
 
        // Получаем текущую дату
        Calendar calendar = Calendar.getInstance();
        
        int min = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
       
        // Current time as HHMM
        currentTime = Integer.parseInt(String.format("%1$02d", hour)+String.format("%1$02d", min));
        
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        
        // Получаем расширенные данные
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Each PDU is one part of a possibly multipart message, and all parts are handled as
            // one message.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus.length >= 1) {

                SmsMessage[] messages = new SmsMessage[pdus.length];
                StringBuilder sb = new StringBuilder();
                String smsSenderNumber = null;
                String messageText = null;
                long dateTimeMillis = 0;

                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // The sender comes from the first part with a non-null address. The timestamp
                    // is taken from the last part.
                    if (smsSenderNumber == null)
                        smsSenderNumber = messages[i].getOriginatingAddress();

                    dateTimeMillis = messages[i].getTimestampMillis();
                }
                
                try 
                {
                	// Bodies are joined in PDU order. If a part fails, the exception is swallowed
                	// and messageText stays null, which later journal rows and inserts then
                	// receive.
                	for (int i = 0; i < messages.length; i++) {
                    sb.append(messages[i].getMessageBody());
                	}
                	
                	messageText = sb.toString();
                }catch (Exception e) {}
                
                // Reset for every message, so a block recorded for an earlier message cannot
                // suppress this one.
                blockedNumber = null;

                // unblockall skips every rule and goes straight to delivery. Under blockall, every
                // message is blocked, or only inside the weekly window when blockall_sw is on.
                if (!multiprocessPrefs.getBoolean("unblockall", false))
    			{
    				if (multiprocessPrefs.getBoolean("blockall", false))
    				{            					
    					if (!multiprocessPrefs.getBoolean("blockall_sw", false))
    					{        		
    						blockMessage(context, smsSenderNumber, messageText);
    					}else
    					{
    						int flagBlockForSimple9 = 0;
    						// Window bounds are stored as "HHMM" strings and parsed to the same
    						// integer form as currentTime. A non-numeric value would throw here.
    						int ba_schfrom = Integer.parseInt(multiprocessPrefs.getString("ba_schfrom", "0000"));        
    	    				int ba_schtill = Integer.parseInt(multiprocessPrefs.getString("ba_schtill", "0000"));
    	    				
    	    				int isSelectedDay9 = 0;
    	    				
    	    				if ((dayOfWeek == 1  && multiprocessPrefs.getBoolean("ba_sch_day_Su", true)) ||
    	    					(dayOfWeek == 2  && multiprocessPrefs.getBoolean("ba_sch_day_Mo", true)) ||				
    	    					(dayOfWeek == 3  && multiprocessPrefs.getBoolean("ba_sch_day_Tu", true)) ||	
    	    					(dayOfWeek == 4  && multiprocessPrefs.getBoolean("ba_sch_day_We", true)) ||	
    	    					(dayOfWeek == 5  && multiprocessPrefs.getBoolean("ba_sch_day_Th", true)) ||	
    	    					(dayOfWeek == 6  && multiprocessPrefs.getBoolean("ba_sch_day_Fr", true)) ||	
    	    					(dayOfWeek == 7  && multiprocessPrefs.getBoolean("ba_sch_day_Sa", true)))
    	    					{
    	    						isSelectedDay9 = 1;
    	    					}
    	    				
    	    				if (isSelectedDay9 == 1)
    	    				{
    		        			// When from < till, the window is same-day and includes both ends:
    		        			// 0900–1800 covers 1230. Otherwise it wraps past midnight:
    		        			// 2200–0600 covers 2330 and 0500. When from equals till, as with
    		        			// the 0000/0000 defaults, currentTime >= from or currentTime <=
    		        			// till is always true, so the whole selected day is covered.
    		        			if (ba_schfrom < ba_schtill)
    		        			{
    		        				if (currentTime >= ba_schfrom && currentTime <= ba_schtill)
    		        				{
    		        					flagBlockForSimple9 = 1;
    		        				}
    		        			}else
    		        			{
    		        				if (currentTime >= ba_schfrom && currentTime <= 2359)
    		        				{
    		        					flagBlockForSimple9 = 1;
    		        				}
    		        				
    		        				if (currentTime <= ba_schtill)
    		        				{
    		        					flagBlockForSimple9 = 1;
    		        				}
    		        			}
    	    				}
    	    				
    	    				if (flagBlockForSimple9 == 1)
    	    				{
    	    					blockMessage(context, smsSenderNumber, messageText);
    	    				}
    					}
    					
    				}else
    				{
	 	                	 // Tab 1 blocks senders found under number_ keys by their stored flag,
	 	                	 // plus the absent-number rules. Tab 2 blocks senders not found under
	 	                	 // wnumber_ keys. Any other tab value applies no rule.
	 	                	 switch (mainPrefs.getInt("tab", 1))
	 	                     { 	
			    	 			case 1 :
			    	 			{
			    	 				if (smsSenderNumber != null)
				                	{					                		
				                		// An empty sender address is an unknown number. It is
				                		// blocked only with "blockunknownnumber_sms"; otherwise the
				                		// delivery step at the end stores it. The break skips the
				                		// number rules.
				                		if (smsSenderNumber.isEmpty())
										{
											if (multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
											{
												abortBroadcast();
												addJournalEntry(context, smsSenderNumber, messageText);
												blockedNumber = context.getResources().getString(R.string.private_number);
								        		
								        		if (!multiprocessPrefs.getBoolean("parent_notice", false))
												{							
													showSmsNotification(context , blockedNumber);
												}else
												{							
													if (multiprocessPrefs.getBoolean("child_notice", false))
													{
														showJournalNotice(context , blockedNumber);
													}
												}	
											}
											break;
										}
				                		
				                		// The common schedule read here gates the prefix matches
				                		// below and, when on, also the absent-number rules.
				                		if (multiprocessPrefs.getBoolean("blockforsms", true))
										{
											boolean schsw = multiprocessPrefs.getBoolean("commonsch", false);
											int commonSchFrom = Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000"));
											int commonSchTill = Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000"));
											
											// Match the sender against stored numbers by successively shorter prefixes
											for (int i = 0; i < smsSenderNumber.length()-1; i++) 
											{
												// i runs from 0 to length-2, so for "12345" the
												// prefixes tried are "12345", "1234", "123" and
												// "12". The shortest prefix has two characters.
												String numberToSearch = smsSenderNumber.substring(0, smsSenderNumber.length()-i);
												
												String whiteNumber = "xxx";
												// whiteNumber stays "xxx" unless the full sender has
												// a wnumber_ entry. In that case it equals the
												// current prefix, and the prefix branch below skips
												// a stored entry equal to it. The exact match at i
												// == 0 does not consult it.
												if (multiprocessPrefs.getBoolean("whiteinblack", true))
												{
													whiteNumber = myPrefs.getString("wnumber_" + smsSenderNumber.toLowerCase(Locale.ENGLISH), null);
													
													if (whiteNumber != null && !whiteNumber.equals("xxx"))
													{
														whiteNumber = smsSenderNumber.substring(0, smsSenderNumber.length()-i);
													}
												}
												
					                		 	String flagBlockAutoupd = myPrefs.getString("number_"+numberToSearch.toLowerCase(Locale.ENGLISH), null);
					                		 
					                		 	if (flagBlockAutoupd != null)
												{									 		                		
												 	// Stored values have the form number|||flag, for
												 	// example "1234|||02". The code needs both fields
												 	// present, because words[1] is read without a length
												 	// check.
												 	String[] words = flagBlockAutoupd.toString().split("\\|\\|\\|");							                		
												 	String storedNumber = words[0].trim();
							            			String flagBlockAutoupdNumber = words[1].trim();
							            					            			
							            			if (i == 0)
							            			{
							            				if (smsSenderNumber.equalsIgnoreCase(numberToSearch))
														{
							            					if (!schsw)
							            					{
							            						blockAndLog(context, flagBlockAutoupdNumber, smsSenderNumber, messageText);
							            						// The auto-reply is sent on every exact match, both
							            						// here and in the scheduled branch, whether or not
							            						// blockAndLog actually blocked.
							            						Utility.sendAutoReply(context, smsSenderNumber, false);
							            					}else
							            					{
							            						int inSchedule = 0;
							            						if ((dayOfWeek == 1  && multiprocessPrefs.getBoolean("sch_day_Su", true)) ||
							            							(dayOfWeek == 2  && multiprocessPrefs.getBoolean("sch_day_Mo", true)) ||
							            							(dayOfWeek == 3  && multiprocessPrefs.getBoolean("sch_day_Tu", true)) ||
							            							(dayOfWeek == 4  && multiprocessPrefs.getBoolean("sch_day_We", true)) ||
							            							(dayOfWeek == 5  && multiprocessPrefs.getBoolean("sch_day_Th", true)) ||
							            							(dayOfWeek == 6  && multiprocessPrefs.getBoolean("sch_day_Fr", true)) ||
							            							(dayOfWeek == 7  && multiprocessPrefs.getBoolean("sch_day_Sa", true)))
							            						{
							            							if (commonSchFrom < commonSchTill)
							            							{
							            								if (currentTime >= commonSchFrom && currentTime <= commonSchTill)
							            								{
							            									inSchedule = 1;
							            								}
							            							}else
							            							{
							            								if (currentTime >= commonSchFrom && currentTime <= 2359)
							            								{
							            									inSchedule = 1;
							            								}
							            								
							            								if (currentTime <= commonSchTill)
							            								{
							            									inSchedule = 1;
							            								}
							            							}
							            						}
							            						
							            						if (inSchedule != 0)
							            						{
							            							blockAndLog(context, flagBlockAutoupdNumber, smsSenderNumber, messageText);
							            							Utility.sendAutoReply(context, smsSenderNumber, false);
							            						}
							            					}
														}
							            			}else if(storedNumber.equalsIgnoreCase(numberToSearch) && !storedNumber.equalsIgnoreCase(whiteNumber))
							            			{
							            				if (!schsw)
						            					{
						            						blockAndLog(context, flagBlockAutoupdNumber, smsSenderNumber, messageText);
						            					}else
						            					{
						            						int inSchedule = 0;
						            						if ((dayOfWeek == 1  && multiprocessPrefs.getBoolean("sch_day_Su", true)) ||
						            							(dayOfWeek == 2  && multiprocessPrefs.getBoolean("sch_day_Mo", true)) ||
						            							(dayOfWeek == 3  && multiprocessPrefs.getBoolean("sch_day_Tu", true)) ||
						            							(dayOfWeek == 4  && multiprocessPrefs.getBoolean("sch_day_We", true)) ||
						            							(dayOfWeek == 5  && multiprocessPrefs.getBoolean("sch_day_Th", true)) ||
						            							(dayOfWeek == 6  && multiprocessPrefs.getBoolean("sch_day_Fr", true)) ||
						            							(dayOfWeek == 7  && multiprocessPrefs.getBoolean("sch_day_Sa", true)))
						            						{
						            							if (commonSchFrom < commonSchTill)
						            							{
						            								if (currentTime >= commonSchFrom && currentTime <= commonSchTill)
						            								{
						            									inSchedule = 1;
						            								}
						            							}else
						            							{
						            								if (currentTime >= commonSchFrom && currentTime <= 2359)
						            								{
						            									inSchedule = 1;
						            								}
						            								
						            								if (currentTime <= commonSchTill)
						            								{
						            									inSchedule = 1;
						            								}
						            							}
						            						}
						            						
						            						if (inSchedule != 0)
						            						{
						            							blockAndLog(context, flagBlockAutoupdNumber, smsSenderNumber, messageText);
						            						}
						            					}
							            			}
												}
											}
											
											// For the absent-number rules, with commonsch on the
											// common weekly window applies. With it off, they
											// apply all the time unless schsw_blockabsentnumber
											// sets their own window, which has no day-of-week
											// check.
											int inSchedule;
											if (schsw)
											{
												inSchedule = 0;
												if ((dayOfWeek == 1  && multiprocessPrefs.getBoolean("sch_day_Su", true)) ||
													(dayOfWeek == 2  && multiprocessPrefs.getBoolean("sch_day_Mo", true)) ||
													(dayOfWeek == 3  && multiprocessPrefs.getBoolean("sch_day_Tu", true)) ||
													(dayOfWeek == 4  && multiprocessPrefs.getBoolean("sch_day_We", true)) ||
													(dayOfWeek == 5  && multiprocessPrefs.getBoolean("sch_day_Th", true)) ||
													(dayOfWeek == 6  && multiprocessPrefs.getBoolean("sch_day_Fr", true)) ||
													(dayOfWeek == 7  && multiprocessPrefs.getBoolean("sch_day_Sa", true)))
												{
													if (commonSchFrom < commonSchTill)
													{
														if (currentTime >= commonSchFrom && currentTime <= commonSchTill)
														{
															inSchedule = 1;
														}
													}else
													{
														if (currentTime >= commonSchFrom && currentTime <= 2359)
														{
															inSchedule = 1;
														}
														
														if (currentTime <= commonSchTill)
														{
															inSchedule = 1;
														}
													}
												}
											}else
											{
												inSchedule = 1;
												boolean absentSchsw = multiprocessPrefs.getBoolean("schsw_blockabsentnumber", false);
												Logger.logDebug("SSA_ block_schsw = " + absentSchsw);
												
												if (absentSchsw)
												{
													int absentSchFrom = Integer.parseInt(multiprocessPrefs.getString("sch_from_blockabsentnumber", "0000"));
													int absentSchTill = Integer.parseInt(multiprocessPrefs.getString("sch_till_blockabsentnumber", "0000"));
													Logger.logDebug("SSA_ block_schfrom = " + absentSchFrom);
													
													inSchedule = 0;
													if (absentSchFrom < absentSchTill)
													{
														if (currentTime >= absentSchFrom && currentTime <= absentSchTill)
														{
															inSchedule = 1;
														}
													}else
													{
														if (currentTime >= absentSchFrom && currentTime <= 2359)
														{
															inSchedule = 1;
														}
														
														if (currentTime <= absentSchTill)
														{
															inSchedule = 1;
														}
													}
												}
											}
											
											int inWhiteList = 0;
											// The whitelist is checked only for the exact sender,
											// not its prefixes. A listed sender is exempt from
											// both absent-number rules.
											if (multiprocessPrefs.getBoolean("whiteinblack", true) && myPrefs.getString("wnumber_" + smsSenderNumber.toLowerCase(Locale.ENGLISH), null) != null)
											{
												inWhiteList = 1;
											}
											
											int inAbsentList = 0;
											// Both conditions below set blockedNumber and abort.
											// They are exclusive on inAbsentList, and neither runs
											// after a block from the prefix loop, so a message is
											// journalled at most once.
											if (multiprocessPrefs.getBoolean("blockabsentnumber_sms", false) && multiprocessPrefs.getBoolean("blockforsms", true))
											{
												// Either branch below blocks only inside the window
												// and off the whitelist. A sender with a numberC_
												// entry is blocked only when
												// Utility.isNumberInContacts reports it absent. A
												// sender without one is blocked regardless of
												// contacts.
												if (myPrefs.getString("numberC_" + smsSenderNumber.toLowerCase(Locale.ENGLISH), null) != null)
												{
													inAbsentList = 1;
												}
												
												if (blockedNumber == null && inAbsentList != 0 && !Utility.isNumberInContacts(context, smsSenderNumber) && inWhiteList == 0 && inSchedule != 0)
												{
													abortBroadcast();
													addJournalEntry(context, smsSenderNumber, messageText);
													blockedNumber = smsSenderNumber;
													
													if (!multiprocessPrefs.getBoolean("parent_notice", false))
													{							
														showSmsNotification(context , blockedNumber);
													}else
													{							
														if (multiprocessPrefs.getBoolean("child_notice", false))
														{
															showJournalNotice(context , blockedNumber);
														}
													}
												}
												
												if (blockedNumber == null && inAbsentList == 0 && inWhiteList == 0 && inSchedule != 0)
												{
													abortBroadcast();
													addJournalEntry(context, smsSenderNumber, messageText);
													blockedNumber = smsSenderNumber;
													
													if (!multiprocessPrefs.getBoolean("parent_notice", false))
													{							
														showSmsNotification(context , blockedNumber);
													}else
													{							
														if (multiprocessPrefs.getBoolean("child_notice", false))
														{
															showJournalNotice(context , blockedNumber);
														}
													}
												}
												
												// Called once both absent-number checks have run,
												// whether or not the message was blocked.
												Utility.syncContactBlacklist(context, smsSenderNumber);
											}
										}
			    	 				}else
			    	 				{
				                		// A null sender is handled like an empty one: it is
				                		// blocked only with blockunknownnumber_sms.
				                		if (multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
										{
											abortBroadcast();
											
											addJournalEntry(context, smsSenderNumber, messageText);
							        		
											blockedNumber = context.getResources().getString(R.string.private_number);
								        	if (!multiprocessPrefs.getBoolean("parent_notice", false))
											{							
												showSmsNotification(context , blockedNumber);
											}else
											{							
												if (multiprocessPrefs.getBoolean("child_notice", false))
												{
													showJournalNotice(context , blockedNumber);
												}
											}	
										}
			    	 				}
				                	 break;
			    	 			}
			    	 			case 2 :
			    	 			{			                		
				                	if (smsSenderNumber != null)
				                	{					                		
				                		if (smsSenderNumber.isEmpty())
										{
				                			if (multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
											{
										        abortBroadcast();
										        
										        addJournalEntry(context, smsSenderNumber, messageText);
								        		
								        		blockedNumber = context.getResources().getString(R.string.private_number);
								        		
								        		if (!multiprocessPrefs.getBoolean("parent_notice", false))
												{							
													showSmsNotification(context , blockedNumber);
												}else
												{							
													if (multiprocessPrefs.getBoolean("child_notice", false))
													{
														showJournalNotice(context , blockedNumber);
													}
												}
											}
										}else
				                		{
				                			if (multiprocessPrefs.getBoolean("blockforsms", true))
											{
												boolean schsw = multiprocessPrefs.getBoolean("commonsch", false);
												int whiteSchFrom = Integer.parseInt(multiprocessPrefs.getString("commonschFrom", "0000"));
												int whiteSchTill = Integer.parseInt(multiprocessPrefs.getString("commonschTill", "0000"));
												
												int inSchedule = 0;
												// Without commonsch, the whitelist always applies.
												// With it, the whitelist applies only inside the
												// common window, and outside the window every
												// message passes.
												int checkWhiteList = 1;
												
												if (schsw)
												{
													checkWhiteList = 0;
													if ((dayOfWeek == 1  && multiprocessPrefs.getBoolean("sch_day_Su", true)) ||
														(dayOfWeek == 2  && multiprocessPrefs.getBoolean("sch_day_Mo", true)) ||
														(dayOfWeek == 3  && multiprocessPrefs.getBoolean("sch_day_Tu", true)) ||
														(dayOfWeek == 4  && multiprocessPrefs.getBoolean("sch_day_We", true)) ||
														(dayOfWeek == 5  && multiprocessPrefs.getBoolean("sch_day_Th", true)) ||
														(dayOfWeek == 6  && multiprocessPrefs.getBoolean("sch_day_Fr", true)) ||
														(dayOfWeek == 7  && multiprocessPrefs.getBoolean("sch_day_Sa", true)))
													{
														if (whiteSchFrom < whiteSchTill)
														{
															if (currentTime >= whiteSchFrom && currentTime <= whiteSchTill)
															{
																inSchedule = 1;
															}
														}else
														{
															if (currentTime >= whiteSchFrom && currentTime <= 2359)
															{
																inSchedule = 1;
															}
															
															if (currentTime <= whiteSchTill)
															{
																inSchedule = 1;
															}
														}
													}
													
													if (inSchedule != 0)
													{
														checkWhiteList = 1;
													}
												}
												
												if (checkWhiteList != 0)
												{
													int flagFound = 0;
													String flagBlockVal = blockCodeA;
													
													// Match the sender against the white list by successively shorter prefixes
													for (int i = 0; i < smsSenderNumber.length()-1; i++) 
													{
														// Same prefix walk as in tab 1: full sender first,
														// then down to two characters, each looked up under
														// a wnumber_ key.
														String numberToSearch = smsSenderNumber.substring(0, smsSenderNumber.length()-i);
														String whiteEntry = myPrefs.getString("wnumber_"+numberToSearch.toLowerCase(Locale.ENGLISH), null);
														
														if (whiteEntry != null)
														{
															// Takes the number field before the first "|||". A
															// value without the separator yields the whole
															// trimmed value.
															String storedNumber = whiteEntry.toString().trim().split("\\|\\|\\|")[0].trim();
															
															// The exact key match counts on its own. A shorter
															// prefix counts only when the stored number equals
															// it. For example, sender "12345" with entry
															// wnumber_123 = "123|||x" is found at i = 2.
															if (i == 0)
															{
																Logger.logDebug("AAF_ 1wl block_common_schsw = " + schsw);
																
																if (smsSenderNumber.equalsIgnoreCase(numberToSearch))
																{
																	Logger.logDebug("BBF_ in whitelist");
																	flagFound = 1;
																}
															}else if (storedNumber.equalsIgnoreCase(numberToSearch))
															{
																flagFound = 1;
															}
														}
													}
													
													// nothingblocked forces the sender to count as
													// found, so tab 2 then blocks nothing. Otherwise an
													// unlisted sender is blocked.
													if ((multiprocessPrefs.getBoolean("nothingblocked", false) ? 1 : flagFound) == 0 && multiprocessPrefs.getBoolean("blockforsms", true))
													{
														abortBroadcast();
														addJournalEntry(context, smsSenderNumber, messageText);
														blockedNumber = smsSenderNumber;
														
														if (!multiprocessPrefs.getBoolean("parent_notice", false))
														{							
															showSmsNotification(context , blockedNumber);
														}else
														{							
															if (multiprocessPrefs.getBoolean("child_notice", false))
															{
																showJournalNotice(context , blockedNumber);
															}
														}
													}
												}
											}
				                		}
				                	}else
				                	{
				                		if (multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))
										{
											abortBroadcast();
											
											addJournalEntry(context, smsSenderNumber, messageText);
							        		
											blockedNumber = context.getResources().getString(R.string.private_number);
								        	if (!multiprocessPrefs.getBoolean("parent_notice", false))
											{							
												showSmsNotification(context , blockedNumber);
											}else
											{							
												if (multiprocessPrefs.getBoolean("child_notice", false))
												{
													showJournalNotice(context , blockedNumber);
												}
											}	
										}
				                	}
				                	break;
			    	 			}
			    	 			default :
			    	 		break;
			    	 		}
	    			}
    			}
	               
	                // Not blocked: handle it as the default SMS app
	                if (blockedNumber==null)
	                {	               			                	
	                	// Below API 19 nothing more is done here. At 19 and above, the message is
	                	// delivered only when this app is the default SMS package.
	                	if (sdkVersion >= Build.VERSION_CODES.KITKAT)
						{
		        	        if (Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
		        	        	// The id must exist before storeSmsRecord and
		        	        	// showIncomingNotification, since both read randomId.
		        	        	randomId = generateId();
		        	        	Logger.logDebug("BBA_ " + randomId);
		                 	        playRingtone(context);		                	        
		                 	       storeSmsRecord(context, smsSenderNumber, dateTimeMillis, messageText);
		                    	    
		                 	       showIncomingNotification(context, smsSenderNumber, messageText);
		                 	       	 
		                			// The copy into the system inbox is off by default. It runs
		                			// after the app's own record and notification.
		                			if (multiprocessPrefs.getBoolean("optnotifmess", false))
		                	        {		
		                				writeInboxSms(context, smsSenderNumber, dateTimeMillis, messageText);
		                	        }
		                	        		
					 	        	// Repeats the vibration check from the start of onReceive, so
					 	        	// with the option on, a delivered message can vibrate twice.
					 	        	boolean optnotifvibr2 = multiprocessPrefs.getBoolean("optnotifvibr", true);
					 	        	if (optnotifvibr2)
					 	        	{
					 	        		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
					 	        		{
					 	        			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					 	        			// Vibrate for 400 milliseconds
					 	        			v.vibrate(400);
					 	        		}
					 	        	}
		            	        }
						}
	                }
            }
        }   
    }

	/**
	 * The same receiver for SMS_RECEIVED, which the manifest enables below API 19 only
	 * (@bool/pre_kitkat): there no SMS_DELIVER is sent, and from 19 on a default SMS app would
	 * otherwise get every message twice.
	 */
	public static class PreKitKat extends SmsReceiver {}
}
