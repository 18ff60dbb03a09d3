/*
 * Shows one row per SMS conversation stored in the app's own SMS content provider, with search,
 * multi-select deletion of whole conversations, and a tap that opens the conversation or a saved
 * draft. Each onResume starts a cursor loader on ProviderUris.SMS_URI. Its delivery calls
 * handleLoadResult, which saves the scroll state and runs LoadSmsTask; that task refills a set of
 * static parallel lists, builds SmsEntry rows, installs a new adapter and restores the scroll
 * state. Nearly all state is static, so the lists, views and adapter are shared by every instance
 * and by the static task class. smsItems is what the adapter shows and allSmsItems is the full
 * list; while they differ, click handlers map a shown position to a full-list index before reading
 * the parallel lists. onCreateView must run before onActivityCreated and any load, because it
 * creates the handler, adapter and view references those steps use.
 */
package ru.zenvotia.safecallpro.blacklist;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.NewSmsActivity;
import ru.zenvotia.safecallpro.OptionsSmsActivity;
import ru.zenvotia.safecallpro.SendSmsActivity;
import ru.zenvotia.safecallpro.contentprovider.ProviderSms;
import ru.zenvotia.safecallpro.model.SmsEntry;
import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.data.ProviderUris;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before handing it to handleLoadResult.
 */
public class SmsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Captured once per instance and compared against JELLY_BEAN to pick the background setter for
     * the search field.
     */
    int sdkVersion = Build.VERSION.SDK_INT;
    ActionMode actionMode;
    /**
     * contactNames and contactNumbers are parallel: index i of each comes from the same phone row.
     * Numbers are normalised by loadContacts, so lookups elsewhere match only numbers stored in
     * that same normalised form.
     */
    private static ArrayList<String> contactNames;
    private static ArrayList<String> contactNumbers;    

    /**
     * Holds the list view's saved instance state between saveListPosition and restoreListPosition.
     * Being static, it survives a new adapter being installed by LoadSmsTask.
     */
    private static Bundle listStateBundle;
    /**
     * Set by saveListPosition and cleared by restoreListPosition, so a saved scroll state is
     * applied at most once, after the next completed load.
     */
    static boolean needReturnPosition = false;
    static int savedIndex = 0;
    static int savedTop = 0;

    /**
     * Id under which the SMS cursor loader is created in onResume and destroyed in onPause and
     * handleLoadResult.
     */
    private static int loaderId = 2;
    /**
     * loadRunning and pendingActivity coalesce reloads. While a load runs, further requests only
     * remember the latest activity, and exactly one extra load starts when the current one ends.
     */
    private static boolean loadRunning = false;
    private static FragmentActivity pendingActivity = null;
    /**
     * These lists run in parallel: index j of numbers, names, texts, dates, types, ids and the res
     * lists all describe the same conversation. They are filled together in LoadSmsTask and must
     * be appended in step, or later index reads will mix conversations.
     */
    private static ArrayList<String> numbers = new ArrayList<String>();
    private static ArrayList<String> names = new ArrayList<String>();
    private static ArrayList<String> texts = new ArrayList<String>();
    private static ArrayList<String> dates = new ArrayList<String>(); 
    private static ArrayList<String> types = new ArrayList<String>();
    private static ArrayList<String> ids = new ArrayList<String>();
    private static ArrayList<String> res10List = new ArrayList<String>();
    private static ArrayList<String> res5List = new ArrayList<String>();
    private static ArrayList<String> res6List = new ArrayList<String>();
    private static ArrayList<String> res7List = new ArrayList<String>();
    /**
     * Maps each kept row's res11 value to its number. openConversation scans it to find
     * notification ids to cancel for the opened number.
     */
    private static HashMap<String, String> numberByRes11 = new HashMap<String, String>();
    private static ArrayList<String> res1List = new ArrayList<String>();
    private static ArrayList<String> pendingList = new ArrayList<String>();
    ImageView menuButton;
    
    /**
     * The adapter and these view references are static so the static LoadSmsTask and static
     * helpers can reach them. They are reassigned by each onCreateView.
     */
    static ru.zenvotia.safecallpro.adapters.SmsAdapter smsAdapter;
    static SmsEntry currentItem;
    /**
     * The list given to the adapter, which the search filter works on. allSmsItems holds every
     * entry of the last load in the same order the parallel lists use.
     */
    static List<SmsEntry> smsItems;    
    static ArrayList<SmsEntry> allSmsItems = new ArrayList<SmsEntry>();    
    static ListView listView;
    static TextView emptyText;
    static View emptyBackground;
    static ProgressBar progressBar;
    /**
     * Created in onCreateView on the main thread. loadContacts posts its contact query through it,
     * so that query runs on the main thread.
     */
    static Handler handler;
    
    FloatingActionButton fab;
    private View bottomView;
    
    ImageButton searchBackButton;
    ru.zenvotia.safecallpro.ui.SearchEditText searchField;
    RelativeLayout rootLayout;
    
    /**
     * Set by a long press so onCreateActionMode can check the pressed row. pendingPosition holds a
     * full-list index, not a shown position.
     */
    boolean pendingPositionSet = false;
    int pendingPosition;
    
    /**
     * Filled from the parallel lists on a row tap and read by openConversation; selectedId is
     * stored but not read by the code here.
     */
    private String selectedNumber;
    private String selectedName;
    private String selectedText;
    private int selectedId;
    
    /**
     * Assigned in onActivityCreated. LoadSmsTask, the delete task and the click handlers read it,
     * so they depend on that step having run.
     */
    static SharedPreferences preferences;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field text rather than the callback's slice and lower-cases it with
            // the default locale before passing it to the adapter's filter. Typing, and also the
            // setText("") calls elsewhere, re-filter the shown list.
            String text = searchField.getText().toString().toLowerCase(Locale.getDefault());
            smsAdapter.filter(text);
            smsAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // With text present the right-hand cross icon is shown; when empty the left search
            // icon returns, so exactly one icon is visible at a time.
            if(s.toString().length() > 0) {
                searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, ru.zenvotia.safecallpro.R.drawable.ic_cross, 0);
            } else {
                searchField.setCompoundDrawablesWithIntrinsicBounds(ru.zenvotia.safecallpro.R.drawable.ic_search_sms, 0, 0, 0);
            }
        }
    };

    AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {     
         
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {   
            switch (item.getItemId()) {
            case ru.zenvotia.safecallpro.R.id.menu_all_entry_select:            
                // Clearing first means rows already selected are not toggled back off by the loop
                // below. Each row is then both checked in the list view and toggled in the
                // adapter, keeping the two selection records in step.
                smsAdapter.clearSelection();
                for (int i = 0; i < smsAdapter.getCount(); i++) {
                    getListView().setItemChecked(i, true);
                    smsAdapter.toggleSelection(i);
                }                    
                // The title is built from the list view's checked count, not the adapter's, so it
                // reflects the checks just set.
                mode.setTitle("" + listView.getCheckedItemCount() +  " " + getResources().getString(ru.zenvotia.safecallpro.R.string.selected));  
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_all_entry_select).setVisible(false);
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_delete).setVisible(true);    
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_all_entry_unselect).setVisible(true);                    
                
                return true;
            case ru.zenvotia.safecallpro.R.id.menu_all_entry_unselect:
                // Toggles each row and then clears the adapter selection, so the adapter ends with
                // nothing selected whatever each toggle did. The menu then reverts to offering
                // only select-all.
                for (int i = 0; i < smsAdapter.getCount(); i++) {
                    getListView().setItemChecked(i, false);
                    smsAdapter.toggleSelection(i);
                }
                smsAdapter.clearSelection();
                mode.setTitle("" + listView.getCheckedItemCount() +  " " + getResources().getString(ru.zenvotia.safecallpro.R.string.selected));  
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_all_entry_select).setVisible(true);
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_delete).setVisible(false);
                mode.getMenu().findItem(ru.zenvotia.safecallpro.R.id.menu_all_entry_unselect).setVisible(false);
                 return true;
            case ru.zenvotia.safecallpro.R.id.menu_delete:
                // Positions are read from the ListView, which counts rows as shown. The delete
                // task turns them back into indexes into numbers.
                SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
                new DeleteConversationsTask(getActivity(), checkedItemPositions).execute();                                
                return true;   
            default:
                return false;
            }
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            // Stored before anything else so the click listener below and other handlers see that
            // selection mode is active.
            actionMode = mode;
            mode.getMenuInflater().inflate(ru.zenvotia.safecallpro.R.menu.longmenu, menu);
            menu.findItem(ru.zenvotia.safecallpro.R.id.menu_all_entry_unselect).setVisible(false);
            // After a long press, the row is checked in the list view at its shown position, found
            // by looking up the full-list entry in smsItems. The adapter is toggled with the
            // full-list index itself.
            if (pendingPositionSet) {
                getListView().setItemChecked(smsItems.indexOf(allSmsItems.get(pendingPosition)), true);
                smsAdapter.toggleSelection(pendingPosition);
                pendingPositionSet = false;
            }
            mode.setTitle("" + listView.getCheckedItemCount() + " " + getResources().getString(ru.zenvotia.safecallpro.R.string.selected)); 
            // Switches the adapter into selection mode and invalidates the data so every visible
            // row is redrawn in that mode.
            smsAdapter.setSelectionMode(true);
            smsAdapter.notifyDataSetInvalidated();
            if (actionMode != null) {
                // Replaces the normal open-conversation click while selecting. The shown position
                // is mapped to a full-list index before toggling the adapter, and the title count
                // is read from the list view, which has already updated the tapped row's check by
                // the time this listener runs. Unchecking the last row ends the mode.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!allSmsItems.equals(smsItems)) position = allSmsItems.indexOf(smsItems.get(position));
                        int checkedItemCount = listView.getCheckedItemCount();
                        mode.setTitle("" + checkedItemCount + " " + getResources().getString(ru.zenvotia.safecallpro.R.string.selected));
                        smsAdapter.toggleSelection(position);
                        if (checkedItemCount == 0) {
                            mode.finish();
                        }                        
                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes everything set on entry: adapter selection and mode, list checks, hidden
            // bottom bar and button, and the selection-mode click listener. bindItemClick then
            // restores normal taps, and clearing the search text re-filters back to the unfiltered
            // list.
            smsAdapter.clearSelection();
            actionMode = null;
            smsAdapter.setSelectionMode(false);
            listView.clearChoices();
            bottomView.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            listView.setOnItemClickListener(null);
            bindItemClick();
            searchField.setText("");
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            AppLog.info("onItemCheckedStateChanged");
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so no update is reported.
            return false;
        }
    };

    /**
     * Binds the normal tap handler. It is called from onActivityCreated and again whenever
     * selection mode ends, because entering selection mode removes it.
     */
    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position must be mapped before the search text is cleared below, because
                // clearing runs the filter again and may change what smsItems holds. Example: if
                // the filter leaves only the third full-list entry showing, tapping shown row 0
                // maps to full index 2.
                if (!allSmsItems.equals(smsItems)) position = allSmsItems.indexOf(smsItems.get(position));
                selectedId = Integer.parseInt(ids.get(position));
                selectedNumber = numbers.get(position);
                selectedName = names.get(position);
                selectedText = texts.get(position);        
                searchField.setText("");
                searchField.clearFocus();

                openConversation();
            }
        });
    }

    /**
     * Builds the recipient and name lists for the tapped conversation, cancels its notifications,
     * and starts either the send screen or, when the first number is empty, the new-message screen
     * with the stored draft.
     */
    private void openConversation() {
        // loadContacts only posts the re-query to the handler, so the loops below use the contact
        // lists as they stand when this method runs.
        loadContacts(getActivity());

        ArrayList<String> numbersa = new ArrayList<String>();
        ArrayList<String> namesa = new ArrayList<String>();

        //Удаляем сообщение из панели нотификации если оно там есть
        try {
            NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notifications whose id is a numberByRes11 key mapped to the selected number,
            // skipping empty keys and keys containing "out". A fixed id of 111 is also cancelled.
            // Any failure here, such as a key that is not an integer, is logged and the
            // conversation still opens.
            for (String key : numberByRes11.keySet()){
                if (numberByRes11.get(key).equalsIgnoreCase(selectedNumber) && key != null && !key.equalsIgnoreCase("") && !key.contains("out")){
                    mNotifyMgr.cancel(Integer.parseInt(key));
                }
            }
            mNotifyMgr.cancel(111);
        } catch (Exception e){
            AppLog.error("Exception: " + e.getMessage());
        }


        Log.v("Sms", "clickNumber " + selectedNumber);
        // Both values are trimmed before the comma handling. The single-number branch below passes
        // the untrimmed originals instead.
        String uniqPhone = selectedNumber.trim();
        String uniqName = selectedName.trim();

        //проверяем на последнюю запятую в строке, если она есть - удаляем её
        if (uniqPhone.length() > 0){

            // A group conversation stores numbers joined by commas. Dropping one trailing comma
            // avoids an empty last piece. Example: "111,222," becomes "111,222".
            if (uniqPhone.charAt(uniqPhone.length()-1) == ','){
                uniqPhone = uniqPhone.substring(0, uniqPhone.length()-1);
            }
        }

        if (uniqPhone.contains(",")){
            // Spaces are removed before splitting, and the name string is split the same way so
            // piece nm of each is taken as a pair. Example: "111, 222" gives numbers
            // ["111","222"].
            String[] ph = uniqPhone.replaceAll(" ","").trim().split(",");
            String[] na = uniqName.replaceAll(" ","").trim().split(",");

            for (int nm = 0; nm < ph.length; nm++){
                if (!ph[nm].equalsIgnoreCase("")){
                    // Empty pieces are skipped and the rest are appended in order.
                    numbersa.add(ph[nm]);
                    namesa.add(na[nm]);
                }
            }
        } else {
            numbersa.add(selectedNumber);
            namesa.add(selectedName);
        }


        //Проверяем есть ли имена для номеров, которые находятся в списке сборника
        for (int xm = 0; xm < numbersa.size(); xm++){
            if (contactNumbers.contains(numbersa.get(xm))){
                namesa.set(xm, contactNames.get(contactNumbers.indexOf(numbersa.get(xm))));
            }
        }

        //Проверяем на наличие номеров, если только имена выбраны
        for (int xm = 0; xm < namesa.size(); xm++){
            if (contactNames.contains(namesa.get(xm))){
                numbersa.set(xm, contactNumbers.get(contactNames.indexOf(namesa.get(xm))));
            }
        }



        // A non-empty first number opens the send screen with parallel number and name lists. The
        // draft row has an empty number, so tapping it goes to the else branch and reopens the
        // stored draft text, doing nothing if no draft is stored.
        if (!numbersa.get(0).equalsIgnoreCase("")){
            // Both flags are written before leaving so code reading them on pause or exit sees
            // this navigation; the draft branch writes only the first.
            preferences.edit().putBoolean("onpauserestartservice", false).apply();
            preferences.edit().putBoolean("exit", false).apply();
            Intent msgIntent = new Intent(getActivity(), SendSmsActivity.class);
            msgIntent.putExtra("numi", numbersa);
            msgIntent.putExtra("nami", namesa);
            msgIntent.putExtra("standi", true);
            getActivity().startActivity(msgIntent);
            getActivity().overridePendingTransition(0, 0);
        } else {
            String textTemp =  preferences.getString("draftmess_", null);
            if (textTemp != null){
                preferences.edit().putBoolean("onpauserestartservice", false).apply();
                Intent msgIntent = new Intent(getActivity(), NewSmsActivity.class);
                msgIntent.putExtra("texti", textTemp);
                startActivity(msgIntent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Hides the soft keyboard for whatever view has focus; with no focused view it does nothing,
     * and any exception is swallowed.
     */
    private void hideKeyboard() {   
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {  
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {}
    }

    /**
     * Applies the saved list view state once, after a load has installed its adapter. The flag is
     * cleared before restoring, so a failure is logged and not retried on the next load.
     */
    private static void restoreListPosition(){
        AppLog.debug("BAR_ needReturnPosition=" + needReturnPosition);
        if (needReturnPosition){
            try{
                needReturnPosition = false;
                AppLog.debug("BAR_ index=" + savedIndex + " top=" + savedTop);

                if (listView != null){
                    if (listStateBundle != null) {
                        Parcelable myListState = listStateBundle.getParcelable("listview_sms_state_state");
                        listView.onRestoreInstanceState(myListState);
                    }
                }
            } catch (Exception e){
                AppLog.error("BAR_ " + e.getMessage());
            }
        }
    }

    /**
     * Public entry point for other screens to reload the list. It goes through loadSmsList, so
     * calls made during a running load are coalesced.
     */
    public static void refresh(FragmentActivity activity){
        AppLog.debug("GHJ_ refresh");
        loadSmsList(activity);
    }

    /**
     * Case-insensitive membership test by linear scan. An empty list returns false, and each call
     * scans the whole list, so grouping n rows costs about n squared comparisons.
     */
    public static boolean containsIgnoreCase( String needle, ArrayList<String> haystack){
        for ( String s : haystack ){
            if ( s.equalsIgnoreCase( needle ) ) return true;
        }
        return false;
    }

    /**
     * Refills contactNames and contactNumbers from the phone contacts, sorted by display name. The
     * work is posted to the handler, so it runs on the main thread after the caller returns. Any
     * query or parse failure stops filling silently, leaving the lists partly filled.
     */
    private static void loadContacts(final Context context){    
        handler.post(new Runnable() {
            @Override
            public void run() {
                contactNames.clear();
                contactNumbers.clear();
                String[] projection = new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                };

                Cursor phones = null;
                try{
                    phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    if (phones != null) {
                        phones.moveToFirst();
                        if(phones.moveToFirst()) {
                            do { 

                                String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                                // Each number is parsed with the SIM country as the default
                                // region. A valid number is formatted as E.164; otherwise the raw
                                // string is kept. Every character other than digits and plus is
                                // then stripped. Example: an invalid "12-34 5" becomes "12345".
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                                String regionCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                                        .getSimCountryIso().toUpperCase(Locale.getDefault());
                                Phonenumber.PhoneNumber phoneNumber = null;	    		    	
                                try {
                                    phoneNumber = phoneUtil.parse(phone, regionCode);
                                } catch (NumberParseException e) {
                                    System.err.println("NumberParseException was thrown: " + e.toString());
                                }
                                boolean isValid = false;
                                if (phoneNumber != null) isValid = phoneUtil.isValidNumber (phoneNumber);
                                String formattedNumber = "";
                                if (isValid)
                                    formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                                else
                                    formattedNumber = phone;                    
                                String parsedPhone = formattedNumber.replaceAll("[^\\d+]", "");	        		    	

                                // The two lists are appended together on every row, keeping index
                                // i of each pointing at the same contact.
                                contactNumbers.add(parsedPhone);
                                contactNames.add(name);	        		   
                                phones.moveToNext();    		    	
                            } while (phones.isAfterLast() == false);
                        }	            	
                    } else {
                        System.out.println("Cursor is NULL");
                    }   
                }catch(Exception e){ }

                finally {
                    try {
                        if (phones != null){
                            if (!phones.isClosed()){
                                phones.close();
                            }
                        }
                    } catch (Exception e){
                        AppLog.error(e.getMessage());
                    }            	
                }    	
            }
        });

    }

    /**
     * Starts LoadSmsTask unless one is already running, in which case only the latest activity is
     * remembered. Example: three refresh calls during a load lead to exactly one extra load when
     * it finishes.
     */
    private static void loadSmsList(FragmentActivity activity){
        AppLog.debug("GHJ_ displayListSms2");
        if (loadRunning) { pendingActivity = activity; return; }
        loadRunning = true;
        // From API 11 the task runs on the thread pool, so it is not queued behind other serial
        // AsyncTasks; older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            new LoadSmsTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new LoadSmsTask(activity).execute();
        }
    }

    /**
     * Shows the beige background and empty-list text when the list view has no rows and hides them
     * otherwise. The visibility changes are posted to each view's queue rather than applied at
     * once.
     */
    private static void updateEmptyState(final ListView listView, final TextView emptyText, final View emptyBackground){
        if (listView != null){
            if(listView.getCount() == 0){
                emptyText.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                });                
                emptyBackground.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyBackground.setVisibility(View.VISIBLE);
                    }
                });                
            } else {
                emptyText.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyText.setVisibility(View.GONE);
                    }
                });                
                emptyBackground.post(new Runnable() {
                    @Override
                    public void run() {
                        emptyBackground.setVisibility(View.GONE);
                    }
                });                
            }
        }
    }

    /**
     * Captures the list view's instance state into the static bundle and arms the one-time
     * restore. The flag is set even when no list view exists, so the next load will still try, and
     * skip, a restore.
     */
    public static void saveListPosition(){
        try{
            if (listView != null){
                listStateBundle = new Bundle();
                Parcelable listState = listView.onSaveInstanceState();
                listStateBundle.putParcelable("listview_sms_state_state", listState);
            }

            needReturnPosition = true;
        } catch (Exception e){
            AppLog.error("BAR_ " + e.getMessage());
        }
    }

    /**
     * Reloads all conversations: clears shared state on the main thread, reads and groups provider
     * rows in the background, then builds entries and a new adapter back on the main thread. It
     * reads the static lists and preferences, so onCreateView and onActivityCreated must have run
     * first.
     */
    static class LoadSmsTask extends AsyncTask<Void, Integer, Void> {

        FragmentActivity activity;

        public LoadSmsTask(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");

            // Everything is cleared on the main thread before the background read. Only one load
            // runs at a time, so no other load adds to the shared static lists meanwhile.
            progressBar.setVisibility(View.VISIBLE);
            // The contact re-query is posted to the handler here, before doInBackground starts.
            // onPostExecute matches numbers against these contact lists, so it relies on that
            // runnable having run first.
            contactNumbers.clear();
            contactNames.clear();
            //Загружаем контакты
            loadContacts(activity.getApplicationContext());

            numbers.clear();
            texts.clear();
            dates.clear();
            types.clear();
            ids.clear();
            if (smsAdapter != null) {
                smsAdapter.clear();
            }
            names.clear();
            res10List.clear();
            allSmsItems.clear();
            numberByRes11.clear();
            res1List.clear();
            pendingList.clear();
            res5List.clear();
            res6List.clear();
            res7List.clear();	

        }

        @Override
        protected Void doInBackground(Void... params) {

            AppLog.debug("GHJ_ doInBackground");
            Cursor arg = null;
            try {
                // Sorting newest first makes the first row seen for each number its latest
                // message; later rows with the same number, compared ignoring case, are skipped.
                // Example: rows A(newest), B, A(older) keep A and B, with A showing its newest
                // text.
                String sortBy =  "date_time desc";
                arg = activity.getApplicationContext().getContentResolver().query(ProviderUris.SMS_URI, 
                        null,
                        null,
                        null,
                        sortBy);
                if (arg != null){
                    arg.moveToFirst();

                    if(arg.moveToFirst()) {
                        do { 

                            String id = arg.getString(arg.getColumnIndex("_id"));
                            String number = arg.getString(arg.getColumnIndex("number"));
                            String name = arg.getString(arg.getColumnIndex("name"));
                            String text = arg.getString(arg.getColumnIndex("text"));
                            String date = arg.getString(arg.getColumnIndex("date_time"));
                            String type = arg.getString(arg.getColumnIndex("type"));
                            String res1 = arg.getString(arg.getColumnIndex("res1"));
                            String res10 = arg.getString(arg.getColumnIndex("res10"));
                            String res11 = arg.getString(arg.getColumnIndex("res11"));
                            String res5 = arg.getString(arg.getColumnIndex("res5"));
                            String res6 = arg.getString(arg.getColumnIndex("res6"));
                            String res7 = arg.getString(arg.getColumnIndex("res7"));

                            // Every parallel list gets exactly one value here for each kept row,
                            // keeping their indexes aligned. numberByRes11 gets only a map entry,
                            // so a repeated res11 value replaces the earlier number.
                            if (!containsIgnoreCase(number, numbers)){

                                numbers.add(number);
                                texts.add(text);
                                names.add(name);
                                dates.add(date);
                                types.add(type);
                                res1List.add(res1);
                                res10List.add(res10);
                                ids.add(id);
                                numberByRes11.put(res11, number);

                                res5List.add(res5);
                                res6List.add(res6);
                                res7List.add(res7);
                            }

                        } while (arg.moveToNext());
                    }
                }
            } catch (Exception e){
                AppLog.error(e.getMessage());
            } finally {
                try {
                    if (arg != null){
                        if (!arg.isClosed()){
                            arg.close();
                        }
                    }
                } catch (Exception e){
                    AppLog.error(e.getMessage());
                }    
            }

            // For rows whose res5 is "1", the shown text becomes res6 when that is non-blank, or
            // the literal "MMS" otherwise.
            for (int j = 0; j < numbers.size(); j++){
                if (res5List.get(j).equalsIgnoreCase("1")){
                    String res_6 = res6List.get(j);
                    if (!res_6.trim().equalsIgnoreCase("")){
                        String clearText = res_6;
                        texts.set(j, clearText);
                    } else {
                        texts.set(j, "MMS");
                    }
                }
            }

            try{    		    
                String textTemp = preferences.getString("draftmess_", null);		    

                // A stored draft becomes one extra row with an empty number, date and type "0",
                // and res5 "0". Its id is one more than ProviderSms.queryMaxId returns. It is
                // appended after the MMS pass and, being last, sits at the end of every parallel
                // list.
                if (textTemp != null){

                    numbers.add("");
                    texts.add(preferences.getString("draftmess_", null));
                    names.add("");
                    dates.add("0");
                    types.add("0");
                    res1List.add("");
                    res10List.add("");
                    ids.add("" + (ProviderSms.queryMaxId() + 1));
                    numberByRes11.put("" + (ProviderSms.queryMaxId() + 1), "");

                    res5List.add("0");
                    res6List.add("");
                    res7List.add("");
                }
            } catch (Exception e){
                AppLog.error(e.getMessage());
            }		    		

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try{
                AppLog.debug("FGH_ numberList=" + numbers.toString());

                //Устанавливаем данные

                for (int j = 0; j < numbers.size(); j++){

                    String number = null;
                    String name = null;
                    if (contactNumbers.contains(numbers.get(j))) {
                        number = numbers.get(j);
                        name = contactNames.get(contactNumbers.indexOf(numbers.get(j)));
                        names.set(j, contactNames.get(contactNumbers.indexOf(numbers.get(j))));

                    } else {
                        number = numbers.get(j);
                        name = names.get(j);
                        names.set(j, names.get(j));
                    }

                    String contactId = AppActions.getContactIDFromNumber(numbers.get(j), activity.getApplicationContext());
                    Uri my_contact_Uri = null;
                    if (contactId != null){
                        my_contact_Uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                    }

                    currentItem = new SmsEntry(number, name, dates.get(j), texts.get(j), 
                            types.get(j), res1List.get(j), res10List.get(j), my_contact_Uri);

                    smsItems.add(currentItem);
                }
                // allSmsItems, cleared in onPreExecute, receives the built entries in the same
                // order, so full-list indexes match the parallel lists.
                allSmsItems.addAll(smsItems);

                // A fresh adapter is created each load and installed on the list, which is why the
                // scroll state must be restored afterwards.
                smsAdapter = new ru.zenvotia.safecallpro.adapters.SmsAdapter(activity, ru.zenvotia.safecallpro.R.layout.sms_row, smsItems);
                listView.setAdapter(smsAdapter);

                smsAdapter.notifyDataSetChanged();
                updateEmptyState(listView, emptyText, emptyBackground);
                progressBar.setVisibility(View.GONE);
            } catch (Exception e){
                AppLog.error(e.getMessage());
                try{
                    Toast.makeText(activity.getApplicationContext(), ru.zenvotia.safecallpro.R.string.error, Toast.LENGTH_SHORT).show();
                } catch (Exception ex){
                    AppLog.error(ex.getMessage());
                }
            }
            // These run whether or not building succeeded, so a failed load never blocks later
            // ones. loadRunning is cleared before the pending reload so that loadSmsList actually
            // starts it.
            restoreListPosition();
            loadRunning = false;
            if (pendingActivity != null) { FragmentActivity next = pendingActivity; pendingActivity = null; loadSmsList(next); }
        }
    }

    /**
     * Deletes whole conversations chosen in selection mode behind a non-cancellable spinner, then
     * ends selection mode and reloads. It is an inner class, so it reaches the fragment's
     * actionMode field directly.
     */
    class DeleteConversationsTask extends AsyncTask<Void, Void, Void> {

        FragmentActivity activity;
        SparseBooleanArray checkedPositions;
        ProgressDialog progressDialog;

        public DeleteConversationsTask(FragmentActivity activity, SparseBooleanArray checkedPositions) {
            this.activity = activity;
            this.checkedPositions = checkedPositions;
            progressDialog = new ProgressDialog(activity, ru.zenvotia.safecallpro.R.style.StyledProgressDialog);
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("DDF_ onPreExecute");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            AppLog.debug("DDF_ doInBackground");
            // Walks the checked keys from last to first. The array can hold positions whose value
            // is false after a row is unchecked, so only true entries are deleted.
            for (int i=checkedPositions.size()-1; i>=0; i--) {
                if (checkedPositions.valueAt(i)) {

                    int position = checkedPositions.keyAt(i);
                    if (!allSmsItems.equals(smsItems)) position = allSmsItems.indexOf(smsItems.get(position));
                    String number = String.valueOf(numbers.get(position));

                    Uri delUri = ProviderUris.SMS_URI;
                    String whereClause = "number=?";
                    // Every provider row whose number equals the conversation's number is deleted,
                    // not just the shown one. Any per-number draft preference is then removed with
                    // commit, which writes synchronously on this background thread.
                    activity.getContentResolver().delete(delUri, whereClause, new String[]{number});

                    if (preferences.getString("draftmess_" + number, null) != null){
                        preferences.edit().remove("draftmess_" + number).commit();
                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            AppLog.debug("DDF_ onPostExecute");

            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // Finishing selection mode first restores normal taps and controls; refresh then
            // reloads, or queues a reload if one is running.
            if (actionMode != null) actionMode.finish();
            refresh(activity);
        }
    }

    /**
     * Builds the overflow menu: search shows the search bar and hides the menu and new-message
     * buttons; delete enters selection mode only when rows exist and no mode is active; settings
     * opens the options screen.
     */
    public void showPopupMenu(final FragmentActivity activity, View view) {
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(ru.zenvotia.safecallpro.R.menu.menu_sms_action, menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case ru.zenvotia.safecallpro.R.id.sms_search:

                        searchField.setVisibility(View.VISIBLE);
                        searchBackButton.setVisibility(View.VISIBLE);

                        menuButton.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);

                        return true;
                    case ru.zenvotia.safecallpro.R.id.delete_conversations:
                        if (listView.getCount() > 0) {

                            if(actionMode == null) {
                                listView.setOnItemClickListener(null);

                                // Starts selection mode without a pending position, so no row is
                                // pre-checked; the user then taps rows, which the selection-mode
                                // listener handles.
                                getActivity().startActionMode(choiceListener);
                                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                listView.setMultiChoiceModeListener(choiceListener); 

                                bottomView.setVisibility(View.GONE);
                                fab.setVisibility(View.GONE);
                            }
                        } else {
                            Toast toast = Toast.makeText(getActivity(), ru.zenvotia.safecallpro.R.string.no_conversations, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        return true;
                    case ru.zenvotia.safecallpro.R.id.sms_settings:
                        Intent intent4 = new Intent(getActivity(), OptionsSmsActivity.class);
                        startActivity(intent4);
                        getActivity().overridePendingTransition(0, 0);                        
                        return true;

                }
                return false;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {  

            }
        });    

        popup.show();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences are assigned here, and every load, tap and delete reads them, so this must
        // run before any of them; onResume's loader follows it in the lifecycle.
        preferences = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);            

        // The empty-state background fills the space between the stripe2 view and the bottom bar;
        // the empty text is centred over the whole layout. Both start hidden until
        // updateEmptyState decides.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        int stripe2Id = getView().findViewById(ru.zenvotia.safecallpro.R.id.stripe2).getId();
        params.addRule(RelativeLayout.BELOW, stripe2Id);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, bottomView.getId());

        emptyBackground.setLayoutParams(params);
        emptyBackground.setBackgroundColor(getResources().getColor(ru.zenvotia.safecallpro.R.color.my_beige));
        rootLayout.addView(emptyBackground);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyText.setLayoutParams(params2);
        rootLayout.addView(emptyText);

        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText(ru.zenvotia.safecallpro.R.string.sms_is_empty);
        emptyText.setVisibility(View.GONE);
        emptyBackground.setVisibility(View.GONE);


        // The static contact lists are recreated here, so a new fragment instance starts with
        // empty contact data until loadContacts runs.
        contactNames = new ArrayList<String>();
        contactNumbers = new ArrayList<String>();  

        fab.bringToFront();

        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {                 
                showPopupMenu(getActivity(), v);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // The long-pressed position is stored as a full-list index; onCreateActionMode turns
                // it back into the visible position when it checks the row in the list view.
                if (!allSmsItems.equals(smsItems)) position = allSmsItems.indexOf(smsItems.get(position));

                // A long press outside selection mode records the row as pending and starts the
                // mode; onCreateActionMode then checks it. During selection mode a long press does
                // nothing but is still consumed.
                if(actionMode == null) {
                    pendingPositionSet = true;
                    pendingPosition = position;
                    listView.setOnItemClickListener(null);
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setMultiChoiceModeListener(choiceListener);
                    getActivity().startActionMode(choiceListener);
                    bottomView.setVisibility(View.GONE);
                    fab.setVisibility(View.GONE);
                }
                return true;
            }		
        });

        bindItemClick();

        // Used to convert 45 density-independent pixels to pixels for the search bar height.
        // Example: at density 2.0 the bar is 90 pixels tall.
        float scale = getResources().getDisplayMetrics().density;

        // The search bar is built in code: a back button at bottom left and the field to its
        // right, both pinned to the bottom and hidden until the search menu item shows them.
        searchBackButton = new ImageButton(getActivity());

        searchField = new ru.zenvotia.safecallpro.ui.SearchEditText(getActivity());
        searchField.setSingleLine();
        searchField.setLines(1);
        searchField.setMaxLines(1);
        searchField.setHorizontallyScrolling(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END); 

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height  = (int) (45 * scale);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        searchBackButton.setLayoutParams(layoutParams);
        rootLayout.addView(searchBackButton);

        // The id must be set before the field's RIGHT_OF rule below reads it, or the field would
        // not be placed beside the button.
        searchBackButton.setId(ru.zenvotia.safecallpro.R.id.searchBack);
        searchBackButton.setBackgroundColor(getResources().getColor(ru.zenvotia.safecallpro.R.color.my_orange));
        searchBackButton.setImageResource(ru.zenvotia.safecallpro.R.drawable.ic_arrowback32);

        if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            searchField.setBackgroundDrawable(getResources().getDrawable(ru.zenvotia.safecallpro.R.drawable.searchtext_shape));
        } else {
            searchField.setBackground(getResources().getDrawable(ru.zenvotia.safecallpro.R.drawable.searchtext_shape));
        }
        searchField.setHint(ru.zenvotia.safecallpro.R.string.search_dfragment7);
        searchField.addTextChangedListener(searchWatcher);
        searchField.setCompoundDrawablesWithIntrinsicBounds(ru.zenvotia.safecallpro.R.drawable.ic_search_sms, 0, 0, 0);

        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams4.height  = (int) (45 * scale);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams4.addRule(RelativeLayout.RIGHT_OF, searchBackButton.getId());
        searchField.setLayoutParams(layoutParams4);
        rootLayout.addView(searchField);

        // The dimension is already in pixels, so the size is set in PX units to avoid scaling it
        // twice.
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(ru.zenvotia.safecallpro.R.dimen.big));

        searchBackButton.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);

        // Hides the search bar and restores the menu and new-message buttons. Clearing the text
        // re-filters to the full list before the keyboard is hidden.
        searchBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                searchBackButton.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);
                fab.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);

                searchField.setText("");
                searchField.clearFocus();
                hideKeyboard();           
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same flags as openConversation, written before opening the new-message screen.
                preferences.edit().putBoolean("onpauserestartservice", false).apply();
                preferences.edit().putBoolean("exit", false).apply();
                Intent intent = new Intent(getActivity(), NewSmsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);  

            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches the SMS provider URI with no projection or sort. The delivered cursor is never
        // read: its arrival only triggers a full reload through handleLoadResult.
        return new CursorLoader(getActivity(), ProviderUris.SMS_URI, null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a themed context so the layout uses the bl2holo style regardless of the
        // activity theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), ru.zenvotia.safecallpro.R.style.bl2holo));
        View v =inflater.inflate(ru.zenvotia.safecallpro.R.layout.sms_layout, container, false);
        v.setBackgroundColor(getResources().getColor(ru.zenvotia.safecallpro.R.color.body_sms));
        hideKeyboard();

        bottomView = v.findViewById(ru.zenvotia.safecallpro.R.id.bottomView);

        menuButton = (ImageView) v.findViewById(ru.zenvotia.safecallpro.R.id.menu_sms);

        rootLayout = (RelativeLayout) v.findViewById(ru.zenvotia.safecallpro.R.id.rlayout);

        // Created here but added to the layout only in onActivityCreated, where their layout rules
        // are set.
        emptyText = new TextView(getActivity());
        emptyBackground = new View(getActivity());

        listView = (ListView)v.findViewById(android.R.id.list);

        // A new empty item list and adapter are installed on every view creation, so the list is
        // empty until the first load finishes.
        smsItems = new ArrayList<SmsEntry>();

        smsAdapter = new ru.zenvotia.safecallpro.adapters.SmsAdapter(getActivity(), ru.zenvotia.safecallpro.R.layout.sms_row, smsItems);
        listView.setAdapter(smsAdapter);

        listView.setFastScrollEnabled(true);

        progressBar = (ProgressBar) v.findViewById(ru.zenvotia.safecallpro.R.id.pbsms);

        // Created on the main thread, so runnables posted by loadContacts run on that thread.
        handler = new Handler();

        fab = (FloatingActionButton) v.findViewById(ru.zenvotia.safecallpro.R.id.fab);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    @Override
    public void onPause() {
        super.onPause();

        // Destroying the loader on pause stops deliveries while the fragment is not in front;
        // onResume creates it again.
        if(getActivity().getLoaderManager().getLoader(loaderId) != null){
            getActivity().getLoaderManager().destroyLoader(loaderId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("GHJ_ onResume");
        // Each resume creates the loader again, so each return to this screen ends in one reload
        // via handleLoadResult.
        AppActions.initLoader(loaderId, null, this, getActivity().getLoaderManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Passes the bundle to the superclass only when it exists.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only acts when the fragment is currently shown and is being hidden: it resets two flags
        // on ProviderUris and ends any selection mode so hidden rows are not left checked.
        if (isVisible() && !isVisibleToUser) {
            ProviderUris.smsFlag = false; 
            ProviderUris.logFlag = false;
            AppLog.debug("FFF Not visible fragment.");
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Reacts to each loader delivery: when the view exists it saves the scroll state and reloads;
     * it then destroys the loader, so one delivery triggers one reload until the next onResume.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        AppLog.debug("GHJ_ onLoadFinished");
        if (getView() != null) {
            saveListPosition();
            loadSmsList(getActivity());
        }

        Loader loadertemp = getActivity().getLoaderManager().getLoader(loaderId);
        Loader loadertemp2 = (Loader<Cursor>) loadertemp;
        if (loadertemp2 != null){
            getActivity().getLoaderManager().destroyLoader(loaderId);
        }

        try{
            SharedPreferences pref = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            // update_smstab is a one-shot flag: it is cleared before AppActions.updateSmsTab runs,
            // so the update happens once per setting of the flag, and a failure is logged.
            if (pref.getBoolean("update_smstab", false)){
                pref.edit().putBoolean("update_smstab", false).apply();
                AppActions.updateSmsTab(getActivity());    
            }
        } catch (Exception e){
            AppLog.error(e.getMessage());
        }

    }

}
