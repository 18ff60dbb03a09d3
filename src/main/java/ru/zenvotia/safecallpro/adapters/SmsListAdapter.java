/*
 * Shows a conversation's SmsItem messages as list rows. Each row uses one of two layouts: the
 * own-message layout or the contact layout. getView does all of the work for a row. It fills the
 * text, and for MMS rows it asks the MMS part provider for the row's parts and their content
 * types. It shows the first image, audio or video part inline and opens a dialog listing every
 * part when the "more" link is tapped. It then builds a relative time label and a date header,
 * loads the profile photo or the contact's photo, and sets the selection checkbox. The attachment
 * lists and the static text fields are shared by all rows and rewritten on each bind. Selection is
 * kept by list position in checkedStates, and setChecked, toggleChecked and clearSelection each
 * refresh the list.
 */
package ru.zenvotia.safecallpro.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.PhotoLoader;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.model.SmsItem;

/**
 * Raw ArrayAdapter whose elements are expected to be SmsItem objects, because getItem, remove and
 * getMessage return or cast them as SmsItem.
 */
public class SmsListAdapter extends ArrayAdapter {

        /**
         * Used for every content resolver query, every resource lookup and every activity start,
         * including those made later from click listeners.
         */
        Context context;
        SharedPreferences prefs;
        /**
         * Read in getView with the key "theme_" plus the trimmed address to choose the colour of
         * the time text.
         */
        MultiprocessPreferences.MultiprocessSharedPreferences themePrefs;
        /**
         * These static fields are shared by every instance of the adapter, and getView overwrites
         * address, dateText, messageType and body for each row it binds.
         */
        static String address;
        static String dateText;
        String themeKey;
        static String messageType;
        static String body;
        /**
         * Static, so each new adapter replaces the inflater that all instances use to inflate
         * rows.
         */
        static LayoutInflater inflater;
        /**
         * Same list object as the one given to super, so positions here match the positions the
         * list view asks for, and removals affect both.
         */
        List<SmsItem> items;
        int sdkVersion;

        ArrayList<String> selectedItems = new ArrayList<String>();
        ArrayList<String> extraItems = new ArrayList<String>();
        ArrayList<Bitmap> thumbnails = new ArrayList<>();
        /**
         * A Boolean object that getView unboxes on every bind, so passing null to setSelectionMode
         * makes the next bind throw.
         */
        Boolean selectionMode = false;
        /**
         * Holds the most recent "more attachments" dialog, so a video tap inside that dialog can
         * dismiss it after launching the viewer.
         */
        Dialog attachDialog = null;
        /**
         * partUris, attachmentUris and attachmentTypes are adapter-wide lists that are cleared and
         * refilled for each MMS row bind and again on each "more" tap. attachmentUris and
         * attachmentTypes stay index-aligned: entry i of both describes the same part.
         */
        ArrayList<String> partUris = new ArrayList<>();
        ArrayList<String> attachmentUris = new ArrayList<>();
        ArrayList<String> attachmentTypes = new ArrayList<>();
        /**
         * Id of the message last bound or last opened in the "more" dialog, and is overwritten by
         * each of those.
         */
        String mmsId;
        String lastText = "";
        /**
         * Loads image and video thumbnails and contact photos into ImageViews from URI strings,
         * with a type tag such as the part's content type or "contact".
         */
        public PhotoLoader imageLoader;

        /**
         * Keyed by list position, and holds only checked positions, because setChecked deletes a
         * position when it is unchecked. get on a missing key returns false.
         */
        private SparseBooleanArray checkedStates = new SparseBooleanArray();


    //Constructor to initialize values
        public SmsListAdapter(Context context, int resourceID, List objects) {
            // items is assigned the same list that super receives, so getMessage, removeMessage
            // and the base adapter's count all work on one list.
            super(context, resourceID, objects);
            this.context = context;
            items = objects;
            inflater = LayoutInflater.from(context);
            prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
            themePrefs = MultiprocessPreferences.getDefaultSharedPreferences(context);

    //determine sdk-version
            sdkVersion = Build.VERSION.SDK_INT;
            // Each adapter gets its own photo loader, which getView uses for attachments and
            // contact photos.
            imageLoader = new PhotoLoader(context);
        }

            /**
             * Queries the device owner's profile, takes photo_thumb_uri from the first row, keeps
             * only its digits and appends them to Contacts.CONTENT_URI. For example, a thumb URI
             * whose only digits are 12 yields the contacts URI ending in /12. It returns null when
             * there is no profile row, when the column is null, or when the query fails, because
             * every exception is caught and only logged.
             */
            private Uri getProfilePhotoUri(Context context) {
                Uri contactPhotoUri = null;
                Cursor cursor = null;
                try{
                    cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
                    // should be only one record in this cursor.
                    cursor.moveToFirst();

                    contactPhotoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI
                            , (cursor.getString(cursor.getColumnIndex("photo_thumb_uri")).toString().trim().replaceAll("[^\\d]", "")));
                } catch(Exception e) {
                    Log.v("ListAdaptSendSms", "self foto null ");
                } finally {
                    try {
                        // The cursor is closed in finally, so it is released on the success path
                        // and on the failure path that returns null.
                        if (cursor != null && !cursor.isClosed()) cursor.close();
                    } catch (Exception ignored) {}
                }
                return contactPhotoUri;
            }

            // get attachment Uri list
            private ArrayList<String> getMmsPartUris(Context context, String mid) {
                Cursor cursor = null;
                ArrayList<String> uris = new ArrayList<>();
                try {
                    String selection = "mid=" + mid;
                    Uri partUri = Uri.parse("content://mms/part");
                    try {
                        cursor = context.getContentResolver().query(partUri, null, selection, null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                String partId = cursor.getString(cursor.getColumnIndex("_id"));
                                String uriPart = "content://mms/part/" + partId;
                                uris.add(uriPart);
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        AppLog.logError(e.getMessage());
                    }
                } finally {
                    // The outer finally closes the cursor after the inner catch has run, so a
                    // failing query still releases any cursor it opened.
                    if (cursor != null) cursor.close();
                }
                return uris;
            }

            /**
             * Copies one MMS audio part to a file on external storage and asks another app to play
             * it. An empty name falls back to the R.string.audio text, which then becomes the file
             * name.
             */
            private void openAudioPart(Context context, String mid, String part, String attachTypeName){

                if( TextUtils.isEmpty(attachTypeName)){
                    attachTypeName = context.getResources().getString(R.string.audio);
                }

                char fileSep = File.separatorChar;
                // mkdir creates only the single BlackList folder under the storage root, and its
                // result is not checked before the copy is attempted.
                File sdCard = Environment.getExternalStorageDirectory();
                String blackRoot = sdCard.getPath() + fileSep + "BlackList";
                File root = new File(blackRoot);
                if (!root.exists()) {
                    root.mkdir();
                }
                // The file name is the part's name plus ".mp3" whatever the real format. For
                // example, a name of "song" gives <storage>/BlackList/song.mp3.
                String destinationFilename = root.getAbsolutePath() + fileSep + attachTypeName + ".mp3";
                AppLog.logDebug("FEE_ destinationFilename = " + destinationFilename);

                //save audio and open
                Uri partURI = Uri.parse(part);
                AppLog.logDebug("FEE_ partURI = " + partURI);

                InputStream is = null;

                File destFile = new File(destinationFilename);
                try {
                    // Resolves both paths canonically and stops when the target would land outside
                    // BlackList. For example, a part name containing "../" resolves above the
                    // folder and is refused. Any IOException during resolution also ends the
                    // method without copying.
                    String rootPath = root.getCanonicalPath() + fileSep;
                    if (!destFile.getCanonicalPath().startsWith(rootPath)) {
                        return;
                    }
                } catch (IOException e) {
                    return;
                }

                // An IOException while opening or closing the part stream ends the method before
                // any viewer is launched.
                try {
                    is = context.getContentResolver().openInputStream(partURI);
                    try {
                        OutputStream fos = new FileOutputStream(destFile);
                        try {
                            try {
                                // The part is copied in 4096-byte chunks until read() returns -1.
                                // Copy errors are printed, and the method then returns without
                                // launching the viewer.
                                byte[] buf = new byte[4096];
                                int len;
                                while ((len = is.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                }
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } finally {
                        if (is != null) {
                            AppLog.logDebug("FEE_ is inputstream null");
                            is.close();
                        }
                    }
                }catch (IOException ignored){
                    return;
                }finally {
                    if (is != null) {
                        try { is.close(); } catch (IOException ignored) {}
                    }
                }

                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(destFile);
                    intent.setDataAndType(uri, "audio/*");
                    this.context.startActivity(intent);
                } catch (Exception e){
                    return;
                }   finally {
                    // deleteOnExit only removes the file when the virtual machine exits normally.
                    // Until then the copy stays, and playing a part with the same name again
                    // overwrites it, because FileOutputStream truncates by default.
                    destFile.deleteOnExit();
                }
            }

            private String getPartFileName(Context context, String part) {
                Uri partUri = Uri.parse("content://mms/part");

                String partId = part.substring((part.lastIndexOf("/")) + 1);

                String selection = "_id=" + partId;

                Cursor c = null;
                try {
                    c = context.getContentResolver().query(partUri, null, selection, null, null);
                    if (c.moveToNext()) {
                        return c.getString(c.getColumnIndex("fn"));

                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.close();
                }
                return "";
            }

            /**
             * Same lookup as getPartFileName, but it returns the ct column, for example
             * "image/jpeg". It returns "" on no row or failure, so getView's image, audio and
             * video checks skip that part.
             */
            private String getPartContentType(Context context, String part) {
                Uri partUri = Uri.parse("content://mms/part");

                String partId = part.substring((part.lastIndexOf("/")) + 1);

                String selection = "_id = " + partId;

                Cursor c = null;
                try {
                    c = context.getContentResolver().query(partUri, null, selection, null, null);
                    if (c.moveToFirst()) {
                        return c.getString(c.getColumnIndex("ct"));

                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.close();
                }
                return "";
            }


                    // lookup contactId through phoneNumber
                    public String lookupContactId(String phoneNumberE164ControlSymbol, Context context) {
                        // Looks the number up through PhoneLookup's filter URI, with the number
                        // URI-encoded. When several contacts match, the loop keeps the _ID of the
                        // last row. It returns "" for no match or any failure, and getView tests
                        // for "" before parsing the id.
                        String contactId = "";
                        Uri lookupUri = Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberE164ControlSymbol));
                        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
                        Cursor cu = null;
                        try {
                            cu = context.getContentResolver().query(lookupUri,projection, null, null, null);

                            if (cu.moveToFirst()) {

                                do {
                                    contactId = cu.getString(cu.getColumnIndex(ContactsContract.PhoneLookup._ID));
                                } while (cu.moveToNext());
                            }
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (cu != null && !cu.isClosed()) cu.close();
                            } catch (Exception ignored) {}
                        }
                        return contactId;
                    }

        /**
         * Positions outside the list make List.get throw IndexOutOfBoundsException.
         */
        public SmsItem getMessage(int position) {
            return items.get(position);
        }

        /**
         * Replaces the array instead of clearing it, so a reference obtained earlier from
         * getCheckedStates keeps the old selections.
         */
        public void clearSelection() {
            checkedStates = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * Unchecking deletes the key rather than storing false, so the array only ever holds
         * checked positions. Every call refreshes the list so the checkboxes are rebound.
         */
        public void setChecked(int position, boolean isChecked) {
            if (isChecked)
                checkedStates.put(position, isChecked);
            else
                checkedStates.delete(position);

            notifyDataSetChanged();
        }

        /**
         * Does not call notifyDataSetChanged, so checkbox visibility changes only when rows are
         * next bound.
         */
        public void setSelectionMode(Boolean selectionMode){
            this.selectionMode = selectionMode;
        }

        /**
         * Removes the first element equal to message from the shared list and refreshes. A message
         * not in the list leaves the list unchanged, but the refresh still happens.
         */
        public void removeMessage(SmsItem message){
            items.remove(message);
            notifyDataSetChanged();
        }

        /**
         * Returns the live array, so changes made through it show up on the next bind.
         */
        public SparseBooleanArray getCheckedStates() {
            return checkedStates;
        }

        /**
         * A missing key reads as false. For example, toggling an unchecked position 3 calls
         * setChecked(3, true), and toggling it again deletes the key.
         */
        public void toggleChecked(int position) {
            setChecked(position, !checkedStates.get(position));
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        /**
         * Passing anything that is not an SmsItem throws ClassCastException at the cast.
         */
        @Override
        public void remove(Object object) {
            removeMessage((SmsItem) object);
        }
        @Override
        public int getViewTypeCount() {
            //There are 2 views in the row
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // box types "0" and "3" use the own-message row, everything else the contact row
            if(getMessage(position).getBoxType().equalsIgnoreCase("0") || getMessage(position).getBoxType().equalsIgnoreCase("3")){
                // Type 0 inflates sendsms_row_output and later gets the sending-progress view, the
                // "me" label and the profile photo. Type 1 gets the contact layout, name and
                // photo.
                return 0;
            } else {
                return 1;
            }
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            int rowType = getItemViewType(position);

            // A new row is inflated for its type. A recycled convertView comes from the same
            // type's pool, so the holder stored in its tag matches the layout.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (rowType) {
                    case 0:
                        convertView = inflater.inflate(R.layout.sendsms_row_output, parent, false);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.sendsms_row_input, parent, false);
                        break;
                    case 3:
                        convertView = inflater.inflate(R.layout.sendsms_row_output, parent, false);
                        break;

                }
                // The holder is stored in the tag only when the row is created, and later binds
                // read it back from there.
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            // position + 1 <= size is the same as position < size. A position outside the list
            // returns the view unbound.
            if (items != null) {
                if (position + 1 <= items.size()) {

                    // Every view is looked up again on each bind, so the holder's fields always
                    // point into the current convertView.
                    holder.bodyText = ((TextView) convertView.findViewById(R.id.textView1));
                    holder.bodyText.setFocusable(false);
//set attachments
                    holder.imageAttach =  (ImageView) convertView.findViewById(R.id.imgAttach);
                    holder.imageAttach.setFocusable(false);
                    holder.audioAttach =  (Button) convertView.findViewById(R.id.audioAttach);
                    holder.moreAttachs = (TextView) convertView.findViewById(R.id.moreAttachs);

                    holder.videoFrame =  (FrameLayout) convertView.findViewById(R.id.videoAttach_frame);
                    holder.videoAttach =  (ImageView) convertView.findViewById(R.id.videoAttach);
                    holder.playButton =  (ImageView) convertView.findViewById(R.id.playbutton);
                    holder.timeText = ((TextView) convertView.findViewById(R.id.textView2));

                    holder.dateHeader = (TextView) convertView.findViewById(R.id.date);
                    holder.divider =  convertView.findViewById(R.id.divider);
                    holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlitem);
                    holder.contactPhoto = (ImageView) convertView.findViewById(R.id.contact_photo);
                    holder.checkBox = convertView.findViewById(R.id.chkSms);
                    // Only the output layout is asked for the progress view, and the status check
                    // below runs only for those rows.
                    if (rowType == 0 || rowType == 3) {
                        holder.sendingProgress = (LinearLayout) convertView.findViewById(R.id.progressSending);
                    }

                    // Each getter's value is trimmed and stored in the static fields. dateText
                    // holds getText(), the message text, and body holds getSubject(). A null from
                    // any of these getters throws here.
                    messageType = getMessage(position).getMessageType().toString().trim();
                    address = items.get(position).getAddress().toString().trim();
                    body = getMessage(position).getSubject().toString().trim();
                    dateText = getMessage(position).getText().toString().trim();

                    mmsId = getMessage(position).getMessageId();
                    // Clearing the lists and hiding every attachment view first keeps a recycled
                    // row from showing the attachments of the row it last displayed.
                    partUris.clear();
                    attachmentUris.clear();
                    attachmentTypes.clear();
                    holder.imageAttach.setImageDrawable(null);
                    holder.videoAttach.setImageDrawable(null);
                    holder.imageAttach.setVisibility(View.GONE);
                    holder.audioAttach.setVisibility(View.GONE);
                    holder.moreAttachs.setVisibility(View.GONE);

                    holder.videoFrame.setVisibility(View.GONE);

                    if (rowType == 0 || rowType == 3) {
                        // A status of "4" shows the progress view, and any other status hides it,
                        // so recycled rows reset either way.
                        if (getMessage(position).getStatus().equalsIgnoreCase("4")) {
                            holder.sendingProgress.setVisibility(View.VISIBLE);
                        } else {
                            holder.sendingProgress.setVisibility(View.GONE);
                        }
                    }

                    // Message type "0" or "sms", compared case-insensitively, shows only the text.
                    // Every other type takes the MMS path with the subject in bold.
                    if ((messageType.equalsIgnoreCase("0")) || messageType.equalsIgnoreCase("sms")) {
                        /** Setting Sms Details */
                        holder.bodyText.setText(dateText);
                    }else {
// mms Attachments
                        mmsId = getMessage(position).getMessageId();
                        // One query returns the part URIs, then one more query per part reads its
                        // content type. A message with 3 parts costs 4 provider queries on each
                        // bind.
                        partUris = getMmsPartUris(context, mmsId);

                        if (partUris != null && partUris.size() > 0) {
// get part's ContentType
                            ArrayList<String> partContentTypes = new ArrayList<>();
                            for (int i = 0; i < partUris.size(); i++) {
                                partContentTypes.add(getPartContentType(context, partUris.get(i)));
                            }
// check its type and fetch attachments
                            for (int i = 0; i < partContentTypes.size(); i++) {
                                if (partContentTypes.get(i).contains("image") ||
                                        partContentTypes.get(i).contains("audio") ||
                                        partContentTypes.get(i).contains("video")) {

                                    attachmentUris.add(partUris.get(i));
                                    attachmentTypes.add(partContentTypes.get(i));
                                }
                            }
                            // Only the first kept part is shown in the row itself, and its type
                            // decides which of the three views becomes visible.
                            if (attachmentUris.size() > 0 &&!attachmentUris.get(0).equalsIgnoreCase("")) {
// display first attachment
                                final String type = attachmentTypes.get(0);
                                final String attachUri = attachmentUris.get(0);
// if image
                                if (type.contains("image")) {
                                    AppLog.logDebug("single image");
                                    holder.imageAttach.setVisibility(View.VISIBLE);
                                    imageLoader.display(attachUri, holder.imageAttach, type,"");
                                    holder.imageAttach.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(attachUri));
                                                intent.setDataAndType(Uri.parse(attachUri), "image/*");
                                                context.startActivity(intent);
                                            } catch (Exception e) {
                                                AppLog.logException(e.getMessage(), e.getCause());
                                            }
                                        }
                                    });
// if audio
                                } else if (type.contains("audio")) {
                                    holder.audioAttach.setVisibility(View.VISIBLE);
                                    // The part's fn column becomes the button label only when it
                                    // is non-empty.
                                    final String audioName = getPartFileName(context, attachUri);
                                    if(!TextUtils.isEmpty(audioName)){
                                        holder.audioAttach.setText(audioName);
                                    }

//Listen Audio
                                    holder.audioAttach.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AppLog.logDebug("FEE_ name =" + audioName);
                                            // The click passes audioName, which openAudioPart
                                            // turns into the file name, falling back to the
                                            // R.string.audio text when it is empty.
                                            openAudioPart(SmsListAdapter.this.context, SmsListAdapter.this.mmsId, attachUri, audioName);
                                        }
                                    });
// if video
                                }else if(type.contains("video")) {
                                    AppLog.logDebug("single video");
                                    holder.videoFrame.setVisibility(View.VISIBLE);

                                    // The video part's thumbnail goes into videoAttach, and the
                                    // whole frame receives the click.
                                    imageLoader.display(attachUri, holder.videoAttach, type,"");
                                    holder.videoFrame.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(attachUri));
                                                intent.setDataAndType(Uri.parse(attachUri), "video/*");
                                                context.startActivity(intent);
                                            } catch (Exception e) {
                                               AppLog.logException(e.getMessage(), e.getCause());
                                            }
                                        }
                                    });
                                }
                            }

// if there are 2 or more
                            if (attachmentUris.size() > 1) {
// show more attachments
                                holder.moreAttachs.setVisibility(View.VISIBLE);

                                // The listener keeps position, so each tap reloads this row's
                                // parts at that moment instead of using lists left by whichever
                                // row was bound last.
                                holder.moreAttachs.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SmsListAdapter.this.context);
                                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // A fresh dialog layout is inflated on each tap, so
                                        // earlier dialogs never add children to this one.
                                        final View layout = inflater.inflate(R.layout.view_attachs_inclusionlayout, null);

                                        // Clicking "more" refills the adapter-wide lists from the
                                        // provider for the tapped row. These are the same lists
                                        // the row bindings cleared and filled. Every listener below
                                        // captures its URI when it is built, not when clicked.
                                        partUris.clear();
                                        attachmentUris.clear();
                                        attachmentTypes.clear();

                                        mmsId = getMessage(position).getMessageId();
                                        partUris = getMmsPartUris(context, mmsId);

// get part's ContentType
                                        ArrayList<String> partContentTypes = new ArrayList<>();
                                        for (int i = 0; i < partUris.size(); i++) {
                                            partContentTypes.add(getPartContentType(context, partUris.get(i)));
                                        }
// fill attachmentUris and attachmentTypes with valid only
                                        for (int i = 0; i < partContentTypes.size(); i++) {
                                            if (partContentTypes.get(i).contains("image") ||
                                                    partContentTypes.get(i).contains("audio") ||
                                                    partContentTypes.get(i).contains("video")) {

                                                attachmentUris.add(partUris.get(i));
                                                attachmentTypes.add(partContentTypes.get(i));
                                            }
                                        }
// set all inside layout
                                        ViewGroup childLayout = (ViewGroup) layout.findViewById(R.id.inclusionlayout);
                                        // One child view is added per kept part, and only the
                                        // image, audio button or video frame that matches its type
                                        // is made visible.
                                        for (int i = 0; i < attachmentUris.size(); i++) {
                                            final String attachType = attachmentTypes.get(i);
                                            View childLayoutItem = LayoutInflater.from(context).inflate(R.layout.view_attachs_layout, null);
                                            childLayout.addView(childLayoutItem);
                                            ImageView image = (ImageView) childLayoutItem.findViewById(R.id.images);
                                            Button audio = (Button) childLayoutItem.findViewById(R.id.audio);
                                            ImageView video = (ImageView) childLayoutItem.findViewById(R.id.video);
                                            FrameLayout videoFrame = (FrameLayout) childLayoutItem.findViewById(R.id.videoAttach_frame);
                                            image.setVisibility(View.GONE);
                                            audio.setVisibility(View.GONE);
                                            videoFrame.setVisibility(View.GONE);

// if image
                                            if (attachType.contains("image")) {
                                                image.setVisibility(View.VISIBLE);
                                                // The thumbnail URI is read from the shared list
                                                // while the dialog is being built.
                                                SmsListAdapter.this.imageLoader.display(SmsListAdapter.this.attachmentUris.get(i), image, attachType,"");

                                                // The URI is captured here, so the click does not
                                                // depend on what the shared list holds at click time.
                                                final int k = i;
                                                final String imageUri = SmsListAdapter.this.attachmentUris.get(k);
                                                image.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse(imageUri));
                                                            intent.setDataAndType(Uri.parse(
                                                                    imageUri), "image/*");
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            AppLog.logException(e.getMessage(), e.getCause());

                                                        }
                                                    }
                                                });
// if audio
                                            }else if (attachType.contains("audio")) {
                                                audio.setVisibility(View.VISIBLE);
                                                // The fn column becomes the button label only when
                                                // non-empty. The name captured here is also the file
                                                // name used by openAudioPart.
                                                final String audioName = getPartFileName(context, SmsListAdapter.this.attachmentUris.get(i) );
                                                if(!TextUtils.isEmpty(audioName)){
                                                    audio.setText(audioName);
                                                }

//Listen Audio
                                                final int j = i;
                                                final String audioUri = SmsListAdapter.this.attachmentUris.get(j);
                                                audio.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            openAudioPart(SmsListAdapter.this.context, SmsListAdapter.this.mmsId, audioUri, audioName);
                                                        } catch (Exception e){
                                                        }
                                                    }
                                                });
// if video
                                            }else if(attachType.contains("video")) {
                                                videoFrame.setVisibility(View.VISIBLE);

                                                // The video thumbnail is loaded from the shared list
                                                // entry at i as the dialog is built.
                                                SmsListAdapter.this.imageLoader.display(SmsListAdapter.this.attachmentUris.get(i), video, attachType,"");
                                                final int k = i;
                                                final String videoUri = SmsListAdapter.this.attachmentUris.get(k);
                                                videoFrame.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse(videoUri));
                                                            intent.setDataAndType(Uri.parse(videoUri), "video/*");
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            AppLog.logException(e.getMessage(), e.getCause());
                                                        }
                                                        // After launching a video, the stored dialog is
                                                        // dismissed. attachDialog is the dialog created on
                                                        // the most recent tap.
                                                        if (SmsListAdapter.this.attachDialog != null) {
                                                            SmsListAdapter.this.attachDialog.dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        }

// set dialog title with text
                                        TextView textView = (TextView) layout.findViewById(R.id.txtMMS);
                                        // The text area is cleared, then gets a space, the subject
                                        // in bold, a newline, and the message text indented by one
                                        // space.
                                        textView.setText("");
                                        SpannableString boldText = new SpannableString(getMessage(position).getSubject().toString().trim());
                                        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), 0);
                                        textView.append(" ");
                                        textView.append(boldText);
                                        textView.append("\n");
                                        textView.append(" " + getMessage(position).getText().toString().trim() + "\n");
                                        // The dialog layout is wrapped in a ScrollView so a long
                                        // attachment list can scroll.
                                        ScrollView sv = new ScrollView(context);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                                RelativeLayout.LayoutParams.MATCH_PARENT);
                                        sv.setLayoutParams(params);
                                        sv.addView(layout);
                                        builder.setView(sv);

                                        // The OK button has no listener, so pressing it only
                                        // closes the dialog.
                                        builder.setPositiveButton(android.R.string.ok, null);
                                        attachDialog = builder.create();
                        // Show the dialog
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        // The window attributes are copied before show() and set back after it,
                        // with width and height widened to MATCH_PARENT.
                        lp.copyFrom(attachDialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        attachDialog.show();
                        attachDialog.getWindow().setAttributes(lp);
                                    }
                                });
                            }
                        }
                        // For example, subject "Hi" and text "see photo" give " Hi\n see photo\n"
                        // with "Hi" in bold. This runs only for MMS rows.
                        holder.bodyText.setText("");
                        holder.bodyText.append(" ");
                        SpannableString boldText = new SpannableString(body);
                        boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), 0);
                        holder.bodyText.append(boldText);
                        holder.bodyText.append("\n");

                        holder.bodyText.append(" " + dateText + "\n");
                    }

                    // For example, address 12345 gives the key theme_12345. Any stored value makes
                    // the time text white, and a missing key makes it black.
                    themeKey  = getMessage(position).getAddress().toString().trim();
                    if (themePrefs.getString("theme_" + themeKey , null) != null) {
                        holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
                    } else {
                        holder.timeText.setTextColor(context.getResources().getColor(R.color.black));
                    }

// date header and time of the message
                    String dateValue = items.get(position).getDate().toString().trim();
                    Calendar now = Calendar.getInstance();
                    now.getTimeInMillis();
                    Calendar messageTime = Calendar.getInstance();
                    Long timestamp = Long.parseLong(dateValue);
                    messageTime.setTimeInMillis(timestamp);
                    Long messageMillis = messageTime.getTimeInMillis();
                    // "EEEE" gives the full weekday name and MEDIUM gives a medium date, both in
                    // the default locale.
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                    // The first day is set to Monday before the get calls below, so WEEK_OF_MONTH
                    // counts Monday-start weeks for both calendars.
                    messageTime.setFirstDayOfWeek(Calendar.MONDAY);
                    now.setFirstDayOfWeek(Calendar.MONDAY);
                    int messageDay = messageTime.get(Calendar.DAY_OF_WEEK);
                    int messageWeek = messageTime.get(Calendar.WEEK_OF_MONTH);
                    int messageMonth = messageTime.get(Calendar.MONTH);
                    int messageYear = messageTime.get(Calendar.YEAR);
                    int currentDay = now.get(Calendar.DAY_OF_WEEK);
                    int currentWeek = now.get(Calendar.WEEK_OF_MONTH);
                    int currentMonth = now.get(Calendar.MONTH);
                    int currentYear = now.get(Calendar.YEAR);
                    String timeLabel;
                    String headerLabel;
                    // Same year and month, same week and same day gives "today". The same week but an
                    // earlier day gives "yesterday" or the weekday name. A week two back, for
                    // example week 1 when now is week 3, gives "two weeks ago" with a medium date.
                    // Any other earlier week in the month gives "this month". The previous month
                    // gives "last month", and anything else gives the full date as header.
                    if (messageYear == currentYear && messageMonth == currentMonth) {
                        if (currentWeek != messageWeek) {
                            if (messageWeek == currentWeek - 2) {
                                timeLabel = String.valueOf(dateFormat.format(messageMillis));
                                headerLabel = context.getResources().getString(R.string.two_weeks_ago);
                            } else if (messageWeek == currentWeek - 1) {
                                // A Sunday in the previous week seen on a Monday is labelled
                                // "yesterday". For example, now is Monday in week 3 and the
                                // message is Sunday in week 2.
                                if (currentDay == Calendar.MONDAY && messageDay == Calendar.SUNDAY) {
                                    timeLabel = context.getResources().getString(R.string.yesterday);
                                    headerLabel = context.getResources().getString(R.string.yesterday);
                                } else {
                                    timeLabel = String.valueOf(dayFormat.format(messageMillis));
                                    headerLabel = String.valueOf(dayFormat.format(messageMillis));
                                }
                            } else {
                                timeLabel = String.valueOf(dateFormat.format(messageMillis));
                                headerLabel = context.getResources().getString(R.string.this_month);
                            }
                        } else if (currentDay != messageDay) {
                            // The weekday constants run from SUNDAY = 1 to SATURDAY = 7. For
                            // example, now is Wednesday (4) and the message is Tuesday (3), so the
                            // label is "yesterday".
                            if (currentDay - 1 == messageDay) {
                                timeLabel = context.getResources().getString(R.string.yesterday);
                                headerLabel = context.getResources().getString(R.string.yesterday);
                            } else {
                                timeLabel = String.valueOf(dayFormat.format(messageMillis));
                                headerLabel = String.valueOf(dayFormat.format(messageMillis));
                            }
                        } else {
                            timeLabel = context.getResources().getString(R.string.today);
                            headerLabel = context.getResources().getString(R.string.today);
                        }
                    } else if (messageMonth == currentMonth - 1) {
                        timeLabel = String.valueOf(dateFormat.format(messageMillis));
                        headerLabel = context.getResources().getString(R.string.last_month);
                    } else {
                        timeLabel = String.valueOf(dateFormat.format(messageMillis));
                        headerLabel = String.valueOf(dateFormat.format(messageMillis));
                    }
                    // The clock uses 24-hour HH:mm, for example 14:05.
                    String clock = String.valueOf(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp));
                    // A "today" label shows only the clock after a leading space. Any other label
                    // is shown capitalized in front of the clock.
                    if (timeLabel.equals(context.getResources().getString(R.string.today))) {
                        holder.timeText.setText(" " + clock);
                    } else {
                        // Only the first character is upper-cased. For example, "monday" becomes
                        // "Monday 09:30". This needs a non-empty label, because charAt(0) throws
                        // on an empty one.
                        String capitalized = Character.toUpperCase(timeLabel.charAt(0)) + timeLabel.substring(1);
                        holder.timeText.setText(capitalized + " " + clock);
                    }

// header of the previous message, to show the date header only when it changes
                    String previousHeader;
                    // The previous item's header is worked out with the same rules, against the
                    // same current time, so both headers compare like with like. The first row
                    // uses "" and so always shows its header.
                    if (position > 0) {
                        String previousDate = items.get(position - 1).getDate().toString().trim();
                        Calendar previousTime = Calendar.getInstance();
                        previousTime.setTimeInMillis(Long.valueOf(Long.parseLong(previousDate)));
                        Long previousMillis = previousTime.getTimeInMillis();
                        int previousDay = previousTime.get(Calendar.DAY_OF_WEEK);
                        int previousWeek = previousTime.get(Calendar.WEEK_OF_MONTH);
                        int previousMonth = previousTime.get(Calendar.MONTH);
                        int previousYear = previousTime.get(Calendar.YEAR);
                        if (previousYear == currentYear && previousMonth == currentMonth) {
                            if (currentWeek != previousWeek) {
                                if (previousWeek == currentWeek - 2) {
                                    String.valueOf(dateFormat.format(previousMillis));
                                    previousHeader = context.getResources().getString(R.string.two_weeks_ago);
                                } else if (previousWeek == currentWeek - 1) {
                                    if (currentDay == Calendar.MONDAY && previousDay == Calendar.SUNDAY) {
                                        context.getResources().getString(R.string.yesterday);
                                        previousHeader = context.getResources().getString(R.string.yesterday);
                                    } else {
                                        String.valueOf(dayFormat.format(previousMillis));
                                        previousHeader = String.valueOf(dayFormat.format(previousMillis));
                                    }
                                } else {
                                    String.valueOf(dateFormat.format(previousMillis));
                                    previousHeader = context.getResources().getString(R.string.this_month);
                                }
                            } else if (currentDay != previousDay) {
                                if (currentDay - 1 == previousDay) {
                                    context.getResources().getString(R.string.yesterday);
                                    previousHeader = context.getResources().getString(R.string.yesterday);
                                } else {
                                    String.valueOf(dayFormat.format(previousMillis));
                                    previousHeader = String.valueOf(dayFormat.format(previousMillis));
                                }
                            } else {
                                context.getResources().getString(R.string.today);
                                previousHeader = context.getResources().getString(R.string.today);
                            }
                        } else if (previousMonth == currentMonth - 1) {
                            String.valueOf(dateFormat.format(previousMillis));
                            previousHeader = context.getResources().getString(R.string.last_month);
                        } else {
                            String.valueOf(dateFormat.format(previousMillis));
                            previousHeader = String.valueOf(dateFormat.format(previousMillis));
                        }
                    } else {
                        previousHeader = "";
                    }
                    // The header text is set on every bind in upper case. Only its visibility
                    // depends on the comparison below.
                    holder.dateHeader.setText(headerLabel.toUpperCase(Locale.getDefault()));
                    // The comparison ignores case. For example, two consecutive "today" rows show
                    // the header and divider on the first row only.
                    if (!previousHeader.equalsIgnoreCase(headerLabel)) {
                        holder.dateHeader.setVisibility(View.VISIBLE);
                        holder.divider.setVisibility(View.VISIBLE);
                    } else {
                        holder.dateHeader.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                    }
                    // ", " is added after the time, and then the sender: "me" on own rows or the
                    // display name on contact rows.
                    holder.timeText.append(", ");
                    holder.contactPhoto.setFocusable(false);

                    if (rowType == 0 || rowType == 3) {
                        holder.timeText.append((context.getString(R.string.me)));

                        // The profile is queried twice, once to test for null and once to get the
                        // URI. With no profile photo the default contact icon is shown.
                        if (getProfilePhotoUri(context) != null) {
                            imageLoader.display(getProfilePhotoUri(context).toString(), holder.contactPhoto, "contact","");

                        } else {
                            holder.contactPhoto.setImageResource(R.drawable.ic_contact_def);
                        }
                    }

                    if (rowType == 1) {
                        (holder.timeText).append(items.get(position).getDisplayName().toString().trim());
						Uri person = null;
                        // A non-empty id from the lookup is parsed as a long and appended to
                        // Contacts.CONTENT_URI to build the photo source. Otherwise the default
                        // icon is shown.
                        if(!lookupContactId(getMessage(position).getAddress().toString().trim(), context).equals("")) {
                            person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(lookupContactId(getMessage(position).getAddress().toString(), context)));
                        }

                        if (person != null) {

                            imageLoader.display(person.toString(), holder.contactPhoto, "contact","");

                        } else {

                            holder.contactPhoto.setImageResource(R.drawable.ic_contact_def);
                        }

                        // The phone lookup is repeated when the photo is tapped. The lookup key
                        // and id come from the last matching row, and query errors leave them at
                        // "" and 0.
                        holder.contactPhoto.setOnClickListener( new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    try {
                                        final String phone = getMessage(position).getAddress().toString().trim();

                                        Intent intent = new Intent(Intent.ACTION_VIEW);

                                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
                                        long contactId = 0;
                                        String lookupKey = "";
                                        Cursor cursor = null;
                                        try {
                                            cursor = context.getContentResolver().query(uri, null, null, null, null);
                                            if (cursor.moveToFirst()) {
                                                do {

                                                    lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
                                                    contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                                                } while (cursor.moveToNext());
                                            }
                                        } catch (Exception ignored) {
                                        } finally {
                                            try {
                                                if (cursor != null && !cursor.isClosed()) cursor.close();
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        // The contact card is opened only when both an id and a
                                        // lookup key were found. Contacts.getLookupUri combines
                                        // them into the URI that is viewed.
                                        if (contactId != 0 && !TextUtils.isEmpty(lookupKey))
                                        {
                                            Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                                            AppLog.logDebug("uri = " + lookupUri.toString());
                                            intent.setData(lookupUri);

                                            context.startActivity(intent);
                                        }
                                        else {
                                            // With no contact found, the dialog's OK button sends
                                            // SHOW_OR_CREATE_CONTACT for tel:<number>, with
                                            // EXTRA_FORCE_CREATE set to true. Cancel only closes
                                            // the dialog.
                                            AlertDialog.Builder builder = new AlertDialog.Builder( context);
                                            TextView tv = new TextView(context);
                                            tv.setText(" " + context.getResources().getString(R.string.save_contact));
                                            tv.setGravity(Gravity.CENTER);
                                            builder.setView(tv);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + phone));
                                                    intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
                                                    context.startActivity(intent);
                                                }
                                            });
                                            builder.setNegativeButton(android.R.string.cancel, null).show();
                                        }
                                    } catch (Exception e) {
                                        AppLog.logError(e.getMessage());
                                    }
                                }
                            }
                        );
                    }

                    // The checkbox is set in both branches so a recycled row never keeps the
                    // checked state of another position.
                    if(getCheckedStates().get(position)){
                        holder.checkBox.setChecked(true);
                    }else {
                        holder.checkBox.setChecked(false);
                    }

                    // The checkbox shows only while selection mode is on, and the checked state
                    // above is kept whether it is shown or not.
                    if(selectionMode){
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }

                } }



            // Rows whose position passed the bounds check come back fully bound, and others come
            // back as inflated or recycled.
            return convertView;
        }

    /**
     * Holds the views of one row and is stored in that row's tag. Its fields are reassigned on
     * every bind. sendingProgress is set only on own-message rows.
     */
    private class ViewHolder {
        TextView bodyText;
        TextView timeText;
        TextView dateHeader;
        View divider;
        RelativeLayout rowLayout;
        ImageView contactPhoto;

        ImageView imageAttach;
        Button audioAttach;
        TextView moreAttachs;

        FrameLayout videoFrame;
        ImageView videoAttach;
        ImageView playButton;

        LinearLayout sendingProgress;
        CheckBox checkBox;
    }

}
