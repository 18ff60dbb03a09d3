package ru.zenvotia.safecallpro.model;

/**
 * One row of the app's block journal. smsText is the literal "null" for a call row; status is
 * the SIM/type code ("-1", "00", "11", "22", "001", ...).
 */
public class CallLogEntry {

    private String name;
    private String number;
    private String date;
    private String smsText;
    private String status;

    public CallLogEntry(String name, String number, String date, String smsText, String status) {
        this.name = name;
        this.number = number;
        this.date = date;
        this.smsText = smsText;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getSmsText() {
        return smsText;
    }

    public String getStatus() {
        return status;
    }
}
