package ru.zenvotia.safecallpro.model;

/**
 * One row of the contact and call-log pickers: a name and a number. Where no name is known the
 * callers pass the number twice.
 */
public class ContactItem {

    private String name;
    private String number;

    public ContactItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
