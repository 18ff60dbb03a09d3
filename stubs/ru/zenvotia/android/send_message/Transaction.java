/*
 * Stands in for the maker's ru.zenvotia.android.send_message.Transaction (sends a message), which
 * can't be had: com.klinker.android.send_message.Transaction of android-smsmms sends it.
 */
package ru.zenvotia.android.send_message;

import android.content.Context;

public class Transaction extends com.klinker.android.send_message.Transaction {

    public Transaction(Context context, Settings settings) {
        super(context, settings);
    }
}
