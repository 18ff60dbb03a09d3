package ru.zenvotia.safecallpro.ui;

/**
 * The colours of the letter avatars: the same key always gets the same colour of the palette.
 */
public class ContactColors {

    public static final ContactColors DEFAULT = new ContactColors(new int[] {
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5, 0xff00897b,
            0xff43a047, 0xfff4511e, 0xff6d4c41, 0xff546e7a });

    private final int[] palette;

    private ContactColors(int[] palette) {
        this.palette = palette;
    }

    public int getColor(Object key) {
        return palette[Math.abs(key.hashCode() % palette.length)];
    }
}
