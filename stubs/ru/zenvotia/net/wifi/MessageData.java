/*
 * Stands in for the maker's ru.zenvotia.net.wifi.MessageData, which can't be had: the message to
 * send under another name, held by com.klinker.android.send_message.Message of android-smsmms.
 * Its callers hand the body of the message to setSubject (a reply of at most 70 characters, one
 * SMS) and the kind of sending to setPosition (0, SMS/MMS, as Message.setType).
 */
package ru.zenvotia.net.wifi;

import com.klinker.android.send_message.Message;

public class MessageData {

    final Message message = new Message();
    private int position;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRecipient(String recipient) {
        message.setAddress(recipient);
    }

    public void setSubject(String subject) {
        message.setText(subject);
    }
}
