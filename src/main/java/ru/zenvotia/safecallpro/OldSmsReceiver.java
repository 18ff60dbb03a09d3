/*
 * Handles an incoming SMS broadcast: it rebuilds the message from its PDUs, decides from stored
 * settings whether to block it, and either aborts the broadcast and records the block or, when
 * this app is the default SMS package, delivers the message itself. onReceive turns the current
 * time into an HHMM integer and reads the day of week. It then runs one of three policies: block
 * every sender (optionally only inside a day-and-time schedule), a list check on "number_" entries
 * plus an absent-number check when "tab" is 1, or an allow-list check on "wnumber_" entries when
 * "tab" is 2. Each block path aborts the broadcast, writes a journal row through addSmsLog and
 * sets the shared noticeText field, which several later checks test so a message is not blocked
 * twice. A message that stays unblocked is saved to the app's own store, sounded, shown in a
 * notification and optionally copied into the system inbox.
 */
package ru.zenvotia.safecallpro;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

/**
 * All fields are refilled at the start of each onReceive, and the private helpers read them
 * (prefs, mainPrefs, myPrefs, audioManager, noticeText, randomId) instead of taking them as
 * arguments, so the helpers only work once onReceive has set them.
 */
public class OldSmsReceiver extends BroadcastReceiver {
    /**
     * Cached API level; it gates the delivery branch, which calls
     * Telephony.Sms.getDefaultSmsPackage and so needs KitKat (19) or later.
     */
    int sdkVersion = Build.VERSION.SDK_INT;

    SharedPreferences mainPrefs;
    /**
     * Settings store read across processes; every mode flag, schedule bound and notice option
     * below comes from here.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * Separate multiprocess store that holds the number lists, looked up by "number_", "wnumber_"
     * and "numberC_" keys plus the lower-cased number.
     */
    MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
    MultiprocessMyPref1.Editor myPrefsEditor;
    SharedPreferences.Editor prefsEditor;
    /**
     * Time of receipt as an HHMM integer, e.g. 09:05 becomes 905, so schedule bounds stored as
     * "HHMM" strings can be compared as plain numbers.
     */
    int currentTime;
    int dayOfWeek;
    /**
     * Type codes matched against the second "|||" field of a "number_" entry; blockServiceSms
     * blocks only when the entry's code equals one of these two.
     */
    String serviceCodeA = "00";
    String serviceCodeB = "02";
    /**
     * Null until some check blocks the message, then the text shown in the notice (the sender
     * number or the unknown-number string). Later checks and the delivery branch test it for null,
     * so it also serves as the "already blocked" flag.
     */
    String noticeText;
    /**
     * Provider URI of the system inbox that insertIntoInbox reads the newest row from.
     */
    Uri inboxUri = Uri.parse("content://sms/inbox");
    /**
     * Set only in the delivery branch, before saveBlockedSms stores it in res11 and
     * showInSmsNotification uses it as the notification id.
     */
    String randomId;
    /**
     * Kept in a field so the vibrate settings turned off at the start can be turned back on in the
     * delivery branch, and so playNotificationSound can read the notification stream volume.
     */
    AudioManager audioManager;
    boolean active = true;



    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("SmsReceiver");
        // Settings are loaded fresh on every broadcast; MainPref holds the tab choice, the
        // dual-SIM flag and the receiving slot written just below.
        mainPrefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(context);
        myPrefsEditor = myPrefs.edit();
        prefsEditor = mainPrefs.edit();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // vibration notifications
        if (!prefs.getBoolean("optnotifvibr",true)) {
            // With vibration notices disabled, vibrate is switched off for the ringer and for
            // notifications before any check runs; the delivery branch turns both back on after
            // playing its own sound.
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
        }
        // On dual-SIM setups the receiving slot comes from the "simId" extra (-1 when absent) and
        // is stored as "smssim" for addSmsLog. If the extras bundle is missing or anything else
        // throws, the error is only logged and the previously stored slot stays in place.
        if (mainPrefs.getBoolean("dualsim",false)) {
            try {
                String smsSIM = String.valueOf(intent.getExtras().getInt("simId", -1));
                prefsEditor.putString("smssim", smsSIM);
                prefsEditor.apply();
                Logger.logVerbose("smsSIM = " + smsSIM);

                // Extra file log, written only when "debugtofile" is on in MainPref.
                if (mainPrefs.getBoolean("debugtofile",false)) FileLog.d("TAG","callingSIM = " + smsSIM);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
                if (mainPrefs.getBoolean("debugtofile",false)) FileLog.d("TAG",e.getMessage());
            }
        } else {
            // Without dual SIM the slot is reset to "-1", which addSmsLog maps to the plain log
            // type "11".
            prefsEditor.putString("smssim", "-1");
            prefsEditor.apply();
        }


        final Calendar c = Calendar.getInstance();
        int minutes = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        String minutes_s = String.format("%1$02d", minutes);
        String hours_s = String.format("%1$02d", hours);
        String time = hours_s + minutes_s;
        // Hours and minutes are zero-padded and joined before parsing, e.g. 23:07 gives "2307" and
        // then 2307; times from 00:00 to 00:59 become 0 to 59.
        currentTime = Integer.parseInt(time);
        // Calendar gives SUNDAY (1) through SATURDAY (7); every schedule check below tests it
        // against a per-day flag that defaults to enabled.
        dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        String message = null;
        String nowNumber = null;
        long smsTimeMillis = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A long SMS arrives split into several PDUs, each one decoded separately below.
            Object[] smsextras = (Object[]) extras.get("pdus");
            // An empty PDU array leaves nothing to inspect, so the receiver returns without
            // blocking or delivering.
            if (smsextras.length < 1) return;

            StringBuilder bodyText = new StringBuilder();
            SmsMessage[] smsmsg = new SmsMessage[smsextras.length];
            for (int i = 0; i < smsmsg.length; i++) {
                smsmsg[i] = SmsMessage.createFromPdu((byte[]) smsextras[i]);
                // The sender is the first non-null originating address among the parts, while
                // smsTimeMillis ends up holding the last part's timestamp.
                if (nowNumber == null) {
                    nowNumber = smsmsg[i].getOriginatingAddress();
                }
                smsTimeMillis = smsmsg[i].getTimestampMillis();
            }
            // Parts are joined in PDU order into one body; if reading any part's body throws,
            // message stays null and is passed on as null to logging and storage.
            try {
                for (int i = 0; i < smsmsg.length; i++) {
                    bodyText.append(smsmsg[i].getMessageBody());
                }
                message = bodyText.toString();
            } catch (Exception e) {
            }

            // Cleared before the checks so a value left over from an earlier broadcast on this
            // instance cannot look like a block of this message.
            noticeText = null;
            // check sms mode
            if (!prefs.getBoolean("unblockall",false)) {
                // With "unblockall" on, no check runs at all, noticeText stays null and the
                // message goes straight to delivery. "blockall" blocks every sender, either always
                // or, with "blockall_sw", only inside its own schedule.
                if (prefs.getBoolean("blockall",false)) { // block all sms
                    if (!prefs.getBoolean("blockall_sw",false)) {
                        // no check in schedule
                        blockAndNotify(context, nowNumber, message);
                    } else {
                        // if in schedule
                        boolean blockInScheduleEnabled;
                        boolean resBA = false;
                        // Block-all schedule bounds in HHMM form; both default to 0000, and equal
                        // bounds take the wrap-around branch below, where every time from 0 to
                        // 2359 counts as inside.
                        int blockAllFrom = Integer.parseInt(prefs.getString("ba_schfrom", "0000"));
                        int blockAllTill = Integer.parseInt(prefs.getString("ba_schtill", "0000"));
                        // resBA is true only when today's ba_sch_day_ flag is set; each of those
                        // flags defaults to true.
                        if (dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("ba_sch_day_Su",true)) {resBA = true;}
                        else
                        if (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("ba_sch_day_Mo",true)) {resBA = true;}
                        else if (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("ba_sch_day_Tu",true)) {resBA = true;}
                        else if (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("ba_sch_day_We",true)) {resBA = true;}
                        else if (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("ba_sch_day_Th",true)) {resBA = true;}
                        else if (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("ba_sch_day_Fr",true)) {resBA = true;}
                        else if (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("ba_sch_day_Sa",true)) {resBA = true;}
                        if (resBA) {
                            // When from is below till the window is a same-day range, inclusive at
                            // both ends: 0900 to 1800 includes 1800 but not 1801.
                            if (blockAllFrom < blockAllTill) {
                                if (currentTime >= blockAllFrom && currentTime <= blockAllTill) {
                                    blockInScheduleEnabled = true;
                                } else {
                                    blockInScheduleEnabled = false;
                                }
                            } else {
                                // Otherwise the window wraps past midnight: 2200 to 0700 is inside
                                // at 2330 by the first test and at 0630 by the second, but not at
                                // 1200.
                                if (currentTime >= blockAllFrom && currentTime <= 2359) {
                                    blockInScheduleEnabled = true;
                                } else {
                                    blockInScheduleEnabled = false;
                                }
                                if (currentTime <= blockAllTill) {
                                    blockInScheduleEnabled = true;
                                }
                            }
                        } else {
                            blockInScheduleEnabled = false;
                        }
                        // Outside the day or time window nothing is blocked here; because the tab
                        // checks sit in the else branch, the message then goes to delivery.
                        if (blockInScheduleEnabled) {
                            blockAndNotify(context, nowNumber, message);
                        }
                    }

                } else {
                    // List mode from "tab" in MainPref: 1 runs the blocked-list, mask and
                    // absent-number checks, 2 lets through only allow-listed senders, and any
                    // other value blocks nothing.
                    switch (mainPrefs.getInt("tab",1)) {
                        case 1:
                            // An empty or missing sender is handled only by the unknown-number
                            // option and never reaches the list lookups.
                            if (nowNumber != null) {
                                if (nowNumber.isEmpty()) {
                                    // Check unknown number
                                    if (prefs.getBoolean("blockunknownnumber_sms",false)) {
                                        // abortBroadcast stops this ordered broadcast from
                                        // reaching lower-priority receivers, then the journal row
                                        // and notice follow. With "parent_notice" on, the regular
                                        // notice is replaced by the journal notice, which appears
                                        // only if "child_notice" is also on.
                                        abortBroadcast();
                                        addSmsLog(context, nowNumber, message);
                                        noticeText = context.getResources().getString(R.string.unknown_number);
                                        if (!prefs.getBoolean("parent_notice",false)) {
                                            showSmsNotification(context, noticeText);
                                        } else {
                                            if (prefs.getBoolean("child_notice",false)) {
                                                showJournalNotification(context, noticeText);
                                            }
                                        }
                                    }
                                } else {
                                    // "blockforsms" (default true) gates every list-based check in
                                    // this mode, including the absent-number check further down.
                                    if (prefs.getBoolean("blockforsms",true)) {
                                        // CHECK schedule
                                        String getmynum;
                                        String mynumber_r;
                                        boolean insch = false;
                                        // Common schedule shared by the exact, mask and
                                        // absent-number checks below; its bounds are parsed from
                                        // HHMM strings that default to 0000.
                                        boolean enbl_common_sch = prefs.getBoolean("commonsch",false);
                                        int schFrom_common = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                                        int schTill_common = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                                        // Walks shrinking prefixes of the sender, dropping one
                                        // trailing character per step: for "12345" the steps are
                                        // "12345", "1234", "123", "12". The bound length-1 stops
                                        // at two characters, so a one-character sender gets no
                                        // list lookup.
                                        for (int i = 0; i < nowNumber.length()-1; i++) {
                                            String mynumber = nowNumber;
                                            mynumber = mynumber.substring(0, mynumber.length() - i);
                                            mynumber_r = "xxx";
                                            // When the full sender has an allow-list entry other
                                            // than "xxx", mynumber_r becomes the current prefix,
                                            // so the mask check below (newstr against mynumber_r)
                                            // skips it; otherwise mynumber_r stays "xxx".
                                            if (prefs.getBoolean("whiteinblack",true)) {
                                                mynumber_r = myPrefs.getString("wnumber_" + nowNumber.toLowerCase(Locale.ENGLISH), null);
                                                if (mynumber_r != null && !mynumber_r.equals("xxx")) {
                                                    // EXISTS IN WHITE (get whitenumber)
                                                    mynumber_r = nowNumber.substring(0, nowNumber.length() - i);
                                                }
                                            }
                                            // Blocked-list entries are keyed by "number_" plus the
                                            // lower-cased prefix; the value holds the stored
                                            // number and a type code separated by "|||".
                                            getmynum = myPrefs.getString("number_" + mynumber.toLowerCase(Locale.ENGLISH), null);
                                            if (getmynum != null) {
                                                String[] myparts = getmynum.toString().split("\\|\\|\\|");
                                                String newstr = myparts[0].trim();
                                                String serviceCode = myparts[1].trim();
                                                // if just one (exact) number
                                                if (i==0) {
                                                    if (nowNumber.equalsIgnoreCase(mynumber)) {
                                                        // With the common schedule off, an exact match is
                                                        // checked at any time. processBlockedNumber follows
                                                        // blockServiceSms whether or not the type code
                                                        // actually led to a block.
                                                        if (enbl_common_sch == false) { // Block all time
                                                            // get message type
                                                            blockServiceSms(context, serviceCode, nowNumber, message);
                                                            Utility.processBlockedNumber(context, nowNumber, false);
                                                        } else {
                                                            // resB holds today's day flag; the time window is
                                                            // tested only on enabled days and follows the same
                                                            // inclusive and wrap-around rules as the block-all
                                                            // schedule.
                                                            boolean resB = false;
                                                            if (dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr",true)) {resB = true;}
                                                            else if (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa",true)) {resB = true;}
                                                            if (resB) {
                                                                if (schFrom_common < schTill_common) {
                                                                    if (currentTime >=schFrom_common && currentTime <=schTill_common) {
                                                                        insch = true;
                                                                    } else {
                                                                        insch = false;
                                                                    }
                                                                } else {
                                                                    if (currentTime >=schFrom_common && currentTime <=2359) {
                                                                        insch = true;
                                                                    } else {
                                                                        insch = false;
                                                                    }
                                                                    if (currentTime <=schTill_common ) {
                                                                        insch = true;
                                                                    }
                                                                }
                                                            }
                                                            if (insch) {
                                                                // get message type
                                                                blockServiceSms(context, serviceCode, nowNumber, message);
                                                                Utility.processBlockedNumber(context, nowNumber, false);
                                                            }
                                                        }
                                                    }
                                                    // if part of mask
                                                } else {
                                                    // A mask matches when the stored number equals this
                                                    // prefix and the sender is not allow-listed; unlike
                                                    // the exact case, no processBlockedNumber call
                                                    // follows.
                                                    if (newstr.equalsIgnoreCase(mynumber)) {
                                                        if (!newstr.equalsIgnoreCase(mynumber_r)) {
                                                            if (enbl_common_sch == false) { // Block all time
                                                                // get message type
                                                                blockServiceSms(context, serviceCode, nowNumber, message);
                                                            } else {
                                                                // Same day flag and time window test as for exact
                                                                // matches, using the common schedule.
                                                                boolean resC = false;
                                                                if (dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr",true)) {resC = true;}
                                                                else if (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa",true)) {resC = true;}
                                                                if (resC) {
                                                                    if (schFrom_common < schTill_common) {
                                                                        if (currentTime >=schFrom_common && currentTime <=schTill_common) {
                                                                            insch = true;
                                                                        } else {
                                                                            insch = false;
                                                                        }
                                                                    } else {
                                                                        if (currentTime >=schFrom_common && currentTime <=2359) {
                                                                            insch = true;
                                                                        } else {
                                                                            insch = false;
                                                                        }
                                                                        if (currentTime <=schTill_common ) {
                                                                            insch = true;
                                                                        }
                                                                    }
                                                                }
                                                                if (insch) {
                                                                    // get message type
                                                                    blockServiceSms(context, serviceCode, nowNumber, message);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }

                                            }
                                        }

                                        // CHECK TO SCHEDULE
                                        boolean insch_an = true;
                                        // insch_an says whether the absent-number check may block
                                        // right now. It starts true; when the common schedule is
                                        // on it is narrowed by day and window, otherwise the
                                        // check's own optional window applies.
                                        if (enbl_common_sch == true) { // common schedule is enabled
                                            insch_an = false;
                                            if (dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr",true)) {insch_an = true;}
                                            else if (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa",true)) {insch_an = true;}
                                            // The time window is only tested when today's day flag
                                            // already set insch_an to true; a disabled day leaves
                                            // it false.
                                            if (insch_an == true) {
                                                if (schFrom_common < schTill_common) {
                                                    if (currentTime >=schFrom_common && currentTime <=schTill_common) {
                                                        insch_an = true;
                                                    } else {
                                                        insch_an = false;
                                                    }
                                                } else {
                                                    if (currentTime >=schFrom_common && currentTime <=2359) {
                                                        insch_an = true;
                                                    } else {
                                                        insch_an = false;
                                                    }
                                                    if (currentTime <=schTill_common ) {
                                                        insch_an = true;
                                                    }
                                                }
                                            }
                                        } else {
                                            // The absent-number window has no day flags; it uses
                                            // only its own HHMM bounds and wraps past midnight
                                            // when from is not below till.
                                            boolean block_schsw = prefs.getBoolean("schsw_blockabsentnumber",false);
                                            Logger.logDebug("SSA_ block_schsw = " + block_schsw);
                                            if (block_schsw) {
                                                int schFrom_sms = Integer.parseInt(prefs.getString("sch_from_blockabsentnumber", "0000"));
                                                int schTill_sms = Integer.parseInt(prefs.getString("sch_till_blockabsentnumber", "0000"));
                                                insch_an = false;
                                                if (schFrom_sms < schTill_sms) {
                                                    if (currentTime >=schFrom_sms && currentTime <=schTill_sms) {
                                                        insch_an = true;
                                                    }
                                                } else {
                                                    if (currentTime >=schFrom_sms && currentTime <=2359) {
                                                        insch_an = true;
                                                    }
                                                    if (currentTime <=schTill_sms ) {
                                                        insch_an = true;
                                                    }
                                                }
                                            }
                                        }
                                        // stopcheck marks a sender with an exact "wnumber_" entry,
                                        // whatever its value, so the absent-number check never
                                        // blocks it.
                                        boolean stopcheck = false;
                                        boolean enbl_whiteinblack = prefs.getBoolean("whiteinblack",true);
                                        if (enbl_whiteinblack) {
                                            getmynum = myPrefs.getString("wnumber_" + nowNumber.toLowerCase(Locale.ENGLISH), null);
                                            if (getmynum != null) stopcheck = true;
                                        }
                                        // The absent-number check runs only when its option and
                                        // "blockforsms" are both on. A sender with a "numberC_"
                                        // entry is blocked only when not found in contacts; a
                                        // sender without one is blocked directly. Both cases also
                                        // need stopcheck off, insch_an on and no earlier block.
                                        if (prefs.getBoolean("blockabsentnumber_sms",false)&&(prefs.getBoolean("blockforsms",true))) {
                                            boolean existsabsentnumber;
                                            getmynum = myPrefs.getString("numberC_" + nowNumber.toLowerCase(Locale.ENGLISH), null);
                                            if (getmynum != null) {
                                                existsabsentnumber = true;
                                            } else {
                                                existsabsentnumber = false;
                                            }
                                            if (existsabsentnumber){
                                                if (Utility.isNumberInContacts(context, nowNumber)) {
                                                } else {
                                                    // The noticeText test keeps a message already
                                                    // blocked by the list loop from being aborted,
                                                    // logged and announced a second time.
                                                    if ((!stopcheck) && (insch_an) && (noticeText == null)) {
                                                        abortBroadcast();
                                                        addSmsLog(context, nowNumber, message);
                                                        noticeText = nowNumber;
                                                        if (!prefs.getBoolean("parent_notice",false)) {
                                                            showSmsNotification(context, noticeText);
                                                        } else {
                                                            if (prefs.getBoolean("child_notice",false)) {
                                                                showJournalNotification(context, noticeText);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Sender without a "numberC_" entry: contacts are not
                                            // consulted before blocking.
                                            if ((!existsabsentnumber)&& (!stopcheck) && (insch_an) && (noticeText == null)) {
                                                abortBroadcast();
                                                addSmsLog(context, nowNumber, message);
                                                noticeText = nowNumber;
                                                if (!prefs.getBoolean("parent_notice",false)) {
                                                    showSmsNotification(context, noticeText);
                                                } else {
                                                    if (prefs.getBoolean("child_notice",false)) {
                                                        showJournalNotification(context, noticeText);
                                                    }
                                                }
                                            }
                                            // Runs whenever the absent-number check is enabled,
                                            // whether or not this message was blocked.
                                            Utility.processAbsentNumber(context, nowNumber);
                                        }
                                    }
                                }
                            } else {
                                // Check unknown number
                                if (prefs.getBoolean("blockunknownnumber_sms",false)) {
                                    // Missing sender in list mode: the same unknown-number
                                    // handling as for an empty sender.
                                    abortBroadcast();
                                    addSmsLog(context, nowNumber, message);
                                    noticeText = context.getResources().getString(R.string.unknown_number);
                                    if (!prefs.getBoolean("parent_notice",false)) {
                                        showSmsNotification(context, noticeText);
                                    } else {
                                        if (prefs.getBoolean("child_notice",false)) {
                                            showJournalNotification(context, noticeText);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Allow-list mode handles null and empty senders through the
                            // unknown-number option, exactly as list mode does.
                            if (nowNumber != null) {
                                if (nowNumber.isEmpty()) {
                                    if (prefs.getBoolean("blockunknownnumber_sms",false)) {
                                        abortBroadcast();
                                        addSmsLog(context, nowNumber, message);
                                        noticeText = context.getResources().getString(R.string.unknown_number);
                                        if (!prefs.getBoolean("parent_notice",false)) {
                                            showSmsNotification(context, noticeText);
                                        } else {
                                            if (prefs.getBoolean("child_notice",false)) {
                                                showJournalNotification(context, noticeText);
                                            }
                                        }
                                    }
                                } else {
                                    // Senders with a number are filtered here only when
                                    // "blockforsms" is on; otherwise they go straight to delivery.
                                    if (prefs.getBoolean("blockforsms",true)) {
                                        // CHECK schedule
                                        boolean insch = false;
                                        boolean enbl_common_sch = prefs.getBoolean("commonsch",false);
                                        int schFrom_common = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                                        int schTill_common = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                                        // resA decides whether the allow-list is enforced at all:
                                        // always when the common schedule is off, otherwise only
                                        // inside it, so outside the schedule any sender passes.
                                        boolean resA = true;
                                        if (enbl_common_sch) {
                                            resA = false;
                                            if (dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su",true)) {resA = true;}
                                            else
                                            if (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo",true)) {resA = true;}
                                            else if (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu",true)) {resA = true;}
                                            else if (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We",true)) {resA = true;}
                                            else if (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th",true)) {resA = true;}
                                            else if (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr",true)) {resA = true;}
                                            else if (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa",true)) {resA = true;}
                                            // Same day flag and time window rules as the other
                                            // schedule checks; insch stays false on a disabled
                                            // day.
                                            if (resA == true) {
                                                if (schFrom_common < schTill_common) {
                                                    if (currentTime >=schFrom_common && currentTime <=schTill_common) {
                                                        insch = true;
                                                    }
                                                } else {
                                                    if (currentTime >=schFrom_common && currentTime <=2359) {
                                                        insch = true;
                                                    }
                                                    if (currentTime <=schTill_common ) {
                                                        insch = true;
                                                    }
                                                }
                                            }
                                            // go on only inside the scheduled time
                                            resA = insch;
                                        }

                                        if (resA) {
                                            // EXISTS IN WHITE LIST
                                            boolean exists = false;
                                            // Same shrinking-prefix walk as list mode, down to two
                                            // characters, over "wnumber_" keys: the full number
                                            // needs an exact entry, while a shorter prefix matches
                                            // when the entry's first "|||" field equals it.
                                            for (int i = 0; i < nowNumber.length()-1; i++) {
                                                String mynumber = nowNumber;
                                                mynumber = mynumber.substring(0, mynumber.length() - i);

                                                String getmynum = myPrefs.getString("wnumber_" + mynumber.toLowerCase(Locale.ENGLISH), null);
                                                if (getmynum != null) {
                                                    String newstr = getmynum.toString().trim();
                                                    String[] part = newstr.split("\\|\\|\\|");
                                                    String part1 = part[0].trim();

                                                    if (i==0) {
                                                        if (nowNumber.equalsIgnoreCase(mynumber)) {
                                                            Logger.logDebug("BBF_ in whitelist");
                                                            exists = true;
                                                        }
                                                    } else {
                                                        if (part1.equalsIgnoreCase(mynumber)) {
                                                            exists = true;
                                                        }
                                                    }
                                                }
                                            }
                                            boolean blockForSms;
                                            // "nothingblocked" lets every sender through;
                                            // otherwise only a found allow-list entry does.
                                            // blockForSms true means the message passes.
                                            if (prefs.getBoolean("nothingblocked",false)) {
                                                blockForSms = true;
                                            } else {
                                                blockForSms = exists;
                                            }

                                            if (!blockForSms) {
                                                if (prefs.getBoolean("blockforsms",true)) {
                                                    // Sender not allowed: abort, journal row and notice,
                                                    // as in the other block paths.
                                                    abortBroadcast();
                                                    addSmsLog(context, nowNumber, message);
                                                    noticeText = nowNumber;
                                                    if (!prefs.getBoolean("parent_notice",false)) {
                                                        showSmsNotification(context, noticeText);
                                                    } else {
                                                        if (prefs.getBoolean("child_notice",false)) {
                                                            showJournalNotification(context, noticeText);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Check unknown number
                                if (prefs.getBoolean("blockunknownnumber_sms",false)) {
                                    abortBroadcast();
                                    addSmsLog(context, nowNumber, message);
                                    noticeText = context.getResources().getString(R.string.unknown_number);
                                    if (!prefs.getBoolean("parent_notice",false)) {
                                        showSmsNotification(context, noticeText);
                                    } else {
                                        if (prefs.getBoolean("child_notice",false)) {
                                            showJournalNotification(context, noticeText);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }

            // check default app
            if (noticeText == null) {
                if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                    if (Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
                        // generate id
                        randomId = generateRandomId();
                        Logger.logDebug("BBA_ " + randomId);
                        // sound
                        playNotificationSound(context);
                        // keep the message in the app's own store
                        saveBlockedSms(context, nowNumber, smsTimeMillis, message);
                        showInSmsNotification(context, nowNumber, message);

                        // "optnotifmess" (default off) also copies the message into the system
                        // inbox.
                        if (prefs.getBoolean("optnotifmess",false)) {
                            // insert into smsinbox
                            insertIntoInbox(context, nowNumber, smsTimeMillis, message);
                        }
                        // Turns back on the ringer and notification vibrate settings that were
                        // switched off at the start when vibration notices are disabled.
                        if (!prefs.getBoolean("optnotifvibr",true)) {
                            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
                        }
                    }
                }
            }
        }
    }

    /**
     * nextInt(999990001) gives 0 to 999990000, so the result runs from 9999 to 999999999, which
     * parses back to an int for use as a notification id.
     */
    private String generateRandomId() {
        int temp = 9999 + new Random().nextInt(999990001);
        return String.valueOf(temp);
    }




    private void playNotificationSound(Context context){
        // Plays the default notification sound once on its own MediaPlayer, which the completion
        // listener releases.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {

            // If create returns null, the calls below throw and the outer catch shows a toast
            // instead of a sound.
            MediaPlayer mMediaPlayer = MediaPlayer.create(context, sound);

            try {
                // Any exception from prepare is only printed, so playback is still attempted.
                mMediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Volume is the notification stream level divided by 7.0 for both channels, e.g.
                // level 5 gives about 0.714; the double goes through Double.toString and
                // Float.parseFloat to become a float.
                mMediaPlayer.setVolume(Float.parseFloat(Double.toString(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0)), Float.parseFloat(Double.toString(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 7.0)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing in the listener frees the player once playback ends, since no
                    // reference is kept after this method returns.
                    mp.release();
                }
            });
            mMediaPlayer.start();
        } catch(Exception e) {
            Toast.makeText(context, "No ringtons",Toast.LENGTH_LONG).show();
        }
    }





    /**
     * Despite its name, called only for delivered messages: inserts the SMS as a new row of the
     * app's own store at Constants.contentSmsUri.
     */
    private void saveBlockedSms(Context context, String number, long timeInMillis, String message) {
        // Saves the sms into the app's own sms store
        Logger.logInfo("senddialogSMS");
        // get count to set in id
        int count = 0;
        Cursor curSms = null;
        try {
            // Scans every row to count earlier messages from this sender whose res1 is "1"; the
            // new row stores count + 1 in res10, e.g. two earlier rows give "3".
            curSms = context.getContentResolver().query(Constants.contentSmsUri, null, null,null, null);
            if (curSms != null) {
                curSms.moveToFirst();
                // load from db
                if (curSms.moveToFirst()) {
                    while (curSms.isAfterLast() == false) {
                        String items = curSms.getString    (curSms.getColumnIndex("number"));
                        String items1 = curSms.getString    (curSms.getColumnIndex("res1"));
                        // A null sender or a null res1 throws here; the catch only logs it, and
                        // the count keeps the rows counted so far.
                        if ((number.equalsIgnoreCase(items))&&(items1.equalsIgnoreCase("1"))) count++;
                        curSms.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logDebug("Exception: " + e.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            try {
                if(curSms != null && !curSms.isClosed())
                    curSms.close();
            }  catch (Exception e) {
                Logger.logDebug("Exception: " + e.getMessage());
            }
        }
        Logger.logDebug("Added new sms 1");

        // add record to db
        ContentValues values = new ContentValues();
        count = count+1;
        values.put("number", number);
        values.put("name", number);
        values.put("text", message);
        // type and res1 are both "1", the same res1 value the count above looks for, so each saved
        // message raises the next count for that sender.
        values.put("type", "1");
        // date_time is the SMS timestamp taken from the PDU, not the time of saving.
        values.put("date_time", timeInMillis);
        values.put("res1", "1");
        values.put("res2", "");
        values.put("res3", "");
        values.put("res4", "");
        values.put("res5", "0");
        values.put("res6", "");
        values.put("res7", "");
        values.put("res8", "");
        values.put("res9", "");
        values.put("res10", String.valueOf(count)); // stored messages from this number, this one included
        // res11 ties the row to the id of the notification shown for it, or stays empty when no id
        // was set.
        if (randomId != null) {
            values.put("res11", randomId);
        } else {
            values.put("res11", "");
        }
        values.put("res12", "");
        values.put("res13", "");
        values.put("res14", "");
        values.put("res15", "");
        values.put("res16", "");
        context.getContentResolver()
                .insert(Constants.contentSmsUri, values);
    }


    /**
     * Blocks without further checks: aborts the broadcast, writes the journal row, then sets
     * noticeText and shows a notice. A null or empty sender is shown as the unknown-number string,
     * any other sender as the number itself.
     */
    private void blockAndNotify(Context context, String nowNumber, String message){
        abortBroadcast();
        addSmsLog(context, nowNumber, message);
        if (nowNumber != null) {
            if (nowNumber.isEmpty()) {
                noticeText = context.getResources().getString(R.string.unknown_number);
                // "parent_notice" swaps the regular notice for the journal notice, which appears
                // only if "child_notice" is on too.
                if (!prefs.getBoolean("parent_notice", false)) {
                    showSmsNotification(context, noticeText);
                } else {
                    if (prefs.getBoolean("child_notice", false)) {
                        showJournalNotification(context, noticeText);
                    }
                }
            } else {
                noticeText = nowNumber;
                if (!prefs.getBoolean("parent_notice", false)) {
                    showSmsNotification(context, noticeText);
                } else {
                    if (prefs.getBoolean("child_notice", false)) {
                        showJournalNotification(context, noticeText);
                    }
                }
            }
        } else {
            noticeText = context.getResources().getString(R.string.unknown_number);
            if (!prefs.getBoolean("parent_notice", false)) {
                showSmsNotification(context, noticeText);
            } else {
                if (prefs.getBoolean("child_notice", false)) {
                    showJournalNotification(context, noticeText);
                }
            }
        }
    }


    /**
     * Blocks only when no earlier check has blocked, the entry's type code equals serviceCodeA or
     * serviceCodeB ignoring case ("00" or "02" as initialised) and "blockforsms" is on; any other
     * code lets the message through here.
     */
    private void blockServiceSms(Context context, String serviceCode, String nowNumber, String message){
        // blocks only entries whose type code marks them for sms
        if (noticeText == null && (serviceCode.equalsIgnoreCase(serviceCodeA) || serviceCode.equalsIgnoreCase(serviceCodeB))) {
            // get message type
            if (prefs.getBoolean("blockforsms",true)) {
                abortBroadcast();
                addSmsLog(context, nowNumber, message);
                noticeText = nowNumber;
                if (!prefs.getBoolean("parent_notice", false)) {
                    showSmsNotification(context, noticeText);
                } else {
                    if (prefs.getBoolean("child_notice", false)) {
                        showJournalNotification(context, noticeText);
                    }
                }
            }
        }
    }




    /**
     * Journal notice that names only the last three characters of the given text, e.g. "5550123"
     * gives "123". It is shown only while "smsjournal" is on.
     */
    private void showJournalNotification(final Context context, String nowNumber) {
        if (prefs.getBoolean("smsjournal",true)) {
            int len = nowNumber.length();
            String btom = nowNumber.substring(len - 3);
            // The id comes from "notice_fakesms" (default 12), so each new journal notice replaces
            // the previous one.
            int notifyID = prefs.getInt("notice_fakesms",12);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(context.getResources().getString(R.string.calls_notice));
            builder.setContentTitle(context.getResources().getString(R.string.calls_notice2));
            // A blank custom app name falls back to the app_name resource; otherwise the stored
            // value is read again and used untrimmed.
            String cusname = prefs.getString("custom_appname", "").toString().trim();
            if (cusname.equals("")) {
                cusname = context.getResources().getString(R.string.app_name);
            } else {
                cusname = prefs.getString("custom_appname","");
            }

            String messText = context.getResources().getString(R.string.call_was_in_journal1) + " " + btom + " " +
                    context.getResources().getString(R.string.call_was_in_journal2) + " " + cusname + " " +
                    context.getResources().getString(R.string.call_was_in_journal3) + "\n  ";
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(messText));
            builder.setSmallIcon(R.drawable.f3eye50);
            builder.setAutoCancel(true);
            Intent resultIntent2 = new Intent(context, MainActivity.class);
            resultIntent2.setAction("ru.zenvotia.blockcall.Log");

            TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(context);
            stackBuilder2.addParentStack(MainActivity.class);
            stackBuilder2.addNextIntent(resultIntent2);
            // TaskStackBuilder gives the opened MainActivity its parent back stack, and
            // FLAG_ONE_SHOT lets the PendingIntent fire only once.
            PendingIntent resultPendingIntent2 = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(resultPendingIntent2);
            NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same id updates the existing journal notice in place rather than
            // adding a new one.
            notificationManager2.notify(notifyID, builder.build());
        }
    }




    /**
     * Copies a delivered SMS into the system inbox unless the newest inbox row has the same
     * timestamp to the second.
     */
    private void insertIntoInbox (Context context, String fromAddress, long timestamp, String body){
        // SMS write access is switched on first through SmsWriteOpUtil when it reports it off,
        // before the inbox insert below.
        if (!SmsWriteOpUtil.isWriteEnabled(context)) {
            SmsWriteOpUtil.setWriteEnabled(context, true);
        }
        String timestamp_last = null;
        Cursor curSms2 = null;
        try {
            String[] sms_columns = { "_id", "date", "body" };
            // The sort order "DATE desc limit 1" returns only the newest inbox row, so the loop
            // reads at most one date.
            curSms2 = context.getContentResolver().query(inboxUri, sms_columns, null,null,"DATE desc limit 1");
            if (curSms2 != null) {
                curSms2.moveToFirst();
                // load from db
                if (curSms2.moveToFirst()) {
                    while (curSms2.isAfterLast() == false) {
                        timestamp_last = curSms2.getString(curSms2.getColumnIndex("date"));
                        curSms2.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        } finally {
            try {
                if (curSms2 != null && !curSms2.isClosed())
                    curSms2.close();
            } catch (Exception e) {
            }
        }
        Uri inboxUri = Uri.parse("content://sms/inbox");
        try {
            // Both times are cut to whole seconds before comparing: 5000123 ms and a newest row at
            // 5000999 ms both give 5000, so the insert is skipped. An empty inbox leaves the
            // newest at 0.
            Long timestamp_s = timestamp/1000L;
            Long timestamp_last_s = 0L;
            if(timestamp_last != null) {
                timestamp_last_s = Long.parseLong(timestamp_last)/1000;
            }
            if(timestamp_s.equals(timestamp_last_s)) return; // newest inbox message has the same time
            ContentValues values = new ContentValues();
            values.put("address", fromAddress);
            values.put("date", timestamp);
            values.put("body", body);
            // The copy is stored as unread.
            values.put("read", false);
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            contentResolver.insert(inboxUri, values);
        } catch (Exception e) {
            Logger.logError("Exception: " + e.getMessage());
        }
    }

    private void addSmsLog(Context context, String nowNumber, String message) {
        // No journal row is written unless both "smsjournal" and "journal" are on; both default to
        // true.
        if (!prefs.getBoolean("smsjournal",true)) return;
        if (!prefs.getBoolean("journal",true)) return;
        Logger.logInfo("Add SMS log");
        String logType = "11";
        // Log type comes from the SIM slot stored in onReceive: "0" gives "111", "1" gives "112",
        // and anything else, including "-1", gives "11".
        if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("0")) {
            logType = "111";
        } else {
            logType = "11";
        }
        if (mainPrefs.getString("smssim", "-1").equalsIgnoreCase("1")) {
            logType = "112";
        }

        // ADD to db - in log
        Calendar c = Calendar.getInstance();
        // date_time is the moment of blocking in epoch milliseconds, stored as a string, not the
        // SMS's own timestamp.
        long millisecondsFromEpoch = c.getTimeInMillis();
        String datetime = Long.toString(millisecondsFromEpoch);
        ContentValues values = new ContentValues();
        values.put("number", nowNumber);
        values.put("text", message);
        values.put("type", logType);
        values.put("date_time", datetime);
        Uri result = context.getContentResolver()
                .insert(Constants.contentLogUri, values);
        // The Uri returned by the insert is only written to the debug log.
        Log.d("OldSmsReceiver", "insert, result Uri : " + result.toString());

    }

    private void showInSmsNotification(Context context, String nowNumber, String message) {
        // Uses the random id when set, so each delivered message gets its own notification; 111 is
        // the fallback.
        int notifyID = 111;
        if (randomId != null) {
            notifyID = Integer.parseInt(randomId);
        }
        String nowNumber_s = null;
        String message_s = null;
        nowNumber_s = nowNumber;
        message_s = message;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(context.getResources().getString(R.string.insms_notice));
        // Title is the sender and text is the full body, so the message can be read straight from
        // the notification.
        builder.setContentTitle(nowNumber_s);
        builder.setContentText(message_s);
        builder.setSmallIcon(R.drawable.to_notification_smsin);
        builder.setAutoCancel(true);
        Intent resultIntent2 = new Intent(context, MainActivity.class);
        resultIntent2.setAction("ru.zenvotia.blockcall.insms");
        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(context);
        stackBuilder2.addParentStack(MainActivity.class);
        stackBuilder2.addNextIntent(resultIntent2);
        // Tapping opens MainActivity with the "insms" action over its parent back stack;
        // FLAG_ONE_SHOT lets the PendingIntent fire once.
        PendingIntent resultPendingIntent2 = stackBuilder2.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(resultPendingIntent2);
        NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager2.notify(notifyID, builder.build());
    }


    /**
     * Block notice with a fixed id from "notice_sms" (default 11), so a new one replaces the last;
     * like addSmsLog it shows nothing unless both journal options are on.
     */
    public void showSmsNotification(Context context, String nowNumber) {
        if (!prefs.getBoolean("smsjournal",true)) return;
        if (!prefs.getBoolean("journal",true)) return;
        int notifyID = prefs.getInt("notice_sms",11);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.notice_sms));
        builder.setContentText(context.getResources().getString(R.string.tap_for_details));
        builder.setTicker(context.getResources().getString(R.string.incoming_sms));
        builder.setSmallIcon(R.drawable.to_notification_view);
        builder.setAutoCancel(true);
        Intent resultIntent2 = new Intent(context, MainActivity.class);
        // The "Log" action is the same one the journal notice uses when tapped.
        resultIntent2.setAction("ru.zenvotia.blockcall.Log");

        TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(context);
        stackBuilder2.addParentStack(MainActivity.class);

        stackBuilder2.addNextIntent(resultIntent2);
        PendingIntent resultPendingIntent2 =
                stackBuilder2.getPendingIntent(
                        0,
                        PendingIntent.FLAG_ONE_SHOT
                );
        builder.setContentIntent(resultPendingIntent2);
        NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager2.notify(notifyID, builder.build());
    }
}
