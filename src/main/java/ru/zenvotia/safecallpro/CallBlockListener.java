/*
 * Listens for phone-state changes and decides, on each ringing call, whether to block it. The
 * decision uses shared settings and per-number entries. A blocked call is then silenced, ended or
 * answered according to "methodblock_preference", and a notice is posted. RINGING records per-call
 * state: ringing, blockedNumber, unknownLabel, smsSent, savedRingerModes and onHoldActive. The
 * next IDLE consumes it: the call goes into the app's own log provider, the matching system
 * call-log row is deleted, an auto-reply SMS may go out, and the ringer mode is restored. The
 * preference objects are loaded at the start of onCallStateChanged, so the helpers expect that
 * callback to have run at least once.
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
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.SmsPermissionChecker;

public class CallBlockListener extends PhoneStateListener {

    /**
     * Content URI of the app's own log provider. addCallLogEntry inserts one row here for each
     * blocked call handled on IDLE.
     */
    private Uri callLogUri = Uri.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderLog/logs");

	/**
	 * Number of the call being blocked in the current ring. blockIncomingCall or blockByCode set
	 * it, each RINGING resets it to null, and IDLE reads it to log, delete and reply. IDLE leaves
	 * it set until the next ring.
	 */
	private String blockedNumber;
	/**
	 * Holds the localized "unknown" string only when a call with an empty or absent number was
	 * blocked in this ring. IDLE compares it with R.string.unknown to decide whether to log an
	 * unknown-caller entry.
	 */
	private String unknownLabel;

	/**
	 * Static so that static showCallLog can read it. It is assigned only in onCallStateChanged, so
	 * that callback must have run on some instance before showCallLog is used.
	 */
	private static SharedPreferences mainPrefs;
	/**
	 * Per-number store, always keyed with the number lowercased in Locale.ENGLISH. The prefixes
	 * used here are "number_" (block entries), "wnumber_" (white entries) and "numberC_".
	 */
	private MultiprocessMyPref1.MultiprocessSharedMyPref1 numberPrefs;
	/**
	 * Multiprocess settings store that every option in this class is read from. It is reassigned
	 * on each state change.
	 */
	MultiprocessPreferences.MultiprocessSharedPreferences settings;

	Context appContext;
	/**
	 * Calendar.DAY_OF_WEEK from the latest state change, 1 for Sunday through 7 for Saturday. This
	 * is why the schedule checks pair 1 with the "Su" keys and 7 with the "Sa" keys.
	 */
	private int dayOfWeek;
	/**
	 * The two block codes accepted by blockByCode, compared case-insensitively. Callers that block
	 * outside stored entries pass one of them so the check passes.
	 */
	private String codeNoSim = "00";
	private String codeSim1 = "01";

	private AudioManager audioManager;
	/**
	 * Ringer mode recorded at every RINGING. IDLE restores only index 0, the mode before the first
	 * ring since the last IDLE, and then clears the list. A second RINGING before IDLE appends the
	 * already-silenced mode, and index 0 keeps that value from overwriting the original.
	 */
	private ArrayList<Integer> savedRingerModes = new ArrayList<Integer>();

	int savedAudioMode; 
	/**
	 * Set by blockIncomingCall after putCallOnHold has answered the call. While it is true,
	 * OFFHOOK forces MODE_IN_CALL; IDLE in onhold mode clears it.
	 */
	boolean onHoldActive = false;
	
	/**
	 * True from RINGING until the matching IDLE. The whole IDLE branch runs only when it is set,
	 * so an IDLE without a preceding ring, such as after an outgoing call, does nothing.
	 */
	private boolean ringing = false;
	/**
	 * Only blockByCode sets this. Calls blocked through blockIncomingCall or the unknown-number
	 * branches therefore never reach sendSms on IDLE.
	 */
	private boolean smsSent = false;

	/**
	 * The context is kept for every later resource, preference and content-resolver lookup; the
	 * AudioManager is fetched once and reused.
	 */
	public CallBlockListener(Context context) {
		super();
		this.appContext = context;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		savedAudioMode = audioManager.getMode();
	}

	// Ends the call through a shell command
	private void endCallByShell() {
		// A single-thread executor runs the command off the caller's thread. Calling shutdown
		// right after execute still lets the queued task finish, after which the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			public void run() {
				Runtime runtime = Runtime.getRuntime();
    				try {
        				// exec only starts the process and its output and exit status are not
        				// read, so only a failure to start it reaches the catch.
        				runtime.exec("service call phone 5 \n");
    				} catch (Exception e) {
					AppLog.error("KKL_ Error:" + e.getMessage());
    				}
			}
		});
		executor.shutdown();
	}
	
	/**
	 * Sends the auto-reply stored in the caller's block entry. Called on IDLE when smsSent is set,
	 * and needs settings and numberPrefs loaded and a non-null number. Stored reply codes "01" and
	 * "03" send, other codes send nothing, and the per-number hourly limit can suppress repeats.
	 */
	private void sendSms(Context context, String number, boolean isWifiSmsSend) {
		AppLog.log("GGR_ sendSms ");
		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.write("PhoneCallStateListener", "sendSms");

		// Cleared first so that a skipped or failed send still leaves the flag reset for the next
		// call.
		smsSent = false;

		try {
			boolean canSend = true;
			// On API 19 and above, sending needs either this app as default SMS package with
			// "blocksmskitkat" on, or SmsPermissionChecker reporting a grant. Below 19, canSend
			// stays true.
			if (Build.VERSION.SDK_INT >= 19) {
				canSend = false;
				if (settings.getBoolean("blocksmskitkat", false)) {
					// Any exception from this check, including a null default package, counts as
					// allowed and sets canSend.
					try { if (Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
						canSend = true;
					}
					} catch (Exception e) {
						AppLog.error(e.getMessage());
						canSend = true;
					}
				}

				if (canSend == false) {
					try { if (SmsPermissionChecker.isGranted()) {
						canSend = true;
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		if (canSend) {
			String blockcode = "";
			String cmessage = "";
			String autoReplyCode = "";

			// Entry fields are separated by "|||". Index 0 is the block code, 5 the auto-reply
			// code and 6 the reply text. An entry with fewer than seven fields throws here, and
			// the outer catch reports it as a Toast.
			String entry = numberPrefs.getString("number_"+number.toLowerCase(Locale.ENGLISH), null);

			if (entry != null) {
				String[] split = entry.toString().split("\\|\\|\\|");

				blockcode = split[0].trim();
				autoReplyCode = split[5].trim();
				String autoReplyText = split[6].trim();

				// Only an entry whose code equals this marker carries a reply. Any other code
				// clears autoReplyCode, so the check below returns.
				if (blockcode.equalsIgnoreCase("()$%^&")) { 
					cmessage = autoReplyText;
				} else {
					autoReplyCode = "";
				}
			}

			// With no entry, autoReplyCode stays empty and the method returns here.
			if (!autoReplyCode.equalsIgnoreCase("01") && !autoReplyCode.equalsIgnoreCase("03")) {
				return;
			}
			
			//every hour message			
			Calendar calendar = Calendar.getInstance();
			int hour_calendar = calendar.get(Calendar.HOUR_OF_DAY);
			// One integer per calendar day. Year Y and day of year 45 give Y*1000+45; day of year
			// never exceeds 366, so two days never share a value.
			int day_calendar = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
			
			boolean everyHourAllow = false;
			// With "everyHourCall_<number>" on, at most one reply goes out per hour. For example, a
			// reply sent at 14:xx stores 14 and the day, so every later call during 14:xx that day
			// is skipped.
			if (settings.getBoolean("everyHourCall_" + number, false)) {
				if (settings.getInt("sendedCall_" + number, -1) != hour_calendar
						|| settings.getInt("sendedCallDay_" + number, -1) != day_calendar) {
					everyHourAllow = true;
				} else {
					everyHourAllow = false;
				}
			} else {
				everyHourAllow = true;
			}
			
			if (everyHourAllow == false) {
				return;
			}

			// Texts over 70 characters are not sent at all; an empty text passes this check.
			if (cmessage.length() > 70) {
				return;
			}

			final String cmessageF = cmessage;
			final String numberF = number;
			final Context contextF = context;

			// The Handler binds to the looper of the calling thread. The Transaction send fires 15 s
			// later, independently of the direct send below, so both paths run.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// Default library Settings are used for the delayed Transaction send.
					Settings sendSettings = new Settings();
					Transaction transaction = new Transaction(contextF, sendSettings);

					Message message = new Message();
					message.setAddress(numberF);
					message.setText(cmessageF);

					transaction.sendNewMessage(message, 0L);
				}
			}, 15000);
			
			try {
				// Repeats the permission rule from the start of the method, so the direct send
				// happens only under the same conditions.
				if (Build.VERSION.SDK_INT >= 19 && settings.getBoolean("blocksmskitkat", false)
						&& Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
					AppActions.sendSms(context, number, cmessage);
				} else {
					try { if (SmsPermissionChecker.isGranted()) {
						AppActions.sendSms(context, number, cmessage);
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				AppLog.error(e.getMessage());
			}
			
			// Same hour as hour_calendar, read from the same Calendar instance. The stamp is
			// written even when the direct send failed, because that failure is caught above. It
			// feeds the hourly check on the next call.
			int everyHour = calendar.get(Calendar.HOUR_OF_DAY);
			settings.edit()
			.putInt("sendedCall_"+number, everyHour)
			.putInt("sendedCallDay_"+number, day_calendar)
			.apply();
			
			
		    }

		} catch(Exception e) {
		      // Covers malformed entries and any other failure in the block. Toast needs a thread
		      // with a Looper.
		      Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * This always switches to MODE_IN_CALL and sets the microphone mute to the state argument. The
	 * saved mode is not used.
	 */
	private void muteMicrophone (Context context, boolean state) {
		int mode = audioManager.getMode();
		try {
			// MODE_IN_CALL stays set until IDLE switches the audio mode back to MODE_NORMAL.
			audioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
			audioManager.setMicrophoneMute(state);
		} catch (Exception e) {
			AppLog.logException("Dead object in setMicrophoneMute",e);
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.logError("PhoneCallStateListener", "Dead object in setMicrophoneMute",e);
		}
	}	

	/**
	 * Blocks the ringing call without consulting any list; the block-all path uses it. The ringer
	 * is silenced first, then the configured method runs, and "onhold" also sets onHoldActive. If
	 * "parent_notice" is off the blocked-call notice is shown; if it is on, the bonus notification
	 * appears only when "child_notice" is on. smsSent is not touched.
	 */
	private void blockIncomingCall(String phoneNumber) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}

		// "methodblock_preference" is re-read for each check, with "reject" as default.
		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
			silenceRinger(appContext);
		}

		// "not_available" ends the call exactly as "reject" does.
		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
			endCall2(appContext);
		}

		if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("onhold")) {
			putCallOnHold(appContext);

			onHoldActive = true;
		}

		// An empty number sets unknownLabel and leaves blockedNumber null from the RINGING reset;
		// a non-empty number sets blockedNumber. A null number stores the unknown string in
		// blockedNumber, so IDLE logs it through the blockedNumber path instead.
		if (phoneNumber != null) {
			//empty PhoneNumber
			if (phoneNumber.equalsIgnoreCase("")) {
				unknownLabel = appContext.getResources().getString(R.string.unknown);
				if (!settings.getBoolean("parent_notice", false)) {				
					showBlockedCallNotice(appContext, unknownLabel, settings.getString("methodblock_preference", "reject"));	
				} else {
					if (settings.getBoolean("child_notice", false))				
						showBonusNotification(appContext, unknownLabel);
				}

			} else {
				//block only PhoneNumber

				blockedNumber = phoneNumber;

				if (!settings.getBoolean("parent_notice", false)) {				
					showBlockedCallNotice(appContext, blockedNumber, settings.getString("methodblock_preference", "reject"));	
				} else {
					if (settings.getBoolean("child_notice", false))				
						showBonusNotification(appContext, blockedNumber);
				}

			}
		} else {
			blockedNumber = appContext.getResources().getString(R.string.unknown);
			if (!settings.getBoolean("parent_notice", false)) {				
				showBlockedCallNotice(appContext, blockedNumber, settings.getString("methodblock_preference", "reject"));	
			} else {
				if (settings.getBoolean("child_notice", false))				
					showBonusNotification(appContext, blockedNumber);
			}
		}
	}


	/**
	 * Blocks only when blockcode equals codeNoSim or codeSim1 and "blockforcalls" (default true)
	 * is on. Unlike blockIncomingCall it has no onhold branch, so with that method the call is
	 * only silenced. phoneNumber becomes blockedNumber for IDLE.
	 */
	private void blockByCode(String blockcode, String phoneNumber) {
		if (blockcode.equalsIgnoreCase(codeNoSim) || blockcode.equalsIgnoreCase(codeSim1)) {
			if (settings.getBoolean("blockforcalls",true)) {

				try {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				} catch (Exception e) {
					AppLog.error(e.getMessage());
				}
             
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
					silenceRinger(appContext);
				}

				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
					endCall2(appContext);
				}

				blockedNumber = phoneNumber;

				if (!settings.getBoolean("parent_notice", false)) {				
					showBlockedCallNotice(appContext, blockedNumber, settings.getString("methodblock_preference", "reject"));	
				} else {
					if (settings.getBoolean("child_notice", false))				
						showBonusNotification(appContext, blockedNumber);
				}
				
				// Tells IDLE to try sendSms; sendSms decides from the entry whether a reply
				// exists.
				smsSent = true;
			}
		}
	}
		
	/**
	 * Switches to MODE_IN_CALL and turns the speakerphone off. IDLE later resets the mode to
	 * MODE_NORMAL.
	 */
	private void disableSpeaker(Context context, boolean state) {
		int mode = audioManager.getMode();
		try {
			audioManager.setMode(android.media.AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(false);
		} catch (Exception e) {
			AppLog.logException("Dead object in setSpeakerphoneMute",e);
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.logError("PhoneCallStateListener", "Dead object in setSpeakerphoneMute",e);
		}
	}

    /**
     * Opens the system call-log viewer. FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity
     * context. Any failure is only logged, and mainPrefs must already be loaded.
     */
    public static void showCallLog(final Context context){

		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("PhoneCallStateListener", "showCallLog");

        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(CallLog.Calls.CONTENT_TYPE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.d("Couldn't show call log.", e.getMessage());
        }
    }

	/**
	 * Silences the ringer only if it is normal or vibrate, then blocks the calling thread for 3 s.
	 * When called from onCallStateChanged, that holds up the listener for the same time.
	 */
	private void silenceRinger(Context context){
		
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			try {
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			} catch (Exception e) {
				AppLog.error(e.getMessage());
			}
		}

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Posted instead of the blocked-call notice when "parent_notice" and "child_notice" are on,
	 * and only if both journal flags are on. While "appisup" is false, the first call only sets it
	 * to true and shows nothing; later calls show the notification.
	 */
	private void showBonusNotification(Context context, String phoneNumber) {
		
		if (settings.getBoolean("calljournal", true)) { //log calls
			if (settings.getBoolean("journal", true)) { //log notifications				

				if (!mainPrefs.getBoolean("appisup", true)) {
					SharedPreferences.Editor editor = mainPrefs.edit();
					editor.putBoolean("appisup", true);
					editor.apply();
				} else {

					// Keeps the last three characters, e.g. "123456" gives "456". A string shorter
					// than three characters throws StringIndexOutOfBoundsException.
					String shortnumber = phoneNumber.substring(phoneNumber.length() - 3);
					
					// The id comes from "notice_fakecall" (default 7). Reusing one id means each
					// new notification replaces the previous one.
					int notice_id = settings.getInt("notice_fakecall", 7);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setTicker(context.getResources().getString(R.string.congratulations));
					mBuilder.setContentTitle(context.getResources().getString(R.string.you_have_bonus));	

					// A blank custom name falls back to R.string.black_swan. Otherwise the stored
					// value is read again untrimmed.
					String appname=settings.getString("custom_appname","").toString().trim();
					if (appname.equals("")) {
						appname=context.getResources().getString(R.string.black_swan);
					} else {
						appname=settings.getString("custom_appname","");
					}

					mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.bonus_call)+" "+shortnumber+" "+context.getResources().getString(R.string.in_the_app_black_swan)+" "+appname+" "+context.getResources().getString(R.string.press_to_open)+"\n  "));

					mBuilder.setSmallIcon(R.drawable.ic_launcher_swan);
					mBuilder.setAutoCancel(true);
					mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

					mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

					// Tapping opens MainActivity with the log action and its parent stack.
					// FLAG_ONE_SHOT with request code 0 lets the PendingIntent be used once.
					Intent intentMain = new Intent(context, MainActivity.class);
					intentMain.setAction("ru.zenvotia.blockcall.Log");
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addParentStack(MainActivity.class);
					stackBuilder.addNextIntent(intentMain);
					
					PendingIntent pendingIntent =
					stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_ONE_SHOT
					);
					mBuilder.setContentIntent(pendingIntent);					

					NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyMgr.notify(notice_id, mBuilder.build());
					
				}
			}
		}
	}


	/**
	 * Looks up getITelephony on TelephonyManager's runtime class through reflection, makes it
	 * accessible and calls endCall. Any failure is logged and swallowed.
	 */
	private void endCallViaTelephony(Context context) {
		TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE); 
		try { 

			Class c = Class.forName(telephonyService.getClass().getName()); 
			Method m = c.getDeclaredMethod("getITelephony"); 
			m.setAccessible(true); 
			ITelephony telephony = (ITelephony)m.invoke(telephonyService); 
			telephony.endCall(); 

		} catch (Exception e) { 
			e.printStackTrace();
			AppLog.error("KKL_ Error:" + e.getMessage());
		} 

	}

	/**
	 * Tries three routes to end the ringing call, in order. endCall2 runs for the "reject" and
	 * "not_available" methods.
	 */
	public void endCall2 (Context context) {
		// ends the call through the hidden ITelephony interface of the phone service
		try {

			// The first public member class of ITelephony is used as the stub whose asInterface
			// wraps the phone service binder.
			Class c = Class.forName("com.android.internal.telephony.ITelephony");
			Class[] classes = c.getClasses();

			Class mStubClass = classes[0];
			Class serviceManagerClass = Class.forName("android.os.ServiceManager");
			Class serviceManagerNative = Class.forName("android.os.ServiceManagerNative");
			Method mGetService = serviceManagerClass.getMethod(
				"getService", new Class[] { String.class }
			);
			Method mServiceInterface = serviceManagerNative.getMethod(
				"asInterface", new Class[] { IBinder.class }
			);
			// A local Binder is wrapped by ServiceManagerNative.asInterface to obtain an object
			// for the reflective getService("phone") call below.
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			Object serviceManager = mServiceInterface.invoke(
				null, new Object[] { tmpBinder }
			);
			IBinder retbinder = (IBinder) mGetService.invoke(serviceManager, new Object[] { "phone" });
			Method serviceMethod = mStubClass.getMethod(
				"asInterface", new Class[] { IBinder.class }
			);

			Object telephony = serviceMethod.invoke(null, new Object[] { retbinder });

			Method telephonyCall = c.getMethod("endCall");
			telephonyCall.invoke(telephony);

		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("FATAL ERROR: could not connect to telephony subsystem");
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "FATAL ERROR: could not connect to telephony subsystem"); 
			AppLog.error("Exception object: " + e);
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "Exception object: " + e);

		}

		// Runs whether or not the reflective attempt above succeeded, so each call to endCall2
		// fires all three routes.
		endCallViaTelephony(context);

		endCallByShell();

	}


	/**
	 * Inserts one row into the app's log provider, only when "calljournal" and "journal" are both
	 * on. "text" is the literal string "null" and "date_time" is epoch milliseconds as a string.
	 */
	public void addCallLogEntry (Context context, String phoneNumber) {
		AppLog.info("addCallLog");
		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "addCallLog");

		if (settings.getBoolean("calljournal", true)) { //log calls
			if (settings.getBoolean("journal", true)) { //log notifications

				String var = "00";
				// String concatenation, not addition: "callingsim" "0" gives type "001", "1" gives
				// "002", and any other value keeps "00".
				if (mainPrefs.getString("callingsim", "-1").equalsIgnoreCase("0")) var = "00" + 1;
				if (mainPrefs.getString("callingsim", "-1").equalsIgnoreCase("1")) var = "00" + 2;


				Long tsLong = Calendar.getInstance().getTimeInMillis();
				String ts = tsLong.toString();

				ContentValues values = new ContentValues();
				values.put("number", phoneNumber);
				values.put("text", "null");
				values.put("type", var);
				values.put("date_time", ts);

				Uri resUri = context.getContentResolver().insert(callLogUri, values);

				if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("PhoneCallStateListener", "insert, result Uri : " + resUri.toString());

			}
		}
	}

    /**
     * Posts the blocked-call notice when both journal flags are on. sqlite_method chooses the
     * title: "silent" gives the silent-call title, any other value the blocked-call title.
     */
    public void showBlockedCallNotice(Context context, String phoneNumber, String sqlite_method) {		
		
		if (settings.getBoolean("calljournal", true)) { //log calls
			if (settings.getBoolean("journal", true)) { //log notifications

				// The id comes from "notice_call" (default 6), so each new notice replaces the
				// previous one.
				int notice_id = settings.getInt("notice_call", 6);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				if (sqlite_method.equalsIgnoreCase("silent")) {
					mBuilder.setContentTitle(context.getResources().getString(R.string.silent_call));
				} else {
					mBuilder.setContentTitle(context.getResources().getString(R.string.blocked_call));
				}

				mBuilder.setTicker(context.getResources().getString(R.string.call_has_been_blocked));
				mBuilder.setSmallIcon(R.drawable.ic_stat_call_blocked);
				mBuilder.setContentText(context.getResources().getString(R.string.app_name));
				mBuilder.setAutoCancel(true);
				mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

				mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

				Intent intentMainLog = new Intent(context, MainActivity.class);
				intentMainLog.setAction("ru.zenvotia.blockcall.Log");
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(MainActivity.class);
				stackBuilder.addNextIntent(intentMainLog);
				
				PendingIntent pendingIntent =
				stackBuilder.getPendingIntent(
					0,
					PendingIntent.FLAG_ONE_SHOT
				);
				mBuilder.setContentIntent(pendingIntent);					


				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifyMgr.notify(notice_id, mBuilder.build());

			}
		}
	}

	/**
	 * Answers the ringing call for the onhold method. From API 21 it starts AcceptCallActivity in
	 * a cleared new task kept out of recents. Below 21 it runs several attempts in sequence.
	 */
	public void putCallOnHold(Context context) {
		AppLog.info("onholdCall");
		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "onholdCall");

		if (Build.VERSION.SDK_INT >= 21) {

			Intent i = new Intent(appContext,AcceptCallActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
		} else {

			try {
				// Injects key event 79 through a shell input command.
				Runtime.getRuntime().exec("input keyevent " + Integer.toString(79));

				Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 79));
				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 79));
				// Down and up media-button events for key 79, delivered as ordered broadcasts only
				// to receivers holding CALL_PRIVILEGED.
				context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
				context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

				if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "input keyevent " + Integer.toString(79));
			} catch (IOException e) {
				AppLog.error("exception = " + e.getMessage());
				if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "exception = " + e.getMessage());
			}

			// Also tried, after the key-event attempts, on the pre-21 path.
			answerCall(context);
        }
	}

	/**
	 * Waits 1 s before querying, then deletes only the newest system call-log row whose number
	 * equals number exactly. Formatting differences such as a "+" prefix do not match. If nothing
	 * matches, nothing is deleted.
	 */
	public void deleteLastCallLog(Context context, String number) {
		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "deleteLastCallLog");	

		try{

			Thread.sleep(1000);

			// Newest first, so moveToFirst lands on the latest matching row.
			String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

			Cursor mCallCursor = context.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, 
				null, 
				android.provider.CallLog.Calls.NUMBER +" = ? ", 
				new String[] { number }, 
				strOrder); 
			// The cursor is closed even when an exception occurs between query and close.
			try {
			if (mCallCursor.moveToFirst() == true) {
					// get call id
					int nRowId = mCallCursor.getInt(mCallCursor
							.getColumnIndex(android.provider.CallLog.Calls._ID));
					// delete
					int deletedRows = context.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, 
							android.provider.CallLog.Calls._ID+" = ? ", new String[] { String.valueOf(nRowId) });
					// Logs how many rows the delete removed: 0 or 1, since it targets a single
					// _ID.
					if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.write("PhoneCallStateListener", "foo = " + deletedRows);
				 
			}
			} finally {
				mCallCursor.close();
			}
            
        } catch (Exception ex) {
					// Any failure, including a failed query, is logged and not rethrown, so IDLE
					// processing continues.
					AppLog.error("Exception, unable to remove # from call log: " + ex.toString());
					if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "Exception, unable to remove # from call log: " + ex.toString());

        }
	}



	/**
	 * Uses the same reflective route to the phone service as endCall2, but invokes
	 * answerRingingCall and has no fallback routes. Failures are logged and swallowed.
	 */
	public void answerCall(Context context) {

		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "answerCall1");
		
		// answers the call through the hidden ITelephony interface of the phone service
		try {

			Class c = Class.forName("com.android.internal.telephony.ITelephony");
			Class[] classes = c.getClasses();

			Class mStubClass = classes[0];
			Class serviceManagerClass = Class.forName("android.os.ServiceManager");
			Class serviceManagerNative = Class.forName("android.os.ServiceManagerNative");
			Method mGetService = serviceManagerClass.getMethod(
				"getService", new Class[] { String.class }
			);
			Method mServiceInterface = serviceManagerNative.getMethod(
				"asInterface", new Class[] { IBinder.class }
			);
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			Object serviceManager = mServiceInterface.invoke(
				null, new Object[] { tmpBinder }
			);
			IBinder retbinder = (IBinder) mGetService.invoke(serviceManager, new Object[] { "phone" });
			Method serviceMethod = mStubClass.getMethod(
				"asInterface", new Class[] { IBinder.class }
			);

			Object telephony = serviceMethod.invoke(null, new Object[] { retbinder });
			
			

			Method answerRingingCall = c.getMethod("answerRingingCall");
			Object obj = answerRingingCall.invoke(telephony);
			
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.write("PhoneCallStateListener", "answerCall1 try telephonyEndCall = "+answerRingingCall.toString()); 
			
			
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("FATAL ERROR: could not connect to telephony subsystem");
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "FATAL ERROR: could not connect to telephony subsystem"); 
			AppLog.error("Exception object: " + e);
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "Exception object: " + e);

		}
	}

	/**
	 * Deletes like deleteLastCallLog. It returns true when the query and delete finish without an
	 * exception, even if no row matched, and false otherwise. The silent IDLE path opens the call
	 * log only on true.
	 */
	public boolean deleteLastCallLogSilent(Context context, String number) {
		if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.write("PhoneCallStateListener", "deleteLastCallLogSilent");	
		try{

			Thread.sleep(1000);

			String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

			Cursor mCallCursor = context.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, 
				null, 
				android.provider.CallLog.Calls.NUMBER +" = ? ", 
				new String[] { number }, 
				strOrder); 
			try {
			if (mCallCursor.moveToFirst() == true) {
					// get call id
					int nRowId = mCallCursor.getInt(mCallCursor
							.getColumnIndex(android.provider.CallLog.Calls._ID));
					// delete
					context.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, 
							android.provider.CallLog.Calls._ID+" = ? ", new String[] { String.valueOf(nRowId) });
			}
			} finally {
				mCallCursor.close();
			}
			return true;
            
        } catch (Exception ex) {
					AppLog.error("Exception, unable to remove # from call log: " + ex.toString());
					if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "Exception, unable to remove # from call log: " + ex.toString());
					return false;
        }
	}

	/**
	 * Deletes like deleteLastCallLog, then always opens the call log, even after a failure,
	 * because showCallLog runs after the catch.
	 */
	public void deleteLastCallLogAndShow(Context context,String number) {
        
        try{

			Thread.sleep(1000);

			String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

			Cursor mCallCursor = context.getContentResolver().query(
			android.provider.CallLog.Calls.CONTENT_URI, 
			null, 
			android.provider.CallLog.Calls.NUMBER +" = ? ", 
			new String[] { number }, 
			strOrder); 
			try {
			if (mCallCursor.moveToFirst() == true) {
				// get call id
				int nRowId = mCallCursor.getInt(mCallCursor
						.getColumnIndex(android.provider.CallLog.Calls._ID));
				// delete
				context.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, 
						android.provider.CallLog.Calls._ID+" = ? ", new String[] { String.valueOf(nRowId) });
						
			  
			}
			} finally {
				mCallCursor.close();
			}
            
        } catch (Exception ex) {
					AppLog.error("Exception, unable to remove # from call log: " + ex.toString());
					if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeError("PhoneCallStateListener", "Exception, unable to remove # from call log: " + ex.toString());
        }
            showCallLog(context);	
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		// All three stores are reloaded on every callback, and the helper methods depend on these
		// assignments.
		mainPrefs = appContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		numberPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(appContext);
		settings = MultiprocessPreferences.getDefaultSharedPreferences(appContext);

		Calendar calendar = Calendar.getInstance();

		int minute = calendar.get(Calendar.MINUTE);

		// The current time becomes an HHMM integer, e.g. 09:05 gives "0905" and then 905. Schedule
		// strings such as "0900" are parsed the same way, so the comparisons are numeric.
		String HH = String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY));
		String MM = String.format("%1$02d", minute);
		String hhmm = HH+MM; 
		final int currentTime = Integer.parseInt(hhmm);

		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		switch(state)
		{

		case TelephonyManager.CALL_STATE_IDLE:
			if (ringing) {
			
				if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "IDLE");

				// Reject or not_available: the call goes into the app's log, then the newest
				// system call-log row for that number is deleted, and a reply follows if smsSent
				// is set.
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {

					if (blockedNumber != null) {
						addCallLogEntry(appContext, blockedNumber);
						deleteLastCallLog(appContext, blockedNumber);

						if (smsSent==true) {
							sendSms(appContext, blockedNumber, false);
						}
					}
					// unknownLabel is null unless an empty or absent number was blocked in this
					// ring, and then equals returns false.
					if (appContext.getResources().getString(R.string.unknown).equals(unknownLabel)) {
						addCallLogEntry(appContext, unknownLabel);
						deleteLastCallLog(appContext, unknownLabel);					
					}

					//restore ringer mode
					if (!savedRingerModes.isEmpty()) {
						// Unboxes the recorded mode. An originally silent ringer is left silent;
						// vibrate and normal are put back. With no recorded mode the ringer is set
						// to normal.
						if (savedRingerModes.get(0) != AudioManager.RINGER_MODE_SILENT) {
							if (savedRingerModes.get(0) == AudioManager.RINGER_MODE_VIBRATE) {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							} else {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							}
						} 
					} else {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
					}
				}//end method reject
				
				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {

					if (blockedNumber != null) {
						if (mainPrefs.getBoolean("debugtofile", false)) {
							DebugFileLog.write("PhoneCallStateListener", "block_numberLog in silent idle");
						}
						addCallLogEntry(appContext, blockedNumber);
						// On success the system call log opens after 2 s, through a Handler on
						// this thread's Looper.
						if (deleteLastCallLogSilent(appContext, blockedNumber)) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									showCallLog(appContext);
								}
							}, 2000);
						}
						if (smsSent==true) {
							sendSms(appContext, blockedNumber, false);
						}
					}
					if (appContext.getResources().getString(R.string.unknown).equals(unknownLabel)) {
						if (mainPrefs.getBoolean("debugtofile", false)) {
							DebugFileLog.write("PhoneCallStateListener", "block_numberLogUnknown in silent idle");
						}
						addCallLogEntry(appContext, unknownLabel);
						if (deleteLastCallLogSilent(appContext, unknownLabel)) {
							
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									showCallLog(appContext);
								}
							}, 2000);
							
						}
					}


					//restore ringer mode
					if (!savedRingerModes.isEmpty()) {
						if (savedRingerModes.get(0) != AudioManager.RINGER_MODE_SILENT) {
							if (savedRingerModes.get(0) == AudioManager.RINGER_MODE_VIBRATE) {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							} else {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							}
						} 
					} else {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
					}
				}//end method silent

				if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("onhold")) {
				
					// Cleared first so that OFFHOOK stops forcing MODE_IN_CALL after this call.
					onHoldActive = false;

					if (blockedNumber != null) {
						if (mainPrefs.getBoolean("debugtofile", false)) {
							DebugFileLog.write("PhoneCallStateListener", "block_numberLog in onhold idle");
						}
						addCallLogEntry(appContext, blockedNumber);
						// Deletes the system row and always opens the call log, see
						// deleteLastCallLogAndShow.
						deleteLastCallLogAndShow(appContext, blockedNumber);
						if (smsSent==true) {
							sendSms(appContext, blockedNumber, false);
						}
					}

					if (unknownLabel != null) {

						if (unknownLabel.equalsIgnoreCase(appContext.getResources().getString(R.string.unknown))) {
							if (mainPrefs.getBoolean("debugtofile", false)) {
								DebugFileLog.write("PhoneCallStateListener", "block_numberLogUnknown in onhold idle");
							}
							addCallLogEntry(appContext, unknownLabel);
							deleteLastCallLogAndShow(appContext, unknownLabel);
						}
					}

					// With the false argument, this unmutes the microphone; see
					// muteMicrophone.
					muteMicrophone(appContext, false);
					// Turns the speakerphone off and leaves the mode at MODE_IN_CALL until the
					// reset below.
					disableSpeaker(appContext, false);		
					//restore ringer mode
					if (!savedRingerModes.isEmpty()) {
						if (savedRingerModes.get(0) != AudioManager.RINGER_MODE_SILENT) {
							if (savedRingerModes.get(0) == AudioManager.RINGER_MODE_VIBRATE) {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							} else {
								try {
									audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								} catch (Exception e) {
									AppLog.error(e.getMessage());
								}
							}
						} 
					} else {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
					}
				}

				// Runs after any method, whether or not a call was blocked, and ends every
				// per-call effect. MODE_NORMAL undoes the MODE_IN_CALL set by the mute and speaker
				// helpers.
				smsSent = false;
				audioManager.setMode(AudioManager.MODE_NORMAL);
				savedRingerModes.clear();
				ringing = false;
				
				if (settings.getBoolean("blockabsentnumber", false)) {
					// Passes blockedNumber, which is null when nothing was blocked in this ring.
					AppActions.blockAbsent(appContext, blockedNumber);
				}
			}
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "mode 2 = " + audioManager.getMode());
			
		break;
			
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "mode 1 = " + audioManager.getMode());
			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "SPEAKING");
			
			// Keeps MODE_IN_CALL while a call answered by putCallOnHold is active.
			if (onHoldActive) audioManager.setMode(AudioManager.MODE_IN_CALL);

			break;

		case TelephonyManager.CALL_STATE_RINGING:

			if (mainPrefs.getBoolean("debugtofile", false)) DebugFileLog.writeTrace("PhoneCallStateListener", "RINGING");

			// Recorded before any rule can silence the ringer, so IDLE can restore it.
			savedRingerModes.add(audioManager.getRingerMode());
			ringing = true;

			// Cleared so that a number blocked in an earlier ring is not logged or replied to
			// again.
			blockedNumber = null;
			unknownLabel = null;
			
			
			
			// Overrides every rule. The ringer mode was still recorded, so IDLE still restores it.
			if (settings.getBoolean("unblockall", false)) break;
			
			
			if (settings.getBoolean("blockall", false)) {

				// Without the schedule switch, every ringing call is blocked.
				if (!settings.getBoolean("blockall_sw", false)) {
					blockIncomingCall(incomingNumber);
					break;
				}

				// Both bounds are HHMM strings, and "0000" is the default for each.
				int startSch = Integer.parseInt(settings.getString("ba_schfrom", "0000"));
				int endSch = Integer.parseInt(settings.getString("ba_schtill", "0000"));

				int flag_sched = 0;

				if (dayOfWeek == 1 && settings.getBoolean("ba_sch_day_Su", true)
				|| dayOfWeek == 2 && settings.getBoolean("ba_sch_day_Mo", true)
					|| dayOfWeek == 3 && settings.getBoolean("ba_sch_day_Tu", true)
					|| dayOfWeek == 4 && settings.getBoolean("ba_sch_day_We", true)
					|| dayOfWeek == 5 && settings.getBoolean("ba_sch_day_Th", true)
					|| dayOfWeek == 6 && settings.getBoolean("ba_sch_day_Fr", true)
					|| dayOfWeek == 7 && settings.getBoolean("ba_sch_day_Sa", true)) {

					// With start below end the window is inclusive, e.g. 0900 to 1700 covers 905.
					// Otherwise it wraps midnight, e.g. 2200 to 0600 covers 2300 and 30. Equal
					// bounds such as the 0000 defaults take the wrapping branch and match every
					// minute of the day.
					if (startSch < endSch) 
					{
						if (currentTime >= startSch && currentTime <= endSch) flag_sched=1;
					} else {
						if (currentTime >= startSch && currentTime <= 2359) flag_sched=1;
						if (currentTime <= endSch) flag_sched=1;
					}
				}

				if (flag_sched == 1) {
					blockIncomingCall(incomingNumber);
				}
				//endBlockAll

				break;
			}
			
			// "tab" selects the mode. 1 blocks by stored block entries and the absent-number rule,
			// 2 blocks every number not on the white list, and any other value blocks nothing.
			switch (mainPrefs.getInt("tab", 1)) {
			
			case 1:
			
				if (incomingNumber != null) {

					//empty PhoneNumber
					if (incomingNumber.equalsIgnoreCase("")) {

						// Tab 1 and an empty number: blocked only with "blockunknownnumber". The
						// steps match blockIncomingCall but have no onhold branch and never set
						// smsSent.
						if (settings.getBoolean("blockunknownnumber",false)) {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
             
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(appContext);
							}

							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
								endCall2(appContext);
							}

							unknownLabel = appContext.getResources().getString(R.string.unknown);
							
							if (!settings.getBoolean("parent_notice", false)) {				
								showBlockedCallNotice(appContext, unknownLabel, settings.getString("methodblock_preference", "reject"));	
							} else {
								if (settings.getBoolean("child_notice", false))				
									showBonusNotification(appContext, unknownLabel);
							}
						}
						
					} else {

                        // These common-schedule settings are read once and shared by the prefix
                        // loop and the absent-number check.
                        boolean commonsch = settings.getBoolean("commonsch", false);						
                        int startSch = Integer.parseInt(settings.getString("commonschFrom", "0000"));
                        int endSch = Integer.parseInt(settings.getString("commonschTill", "0000"));

						// Tries the number and then shorter prefixes, dropping i trailing
						// characters each time. "12345" tries "12345", "1234", "123" and "12",
						// never a single character. A one-character number skips the loop.
						for (int i = 0; i < incomingNumber.length()-1; i++) {

							// "xxx" means no exemption. With "whiteinblack" on and a white entry
							// for the full number other than "xxx", this becomes the current
							// prefix, so the prefix-entry branch below skips that entry. Without a
							// white entry it is null and exempts nothing.
							String searchNumberUnlock = "xxx";
							if (settings.getBoolean("whiteinblack", true)) {

								String prefs_check = numberPrefs.getString("wnumber_"+incomingNumber.toLowerCase(Locale.ENGLISH), null);
								searchNumberUnlock = prefs_check;

								if (prefs_check != null) {								
									if (!prefs_check.equals("xxx")) {
										searchNumberUnlock = (incomingNumber.substring(0,incomingNumber.length()-i));
									}
								}

							}

							String numberPrefix = (incomingNumber.substring(0,incomingNumber.length()-i));

							// Fields split by "|||": 0 block code, 1 the code passed to
							// blockByCode, 2 whether a personal schedule applies, 3 and 4 the HHMM
							// bounds.
							String entry = numberPrefs.getString("number_"+numberPrefix.toLowerCase(Locale.ENGLISH), null);

							if (entry != null) {

								String[] split = entry.trim().split("\\|\\|\\|");

								String blockcode = split[0].trim();
								String compareNumber = split[1].trim();
								String allowed = split[2].trim();
								// Non-numeric bounds throw NumberFormatException here.
								Integer fromSch = Integer.parseInt(split[3].trim());
								Integer tillSch = Integer.parseInt(split[4].trim());
								int flag_sched = 0;

								// At i == 0 the prefix is the whole number, so the equality check
								// below always holds.
								if (i==0) {

								//for this blocked
								if (incomingNumber.equalsIgnoreCase(numberPrefix)) {								
									if (commonsch == false) {
										// "false" blocks with no schedule. Any other value checks
										// the "pers_sch_day_" keys for this prefix and the entry's
										// own bounds.
										if (allowed.equalsIgnoreCase("false")) {
											blockByCode(compareNumber,incomingNumber);
										} else {
											
												if (dayOfWeek == 1 && settings.getBoolean("pers_sch_day_Su_"+numberPrefix, true) ||
												dayOfWeek == 2 && settings.getBoolean("pers_sch_day_Mo_"+numberPrefix, true) ||
													dayOfWeek == 3 && settings.getBoolean("pers_sch_day_Tu_"+numberPrefix, true)|| 
													dayOfWeek == 4 && settings.getBoolean("pers_sch_day_We_"+numberPrefix, true)|| 
													dayOfWeek == 5 && settings.getBoolean("pers_sch_day_Th_"+numberPrefix, true)|| 
													dayOfWeek == 6 && settings.getBoolean("pers_sch_day_Fr_"+numberPrefix, true)|| 
													dayOfWeek==7 && settings.getBoolean("pers_sch_day_Sa_"+numberPrefix, true)) {
												
												if (fromSch < tillSch) {
													if (currentTime >= fromSch && currentTime <= tillSch) flag_sched=1;
												} else {
													if (currentTime >= fromSch && currentTime <= 2359) flag_sched=1;
													if (currentTime <= tillSch) flag_sched=1;
												}
												
												}
											if (flag_sched == 1) {
												blockByCode(compareNumber,incomingNumber);
											}
										}										
									} else {
										//using common schedule
										if (dayOfWeek == 1 && settings.getBoolean("sch_day_Su", true) ||
											dayOfWeek == 2 && settings.getBoolean("sch_day_Mo", true) ||
											dayOfWeek == 3 && settings.getBoolean("sch_day_Tu", true)|| 
											dayOfWeek == 4 && settings.getBoolean("sch_day_We", true)|| 
											dayOfWeek == 5 && settings.getBoolean("sch_day_Th", true)|| 
											dayOfWeek == 6 && settings.getBoolean("sch_day_Fr", true)|| 
											dayOfWeek==7 && settings.getBoolean("sch_day_Sa", true)) {
										
											// Same window rule as above, applied to the common
											// bounds.
											if (startSch < endSch) 
											{
												if (currentTime >= startSch && currentTime <= endSch) flag_sched=1;
											} else {
												if (currentTime >= startSch && currentTime <= 2359) flag_sched=1;
												if (currentTime <= endSch) flag_sched=1;
											}
										}
										
										if (flag_sched == 1) {
											blockByCode(compareNumber,incomingNumber);
										}										
									}
								}
								} 
								else 
								{
									//other number
									if (blockcode.equalsIgnoreCase(numberPrefix)) {
									if (!blockcode.equalsIgnoreCase(searchNumberUnlock)) {
									if (commonsch == false) {
										if (allowed.equalsIgnoreCase("false")) {
											blockByCode(compareNumber,incomingNumber);
										} else {
											
												if (dayOfWeek == 1 && settings.getBoolean("pers_sch_day_Su_"+numberPrefix, true) ||
												dayOfWeek == 2 && settings.getBoolean("pers_sch_day_Mo_"+numberPrefix, true) ||
													dayOfWeek == 3 && settings.getBoolean("pers_sch_day_Tu_"+numberPrefix, true)|| 
													dayOfWeek == 4 && settings.getBoolean("pers_sch_day_We_"+numberPrefix, true)|| 
													dayOfWeek == 5 && settings.getBoolean("pers_sch_day_Th_"+numberPrefix, true)|| 
													dayOfWeek == 6 && settings.getBoolean("pers_sch_day_Fr_"+numberPrefix, true)|| 
													dayOfWeek==7 && settings.getBoolean("pers_sch_day_Sa_"+numberPrefix, true)) {
												
												if (fromSch < tillSch) {
													if (currentTime >= fromSch && currentTime <= tillSch) flag_sched=1;
												} else {
													if (currentTime >= fromSch && currentTime <= 2359) flag_sched=1;
													if (currentTime <= tillSch) flag_sched=1;
												}
												
												}
											if (flag_sched == 1) {
												blockByCode(compareNumber,incomingNumber);
											}
										}
										
									} else {
										//using common schedule
										if (dayOfWeek == 1 && settings.getBoolean("sch_day_Su", true) ||
											dayOfWeek == 2 && settings.getBoolean("sch_day_Mo", true) ||
											dayOfWeek == 3 && settings.getBoolean("sch_day_Tu", true)|| 
											dayOfWeek == 4 && settings.getBoolean("sch_day_We", true)|| 
											dayOfWeek == 5 && settings.getBoolean("sch_day_Th", true)|| 
											dayOfWeek == 6 && settings.getBoolean("sch_day_Fr", true)|| 
											dayOfWeek==7 && settings.getBoolean("sch_day_Sa", true)) {
										
											if (startSch < endSch) 
											{
												if (currentTime >= startSch && currentTime <= endSch) flag_sched=1;
											} else {
												if (currentTime >= startSch && currentTime <= 2359) flag_sched=1;
												if (currentTime <= endSch) flag_sched=1;
											}
										}										
										
										if (flag_sched == 1) {
											blockByCode(compareNumber,incomingNumber);
										}										
									}
									//end else
									}
									//end unlock
								}
								}

								
							}
						}
						
						// Schedule for the absent-number rule. With the common schedule on, the
						// common window decides. Otherwise every minute matches, unless
						// "schsw_blockabsentnumber" sets a separate window.
						int flag_sched_general = 0;
						if (commonsch == true) {								
							if (dayOfWeek == 1 && settings.getBoolean("sch_day_Su", true) ||
								dayOfWeek == 2 && settings.getBoolean("sch_day_Mo", true) ||
								dayOfWeek == 3 && settings.getBoolean("sch_day_Tu", true)|| 
								dayOfWeek == 4 && settings.getBoolean("sch_day_We", true)|| 
								dayOfWeek == 5 && settings.getBoolean("sch_day_Th", true)|| 
								dayOfWeek == 6 && settings.getBoolean("sch_day_Fr", true)|| 
								dayOfWeek==7 && settings.getBoolean("sch_day_Sa", true)) {
                        		
							if (startSch < endSch) 
							{
								if (currentTime >= startSch && currentTime <= endSch) flag_sched_general=1;
							} else {
								if (currentTime >= startSch && currentTime <= 2359) flag_sched_general=1;
								if (currentTime <= endSch) flag_sched_general=1;
							} 
							
							}
						} else {
							
							flag_sched_general=1;						
							
							if (settings.getBoolean("schsw_blockabsentnumber", false)) {
							
							int startAbsSch = Integer.parseInt(settings.getString("sch_from_blockabsentnumber", "0000"));
							int endAbsSch = Integer.parseInt(settings.getString("sch_till_blockabsentnumber", "0000"));
							
							flag_sched_general=0;
							
							if (dayOfWeek == 1 && settings.getBoolean("abs_sch_day_Su", true) ||
								dayOfWeek == 2 && settings.getBoolean("abs_sch_day_Mo", true) ||
								dayOfWeek == 3 && settings.getBoolean("abs_sch_day_Tu", true)|| 
								dayOfWeek == 4 && settings.getBoolean("abs_sch_day_We", true)|| 
								dayOfWeek == 5 && settings.getBoolean("abs_sch_day_Th", true)|| 
								dayOfWeek == 6 && settings.getBoolean("abs_sch_day_Fr", true)|| 
								dayOfWeek==7 && settings.getBoolean("abs_sch_day_Sa", true)) {
                        		
								// Same window rule as above, applied to the absent-number bounds.
								if (startAbsSch < endAbsSch) 
								{
									if (currentTime >= startAbsSch && currentTime <= endAbsSch) flag_sched_general=1;
								} else {
									if (currentTime >= startAbsSch && currentTime <= 2359) flag_sched_general=1;
									if (currentTime <= endAbsSch) flag_sched_general=1;
								}
							}
							
							}
						}
						
						//Absent Number
						boolean isWhiteNumber = false;

						// Only an exact white entry for the full number counts here; prefixes are
						// not tried.
						if (settings.getBoolean("whiteinblack", true)) {
							String prefs_white = numberPrefs.getString("wnumber_"+incomingNumber.toLowerCase(Locale.ENGLISH), null);
							if (prefs_white != null) {								
								isWhiteNumber = true;
							}
						}
						
						// With "blockabsentnumber" on, a "numberC_" entry limits blocking to
						// numbers AppActions.isKnownNumber does not recognise. Without that entry
						// any number is blocked. Both cases also need the number off the white
						// list and inside the window, and codeSim1 is passed so blockByCode's code
						// check passes.
						if (settings.getBoolean("blockabsentnumber", false)) {

							boolean isAbs = false;
						
							AppLog.debug("VCX incomingNumber="+ incomingNumber);							

							if (numberPrefs.getString("numberC_"+incomingNumber.toLowerCase(Locale.ENGLISH), null) != null) {

								isAbs=true;
							}

							if (isAbs==true) {
								//check known number
								if (!AppActions.isKnownNumber(appContext, incomingNumber))
								{
									//if not white number
									if (isWhiteNumber==false)
									{
										if (flag_sched_general==1)
										{
											blockByCode(codeSim1, incomingNumber);
										}
									}
								}
							}

							if (isAbs==false) {

								if (isWhiteNumber==false)
								{
									if (flag_sched_general==1)
									{
										blockByCode(codeSim1, incomingNumber);
									}
								}
							}
						}
						//end Absent Number
						
					}
				} else {

							// A null number is handled exactly like an empty one.
							if (settings.getBoolean("blockunknownnumber",false)) {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
             
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(appContext);
							}

							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
								endCall2(appContext);
							}

							unknownLabel = appContext.getResources().getString(R.string.unknown);
							
							if (!settings.getBoolean("parent_notice", false)) {				
								showBlockedCallNotice(appContext, unknownLabel, settings.getString("methodblock_preference", "reject"));	
							} else {
								if (settings.getBoolean("child_notice", false))				
									showBonusNotification(appContext, unknownLabel);
							}
						}
					

				}
			break;
			
			
			case 2:
			
				if (incomingNumber != null) {

					//empty PhoneNumber
					if (incomingNumber.equalsIgnoreCase("")) {

						// Tab 2 and an empty number: same handling as the empty-number branch of
						// tab 1.
						if (settings.getBoolean("blockunknownnumber",false)) {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
             
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(appContext);
							}

							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
								endCall2(appContext);
							}

							unknownLabel = appContext.getResources().getString(R.string.unknown);
							
							if (!settings.getBoolean("parent_notice", false)) {				
								showBlockedCallNotice(appContext, unknownLabel, settings.getString("methodblock_preference", "reject"));	
							} else {
								if (settings.getBoolean("child_notice", false))				
									showBonusNotification(appContext, unknownLabel);
							}
						}
						
					} else {

                        boolean commonsch = settings.getBoolean("commonsch", false);						
                        int startSch = Integer.parseInt(settings.getString("commonschFrom", "0000"));
                        int endSch = Integer.parseInt(settings.getString("commonschTill", "0000"));
						
                        int flag_sched_general = 0;
						
						// With the common schedule on, the white list is enforced only inside its
						// window. With it off, it is always enforced.
						boolean checkWhite = true;
						
						if (commonsch == true) {	

							checkWhite = false;

							if (dayOfWeek == 1 && settings.getBoolean("sch_day_Su", true) ||
								dayOfWeek == 2 && settings.getBoolean("sch_day_Mo", true) ||
								dayOfWeek == 3 && settings.getBoolean("sch_day_Tu", true)|| 
								dayOfWeek == 4 && settings.getBoolean("sch_day_We", true)|| 
								dayOfWeek == 5 && settings.getBoolean("sch_day_Th", true)|| 
								dayOfWeek == 6 && settings.getBoolean("sch_day_Fr", true)|| 
								dayOfWeek==7 && settings.getBoolean("sch_day_Sa", true)) {
                        		
							if (startSch < endSch) 
							{
								if (currentTime >= startSch && currentTime <= endSch) flag_sched_general=1;
							} else {
								if (currentTime >= startSch && currentTime <= 2359) flag_sched_general=1;
								if (currentTime <= endSch) flag_sched_general=1;
							} 
							} 
							if (flag_sched_general==1) {
								checkWhite = true;
							}
						}
						
						if (checkWhite) {

							boolean isWhite = false;
							// codeNoSim is passed so blockByCode's code check passes for a
							// non-white number.
							String blockcode = codeNoSim;
						
							// Same prefix walk as tab 1, on "wnumber_" keys. An exact entry
							// whitelists the number, while a shorter prefix counts only when its
							// entry's field 0 equals that prefix.
							for (int i = 0; i < incomingNumber.length()-1; i++) {
								String numberPrefix = (incomingNumber.substring(0,incomingNumber.length()-i));
    
								String entry = numberPrefs.getString("wnumber_"+numberPrefix.toLowerCase(Locale.ENGLISH), null);

								if (entry != null) {

									String[] split = entry.trim().split("\\|\\|\\|");

									String compareNumber = split[0].trim();

									if (i==0) {
										//for this white
										if (incomingNumber.equalsIgnoreCase(numberPrefix)) {

											isWhite = true;
										} 
									} else {
										//for other white
										if (compareNumber.equalsIgnoreCase(numberPrefix)) {

											isWhite = true;
										} 
									}
								}
							}

							// With "nothingblocked" on, no call is blocked in this mode.
							boolean nothingBlocked = settings.getBoolean("nothingblocked", false);
							if(nothingBlocked) isWhite=true;
						
							//block every number that is not in the white list
							if (!isWhite) {
								blockByCode(blockcode, incomingNumber);
							}
						}
						//end white list
					}
				} else {

					if (settings.getBoolean("blockunknownnumber",false)) {
							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							} catch (Exception e) {
								AppLog.error(e.getMessage());
							}
             
							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("silent")) {
								silenceRinger(appContext);
							}

							if (settings.getString("methodblock_preference", "reject").equalsIgnoreCase("reject") || settings.getString("methodblock_preference", "reject").equalsIgnoreCase("not_available")) {
								endCall2(appContext);
							}

							unknownLabel = appContext.getResources().getString(R.string.unknown);
							
							if (!settings.getBoolean("parent_notice", false)) {				
								showBlockedCallNotice(appContext, unknownLabel, settings.getString("methodblock_preference", "reject"));	
							} else {
								if (settings.getBoolean("child_notice", false))				
									showBonusNotification(appContext, unknownLabel);
							}
						}

				}
			break;

			default:
			break;
			}
		}
		// Forwards the event to PhoneStateListener after this handling.
		super.onCallStateChanged(state, incomingNumber);
	}

}
