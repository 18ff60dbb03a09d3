/*
 * Blocks unwanted incoming calls by reacting to phone state changes, using rules held in several
 * preference stores. On RINGING it reloads the settings and decides whether to block: a global
 * block-all switch, the black-list mode (tab 1, with number-prefix records and schedules) or the
 * white-list mode (tab 2). Blocking silences the ringer and then rejects, silences or holds the
 * call, according to "methodblock_preference". Fields set while ringing (blockedNumber,
 * unknownLabel, numberBlocked, ringerModes, onHoldFlag) are read back on IDLE. There the call is
 * written to the app's log provider, the newest system call-log entry for the number is removed,
 * an SMS reply may be sent, and the saved ringer mode is restored.
 */
package ru.zenvotia.safecallpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

/**
 * One instance carries per-call state across callbacks, so the RINGING and IDLE reports for the
 * same call must reach the same object.
 */
public class PhoneCallStateListener extends PhoneStateListener {
	
	/**
	 * Per-number records: black-list entries under "number_" plus the lowercased number,
	 * white-list entries under "wnumber_", and absent-number markers under "numberC_". Each value
	 * holds fields separated by "|||".
	 */
	MultiprocessMyPref1.MultiprocessSharedMyPref1 numberStore;
	MultiprocessMyPref1.Editor editor;
	AudioManager audioManager;
	/**
	 * Static and assigned only in onCallStateChanged, so every method that reads it, including the
	 * static showCallLog, needs at least one state change to have happened first.
	 */
	static SharedPreferences prefs;

	Context context;

	/**
	 * Audio mode read once, in the constructor.
	 */
	int originalMode;
	/**
	 * Current clock time as an hhmm integer, so 09:05 becomes 905; schedule bounds are stored in
	 * the same form and compared to it as plain integers.
	 */
	int currentTime;
	/**
	 * Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, matching the seven day
	 * checks in each schedule.
	 */
	int dayOfWeek;

	MultiprocessPreferences.MultiprocessSharedPreferences settings;

	/**
	 * The app's own log provider; addCallLog inserts one row per blocked call here.
	 */
	Uri logUri = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderLog/logs");

	/**
	 * Block codes are kept as the second field of a black-list record; blockbyNumber acts only on
	 * codeNone and codeBlock, so records carrying the other two codes never block through it.
	 */
	String codeNone = "00";
	String codeBlock = "01";
	String codeWhite = "02";
	String codeSchedule = "03";

	/**
	 * Holds the localized unknown-number text only when a hidden or missing number was blocked
	 * during this ring; IDLE compares it with that text to decide whether to log the unknown call.
	 */
	String unknownLabel;
	/**
	 * Reset to null at every RINGING; a non-null value at IDLE means a number with digits was
	 * blocked during this call.
	 */
	String blockedNumber;

	/**
	 * One ringer mode is appended per RINGING and the list is cleared at IDLE, so if a second call
	 * rings before idle, the restore still uses the mode from the first ring.
	 */
	ArrayList ringerModes = new ArrayList();

	/**
	 * Set when a call is put on hold; the following OFFHOOK then forces in-call audio mode.
	 * Cleared on IDLE when the method is "onhold".
	 */
	boolean onHoldFlag = false;

	/**
	 * Set on RINGING and cleared on IDLE, so an IDLE report with no ring before it skips all
	 * logging and restoring.
	 */
	private boolean callActive = false;
	/**
	 * Set only by blockbyNumber, not by rejectCall, so SMS replies at IDLE go only to numbers
	 * blocked by list rules, never to calls stopped by block-all.
	 */
	private boolean numberBlocked = false;

	private boolean speaking = false;

	/**
	 * Caches the AudioManager; no preferences are loaded here, they are read on each state change.
	 */
	public PhoneCallStateListener(Context context) {
		super();
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		originalMode = audioManager.getMode();
	}
	//////////////////////////////////////
	////////////  TELEPHONY  /////////////
	//////////////////////////////////////

	private void startBackgroundTask() {
		// Each call creates a new single-thread executor, which is shut down once its task has run.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new EndCallTask(this));
		executorService.shutdown();
	}

	/**
	 * Sends the SMS reply stored in a number's black-list record after its call was blocked. The
	 * send goes ahead only when sending is allowed on this device, the record enables a reply and
	 * the hourly limit allows it. Every exception in the body is shown as a toast rather than
	 * thrown.
	 */
	private void sendSms(final Context context, final String incomingNumber, boolean ahang) {

		if (prefs.getBoolean("debugtofile", false))
			FileLog.logDebug("PhoneCallStateListener","sendSms");

		try {

			// Decides whether sending is allowed. Below KitKat it is always allowed. From KitKat
			// on it is allowed when "blocksmskitkat" is set and this app is the default SMS
			// package, or when the device is rooted. If the default-package lookup throws, sending
			// is treated as allowed.
			boolean root = false;	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				boolean blockSmsKitkat = settings.getBoolean("blocksmskitkat", false);
				if (blockSmsKitkat){

					try {
						if (Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())){
							root = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						root = true;
					}
				}
				if (!root) {
					try {
						if (RootUtil.isDeviceRooted()){
							root = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				root = true;
			}

            if (root){
				String message = "";

				String stateSMSCallBlock;
				// Looks up only the exact lowercased number, unlike the prefix search on RINGING;
				// with no record, the state is empty and nothing is sent.
				String value = numberStore.getString("number_" + incomingNumber.toLowerCase(Locale.ENGLISH), null);
				if (value != null) {
					// A record needs at least seven fields: index 5 is the reply state and index 6
					// is the message. A shorter record throws an index exception, which the outer
					// catch turns into a toast.
					String[] records = value.toString().split("\\|\\|\\|");
					String recordNumber = records[0].trim();
					stateSMSCallBlock = records[5].trim();
					String recordMessage = records[6].trim();
					// Only a record whose first field equals this fixed marker keeps its reply
					// state and message. Any other record clears the state, so no reply is sent.
					if (recordNumber.equalsIgnoreCase("()$%^&")) {
						message = recordMessage;
					} else {
						stateSMSCallBlock = "";
					}
				} else {
					stateSMSCallBlock = "";
				}

				// Reply states "01" and "03" enable the SMS; any other value, including the empty
				// string set above, skips it.
				if (stateSMSCallBlock.equalsIgnoreCase("01") || stateSMSCallBlock.equalsIgnoreCase("03")) {

					boolean ok = true;

					// The hourly limit stores the hour of day and the day of the last send. For
					// example, a reply at 14:10 blocks another at 14:50 and allows one at 15:05 or
					// at 14:xx on a later day.
					Calendar now = Calendar.getInstance();
					int hour = now.get(Calendar.HOUR_OF_DAY);
					// Combines year and day-of-year into one number that is different for each
					// day, because day-of-year is at most 366. For example, day 45 becomes
					// year*1000 + 45.
					int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
					// send at most once per hour when that option is set for the number
					if (settings.getBoolean("everyHourCall_" + incomingNumber, false)
							&& settings.getInt("sendedCall_" + incomingNumber, -1) == hour
							&& settings.getInt("sendedCallDay_" + incomingNumber, -1) == day) ok = false;
						
					// A message longer than 70 characters is skipped entirely rather than split.
					// An empty message passes this test and is sent.
					if (ok && (message.length() <= 70)) {

						com.klinker.android.send_message.Settings settingse = new com.klinker.android.send_message.Settings();
										
						// The klinker Transaction with default Settings sends the text, passing 0
						// as the thread id.
						Transaction sendda = new Transaction(context, settingse);
						Message mes = new Message();
						mes.setAddress(incomingNumber);
						mes.setText(message);
						sendda.sendNewMessage(mes, 0L);

						// Stores a copy in the SMS provider under the same conditions that allowed
						// the send; failures here are swallowed, so the send itself still counts.
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
									&& settings.getBoolean("blocksmskitkat", false)
									&& Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
								Utility.writeSentSms(context, incomingNumber, message);
							} else {
								try {
									if (RootUtil.isDeviceRooted()){
										Utility.writeSentSms(context, incomingNumber, message);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							// ignored
						}

						// Hour and day are saved after every send, even when the hourly option is
						// off, so turning the option on later still counts the last reply.
						settings.edit().putInt("sendedCall_" + incomingNumber, hour).putInt("sendedCallDay_" + incomingNumber, day).apply();
					}
				}
			}

		} catch (Exception e){
			Toast.makeText(context, e.toString() , Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Switches audio to in-call mode and then applies muteMode to the microphone; IDLE passes
	 * false after a held call so the microphone is not left muted. Exceptions from the audio
	 * service are logged, not rethrown.
	 */
	private void muteMicrophone(Context context, boolean muteMode) {
		audioManager.getMode();
	    try
	    {
	      audioManager.setMode(AudioManager.MODE_IN_CALL);
	      audioManager.setMicrophoneMute(muteMode);
	    } catch(Exception e) {

		      // Dead object occurs
		      Logger.logException("Dead object in setMicrophoneMute", e);

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logException("PhoneCallStateListener","Dead object in setMicrophoneMute", e);
	    }
	}
	/**
	 * Switches audio to in-call mode and turns the speakerphone off; speakerMode is not consulted.
	 */
	private void  disableSpeaker(Context context, boolean speakerMode) {
		audioManager.getMode();
	    try
	    {
	      audioManager.setMode(AudioManager.MODE_IN_CALL);
	      audioManager.setSpeakerphoneOn(false);
	    } catch(Exception e) {
		      // Dead object occurs
		      Logger.logException("Dead object in setSpeakerphoneMute", e);

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logException("PhoneCallStateListener","Dead object in setSpeakerphoneMute", e);
		  }
	}
	
	/**
	 * Opens the system call-log screen. FLAG_ACTIVITY_NEW_TASK is needed because the context
	 * passed in may not be an activity. Failures are logged rather than thrown.
	 */
	public static void showCallLog(Context context) {

		if (prefs.getBoolean("debugtofile", false))
			FileLog.logVerbose("PhoneCallStateListener","showCallLog");

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(CallLog.Calls.CONTENT_TYPE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        	Log.d("Couldn't show call log.", e.getMessage());
        }
	}
	
	/**
	 * Sets silent mode only when the ringer is normal or vibrate, then holds the calling thread
	 * for 3 seconds. Because it runs on the state-change callback, the rest of that callback's
	 * handling waits too.
	 */
	private void silenceRinger(Context context) {
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		try { Thread.sleep(3000); } catch (InterruptedException e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the alternative notice used when "parent_notice" is on and "child_notice" is set. Its
	 * text shows only the last three characters of the number. The number must have at least three
	 * characters, or substring throws here.
	 */
	private void showJournalNotice(Context context, String blockedNumber) { 
		if (settings.getBoolean("calljournal", true) && settings.getBoolean("journal", true)) {
			
			// When "appisup" is false, this notice is skipped once and the flag is set back to
			// true, so only the next notice after a reset is suppressed.
			if (!prefs.getBoolean("appisup", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("appisup", true);
				editor.apply();
				return;
			}
			
			String last3Digits = blockedNumber.substring((blockedNumber.length()) - 3);
			
			// The id comes from "notice_fakecall" (default 7); reusing it replaces any earlier
			// notice of this kind instead of stacking them.
			int everyNoticeId = settings.getInt("notice_fakecall", 7);
			
			NotificationCompat.Builder everyMake = new NotificationCompat.Builder(context);
		    
			everyMake.setTicker(context.getResources().getString(2131165522));
			everyMake.setContentTitle(context.getResources().getString(2131165523));
				
			String customAppName = settings.getString("custom_appname", "").toString().trim();
			String appName = "";
			// A custom name counts only when it is non-blank after trimming; otherwise the
			// app_name string is used.
			if (customAppName.equals("")) {
				appName = context.getResources().getString(R.string.app_name);
			} else {
				appName = settings.getString("custom_appname", "");
			}
			
			String messageAlert =
					context.getResources().getString(R.string.safecallpro_text1_title) 
					+ " "
					+ last3Digits
					+ " "
					+ context.getResources().getString(R.string.safecallpro_text2_title)
					+ " "
					+ appName
					+ " "
					+ context.getResources().getString(R.string.safecallpro_text3_title)
					+ "\n  ";
		
			everyMake.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(messageAlert));				
			
			everyMake.setSmallIcon(R.drawable.ic_action_notice_call_block2);
			everyMake.setAutoCancel(true);
			everyMake.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;			
			everyMake.setVisibility(Notification.VISIBILITY_PUBLIC);
			
			// go to journal
			Intent goNotificationIntent = new Intent(context, MainActivity.class);
			// Tapping the notice opens MainActivity with this action string.
			goNotificationIntent.setAction("ru.zenvotia.blockcall.Log");
			
			// TaskStackBuilder adds MainActivity's declared parent activities so that Back from
			// the opened screen follows them. FLAG_ONE_SHOT lets the pending intent fire only
			// once.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(goNotificationIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
			everyMake.setContentIntent(resultPendingIntent);				
			
			NotificationManager mNotificationManager =
				        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(everyNoticeId, everyMake.build());
		}
	}
	
	/**
	 * Gets the hidden getITelephony method of TelephonyManager by reflection, makes it accessible
	 * and calls endCall on the returned ITelephony. Any failure is caught and logged.
	 */
	private void endCallReflective(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Method m = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			// Get the internal ITelephony object and end the call
			((ITelephony) m.invoke(tm)).endCall();
		} catch (Exception e) { // Many things can go wrong with reflection. 
			e.printStackTrace();
			Logger.logError("KKL_ Error:" + e.getMessage());
		}
	}
	
	/**
	 * Reaches the "phone" service through the ServiceManager classes by reflection. It takes the
	 * first public member class of ITelephony, uses its asInterface to wrap the service binder,
	 * then invokes endCall. After this attempt, succeeded or not, it also runs endCallReflective
	 * and starts the background EndCallTask.
	 */
	public void endCall2(Context context) {
		try {
			Class<?> classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
			// Takes index 0 of ITelephony's public member classes as the class whose asInterface
			// turns the "phone" binder into a telephony object.
			Class<?> serviceManagerNativeClass = classTelephony.getClasses()[0]; // Inner class to get the binder
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager"); // Manager for all services
			Class<?> serviceManagerNativeClass2 = Class.forName("android.os.ServiceManagerNative"); // Native implementation
			Method getService = serviceManagerClass.getMethod("getService", String.class);
			Method tempInterfaceMethod = serviceManagerNativeClass2.getMethod("asInterface", IBinder.class);
			// A new local Binder with a null interface and an unmatched descriptor is passed to
			// ServiceManagerNative.asInterface, to get an object on which getService can be
			// invoked.
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);

			IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
			Method serviceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
			Object telephonyObject = serviceMethod.invoke(null, retbinder);
			Method endCall = classTelephony.getMethod("endCall");
			endCall.invoke(telephonyObject);
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logError("FATAL ERROR: could not connect to telephony subsystem");
			
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logError("PhoneCallStateListener","FATAL ERROR: could not connect to telephony subsystem");
			
			Logger.logError("Exception object: " + e);
			
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logError("PhoneCallStateListener","Exception object: " + e);
		}
		
		// Both follow-up steps run whether or not the reflective endCall above threw.
		endCallReflective(context);
		startBackgroundTask();
	}	

	/**
	 * Adds one row to the app's log provider for a blocked call, but only when both journal
	 * switches are on (each defaults to true).
	 */
	public void addCallLog(final Context context, final String incomingNumber) {
		
		Logger.logInfo("addCallLog");

		if (prefs.getBoolean("debugtofile", false))
			FileLog.logInfo("PhoneCallStateListener","addCallLog");

		if (settings.getBoolean("calljournal", true) && settings.getBoolean("journal", true)) {
			
			ContentValues values = new ContentValues();
			
			// The SIM code goes into the row's type column: "callingsim" of "0" gives "001", "1"
			// gives "002", and any other value, including the default "-1", keeps "00".
			String callingSimStr = "00";
			if (prefs.getString("callingsim", "-1").equalsIgnoreCase("0")){
				callingSimStr = "001";
			}

			if (prefs.getString("callingsim", "-1").equalsIgnoreCase("1")){
				callingSimStr = "002";
			}			
			
			String tab = callingSimStr;
			String textMessage = "null";

			Calendar cal = Calendar.getInstance();
			// The time is stored as epoch milliseconds in string form, and the text column gets
			// the literal word "null".
			String momentOfTime = Long.toString(cal.getTimeInMillis());
			
			values.put("number", incomingNumber);
			values.put("text", textMessage);
			values.put("type", tab);
			values.put("date_time", momentOfTime); 
			        
			Uri result = context.getContentResolver().insert(logUri, values);
			        
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logVerbose("PhoneCallStateListener","insert, result Uri : " + result.toString());
		}
	}

	/**
	 * Posts the standard blocked-call notice. The title depends on whether method is "silent",
	 * compared ignoring case. The id comes from "notice_call" (default 6), so repeated blocks
	 * update one notice.
	 */
	public void showCallNotification(final Context context, final String blockedNumber, String method) {

		if (settings.getBoolean("calljournal", true) && settings.getBoolean("journal", true)) {
            
			int CallNoticeId = settings.getInt("notice_call", 6);		  
			 
			NotificationCompat.Builder mBuilder = null;
			mBuilder = new NotificationCompat.Builder(context);
		
			if (method.equalsIgnoreCase("silent")){
				mBuilder.setContentTitle(context.getResources().getString(R.string.text_badge_silent));
			} else {
				mBuilder.setContentTitle(context.getResources().getString(R.string.string_rc_log));
			}
		    mBuilder.setTicker(context.getResources().getString(R.string.string_rc_log2));
		    mBuilder.setSmallIcon(R.drawable.callcontrolbadgeone);
		    mBuilder.setContentText(context.getResources().getString(R.string.text_card_log));
			mBuilder.setAutoCancel(true);
		    mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

			mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		    
			Intent goNotificationIntent = new Intent(context, MainActivity.class);
			goNotificationIntent.setAction("ru.zenvotia.blockcall.Log");

			TaskStackBuilder stackBuilder = null;
			
			stackBuilder = TaskStackBuilder.create(context);
		    
			stackBuilder.addParentStack(MainActivity.class);

			stackBuilder.addNextIntent(goNotificationIntent);

			PendingIntent resultPendingIntent =
			    stackBuilder.getPendingIntent(
			        0,
			        PendingIntent.FLAG_ONE_SHOT
			    );
			
		    mBuilder.setContentIntent(resultPendingIntent);
				  
		    NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.notify(CallNoticeId, mBuilder.build());

		}
	}

	/**
	 * Puts the call on hold. On API 21 and above it starts AcceptCallActivity as a new, cleared
	 * task kept out of recents. Below that it sends the headset-hook key in three ways and then
	 * answers by reflection.
	 */
	public void onHoldCall(final Context context) {
		
		Logger.logInfo("onholdCall");

		if (prefs.getBoolean("debugtofile", false))
			FileLog.logInfo("PhoneCallStateListener","onholdCall");
		
		if (android.os.Build.VERSION.SDK_INT >= 21){
			
				Intent activityI = new Intent(this.context, AcceptCallActivity.class);
			    activityI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			    		| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    
			    context.startActivity(activityI);
			
		} else {
			// Key code 79 is the same key as KeyEvent.KEYCODE_HEADSETHOOK, sent here through the
			// shell "input keyevent" command.
			int keyCodeHeadSetHookNumber = 79;
			try {
			      @SuppressWarnings("unused")
				  Process proc = Runtime.getRuntime().exec("input keyevent " + Integer.toString(keyCodeHeadSetHookNumber));

			      Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
			      Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

			      // Down and up are sent as ordered broadcasts that only receivers holding
			      // CALL_PRIVILEGED can get. Only IOException from exec is caught, so a failure in
			      // these broadcasts reaches the caller.
			      context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
			      context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

					if (prefs.getBoolean("debugtofile", false))
						FileLog.logInfo("PhoneCallStateListener","input keyevent " + Integer.toString(keyCodeHeadSetHookNumber));
			      
			} catch (IOException e) {
				Logger.logError("exception = " +e.getMessage());

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","exception = " +e.getMessage());
			}

		    // The reflective answer runs after the key events, whether or not they had any effect.
		    answerCall(context);
		}
		
	}

	/**
	 * Removes the newest system call-log row whose number equals forfilterNumber exactly. It waits
	 * 1 second first so the system has time to write that row. The query sorts by date descending
	 * and only the first row's _ID is deleted. A number stored in a different format does not
	 * match. Errors are logged, not thrown.
	 */
	public void deleteLastCallLog(Context context, String forfilterNumber) {

		if (prefs.getBoolean("debugtofile", false))
			FileLog.logInfo("PhoneCallStateListener","deleteLastCallLog");
			    
		try {
			  
			Thread.sleep(1000);
			  
		    final String[] selectionArgs = new String[]{forfilterNumber};
			  
			Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number = ? ", selectionArgs, android.provider.CallLog.Calls.DATE + " DESC"); 

			try {
			if(cur.moveToFirst()){ 
				int _id = cur.getInt( cur.getColumnIndex(CallLog.Calls._ID ) );

				int foo = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID +" = ? ", new String[]{String.valueOf(_id)}); 

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logDebug("PhoneCallStateListener","foo = " + foo);
			} 
			} finally {
				cur.close();
			}
		    
		} catch (Exception e) {
			
				Logger.logError("Exception, unable to remove # from call log: " + e.toString());

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","Exception, unable to remove # from call log: " + e.toString());
			}   
	}	
	
	/**
	 * Uses the same reflective path to the "phone" service as endCall2, but invokes
	 * answerRingingCall; failures are only logged.
	 */
	public void answerCall(Context context) {
		if (prefs.getBoolean("debugtofile", false))
			FileLog.logInfo("PhoneCallStateListener","answerCall1");

	       try {
			  Class<?> classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
			  Class<?> serviceManagerNativeClass = classTelephony.getClasses()[0]; // Inner class to get the binder
			  Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager"); // Manager for all services
			  Class<?> serviceManagerNativeClass2 = Class.forName("android.os.ServiceManagerNative"); // Native implementation
			  Method getService = serviceManagerClass.getMethod("getService", String.class);
			  Method tempInterfaceMethod = serviceManagerNativeClass2.getMethod("asInterface", IBinder.class);
			  Binder tmpBinder = new Binder();
			  tmpBinder.attachInterface(null, "fake");
			  Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);

			  IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
			  Method serviceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
			  Object telephonyObject = serviceMethod.invoke(null, retbinder);
			  Method answerRingingCall = classTelephony.getMethod("answerRingingCall");
			  answerRingingCall.invoke(telephonyObject);
			  
			  if (prefs.getBoolean("debugtofile", false))
				  FileLog.logDebug("PhoneCallStateListener","answerCall1 try telephonyEndCall = " + answerRingingCall.toString());

	       } catch (Exception e) { // Many things can go wrong with reflection. 
	           e.printStackTrace();

				Logger.logError("FATAL ERROR: could not connect to telephony subsystem");
				
				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","FATAL ERROR: could not connect to telephony subsystem");
				
				Logger.logError("Exception object: " + e);
				
				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","Exception object: " + e);
	       }
	} 

	/**
	 * Does the same one-row deletion as deleteLastCallLog. It returns true when the query and
	 * delete ran without an exception, even if no row matched, and false otherwise. On true, the
	 * IDLE handler schedules a second pass.
	 */
	public boolean deleteCallLogSilently(Context context, String forfilterNumber) {
		boolean returnBool;
		
		if (prefs.getBoolean("debugtofile", false))
			FileLog.logDebug("PhoneCallStateListener","deleteLastCallLogSilent");
			    
		try {
			  
			Thread.sleep(1000);
			  
		    final String[] selectionArgs = new String[]{forfilterNumber};		    
			
			Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number = ? ", selectionArgs, android.provider.CallLog.Calls.DATE + " DESC"); 
			  
			try {
				if(cur.moveToFirst()){ 
					int _id = cur.getInt( cur.getColumnIndex(CallLog.Calls._ID ) );
					
					context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID +" = ? ", new String[]{String.valueOf(_id)});
				} 
			} finally {
				cur.close();
			}
			
			returnBool = true;
			
		} catch (Exception e) {
			
				Logger.logError("Exception, unable to remove # from call log: " + e.toString());

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","Exception, unable to remove # from call log: " + e.toString());
			
				returnBool = false;
			}
		
		return returnBool;
	}	
	
	/**
	 * Does the same one-row deletion, then opens the system call log even when the deletion
	 * failed.
	 */
	public void deleteCallLogAndShow(Context context, String forfilterNumber) {
		try {
			  
			Thread.sleep(1000);
			  
		    final String[] selectionArgs = new String[]{forfilterNumber};		    
			
			Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number = ? ", selectionArgs, android.provider.CallLog.Calls.DATE + " DESC"); 
			  
			try {
				if(cur.moveToFirst()){ 
					int _id = cur.getInt( cur.getColumnIndex(CallLog.Calls._ID ) );
					
					context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID +" = ? ", new String[]{String.valueOf(_id)});
				} 
			} finally {
				cur.close();
			}
			
		} catch (Exception e) {
			
				Logger.logError("Exception, unable to remove # from call log: " + e.toString());

				if (prefs.getBoolean("debugtofile", false))
					FileLog.logError("PhoneCallStateListener","Exception, unable to remove # from call log: " + e.toString());
			   
			}
	    
			showCallLog(context);
	}
	
	///////////////////////////////////////////////
	////////////  TELEPHONY STATES /////////////////
	///////////////////////////////////////////////

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		// All three stores are reloaded on every state change, so a settings change applies to the
		// next call. This is also where the static prefs field gets its value.
		prefs = context.getSharedPreferences("MainPref", 0);

		numberStore = MultiprocessMyPref1.getDefaultSharedPreferences(context);
		editor = numberStore.edit();
		
		settings = MultiprocessPreferences.getDefaultSharedPreferences(context);

	    Calendar c = Calendar.getInstance();
	    
	    int minutes = c.get(Calendar.MINUTE);
	    int hours = c.get(Calendar.HOUR_OF_DAY);
	    
	    // Example: at 9:05, "09" and "05" make "0905", which parses to 905.
	    String dd = String.format("%1$02d", hours);
	    String mm = String.format("%1$02d", minutes);
	    
	    // current time as hhmm
	    String timeNow = dd + mm;
	    
	    currentTime = Integer.parseInt(timeNow);
		dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		switch (state) {
		// Ringing
		case TelephonyManager.CALL_STATE_RINGING: {
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logInfo("PhoneCallStateListener","RINGING");

			// Saves the ringer mode before any blocking step sets it to silent; IDLE restores from
			// this value.
			ringerModes.add(audioManager.getRingerMode());

			callActive = true;
			blockedNumber = null;
			unknownLabel = null;

			// "unblockall" takes priority over every other rule, so no call is blocked while it is
			// set.
			if (settings.getBoolean("unblockall", false)) {
				break;
			}

			if (settings.getBoolean("blockall", false)) {
				// With the schedule switch off, every call is blocked at once; with it on, calls
				// are blocked only inside the block-all day and time window.
				boolean checked = settings.getBoolean("blockall_sw", false);
				if (!checked) {
					rejectCall(incomingNumber);
					break;
				}
					
				// Bounds are hhmm strings defaulting to "0000". A non-numeric value throws
				// NumberFormatException on this callback, which is not caught.
				int startMin = Integer.parseInt(settings.getString("ba_schfrom", "0000"));
				int endMin = Integer.parseInt(settings.getString("ba_schtill", "0000"));
				
			    boolean currAllowedBlock = false;
				// Each day flag defaults to true, so a day counts unless it was explicitly turned
				// off.
				if ((dayOfWeek == 1) && (settings.getBoolean("ba_sch_day_Su", true))) currAllowedBlock = true; // Sunday
				if ((dayOfWeek == 2) && (settings.getBoolean("ba_sch_day_Mo", true))) currAllowedBlock = true; // Monday
				if ((dayOfWeek == 3) && (settings.getBoolean("ba_sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
				if ((dayOfWeek == 4) && (settings.getBoolean("ba_sch_day_We", true))) currAllowedBlock = true; // Wednesday
				if ((dayOfWeek == 5) && (settings.getBoolean("ba_sch_day_Th", true))) currAllowedBlock = true; // Thursday
				if ((dayOfWeek == 6) && (settings.getBoolean("ba_sch_day_Fr", true))) currAllowedBlock = true; // Friday
				if ((dayOfWeek == 7) && (settings.getBoolean("ba_sch_day_Sa", true))) currAllowedBlock = true; // Saturday

				if (currAllowedBlock){
					
					// When start is below end, the window lies within one day: 0800 to 1700
					// includes 1230 but not 1800. Otherwise it wraps past midnight: 2200 to 0600
					// includes 2330 and 0530 but not 1200. Equal bounds, including the default
					// 0000 and 0000, cover the whole day.
					if (startMin < endMin) {
						if ((currentTime >= startMin) && (currentTime <= endMin)) {
							currAllowedBlock = true;
						} else {
							currAllowedBlock = false;
						}
					} else {
						// range passes midnight
						if (((currentTime >= startMin) && (currentTime <= 2359)) || (currentTime <= endMin)) {
							currAllowedBlock = true;
						} else {
							currAllowedBlock = false;
						}
					}
				}						
				
				if (currAllowedBlock){
					rejectCall(incomingNumber);
				}
					
				break;
			}

			// Tab 1 blocks numbers found in the black list, tab 2 blocks numbers not found in the
			// white list, and any other tab blocks nothing while ringing.
			final int tab = prefs.getInt("tab",1); 
			 
		    switch (tab) {

		    case 1:

				// A non-null empty number is a hidden caller; a null number skips this block and
				// reaches the unknown-number handling at the end of the case.
				if (incomingNumber != null) {
					if (incomingNumber.equalsIgnoreCase("")) {
						
						// Blocking unknown callers here handles the silent, reject and
						// not_available methods; unlike rejectCall, it has no hold branch.
						if (settings.getBoolean("blockunknownnumber", false)) {
							// block unknown 
							
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
								
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(context);
							}
							  
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") 
									|| settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available") ) {
								endCall2(context);			
							}
						
							unknownLabel = context.getResources().getString(R.string.text_unknown);

							if (!settings.getBoolean("parent_notice", false)) {
								showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
							} else {
								if (settings.getBoolean("child_notice", false)) {
									showJournalNotice(context, unknownLabel);						
								}	
							}				
						}
						
						break;
					} 

					boolean commonSch = settings.getBoolean("commonsch", false);
					
					int startMin = Integer.parseInt(settings.getString("commonschFrom", "0000"));
					int endMin = Integer.parseInt(settings.getString("commonschTill", "0000"));

					// check every prefix of the incoming number
					for (int i = 0; i < (incomingNumber.length() - 1); i++) {
					
						String curNumber = incomingNumber.substring(0, incomingNumber.length() - i);
					
						// "xxx" marks white-list checking as off. With it on, a white-list entry
						// for the full number sets whiteValue to the current prefix, so the prefix
						// branch below refuses a record whose number equals it. If there is no
						// entry, whiteValue is null and excludes nothing.
						String whiteValue = "xxx";
						if (settings.getBoolean("whiteinblack", true)) {
							whiteValue = numberStore.getString("wnumber_" + incomingNumber.toLowerCase(Locale.ENGLISH), null);

							if (whiteValue != null && !whiteValue.equals("xxx")) { // if white list mode enabled and number in white list
								whiteValue = incomingNumber.substring(0, incomingNumber.length() - i);
							}
						}
				
						String storedValue = numberStore.getString("number_" + curNumber.toLowerCase(Locale.ENGLISH), null);
						
						if (storedValue != null) {
							// Black-list record fields: 0 is the stored number, 1 the block code,
							// 2 the per-number schedule switch ("false" means no schedule), and 3
							// and 4 the from and till times in hhmm. A record with fewer than five
							// fields, or non-numeric times, throws here.
							String[] records = storedValue.toString().trim().split("\\|\\|\\|");
							String chnumber = records[0].trim();
							String chcode = records[1].trim();
							String chschenableinttmp = records[2].trim();
							Integer chschedtimefromnttmp = Integer.parseInt(records[3].trim());
							Integer chschedtimetonttmp = Integer.parseInt(records[4].trim());
						    
							// At i == 0, curNumber is the whole number, so the test below always
							// passes and the key lookup alone decides the exact match.
							if (i == 0) {
								
								if (incomingNumber.equalsIgnoreCase(curNumber)) {

									// The common schedule, when on, overrides per-number
									// schedules. Per-number day flags are keyed with the matched
									// prefix appended.
									if (!commonSch) {
										if (chschenableinttmp.equalsIgnoreCase("false")) {
											blockbyNumber(chcode, incomingNumber);
										} else {
										
											boolean currAllowedBlock = false;
											
											if ((dayOfWeek == 1) && (settings.getBoolean("pers_sch_day_Su_" + curNumber, true))) currAllowedBlock = true; // Sunday
											if ((dayOfWeek == 2) && (settings.getBoolean("pers_sch_day_Mo_" + curNumber, true))) currAllowedBlock = true; // Monday
											if ((dayOfWeek == 3) && (settings.getBoolean("pers_sch_day_Tu_" + curNumber, true))) currAllowedBlock = true; // Tuesday
											if ((dayOfWeek == 4) && (settings.getBoolean("pers_sch_day_We_" + curNumber, true))) currAllowedBlock = true; // Wednesday
											if ((dayOfWeek == 5) && (settings.getBoolean("pers_sch_day_Th_" + curNumber, true))) currAllowedBlock = true; // Thursday
											if ((dayOfWeek == 6) && (settings.getBoolean("pers_sch_day_Fr_" + curNumber, true))) currAllowedBlock = true; // Friday
											if ((dayOfWeek == 7) && (settings.getBoolean("pers_sch_day_Sa_" + curNumber, true))) currAllowedBlock = true; // Saturday

											if (currAllowedBlock){
												
												if (chschedtimefromnttmp < chschedtimetonttmp) {
													if ((currentTime >= chschedtimefromnttmp) && (currentTime <= chschedtimetonttmp)) {
														currAllowedBlock = true;
													} else {
														currAllowedBlock = false;
													}
												} else {
													if (((currentTime >= chschedtimefromnttmp) && (currentTime <= 2359)) || (currentTime <= chschedtimetonttmp)) {
														currAllowedBlock = true;
													} else {
														currAllowedBlock = false;
													}
												}
											}						
																
											if (currAllowedBlock){
												blockbyNumber(chcode, incomingNumber);
											}
										}
										
									} else {
										
										boolean currAllowedBlock = false;
										if ((dayOfWeek == 1) && (settings.getBoolean("sch_day_Su", true))) currAllowedBlock = true; // Sunday
										if ((dayOfWeek == 2) && (settings.getBoolean("sch_day_Mo", true))) currAllowedBlock = true; // Monday
										if ((dayOfWeek == 3) && (settings.getBoolean("sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
										if ((dayOfWeek == 4) && (settings.getBoolean("sch_day_We", true))) currAllowedBlock = true; // Wednesday
										if ((dayOfWeek == 5) && (settings.getBoolean("sch_day_Th", true))) currAllowedBlock = true; // Thursday
										if ((dayOfWeek == 6) && (settings.getBoolean("sch_day_Fr", true))) currAllowedBlock = true; // Friday
										if ((dayOfWeek == 7) && (settings.getBoolean("sch_day_Sa", true))) currAllowedBlock = true; // Saturday

										if (currAllowedBlock){
											
											if (startMin < endMin) {
												if ((currentTime >= startMin) && (currentTime <= endMin)) {
													currAllowedBlock = true;
												} else {
													currAllowedBlock = false;
												}
											} else {
												if (((currentTime >= startMin) && (currentTime <= 2359)) || (currentTime <= endMin)) {
													currAllowedBlock = true;
												} else {
													currAllowedBlock = false;
												}
											}
										}						
															
										if (currAllowedBlock){
											blockbyNumber(chcode, incomingNumber);
										}
									}										
								}
							} else if (chnumber.equalsIgnoreCase(curNumber) && !chnumber.equalsIgnoreCase(whiteValue)) {

								if (!commonSch) {
									if (chschenableinttmp.equalsIgnoreCase("false")) {
										blockbyNumber(chcode, incomingNumber);
									} else {
									
										boolean currAllowedBlock = false;

										if ((dayOfWeek == 1) && (settings.getBoolean("pers_sch_day_Su_" + curNumber, true))) currAllowedBlock = true; // Sunday
										if ((dayOfWeek == 2) && (settings.getBoolean("pers_sch_day_Mo_" + curNumber, true))) currAllowedBlock = true; // Monday
										if ((dayOfWeek == 3) && (settings.getBoolean("pers_sch_day_Tu_" + curNumber, true))) currAllowedBlock = true; // Tuesday
										if ((dayOfWeek == 4) && (settings.getBoolean("pers_sch_day_We_" + curNumber, true))) currAllowedBlock = true; // Wednesday
										if ((dayOfWeek == 5) && (settings.getBoolean("pers_sch_day_Th_" + curNumber, true))) currAllowedBlock = true; // Thursday
										if ((dayOfWeek == 6) && (settings.getBoolean("pers_sch_day_Fr_" + curNumber, true))) currAllowedBlock = true; // Friday
										if ((dayOfWeek == 7) && (settings.getBoolean("pers_sch_day_Sa_" + curNumber, true))) currAllowedBlock = true; // Saturday

										if (currAllowedBlock){
											
											if (chschedtimefromnttmp < chschedtimetonttmp) {
												if ((currentTime >= chschedtimefromnttmp) && (currentTime <= chschedtimetonttmp)) {
													currAllowedBlock = true;
												} else {
													currAllowedBlock = false;
												}
											} else {
												if (((currentTime >= chschedtimefromnttmp) && (currentTime <= 2359)) || (currentTime <= chschedtimetonttmp)) {
													currAllowedBlock = true;
												} else {
													currAllowedBlock = false;
												}
											}
										}						
										
										if (currAllowedBlock){
											blockbyNumber(chcode, incomingNumber);
										}								
									}
									
								} else {
									boolean currAllowedBlock = false;
									if ((dayOfWeek == 1) && (settings.getBoolean("sch_day_Su", true))) currAllowedBlock = true; // Sunday
									if ((dayOfWeek == 2) && (settings.getBoolean("sch_day_Mo", true))) currAllowedBlock = true; // Monday
									if ((dayOfWeek == 3) && (settings.getBoolean("sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
									if ((dayOfWeek == 4) && (settings.getBoolean("sch_day_We", true))) currAllowedBlock = true; // Wednesday
									if ((dayOfWeek == 5) && (settings.getBoolean("sch_day_Th", true))) currAllowedBlock = true; // Thursday
									if ((dayOfWeek == 6) && (settings.getBoolean("sch_day_Fr", true))) currAllowedBlock = true; // Friday
									if ((dayOfWeek == 7) && (settings.getBoolean("sch_day_Sa", true))) currAllowedBlock = true; // Saturday

									if (currAllowedBlock){
										
										if (startMin < endMin) {
											if ((currentTime >= startMin) && (currentTime <= endMin)) {
												currAllowedBlock = true;
											} else {
												currAllowedBlock = false;
											}
										} else {
											if (((currentTime >= startMin) && (currentTime <= 2359)) || (currentTime <= endMin)) {
												currAllowedBlock = true;
											} else {
												currAllowedBlock = false;
											}
										}
									}						
														
									if (currAllowedBlock){
										blockbyNumber(chcode, incomingNumber);
									}
								}
							}
						}
					}
					
					// Works out whether the absent-number rule may act now: under the common
					// schedule it uses the common window. Otherwise it is active all day unless
					// its own schedule switch is on, in which case its own days and times apply.
					boolean currAllowedBlock;
					
					if (commonSch) {
						
						currAllowedBlock = false;
						if ((dayOfWeek == 1) && (settings.getBoolean("sch_day_Su", true))) currAllowedBlock = true; // Sunday
						if ((dayOfWeek == 2) && (settings.getBoolean("sch_day_Mo", true))) currAllowedBlock = true; // Monday
						if ((dayOfWeek == 3) && (settings.getBoolean("sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
						if ((dayOfWeek == 4) && (settings.getBoolean("sch_day_We", true))) currAllowedBlock = true; // Wednesday
						if ((dayOfWeek == 5) && (settings.getBoolean("sch_day_Th", true))) currAllowedBlock = true; // Thursday
						if ((dayOfWeek == 6) && (settings.getBoolean("sch_day_Fr", true))) currAllowedBlock = true; // Friday
						if ((dayOfWeek == 7) && (settings.getBoolean("sch_day_Sa", true))) currAllowedBlock = true; // Saturday

						if (currAllowedBlock){
							
							if (startMin < endMin) {
								if ((currentTime >= startMin) && (currentTime <= endMin)) {
									currAllowedBlock = true;
								} else {
									currAllowedBlock = false;
								}
							} else {
								if (((currentTime >= startMin) && (currentTime <= 2359)) || (currentTime <= endMin)) {
									currAllowedBlock = true;
								} else {
									currAllowedBlock = false;
								}
							}
						}						
					} else {
						
						currAllowedBlock = true;

						if (settings.getBoolean("schsw_blockabsentnumber", false)) {

							int start = Integer.parseInt(settings.getString("sch_from_blockabsentnumber", "0000"));
							int end = Integer.parseInt(settings.getString("sch_till_blockabsentnumber", "0000"));
						    
							currAllowedBlock = false;
							if ((dayOfWeek == 1) && (settings.getBoolean("abs_sch_day_Su", true))) currAllowedBlock = true; // Sunday
							if ((dayOfWeek == 2) && (settings.getBoolean("abs_sch_day_Mo", true))) currAllowedBlock = true; // Monday
							if ((dayOfWeek == 3) && (settings.getBoolean("abs_sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
							if ((dayOfWeek == 4) && (settings.getBoolean("abs_sch_day_We", true))) currAllowedBlock = true; // Wednesday
							if ((dayOfWeek == 5) && (settings.getBoolean("abs_sch_day_Th", true))) currAllowedBlock = true; // Thursday
							if ((dayOfWeek == 6) && (settings.getBoolean("abs_sch_day_Fr", true))) currAllowedBlock = true; // Friday
							if ((dayOfWeek == 7) && (settings.getBoolean("abs_sch_day_Sa", true))) currAllowedBlock = true; // Saturday

							if (currAllowedBlock){
								
								if (start < end) {
									if ((currentTime >= start) && (currentTime <= end)) {
										currAllowedBlock = true;
									} else {
										currAllowedBlock = false;
									}
								} else {
									if (((currentTime >= start) && (currentTime <= 2359)) || (currentTime <= end)) {
										currAllowedBlock = true;
									} else {
										currAllowedBlock = false;
									}
								}
							}						
						}
					}
					
					// The white-list check for the absent-number rule uses the exact full number
					// only.
					boolean boolWhiteList = false;
					if (settings.getBoolean("whiteinblack", true)
							&& numberStore.getString("wnumber_" + incomingNumber.toLowerCase(Locale.ENGLISH), null) != null) {
						// white list mode enabled and number in white list
						boolWhiteList = true;
				    }
					
				    // With an "numberC_" marker, the number is blocked only when it is also
				    // missing from the phone book. Without one, it is blocked regardless of the
				    // phone book. Both cases need it to be off the white list and inside the
				    // allowed time. This can run after a list match and block the number again.
				    if (settings.getBoolean("blockabsentnumber", false)) {
				    	Logger.logDebug("VCX incomingNumber="+incomingNumber);
				    	
				    	boolean pb = false;
				    	
						if (numberStore.getString("numberC_" + incomingNumber.toLowerCase(Locale.ENGLISH), null) != null) {
							pb = true;
						}
				    	
				    	if (pb && !Utility.isInPhoneBook(context, incomingNumber) && !boolWhiteList && currAllowedBlock) {
				    		blockbyNumber(codeBlock, incomingNumber);
				    	}					    	
						
				    	if (!pb && !boolWhiteList && currAllowedBlock) {
				    		blockbyNumber(codeBlock, incomingNumber);
				    	}
				    }
				
					break;
				}
				
				// Reached only when the number is null, which is handled the same way as a hidden
				// number.
				if (settings.getBoolean("blockunknownnumber", false)) {
					
					// block unknown 
					
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						
					if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
						silenceRinger(context);
					}
					  
					if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") 
							|| settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
						endCall2(context);
					}
				
					unknownLabel = context.getResources().getString(R.string.text_unknown);					

					if (!settings.getBoolean("parent_notice", false)) {
						showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
					} else {
						if (settings.getBoolean("child_notice", false)) {
							showJournalNotice(context, unknownLabel);						
						}	
					}	
				}
				break;

			case 2:

				if (incomingNumber != null) {
					if (incomingNumber.equalsIgnoreCase("")) {
						
						if (settings.getBoolean("blockunknownnumber", false)) {
							
							// block unknown 
								
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(context);
							}
							  
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") 
									|| settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
								endCall2(context);			
							}
							unknownLabel = context.getResources().getString(R.string.text_unknown);

							if (!settings.getBoolean("parent_notice", false)) {
								showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
							} else {
								if (settings.getBoolean("child_notice", false)) {
									showJournalNotice(context, unknownLabel);						
								}
							}						
						}
						
						break;
					} 

					boolean commonSch = settings.getBoolean("commonsch", false);
					
					int start = Integer.parseInt(settings.getString("commonschFrom", "0000"));
					int end = Integer.parseInt(settings.getString("commonschTill", "0000"));
				    
					// In white-list mode, the common schedule limits when non-listed callers are
					// blocked; without it, blocking is active all the time.
					boolean currAllowedBlock = false;
					
					if (commonSch) {
						
						if ((dayOfWeek == 1) && (settings.getBoolean("sch_day_Su", true))) currAllowedBlock = true; // Sunday
						if ((dayOfWeek == 2) && (settings.getBoolean("sch_day_Mo", true))) currAllowedBlock = true; // Monday
						if ((dayOfWeek == 3) && (settings.getBoolean("sch_day_Tu", true))) currAllowedBlock = true; // Tuesday
						if ((dayOfWeek == 4) && (settings.getBoolean("sch_day_We", true))) currAllowedBlock = true; // Wednesday
						if ((dayOfWeek == 5) && (settings.getBoolean("sch_day_Th", true))) currAllowedBlock = true; // Thursday
						if ((dayOfWeek == 6) && (settings.getBoolean("sch_day_Fr", true))) currAllowedBlock = true; // Friday
						if ((dayOfWeek == 7) && (settings.getBoolean("sch_day_Sa", true))) currAllowedBlock = true; // Saturday
						
						if (currAllowedBlock){
							
							if (start < end) {
								if ((currentTime >= start) && (currentTime <= end)) {
									currAllowedBlock = true;
								} else {
									currAllowedBlock = false;
								}
							} else {
								if (((currentTime >= start) && (currentTime <= 2359)) || (currentTime <= end)) {
									currAllowedBlock = true;
								} else {
									currAllowedBlock = false;
								}
							}
						}						
					} else {
						
						currAllowedBlock = true;
					}

					if (currAllowedBlock){

						boolean trigger = false;
						
						// codeNone satisfies blockbyNumber's code test, so any caller found in no
						// white-list prefix is blocked, subject to "blockforcalls".
						String blockCode = codeNone;

						// look for the number or one of its prefixes in the white list
						for (int i = 0; i < (incomingNumber.length() - 1); i++) {
							String curNumber = incomingNumber.substring(0, incomingNumber.length() - i);

							String storedValue = numberStore.getString("wnumber_" + curNumber.toLowerCase(Locale.ENGLISH), null);
							if (storedValue != null) { 
								String[] words = storedValue.toString().trim().split("\\|\\|\\|");
								String number = words[0].trim();
								
								if (i == 0) {
									if (incomingNumber.equalsIgnoreCase(curNumber)) {
										trigger = true;
									}
								} else {
									if (number.equalsIgnoreCase(curNumber)) {
										trigger = true;
									}
								}
							}
						}

						boolean nothingBlocked = false;
						// "nothingblocked" turns off white-list blocking while leaving the
						// unknown-number rules in force.
						if (settings.getBoolean("nothingblocked", false)) {
							nothingBlocked = true;
						}

						if (!trigger && !nothingBlocked) {
							blockbyNumber(blockCode, incomingNumber);
						}						
					}	
					
					break;
				}
				
				if (settings.getBoolean("blockunknownnumber", false)) {
					
					// block unknown 
					
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						
					if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
						silenceRinger(context);
					}
					  
					if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") 
							|| settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
						endCall2(context);
					}
				
					unknownLabel = context.getResources().getString(R.string.text_unknown);					

					if (!settings.getBoolean("parent_notice", false)) {
						showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
					} else {
						if (settings.getBoolean("child_notice", false)) {
							showJournalNotice(context, unknownLabel);						
						}	
					}	
				}
				break;

			default:
				break;
			}
			
			break;
		}

		case TelephonyManager.CALL_STATE_OFFHOOK: {

			if (prefs.getBoolean("debugtofile", false))
				FileLog.logInfo("PhoneCallStateListener","mode 1 = " + audioManager.getMode());
					
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logInfo("PhoneCallStateListener","SPEAKING");

			speaking = true;

			// After a hold, forces in-call audio mode once the line goes off-hook.
			if (onHoldFlag){
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}		
			
			break;
		}
		
		case TelephonyManager.CALL_STATE_IDLE: {
			// Exactly one of the three method branches below can match. With any other method
			// value, nothing is logged and the ringer is not restored; only the per-call reset
			// further down runs.
			if (callActive) {

 				if (prefs.getBoolean("debugtofile", false))
					FileLog.logInfo("PhoneCallStateListener","IDLE");
 				
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") 
 						  || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
					
					// Writes the app's own log row before deleting the system entry; an SMS reply
					// follows only for numbers blocked by list rules.
					if (blockedNumber != null) {
						addCallLog(context, blockedNumber);
						deleteLastCallLog(context, blockedNumber);
						
						if (numberBlocked){
							sendSms(context, blockedNumber, false);
						}
					}

					// unknownLabel is null unless an unknown caller was blocked, so comparing with
					// the localized text also handles the null case.
					if (context.getResources().getString(R.string.text_unknown).equals(unknownLabel)) {
						addCallLog(context, unknownLabel);
						deleteLastCallLog(context, unknownLabel);
					}				
					
					// restore the ringer mode saved when the call came in
					if (!ringerModes.isEmpty()) {
						// Ringer constants are 0 silent, 1 vibrate and 2 normal. A saved 0 leaves
						// the ringer silent, 1 restores vibrate and any other value restores
						// normal. An empty list, such as an IDLE with no ring, falls back to
						// normal.
						if (((int) ringerModes.get(0)) != 0) {
							if (((int) ringerModes.get(0)) == 1) {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							} else {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							}
						}
					} else {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}
				}		
				
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
					
					if (blockedNumber != null) {
						
						if (prefs.getBoolean("debugtofile", false))
							FileLog.logDebug("PhoneCallStateListener","block_numberLog in silent idle");
						
						addCallLog(context, blockedNumber);

						// After the first delete finishes without error, DeleteLogTask is posted 2
						// seconds later on a Handler bound to this callback thread's Looper.
						if (deleteCallLogSilently(context, blockedNumber)){
									
							Handler h = new Handler();
							
							h.postDelayed(new DeleteLogTask(this),2000);							
						}
						
						if (numberBlocked){
							sendSms(context, blockedNumber, false);
						}
					}

					if (context.getResources().getString(R.string.text_unknown).equals(unknownLabel)) {
						if (prefs.getBoolean("debugtofile", false))
							FileLog.logDebug("PhoneCallStateListener","block_numberLogUnknown in silent idle");
						
						addCallLog(context, unknownLabel);
						
						if (deleteCallLogSilently(context, unknownLabel)){
							
							Handler h = new Handler();
							
							// The same delayed follow-up is used for the unknown-caller entry,
							// through DeleteUnknownLogTask.
							h.postDelayed(new DeleteUnknownLogTask(this),2000);
						}
					}				
					
					if (!ringerModes.isEmpty()) {
						if (((int) ringerModes.get(0)) != 0) {
							if (((int) ringerModes.get(0)) == 1) {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							} else {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							}
						}
					} else {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}
				}

				// ON HOLD
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("onhold")) {
					
					// After a held call ends, the entries are logged and removed, the system log
					// is opened, the microphone is unmuted and the speakerphone is turned off,
					// before the ringer is restored.
					onHoldFlag = false;
					
					if (blockedNumber != null) {
						
						if (prefs.getBoolean("debugtofile", false))
							FileLog.logDebug("PhoneCallStateListener","block_numberLog in onhold idle");
						
						addCallLog(context, blockedNumber);					
						deleteCallLogAndShow(context, blockedNumber);
						
						if (numberBlocked){
							sendSms(context, blockedNumber, false);
						}
					}

					if (context.getResources().getString(R.string.text_unknown).equals(unknownLabel)) {
						
						if (prefs.getBoolean("debugtofile", false))
							FileLog.logDebug("PhoneCallStateListener","block_numberLogUnknown in onhold idle");
						
						addCallLog(context, unknownLabel);
						
						deleteCallLogAndShow(context, unknownLabel);	
					}
					
					muteMicrophone(context, false);
					disableSpeaker(context, false);
					
					if (!ringerModes.isEmpty()) {
						if (((int) ringerModes.get(0)) != 0) {
							if (((int) ringerModes.get(0)) == 1) {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							} else {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							}
						}
					} else {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}

				}				

				// Per-call flags, audio mode and saved ringer modes are reset here, so the next
				// RINGING starts fresh.
				numberBlocked = false;
				
				audioManager.setMode(AudioManager.MODE_NORMAL);
								
				ringerModes.clear();
								
				callActive = false;
				
				if (settings.getBoolean("blockabsentnumber", false)) {
					// Called with blockedNumber, which is null when nothing with digits was
					// blocked during this call.
					Utility.checkAbsentNumber(context, blockedNumber);
				}
			}
			
			if (prefs.getBoolean("debugtofile", false))
				FileLog.logInfo("PhoneCallStateListener","mode 2 = " + audioManager.getMode());

			break;
		}

		default:
			break;
		}
		
		// The base listener is notified only after all handling above has finished.
		super.onCallStateChanged(state, incomingNumber);
	}
	
	/**
	 * Blocks a call under the block-all rule. It silences the ringer, then applies the configured
	 * method, including hold, which neither blockbyNumber nor the unknown-number branches handle.
	 * It does not set numberBlocked, so no SMS reply follows.
	 */
	private void rejectCall(String incomingNumber){
		
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
			silenceRinger(context);
		}
		  
		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
			endCall2(context);
		}		

		// onHoldFlag is set after onHoldCall returns so that the later OFFHOOK report switches
		// audio to in-call mode.
		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("onhold")) {
			onHoldCall(context);
			onHoldFlag = true;
		}

		// Null and empty numbers are both treated as unknown and use the unknown label for the
		// notice. blockedNumber is left unset for them, so IDLE logs them only through
		// unknownLabel.
		if (incomingNumber != null) {
			if (incomingNumber.equalsIgnoreCase("")) {
				
				unknownLabel = context.getResources().getString(R.string.text_unknown);

				if (!settings.getBoolean("parent_notice", false)) {
					showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
				} else {
					if (settings.getBoolean("child_notice", false)) {
						showJournalNotice(context, unknownLabel);						
					}							
				}
			} else {

				blockedNumber = incomingNumber;

				if (!settings.getBoolean("parent_notice", false)) {
					showCallNotification(context, blockedNumber, settings.getString("methodblock_preference", "reject"));
				} else {
					if (settings.getBoolean("child_notice", false)) {
						showJournalNotice(context, blockedNumber);
					}
				}
			}		
			
		} else {
			unknownLabel = context.getResources().getString(R.string.text_unknown);
			
			if (!settings.getBoolean("parent_notice", false)) {
				showCallNotification(context, unknownLabel, settings.getString("methodblock_preference", "reject"));
			} else {
				if (settings.getBoolean("child_notice", false)) {
					showJournalNotice(context, unknownLabel);						
				}						
			}
		}
	}
	
	/**
	 * Blocks a number matched by list rules, but only for codes "00" and "01" and only while
	 * "blockforcalls" is on (default true); other codes pass through with no effect. There is no
	 * hold branch, so with "onhold" the ringer is silenced and the number is recorded, but the
	 * call keeps ringing.
	 */
	private void blockbyNumber(String blockCode, String incomingNumber){
				
		if (((blockCode.equalsIgnoreCase(codeNone)) || (blockCode.equalsIgnoreCase(codeBlock))) && (settings.getBoolean("blockforcalls", true))) {

			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			
			if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
				silenceRinger(context);
			}
			  
			if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
				endCall2(context);
			}
				
			blockedNumber = incomingNumber;
			
			if (!settings.getBoolean("parent_notice", false)) {
				showCallNotification(context, blockedNumber, settings.getString("methodblock_preference", "reject"));
			} else {
				if (settings.getBoolean("child_notice", false)) {
					showJournalNotice(context, blockedNumber);
				}
			}			
		
			// Marks this call for an SMS reply at IDLE; sendSms then checks the number's record
			// for whether a reply is enabled.
			numberBlocked = true;
		}
	}
}
