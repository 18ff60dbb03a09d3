package ru.zenvotia.safecallpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences.MultiprocessSharedPreferences;

/**
 * Static helpers that look up contact names and collect sender numbers from the SMS inbox and the
 * app's own SMS log.
 */
public class Utility {

    static MultiprocessSharedPreferences multiprocessPrefs;
    static SharedPreferences prefs;
    static int blockState;
    static int cachedTime;

    /**
     * Returns the display name of the contact whose stored number matches phoneNumber, or
     * phoneNumber itself when nothing matches. A match happens either on the raw stored number or
     * on its E.164 form, so phoneNumber is expected already normalised.
     */
    public static String getContactName(Context context, String phoneNumber) {
        String name = phoneNumber;
        String projection[] = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Keeps only digits, '+', '*' and '#', so "(555) 123-45" becomes "55512345"
                    // before comparing.
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d+*#]","");
                    String name_temp = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    if (number.equalsIgnoreCase(phoneNumber)) {
                        name = name_temp;
                        // Jumping to the last row makes the moveToNext below end the loop, so the
                        // first matching row wins.
                        cursor.moveToLast();
                    }
                    // The SIM's ISO country code serves as the default region for numbers stored
                    // without an international prefix.
                    String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumberTemp = null;
                    try {
                        // Numbers with '*' or '#' or a leading '+' are not parsed and are compared
                        // only in their stripped form.
                        if(!number.contains("*")&&!number.contains("#")&&!number.startsWith("+"))phoneNumberTemp = phoneUtil.parse(number, countryCode);
                    } catch (NumberParseException e) {Logger.logError(e.getMessage());}
                    // Compare in E.164 form when the stored number parses as a valid one
                    String formattedNumber = number;
                    // Invalid or unparsed numbers fall back to the stripped form.
                    if(phoneNumberTemp!=null&&phoneUtil.isValidNumber(phoneNumberTemp)){
                        formattedNumber = phoneUtil.format(phoneNumberTemp, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                    if(formattedNumber.equalsIgnoreCase(phoneNumber)){
                        name = name_temp;
                        cursor.moveToLast();
                    }
                    cursor.moveToNext();
                }
            }
            // The finally block closes the cursor again only if this line was skipped by an
            // exception.
            cursor.close();
        } catch (Exception e) {
            Logger.logError("QQA_ e="+e.getMessage());
        }finally {
            if((cursor!=null)&&!cursor.isClosed())cursor.close();
        }
        Cursor phones = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().
                    query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // Only the first contact row is examined here. A match in this pass replaces any name
            // found in the first pass.
            if (c.moveToFirst()) {
                String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                phones = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                while (phones.moveToNext()) {
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d+*#]","");
                    String name_temp = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    if (number.equalsIgnoreCase(phoneNumber)) {
                        name = name_temp;
                        phones.moveToLast();
                    }
                    String countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase(Locale.getDefault());
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phoneNumberTemp = null;
                    try {
                        if(!number.contains("*")&&!number.contains("#")&&!number.startsWith("+"))phoneNumberTemp = phoneUtil.parse(number, countryCode);
                    } catch (NumberParseException e) {Logger.logError(e.getMessage());}
                    String formattedNumber = number;
                    if(phoneNumberTemp!=null&&phoneUtil.isValidNumber(phoneNumberTemp)){
                        formattedNumber = phoneUtil.format(phoneNumberTemp, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                    if(formattedNumber.equalsIgnoreCase(phoneNumber)){
                        name = name_temp;
                        phones.moveToLast();
                    }
                }
            }
            phones.close();
            c.close();
        } catch (Exception e) {
            Logger.logError("Exception in Blacklist " + e.getMessage());
        } finally {
            try {
                if ((c != null)&&(!c.isClosed()))c.close();
                if ((phones != null)&&(!phones.isClosed()))phones.close();
            } catch (Exception ex) {
                Logger.logError("Exception in Blacklist " + ex.getMessage());
            }
        }
        return name;
    }

    /**
     * Returns a map with "numberListAS" holding inbox sender numbers followed by new numbers from
     * the app's log, and "nameListAS" holding names only for those added log numbers. Name k
     * therefore pairs with number (inboxCount + k).
     */
    public static Map getNumberAndNameLists(Context c) {
        ArrayList listAS = new ArrayList();
        ArrayList listAAS = new ArrayList();
        Map itemListAS = new HashMap();
        Cursor cursorAS = null;
        try {
            cursorAS = c.getContentResolver().
                    query(Uri.parse("content://sms/inbox"), null, null, null, null);
            if (cursorAS != null) {
                cursorAS.moveToFirst();
            } else System.out.println("Cursor is NULL");
            if (cursorAS != null && cursorAS.moveToFirst()) {
                int i = 0;
                do {
                    // Unlike contact numbers, inbox addresses keep only digits and '+'.
                    String addressAS = cursorAS.getString(cursorAS.getColumnIndex("address")).replaceAll("[^\\d+]","");
                    listAS.add(addressAS);
                    cursorAS.moveToNext();
                    i++;
                } while (!cursorAS.isAfterLast() && i <= cursorAS.getCount());
            }
        } catch (Exception ex) {
            Logger.logError("Exception in cursorAS");
        } finally {
            try {
                if ((cursorAS != null)&&(!cursorAS.isClosed()))cursorAS.close();
            } catch (Exception ex) {}
        }
        try {
            // Reads at most the 700 newest log rows by date_time. The limit is passed through the
            // sort-order argument.
            cursorAS = c.getContentResolver().query(Constants.contentSmsUri, null, null, null, "date_time desc limit 700");
            cursorAS.moveToFirst();// Here you get the last message
            if (cursorAS.moveToFirst()) {
                while (!cursorAS.isAfterLast()) {
                    String addressAS = cursorAS.getString(cursorAS.getColumnIndex("number"));
                    String nameAS = cursorAS.getString(cursorAS.getColumnIndex("name"));
                    // Numbers already listed, from the inbox or from earlier log rows, are skipped
                    // so each is added once.
                    if (!containsIgnoreCase(addressAS, listAS)) {
                        listAS.add(addressAS);
                        listAAS.add(nameAS);
                    }
                    cursorAS.moveToNext();
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        } finally {
            try {
                if ((cursorAS != null) && (!cursorAS.isClosed()))cursorAS.close();
            } catch (Exception ex) {}
        }
        itemListAS.put("numberListAS", listAS);
        itemListAS.put("nameListAS", listAAS);
        return itemListAS;
    }

}
