package ru.zenvotia.safecallpro;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import ru.zenvotia.android.send_message.Message;
import ru.zenvotia.android.send_message.Transaction;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessMyPref1;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class Utility {

	//Shared Preferences
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;

	static MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
	static MultiprocessPreferences.Editor multiprocessEditor;

	static String defaultTime = "00:00";

	static int cachedTime;
	static int blockState;

	static int sdkVersion = android.os.Build.VERSION.SDK_INT;

	static AlertDialog dialog;

    /**
     * Shows a non-cancelable warning dialog with a "got it" button and an OK button. When
     * warningCheckbox is true, it adds a "don't show again" checkbox whose listener relies on the
     * static prefs set just before it.
     */
    public static void showWarningDialog(final Activity mActivity, boolean warningCheckbox)
    {
        try
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Black));
            LinearLayout globalLayout = new LinearLayout(mActivity.getApplicationContext());
            globalLayout.setOrientation(LinearLayout.VERTICAL);

            ScrollView scrollView = new ScrollView(mActivity.getApplicationContext());

            LinearLayout linearLayout = new LinearLayout(mActivity.getApplicationContext());

            LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            innerLayoutParams.bottomMargin = 15;
            innerLayoutParams.topMargin =  15;
            innerLayoutParams.leftMargin =  15;
            innerLayoutParams.rightMargin =  15;

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.GhostWhite));
            scrollView.addView(linearLayout);
            globalLayout.addView(scrollView);

            alertDialog.setView(globalLayout);
            alertDialog.setTitle(mActivity.getResources().getString(R.string.upgrade_header));

            TextView warningText = new TextView(mActivity.getApplicationContext());
            warningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.dialog_text_size) );
            warningText.setTextColor(mActivity.getResources().getColor(R.color.black));
            warningText.setText(mActivity.getResources().getString(R.string.warningMessage));
            warningText.setLayoutParams( innerLayoutParams );
            linearLayout.addView(warningText);

            Button okButton = new Button(mActivity.getApplicationContext());
            // setBackground exists only from API 16, so older versions use the deprecated
            // setBackgroundDrawable.
            if (sdkVersion<16) {
            	okButton.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.green_button));
            } else {
            	okButton.setBackground(mActivity.getResources().getDrawable(R.drawable.green_button));
            }

            okButton.setText(mActivity.getResources().getString(R.string.gotit) );
            okButton.setTextColor(mActivity.getResources().getColor(R.color.black));
            linearLayout.addView(okButton);

            okButton.setOnClickListener( new DialogDismissListener(mActivity));

            if (warningCheckbox) {

                LinearLayout.LayoutParams dialogCheckboxLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
                dialogCheckboxLayoutParams.topMargin = 20;
                dialogCheckboxLayoutParams.bottomMargin = 20;

                //add checkBox managing warning preference through shared preferences
                CheckBox warningDialogCheckBox = new CheckBox(mActivity.getApplicationContext());
                linearLayout.addView(warningDialogCheckBox);
                warningDialogCheckBox.setText(mActivity.getResources().getString(R.string.dontShowAgain));

                warningDialogCheckBox.setTextColor(mActivity.getResources().getColor(R.color.black));
                warningDialogCheckBox.setButtonDrawable(mActivity.getResources().getDrawable(R.drawable.texthelper_image_cb_holo_dark));

                warningDialogCheckBox.setLayoutParams(dialogCheckboxLayoutParams);

                prefs = mActivity.getSharedPreferences("MainPref", Context.MODE_PRIVATE);

                warningDialogCheckBox.setOnCheckedChangeListener( new PreferenceCheckListener());

            }

            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(android.R.string.ok, null);
            dialog = alertDialog.create();
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }

    }
	
	static PhoneCallStateListener phoneStateListener;

	/**
	 * Registers a single call-state listener per process; later calls only refresh the preferences
	 * handle. The listener is never unregistered here.
	 */
	public static void startCallStateListener(Context mContext) {

        multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mContext);

        //Initialize Phone phoneStateListener if null
        if(phoneStateListener == null){

            phoneStateListener = new PhoneCallStateListener(mContext);
            TelephonyManager tmanager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tmanager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

	/**
	 * Attaches one toggle listener to each of the seven option views, in a fixed order. On failure
	 * it toasts e.getCause(), which throws if the cause is null.
	 */
	public static void bindOptionClicks( Context mContext, CheckedTextView s1, CheckedTextView s2, CheckedTextView s3, CheckedTextView s4, CheckedTextView s5, CheckedTextView s6, CheckedTextView s7) {

		try{
			s1.setOnClickListener(new BlockCallsToggleListener(mContext));
			s2.setOnClickListener(new BlockSmsToggleListener(mContext));
			s3.setOnClickListener(new UnknownNumberToggleListener(mContext));
			s4.setOnClickListener(new AbsentNumberToggleListener(mContext));
			s5.setOnClickListener(new HiddenNumberToggleListener(mContext));
			s6.setOnClickListener(new ContactToggleListener(mContext));
			s7.setOnClickListener(new BlacklistToggleListener(mContext));
		} catch (Exception e){
			Toast.makeText(mContext, e.getCause().toString(), Toast.LENGTH_LONG).show();
		}

	}

	//Save sms to the blocked log
	public static void saveSmsToLog(Context mContext, String number, String message){

		String type = "0";
		String res1 = "0";
		String res2 = "";
		String res3 = "3";
		String res4 = "";
		String res5 = "0";
		String res6 = "";
		String res7 = "";
		String res8 = "";
		String res9 = "";
		String res10 = "0";
		String res11 = randomId();
		String res12 = "";
		String res13 = "";
		String res14 = "";
		String res15 = "";
		String res16 = "";

		String nameL = getContactName(mContext, number);

		try {
			String dateStampL = Long.toString(Calendar.getInstance().getTimeInMillis());

			ContentValues cv = new ContentValues();
			
		    cv.put("number", number);
			cv.put("name", nameL);
			cv.put("text", message);
			cv.put("type", type);
			cv.put("date_time", dateStampL);
			cv.put("res1",res1);
			cv.put("res2",res2);
			cv.put("res3",res3);
			cv.put("res4",res4);
			cv.put("res5",res5);
			cv.put("res6",res6);
			cv.put("res7",res7);
			cv.put("res8",res8);
			cv.put("res9",res9);
			cv.put("res10",res10);
			
			// randomId never returns null, so the empty-string branch is never taken.
			if (res11!= null) {
			            cv.put("res11",res11);
			         } else {
			            cv.put("res11","");
			         }
			
			cv.put("res12",res12);
			cv.put("res13",res13);
			cv.put("res14",res14);
			cv.put("res15",res15);
			cv.put("res16",res16);
			
			Uri uri = mContext.getContentResolver().insert(Constants.contentSmsUri, cv);
			Logger.logDebug("insert, result Uri : " + uri.toString());

		} catch (Exception E) {
		}

	}
	
	//Send an automatic reply sms to the given number
	public static void sendAutoReply(final Context context, String phoneNumber, boolean sendAnyway)  {
		try {
			boolean spaceSmsBlock = false;
			
			boolean kitkatConditionSms = false;
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
			MultiprocessMyPref1.MultiprocessSharedMyPref1 radTable = MultiprocessMyPref1.getDefaultSharedPreferences(context);

			// From KitKat on, SMS handling needs the app to be the default SMS app or the device
			// to be rooted. Below KitKat it is always allowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		kitkatConditionSms = multiprocessPrefs.getBoolean("blocksmskitkat", false);
	
	    		if (kitkatConditionSms  ) {
	    			try {
	    				//the app has to be the default sms application
	    				String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
	    				// getDefaultSmsPackage can return null; the resulting exception lands in
	    				// the catch below, which also allows sending.
	    				if (defaultApp.equals(context.getPackageName())) {
	    					spaceSmsBlock = true;
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    				spaceSmsBlock = true;
	    			}
	    		}
	            // If the default-app check did not grant sending, root access alone is enough.
	            if (!spaceSmsBlock) { // otherwise root access is enough

	            	try {
	            		if (RootUtil.isDeviceRooted()) {
	            			spaceSmsBlock = true;
	            		}
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            } 
			} else {
				spaceSmsBlock = true;
			}
			
			if (spaceSmsBlock) {


	    			String autoreplysms = "";
	    			String smsBlock = "";

	    			//Look up the stored entry for this number
	    			String strRow = radTable.getString( "number_"+phoneNumber.toLowerCase(Locale.ENGLISH), null);
	    			if (strRow != null) {
	    				String temp3 = strRow.toString();
	    	    		// Stored rows are fields joined by "|||"; index 0 is a marker, 5 the SMS
	    	    		// block mode and 7 the reply text. Fewer than eight fields throws here,
	    	    		// and the outer catch then aborts the reply.
	    	    		String [] elements = temp3.split("\\|\\|\\|");
	    	    		String tempVal1 = elements[0].trim();
	    	    		smsBlock = elements[5].trim();
	    	    		String replyText = elements[7].trim();
	    	    		// The reply text is used only when the first field equals this exact
	    	    		// marker; any other row clears smsBlock, so no reply is sent for it.
	    	    		if (tempVal1.equalsIgnoreCase("()$%^&")){
	    	    			autoreplysms = replyText;
	    	    		} else {
	    	    			smsBlock = "";
	    	    		}

	    	    	}
	    			// Only block modes "02" and "03" get an auto reply; an empty smsBlock from a
	    			// missing or unmarked row skips the whole branch.
	    			if (smsBlock.equalsIgnoreCase("02") || smsBlock.equalsIgnoreCase("03")) {
	    				
	    				Calendar c = Calendar.getInstance();
	    				int hours =  c.get(Calendar.HOUR_OF_DAY);
	    				// The throttle applies only when the "everyHourSms_" flag is true for this
	    				// number. With the flag false, a reply goes out for every blocked message.
	    				boolean dataPresent = multiprocessPrefs.getBoolean("everyHourSms_" + phoneNumber, false);
	    				boolean smsForHourExists;
	    				if (dataPresent) {
	    					int storedBlockHour = multiprocessPrefs.getInt("sendedSms_" + phoneNumber, -1);
	    					// Only the hour of day is compared, not the date, so a reply sent at
	    					// 14:xx yesterday still suppresses one at 14:xx today.
	    					if (storedBlockHour == hours) {
	    						smsForHourExists = true;
	    					} else {
	    						smsForHourExists = false;
	    					} 
	    				} else {
	    					smsForHourExists = false;
	    				}

                        boolean sendAllowed = true;
                        // Sending is refused only when both the flag is set and the stored hour
                        // equals the current hour.
                        if ((dataPresent)&&(smsForHourExists)) sendAllowed = false;

                        if (sendAllowed) { //Send SMS
                        
	    					// Replies longer than 70 characters are never sent. An empty reply
	    					// text passes this check and is sent as an empty message.
	    					if (autoreplysms.length()<=70) {
                                ru.zenvotia.android.send_message.Settings set = new ru.zenvotia.android.send_message.Settings();
                                Transaction sendTr = new ru.zenvotia.android.send_message.Transaction(context, set);

                                Message mMessage = new Message();
                                mMessage.setType(0);
                                mMessage.setAddress(phoneNumber);
                                mMessage.setText(autoreplysms);

                                sendTr.sendNewMessage(mMessage, (long) 0);

                                //save the sent sms to the log if the app is the default sms application or has root access
                                try {
                                    // The same default-app-or-root rule decides whether the sent
                                    // reply is written to the blocked SMS log. A failure here is
                                    // swallowed, so the hour below is still recorded.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                            && multiprocessPrefs.getBoolean("blocksmskitkat", false)
                                            && Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
                                        saveSmsToLog(context,phoneNumber,autoreplysms);
                                    } else {
                                    	try {
                                    		if (RootUtil.isDeviceRooted()) {
                                    			saveSmsToLog(context,phoneNumber,autoreplysms);
                                    		}
                                    	} catch (Exception e) {
                                    		e.printStackTrace();
                                    	}
                                    }
                                } catch (Exception e) {
                                }

                                //Record the hour when the autoreply has been sent
                                multiprocessPrefs.edit().putInt("sendedSms_" + phoneNumber, hours).apply();
	                        }
                        }
	    			}
	        	 
	        } 
		}
		catch (Exception e)
	    {
			Toast.makeText(context,e.getCause().toString(), Toast.LENGTH_LONG).show();
	    }
		
	}
	
	//Setting up BlockAllView
	public static void setupBlockAllView( String tableName, Activity    mActivity,
			View currentView, 
    		LinearLayout blackListBackground, ListView lv, WrappingSlidingDrawer slidingDrawer , ClearableEditText  editSearch, ImageButton blacklistSearch, 
    		ImageButton addtoBlacklist, RelativeLayout smsDrawer ) {

		try {
            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mActivity);
            multiprocessEditor = multiprocessPrefs.edit();

            multiprocessEditor.putBoolean("blockall", true);
            multiprocessEditor.putBoolean("unblockall", false);
            multiprocessEditor.apply();

            Intent intent = new Intent(mActivity.getApplicationContext(), SCPService.class);

            // The service is stopped and then started so that a running instance restarts with the
            // new flags. Failures of either call are ignored.
            try {
                mActivity.stopService(intent);
            } catch (Exception e) {

            }

            try {
                mActivity.startService(intent);
            } catch (Exception e) {

            }

            TextView mEmpty = (TextView) currentView.findViewById(R.id.emptyTitle); 
            mEmpty.setVisibility(View.GONE);
            RelativeLayout bottomLayoutbg = (RelativeLayout) currentView.findViewById(R.id.bottomAddLayout); 
            bottomLayoutbg.setVisibility(View.GONE);
            
            blackListBackground.setVisibility(View.GONE);
               
            TextView maintext = new TextView(mActivity);
            TextView subtext = new TextView(mActivity);
            Button button1 = new Button(mActivity);
            View divider = new View(mActivity);
            lv.setVisibility(View.GONE);
            slidingDrawer.setVisibility(View.GONE);
            editSearch.setVisibility(View.GONE);
            blacklistSearch.setVisibility(View.GONE);
            addtoBlacklist.setVisibility(View.GONE);
            
            RelativeLayout innerLayout = new RelativeLayout(mActivity.getApplicationContext());
            
            RelativeLayout interInnerLayout = new RelativeLayout(mActivity.getApplicationContext());

            View topLayoutbg = currentView.findViewById(R.id.linearTop); 
            RelativeLayout.LayoutParams blockAllLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT);
            blockAllLayoutParams.addRule(RelativeLayout.BELOW,topLayoutbg.getId());
            blockAllLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            innerLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
            innerLayout.setLayoutParams(blockAllLayoutParams);

            RelativeLayout.LayoutParams secondLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);

            if (Utility.sdkVersion<16) {
            	button1.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.green_button));
            } else {
            	button1.setBackground(mActivity.getResources().getDrawable(R.drawable.green_button));
            }
            button1.setText(mActivity.getResources().getString(R.string.unblockall));
            button1.setTextColor(Color.BLACK);
            RelativeLayout.LayoutParams buttonLayoutParams  = new RelativeLayout.LayoutParams(  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            button1.setLayoutParams(buttonLayoutParams);
            button1.setId(R.id.button1);
            
            RelativeLayout.LayoutParams instructionLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The button id must be set before this rule, because ABOVE refers to button1.getId().
            instructionLayoutParams.addRule(RelativeLayout.ABOVE, button1.getId());
            instructionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            instructionLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            interInnerLayout.setLayoutParams(instructionLayoutParams);

            RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	if (Utility.sdkVersion<16) {
                divider.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.menuitem_divider_holo_dark));
            	} else {
            	divider.setBackground(mActivity.getResources().getDrawable(R.drawable.menuitem_divider_holo_dark));
            	}

            dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerLayoutParams.topMargin=10;
            dividerLayoutParams.rightMargin=10;
            dividerLayoutParams.leftMargin=10;
            dividerLayoutParams.bottomMargin=10;
            divider.setLayoutParams(dividerLayoutParams);

            secondLayoutParams.leftMargin = 20;
            secondLayoutParams.rightMargin = 20;
            secondLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            maintext.setGravity(Gravity.CENTER_HORIZONTAL);
            maintext.setLayoutParams(secondLayoutParams);
            maintext.setTextColor(mActivity.getResources().getColor(R.color.red));
            maintext.setText(mActivity.getResources().getString(R.string.blacklistBlockAllItemHeader) );
            maintext.setId(R.id.secondTextTop);
           
            
            RelativeLayout.LayoutParams secondLayoutNextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The logo sits above maintext, so maintext's id must already be assigned; the same
            // holds for the BELOW and ALIGN rules that follow.
            secondLayoutNextParams.addRule(RelativeLayout.ABOVE, maintext.getId());
            secondLayoutNextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ImageView fabricklogo = new ImageView(mActivity);
            fabricklogo.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.fabric));
            fabricklogo.setLayoutParams(secondLayoutNextParams);

            
            LinearLayout customLayout = new LinearLayout(mActivity);
            RelativeLayout.LayoutParams customLayoutParams  = new RelativeLayout.LayoutParams(  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            customLayoutParams.addRule(RelativeLayout.BELOW,maintext.getId());
            customLayoutParams.topMargin = 10;
            customLayoutParams.leftMargin = 10;
            customLayoutParams.rightMargin = 10;
            customLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,maintext.getId());
            customLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,maintext.getId());
            
            customLayout.setLayoutParams(customLayoutParams);
            
            customLayout.setOrientation(LinearLayout.HORIZONTAL);
               
            ImageView statusIcon = new ImageView(mActivity);
            TextView statusText = new TextView(mActivity);
            statusText.setTextColor(mActivity.getResources().getColor(R.color.darkOrange));
               
                // The blockall_sw setting picks the green "off" icon and text or the red icon with
                // a summary from fillBlockAbsentSummary.
                boolean status = multiprocessPrefs.getBoolean("blockall_sw",false );
                if (!status) {
                	if (Utility.sdkVersion<16) {
                		statusIcon.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.exclamationgreen));
                	} else {
                		statusIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.exclamationgreen));
                	}
                	
                	customLayout.setGravity(Gravity.CENTER_VERTICAL);
                	statusText.setText("" + mActivity.getResources().getString(R.string.blockAllItemHeader) + " " + mActivity.getResources().getString(R.string.off));
                } else {
                		if (Utility.sdkVersion<16) {
                		statusIcon.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.redexclamation));
                		} else {
                		statusIcon.setBackground(mActivity.getResources().getDrawable(R.drawable.redexclamation));
                		}
                		
                		customLayout.setGravity(Gravity.NO_GRAVITY);
                    	fillBlockAbsentSummary( mActivity,  statusText);
                }
            
               
                customLayout.setOnClickListener(new BlockAllToggleListener(mActivity));
                                
                customLayout.addView(statusIcon);
                customLayout.addView(statusText);

                try {
                	
                	boolean kitkatConditionSms = false;

                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {	
                		kitkatConditionSms = multiprocessPrefs.getBoolean("blocksmskitkat", false);
                		
                		// On KitKat and later, a tappable warning row is added under the status
                		// row only when blocksmskitkat is off. It needs customLayout to have an id
                		// for its BELOW rule.
                		if (!kitkatConditionSms) {
                			
                			customLayout.setId(R.id.customInside0);
                			
                			LinearLayout customLayout2 = new LinearLayout(mActivity);
                            RelativeLayout.LayoutParams customLayoutParams2  = new RelativeLayout.LayoutParams(  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            customLayoutParams2.addRule(RelativeLayout.BELOW,customLayout.getId());
                            customLayoutParams2.topMargin = 10;
                            customLayoutParams2.leftMargin = 10;
                            customLayoutParams2.rightMargin = 10;
                            customLayoutParams2.addRule(RelativeLayout.ALIGN_LEFT,maintext.getId());
                            customLayoutParams2.addRule(RelativeLayout.ALIGN_RIGHT,maintext.getId());

                            customLayout2.setLayoutParams(customLayoutParams2);

                            customLayout2.setOrientation(LinearLayout.HORIZONTAL);
                            customLayout2.setGravity(Gravity.CENTER_VERTICAL);
                            ImageView kitkat = new ImageView(mActivity);
                            // setBackground is API 16+, which holds here because this branch runs
                            // only on KitKat or later.
                            kitkat.setBackground(mActivity.getResources().getDrawable(R.drawable.attention));
                            
                            TextView kitkatText = new TextView(mActivity);
                            kitkatText.setText(mActivity.getResources().getString(R.string.kitkatwarn));
                            kitkatText.setTextColor(mActivity.getResources().getColor(R.color.darkOrange));
                            
                            customLayout2.addView(kitkat);
                            customLayout2.addView(kitkatText);
                			
                			interInnerLayout.addView(customLayout2);
                			
                			customLayout2.setOnClickListener( new SmsKitKatSettingsListener(mActivity));
                		}
                		
                		
                	} 

                	
                } catch (Exception e) {
                	Logger.logError(e.getMessage());
                }

            interInnerLayout.addView(divider);
            interInnerLayout.addView(maintext);
            interInnerLayout.addView(fabricklogo);
            interInnerLayout.addView(customLayout);
            innerLayout.addView(interInnerLayout);
            innerLayout.addView(button1);
            
            smsDrawer.addView(innerLayout);

            // The button gets every hidden view so that its listener can undo this layout.
            button1.setOnClickListener( new BlockAllButtonListener(blackListBackground, smsDrawer, innerLayout, lv, slidingDrawer, addtoBlacklist,
                    mEmpty,  bottomLayoutbg,
            		tableName, mActivity, currentView));
            
            
		} catch (Exception e)
		{
				Toast.makeText(mActivity.getApplicationContext(),e.getCause().toString(), Toast.LENGTH_LONG).show();
		}

	}
	
	//update empty state
	public static void updateEmptyState( String tableName, Activity mActivity, View currentView, ListView lv, WrappingSlidingDrawer slidingDrawer) {

        try {

            multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(mActivity);
            multiprocessEditor = multiprocessPrefs.edit();

            TextView mEmpty = new TextView(mActivity);
            View vw2      = new View(mActivity);

            RelativeLayout bottomLayoutbg = (RelativeLayout) currentView.findViewById(R.id.mainLayout);


            RelativeLayout.LayoutParams layoutParams  = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            View topLayoutbg = currentView.findViewById(R.id.linearTop);
            layoutParams.addRule(RelativeLayout.BELOW,topLayoutbg.getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mEmpty.setLayoutParams(layoutParams);
            vw2.setLayoutParams(layoutParams);
            vw2.setBackgroundColor(mActivity.getResources().getColor(R.color.darkOrange));
            mEmpty.setText(mActivity.getResources().getString(R.string.nothingFound));
            mEmpty.setTextColor(Color.BLACK);
            mEmpty.setGravity(Gravity.CENTER);
            mEmpty.setId(R.id.view1);
            vw2.setId(R.id.view2);
            // A fresh overlay view and text are added on every call, so repeated calls stack more
            // views in mainLayout.
            bottomLayoutbg.addView(vw2);
            bottomLayoutbg.addView(mEmpty);

            // The empty message shows only when the list has no rows and none of the relevant
            // absent- or unknown-number options is on. Otherwise those options still block
            // something even with an empty list.
            if (tableName.equalsIgnoreCase("blacklist")) {

                //Just to check if all blocking options are disabled
                if (lv.getCount() == 0 && !(multiprocessPrefs.getBoolean("blockabsentnumber",false) ) && !(multiprocessPrefs.getBoolean("blockabsentnumber_sms", false ))  && !(multiprocessPrefs.getBoolean("blockunknownnumber",false ) ) &&  !(multiprocessPrefs.getBoolean("blockunknownnumber_sms",false ) )  ) {
                    lv.setVisibility(View.GONE);
                    slidingDrawer.setVisibility(View.GONE);
                    mEmpty.setVisibility(View.VISIBLE);
                    vw2.setVisibility(View.VISIBLE);
                    mEmpty.setText(mActivity.getResources().getString(R.string.nothingFound));
                    mEmpty.append("\n" + mActivity.getResources().getString(R.string.searchHintNourl));
                    // Records that nothing is blocked so that other processes can read it through
                    // the multiprocess preferences.
                    multiprocessEditor.putBoolean("nothingblocked", true).apply();

                } else {
                    lv.setVisibility(View.VISIBLE);
                    slidingDrawer.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    vw2.setVisibility(View.GONE);
                }
            } else {
                //Unknown num table
                //Just to check if all blocking options are disabled
                if (lv.getCount()==0 && !(multiprocessPrefs.getBoolean("blockunknownnumber", false )) &&  !(multiprocessPrefs.getBoolean("blockunknownnumber_sms", false))  ) {
                    lv.setVisibility(View.GONE);
                    slidingDrawer.setVisibility(View.GONE);
                    mEmpty.setVisibility(View.VISIBLE);
                    vw2.setVisibility(View.VISIBLE);
                    mEmpty.setText(mActivity.getResources().getString(R.string.nothingUnknown));
                    mEmpty.append("\n" + mActivity.getResources().getString(R.string.searchHintNourl));
                    multiprocessEditor.putBoolean("nothingblocked", true).apply();

                } else {
                    lv.setVisibility(View.VISIBLE);
                    slidingDrawer.setVisibility(View.VISIBLE);
                    mEmpty.setVisibility(View.GONE);
                    vw2.setVisibility(View.GONE);
                }
            }

		} catch (Exception e)
		{
				Toast.makeText(mActivity.getApplicationContext(),e.getCause().toString(), Toast.LENGTH_LONG).show();
		}
	}
	  
	  //Check if Installed
	public static boolean isPackageInstalled(Context context, String packagename) {
	      PackageManager pm = context.getPackageManager();
	      boolean installed = false;
	      try {
	         pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	         installed = true;
	      } catch (PackageManager.NameNotFoundException e) {
	         installed = false;
	      }
	      return installed;
	   }
	    
	//Check if list contains String ignoring case
	public static boolean containsIgnoreCase(String str, ArrayList searchList){     
		boolean answer = false;
		for (String k:(ArrayList<String>) searchList){     
			if(k.equalsIgnoreCase(str)){
			answer = true;
	        break;
	      }
	    }
	  return answer; 
	}
	
	//Random id stored with a log entry
	private static String randomId() {
	    // nextInt(999990001) gives 0..999990000, so the id falls in 9999..1000000000. That upper
	    // bound still fits in an int, because Integer.MAX_VALUE is 2147483647. Ids are not checked
	    // for uniqueness.
	    int randomNum = 9999 + new Random().nextInt(999990001);
	    return String.valueOf(randomNum);
	}
	  
		
		/**
		 * Returns a map with "numberListA" and "nameListA": distinct, formatted call log numbers,
		 * newest first. Both lists hold the numbers, since no names are looked up. Query errors
		 * leave the lists partly filled or empty. A null cursor shows a toast.
		 */
		public static Map loadCallLogNumbers(Context mContext) {
			
			Cursor phones = null;
			Map mapA = new HashMap();
			ArrayList<String> numberListA = new ArrayList<String>();
			ArrayList<String> nameListA = new ArrayList<String>();
			
			String [] perms = {Calls.NUMBER,Calls.DATE};
			
			try {
		 phones  = mContext.getContentResolver().query(Calls.CONTENT_URI, perms, null, null, Calls.DATE + " DESC" );
						
				if (phones != null) 
				   { for (boolean hasItem = phones.moveToFirst(); hasItem; hasItem = phones.moveToNext())
				      { 
				        String phoneNumber = phones.getString(phones.getColumnIndex(Calls.NUMBER));
				        // Strips everything except digits, '+', '*' and '#' before formatting. For
				        // example, "+7 (912) 555-01-02" becomes "+79125550102".
				        phoneNumber = phoneNumber.replaceAll("[^\\d+*#]", "");
				        phoneNumber = phoneNumber.trim();
				        //non interested in anonymous or unknown types
				        phoneNumber = formatPhoneNumber(mContext,phoneNumber);
				        // Drops duplicates, empty results and the two sentinel values that
				        // formatPhoneNumber or the call log give for hidden or unknown callers.
				        // contains() makes this quadratic in the size of the log.
				        if ( (!numberListA.contains(phoneNumber)) && (!phoneNumber.equalsIgnoreCase("-1")) && (!phoneNumber.equalsIgnoreCase("+0000000000000")) && (!phoneNumber.trim().equalsIgnoreCase("")) ) {
				        	numberListA.add(phoneNumber);
				        	nameListA.add(phoneNumber);
				        }
				       }
				      } 
				else 
				   { 
				   System.out.println("Cursor is NULL");
				   Toast.makeText(mContext,  R.string.historyLogMessage, Toast.LENGTH_LONG).show();
				   }
				
				} catch(Exception exc) {
					
				} finally {
					try {
						// Always closes the cursor, even after an exception during iteration;
						// errors while closing are ignored.
						if ((phones!=null)&&(!phones.isClosed())) phones.close();
					} catch (Exception ignore) {
						
					}
				}
				
			    mapA.put("numberListA", numberListA);
			    mapA.put("nameListA", nameListA);
			    
			    return mapA;

		}
}
