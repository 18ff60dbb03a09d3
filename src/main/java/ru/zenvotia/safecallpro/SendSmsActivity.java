/*
 * Opens a conversation from the "numi" and "nami" extras, restores its draft and lists the thread;
 * the send button runs send(), which hands the text to sendMessage and then reloads the thread.
 * loadThread builds one parameterized selection on the numbers and uses it both to read the rows
 * and to mark them read. onPause saves or removes the draft under draftKey(), which a subclass may
 * override, so the draft follows whatever numbers the screen holds at that moment.
 */
package ru.zenvotia.safecallpro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.safecallpro.adapters.SmsListAdapter;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;
import ru.zenvotia.safecallpro.model.SmsItem;

/**
 * A conversation: the messages of the app's SMS store with the numbers of the "numi" list (names in
 * "nami"), oldest first, and a reply sent to all of them. An unsent text is kept as the draft
 * "draftmess_" plus the numbers in MainPref.
 */
public class SendSmsActivity extends Activity {

    ArrayList<String> numbers;
    ArrayList<String> names;
    EditText recipientView;
    EditText messageView;
    ListView listView;
    SharedPreferences mainPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendsms_layout);
        mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        // After these fallbacks numbers is never null; without names, names is the numbers list
        // itself, so the recipient line shows the bare numbers.
        numbers = getIntent().getStringArrayListExtra("numi");
        names = getIntent().getStringArrayListExtra("nami");
        if (numbers == null) numbers = new ArrayList<String>();
        if (names == null) names = numbers;

        recipientView = (EditText) findViewById(R.id.recipient);
        messageView = (EditText) findViewById(R.id.messageText);
        listView = (ListView) findViewById(android.R.id.list);
        // The field shows names and is disabled, so the recipients here cannot be edited unless a
        // subclass enables the field.
        recipientView.setText(TextUtils.join(", ", names));
        recipientView.setEnabled(false);
        // draftKey() is built from numbers, so it must run after they are set; with no saved draft
        // the field starts empty.
        messageView.setText(mainPrefs.getString(draftKey(), ""));

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        loadThread();
    }

    /**
     * Sends the typed text to every number of the conversation and shows it in the thread.
     */
    void send() {
        String text = messageView.getText().toString();
        // Blank or whitespace-only text, or no recipients, sends nothing and leaves the text in
        // the field.
        if (text.trim().length() == 0 || numbers.isEmpty()) return;
        sendMessage(this, numbers, text);
        // Clearing the field means the next onPause removes the draft rather than saving the sent
        // text again.
        messageView.setText("");
        loadThread();
    }

    /**
     * Sends text to each number the way the app sends its auto-replies (a send_message Transaction),
     * and records each in the app's SMS store as a sent row.
     */
    static void sendMessage(Context context, ArrayList<String> numbers, String text) {
        Transaction transaction = new Transaction(context, new Settings());
        for (String number : numbers) {
            Message message = new Message();
            message.setAddress(number);
            message.setText(text);
            transaction.sendNewMessage(message, 0L);
            AppActions.sendSms(context, number, text);
        }
    }

    /**
     * Reads the conversation's rows, marks its new incoming rows ("res1" "1") as read and shows them.
     */
    void loadThread() {
        // Two numbers give "number in (?,?)", with args holding the numbers in the same order.
        String selection = "number in (" + TextUtils.join(",", Collections.nCopies(numbers.size(), "?")) + ")";
        String[] args = numbers.toArray(new String[numbers.size()]);
        ArrayList<SmsItem> items = new ArrayList<SmsItem>();
        Cursor cursor = getContentResolver().query(ProviderUris.SMS_URI, null, selection, args, "date_time asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A row whose "res5" is "1" is an MMS: its third field comes from "res6" and its
                // id from "res7", while an SMS gets "" and "_id".
                boolean mms = "1".equals(cursor.getString(cursor.getColumnIndex("res5")));
                items.add(new SmsItem(mms ? "mms" : "sms",
                        cursor.getString(cursor.getColumnIndex("number")),
                        mms ? cursor.getString(cursor.getColumnIndex("res6")) : "",
                        cursor.getString(cursor.getColumnIndex("text")),
                        cursor.getString(cursor.getColumnIndex(mms ? "res7" : "_id")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        "",
                        cursor.getString(cursor.getColumnIndex("date_time")),
                        cursor.getString(cursor.getColumnIndex("name"))));
            }
            cursor.close();
        }
        ContentValues read = new ContentValues();
        read.put("res1", "0");
        // The same selection plus " and res1 = ?" with "1" appended to the args, e.g. [a, b]
        // becomes [a, b, "1"]; it runs after the query, so the rows already read keep their old
        // flag.
        getContentResolver().update(ProviderUris.SMS_URI, read, selection + " and res1 = ?", appendArg(args, "1"));

        listView.setAdapter(new SmsListAdapter(this, R.layout.sendsms_row_output, items));
        // With the ascending date sort, the last row is the newest message.
        listView.setSelection(items.size() - 1);
    }

    /**
     * Returns a new array with arg after all of args; args itself is unchanged.
     */
    private static String[] appendArg(String[] args, String arg) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = arg;
        return all;
    }

    String draftKey() {
        // Numbers ["123", "456"] give "draftmess_123,456"; an empty list gives "draftmess_".
        return "draftmess_" + TextUtils.join(",", numbers);
    }

    @Override
    protected void onPause() {
        super.onPause();
        String text = messageView.getText().toString();
        // Whitespace-only text removes the draft instead of storing it.
        if (text.trim().length() > 0) {
            mainPrefs.edit().putString(draftKey(), text).apply();
        } else {
            mainPrefs.edit().remove(draftKey()).apply();
        }
    }
}
