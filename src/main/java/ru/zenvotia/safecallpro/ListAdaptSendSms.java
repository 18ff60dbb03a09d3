/*
 * Adapts a list of WorldNumberSendSms items into chat-style rows, using an outgoing layout for box
 * types "0" and "3" and an incoming layout for every other box type. For MMS items, getView
 * queries the MMS part provider and sorts the parts into image, audio and video parts in shared
 * lists, then shows only the first media part and hands the rest to click listener classes that
 * receive this adapter. Each row gets a time label relative to now and a date divider, hidden when
 * the previous item's label is the same. It also gets an avatar from the user's profile or the
 * matching contact, and a checkbox driven by checkedItems and selectionMode. The part lists and
 * the static message fields are overwritten on each getView call, so they only describe the row
 * bound most recently. The provider helpers catch their exceptions and return an empty string, an
 * empty or partial list, or null.
 */
package ru.zenvotia.safecallpro;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

/**
 * Raw ArrayAdapter. Rows are read through items, the same list reference passed to super, so
 * getSmsAt and removeItem work on the list the adapter was built with.
 */
public class ListAdaptSendSms  extends ArrayAdapter{

	Context context;
	/**
	 * Static, so every adapter instance shares one inflater, which each constructor call replaces
	 * with one from its own context.
	 */
	static LayoutInflater inflater = null;
	 List items;
	
     public ImageLoader imageLoader; 
	 
     ArrayList extraItems = new ArrayList();
     ArrayList extraList = new ArrayList();
     ArrayList spareList = new ArrayList();
     /**
      * Read by getView with auto-unboxing, so it must not be set to null through setSelectionMode.
      */
     Boolean selectionMode = false;
     Dialog dialog = null;
     
     MultiprocessPreferences.MultiprocessSharedPreferences multiprocessPrefs;
     
     SharedPreferences preferences;
     
     //store all sms part uris, when we need open attachments
     ArrayList partUris = new ArrayList();  //all parts
     /**
      * Parallel to mediaTypes: index i here is the part whose MIME type is at index i there.
      */
     ArrayList mediaPartUris = new ArrayList(); //parts of uris  for (image/audio/vidoe)
     ArrayList mediaTypes = new ArrayList(); //media types for mediaPartUris (image/audio/video)
     
     
     String placeholder = "";
     
	/*****************************************************
	 * 
	 * CONSTRUCTOR
	 *
	 ******************************************************/	

	public ListAdaptSendSms(Context context, int textViewResourceId,	List objects) {	
		super(context, textViewResourceId, objects);
		this.context = context;
		items = objects;
		inflater = LayoutInflater.from(context);	
		preferences = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
		// Read in getView to check whether a "theme_" plus phone number entry exists, which
		// decides the time label colour.
		multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);
		sdkVersion = Build.VERSION.SDK_INT;
		// One loader per adapter, shared by message images, video thumbnails and contact or
		// profile avatars.
		imageLoader=new ImageLoader(context);
	}	

	
    /**
     * Reads photo_thumb_uri from the device owner's profile row, strips every non-digit character
     * and appends the remaining digits to the Contacts content URI. For example, a value whose
     * only digits are 12 gives the contacts URI ending in /12. If there is no profile row, the
     * column is null or the query fails, the exception is caught and null is returned.
     */
    private Uri getProfilePhotoUri(Context context) {
        Uri photoUri = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
            		ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            cursor.moveToFirst();
            int idIdx = cursor.getColumnIndex("photo_thumb_uri");
            String columnID = cursor.getString(idIdx);
            photoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, columnID.toString().trim().replaceAll("[^\\d]", ""));
        } catch (Exception e) {
        	Log.v("ListAdaptSendSms", "self foto null ");
        } finally {
            try {
                // The cursor is closed in finally, so the catch path that returns null still
                // releases it.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignore) {
            }
        }
		return photoUri;
    }



    
    private ArrayList queryPartUris(Context context, String messageId) {
		ArrayList part_uris = new ArrayList();
		Cursor cursor = null;
		Uri uri = Uri.parse("content://mms"+"/part");
		try {		
			cursor = context.getContentResolver().query(uri, null, "mid=?", new String[] { messageId }, null);
		    if (cursor.moveToFirst()) {
				do {
				    String value = cursor.getString(cursor.getColumnIndex("_id"));
				    String partURI = "content://mms/part/"+value;
				    part_uris.add(partURI);	
				} while (cursor.moveToNext());
		    }
	    }catch (Exception e) {
			Logger.logError(e.getMessage());	    	
	    }finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
		return part_uris;
	}
    
    
	
	final void saveAndPlayAudio(Context context, String filename, String partURI, String messageBody) {

    	//copy the part into an mp3 file in the BlackList folder and open it in a player
		
     	if(TextUtils.isEmpty(messageBody))
      		messageBody = context.getResources().getString(R.string.smscalll_notext);
		
    	char c = java.io.File.separatorChar;
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard.getPath()+c+"BlackList");
        if(!dir.exists())
            dir.mkdir();
        // Path separators in the body would create subfolders, so both kinds are turned into
        // underscores: a body of "a/b\c" becomes "a_b_c.mp3".
        String baseName = messageBody.replace('/', '_').replace('\\', '_');
        String destinationFilename=dir.getAbsolutePath()+c+baseName+".mp3";
    	Logger.logDebug("FEE_ destinationFilename = "+destinationFilename);
     	
        
        Uri partURI9;
        File destinationFile = null;

		InputStream input = null;

		partURI9 = Uri.parse(partURI);
      	Logger.logDebug("FEE_ partURI = "+partURI9);
			
    	destinationFile = new File(destinationFilename);
			
		// Copy failures are caught and only printed or ignored; the viewer intent below is still
		// sent, even if the file is partial or empty.
		try{
			input = context.getContentResolver().openInputStream(partURI9);
			
			OutputStream output = null;	    
			output = new FileOutputStream(destinationFile);
			try{
				try{
					byte[] buffer = new byte[4096]; 
					int read;
					// Copies in 4096-byte chunks until read returns -1 at end of stream, writing
					// only the bytes actually read on each pass.
					while((read = input.read(buffer)) != -1)
						output.write(buffer, 0, read);
					output.flush();
				}finally{
					output.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
				
		}catch(IOException e){
            
		}finally{	       	     
			if(input != null){
	         		Logger.logDebug("FEE_ is inputstream null");
	        	try{
	        		input.close();
	        	}catch(IOException e){
	        		
	        	}
	        }
		}	        

		if(input != null)
			try{
		     		input.close();
		    }catch(IOException e){
		    	
		    }
       
		try
		  {
		     Intent myIntent = new Intent();
		     myIntent.setAction(android.content.Intent.ACTION_VIEW);
		     myIntent.setDataAndType(Uri.fromFile(destinationFile), "audio/*");
		     this.context.startActivity(myIntent); 
		  }
		  catch(Exception e)
		  {
		  }finally {
			  // deleteOnExit only removes the file when the VM exits, so the copy stays on storage
			  // while the player reads it.
			  destinationFile.deleteOnExit();
		  }
	}    
    


    final String getPartFileName(Context context, String partURI)  {
        Cursor cursor = null;
        String partId = partURI.substring(partURI.lastIndexOf(Character.valueOf('/')) + 1);
        Uri part_uri = Uri.parse("content://mms"+"/part");
        String fileName = "";
        try {		    	
		    cursor = context.getContentResolver().query(part_uri, null, android.provider.BaseColumns._ID + " = ?", new String[] { partId }, null);
			// On a fresh cursor moveToNext moves to the first row, so this reads only the first
			// match.
			if (cursor.moveToNext()) {
				fileName = cursor.getString(cursor.getColumnIndex("fn"));		   
			}
	    }catch (Exception e) {
	    	
	    }finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }   
		return fileName;
	}
    




	/**
	 * Uses the same id extraction as getPartFileName but returns the ct column. getView checks
	 * that value for the substrings "image", "audio" and "video"; "" means no row or a failed
	 * query.
	 */
	final String getPartContentType(Context context, String partURI)  {
        Cursor cursor = null;
        String partId = partURI.substring(partURI.lastIndexOf(Character.valueOf('/')) + 1);
        Uri part_uri = Uri.parse("content://mms"+"/part");
        String contentType = "";
        try {		    	
		    cursor = context.getContentResolver().query(part_uri, null, android.provider.BaseColumns._ID + " = ?", new String[] { partId }, null);
		    if (cursor.moveToFirst()) {
		    	contentType = cursor.getString(cursor.getColumnIndex("ct"));
		    }		   
	    }catch (Exception e) {
           
	    }finally {
	        if (cursor != null) {
	            cursor.close();
	        }
        }   
		return contentType;
	}

  
	  
	//Находим id вызывающего в контактах									
	public String getContactId(String number, Context context)
	{
	    Cursor cursor = null;
	    String PhoneNum = "";
	    // PhoneLookup's filter URI matches contacts by phone number; Uri.encode keeps characters
	    // such as '+' or '#' from breaking the path.
	    Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

	    try{
	    	cursor = context.getContentResolver().query(personUri,new String[] {   ContactsContract.PhoneLookup.DISPLAY_NAME,   ContactsContract.PhoneLookup._ID},null, null, null);

	    	
		// The loop overwrites PhoneNum on every row, so with several matching contacts the last
		// row's _ID is returned. If there is no match or the query throws, the result stays "",
		// which getView uses to mean no contact.
		if (cursor.moveToFirst()) {
			do {
				PhoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));    		    	

			} while (cursor.moveToNext());
		}
	    	
		}catch(Exception e){	    	
	    		
		}finally {
	        try
	        {
	            if (cursor != null && !cursor.isClosed())
	                cursor.close();
	        }
	        catch(Exception e){
	        		
	        }
		}
		return PhoneNum;
	}


	/**
	 * Casts the raw element, so the list must hold only WorldNumberSendSms. A position outside the
	 * list throws.
	 */
	public WorldNumberSendSms getSmsAt(int position) {
		return (WorldNumberSendSms) items.get(position);
	}
	 
	
    int sdkVersion; 
    
    /**
     * Keyed by adapter position and holding only true entries, since setChecked deletes a key
     * instead of storing false.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    
    public void clearChecked(){
        // Replaces the array rather than clearing it, so an array already returned by
        // getCheckedItems keeps its old entries.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    
    
    public void setChecked(int position, boolean checked){
        if(checked){
            checkedItems.put(position, checked);
        }else{
            checkedItems.delete(position);
        }
        notifyDataSetChanged();
    }
    
 
    public void setSelectionMode(Boolean mode){
    	selectionMode = mode;
    }
    
	public void removeItem(WorldNumberSendSms item) {
		items.remove(item);
		notifyDataSetChanged();
	}	
  
	
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }
    
    /**
     * SparseBooleanArray.get returns false for an absent key, so the first toggle of a position
     * checks it.
     */
    public void toggleChecked(int position) {
        setChecked(position, !checkedItems.get(position));
    }
    
    
	/**
	 * Routes ArrayAdapter's remove through removeItem, so removing works on items and refreshes
	 * the list; anything that is not a WorldNumberSendSms fails the cast.
	 */
	@Override
	public void remove(Object object) {
		removeItem((WorldNumberSendSms)object);
	}

	

    /**
     * Matches the two values getItemViewType returns. ListView only hands back a convertView made
     * for the same type, so the layout and its views match the row being bound.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public Object getItem(int position) {
            return getSmsAt(position);
    }

    /**
     * Box type "0" or "3" (case-insensitive) selects the outgoing layout, type 0; every other
     * value selects type 1. A null box type throws here.
     */
    public int getItemViewType(int position) {
    	if(getSmsAt(position).getBoxType().equalsIgnoreCase("0") || getSmsAt(position).getBoxType().equalsIgnoreCase("3"))
            return 0;
    	else return 1;
    }

    
    //information about the message being shown
    String phoneNumber;
    /**
     * Static, so these are shared by all adapter instances and hold whatever the most recent
     * getView call stored.
     */
    static String messageType;
    static String address;
    static String contactName;
    static String messageBody;
    String messageId;
    
	public View getView(int position, View convertView, ViewGroup parent)
	{

        // Binds a row in this order: inflate or reuse the view, reset attachment widgets, fill
        // text and media, set the time label and divider, set the avatar, then apply checkbox
        // state.
        int type = getItemViewType(position);
		
      ViewHolder holder = null;
		
      // A new ViewHolder is created only when a view is inflated. Recycled views carry theirs in
      // the tag set below.
      if (convertView == null) {
          holder = new ViewHolder(this);
          switch (type) {
              case 0:
                  convertView = inflater.inflate(R.layout.manager1_send_outbox, parent, false);
                  break;
          	case 3:
          		convertView = inflater.inflate(R.layout.manager1_send_outbox, parent, false);
          		break;
          }
          switch (type) {
              case 1:
                  convertView = inflater.inflate(R.layout.manager1_send_inbox, parent, false);
                  break;
          }
		   convertView.setTag(holder);
      } else {
          holder = (ViewHolder)convertView.getTag();
          
          
      }

    
      if (items != null) {
          // Equivalent to position < items.size(); for any other position the view is returned
          // without being bound.
          if (position + 1 <= items.size()) {
        	  // Holder fields are re-read from convertView on every bind, so they always point at
        	  // the current layout's views.
        	  holder.text = (TextView) convertView.findViewById(R.id.text);
        	  holder.text.setFocusable(false);  
        	  
        	  holder.imageView = (ImageView) convertView.findViewById(R.id.imageViewMessage);
        	  holder.imageView.setFocusable(false);
        	  
        	  holder.audioButton = (Button) convertView.findViewById(R.id.audioButton);
        	  
        	  holder.attachmentCount = (TextView) convertView.findViewById(R.id.attachmentCount);
        	  
        	  holder.videoFrame  = (FrameLayout) convertView.findViewById(R.id.videoFrame);
        	  
        	  holder.videoThumb  = (ImageView) convertView.findViewById(R.id.videoThumb);
        	  
        	  holder.playIcon = (ImageView) convertView.findViewById(R.id.playIcon);
        	  
        	  holder.time = (TextView) convertView.findViewById(R.id.time);

        	  holder.date = (TextView) convertView.findViewById(R.id.date);
        	  
        	  holder.divider = (View) convertView.findViewById(R.id.divider);
        	  
        	  holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
        	  
        	  holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
        	  
        	  holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        	  
              switch (type) {
              case 0:
            	  // Only the outgoing layout's header is looked up; for incoming rows headerLayout
            	  // is never assigned, which is why its use below is limited to the outgoing
            	  // types.
            	  holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header);
                  break;
              case 3:
            	  holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header);
            	  break;
              }
        	  
			  messageType = getSmsAt(position).getMessageType().toString().trim();
			  address = ((WorldNumberSendSms) items.get(position)).getAddress().toString().trim();				  										  
			  contactName = getSmsAt(position).getName().toString().trim();
			  messageBody = getSmsAt(position).getBody().toString().trim();
			  messageId  = getSmsAt(position).getMessageId();

	          // Cleared before classification so parts from the row bound earlier do not leak into
	          // this one.
	          partUris.clear();
	          mediaPartUris.clear();
	          mediaTypes.clear();

	          // A recycled view may still show the previous row's attachment, so every attachment
	          // widget starts hidden and is shown again only when this row has that media.
	          holder.imageView.setImageDrawable(null);
	          holder.playIcon.setImageDrawable(null);
	        	  
	          holder.imageView.setVisibility(View.GONE);
	          holder.audioButton.setVisibility(View.GONE);
	          holder.attachmentCount.setVisibility(View.GONE);
	          holder.videoFrame.setVisibility(View.GONE);
	          
	          if ((type == 0) || (type == 3)) {
	              // Status "4" shows the header on outgoing rows; every other status hides it,
	              // which also undoes a header left visible on a recycled view.
	              if (getSmsAt(position).getStatus().equalsIgnoreCase("4")) {
		              	holder.headerLayout.setVisibility(View.VISIBLE);
		              } else{
		              	holder.headerLayout.setVisibility(View.GONE);
		              }   
	          }
    	       
	          
	          // Type "0" or "sms" shows the body as plain text. Every other type is treated as MMS
	          // and its parts are looked up.
	          if (messageType.equalsIgnoreCase("0") || messageType.equalsIgnoreCase("sms")) {
	        	  holder.text.setText(messageBody);
	        	
	          }else {          
		          messageId  = getSmsAt(position).getMessageId();
		          partUris = queryPartUris(context, messageId); 
		          if(partUris != null && partUris.size() > 0)
		          {
		        	  ArrayList partsMIMETypes = new ArrayList();	 
			          // One provider query per part to fetch its content type, kept in the same
			          // order as partUris.
			          for(int j=0; j < partUris.size(); j++){
			        	  partsMIMETypes.add(getPartContentType(context, (String) partUris.get(j)));
			          }
			           
			          // Substring match, so "image/jpeg" or "video/3gpp" count as media, while
			          // "text/plain" or "application/smil" are skipped.
			          for(int i=0; i < partsMIMETypes.size(); i++){
					   if(((String) partsMIMETypes.get(i)).contains("image") || ((String) partsMIMETypes.get(i)).contains("audio") ||  ((String) partsMIMETypes.get(i)).contains("video"))
					   {
						   mediaPartUris.add(partUris.get(i));
						   mediaTypes.add(partsMIMETypes.get(i));
					   }
				   }
					
				   // Only the first media part is rendered; its MIME type picks the image view,
				   // the audio button or the video frame, and each gets a listener bound to that
				   // part URI.
				   if(mediaPartUris.size() > 0 && !((String)mediaPartUris.get(0)).equalsIgnoreCase("")){ 
					   final String mediaType = (String) mediaTypes.get(0);
					   final String partURI = (String) mediaPartUris.get(0);
				   
					   if(mediaType.contains("image"))
					   {
						   Logger.logDebug("single image");
						   holder.imageView.setVisibility(View.VISIBLE);
						      
						    imageLoader.displayImage(partURI, holder.imageView,mediaType, "");

						 
						    holder.imageView.setOnClickListener(new ImageClickListener(this, partURI));
				
					   }else if(mediaType.contains("audio")){
					           	holder.audioButton.setVisibility(View.VISIBLE);
					           	String audioName = getPartFileName(context, partURI);			           	
					          	// The button keeps its layout text when the part has no file name.
					          	if(!TextUtils.isEmpty(audioName))
					           		holder.audioButton.setText(audioName);
					           	holder.audioButton.setOnClickListener(new AudioClickListener(this, audioName, partURI));
					           	
					   }
					   else if(mediaType.contains("video"))	
					   {
						   Logger.logDebug("single video");
						
						   holder.videoFrame.setVisibility(View.VISIBLE);
						    
						   imageLoader.displayImage(partURI, holder.videoThumb, mediaType, "");
	
					   
					   		holder.videoFrame.setOnClickListener(new VideoClickListener(this, partURI));
					   }
				   }
		           
				   // With more than one media part, attachmentCount is shown and its listener gets
				   // this row's position and holder.
				   if(mediaPartUris.size() > 1)
				   {
					   holder.attachmentCount.setVisibility(View.VISIBLE);
					   holder.attachmentCount.setOnClickListener(new AttachmentsClickListener(this, position, holder));	
				   }
		          }
	        		
	        	  
	        	// Set name and text to view
	        	  holder.text.setText("");

	        	  
	        	String  span =   contactName ;
			    SpannableString spanString = new SpannableString(span);
			    spanString.setSpan(new StyleSpan( Typeface.BOLD), 0, spanString.length(), 0);   
			    
		        holder.text.append(" ");
		        holder.text.append(spanString);
		        holder.text.append("\n");
    	        holder.text.append(" "+ messageBody+"\n");
                
	          }
	     
	          
	          
        	  phoneNumber = getSmsAt(position).getAddress().toString().trim();

		// Only whether the entry exists matters, and the key uses the trimmed address exactly as
		// stored, so a number written differently will not match.
		String temporarySettingObject = multiprocessPrefs.getString("theme_"+phoneNumber, null);  //load object

		if(temporarySettingObject != null){
        	  holder.time.setTextColor(context.getResources().getColor(R.color.holo_orange_dark));	
          }else {
        	  holder.time.setTextColor(context.getResources().getColor(R.color.holo_green_dark));	  
          }
        	    
        	
//time
	            String timeS = ((WorldNumberSendSms) items.get(position)).getDate().toString().trim();  
	            Long timeL;
	            
	            java.util.Calendar cal1 = Calendar.getInstance();
	            cal1.getTimeInMillis();
	            java.util.Calendar cal = Calendar.getInstance();
	                // The item date must be epoch milliseconds in decimal; anything else throws
	                // NumberFormatException out of getView.
	                timeL = Long.parseLong(timeS);
	            cal.setTimeInMillis(timeL);
	            Long time2FromNumberTimeInHours = cal.getTimeInMillis();
	            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
	            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

	            // Set before the get calls below so WEEK_OF_MONTH counts weeks that start on
	            // Monday.
	            cal.setFirstDayOfWeek(Calendar.MONDAY);
	            cal1.setFirstDayOfWeek(Calendar.MONDAY);

	            // DAY_OF_WEEK is Sunday=1 to Saturday=7 whatever the first day of the week is. So
	            // on a Monday (2) a message from the day before (1) falls in the previous
	            // Monday-start week and takes the yesterday branch when both days are in the same
	            // month.
	            int numberDOW = cal.get(cal.DAY_OF_WEEK);
	            int numberWOY = cal.get(cal.WEEK_OF_MONTH);
	            int numberMOY = cal.get(cal.MONTH);
	            int numberYear = cal.get(cal.YEAR);
	            int nowTimeDOW = cal1.get(cal1.DAY_OF_WEEK);
	            int nowTimeWOY = cal1.get(cal1.WEEK_OF_MONTH);
	            int nowTimeMOY = cal1.get(cal1.MONTH);
	            int nowTimeYear = cal1.get(cal1.YEAR);       

	            String dayOfWeek = "";
	            String day1 = "";
	            // Label rules against now. Same month: same week and same day gives today; the
	            // previous weekday gives yesterday; otherwise the weekday name. One week earlier:
	            // the previous weekday gives yesterday, else the weekday name. Two weeks earlier:
	            // the medium date with the date_last header. Earlier still: the medium date with
	            // the date_year header. Previous month: date_6monts header. Anything else: the
	            // medium date for both. The same month counts only in the same year.
	            if(numberYear == nowTimeYear && numberMOY == nowTimeMOY){
	                if(nowTimeWOY != numberWOY){
	                    // Worked example: if now is Wednesday of week 3, a message from week 3 on
	                    // Tuesday gives yesterday, one from week 2 on Friday gives the weekday
	                    // name, and one from week 1 gives the medium date with the date_last
	                    // header.
	                    if(numberWOY == nowTimeWOY - 2){
	                        dayOfWeek = String.valueOf(df.format(time2FromNumberTimeInHours));
	                        day1 = context.getResources().getString(R.string.date_last);
	                    }else if(numberWOY == nowTimeWOY - 1){
	                        if(nowTimeDOW - 1 == numberDOW){
	                            dayOfWeek = context.getResources().getString(R.string.date_yesterday);
	                            day1 = context.getResources().getString(R.string.date_yesterday);
	                        }else{
	                            dayOfWeek = String.valueOf(sdf.format(time2FromNumberTimeInHours));
	                            day1 = String.valueOf(sdf.format(time2FromNumberTimeInHours));
	                        }
	                    }else{
	                        dayOfWeek = String.valueOf(df.format(time2FromNumberTimeInHours));
	                        day1 = context.getResources().getString(R.string.date_year);
	                    }
	                }else{
	                    if(nowTimeDOW != numberDOW){
	                        if(nowTimeDOW - 1 == numberDOW){
	                            dayOfWeek = context.getResources().getString(R.string.date_yesterday);
	                            day1 = context.getResources().getString(R.string.date_yesterday);
	                        }else{
	                            dayOfWeek = String.valueOf(sdf.format(time2FromNumberTimeInHours));
	                            day1 = String.valueOf(sdf.format(time2FromNumberTimeInHours));
	                        }
	                    }else{
	                        dayOfWeek = context.getResources().getString(R.string.date_today);
	                        day1 = context.getResources().getString(R.string.date_today);
	                    }
	                }
	            }else{
	                // MONTH is zero-based, so in January nowTimeMOY - 1 is -1; a December message
	                // never matches and gets the medium date for both labels.
	                if(numberMOY == nowTimeMOY - 1){
	                    dayOfWeek = String.valueOf(df.format(time2FromNumberTimeInHours));
	                    day1 = context.getResources().getString(R.string.date_6monts);
	                }else{
	                    dayOfWeek = String.valueOf(df.format(time2FromNumberTimeInHours));
	                    day1 = String.valueOf(df.format(time2FromNumberTimeInHours));                	
	                }
	            }
	            
	            SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.getDefault());
	            // DateFormat.format accepts a Number, formatting the Long as epoch milliseconds,
	            // here in 24-hour hours and minutes.
	            String timeText = String.valueOf(sdf1.format(timeL));
	            
	            // Today's messages show only the time. Other labels get their first character
	            // upper-cased, for example a weekday name "tuesday" becomes "Tuesday 14:05".
	            if(dayOfWeek.equals(context.getResources().getString(R.string.date_today)))
	            {
	            	holder.time.setText(" "+timeText);
	            }else{
	            	String dayOfWeek2 = new StringBuilder().append(Character.toUpperCase(dayOfWeek.charAt(0))).append(dayOfWeek.substring(1)).toString();
	            	holder.time.setText(dayOfWeek2+" "+timeText);
	            }



//Date divider
	            String timeS_prev ="";  
	            Long timeL_prev;
	            String curDateText = "";
	            
	            // At position 0 curDateText stays "", so the divider is shown unless day1 is also
	            // empty.
	            if(position > 0){
	                // The previous item's label is worked out with the same rules, so consecutive
	                // messages with an equal label, compared ignoring case, share one divider.
	                timeS_prev = ((WorldNumberSendSms) items.get(position-1)).getDate().toString().trim();

	                java.util.Calendar cal_prev = Calendar.getInstance();
	                    timeL_prev = Long.parseLong(timeS_prev);
	                cal_prev.setTimeInMillis(timeL_prev);
	                Long time2FromNumberTimeInHours_prev = cal_prev.getTimeInMillis();

	                int numberDOW_prev = cal_prev.get(cal_prev.DAY_OF_WEEK);
	                int numberWOY_prev = cal_prev.get(cal_prev.WEEK_OF_MONTH);
	                int numberMOY_prev = cal_prev.get(cal_prev.MONTH);
	                int numberYear_prev = cal_prev.get(cal_prev.YEAR);

	                String dayOfWeek_prev = "";

	                if (numberYear_prev == nowTimeYear && numberMOY_prev == nowTimeMOY) {
	                    if (nowTimeWOY != numberWOY_prev) {
	                        if (numberWOY_prev == nowTimeWOY - 2) {
	                            dayOfWeek_prev = String.valueOf(df.format(time2FromNumberTimeInHours_prev));
	                            curDateText = context.getResources().getString(R.string.date_last);
	                        } else if (numberWOY_prev == nowTimeWOY - 1) {
	                            if (nowTimeDOW - 1 == numberDOW_prev) {
	                                curDateText = context.getResources().getString(R.string.date_yesterday);
	                                dayOfWeek_prev = context.getResources().getString(R.string.date_yesterday);
	                            } else {
	                                dayOfWeek_prev = String.valueOf(sdf.format(time2FromNumberTimeInHours_prev));
	                                curDateText = String.valueOf(sdf.format(time2FromNumberTimeInHours_prev));
	                            }
	                        } else {
	                            dayOfWeek_prev = String.valueOf(df.format(time2FromNumberTimeInHours_prev));
	                            curDateText = context.getResources().getString(R.string.date_year);
	                        }
	                    } else {
	                        if (nowTimeDOW != numberDOW_prev) {
	                            if (nowTimeDOW - 1 == numberDOW_prev) {
	                                curDateText = context.getResources().getString(R.string.date_yesterday);
	                                dayOfWeek_prev = context.getResources().getString(R.string.date_yesterday);
	                            } else {
	                                dayOfWeek_prev = String.valueOf(sdf.format(time2FromNumberTimeInHours_prev));
	                                curDateText = String.valueOf(sdf.format(time2FromNumberTimeInHours_prev));
	                            }
	                        } else {
	                            curDateText = context.getResources().getString(R.string.date_today);
	                            dayOfWeek_prev = context.getResources().getString(R.string.date_today);
	                        }
	                    }
	                } else {
	                    if (numberMOY_prev == nowTimeMOY - 1) {
	                        dayOfWeek_prev = String.valueOf(df.format(time2FromNumberTimeInHours_prev));
	                        curDateText = context.getResources().getString(R.string.date_6monts);
	                    } else {
	                        dayOfWeek_prev = String.valueOf(df.format(time2FromNumberTimeInHours_prev));
	                        curDateText = String.valueOf(df.format(time2FromNumberTimeInHours_prev));
	                    }
	                }

	            }
	            holder.date.setText(day1.toUpperCase(Locale.getDefault()));
//				  remove date if previous date equals current date
	            if(curDateText.equalsIgnoreCase(day1)){
	        	    holder.date.setVisibility(View.GONE);
	        	    holder.divider.setVisibility(View.GONE);
	            }else{
	        	    holder.date.setVisibility(View.VISIBLE);
	        	    holder.divider.setVisibility(View.VISIBLE);
		        }
	            


	            // The time line reads "<label> <HH:mm>, " followed by the "me" string on outgoing
	            // rows or the sender on incoming rows.
	            holder.time.append(", ");
	            holder.avatar.setFocusable(false);

	        
	        
    switch (type) {
	    case 0:	
	        
	            holder.time.append(context.getString(R.string.sls_me));
	            
	            // The profile row is queried twice when it has a photo: once for the test and once
	            // for the URI passed to the loader.
	            if(getProfilePhotoUri(context) != null)
	        	      imageLoader.displayImage(getProfilePhotoUri(context).toString(), holder.avatar, "contact",""); 
	            else
	        		holder.avatar.setImageResource(R.drawable.person_image_empty_list);
	            



	        break;
	    case 3:
	    	  
	          holder.time.append(context.getString(R.string.sls_me));
	          
	          if(getProfilePhotoUri(context) != null)
	      	      imageLoader.displayImage(getProfilePhotoUri(context).toString(), holder.avatar, "contact",""); 
	          else	            		
	      			holder.avatar.setImageResource(R.drawable.person_image_empty_list);
	          
	          break;
    }
    switch (type) {
    case 1:
	            holder.time.append(((WorldNumberSendSms) items.get(position)).getSender().toString().trim());
	            Uri contactUri = null;
	            // getContactId is called twice; a non-empty id is parsed as a long and turned into
	            // a contact URI for the loader, and otherwise the empty-person image is used.
	            if(!getContactId(getSmsAt(position).getAddress().toString().trim(), context).equals(""))
	            	contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(getContactId(getSmsAt(position).getAddress().toString(), context)));

	          if(contactUri != null)
	      	      imageLoader.displayImage(contactUri.toString(), holder.avatar, "contact",""); 
	          else	            		
	              holder.avatar.setImageResource(R.drawable.person_image_empty_list);


	            // Only incoming rows get an avatar click listener, given this row's position.
	            holder.avatar.setOnClickListener(new ContactClickListener(this, position));

	        
	        break;
    }
	            
	            
	           // Both branches set the checkbox explicitly so a recycled view does not keep
	           // another row's checked state.
	           if(getCheckedItems().get(position))
	        	   holder.checkBox.setChecked(true);
	           else holder.checkBox.setChecked(false);
	        	
	          // Unboxes selectionMode; the checkbox is visible only while selection mode is on.
	          if(selectionMode)
	        	  holder.checkBox.setVisibility(View.VISIBLE);
	          else holder.checkBox.setVisibility(View.GONE);

          }
        }
		return convertView;
	}

}
