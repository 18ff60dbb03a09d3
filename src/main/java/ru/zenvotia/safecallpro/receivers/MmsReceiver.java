/*
 * Handles incoming MMS pushes and finished MMS downloads, checks each sender against the app's
 * black list, white list and time schedules, and writes its own message and block log rows.
 * onReceive handles two broadcasts. On a WAP push it records the SIM slot, the time and the
 * settings, then either reports the message straight away (stock receiving before KitKat) or hands
 * the raw push to PushTask. PushTask parses the push, calls shouldBlock, and stores or drops the
 * message; a stored notification can start a download. When the TRANSACTION_COMPLETED broadcast
 * arrives later, it picks up the static lastSender set by PushTask to record, notify and mark the
 * new message read.
 */
package ru.zenvotia.safecallpro.receivers;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.android.mms.transaction.NotificationTransaction;
import com.android.mms.transaction.TransactionService;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.DeliveryInd;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.ReadOrigInd;
import com.klinker.android.logger.Log;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Transaction;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.DebugFileLog;
import ru.zenvotia.safecallpro.MainActivity;
import ru.zenvotia.safecallpro.MmsSettings;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;

/**
 * One instance serves one broadcast. Fields filled at the start of onReceive (the preference
 * handles, timeOfDay and dayOfWeek) are read later by shouldBlock on PushTask's background thread.
 */
public class MmsReceiver extends BroadcastReceiver {

    /**
     * timeOfDay holds the current hour and minute as one HHMM integer, so schedule bounds stored
     * as strings such as "0830" compare with plain integer order. dayOfWeek uses Calendar's
     * numbering, 1 for Sunday through 7 for Saturday.
     */
    int timeOfDay, dayOfWeek;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Static because the system builds a new receiver for each broadcast. PushTask sets lastSender
     * when it starts a download, and the TRANSACTION_COMPLETED broadcast reads it in another instance.
     */
    static boolean unmatched = false;
    static String lastSender;
    /**
     * prefs holds the blocking switches and schedules, read with get(key, default).
     */
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    /**
     * myPrefs holds the per-number entries that shouldBlock looks up under the lower-cased keys
     * "number_", "wnumber_" and "numberC_" followed by a number or a number prefix.
     */
    MultiprocessMyPref1.MultiprocessSharedMyPref1 myPrefs;
    MultiprocessMyPref1.Editor myPrefsEntry;
    /**
     * Set by recordMms to a fresh random id. showNewMmsNotification parses it as the notification
     * id, so recordMms must run first for each new message.
     */
    String mmsId;
    AudioManager audioManager;
    /**
     * The two list-entry modes that make blockIfListed log and notify a blocked message. They are
     * compared case-insensitively with the second "|||"-separated field of a "number_" entry.
     */
    String blockCodeA = "00";
    String blockCodeB = "02";
    String messageStatusAction = "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    /**
     * The two action checks are independent ifs rather than an else chain. The vibration check at
     * the top and the completion block at the end both test the same TRANSACTION_COMPLETED action,
     * so they act on the same broadcast, and the vibration comes before the ringtone played below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("TAG", "OnReceive");
        // These handles are fetched on every broadcast because the system creates a new receiver
        // for each one, so no instance state survives between calls.
        sharedPrefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        prefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
        myPrefs = MultiprocessMyPref1.getDefaultSharedPreferences(context);
        myPrefsEntry = myPrefs.edit();
        prefsEditor = sharedPrefs.edit();

        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("TAG", "onreceive");

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Vibrates once when a completed transaction with a known sender is announced below, unless
        // the ringer is silent.
        if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION") && lastSender != null
                && prefs.get("optnotifvibr", true) && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(400);
        }

        if ((intent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)) && ("application/vnd.wap.mms-message".equals(intent.getType()))) {

            // The SIM slot is saved under "smssim" before any blocking runs, because logSms reads
            // it to choose the log type for this push. A missing "simId" extra stores "-1", the
            // same value the single-SIM branch writes.
            if (sharedPrefs.getBoolean("dualsim", false)) {

                try {
                    Bundle bundle = intent.getExtras();
                    int slotId = bundle.getInt("simId", -1);
                    prefsEditor.putString("smssim", String.valueOf(slotId));
                    prefsEditor.apply();
                    AppLog.info("smsSIM = " + slotId);
                    if (sharedPrefs.getBoolean("debugtofile", false))
                        DebugFileLog.debug("TAG", "callingSIM = " + slotId);
                } catch (Exception e) {
                    AppLog.error(e.getMessage());
                    if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", e.getMessage());
                }

            } else {

                prefsEditor.putString("smssim", "-1");
                prefsEditor.apply();

            }

            // Example: at 09:05 the two zero-padded parts are "09" and "05", which concatenate to
            // "0905" and parse to 905. Midnight gives 0 and 23:59 gives 2359, the bounds the
            // schedule checks rely on.
            Calendar cal = Calendar.getInstance();
            int minute = cal.get(Calendar.MINUTE);
            timeOfDay = Integer.parseInt(String.format("%1$02d", cal.get(Calendar.HOUR_OF_DAY)) + (String.format("%1$02d", minute)));
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            // initSettings may start an APN reload that finishes asynchronously, so the settings
            // can still be empty when PushTask runs.
            initSettings(context);

            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Both the stock-receive preference and a false "override" lead here, but only below
            // KitKat. On KitKat and later every MMS push goes through PushTask and shouldBlock.
            if ((defaultPrefs.getBoolean("receive_with_stock", false) || !defaultPrefs.getBoolean("override", true))
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " else");

                // This branch lets the push continue to other receivers and does no blocking. It
                // only reports the message and writes the app's own records.
                clearAbortBroadcast();

                // Announces a new MMS flagged as received through the stock path. PushTask sends
                // the same intent when auto-download is off.
                Intent mmsIntent = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                mmsIntent.putExtra("receive_through_stock", true);
                context.sendBroadcast(mmsIntent);

                byte[] data = intent.getByteArrayExtra("data");
                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("Mms", "REM_ pushData = " + data);

                // This parse is not null-checked, unlike the one in PushTask. A null result or a
                // missing sender throws in the getFrom chain below.
                GenericPdu parsed = new PduParser(data).parse();

                String id = "0";

                try {
                    // The highest existing id is not known here, so the id is inferred from the
                    // first row the provider returns for the whole MMS table.
                    String lastId = getIdFromUri(context, Uri.parse("content://mms/"));
                    // The new message is taken to be the row after the last one: "41" gives "42".
                    // A null id fails to parse and leaves id at "0".
                    id = String.valueOf(Integer.parseInt(lastId) + 1);

                    if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " id from uri =" + id);

                } catch (Exception e) {
                    // keep the default id
                }

                String sender = parsed.getFrom().getString().toString();

                // recordMms sets mmsId before showNewMmsNotification reads it as the notification
                // id. markMessageRead then matches this inferred id against inbox ids.
                recordMms(context, sender, id);
                showNewMmsNotification(context, sender);
                markMessageRead(context, id);

                Log.v("mms_receiver", context.getPackageName() + " received and not aborted");
                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", context.getPackageName() + " received and aborted");

            } else {

                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " if ");

                // A partial wake lock with a 5000 ms timeout keeps the CPU awake while PushTask
                // starts. It releases itself, so no release call is needed.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
                wakeLock.acquire(5000);

                // The task reads the pdu bytes from the same intent on a background thread. The
                // parse, the preference lookups and the content provider writes all happen off the
                // main thread.
                new PushTask(context).execute(intent);

                Log.v("mms_receiver", context.getPackageName() + " received and aborted");

                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", context.getPackageName() + " received and aborted");

                // This runs right after the task is queued, so other receivers are stopped from
                // seeing the push whether or not the message is later blocked.
                abortBroadcast();

            }

        }

        if (intent.getAction().equals("android.intent.action.TRANSACTION_COMPLETED_ACTION")) {

            if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("TAG", "TRANSACTION_COMPLETED_ACTION");

            // The message just downloaded is taken to be the first row the inbox provider returns.
            // A query failure gives null, which markMessageRead then fails to match.
            String id = getIdFromUri(context, Uri.parse("content://mms/inbox"));

            // lastSender is set only in PushTask just before it starts the download service. A
            // completion with no pending sender in this process gets no ringtone, record or
            // notification.
            if (lastSender != null) {

                playRingtone(context);
                recordMms(context, lastSender, id);
                showNewMmsNotification(context, lastSender);
                markMessageRead(context, id);

                // Clearing the sender makes sure the next completion broadcast is not credited to
                // this sender unless a new download sets it again.
                lastSender = null;

                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "sender = " + lastSender);

            } else {

                if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "sender null ");

            }

            if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "sender from prefs = " + sharedPrefs.getString("sendermms", ""));

        }

    }

    /**
     * nextInt(999990001) returns 0 to 999990000, so the result runs from 9999 to 999999999. That
     * stays inside int range, which showNewMmsNotification needs when it parses the value as a
     * notification id.
     */
    private String generateId() {
        return String.valueOf(9999 + new Random().nextInt(999990001));
    }

    private void initSettings(Context context) {
        // Settings are reloaded through ApnUtils.initDefaultApns only when no MMSC is stored. The reload
        // finishes later in the callback and is not waited for.
        this.settings = MmsSettings.getInstance(context);
        if (TextUtils.isEmpty(this.settings.getMmscUrl())) {
            this.reloadSettings(context);
        }
    }

    /**
     * Read only through initSettings and replaced by the reload callback. None of the other
     * methods shown read it.
     */
    private MmsSettings settings;

    /**
     * initDefaultApns runs asynchronously. The forced getInstance in the callback replaces the
     * cached settings once the default APNs are stored.
     */
    private void reloadSettings(final Context context) {
        ApnUtils.initDefaultApns(context, new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                settings = MmsSettings.getInstanceForced(context, true);
            }
        });
    }

    /**
     * Returns the "_id" of the first row the provider returns for the uri, or null when the uri is
     * null, there are no rows or the query throws. A null cursor throws on moveToNext, and the
     * catch turns that into null.
     */
    private String getIdFromUri(Context context, Uri uri) {
        if (uri != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToNext()) {
                    return cursor.getString(cursor.getColumnIndex("_id"));
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Runs the parsing, the blocking decision and the persistence for one push off the main
     * thread. It returns nothing and reports results only through the provider, the download
     * service, broadcasts and the static lastSender.
     */
    private class PushTask extends AsyncTask<Intent, Void, Void> {

        private Context context;
        Uri savedUri = null;

        public PushTask(Context context) {
            this.context = context;
        }

        @TargetApi(19)
        @Override
        protected Void doInBackground(Intent... intents) {

            if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "doInBackground");

            byte[] pushData = intents[0].getByteArrayExtra("data");
            PduParser parser = new PduParser(pushData);
            GenericPdu pdu = parser.parse();

            if (null == pdu) {
                Log.e("Mms", "Invalid PUSH data");
            } else {

                // A missing From header gives a null sender. shouldBlock handles null separately
                // from an empty address.
                String sender = pdu.getFrom() != null ? pdu.getFrom().getString().toString().trim() : null;

                // A message passes only when shouldBlock returns false. A blocked push is dropped
                // without being persisted. A delivery report has no sender and is not checked.
                if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_DELIVERY_IND || !shouldBlock(context, sender, "MMS")) {

                    if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "sender = " + sender);

                    Log.v("Mms", "Go to receive mms");
                    // The persister writes into the system MMS provider. Each case below picks a
                    // different target and follow-up.
                    PduPersister p = PduPersister.getPduPersister(context);
                    ContentResolver cr = context.getContentResolver();
                    int type = pdu.getMessageType();
                    if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "type = " + type);
                    try {
                        switch (type) {
                            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                                // Delivery and read reports are stored only when exactly one sent
                                // message with the same message id exists. Otherwise getThreadId
                                // returns -1 and the report is dropped without being saved.
                                long threadId = getThreadId(context, pdu, type);
                                if (threadId != -1) {

                                    boolean group;

                                    // The group setting comes from the shared Transaction settings
                                    // when they can be read. If that call throws, the default
                                    // "group_message" preference is used, defaulting to true.
                                    try {
                                        group = Transaction.settings.getGroup();
                                    } catch (Exception e) {
                                        group = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("group_message", true);
                                    }

                                    // After persisting into the inbox, the row's THREAD_ID is
                                    // overwritten with the thread of the original sent message.
                                    // The report is filed in that conversation instead of whatever
                                    // thread persist gave it.
                                    savedUri = p.persist(pdu, Uri.parse("content://mms/inbox"), true, group, null, intents[0].getIntExtra("subscription", -1));
                                    ContentValues values = new ContentValues(1);
                                    values.put(Telephony.BaseMmsColumns.THREAD_ID, threadId);
                                    SqliteWrapper.update(context, cr, savedUri, values, null, null);
                                }
                                break;
                            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                                NotificationInd nInd = (NotificationInd) pdu;

                                // When enabled, a content location that ends in '=' gets the
                                // transaction id bytes appended. For example, a location ending in
                                // "t=" with transaction id "42" becomes one ending in "t=42". This
                                // is done before the duplicate check so stored and new locations
                                // compare in the same form.
                                if (MmsConfig.getTransIdEnabled()) {
                                    byte[] contentLocation = nInd.getContentLocation();
                                    if ('=' == contentLocation[contentLocation.length - 1]) {
                                        byte[] transactionId = nInd.getTransactionId();
                                        byte[] contentLocationWithId = new byte[contentLocation.length + transactionId.length];
                                        System.arraycopy(contentLocation, 0, contentLocationWithId, 0, contentLocation.length);
                                        System.arraycopy(transactionId, 0, contentLocationWithId, contentLocation.length, transactionId.length);
                                        nInd.setContentLocation(contentLocationWithId);
                                    }
                                }

                                // A notification whose content location already exists in the MMS
                                // provider is skipped, so a repeated push does not create a second
                                // inbox row or download.
                                if (!hasDuplicate(context, nInd)) {

                                    boolean group;

                                    try {
                                        group = Transaction.settings.getGroup();
                                    } catch (Exception e) {
                                        group = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("group_message", true);
                                    }

                                    // allowAutoDownload is called twice. Its value decides both
                                    // the third persist argument and whether a download starts, so
                                    // the two results are expected to agree.
                                    savedUri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI,
                                            !NotificationTransaction.allowAutoDownload(context), group, null, intents[0].getIntExtra("subscription", -1));

                                    if (NotificationTransaction.allowAutoDownload(context)) {

                                        // The service receives the stored row's uri and type 0,
                                        // plus a flag that is true on Lollipop and later. savedUri
                                        // must not be null here because toString is called on it.
                                        Intent transactionIntent = new Intent(context, TransactionService.class);
                                        transactionIntent.putExtra("uri", savedUri.toString());
                                        transactionIntent.putExtra("type", 0);
                                        transactionIntent.putExtra("receive_with_new_method", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

                                        // The sender is stored in the static field before
                                        // startService, so the TRANSACTION_COMPLETED broadcast
                                        // handled by a later receiver instance can find it.
                                        lastSender = sender;
                                        context.startService(transactionIntent);
                                    } else {

                                        Intent mmsIntent = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
                                        mmsIntent.putExtra("receive_through_stock", true);
                                        context.sendBroadcast(mmsIntent);
                                    }
                                }
                                break;
                            default:
                                Log.e("Mms", "Received unrecognized PDU.");
                        }
                    } catch (MmsException e) {
                        Log.e("Mms", "Failed to save the data from PUSH: type=" + type, e);
                    } catch (RuntimeException e) {
                        Log.e("Mms", "Unexpected RuntimeException.", e);
                    }

                }
            }

            return null;
        }

        /**
         * Runs on the main thread and forwards to onResult, whose body is empty in this class.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            onResult(aVoid);
        }

        protected void onResult(Void aVoid) {
        }
    }

    /**
     * Returns the thread id of the single sent message whose message id matches the report. It
     * returns -1 when no row matches, when more than one row matches, or when the cursor is null.
     */
    @TargetApi(19)
    private static long getThreadId(Context context,
                                    GenericPdu pdu,
                                    int type) {
        StringBuilder queryBuilder = new StringBuilder(40);

        // The pdu is cast by type, so the caller must pass a DeliveryInd for a delivery report and
        // a ReadOrigInd for the read-report type. Any other type falls into the ReadOrigInd cast.
        String idValue = type == PduHeaders.MESSAGE_TYPE_DELIVERY_IND
                ? new String(((DeliveryInd) pdu).getMessageId())
                : new String(((ReadOrigInd) pdu).getMessageId());

        // sqlEscapeString quotes the id and doubles any single quotes inside it, so an id of ab'c
        // becomes 'ab''c' in the selection. Only rows of the sent-request message type are
        // matched.
        queryBuilder.append(Telephony.Mms.MESSAGE_ID).append('=')
                .append(DatabaseUtils.sqlEscapeString(idValue))
                .append(" AND ").append(Telephony.Mms.MESSAGE_TYPE).append('=').append(PduHeaders.MESSAGE_TYPE_SEND_REQ);

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms.THREAD_ID}, queryBuilder.toString(), null, null);

        if (cursor != null) {
            try {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns true when the push must be dropped. Checks run in this order: the global unblock
     * switch, the block-all switch with its own schedule, then the black or white list chosen by
     * the "tab" setting. Most branches that return true first log the message and show a
     * notification. A return of false lets PushTask persist the message.
     */
    private boolean shouldBlock(Context context, String sender, String body) {

        if (prefs.get("unblockall", false)) {
            return false;
        }

        // With "blockall" and no schedule, every message is logged and notified as blocked. With a
        // schedule, the message is logged, notified and blocked only inside the window; outside it
        // the message passes and the list checks below do not run, as for SMS and calls.
        if (prefs.get("blockall", false)) {

            // Without the block-all schedule the message is blocked at once. blockSender falls
            // back to the "unknown" label for an empty or null sender.
            if (!prefs.get("blockall_sw", false)) {
                blockSender(context, sender, body);
                return true;
            }

            // All schedule checks in this method share one rule. If from is less than till, the
            // window is from..till inclusive. Otherwise it wraps midnight: time >= from or time <=
            // till. For example, 2200 to 0600 covers 2330 and 0530 but not 1200. Equal bounds,
            // including the "0000" defaults, satisfy time >= from at every minute and so cover the
            // whole day.
            int found_block_common = 0;
            int blockcall_schfrom = Integer.parseInt(prefs.get("ba_schfrom", "0000"));
            int blockcall_schtill = Integer.parseInt(prefs.get("ba_schtill", "0000"));

            // inside the scheduled days and hours
            if (dayOfWeek == 1 && prefs.get("ba_sch_day_Su", true)
                    || dayOfWeek == 2 && prefs.get("ba_sch_day_Mo", true)
                    || dayOfWeek == 3 && prefs.get("ba_sch_day_Tu", true)
                    || dayOfWeek == 4 && prefs.get("ba_sch_day_We", true)
                    || dayOfWeek == 5 && prefs.get("ba_sch_day_Th", true)
                    || dayOfWeek == 6 && prefs.get("ba_sch_day_Fr", true)
                    || dayOfWeek == 7 && prefs.get("ba_sch_day_Sa", true)) {
                if (blockcall_schfrom < blockcall_schtill) {
                    if (timeOfDay >= blockcall_schfrom && timeOfDay <= blockcall_schtill) {
                        found_block_common = 1;
                    }
                } else {
                    if (timeOfDay >= blockcall_schfrom && timeOfDay <= 2359) {
                        found_block_common = 1;
                    }
                    if (timeOfDay <= blockcall_schtill) {
                        found_block_common = 1;
                    }
                }
            }
            if (found_block_common == 1) {
                blockSender(context, sender, body);
            }
            return found_block_common == 1;
        }

        // Any "tab" value other than 1 or 2 falls to the default case, which blocks nothing.
        switch (sharedPrefs.getInt("tab", 1)) {

            case 1: // Black list

                if (sender != null) {
                    // An empty sender in black-list mode returns true whether or not
                    // "blockunknownnumber_sms" is set. The preference only decides whether the
                    // block is logged and notified.
                    if (sender.isEmpty()) {

                        if (prefs.get("blockunknownnumber_sms", false)) {

                            logSms(context, sender, body);

                            String senderName = context.getResources().getString(R.string.unknown);

                            if (!prefs.get("parent_notice", false)) {
                                showBlockedNotification(context, senderName);
                            } else if (prefs.get("child_notice", false)) {
                                showBonusNotification(context, senderName);
                            }
                        }
                        return true;
                    }

                    // With "blockforsms" off, a non-empty sender skips every black-list check and
                    // leaves the switch through the break below, so the message passes.
                    if (prefs.get("blockforsms", true)) {

                        boolean block_common_schsw = prefs.get("commonsch", false);
                        int block_common_schfrom = Integer.parseInt(prefs.get("commonschFrom", "0000"));
                        int block_common_schtill = Integer.parseInt(prefs.get("commonschTill", "0000"));

                        // The loop shortens the sender one character at a time from the end and
                        // stops before a single character remains. For "12345" it tries "12345",
                        // "1234", "123" and "12". An entry stored under a shorter prefix can
                        // therefore match longer numbers.
                        for (int i = 0; i < sender.length() - 1; i++) {

                            String senderFind = sender.substring(0, sender.length() - i);
                            String whiteRes = "xxx";
                            // whiteRes is "xxx" when the white-in-black check is off, and null
                            // when the full sender has no "wnumber_" entry. When the entry exists
                            // and is not "xxx", whiteRes becomes the current prefix, which makes
                            // the prefix comparison below reject the match.
                            if (prefs.get("whiteinblack", true)) {
                                whiteRes = myPrefs.getString("wnumber_" + sender.toLowerCase(Locale.ENGLISH), null);
                                if (whiteRes != null && !whiteRes.equals("xxx")) {
                                    whiteRes = sender.substring(0, sender.length() - i);
                                }
                            }

                            String senderRes = myPrefs.getString("number_" + senderFind.toLowerCase(Locale.ENGLISH), null);

                            if (senderRes != null) {

                                // A stored entry is split on "|||". The first field is the listed
                                // number and the second is the mode passed to blockIfListed, so a
                                // matched entry needs at least two fields.
                                String[] notes = senderRes.toString().split("\\|\\|\\|");

                                String listedNumber = notes[0].trim();
                                String mode = notes[1].trim();

                                // The full-length pass needs only that the key exists. Shorter
                                // prefixes also need the listed number itself to equal the prefix
                                // and not to equal whiteRes.
                                if (i == 0) {
                                    if (sender.equalsIgnoreCase(senderFind)) {
                                        // Without the common schedule an exact match returns true
                                        // right away. This holds even when the mode is neither
                                        // block code and blockIfListed logs nothing, so the push
                                        // is still dropped.
                                        if (!block_common_schsw) {
                                            blockIfListed(context, mode, sender, body);
                                            AppActions.onNumberBlocked(context, sender, false);
                                            return true;
                                        }

                                        // With the common schedule on, an exact match is blocked
                                        // only inside the day and time window. Outside it the loop
                                        // goes on to shorter prefixes and then to the
                                        // absent-number checks.
                                        int found_block_common = 0;

                                        if (dayOfWeek == 1 && prefs.get("sch_day_Su", true)
                                                || dayOfWeek == 2 && prefs.get("sch_day_Mo", true)
                                                || dayOfWeek == 3 && prefs.get("sch_day_Tu", true)
                                                || dayOfWeek == 4 && prefs.get("sch_day_We", true)
                                                || dayOfWeek == 5 && prefs.get("sch_day_Th", true)
                                                || dayOfWeek == 6 && prefs.get("sch_day_Fr", true)
                                                || dayOfWeek == 7 && prefs.get("sch_day_Sa", true)) {
                                            if (block_common_schfrom < block_common_schtill) {
                                                if (timeOfDay >= block_common_schfrom && timeOfDay <= block_common_schtill) {
                                                    found_block_common = 1;
                                                }
                                            } else {
                                                if (timeOfDay >= block_common_schfrom && timeOfDay <= 2359) {
                                                    found_block_common = 1;
                                                }
                                                if (timeOfDay <= block_common_schtill) {
                                                    found_block_common = 1;
                                                }
                                            }
                                        }
                                        if (found_block_common == 1) {

                                            blockIfListed(context, mode, sender, body);
                                            AppActions.onNumberBlocked(context, sender, false);

                                            AppLog.debug("ZZF_ h3");
                                            return true;
                                        }

                                    }
                                } else if (listedNumber.equalsIgnoreCase(senderFind) && !listedNumber.equalsIgnoreCase(whiteRes)) {
                                    // The prefix branch drops the message like the exact branch
                                    // but does not call AppActions.onNumberBlocked.
                                    AppLog.debug("ZZF_ h4");
                                    if (!block_common_schsw) {
                                        blockIfListed(context, mode, sender, body);
                                        return true;
                                    }

                                    int found_block_common = 0;

                                    if (dayOfWeek == 1 && prefs.get("sch_day_Su", true)
                                            || dayOfWeek == 2 && prefs.get("sch_day_Mo", true)
                                            || dayOfWeek == 3 && prefs.get("sch_day_Tu", true)
                                            || dayOfWeek == 4 && prefs.get("sch_day_We", true)
                                            || dayOfWeek == 5 && prefs.get("sch_day_Th", true)
                                            || dayOfWeek == 6 && prefs.get("sch_day_Fr", true)
                                            || dayOfWeek == 7 && prefs.get("sch_day_Sa", true)) {
                                        if (block_common_schfrom < block_common_schtill) {
                                            if (timeOfDay >= block_common_schfrom && timeOfDay <= block_common_schtill) {
                                                found_block_common = 1;
                                            }
                                        } else {
                                            if (timeOfDay >= block_common_schfrom && timeOfDay <= 2359) {
                                                found_block_common = 1;
                                            }
                                            if (timeOfDay <= block_common_schtill) {
                                                found_block_common = 1;
                                            }
                                        }
                                    }
                                    if (found_block_common == 1) {
                                        blockIfListed(context, mode, sender, body);
                                        return true;
                                    }
                                }
                            }
                        }

                        // Reached when no list entry blocked the message. inSchedule gates the
                        // absent-number checks below. It follows the common schedule when that is
                        // on. Otherwise it is 1 unless the absent-number schedule is on, and that
                        // schedule checks only the time, never the weekday.
                        int inSchedule;
                        if (block_common_schsw) {
                            inSchedule = 0;

                            if (dayOfWeek == 1 && prefs.get("sch_day_Su", true)
                                    || dayOfWeek == 2 && prefs.get("sch_day_Mo", true)
                                    || dayOfWeek == 3 && prefs.get("sch_day_Tu", true)
                                    || dayOfWeek == 4 && prefs.get("sch_day_We", true)
                                    || dayOfWeek == 5 && prefs.get("sch_day_Th", true)
                                    || dayOfWeek == 6 && prefs.get("sch_day_Fr", true)
                                    || dayOfWeek == 7 && prefs.get("sch_day_Sa", true)) {
                                if (block_common_schfrom < block_common_schtill) {
                                    if (timeOfDay >= block_common_schfrom && timeOfDay <= block_common_schtill) {
                                        inSchedule = 1;
                                    }
                                } else {
                                    if (timeOfDay >= block_common_schfrom && timeOfDay <= 2359) {
                                        inSchedule = 1;
                                    }
                                    if (timeOfDay <= block_common_schtill) {
                                        inSchedule = 1;
                                    }
                                }
                            }
                        } else {
                            inSchedule = 1;
                            boolean block_schsw = prefs.get("schsw_blockabsentnumber", false);
                            AppLog.debug("SSA_ block_schsw = " + block_schsw);
                            if (block_schsw) {
                                int block_schfrom = Integer.parseInt(prefs.get("sch_from_blockabsentnumber", "0000"));
                                int block_schtill = Integer.parseInt(prefs.get("sch_till_blockabsentnumber", "0000"));
                                AppLog.debug("SSA_ block_schfrom = " + block_schfrom);
                                AppLog.debug("SSA_ block_schtill = " + block_schtill);
                                inSchedule = 0;
                                if (block_schfrom < block_schtill) {
                                    if (timeOfDay >= block_schfrom && timeOfDay <= block_schtill) {
                                        inSchedule = 1;
                                    }
                                } else {
                                    if (timeOfDay >= block_schfrom && timeOfDay <= 2359) {
                                        inSchedule = 1;
                                    }
                                    if (timeOfDay <= block_schtill) {
                                        inSchedule = 1;
                                    }
                                }
                            }
                        }

                        // A "wnumber_" entry for the full sender exempts it from both
                        // absent-number blocks below, but only when white-in-black checking is on.
                        int whiteFound = 0;
                        if (prefs.get("whiteinblack", true)
                                && myPrefs.getString("wnumber_" + sender.toLowerCase(Locale.ENGLISH), null) != null) {
                            whiteFound = 1;
                        }

                        // With absent-number blocking on, a sender with a "numberC_" entry is
                        // blocked inside the schedule unless it is a contact or white-listed. A
                        // sender without that entry is blocked inside the schedule unless
                        // white-listed, and there is no contact check in that case. Anything else
                        // is reported through onNumberPassed.
                        int cachedFound = 0;
                        if (prefs.get("blockabsentnumber_sms", false) && prefs.get("blockforsms", true)) {
                            if (myPrefs.getString("numberC_" + sender.toLowerCase(Locale.ENGLISH), null) != null) {
                                cachedFound = 1;
                            }
                            if (cachedFound == 1 && !AppActions.isContact(context, sender) && whiteFound == 0 && inSchedule == 1) {

                                logSms(context, sender, body);

                                if (!prefs.get("parent_notice", false)) {
                                    showBlockedNotification(context, sender);
                                } else if (prefs.get("child_notice", false)) {
                                    showBonusNotification(context, sender);
                                }
                                return true;
                            }
                            // Both branches return true, so only a message that is not logged
                            // reaches onNumberPassed.
                            if (cachedFound == 0 && whiteFound == 0 && inSchedule == 1) {

                                logSms(context, sender, body);

                                if (!prefs.get("parent_notice", false)) {
                                    showBlockedNotification(context, sender);
                                } else if (prefs.get("child_notice", false)) {
                                    showBonusNotification(context, sender);
                                }
                                return true;
                            }
                            AppActions.onNumberPassed(context, sender);
                        }

                    }

                    break;
                }

                // Only a null sender reaches this point, because every non-null sender leaves the
                // switch through the break above. It is blocked under the "unknown" label when
                // unknown-number blocking is on.
                if (prefs.get("blockunknownnumber_sms", false)) {

                    logSms(context, sender, body);

                    String senderName = context.getResources().getString(R.string.unknown);

                    if (!prefs.get("parent_notice", false)) {
                        showBlockedNotification(context, senderName);
                    } else if (prefs.get("child_notice", false)) {
                        showBonusNotification(context, senderName);
                    }

                    return true;
                }

                break;

            case 2: // White list

                if (sender != null) {
                    // In white-list mode an empty sender is blocked only when
                    // "blockunknownnumber_sms" is set. Otherwise it leaves the switch and passes.
                    if (sender.isEmpty()) {

                        if (prefs.get("blockunknownnumber_sms", false)) {

                            logSms(context, sender, body);

                            String senderName = context.getResources().getString(R.string.unknown);

                            if (!prefs.get("parent_notice", false)) {
                                showBlockedNotification(context, senderName);
                            } else if (prefs.get("child_notice", false)) {
                                showBonusNotification(context, senderName);
                            }

                            return true;
                        }
                        break;
                    }

                    boolean block_common_schsw = prefs.get("commonsch", false);
                    int block_common_schfrom = Integer.parseInt(prefs.get("commonschFrom", "0000"));
                    int block_common_schtill = Integer.parseInt(prefs.get("commonschTill", "0000"));
                    int found_block_common = 0;

                    // Without the common schedule the white-list check always applies. With the
                    // schedule on, it applies only inside the day and time window, and outside it
                    // every sender passes.
                    boolean blocked = true;
                    if (block_common_schsw) {
                        blocked = false;

                        if (dayOfWeek == 1 && prefs.get("sch_day_Su", true)
                                || dayOfWeek == 2 && prefs.get("sch_day_Mo", true)
                                || dayOfWeek == 3 && prefs.get("sch_day_Tu", true)
                                || dayOfWeek == 4 && prefs.get("sch_day_We", true)
                                || dayOfWeek == 5 && prefs.get("sch_day_Th", true)
                                || dayOfWeek == 6 && prefs.get("sch_day_Fr", true)
                                || dayOfWeek == 7 && prefs.get("sch_day_Sa", true)) {
                            if (block_common_schfrom < block_common_schtill) {
                                if (timeOfDay >= block_common_schfrom && timeOfDay <= block_common_schtill) {
                                    found_block_common = 1;
                                }
                            } else {
                                if (timeOfDay >= block_common_schfrom && timeOfDay <= 2359) {
                                    found_block_common = 1;
                                }
                                if (timeOfDay <= block_common_schtill) {
                                    found_block_common = 1;
                                }
                            }
                        }
                        if (found_block_common == 1) {
                            blocked = true;
                        }
                    }

                    if (blocked) {

                        int precheck = 0;

                        // Uses the same prefix walk as the black list, this time over "wnumber_"
                        // keys. A full-length key match is enough, while a shorter prefix also
                        // needs the stored number to equal that prefix.
                        for (int i = 0; i < sender.length() - 1; i++) {

                            String senderRes = sender.substring(0, sender.length() - i);
                            String number_ctrl = myPrefs.getString("wnumber_" + senderRes.toLowerCase(Locale.ENGLISH), null);

                            if (number_ctrl != null) {

                                String listedNumber = number_ctrl.toString().trim().split("\\|\\|\\|")[0].trim();

                                if (i == 0) {

                                    AppLog.debug("AAF_ 1wl block_common_schsw = " + block_common_schsw);

                                    if (sender.equalsIgnoreCase(senderRes)) {
                                        precheck = 1;
                                    }
                                } else if (listedNumber.equalsIgnoreCase(senderRes)) {
                                    precheck = 1;
                                }

                            }

                        }

                        // a white-listed sender, or "nothingblocked", lets the message through
                        if ((prefs.get("nothingblocked", false) ? 1 : precheck) == 0 && prefs.get("blockforsms", true)) {

                            logSms(context, sender, body);

                            if (!prefs.get("parent_notice", false)) {
                                showBlockedNotification(context, sender);
                            } else if (prefs.get("child_notice", false)) {
                                showBonusNotification(context, sender);
                            }

                            return true;
                        }
                    }

                    break;
                }

                // As in the black list, only a null sender reaches this point, and it is blocked
                // under the "unknown" label only when unknown-number blocking is on.
                if (prefs.get("blockunknownnumber_sms", false)) {

                    logSms(context, sender, body);

                    String senderName = context.getResources().getString(R.string.unknown);

                    if (!prefs.get("parent_notice", false)) {
                        showBlockedNotification(context, senderName);
                    } else if (prefs.get("child_notice", false)) {
                        showBonusNotification(context, senderName);
                    }

                    return true;
                }

                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Logs the message, then shows one notification. With "parent_notice" off it shows the blocked
     * notice. With "parent_notice" and "child_notice" both on it shows the bonus notice. With only
     * "parent_notice" on it shows nothing.
     */
    private void blockSender(Context context, String sender, String body) {

        logSms(context, sender, body);

        if (sender != null && !sender.isEmpty()) {
            if (!prefs.get("parent_notice", false)) {
                showBlockedNotification(context, sender);
            } else if (prefs.get("child_notice", false)) {
                showBonusNotification(context, sender);
            }
        } else {
            String senderName = context.getResources().getString(R.string.unknown);
            if (!prefs.get("parent_notice", false)) {
                showBlockedNotification(context, senderName);
            } else if (prefs.get("child_notice", false)) {
                showBonusNotification(context, senderName);
            }
        }
    }

    /**
     * Logs and notifies only for entries whose mode is one of the two block codes, and only while
     * "blockforsms" is on. The caller decides separately whether to drop the message.
     */
    private void blockIfListed(Context context, String mode, String sender, String body) {

        if ((mode.equalsIgnoreCase(blockCodeA) || mode.equalsIgnoreCase(blockCodeB)) && prefs.get("blockforsms", true)) {

            logSms(context, sender, body);

            if (!prefs.get("parent_notice", false)) {
                showBlockedNotification(context, sender);
            } else if (prefs.get("child_notice", false)) {
                showBonusNotification(context, sender);
            }
        }
    }

    /**
     * Any failure getting or playing the default notification sound is printed and ignored, so the
     * rest of the completion handling still runs.
     */
    private void playRingtone(Context context) {
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("TAG", "playRingSMS");
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the inbox MMS whose id starts with the given id as read.
     */
    private void markMessageRead(Context context, String id) {
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("TAG", "markMessageRead id=" + id);
        Uri uri = Uri.parse("content://mms/inbox");
        // Scans the whole inbox in provider order and updates only the first row whose id starts
        // with the given string. With id "4", a row with id "41" returned before id "4" would be
        // the one marked. A null id throws in startsWith, and the catch logs it.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("_id")).startsWith(id)) {
                    String messageId = cursor.getString(cursor.getColumnIndex("_id"));
                    ContentValues mContentValues = new ContentValues();
                    mContentValues.put("read", true);
                    mContentValues.put("seen", true);
                    // Both "read" and "seen" are set, so the system no longer counts this message
                    // as new. The app shows its own notification for it instead.
                    context.getContentResolver().update(Uri.parse("content://mms/inbox"),mContentValues,"_id=" + messageId, null);
                    if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.info("Mms", " Read = " + id);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Mark Read", "Error in Read: " + e.toString());
            if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("Mms","Error in Read: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds a row to the app's block log. It does nothing unless both "smsjournal" and "journal"
     * are on, and both default to true.
     */
    private void logSms(Context context, String number, String text) {

        if (!prefs.get("smsjournal", true)) return;

        if (prefs.get("journal", true)) {

            AppLog.logVerbose("Add SMS log");

            // The log type follows the SIM slot saved in onReceive: "0" gives "221", "1" gives
            // "222", and anything else, including the "-1" default, keeps "22".
            String smstype = "22";
            smstype = (sharedPrefs.getString("smssim", "-1").equalsIgnoreCase("0")) ? "221" : smstype;//none or sim1
            smstype = (sharedPrefs.getString("smssim", "-1").equalsIgnoreCase("1")) ? "222" : smstype;//sim2

            String result = Long.toString(Calendar.getInstance().getTimeInMillis());

            ContentValues lCv = new ContentValues();
            lCv.put("number", number);
            lCv.put("text", text);
            lCv.put("type", smstype);
            lCv.put("date_time", result);

            // insert may return null, and toString on that result would throw, so the log line
            // assumes the insert succeeded.
            Uri r = context.getContentResolver().insert(ProviderUris.LOG_URI, lCv);
            Log.d("Mms", "insert, result Uri : " + r.toString());
        }

    }

    /**
     * Shows the new-message notice with the contact name found for the sender. Tapping it opens
     * MainActivity with the "insms" action on a back stack built from its declared parents.
     */
    private void showNewMmsNotification(Context context, String sender) {

        String senderName = AppActions.getContactName(context, sender);

        // The notification id is the random mmsId from the latest recordMms call, so each new MMS
        // gets its own notice. The fallback 111 is used only when no record has been made yet in
        // this instance.
        int mId = 111;
        if (mmsId != null) mId = Integer.parseInt(mmsId);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context);
        n.setTicker(context.getResources().getString(R.string.in_new_sms));
        n.setContentTitle(senderName);
        n.setContentText("MMS");
        n.setSmallIcon(R.drawable.ic_mms_white_24dp);
        n.setAutoCancel(true);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.zenvotia.blockcall.insms");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);

        stackBuilder.addNextIntent(intent);
        PendingIntent pIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_ONE_SHOT
        );
        n.setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationManager.notify(mId, n.build());
    }

    /**
     * Writes one "MMS" row to the app's message table with empty text. The row keeps the provider
     * message id, a count of earlier rows for the same number and a freshly generated mmsId.
     */
    private void recordMms(Context context, String number, String mmsMessageId) {

        AppLog.logVerbose("senddialogSMS");

        this.mmsId = generateId();
        String smstype = "1";

        String dateTime = Long.toString(Calendar.getInstance().getTimeInMillis());

        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " id= " + mmsMessageId);
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "sender = " + number);
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "date = " + dateTime);
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " idmms = " + mmsId);
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " text = " + "");
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", " attach = " + "");

        Cursor cursorDetail = null;
        // Counts earlier rows with the same number and res1 "1", the value this method writes
        // itself. For example, two earlier MMS rows from the number give res10 "3". A query
        // failure leaves the count at 0 and the insert still happens.
        int previousCount = 0;
        try {
            cursorDetail = context.getContentResolver().query(ProviderUris.SMS_URI, null, null, null, null);
            if (cursorDetail != null) {
                if (cursorDetail.moveToFirst()) {
                    cursorDetail.moveToFirst();
                    while (!cursorDetail.isAfterLast()) {
                        String senderRes = cursorDetail.getString(cursorDetail.getColumnIndex("number"));
                        String typeRes = cursorDetail.getString(cursorDetail.getColumnIndex("res1"));
                        // A row with a null res1 throws here, and the catch ends the count early
                        // with the rows counted so far.
                        if (number.equalsIgnoreCase(senderRes) && typeRes.equalsIgnoreCase("1")) previousCount++;
                        cursorDetail.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.debug("Exception: " + e.getMessage());
        } finally {
            try {
                if (cursorDetail != null && !cursorDetail.isClosed()) {
                    cursorDetail.close();
                }
            } catch (Exception e) {
                AppLog.debug("Exception: " + e.getMessage());
            }
        }

        AppLog.debug("Added new mms 1");

        ContentValues lCv = new ContentValues();
        lCv.put("number", number);
        lCv.put("name", number);
        lCv.put("type", smstype);
        lCv.put("text", "");
        lCv.put("date_time", dateTime);
        lCv.put("res1", "1");
        lCv.put("res2", "");
        lCv.put("res3", "");
        lCv.put("res4", "");
        lCv.put("res5", "1");
        lCv.put("res6", "");
        lCv.put("res7", mmsMessageId);//mms id
        lCv.put("res8", "");
        lCv.put("res9", "");
        lCv.put("res10", String.valueOf(previousCount + 1));
        // The same mmsId is used as the notification id in showNewMmsNotification, which links the
        // stored row to its notice.
        lCv.put("res11", mmsId != null ? mmsId : "");
        lCv.put("res12", "");
        lCv.put("res13", "");
        lCv.put("res14", "");
        lCv.put("res15", "");
        lCv.put("res16", "");

        Uri r = context.getContentResolver().insert(ProviderUris.SMS_URI, lCv);
        Log.d("Mms", "insert, result Uri : " + r.toString());
        if (sharedPrefs.getBoolean("debugtofile", false)) DebugFileLog.debug("TAG", "insert, result Uri : " + r.toString());

    }

    /**
     * Also gated by the two journal switches. The id comes from "notice_mms", defaulting to 23, so
     * each new blocked-MMS notice replaces the previous one instead of stacking.
     */
    public void showBlockedNotification(Context context, String sname) {

        if (!prefs.get("smsjournal", true)) return;

        if (prefs.get("journal", true)) {

            int mId = prefs.get("notice_mms", 23);
            NotificationCompat.Builder n = new NotificationCompat.Builder(context);
            n.setContentTitle(context.getResources().getString(R.string.blocked_sms));
            n.setContentText(context.getResources().getString(R.string.app_name));
            n.setTicker(context.getResources().getString(R.string.sms_has_been_blocked));
            n.setSmallIcon(R.drawable.ic_stat_sms_blocked);
            n.setAutoCancel(true);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("ru.zenvotia.blockcall.Log");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(intent);
            PendingIntent pIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_ONE_SHOT
            );
            n.setContentIntent(pIntent);

            NotificationManager notificationManager =
                    (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.notify(mId, n.build());
        }

    }

    /**
     * Shows the bonus-style notice instead of a block notice. It uses the last three characters of
     * the sender, so the name passed in must have at least three characters. It is gated only by
     * "smsjournal", not by "journal".
     */
    private void showBonusNotification(Context context, String senderNum) {

        if (prefs.get("smsjournal", true)) {

            String number = senderNum.substring(senderNum.length() - 3);

            // The fixed id comes from "notice_fakemms", defaulting to 24, so repeated notices
            // replace one another.
            int mId = prefs.get("notice_fakemms", 24);
            NotificationCompat.Builder n = new NotificationCompat.Builder(context);
            n.setTicker(context.getResources().getString(R.string.congratulations));
            n.setContentTitle(context.getResources().getString(R.string.you_have_bonus));
            // A blank "custom_appname" falls back to the built-in name resource. Otherwise the
            // stored name is read again and used as it is.
            String cname = prefs.get("custom_appname", "").toString();
            if (cname.trim().equals("")) {
                cname = context.getResources().getString(R.string.black_swan);
            } else {
                cname = prefs.get("custom_appname", "");
            }
            n.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(context.getResources().getString(R.string.bonus_call) + " " + number + " " + context.getResources().getString(R.string.in_the_app_black_swan) + " " + cname + " " + context.getResources().getString(R.string.press_to_open) + "\n" + "  "));
            n.setSmallIcon(R.drawable.ic_launcher_swan);
            n.setAutoCancel(true);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("ru.zenvotia.blockcall.Log");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(intent);
            PendingIntent pIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_ONE_SHOT
            );
            n.setContentIntent(pIntent);

            NotificationManager notificationManager =
                    (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.notify(mId, n.build());

        }
    }

    /**
     * Returns true when any MMS row already has the same content location. A notification without
     * a content location, or a failed query that returns a null cursor, counts as not a duplicate.
     */
    private static boolean hasDuplicate(Context context, NotificationInd nInd) {
        byte[] rawLocation = nInd.getContentLocation();
        if (rawLocation != null) {
            String location = new String(rawLocation);
            // The location goes in as a bound argument rather than being pasted into the
            // selection, so its characters need no escaping.
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    Telephony.Mms.CONTENT_URI, new String[]{Telephony.Mms._ID}, Telephony.Mms.Inbox.CONTENT_LOCATION + " = ?", new String[]{location}, null);
            if (cursor != null) {
                try {
                    int count = cursor.getCount();
                    if (count > 0) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

}
