/*
 * Holds one message of a conversation as plain strings that the caller passes in. Every field is
 * set once in the constructor and is only read back through its getter, so the object never
 * changes after it is built. The class comment gives the codes that messageType, boxType and
 * status carry.
 */
package ru.zenvotia.safecallpro.model;

/**
 * One message row of a conversation: messageType "sms" or "mms", boxType "0"/"3" for the own
 * (sent or draft) messages, status "4" while it is being sent.
 */
public class SmsItem {

    private String messageType;
    private String address;
    private String subject;
    private String text;
    private String messageId;
    private String boxType;
    private String status;
    private String date;
    private String displayName;

    /**
     * Takes the nine values in field order and checks none of them, so a null or empty argument is
     * kept and returned as is by its getter.
     */
    public SmsItem(String messageType, String address, String subject, String text, String messageId,
            String boxType, String status, String date, String displayName) {
        this.messageType = messageType;
        this.address = address;
        this.subject = subject;
        this.text = text;
        this.messageId = messageId;
        this.boxType = boxType;
        this.status = status;
        this.date = date;
        this.displayName = displayName;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getBoxType() {
        return boxType;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getDisplayName() {
        return displayName;
    }
}
