/*
 * Handles incoming MMS broadcasts and decides, from stored rules, whether a message's sender
 * should be blocked, recording blocked and received messages in the app's own content providers
 * and notifications. onReceive refreshes every preference handle and may vibrate. For an MMS WAP
 * push it records the SIM slot, the HHMM time and the weekday, checks the MMSC setting, and then
 * either hands the intent to MmsPushTask and aborts the broadcast, or, below KitKat under the
 * stock-receiving settings, parses the PDU and saves, notifies and marks the message read itself.
 * A transaction-completed broadcast consumes the static pendingSender in the same way.
 * applyBlockRules walks black-list or white-list entries by number prefix and day/time schedules,
 * logging through addSmsLog and the notice methods; saveMmsRecord must run before
 * showMmsNotification because it sets the id the notification uses.
 */
package ru.zenvotia.safecallpro;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SqliteWrapper;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.DeliveryInd;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.ReadOrigInd;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import com.klinker.android.logger.Log;
import com.klinker.android.send_message.ApnUtils;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

/**
 * Instance fields are reassigned at the top of every onReceive call, so the private helpers depend
 * on onReceive having set prefs, mainPrefs and myPrefs first. currentTime and dayOfWeek are filled
 * only in the MMS push branch, and randomId only by saveMmsRecord.
 */
public class MmsReceiver extends BroadcastReceiver {
    /**
     * Last id produced by newRandomId inside saveMmsRecord. saveMmsRecord stores it in column
     * res11, and showMmsNotification parses it as the notification id, so for one message the two
     * calls must run in that order.
     */
    String randomId;
    /**
     * Current clock time packed as an HHMM integer (21:07 becomes 2107), compared in
     * applyBlockRules against schedule bounds that are read from preferences in the same HHMM
     * form.
     */
    int currentTime;
    /**
     * Calendar.DAY_OF_WEEK value, SUNDAY through SATURDAY, matched in applyBlockRules against the
     * per-day schedule switches.
     */
    int dayOfWeek;
    /**
     * The two list-entry codes, compared case-insensitively in blockServiceSms, that cause a
     * blocked list match to be journaled and announced.
     */
    String shortCodeA = "00";
    String shortCodeB = "02";
    String messageStatusAction = "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";
    SharedPreferences mainPrefs;
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
    MultiprocessMyPref1.Editor myPrefsEditor;
    SharedPreferences.Editor editor;
    AudioManager audioManager;
    Settings settings;
    /**
     * Static, so its value outlives this receiver object. The transaction-completed branch reads
     * it, saves and announces the MMS under this sender, then resets it to null.
     */
    static String pendingSender = null;
    static boolean processing = false;
    /**
     * Returns a random decimal string used both as the stored MMS id and as the notification id; a
     * new Random is created on every call.
     */
    private String newRandomId() {
        Random r = new Random();
        // nextInt(999990001) yields 0 to 999990000, and adding 9999 gives 9999 to 999999999. That
        // range fits an int, so showMmsNotification can parse the value back with
        // Integer.parseInt.
        int value = r.nextInt(999990001) + 9999;
        return String.valueOf(value);
    }
    /**
     * Returns the _id of the first row the provider gives for uri, or null when uri is null, the
     * query yields no rows, or anything throws. A null cursor also lands in the empty catch, so
     * callers must handle a null result.
     */
    private String getFirstRowId(Context context, Uri uri) {
        if (uri == null) return null;
        String rowId = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            // Only the first row in the provider's default order is read; no sort order is
            // requested.
            if (cursor.moveToNext()) {
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return rowId;
    }
    /**
     * Loads the Settings singleton and, when no MMSC URL is configured, starts default APN
     * initialisation through ApnUtils, which reports back to an ApnSetupListener.
     */
    private void loadSettings(Context context) {
        settings = Settings.getInstance(context);

        if (TextUtils.isEmpty(settings.getMmscUrl())) {
            requestApnSetup(context);
        }
    }
    /**
     * Journals a blocked message and raises at most one notice for it; this is the reporting step
     * of the block-all path in applyBlockRules.
     */
    private void notifyBlocked(Context context, String number, String message) {
        String mText = "";
        // Add message to journal
        addSmsLog(context, number, message);
        // A null or empty number is shown under the localized unknown label, while the journal
        // entry written by addSmsLog still gets the raw value.
        if (number != null) {
            if (number.isEmpty()) {
                mText = context.getResources().getString(R.string.unknown);
                // With parent_notice off, the journal notice is shown. With parent_notice on, a
                // notice appears only if child_notice is also on, and it is the SMS-style notice
                // carrying the last three characters of the number or label.
                if(!prefs.getBoolean("parent_notice", false)) {
                    showJournalNotice(context, mText);
                } else { // show only if parent notice is enabled
                    if (prefs.getBoolean("child_notice", false)) {
                        showSmsNotification(context, mText);
                    }
                }
            } else {
                if(!prefs.getBoolean("parent_notice", false)) {
                    showJournalNotice(context, number);
                } else { // show only if parent notice is enabled
                    if (prefs.getBoolean("child_notice", false)) {
                        showSmsNotification(context, number);
                    }
                }
            }
        } else {
            mText = context.getResources().getString(R.string.unknown);
            if(!prefs.getBoolean("parent_notice", false)) {
                showJournalNotice(context, mText);
            } else { // show only if parent notice is enabled
                if (prefs.getBoolean("child_notice", false)) {
                    showSmsNotification(context, mText);
                }
            }
        }
    }
    /**
     * Journals and announces a blocked list match only when the entry's code is one of the two
     * service codes and SMS blocking is on. Otherwise it does nothing, yet the callers in
     * applyBlockRules still report the message as blocked.
     */
    private void blockServiceSms(Context context, String shortCode, String address, String message) {
        // For an entry stored as 79001234567|||02, the code 02 matches shortCodeB and the message
        // is logged. A code of 01 leaves the blocked message unlogged and without a notice.
        if ((shortCode.equalsIgnoreCase(shortCodeA) || shortCode.equalsIgnoreCase(shortCodeB)) && prefs.getBoolean("blockforsms", true)) {
            // Add message to journal
            addSmsLog(context, address, message);

            // Notice about block
            if (!prefs.getBoolean("parent_notice", false)) {
                showJournalNotice(context, address);
            } else { // show only if parent notice is enabled
                if (prefs.getBoolean("child_notice", false)) {
                    showSmsNotification(context, address);
                }
            }
        }
    }
    /**
     * Looks up the thread of the sent MMS that a report refers to by matching the report's message
     * id against outgoing send-request rows. It returns -1 when it cannot settle on a single
     * thread.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long findThreadId(Context context, GenericPdu pdu, int type) {
        String messageId;
        long threadId = -1;

        // Type 134 is handled as a delivery indication and any other type as a read-origin
        // indication, so the PDU must really belong to the matching class or the cast fails.
        if (type == 134) {
            messageId = new String(((DeliveryInd) pdu).getMessageId());
        } else {
            messageId = new String(((ReadOrigInd) pdu).getMessageId());
        }

        StringBuilder sb = new StringBuilder(40);
        // The message id is SQL-escaped with DatabaseUtils.sqlEscapeString because it is placed
        // directly in the selection string rather than passed as a selection argument.
        sb.append(Telephony.Mms.MESSAGE_ID).append('=')
                .append(DatabaseUtils.sqlEscapeString(messageId)).append(" AND ")
                .append(Telephony.Mms.MESSAGE_TYPE).append('=')
                .append(PduHeaders.MESSAGE_TYPE_SEND_REQ);


        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms.THREAD_ID},
                sb.toString(), null, null);
        if (cursor != null) {
            try {
                // Exactly one matching row is required; zero rows, several rows or a null cursor
                // all leave threadId at -1.
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }
    /**
     * Fills in default APN settings through ApnUtils; the ApnSetupListener receives this receiver
     * and the context for its callback.
     */
    private void requestApnSetup(Context context) {
        ApnUtils.initDefaultApns(context, new ApnSetupListener(this, context));
    }
    /**
     * Shows the child-side notice about a deleted message, naming the sender only by its last
     * three characters together with the app name. Nothing is shown when the smsjournal preference
     * is off.
     */
    private void showSmsNotification(Context context, String sender) {
        if (prefs.getBoolean("smsjournal", true)) {
            // The substring keeps the tail of the sender, so +79001234567 becomes 567; the
            // localized unknown label passed by some callers is cut the same way.
            int noticeId = 0;
            // Show notice
            // Get last 3 digits from number
            String number = sender.substring(sender.length() - 3);
            //notification id
            noticeId = prefs.getInt("notice_fakemms", 24);
            //Create notification
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
            // Title
            nBuilder.setTicker(context.getResources().getString(R.string.notice_ticker));
            nBuilder.setContentTitle(context.getResources().getString(R.string.notice_title));
            // A blank or whitespace-only custom_appname falls back to the app_name resource, so
            // the text always carries an app name.
            String appname = prefs.getString("custom_appname", "").toString();
            if (appname.trim().equals(""))
                appname = context.getResources().getString(R.string.app_name);
            else appname = prefs.getString("custom_appname", "");
            // Content
            String content = context.getResources().getString(R.string.number);
            // The text reads: number label, the three digits, the first notice part, the app name
            // and the second notice part, separated by spaces and ending with a newline.
            content = content + " " +  number + " " +
                    context.getResources().getString(R.string.deleted_sms_notice_1) + " "
                    + appname + " " +
                    context.getResources().getString(R.string.deleted_sms_notice_2) + "\n  ";
            nBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // Icon
            nBuilder.setSmallIcon(R.drawable.ic_notice_sms);
            // Auto Canceled
            nBuilder.setAutoCancel(true);
            // Intent
            Intent nIntent = new Intent(context, MainActivity.class);
            // The action string tells MainActivity to open on the log. The TaskStackBuilder adds
            // MainActivity's declared parents so that Back leads through them.
            nIntent.setAction("ru.zenvotia.blockcall.Log");
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(nIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent nPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            // The pending intent uses request code 0 and FLAG_ONE_SHOT, so it can be fired only
            // once.
            nBuilder.setContentIntent(nPendingIntent);
            // Call notification
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from notice_fakemms, 24 by default, so each new notice replaces the
            // previous one instead of stacking.
            mNotificationManager.notify(noticeId, nBuilder.build());
        }
    }
    /**
     * Reports whether the MMS provider already holds a message with the same content location as
     * this notification indication, so a repeated download reference can be recognised.
     */
    private static boolean isDuplicateMms(Context context, NotificationInd header) {
        byte[] rawLocation = header.getContentLocation();
        // Without a content location nothing can be matched, and the message counts as new.
        if (rawLocation != null) {
            String location = new String(rawLocation);
            String selection = Telephony.Mms.CONTENT_LOCATION + " = ?";
            String[] selectionArgs = new String[]{location};
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms._ID},
                    selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    // Any matching row, regardless of box or state, counts as a duplicate; a null
                    // cursor counts as no match.
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }
    /**
     * Decides whether a message from sender is blocked, returning true if so, and journals or
     * notifies along the way. It relies on currentTime and dayOfWeek already set by onReceive.
     * Checks run in this order: unblockall, then block-all with its optional schedule, then the
     * list mode chosen by the mainPrefs tab value (1 black list, 2 white list, anything else
     * allows).
     */
    private boolean applyBlockRules( Context context, String sender, String textbody )
    {
        // блокировка полностью отключена
        if(prefs.getBoolean("unblockall", false))
            return false;
        // если активен режим Блокировать все
        // то дальнейшая проверка не имеет смысла
        if(prefs.getBoolean("blockall", false)) {
            // блокировать все по расписанию
            if (prefs.getBoolean("blockall_sw", false)){
                // получили время и день "С"
                Integer block_schfrom = Integer.parseInt(prefs.getString("ba_schfrom", "0000"));
                // получили время и день "По"
                Integer block_schtill = Integer.parseInt(prefs.getString("ba_schtill", "0000"));
                // попали в расписании или нет
                boolean scheduleResult = false;

                // сверим день и время
                if ((dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("ba_sch_day_Su", true)) || // воскресенье
                        (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("ba_sch_day_Mo", true)) || // понедельник
                        (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("ba_sch_day_Tu", true)) || // вторник
                        (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("ba_sch_day_We", true)) ||
                        (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("ba_sch_day_Th", true)) ||
                        (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("ba_sch_day_Fr", true)) ||
                        (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("ba_sch_day_Sa", true))) // суббота
                {
                    // попадаем в расписание или нет?
                    if (block_schfrom < block_schtill)
                    {
                        // Same-day window, inclusive at both ends: with 0800 to 2000, both 0800
                        // and 2000 fall inside and 2001 does not.
                        if ((currentTime >= block_schfrom) && (currentTime <= block_schtill))
                            scheduleResult = true;
                    } else
                    {
                        // A from value not below till means a window across midnight. With 2000 to
                        // 0800, 2230 passes the first test and 0730 the second. With the default
                        // 0000 to 0000, every time from 0 to 2359 matches, so the schedule covers
                        // the whole day.
                        if ((currentTime >= block_schfrom) && (currentTime <= 2359))
                            scheduleResult = true;
                        if (currentTime <= block_schtill)
                            scheduleResult = true;
                    }
                }
                // делаем отметку в списке сообщений, если попали в интервал
                if (scheduleResult)
                    notifyBlocked(context, sender, textbody);
                else
                    return false;

            }else{
                // просто блокируем все
                // сохраняем в Журнал факт блокировки входящего сообщения
                notifyBlocked(context, sender, textbody);
            }
            // In block-all mode the message is blocked, logged and noticed only inside the schedule.
            return true;
        }
        else
            // Normal mode
            // without block all settings
        {
            // Select mode: black or white list
            switch (mainPrefs.getInt("tab", 1)) {
                // Mode 1. Black list
                case 1:
                    // Check a sender number
                    if (sender != null){
                        // In black-list mode an empty sender is always reported as blocked;
                        // blockunknownnumber_sms only decides whether it is journaled and
                        // announced.
                        if (sender.isEmpty()) {
                            if (prefs.getBoolean("blockunknownnumber_sms", false)) { // blockunknownnumber_sms
                                // Save fact of blocking to journal
                                addSmsLog(context, sender, textbody);
                                // Show notice about blocking
                                String number = context.getResources().getString(R.string.unknown);
                                // The notice follows the same parent_notice and child_notice rule
                                // as notifyBlocked.
                                if (!prefs.getBoolean("parent_notice", false)) {
                                    showJournalNotice(context, number);
                                } else { // show only if parent notice is enabled
                                    // Show parent notice in the screen of child notice
                                    if (prefs.getBoolean("child_notice", false)) {
                                        showSmsNotification(context, number);
                                    }
                                }
                            }
                            //Blocked.
                            return true;
                        } else { // Known number
                            // Blocking of SMS is enabled
                            if (prefs.getBoolean("blockforsms", true)) {
                                // Get mode
                                boolean isGlobalSchedule = prefs.getBoolean("commonsch", false);
                                // Get start time
                                Integer schedule_from = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                                // Get end time
                                Integer schedule_till = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                                // Run cycle to apply schedule (or block if without it) by prefixes of the sender number
                                for (int i = 0; i < sender.length() - 1; i++) {
                                    // Prefix of the sender number
                                    String shortCode = sender.substring(0, sender.length() - i);
                                    // White list
                                    String wNumber = "xxx";
                                    // wNumber starts as the placeholder xxx. When the full sender
                                    // exists as a whitelist key, wNumber becomes the current
                                    // prefix, so the prefix branch below cannot match a
                                    // whitelisted sender. A stored value of xxx keeps the
                                    // placeholder, and a missing key leaves null, which
                                    // equalsIgnoreCase never matches.
                                    if (prefs.getBoolean("whiteinblack", true)) { // Check mode Whitelist in Blacklist
                                        wNumber = myPrefs.getString("wnumber_" + sender.toLowerCase(Locale.ENGLISH), null);
                                        if (wNumber != null && !wNumber.equals("xxx")) {
                                            wNumber = sender.substring(0, sender.length() - i);
                                        }
                                    }
                                    // Black list
                                    String lNumber = myPrefs.getString("number_" + shortCode.toLowerCase(Locale.ENGLISH), null);
                                    // Black-list entries are keyed number_ plus the lowercased
                                    // prefix and hold number|||code. The loop tries prefixes from
                                    // the full number down to two characters: for 12345 it asks
                                    // for 12345, 1234, 123 and 12, and the first prefix that
                                    // blocks returns.
                                    if (lNumber != null) { // Not empty
                                        // Split the entry of the list
                                        String[] sender_parts = lNumber.toString().split("\\|\\|\\|");
                                        // Number from the list
                                        String sender_s = sender_parts[0].trim();
                                        // Code from the list entry
                                        String shortCode_s = sender_parts[1].trim();
                                        // At i == 0 the prefix is the sender itself, so the
                                        // equality below always holds and an existing key for the
                                        // full number is enough. The whitelist is not consulted on
                                        // this path.
                                        if (i == 0) { // Full number
                                            // Если есть совпадение с самим номером, то он заблокирован
                                            if (sender.equalsIgnoreCase(shortCode)) {
                                                // Не используется общее расписание
                                                if (!isGlobalSchedule) {
                                                    // Проверим есть ли служебные коды в настройках
                                                    blockServiceSms(context, shortCode_s, sender, textbody);
                                                    // Автоматический ответ отправителю
                                                    Utility.sendAutoReply(context, sender, false);
                                                    // Without the common schedule, a full-number hit
                                                    // blocks immediately and sends an auto reply.
                                                    // Journaling and the notice happen only inside
                                                    // blockServiceSms, for the service codes.
                                                    return true;
                                                }
                                                // Используется общее расписание
                                                boolean isScheduleResult = false;
                                                // Сверяем день и время
                                                if ((dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su", true)) || // воскресенье
                                                        (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo", true)) || // понедельник
                                                        (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu", true)) || /// вторник
                                                        (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We", true)) ||
                                                        (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th", true)) ||
                                                        (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr", true)) ||
                                                        (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa", true))) {
                                                    // Период в пределах суток или пересекает сутки (например, с 20:00 до 8:00)
                                                    if (schedule_from < schedule_till) {
                                                        // This is the same HHMM window test as in block-all,
                                                        // here using commonschFrom and commonschTill with
                                                        // the sch_day_ switches. Equal bounds, including the
                                                        // 0000 defaults, again cover the whole day.
                                                        if ((currentTime >= schedule_from) && (currentTime <= schedule_till))
                                                            isScheduleResult = true;
                                                    } else {
                                                        if ((currentTime >= schedule_from) && (currentTime <= 2359))
                                                            isScheduleResult = true;
                                                        if (currentTime <= schedule_till)
                                                            isScheduleResult = true;
                                                    }
                                                }
                                                // Outside the common schedule a full-number hit does
                                                // not block; the loop moves on to shorter prefixes
                                                // and then to the absent-number rules.
                                                if (isScheduleResult) {
                                                    // Проверим есть ли служебные коды в настройках
                                                    blockServiceSms(context, shortCode_s, sender, textbody);
                                                    // Автоматический ответ отправителю
                                                    Utility.sendAutoReply(context, sender, false);
                                                    // Есть в расписании - заблокировали
                                                    Logger.logDebug("ZZF_ h3");
                                                    return true;
                                                }
                                            }
                                        } else { // Блокируем по префиксу номера
                                            // For shorter prefixes the stored number must equal
                                            // the prefix exactly and must not be the prefix set by
                                            // the whitelist check above.
                                            if (sender_s.equalsIgnoreCase(shortCode) && !sender_s.equalsIgnoreCase(wNumber)) {
                                                Logger.logDebug("ZZF_ h4");
                                                // Не используется общее расписание
                                                if (!isGlobalSchedule) {
                                                    // Проверим есть ли служебные коды в настройках
                                                    blockServiceSms(context, shortCode_s, sender, textbody);
                                                    // Prefix hits block without an auto reply, unlike
                                                    // full-number hits.
                                                    return true;
                                                }
                                                boolean isScheduleResult = false;
                                                // Сверяем день и время
                                                if ((dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su", true)) || // воскресенье
                                                        (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo", true)) || // понедельник
                                                        (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu", true)) || /// вторник
                                                        (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We", true)) ||
                                                        (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th", true)) ||
                                                        (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr", true)) ||
                                                        (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa", true))) {
                                                    // Период в пределах суток или пересекает сутки (например, с 20:00 до 8:00)
                                                    if (schedule_from < schedule_till) {
                                                        if ((currentTime >= schedule_from) && (currentTime <= schedule_till))
                                                            isScheduleResult = true;
                                                    } else {
                                                        if ((currentTime >= schedule_from) && (currentTime <= 2359))
                                                            isScheduleResult = true;
                                                        if (currentTime <= schedule_till)
                                                            isScheduleResult = true;
                                                    }
                                                }
                                                // Inside the schedule a prefix hit blocks; outside
                                                // it, the next shorter prefix is tried.
                                                if (isScheduleResult) {
                                                    // Проверим есть ли служебные коды в настройках
                                                    blockServiceSms(context, shortCode_s, sender, textbody);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Schedule for the numbers absent in the lists
                                boolean isInSchedule;
                                // Senders with no blocking list hit fall through to here. With the
                                // common schedule on, they count as in schedule only on an enabled
                                // weekday inside the common time window.
                                if (isGlobalSchedule) {
                                    isInSchedule = false;
                                    // Сверяем день и время
                                    if ((dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su", true)) || // воскресенье
                                            (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo", true)) || // понедельник
                                            (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu", true)) || /// вторник
                                            (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We", true)) ||
                                            (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th", true)) ||
                                            (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr", true)) ||
                                            (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa", true))) {
                                        // Период в пределах суток или пересекает сутки (например, с 20:00 до 8:00)
                                        if (schedule_from < schedule_till) {
                                            if ((currentTime >= schedule_from) && (currentTime <= schedule_till))
                                                isInSchedule = true;
                                        } else {
                                            if ((currentTime >= schedule_from) && (currentTime <= 2359))
                                                isInSchedule = true;
                                            if (currentTime <= schedule_till)
                                                isInSchedule = true;
                                        }
                                    }
                                } else {
                                    // Without the common schedule, absent numbers count as in
                                    // schedule at any time unless their own schedule switch is on.
                                    isInSchedule = true;
                                    // Own schedule of blocking the numbers absent in the lists
                                    boolean block_schsw = prefs.getBoolean("schsw_blockabsentnumber", false);
                                    Logger.logDebug("SSA_ block_schsw = " + block_schsw);
                                    // The absent-number schedule checks only the time window, not
                                    // the weekday, and uses the same across-midnight rule.
                                    if (block_schsw) {
                                        Integer block_schfrom = Integer.parseInt(prefs.getString("sch_from_blockabsentnumber", "0000"));
                                        Integer block_schtill = Integer.parseInt(prefs.getString("sch_till_blockabsentnumber", "0000"));
                                        Logger.logDebug("SSA_ block_schfrom = " + block_schfrom);
                                        Logger.logDebug("SSA_ block_schtill = " + block_schtill);
                                        isInSchedule = false;
                                        if (block_schfrom < block_schtill) {
                                            if ((currentTime >= block_schfrom) && (currentTime <= block_schtill))
                                                isInSchedule = true;
                                        } else {
                                            if ((currentTime >= block_schfrom) && (currentTime <= 2359))
                                                isInSchedule = true;
                                            if (currentTime <= block_schtill)
                                                isInSchedule = true;
                                        }
                                    }
                                }
                                // Is the number in the contacts blacklist
                                boolean isInContactsBlack = false;
                                // Whitelisting here means that whiteinblack is on and a wnumber_
                                // key exists for the full sender; prefixes are not considered.
                                boolean isInWhiteList = false;
                                // Is the number in Whitelist (if Whitelist in Blacklist is allowed)
                                if (prefs.getBoolean("whiteinblack", true)) {
                                    if (myPrefs.getString("wnumber_" + sender.toLowerCase(Locale.ENGLISH), null) != null)
                                        isInWhiteList = true;
                                }
                                // Run only if the option "blockabsentnumber_sms" is enabled
                                if (prefs.getBoolean("blockabsentnumber_sms", false)) {
                                    // With blockabsentnumber_sms on, a sender that is in schedule
                                    // and not whitelisted is blocked unless it has a numberC_
                                    // entry and is still found in the phone's contacts.
                                    if ( prefs.getBoolean("blockforsms", true)) { // Blocker is enabled
                                        // The number in the blacklist of contacts
                                        if (myPrefs.getString("numberC_" + sender.toLowerCase(Locale.ENGLISH), null) != null)
                                            isInContactsBlack = true;
                                        // If the number is in the contacts blacklist, but not in the contacts
                                        if (isInContactsBlack && !Utility.isNumberInContacts(context, sender) && !isInWhiteList && isInSchedule) {
                                            //Saved
                                            addSmsLog(context, sender, textbody);
                                            if (!prefs.getBoolean("parent_notice", false)) {
                                                showJournalNotice(context, sender);
                                            } else {
                                                if (prefs.getBoolean("child_notice", false)) {
                                                    showSmsNotification(context, sender);
                                                }
                                            }
                                            // Both blocking cases journal the message and raise
                                            // the usual parent or child notice before returning
                                            // true.
                                            return true;
                                        }
                                        // If the number is not in the contacts blacklist
                                        if (!isInContactsBlack && !isInWhiteList && isInSchedule) {
                                            //Saved
                                            addSmsLog(context, sender, textbody);
                                            if (!prefs.getBoolean("parent_notice", false)) {
                                                showJournalNotice(context, sender);
                                            } else {
                                                if (prefs.getBoolean("child_notice", false)) {
                                                    showSmsNotification(context, sender);
                                                }
                                            }
                                            return true;
                                        }
                                        // Reached only when the sender has a numberC_ entry and is
                                        // in the contacts, is whitelisted, or is out of schedule.
                                        // The contacts blacklist is then synced for this sender
                                        // and the message is allowed.
                                        Utility.syncContactBlacklist(context, sender);
                                    }
                                }
                            }
                        }
                    }else{//Unknown number - null Is it necessary to block anonymous numbers?
                        // A null sender is blocked, journaled and announced only when
                        // blockunknownnumber_sms is on; otherwise the switch breaks and the
                        // message is allowed.
                        if ( prefs.getBoolean("blockunknownnumber_sms", false)) { // blockunknownnumber_sms
                            // Save fact of blocking to journal
                            addSmsLog(context, sender, textbody);
                            // Show notice about blocking
                            String number = context.getResources().getString(R.string.unknown);
                            if (!prefs.getBoolean("parent_notice", false)) {
                                showJournalNotice(context, number);
                            } else { // show only if parent notice is enabled
                                // Show parent notice in the screen of child notice
                                if (prefs.getBoolean("child_notice", false)) {
                                    showSmsNotification(context, number);
                                }
                            }
                            //Blocked.
                            return true;
                        }
                    }
                    // Every black-list path that did not return ends here, and the method returns
                    // false.
                    break;
                // Mode 2. White list
                case 2:
                    // Check number of the sender
                    if (sender != null){
                        // Unlike black-list mode, white-list mode blocks an empty sender only when
                        // blockunknownnumber_sms is on and otherwise allows it.
                        if (sender.isEmpty()) {
                            if (prefs.getBoolean("blockunknownnumber_sms", false)) { // Unknown number blocker is enabled
                                // Save fact of blocking to journal
                                addSmsLog(context, sender, textbody);
                                // Show notice about blocking
                                String number = context.getResources().getString(R.string.unknown);
                                if (!prefs.getBoolean("parent_notice", false)) {
                                    showJournalNotice(context, number);
                                } else { // show only if parent notice is enabled
                                    // Show parent notice in the screen of child notice
                                    if (prefs.getBoolean("child_notice", false)) {
                                        showSmsNotification(context, number);
                                    }
                                }
                                return true;
                            }
                        } else {// Known number
                            // Get mode
                            boolean isGlobalSchedule = prefs.getBoolean("commonsch", false);
                            // Get start time
                            Integer schedule_from = Integer.parseInt(prefs.getString("commonschFrom", "0000"));
                            // Get end time
                            Integer schedule_till = Integer.parseInt(prefs.getString("commonschTill", "0000"));
                            // Value !isGlobalSchedule required to skip schedule checking
                            boolean isScheduleResult = !isGlobalSchedule;
                            // If global schedule is enabled
                            if (isGlobalSchedule) {
                                // Get day and time
                                // If the day and time are matches
                                if ((dayOfWeek == Calendar.SUNDAY && prefs.getBoolean("sch_day_Su", true)) || // воскресенье
                                        (dayOfWeek == Calendar.MONDAY && prefs.getBoolean("sch_day_Mo", true)) || // понедельник
                                        (dayOfWeek == Calendar.TUESDAY && prefs.getBoolean("sch_day_Tu", true)) || /// вторник
                                        (dayOfWeek == Calendar.WEDNESDAY && prefs.getBoolean("sch_day_We", true)) ||
                                        (dayOfWeek == Calendar.THURSDAY && prefs.getBoolean("sch_day_Th", true)) ||
                                        (dayOfWeek == Calendar.FRIDAY && prefs.getBoolean("sch_day_Fr", true)) ||
                                        (dayOfWeek == Calendar.SATURDAY && prefs.getBoolean("sch_day_Sa", true))) {
                                    // The period is in one or two days
                                    // In one day. For example: From 8:00 to 20:00
                                    if (schedule_from < schedule_till) {
                                        // isScheduleResult starts true when the common schedule is
                                        // off, so the whitelist applies at all times. With the
                                        // common schedule on, the whitelist is enforced only
                                        // inside the window, using the same HHMM rule as above.
                                        if ((currentTime >= schedule_from) && (currentTime <= schedule_till))
                                            isScheduleResult = true;
                                    } else { // The period is in two days. For example: From 20:00 to 8:00
                                        if ((currentTime >= schedule_from) && (currentTime <= 2359))
                                            isScheduleResult = true;
                                        if (currentTime <= schedule_till)
                                            isScheduleResult = true;
                                    }
                                }
                            }
                            // The day (and time) is fit
                            if (isScheduleResult) {
                                // Run cycle to apply whitelist by prefixes of the sender number
                                boolean block = false;
                                // This is the same prefix walk as the black list, down to two
                                // characters, over wnumber_ keys. Here block set to true means the
                                // sender was found on the whitelist and must pass.
                                for (int i = 0; i < sender.length() - 1; i++) {
                                    // Prefix of the sender number
                                    String shortCode = sender.substring(0, sender.length() - i);
                                    // White list entry
                                    String lNumber = myPrefs.getString("wnumber_" + shortCode.toLowerCase(Locale.ENGLISH), null);
                                    if (lNumber != null) {
                                        String pNumber = lNumber.toString().trim();
                                        // Split by delimiter
                                        String[] sender_parts = pNumber.split("\\|\\|\\|");
                                        // Number from the list
                                        String shortCode_l = sender_parts[0].trim();
                                        // Full number
                                        if (i == 0) {
                                            // At i == 0 an existing key for the full sender is
                                            // enough, since the sender always equals itself;
                                            // shorter prefixes must also equal the number stored
                                            // in the entry.
                                            Logger.logDebug("AAF_ 1wl block_common_schsw = " + isGlobalSchedule);
                                            // Check the full and short number for match
                                            if (sender.equalsIgnoreCase(shortCode)) {
                                                // A matching is found
                                                // Then do not block the number
                                                block = true;
                                            }
                                        } else { // For other prefixes
                                            // Check the prefix against the number from the list
                                            if (shortCode_l.equalsIgnoreCase(shortCode)) {
                                                // A matching is found
                                                // Then do not block the number
                                                block = true;
                                            }
                                        }
                                    }
                                }
                                // If the option "nothingblocked" is enabled
                                // Then not block the number anyway
                                if (prefs.getBoolean("nothingblocked", false))
                                    block = true;
                                // Only a sender with no whitelist hit, with nothingblocked off and
                                // SMS blocking on, is journaled, announced and blocked.
                                if (!block) // If the number is completely absent in the white list
                                    if (prefs.getBoolean("blockforsms", true)) {
                                        // Save fact of blocking to journal
                                        addSmsLog(context, sender, textbody);
                                        // Show notice about blocking
                                        if (!prefs.getBoolean("parent_notice", false)) {
                                            showJournalNotice(context, sender);
                                        } else { // show only if parent notice is enabled
                                            // Show parent notice in the screen of child notice
                                            if (prefs.getBoolean("child_notice", false)) {
                                                showSmsNotification(context, sender);
                                            }
                                        }
                                        return true;
                                    }
                            }
                        }
                    }else{// Unknown number (hide - null)
                        // Is it necessary to block anonymous numbers?
                        if ( prefs.getBoolean("blockunknownnumber_sms", false)) {
                            // Save fact of blocking to journal
                            addSmsLog(context, sender, textbody);
                            // Show notice about blocking
                            String number = context.getResources().getString(R.string.unknown);
                            if (!prefs.getBoolean("parent_notice", false)) {
                                showJournalNotice(context, number);
                            } else { // show only if parent notice is enabled
                                // Show parent notice in the screen of child notice
                                if (prefs.getBoolean("child_notice", false)) {
                                    showSmsNotification(context, number);
                                }
                            }
                            return true;
                        }
                    }
                    // White-list paths that did not block end here, for example a whitelisted
                    // sender or one outside the common schedule, and the message is allowed.
                    break;
                // Any tab value other than 1 or 2 applies no list and allows the message.
                default:
                    break;
            }
        }

        return false;
    }
    /**
     * Plays the default notification sound once. Any failure, such as getRingtone returning null,
     * is caught and only printed.
     */
    private void playRingtone(Context context) {
        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.i("TAG", "playRingSMS");
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Scans the whole inbox for the row with this _id and sets its read and seen flags. A null id,
     * or an id that is not in the inbox, changes nothing.
     */
    private void markMessageRead(Context mContext, String id) {
        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.i("TAG", "markMessageRead id="+id);
        // Marks read and seen the inbox row whose _id equals the given id.
        Cursor cur = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"), null, null, null, null);
        try {
            while (cur.moveToNext()) {
                String cur_id = cur.getString(cur.getColumnIndex("_id"));
                if (cur_id.equals(id)) {
                    String rowId = cur.getString(cur.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("read", true);
                    values.put("seen", true);
                    // The update targets the inbox URI with the id in the selection; only the
                    // first matching row is handled before the loop breaks.
                    mContext.getContentResolver().update(Uri.parse("content://mms/inbox"), values, "_id=" + rowId, null);

                    if (mainPrefs.getBoolean("debugtofile",false))
                        FileLog.i("Mms", " Read = "+id);
                    break;
                }
            }
        } catch (Exception e) {
            // Query or update failures, including a null cursor, are logged and swallowed, so a
            // failed mark leaves the rest of onReceive running.
            Log.e("Mark Read", "Error in Read: " + e.toString());
            if (mainPrefs.getBoolean("debugtofile",false))
                FileLog.d("Mms", "Error in Read: "+e.toString());
        } finally {
            if (cur != null)
                cur.close();
        }
    }
    /**
     * Inserts one blocked-message entry into the app log provider, but only when both smsjournal
     * and journal are on; both default to true.
     */
    private void addSmsLog(Context context, String number, String message) {
        if (prefs.getBoolean("smsjournal", true) && prefs.getBoolean("journal", true)) {
            Logger.logInfo("Add SMS log");

            // Sim card
            String smssim = mainPrefs.getString("smssim", "-1");
            // The type code records the SIM slot saved by onReceive: 221 for slot 0, 222 for slot
            // 1, and 22 for -1 or any other value.
            String type = "22";
            if (smssim.equalsIgnoreCase("0")) {
                type = "221";
            }
            if (smssim.equalsIgnoreCase("1")) {
                type = "222";
            }

            // DateTime
            Calendar now = Calendar.getInstance();
            // date_time is stored as milliseconds since the epoch, written as a decimal string.
            Long smstime = now.getTimeInMillis();
            String smstimelong = Long.toString(smstime);

            // Add log to DB
            ContentValues CV = new ContentValues();
            CV.put("number", number);
            CV.put("text", message);
            CV.put("type", type);
            CV.put("date_time", smstimelong);
            // The insert goes to Constants.contentLogUri with the columns number, text, type and
            // date_time; the returned URI is only logged.
            Uri newid = context.getContentResolver().insert(Constants.contentLogUri, CV);
            Log.d("Mms", "insert, result Uri : " + newid.toString());
        }
    }
    /**
     * Posts the incoming-MMS notification, titled with the sender's contact name, which opens
     * MainActivity with the insms action.
     */
    private void showMmsNotification(Context context, String sender) {
        // Find sender
        String mName = Utility.getContactName(context, sender);

        // Notification id from the generated mms id
        int noticeId = 111; // fallback id if no mms id was generated
        // Each saved MMS gets its own randomId, so these notifications stack rather than replace
        // one another. 111 is used only when saveMmsRecord has not yet run on this receiver
        // object.
        if (randomId != null)
            noticeId = Integer.parseInt(randomId);

        //Create notification
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        // Title
        nBuilder.setTicker(context.getResources().getString(R.string.mms));
        nBuilder.setContentTitle(mName);
        nBuilder.setContentText("MMS");

        // Icon
        nBuilder.setSmallIcon(R.drawable.ic_notice_mms);
        // Auto Canceled
        nBuilder.setAutoCancel(true);
        // Intent
        Intent nIntent = new Intent(context, MainActivity.class);
        // The action string tells MainActivity which screen to open; the back stack built below
        // holds MainActivity's declared parents.
        nIntent.setAction("ru.zenvotia.blockcall.insms");
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(nIntent);
        // Gets a PendingIntent containing the entire back stack
        PendingIntent nPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        nBuilder.setContentIntent(nPendingIntent);

        // Call notification
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(noticeId, nBuilder.build());
    }
    /**
     * Adds a row for an incoming MMS to the app's message provider, with a running per-sender MMS
     * count and a fresh random id; mmsidsql is the system MMS id the caller passes in.
     */
    private void saveMmsRecord(Context context, String sender, String mmsidsql) {
        Logger.logInfo("senddialogSMS");
        Cursor c = null;
        int mmsCount = 0;
        // Text and attachment stay empty on this path, so the row records the arrival but not the
        // content.
        String smsText = "";
        String smsAttach = "";
        // randomId is replaced here before anything else, and showMmsNotification reads it
        // afterwards.
        randomId = newRandomId();
        Calendar now = Calendar.getInstance();
        Long smstime = now.getTimeInMillis();
        String smstimelong = Long.toString(smstime);
        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG", " id= "+mmsidsql);


        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG", "sender = "+sender);

        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG","date = "+smstimelong);

        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG"," idmms = "+randomId);

        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG"," text = "+smsText);

        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG"," attach = "+smsAttach);

        try {
            // Counts existing rows from the same sender, compared case-insensitively, whose res1
            // column is 1, which is how MMS rows are marked below. Any exception stops the count
            // at the rows already seen.
            c = context.getContentResolver().query(Constants.contentSmsUri, null, null, null, null);
            if (c != null) {
                c.moveToFirst();

                if (c.moveToFirst()) {
                    while (!c.isAfterLast()){//cur - not empty
                        String number = c.getString(c.getColumnIndex("number"));
                        String type = c.getString(c.getColumnIndex("res1")); //get type mms

                        if (sender.equalsIgnoreCase(number) && type.equalsIgnoreCase("1")) {
                            mmsCount++;
                        }

                        c.moveToNext();
                    }
                } //end if cur not empty

            }
        } catch (Exception e) {
            Logger.logDebug("Exception: " + e.getMessage());
        }
        finally {
            try {
                if ( c != null && ! c.isClosed() ) {
                    c.close();
                }
            }
            catch (Exception ex) {
                Logger.logDebug("Exception: " + ex.getMessage());
            }
        }


        Logger.logDebug("Added new mms 1");
        ContentValues CV = new ContentValues();
        CV.put("number", sender);
        CV.put("name",sender);
        CV.put("type", "1");
        CV.put("text", smsText);
        CV.put("date_time", smstimelong);
        CV.put("res1", "1");
        CV.put("res2", "");
        CV.put("res3", "");
        CV.put("res4", "");
        CV.put("res5", "1");
        CV.put("res6", smsAttach);
        CV.put("res7", mmsidsql);
        CV.put("res8","");
        CV.put("res9", "");
        // res10 holds the new count including this message: with two earlier MMS rows from the
        // sender it is stored as 3.
        mmsCount++;
        CV.put("res10", String.valueOf(mmsCount));
        // randomId cannot be null here because it was just set, so res11 carries the same value
        // the notification uses.
        if (randomId != null)
            CV.put("res11", randomId); // id mms
        else
            CV.put("res11", "");
        CV.put("res12","");
        CV.put("res13","");
        CV.put("res14","");
        CV.put("res15","");
        CV.put("res16","");
        // The row has fixed values type 1, res1 1 and res5 1; res7 holds the system MMS id, and
        // the other reserved columns are empty strings.
        Uri newid = context.getContentResolver().insert(Constants.contentSmsUri, CV);
        Log.d("Mms", "insert, result Uri : " + newid.toString());
        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.d("TAG","insert, result Uri : " + newid.toString());
    }
    /**
     * Posts the generic deleted-message notice, with fixed resource texts, that opens the log
     * screen; it is shown only when smsjournal and journal are both on.
     */
    public void showJournalNotice(Context mContext, String body) {
        if (prefs.getBoolean("smsjournal", true) && prefs.getBoolean("journal", true)) {
            // The id is read from notice_mms, 23 by default, so each new journal notice replaces
            // the previous one.
            int noticeId = 0;

            // notification id
            noticeId = prefs.getInt("notice_mms", 23);

            //Create notification
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext);
            // Title
            nBuilder.setContentTitle(mContext.getResources().getString(R.string.deleted_message_mes));
            nBuilder.setContentText(mContext.getResources().getString(R.string.deleted_message_text));
            nBuilder.setTicker(mContext.getResources().getString(R.string.deleted_message_ticker));
            // Icon
            nBuilder.setSmallIcon(R.drawable.ic_callrec);
            // Auto Canceled
            nBuilder.setAutoCancel(true);
            // Intent
            Intent nIntent = new Intent(mContext, MainActivity.class);
            nIntent.setAction("ru.zenvotia.blockcall.Log");
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addParentStack(MainActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(nIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent nPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            nBuilder.setContentIntent(nPendingIntent);

            // Call notification
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Uses the same one-shot, request-code 0 back stack as the SMS notice, differing only
            // in texts, icon and id.
            mNotificationManager.notify(noticeId, nBuilder.build());
        }
    }
    /**
     * Entry point for every broadcast delivered to this receiver. It sets up the preference
     * fields, may vibrate, then handles an MMS WAP push and, independently, a
     * transaction-completed action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("TAG", "OnReceive");
        // MainPref is a private preference file, while prefs and myPrefs are read through the
        // project's multiprocess preference classes.
        mainPrefs = context.getSharedPreferences("MainPref", 0);
        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(context);
        myPrefsEditor = myPrefs.edit();
        editor = mainPrefs.edit();

        if (mainPrefs.getBoolean("debugtofile",false))
            FileLog.i("TAG", "onreceive");

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate
        if (prefs.getBoolean("optnotifvibr", true)) {
            // The 400 ms vibration happens for any received action, before the action is checked,
            // when optnotifvibr is on and the ringer is not silent.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vib.vibrate(400);
            }
        }

        // Only a WAP push whose MIME type is the MMS type enters this branch.
        if (intent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) && "application/vnd.wap.mms-message".equals(intent.getType()))
        {
            // запомним через какую SIM пришло сообщение
            String smsSIM = "-1";
            // проанализируем режим для 1 SIM или значение -1
            if (mainPrefs.getBoolean("dualsim", false)) {
                // получили из телефона сим-слот
                try {
                    // In dual-SIM mode the slot comes from the simId extra (-1 if absent) and is
                    // stored as smssim for addSmsLog. Missing extras throw and are only logged,
                    // which leaves the previous smssim in place.
                    smsSIM  = String.valueOf(intent.getExtras().getInt("simId", -1));

                    editor.putString("smssim", smsSIM);
                    editor.apply();
                    Logger.logVerbose("smsSIM = "+smsSIM);
                    if (mainPrefs.getBoolean("debugtofile",false))
                        FileLog.d("TAG", "callingSIM = "+smsSIM);
                }catch(Exception e){
                    Logger.logError(e.getMessage());
                    if (mainPrefs.getBoolean("debugtofile",false))
                        FileLog.d("TAG", e.getMessage());
                }
            }// end dualSIM
            else{
                // Single-SIM mode always records -1, which addSmsLog turns into type 22.
                editor.putString("smssim", "-1");
                editor.apply();
            }

            // текущее время (дата)
            Calendar calendar = Calendar.getInstance();
            // текущие минуты
            int currentMinutes = calendar.get(Calendar.MINUTE);
            // текущий час
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

            // Hour and minute are zero-padded to two digits and joined, so 09:05 becomes 0905 and
            // parses to 905, the HHMM form the schedule bounds use.
            currentTime = Integer.parseInt(String.format("%1$02d", currentHour)
                    + String.format("%1$02d", currentMinutes));

            // текущий день недели
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Runs on every MMS push, so a missing MMSC URL starts APN setup.
            loadSettings(context);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // On KitKat and later this branch is always taken; below KitKat it is taken only when
            // receive_with_stock is off and override is on (override defaults to true).
            if ((!sharedPref.getBoolean("receive_with_stock", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && sharedPref.getBoolean("override", true) ) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG"," if ");

                // Mms downloading
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
                // The partial wake lock is acquired with a 5000 ms timeout, so it releases itself
                // without an explicit release call.
                wakeLock.acquire(5000);

                new MmsPushTask(this, context).execute(intent);

                Log.v("mms_receiver", context.getPackageName() + " received and aborted");
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG", context.getPackageName() + " received and aborted");

                abortBroadcast(); // Dont allow other receivers of WAP_PUSH_DELIVER_ACTION to receive this message anymore
                // Returning here skips the transaction-completed check below for this intent.
                return;
            }
            else {
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG"," else");

                // Not reached on KitKat and above
                clearAbortBroadcast();
                // Below KitKat with stock receiving, clearAbortBroadcast lets other receivers keep
                // the push, and this app only broadcasts that a new MMS arrived through the stock
                // path.
                Intent i = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                i.putExtra("receive_through_stock", true);
                context.sendBroadcast(i);

                // The raw push PDU from the data extra is parsed only to read the sender.
                byte[] data = intent.getByteArrayExtra("data");
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.i("Mms", "REM_ pushData = " + data);


                GenericPdu mPdu = new PduParser(data).parse();

                String mmsid="0";
                // The system MMS id is guessed as the first row's _id plus one, so 41 gives 42; a
                // null or non-numeric id leaves 0.
                String pid = getFirstRowId(context, Uri.parse("content://mms/"));
                try {
                    mmsid = String.valueOf(Integer.parseInt(pid) + 1);
                    if (mainPrefs.getBoolean("debugtofile",false))
                        FileLog.d("TAG", " id from uri ="+mmsid);
                } catch (Exception e) {
                }

                // The sender address is taken from the PDU's From header as text.
                String sender = mPdu.getFrom().getString().toString();

                // Saving comes before notifying so showMmsNotification finds the new randomId.
                // Marking read uses the guessed id, so it changes nothing if no inbox row has that
                // id yet.
                saveMmsRecord(context, sender, mmsid);
                showMmsNotification(context, sender);
                markMessageRead(context, mmsid);

                Log.v("mms_receiver", context.getPackageName() + " received and not aborted");
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG", context.getPackageName() + " received and aborted");
            }
        }


        // Checked separately from the push branch: any intent with this action announces a
        // completed download when a pending sender is known.
        if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {
            if (mainPrefs.getBoolean("debugtofile",false))
                FileLog.i("TAG","TRANSACTION_COMPLETED_ACTION");

            // The first inbox row's id is taken as the id of the completed message.
            String mmsidsqlatincompleted =  getFirstRowId(context, Uri.parse("content://mms/inbox"));

            String pPhone = pendingSender;
            if (pPhone!=null) {
                // Ring, save, notify and mark read follow the stock-path sequence, again with
                // saving before notifying.
                playRingtone(context);
                saveMmsRecord(context, pPhone, mmsidsqlatincompleted);
                showMmsNotification(context, pPhone);
                markMessageRead(context, mmsidsqlatincompleted);
                pPhone = null;
                // Clearing the static stops a later completion from attributing another message to
                // the same sender.
                pendingSender = null;
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG", "sender = "+pPhone);
            }else{
                if (mainPrefs.getBoolean("debugtofile",false))
                    FileLog.d("TAG", "sender null ");
            }
            // Only logs the sendermms value from MainPref; it plays no part in the handling above.
            if (mainPrefs.getBoolean("debugtofile",false))
                FileLog.d("TAG", "sender from prefs = "+mainPrefs.getString("sendermms", ""));
        }
    }
}
