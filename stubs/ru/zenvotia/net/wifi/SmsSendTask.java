/*
 * Stands in for the maker's ru.zenvotia.net.wifi.SmsSendTask, which can't be had: the sending
 * transaction under another name, done by com.klinker.android.send_message.Transaction of
 * android-smsmms. settings keeps the settings of the last transaction made, as the library's own
 * Transaction.settings does.
 */
package ru.zenvotia.net.wifi;

import android.content.Context;

import com.klinker.android.send_message.Transaction;

public class SmsSendTask {

    public static WifiStatus settings;

    private final Transaction transaction;

    public SmsSendTask(Context context, WifiStatus settings) {
        SmsSendTask.settings = settings;
        transaction = new Transaction(context, settings);
    }

    public void send(MessageData messageData, long threadId) {
        transaction.sendNewMessage(messageData.message, threadId);
    }
}
