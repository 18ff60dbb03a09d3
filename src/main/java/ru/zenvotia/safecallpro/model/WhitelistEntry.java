package ru.zenvotia.safecallpro.model;

/**
 * One black- or whitelist row of the reminders table. blockType is the mode column ("00".."03"),
 * scheduleEnabled the "false" column, fromTime and tillTime schFrom and schTill (HHMM),
 * startsWith the prefix or the placeholder "()$%^&", autoSend the autoCheck column.
 */
public class WhitelistEntry {

    private String name;
    private String number;
    private String blockType;
    private String id;
    private String scheduleEnabled;
    private String fromTime;
    private String tillTime;
    private String startsWith;
    private String autoSend;

    public WhitelistEntry(String name, String number, String blockType, String id, String scheduleEnabled,
            String fromTime, String tillTime, String startsWith, String autoSend) {
        this.name = name;
        this.number = number;
        this.blockType = blockType;
        this.id = id;
        this.scheduleEnabled = scheduleEnabled;
        this.fromTime = fromTime;
        this.tillTime = tillTime;
        this.startsWith = startsWith;
        this.autoSend = autoSend;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getId() {
        return id;
    }

    public String getScheduleEnabled() {
        return scheduleEnabled;
    }

    public String getFromTime() {
        return fromTime;
    }

    public String getTillTime() {
        return tillTime;
    }

    public String getStartsWith() {
        return startsWith;
    }

    public String getAutoSend() {
        return autoSend;
    }
}
