/*
 * Stands in for the maker's ru.zenvotia.android.send_message.Message (one message to send), which
 * can't be had: com.klinker.android.send_message.Message of android-smsmms holds the address and
 * the text.
 */
package ru.zenvotia.android.send_message;

public class Message extends com.klinker.android.send_message.Message {

    private int type;

    // 0 is SMS/MMS, the only way the klinker library sends.
    public void setType(int type) {
        this.type = type;
    }
}
