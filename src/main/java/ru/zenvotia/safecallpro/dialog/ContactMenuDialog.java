/*
 * Shows a context menu for one phone number from the app's list database, letting the user call
 * it, text it, edit or delete its record, or open a list of exceptions. Callers first fill the
 * shared static fields through the setters and then show a new instance. onCreateDialog reads
 * those fields to pick the menu items, loads every row from ListDatabase into parallel lists to
 * find the matching record's id and title, and sets the dialog title. The click listener maps the
 * chosen index back to an action using the same origin and list-type tests, so menu order and
 * switch cases must stay in step.
 */
package ru.zenvotia.safecallpro.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.OnDoneListener;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.SendSmsActivity;
import ru.zenvotia.safecallpro.data.AppActions;

public class ContactMenuDialog extends DialogFragment {

    SharedPreferences preferences;
    /**
     * Static, so every instance shares these values and a later setter call replaces them for all
     * of them; onCreateDialog and the click handler read them without null checks, so they must be
     * set before the dialog is shown.
     */
    static String phoneNumber;
    static String listType;
    static String origin;
    /**
     * Entries offered in the exceptions submenu; when it is empty, the menu for a non-marker
     * origin has only the delete item.
     */
    static ArrayList<String> exceptionList = new ArrayList<>();
    private ListDatabase database;
    /**
     * Parallel lists filled with one entry per database row, so index i in each list describes the
     * same record.
     */
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> numbers = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    /**
     * Labels in display order; the click handler's case numbers are positions in this array.
     */
    String[] menuItems;
    ArrayList<String> spareItems = new ArrayList<>();
    ArrayList<String> spareTypes = new ArrayList<>();
    ArrayList<String> spareTitles = new ArrayList<>();
    /**
     * Title of the matched record, or the raw number when no row matches; passed to
     * SendSmsActivity as the recipient name.
     */
    String contactName;
    /**
     * Id parsed from the matched row, used by the edit and delete actions.
     */
    Long contactId;
    /**
     * Implemented by the host activity; after a delete the dialog casts getActivity() to it and
     * calls refresh so the shown list drops the removed record.
     */
    public interface RefreshListener {
        void refresh();
    }
    /**
     * Taken from the target fragment at the end of each click and called when an exceptions entry
     * is picked.
     */
    private OnDoneListener callback;

    public static void setNumber(String phoneNumber) {
        ContactMenuDialog.phoneNumber = phoneNumber;
    }

    public static void setExceptionList(ArrayList<String> exceptionList) {
        ContactMenuDialog.exceptionList = exceptionList;
    }

    public static void setListType(String listType) {
        ContactMenuDialog.listType = listType;
    }

    public static void setOrigin(String origin) {
        ContactMenuDialog.origin = origin;
    }

    public ContactMenuDialog() {
    }

    /**
     * Takes no arguments; all input arrives through the static setters.
     */
    public static ContactMenuDialog newInstance() {
        return new ContactMenuDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Black));

        // Used only to store false under "exit" before the call or SMS screen is opened.
        preferences = getActivity().getBaseContext().getSharedPreferences("MainPref", Context.MODE_PRIVATE);

        String str_edit = getString(R.string.edit_dfragmentCntx);
        String str_delete = getString(R.string.delete_dfragmentCntx);
        String str_call = getString(R.string.call_dfragmentCntx);
        String str_sms = getString(R.string.send_sms_dfragmentCntx);
        String str_exceptions = getString(R.string.exceptions);
        // For example, with the marker origin and list type "W", equalsIgnoreCase matches "w" and
        // the menu is call, SMS, delete. Any other list type adds edit in front. Any other origin
        // gives delete, plus exceptions when the list is non-empty.
        if (origin.equalsIgnoreCase("()$%^&")) {
            if (listType.equalsIgnoreCase("w")) {
                menuItems = new String[]{str_call, str_sms, str_delete};
            } else {
                menuItems = new String[]{str_edit, str_call, str_sms, str_delete};
            }
        } else {
            if (exceptionList.size() < 1) {
                menuItems = new String[]{str_delete};
            } else {
                menuItems = new String[]{str_delete, str_exceptions};
            }
        }

        builder.setCancelable(false);

        // Stays open after this method so the click handler can delete through it; onDestroy
        // closes it.
        database = new ListDatabase(getActivity());

        database.open();

        Cursor cursor = null;
        try{

        // If reading fails, the error is logged and the lists keep the rows read so far.
        cursor = database.getAllReminders();
        cursor.moveToFirst();

            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String id = cursor.getString(cursor.getColumnIndex("d"));
                    String num = cursor.getString(cursor.getColumnIndex("number"));
                    String title = cursor.getString(cursor.getColumnIndex("title_name"));
                    String type = cursor.getString(cursor.getColumnIndex("typeList"));
                    ids.add(id);
                    numbers.add(num);
                    titles.add(title);
                    types.add(type);
                    cursor.moveToNext();
                }
            }


        }catch (Exception e){
            AppLog.error(e.getMessage());
            e.printStackTrace();
        }finally {
            // Runs even when reading a column throws, so the cursor is released; a failure while
            // closing is only printed.
            try{
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Index of the matched row in the parallel lists, or -1 when none matches.
        int MI = -1;
        // The number's record is looked up by its position in the parallel lists; the first row
        // whose number matches and whose type equals the current list type supplies the id.
        for (int i = 0; i < numbers.size(); i++) {
            // Example: numbers ["123","555","555"], types ["b","b","w"], phoneNumber "555" and
            // listType "W" skip index 1 because its type differs, match index 2, and take ids[2]
            // as the id.
            if (phoneNumber.equals(numbers.get(i)) && listType.equalsIgnoreCase(types.get(i))) {
                contactId = Long.parseLong(ids.get(i));
                MI = i;
                break;
            }
        }

        // Prefix for titles outside the marker origin, such as the resource text, a space, then
        // "555".
        String starts = getActivity().getResources().getString(R.string.num_starts_with) + " ";
        if (MI >= 0) {
            contactName = titles.get(MI);
            if (origin.equalsIgnoreCase("()$%^&")) {
                builder.setTitle(numbers.get(MI));
            } else {
                builder.setTitle(starts + numbers.get(MI));
            }
        } else {
            // With no matching row, both the name and the title fall back to the number itself.
            contactName = phoneNumber;
            if (origin.equalsIgnoreCase("()$%^&")) {
                builder.setTitle(phoneNumber);
            } else {
                builder.setTitle(starts + phoneNumber);
            }
        }
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {

            // Passes the number as the schedule key and the id through EditContactDialog's static
            // setter, then shows it under the tag "editdialog".
            private void openEditDialog() {
                EditContactDialog addContactDialog = EditContactDialog.newInstance();
                addContactDialog.setCancelable(false);
                addContactDialog.setScheduleKey(phoneNumber);
                EditContactDialog.setContactId(contactId);
                addContactDialog.show(getFragmentManager(), "editdialog");
            }

            // Wraps the single number and contactName into one-element lists, the form
            // SendSmsActivity receives under "numi" and "nami", with "standi" set to true.
            private void sendSms(String num) {
                ArrayList<String> nums = new ArrayList<>();
                nums.add(num);
                ArrayList<String> names = new ArrayList<>();
                names.add(contactName);
                Intent intent = new Intent(getActivity(), SendSmsActivity.class);
                intent.putExtra("numi", nums);
                intent.putExtra("nami", names);
                intent.putExtra("standi", true);
                getActivity().startActivity(intent);
            }

            // Dispatches on the same origin and list-type tests used to build menuItems; any
            // exception thrown inside, including the rethrown cast error below, ends up as a long
            // toast.
            @Override
            public void onClick(DialogInterface dialog, int item) {

                try{
                if (origin.equalsIgnoreCase("()$%^&")) {
                    if (listType.equalsIgnoreCase("w")) {
                        label_white:
                        switch (item) {
                            case 0:
                                preferences.edit().putBoolean("exit", false).apply();
                                // The number is appended after "tel: " with the space kept, and
                                // the URI is parsed only after the permission check passes.
                                String uri = "tel: " + phoneNumber;
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                // Without CALL_PHONE the user sees an error toast and the method
                                // returns early, leaving the dialog open and skipping the callback
                                // assignment.
                                if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Pins the call intent to the platform telecom package from API 21
                                // on and to the phone package before it.
                                if (android.os.Build.VERSION.SDK_INT >= 21) {
                                    intent.setPackage("com.android.server.telecom");
                                } else {
                                    intent.setPackage("com.android.phone");
                                }
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                                dialog.dismiss();
                                break label_white;
                            case 1:
                                // From API 19 on, sending needs the default-SMS role; if the app
                                // lacks it, this click only asks for it, and the user must pick
                                // the item again to send.
                                if(android.os.Build.VERSION.SDK_INT>=19){
                                    try{
                                        // Sending requires this app to be the default SMS app
                                        if(!getActivity().getApplicationContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext()))){
                                            AppActions.requestDefaultSmsApp(getActivity());
                                        }else{
                                            preferences.edit().putBoolean("exit", false).apply();
                                            sendSms(phoneNumber);
                                        }

                                    }catch (Exception e){
                                    }

                                }else{
                                    preferences.edit().putBoolean("exit", false).apply();
                                    // Before API 19 the number is handed to the system messaging
                                    // screen through ACTION_VIEW, the mms-sms type and the
                                    // "address" extra.
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    smsIntent.setType("vnd.android-dir/mms-sms");
                                    smsIntent.putExtra("address", phoneNumber);
                                    startActivity(smsIntent);
                                }

                                dialog.dismiss();
                                break label_white;
                            case 2:
                                // Deletes by the matched id, then asks the host activity to
                                // refresh.
                                database.deleteRecord(contactId);
                                try {
                                    // A host that does not implement RefreshListener only produces
                                    // a debug log; the delete has already happened.
                                    RefreshListener activity = (RefreshListener) getActivity();
                                    activity.refresh();

                                } catch (Exception e) {
                                    Log.d("DFragmentCntxMenu", "Catch was by click in DFragmentCntx. Error: " + e.getMessage());
                                }
                                dialog.dismiss();
                                break label_white;
                            default:
                                break label_white;
                        }
                    } else {
                        // In the four-item layout, edit takes index 0, so call, SMS and delete sit
                        // one position later than in the three-item layout.
                        label_black:
                        switch (item) {
                            case 0:
                                openEditDialog();
                                dialog.dismiss();
                                break label_black;
                            case 1:
                                preferences.edit().putBoolean("exit", false).apply();
                                String uri = "tel: " + phoneNumber;
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (android.os.Build.VERSION.SDK_INT >= 21) {
                                    intent.setPackage("com.android.server.telecom");
                                } else {
                                    intent.setPackage("com.android.phone");
                                }
                                intent.setData(Uri.parse(uri));
                                startActivity(intent);
                                dialog.dismiss();
                                break label_black;
                            case 2:
                                // Same default-SMS-app check and fallback as in the three-item
                                // menu.
                                if(android.os.Build.VERSION.SDK_INT>=19){
                                    try{
                                        if(!getActivity().getApplicationContext().getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext()))){
                                            AppActions.requestDefaultSmsApp(getActivity());
                                        }else{
                                            preferences.edit().putBoolean("exit", false).apply();
                                            sendSms(phoneNumber);
                                        }

                                    }catch (Exception e){
                                    }

                                }else{
                                    preferences.edit().putBoolean("exit", false).apply();
                                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                    smsIntent.setType("vnd.android-dir/mms-sms");
                                    smsIntent.putExtra("address", phoneNumber);
                                    startActivity(smsIntent);
                                }

                                dialog.dismiss();
                                break label_black;
                            case 3:
                                database.deleteRecord(contactId);
                                try {
                                    RefreshListener activity = (RefreshListener) getActivity();
                                    activity.refresh();
                                } catch (Exception e) {
                                    Log.d("DFragmentCntxMenu", "Catch was by click in DFragmentCntx. Error: " + e.getMessage());
                                }
                                dialog.dismiss();
                                break label_black;
                            default:
                                break label_black;
                        }
                    }
                } else {
                    // For a non-marker origin, index 0 is delete and index 1 is exceptions;
                    // AlertDialog closes the list itself after an item click, so no dismiss call
                    // is made here.
                    if (item == 0) {
                        database.deleteRecord(contactId);
                        try {
                            RefreshListener activity = (RefreshListener) getActivity();
                            activity.refresh();
                        } catch (Exception e) {
                            AppLog.d("Error: " + e.getMessage());
                        }
                    }
                    if (item == 1) {
                        // Opens a second dialog listing exceptionList; picking any entry calls
                        // callback.onDone() without passing which entry was chosen, and Cancel
                        // just closes it.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                                new ContextThemeWrapper(getActivity(),
                                        android.R.style.Theme_Black));

                        builder.setTitle(getActivity().getResources().getString(R.string.exceptions));
                        builder.setItems(exceptionList.toArray(new String[exceptionList.size()]), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                callback.onDone();
                            }
                        }).setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
                // show() returns at once, so this assignment finishes before the user can tap an
                // entry in the exceptions dialog. A target that is not an OnDoneListener raises a
                // ClassCastException with its own message, which the outer catch shows as a toast.
                try {
                    callback = (OnDoneListener) getTargetFragment();
                } catch (ClassCastException e) {
                    throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
                }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

        });
        // Cancel has no listener, so it only closes the menu.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database opened in onCreateDialog; the null check covers a fragment
        // destroyed before its dialog was ever built.
        if (database != null)
            database.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause removes the menu, so it is gone when the user comes back from the
        // dialer or SMS screen it launched.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
