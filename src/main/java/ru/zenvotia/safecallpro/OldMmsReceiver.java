/*
 * Decides whether to suppress each incoming MMS push by parsing its PDU for the sender and
 * checking that sender against preference-backed black and white lists and time schedules.
 * onReceive fills the preference and editor fields, stores the receiving SIM, computes currentTime
 * and dayOfWeek, then picks a mode. unblockall blocks nothing, blockall blocks every sender, and
 * otherwise the saved tab selects blacklist (1) or whitelist (2) matching. Blocking runs through
 * blockOldMMS or blockOldMMSEx, which abort the broadcast, add a row through addToLog and post a
 * notification. The helpers read fields that only onReceive sets, so they must run after it.
 */
package ru.zenvotia.safecallpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.PduParser;

import java.util.Calendar;
import java.util.Locale;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class OldMmsReceiver extends BroadcastReceiver {

	AudioManager mAudioManager;
	SharedPreferences mainPrefs;
	MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
	MultiprocessMyPref1.Editor myPrefs_editor;
	SharedPreferences.Editor mainPrefs_editor;
	MultiprocessPreferences.MultiprocessSharedPreferences prefs;
	/**
	 * Text shown for the blocked sender; reset to null for each message and filled by the block
	 * methods before they build a notification.
	 */
	String notice_text;

	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Current local time as an HHMM integer, e.g. 09:05 becomes 905, compared against the HHMM
	 * schedule strings stored in preferences.
	 */
	int currentTime;
	/**
	 * Calendar day number, 1 for Sunday through 7 for Saturday, matched to the *_day_* preference
	 * keys.
	 */
	int dayOfWeek;
	
	/**
	 * blockOldMMSEx blocks only when the code stored with a blacklist entry equals one of these
	 * two values, ignoring case.
	 */
	String SERVICE_CODE_A = "00";
	String SERVICE_CODE_B = "02";
	private final String TAG = getClass().getSimpleName().toString();
	Uri uriSMSURI = Uri.parse("content://sms/inbox");
	boolean isFirst = true;

    private void addToLog(Context context, String from, String text) {
		// Nothing is logged when either journal switch is off; both default to on.
		if (!prefs.getBoolean("smsjournal", true) || !prefs.getBoolean("journal", true)) return;

        Logger.logInfo("Add SMS log");
        // Row type encodes the SIM: "221" for SIM 0, "222" for SIM 1, otherwise "22". The value
        // comes from the smssim entry that onReceive saved for this message.
        String simID = "22";
        if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("0")) {
            simID = "221";
        }
        if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("1")) {
            simID = "222";
        }
        // Timestamp is stored as a string of epoch milliseconds.
        String ll_currentDateTimeString = Long.toString(Calendar.getInstance().getTimeInMillis());
        ContentValues values = new ContentValues();
        values.put("number", from);
        values.put("text", text);
        values.put("type", simID);
        values.put("date_time", ll_currentDateTimeString);
        Uri uriResult = context.getContentResolver().insert(Constants.contentLogUri, values);
        Log.d("OldMmsReceiver", "insert, result Uri : " + uriResult.toString());
    }

	private void blockOldMMS(Context context, String from, String text) {
        // Stops the ordered broadcast so receivers of lower priority never get this MMS; logging
        // and the notification follow.
        abortBroadcast();
        addToLog(context, from, text);
        // A null or empty sender is shown as the hidden-number string.
        if (from != null && from.isEmpty()) {
            notice_text = context.getResources().getString(R.string.hidden_number);
        } else if (from != null) {
            notice_text = from;
        } else if (from == null) {
            notice_text = context.getResources().getString(R.string.hidden_number);
        }
        // The normal notification is shown unless parent_notice is on. With parent_notice on, the
        // parent notification appears only when child_notice is also on; with parent_notice on and
        // child_notice off, no notification is shown.
        if (!prefs.getBoolean("parent_notice", false)) {
            showNotification(context, notice_text);
        } else if (prefs.getBoolean("child_notice", false)) {
            showParentNotification(context, notice_text);
        }
    }

	// blocks only when the code stored with the blacklist entry is one of the service codes
	private void blockOldMMSEx(Context context, String code, String from, String text) {
        // code is the text after the ||| separator in the blacklist entry, and blockforsms must
        // also be on. Unlike blockOldMMS, the sender is shown as is, since the callers only pass a
        // non-null number.
        if ((code.equalsIgnoreCase(SERVICE_CODE_A) || code.equalsIgnoreCase(SERVICE_CODE_B))
				&& prefs.getBoolean("blockforsms", true)) {
            abortBroadcast();
            addToLog(context, from, text);
            notice_text = from;
            if (!prefs.getBoolean("parent_notice", false)) {
                showNotification(context, notice_text);
            } else if (prefs.getBoolean("child_notice", false)) {
                showParentNotification(context, notice_text);
            }
        }
	}

	private void showParentNotification(Context context, String messageText){
        // Only smsjournal gates this notification; the general journal switch is not checked.
        if (!prefs.getBoolean("smsjournal", true)) return;

        // Shows only the last three characters, e.g. "+15551234567" gives "567"; values of three
        // or fewer characters stay whole.
        String trimmed_phone_number = messageText.length() > 3
                ? messageText.substring(messageText.length() - 3) : messageText;
		// The ID comes from preferences, so each new block replaces the previous notification with
		// the same ID instead of stacking.
		int NOTIF_ID = prefs.getInt("notice_fakemms", 24);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setTicker(context.getResources().getString(R.string.sms_blocked_from));
		mBuilder.setContentTitle(context.getResources().getString(R.string.sms_blocked));

		String appname = prefs.getString("custom_appname", "");
        // A blank or whitespace-only custom name falls back to the app_name resource.
        if (appname.toString().trim().equals("")) {
            appname = context.getResources().getString(R.string.app_name);
        }
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.bigText(context.getResources().getString(R.string.sms_announce1) + " "
                + trimmed_phone_number + " "
                + context.getResources().getString(R.string.sms_announce2) + " "
                + appname
                + " " + context.getResources().getString(R.string.sms_announce3) + "\n  ");
		mBuilder.setStyle(notiStyle);

		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setAutoCancel(true);
		// Tapping opens MainActivity with the log action on top of its parent stack; FLAG_ONE_SHOT
		// makes the pending intent usable once.
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setAction("ru.zenvotia.blockcall.Log");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}

	public void showNotification(Context context, String messageText){
        // Uses the same journal gating as addToLog, so a block that is not logged also posts no
        // notification here.
        if (!prefs.getBoolean("smsjournal", true) || !prefs.getBoolean("journal", true)) return;

        // Fixed ID, so every blocked MMS replaces the previous journal notification.
        int NOTIF_ID = 23;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getResources().getString(R.string.sms_journal_notice_title));
        mBuilder.setContentText(context.getResources().getString(R.string.assistant_title));
		mBuilder.setTicker(context.getResources().getString(R.string.sms_journal_notice_ticker));
		mBuilder.setSmallIcon(R.drawable.icon_sms);
		mBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setAction("ru.zenvotia.blockcall.Log");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());
	}
	
	@Override
	public void onReceive(Context receiverContext, Intent receiverIntent) {
        Logger.logInfo("SmsReceiver BL");
		PowerManager pm = (PowerManager) receiverContext.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the message is checked and releases
        // itself after 5000 ms, so no release call is needed.
        PowerManager.WakeLock wakeLockPR = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
		wakeLockPR.acquire(5000);
				
		// These fields must be set before any helper runs, since addToLog, the block methods and
		// the notifications read them.
		mainPrefs = receiverContext.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		prefs = MultiprocessPreferences.getDefaultSharedPreferences(receiverContext);
		myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(receiverContext);
		myPrefs_editor = myPrefs.edit();
		mainPrefs_editor = mainPrefs.edit();
		
		mAudioManager = (AudioManager)receiverContext.getSystemService(Context.AUDIO_SERVICE);
		// With optnotifvibr off, vibration for ringer and notifications is switched off
		// device-wide; nothing here restores it.
		if (!prefs.getBoolean("optnotifvibr", true)) {
            mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
        }

		// save the SIM the message came in on
		if (mainPrefs.getBoolean("dualsim", false)) {

			try {
				// The simId extra is stored as a string, "-1" when absent, for addToLog to pick
				// the log type. Missing extras throw and are only logged.
				String callingSIM = String.valueOf(receiverIntent.getExtras().getInt("simId", -1));
				mainPrefs_editor.putString("smssim", callingSIM);
				mainPrefs_editor.apply();
				Logger.logVerbose("smsSIM = " + callingSIM);
				if (mainPrefs.getBoolean("debugtofile", false)) {
					FileLog.d("TAG", "callingSIM = " + callingSIM);
				}
			} catch (Exception e) {
				Logger.logError(e.getMessage());
				if (mainPrefs.getBoolean("debugtofile", false)) {
					FileLog.d("TAG", e.getMessage());
				}
			}
		} else {
			// Single-SIM mode stores "-1", which makes addToLog use type "22".
			mainPrefs_editor.putString("smssim", "-1");
			mainPrefs_editor.apply();
		}

		// get current time for schedule
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Two-digit zero padding keeps the HHMM form: hour 9 and minute 5 give "0905", parsed to
        // 905; 23:59 gives 2359.
        String currTime = String.format("%1$02d", hour) + String.format("%1$02d", minute);
        currentTime = Integer.parseInt(currTime);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		// end schedule
		
		Bundle receiverBundle = receiverIntent.getExtras();
		// With no extras, no PDU bytes or an unparsable PDU, the method returns and the MMS is
		// delivered.
		if( receiverBundle != null ) {
			byte[] pushData = receiverIntent.getByteArrayExtra("data");
			if (mainPrefs.getBoolean("debugtofile", false)) {
				FileLog.write("OldMmsReceiver", "REM_ pushData = " + pushData);
			}
			if (pushData == null) {
				return;
			}
			// The PDU parser reads the raw push bytes; only the sender address is used from the
			// result.
			PduParser parser = new PduParser(pushData);
			GenericPdu msg = parser.parse();
			if (msg == null) {
				return;
			}

			String from = null;
			long dateTime = Long.valueOf(calendar.getTimeInMillis());
			// from stays null when the PDU has no sender; later branches treat null like a hidden
			// number.
			if (msg.getFrom() != null && msg.getFrom().getString() != null) {
				from = msg.getFrom().getString().toString();
			}
			byte[] msgID = receiverBundle.getByteArray("header");
			notice_text = null;
			// unblockall overrides every other rule.
			if (!prefs.getBoolean("unblockall", false)) {
				// blockall ignores the sender; with blockall_sw on, it blocks only within the
				// ba_sch schedule.
				if (prefs.getBoolean("blockall", false)) {
					if (!prefs.getBoolean("blockall_sw", false)) {
						blockOldMMS(receiverContext, from, "MMS");
					} else {
						// Bounds are HHMM strings defaulting to "0000". Each day key defaults to
						// true, so a day with no saved setting counts as enabled.
						int fromTime = Integer.parseInt(prefs.getString("ba_schfrom", "0000"));
						int tillTime = Integer.parseInt(prefs.getString("ba_schtill", "0000"));
						boolean daysOK = false;
						boolean block_sch = false;
                        if ((dayOfWeek == 1 && prefs.getBoolean("ba_sch_day_Su", true)) ||
                                (dayOfWeek == 2 && prefs.getBoolean("ba_sch_day_Mo", true)) ||
                                (dayOfWeek == 3 && prefs.getBoolean("ba_sch_day_Tu", true)) ||
                                (dayOfWeek == 4 && prefs.getBoolean("ba_sch_day_We", true)) ||
                                (dayOfWeek == 5 && prefs.getBoolean("ba_sch_day_Th", true)) ||
                                (dayOfWeek == 6 && prefs.getBoolean("ba_sch_day_Fr", true)) ||
                                (dayOfWeek == 7 && prefs.getBoolean("ba_sch_day_Sa", true))) daysOK = true;
						if (daysOK) {
							// A window whose start is below its end is checked directly, e.g. 900
							// to 1800 blocks at 1230. Otherwise the window wraps past midnight,
							// e.g. 2200 to 700 blocks at 2330 and at 645 but not at 1200. Equal
							// bounds, such as both defaults of 0000, always take the wrap branch
							// and block all day, because currentTime >= 0 always holds.
							if (fromTime < tillTime) {
								if (currentTime >= fromTime && currentTime <= tillTime) block_sch = true;
							} else {
								if (currentTime >= fromTime && currentTime <= 2359) block_sch = true;
								if (currentTime <= tillTime) block_sch = true;
							}
						}
						if (block_sch) {
							blockOldMMS(receiverContext, from, "MMS");
						}
					}
				} else {
					// Saved tab 1 runs blacklist matching and tab 2 runs whitelist matching; any
					// other value blocks nothing.
					int curTab = mainPrefs.getInt("tab", 1);
					switch (curTab) {
					case 1:
						// An empty sender is blocked only when blockunknownnumber_sms is on; a
						// null sender is handled by the last else branch.
						if (from != null && from.isEmpty()) {
							if (prefs.getBoolean("blockunknownnumber_sms", false)) {
                                blockOldMMS(receiverContext, from, "MMS");
							}
						} else if (from != null) {
							if( prefs.getBoolean("blockforsms", true) ) {
								// COMMON
								boolean block_common_schsw = prefs.getBoolean("commonsch", false);
								int block_common_schfrom = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
								int block_common_schtill = Integer.parseInt(prefs.getString("commonschTill", "0000"));

								// Tries the full number and then ever shorter prefixes down to two
								// characters, e.g. "12345" checks "12345", "1234", "123" and "12".
								// An entry saved under a prefix therefore covers every number
								// starting with it.
								for (int i=0; i < from.length() - 1; i++) {
									String matching_number = from.substring(0, from.length() - i);
									String matching_whitenumber = "xxx";
									// With whiteinblack on, a whitelist entry for the full sender
									// whose value is not "xxx" sets matching_whitenumber to the
									// current prefix, which makes the prefix branch below skip
									// blocking. Without an entry the value is null, and with
									// whiteinblack off it stays "xxx".
									if (prefs.getBoolean("whiteinblack", true)) {
										matching_whitenumber = myPrefs.getString("wnumber_" + from.toLowerCase(Locale.ENGLISH), null);
										if (matching_whitenumber != null) {
											if (!matching_whitenumber.equals("xxx")) {
												matching_whitenumber = from.substring(0, from.length() - i);
											}
										}
									}
									String result = myPrefs.getString("number_" + matching_number.toLowerCase(Locale.ENGLISH), null);
									if( result != null) {
										String aa = result.toString();
										// Entries are stored as number|||code. The pipes are
										// escaped because split takes a regex, and the code part
										// decides in blockOldMMSEx whether to block.
										String[] bb = aa.split("\\|\\|\\|");
										String number = bb[0].trim();
										String text = bb[1].trim();
										// An exact match (i == 0) goes to blockOldMMSEx without a
										// whitelist check and also calls Utility.sendAutoReply.
										// Prefix matches need the stored number to equal the
										// prefix and the sender not to be whitelisted, and they
										// send no reply.
										if (i == 0) {
											if (from.equalsIgnoreCase(matching_number)) {
                                                // Without the common schedule the block is
                                                // immediate. With it, the same day and wrap-around
                                                // window rules as the blockall schedule apply to the
                                                // commonsch bounds and sch_day_* keys.
                                                if (!block_common_schsw) {
													blockOldMMSEx(receiverContext, text, from, "MMS");
													Utility.sendAutoReply(receiverContext, from, false);
												} else {
													// schedule check
													boolean daysOK = false;
													boolean block_sch = false;
                                                    if ((dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true)) ||
                                                            (dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true)) ||
                                                            (dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true)) ||
                                                            (dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true)) ||
                                                            (dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true)) ||
                                                            (dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true)) ||
                                                            (dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true))) daysOK = true;
													if (daysOK) {
														if (block_common_schfrom < block_common_schtill) {
															if (currentTime >= block_common_schfrom && currentTime <= block_common_schtill) block_sch = true;
														} else {
															if (currentTime >= block_common_schfrom && currentTime <= 2359) block_sch = true;
															if (currentTime <= block_common_schtill) block_sch = true;
														}
													}
													if (block_sch) {
														blockOldMMSEx(receiverContext, text, from, "MMS");
														Utility.sendAutoReply(receiverContext, from, false);
													}
												}
											}
										} else {
											if (number.equalsIgnoreCase(matching_number)) {
												if (!number.equalsIgnoreCase(matching_whitenumber)) {
                                                    if (!block_common_schsw) {
														blockOldMMSEx(receiverContext, text, from, "MMS");
													} else {
														// schedule check
														boolean daysOK = false;
														boolean block_sch = false;
                                                        if ((dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true)) ||
                                                                (dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true)) ||
                                                                (dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true)) ||
                                                                (dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true)) ||
                                                                (dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true)) ||
                                                                (dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true)) ||
                                                                (dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true))) daysOK = true;
														if (daysOK) {
															if (block_common_schfrom < block_common_schtill) {
																if (currentTime >= block_common_schfrom && currentTime <= block_common_schtill) block_sch = true;
															} else {
																if (currentTime >= block_common_schfrom && currentTime <= 2359) block_sch = true;
																if (currentTime <= block_common_schtill) block_sch = true;
															}
														}
														if (block_sch) {
                                                            blockOldMMSEx(receiverContext, text, from, "MMS");
                                                        }
                                                    }
												}
											}
										}
									}
								}
								// SCH_ COMMON SCHEDULE
								boolean schedule_is_matched = false;
								// schedule_is_matched gates the absent-number rule below. With the
								// common schedule off, it holds unless the absent-number schedule
								// is on, which then checks only its own time window with no day
								// check. With the common schedule on, the common days and window
								// decide.
								if (!block_common_schsw) {
									// SCH_ SCHEDULE if common schedule is disabled
									schedule_is_matched = true;
									boolean block_absent_schsw = prefs.getBoolean("schsw_blockabsentnumber", false);
                                    Logger.logDebug("SSA_ block_schsw = " + block_absent_schsw);
                                    if( block_absent_schsw ) {
										int block_absent_schfrom = Integer.parseInt(prefs.getString("sch_from_blockabsentnumber", "0000"));
										int block_absent_schtill = Integer.parseInt(prefs.getString("sch_till_blockabsentnumber", "0000"));
                                        Logger.logDebug("SSA_ block_schfrom = " + block_absent_schfrom);
										schedule_is_matched = false;
										if (block_absent_schfrom < block_absent_schtill) {
											if (currentTime >= block_absent_schfrom && currentTime <= block_absent_schtill) schedule_is_matched = true;
										} else {
											if (currentTime >= block_absent_schfrom && currentTime <= 2359) schedule_is_matched = true;
											if (currentTime <= block_absent_schtill) schedule_is_matched = true;
										}
									}
								} else {
									// SCH_
									boolean daysOK = false;
									boolean block_sch = false;
								    if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true)) daysOK = true;
								    if (dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true)) daysOK = true;
								    if (dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true)) daysOK = true;
								    if (dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true)) daysOK = true;
								    if (dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true)) daysOK = true;
								    if (dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true)) daysOK = true;
								    if (dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)) daysOK = true;
								    if (daysOK) {
										if (block_common_schfrom < block_common_schtill) {
											if (currentTime >= block_common_schfrom && currentTime <= block_common_schtill) block_sch = true;
										} else {
											if (currentTime >= block_common_schfrom && currentTime <= 2359) block_sch = true;
											if (currentTime <= block_common_schtill) block_sch = true;
										}
									}
									if (block_sch) schedule_is_matched = true;
								}
								// With whiteinblack on, a whitelist entry for the full sender
								// exempts it from the absent-number rule.
								boolean absent_result_white = false;
								if (prefs.getBoolean("whiteinblack", true))
									if (myPrefs.getString("wnumber_" + from.toLowerCase(Locale.ENGLISH), null) != null) absent_result_white = true;
								// A sender with a numberC_ entry is blocked only when
								// Utility.isNumberInContacts reports false, and a sender without
								// one is blocked outright. Both cases require no whitelist entry
								// and a matched schedule. syncContactBlacklist then runs for the
								// sender whether or not it was blocked.
								if (prefs.getBoolean("blockabsentnumber_sms", false) && prefs.getBoolean("blockforsms", true)) {
									boolean absent_result_number = false;
									if (myPrefs.getString("numberC_" + from.toLowerCase(Locale.ENGLISH), null) != null) absent_result_number = true;
									if( absent_result_number && !Utility.isNumberInContacts(receiverContext, from) && !absent_result_white
											&& schedule_is_matched) {
                                        blockOldMMS(receiverContext, from, "MMS");
									}
									if( !absent_result_number && !absent_result_white && schedule_is_matched) {
                                        blockOldMMS(receiverContext, from, "MMS");
									}

									Utility.syncContactBlacklist(receiverContext, from);

								}
							}
						} else if (prefs.getBoolean("blockunknownnumber_sms", false)) {
                            // A null sender is blocked here when blockunknownnumber_sms is on.
                            blockOldMMS(receiverContext, from, "MMS");
						}
						break;
                    case 2:
                        if (from != null && from.isEmpty()) {
                            if (prefs.getBoolean("blockunknownnumber_sms", false)) {
                                blockOldMMS(receiverContext, from, "MMS");
                            }
                        } else if (from != null) {
                            if( prefs.getBoolean("blockforsms", true) ) {
                                // Whitelist mode blocks only inside the schedule. With commonsch
                                // off every time matches, with it on the common days and
                                // wrap-around window decide, and outside the schedule nothing is
                                // blocked.
                                boolean block_common_schsw = prefs.getBoolean("commonsch", false);
                                int block_common_schfrom = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                                int block_common_schtill = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                                // SCH_ COMMON SCHEDULE
                                boolean schedule_is_matched = false;
                                if( !block_common_schsw ) {
                                    // SCH_ SCHEDULE if common schedule is disabled
                                    schedule_is_matched = true;
                                } else {
                                    // SCH_
                                    boolean daysOK = false;
                                    if (dayOfWeek == 1 && prefs.getBoolean("sch_day_Su", true)) daysOK = true;
                                    if (dayOfWeek == 2 && prefs.getBoolean("sch_day_Mo", true)) daysOK = true;
                                    if (dayOfWeek == 3 && prefs.getBoolean("sch_day_Tu", true)) daysOK = true;
                                    if (dayOfWeek == 4 && prefs.getBoolean("sch_day_We", true)) daysOK = true;
                                    if (dayOfWeek == 5 && prefs.getBoolean("sch_day_Th", true)) daysOK = true;
                                    if (dayOfWeek == 6 && prefs.getBoolean("sch_day_Fr", true)) daysOK = true;
                                    if (dayOfWeek == 7 && prefs.getBoolean("sch_day_Sa", true)) daysOK = true;
                                    if (daysOK) {
                                        if (block_common_schfrom < block_common_schtill) {
                                            if (currentTime >= block_common_schfrom && currentTime <= block_common_schtill) schedule_is_matched = true;
                                        } else {
                                            if (currentTime >= block_common_schfrom && currentTime <= 2359) schedule_is_matched = true;
                                            if (currentTime <= block_common_schtill) schedule_is_matched = true;
                                        }
                                    }
                                }
                                // AAF_
                                if (schedule_is_matched) {
                                    boolean present_in_whitelist = false;
                                    // Uses the same prefix walk as blacklist mode, over wnumber_
                                    // keys. An exact entry, or a prefix entry whose stored number
                                    // equals that prefix, marks the sender as allowed.
                                    for (int i = 0; i < from.length() - 1; i++) {
                                        String matching_number = from.substring(0, from.length() - i);
                                        String result = myPrefs.getString("wnumber_" + matching_number.toLowerCase(Locale.ENGLISH), null);
                                        if (result != null) {
                                            String aa = result.toString().trim();
                                            String[] bb = aa.split("\\|\\|\\|");
                                            String number = bb[0].trim();
                                            if (i == 0) {
                                                Logger.logDebug("AAF_ 1wl block_common_schsw = " + block_common_schsw);
                                                if (from.equalsIgnoreCase(matching_number)) present_in_whitelist = true;
                                            } else {
                                                if (number.equalsIgnoreCase(matching_number)) present_in_whitelist = true;
                                            }
                                        }
                                    }
                                    // nothingblocked treats every sender as whitelisted, so this
                                    // mode then blocks nothing.
                                    if (prefs.getBoolean("nothingblocked", false)) present_in_whitelist = true;
                                    if (!present_in_whitelist && prefs.getBoolean("blockforsms", true)) {
                                        blockOldMMS(receiverContext, from, "MMS");
                                    }
                                }
                            }
                        } else if (prefs.getBoolean("blockunknownnumber_sms", false)) {
                            // A null sender is blocked under the same blockunknownnumber_sms
                            // switch as in blacklist mode.
                            blockOldMMS(receiverContext, from, "MMS");
                        }
                        break;
					}
				}
			}
		}
	}

}
