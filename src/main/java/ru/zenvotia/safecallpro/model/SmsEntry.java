package ru.zenvotia.safecallpro.model;

import android.net.Uri;

/**
 * One conversation row of the SMS tab. unreadFlag "1" marks a new message, count is the number
 * of messages from the number, contactUri is null when the number is no contact.
 */
public class SmsEntry {

    private String number;
    private String name;
    private String date;
    private String text;
    private String type;
    private String unreadFlag;
    private String count;
    private Uri contactUri;

    public SmsEntry(String number, String name, String date, String text, String type, String unreadFlag,
            String count, Uri contactUri) {
        this.number = number;
        this.name = name;
        this.date = date;
        this.text = text;
        this.type = type;
        this.unreadFlag = unreadFlag;
        this.count = count;
        this.contactUri = contactUri;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getUnreadFlag() {
        return unreadFlag;
    }

    public String getCount() {
        return count;
    }

    public Uri getContactUri() {
        return contactUri;
    }
}
