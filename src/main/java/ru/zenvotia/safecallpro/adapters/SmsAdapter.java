package ru.zenvotia.safecallpro.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import ru.zenvotia.safecallpro.model.SmsEntry;
import ru.zenvotia.safecallpro.ui.ContactColors;
import ru.zenvotia.safecallpro.ui.LetterAvatar;

/**
 * Adapter for conversation rows with a full snapshot list for filtering, checkbox selection by
 * position, and unread styling.
 */
public class SmsAdapter extends ArrayAdapter {
	private List<SmsEntry> items;
    LayoutInflater inflater;
    private ArrayList<SmsEntry> allItems;
    private SparseBooleanArray checkedItems;
    FragmentActivity activity;
    Context context;
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
    PhotoLoader photoLoader;
    ContactColors contactColors = ContactColors.DEFAULT;
    SharedPreferences preferences;
    int sdkVersion;

    Boolean selectionMode = false;

	private class SmsRowHolder {
		ImageView photoView;
		TextView nameView;
		TextView dateView;
		TextView textView;
		CheckBox checkBox;
		RelativeLayout rowLayout;
	}

	private boolean enabled = false;

	public SmsAdapter(FragmentActivity context, int resource,
			List<SmsEntry> items) {
		super(context, resource, items);
		this.activity = context;
		// The application context is kept for resources and activity starts, while the activity is
		// kept for building dialogs.
		this.context = context.getApplicationContext();
		this.items = items;
		this.checkedItems = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		prefs = MultiprocessPreferences.getDefaultSharedPreferences(this.context);
		allItems = new ArrayList();
		allItems.addAll(items);
		photoLoader = new PhotoLoader(this.context);
		// Draft texts are read from this file under keys "draftmess_" plus the trimmed number.
		preferences = this.context.getSharedPreferences("MainPref",
                Context.MODE_PRIVATE);
	}

    public SmsEntry getItemAt(int position) {
        return this.items.get(position);
    }
	
	public void clearSelection() {
		this.checkedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void setChecked(int position, boolean isChecked) {
		if (isChecked) {
			this.checkedItems.put(position, isChecked);
		} else {
			this.checkedItems.delete(position);
		}

		notifyDataSetChanged();
	}

	/**
	 * Only stored here; checkboxes show or hide the next time rows are bound, because no
	 * notifyDataSetChanged() is called.
	 */
	public void setSelectionMode(Boolean select) {
        this.selectionMode = select;
    }

	/**
	 * Same case-insensitive substring rule as the call log; an empty query restores the snapshot,
	 * including rows removed since construction.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		if (charText.length() == 0) {
			items.addAll(allItems);
		} else {
			for (int l = 0; l < allItems.size(); l++) {
				SmsEntry tmp = allItems.get(l);
				if (tmp.getNumber().toString().toLowerCase(Locale.getDefault())
						.contains(charText)
						|| tmp.getName().toString().toLowerCase(Locale.getDefault())
								.contains(charText)) {
					items.add(tmp);
				}
			}
		}
		notifyDataSetChanged();
	}

	public void removeItem(SmsEntry item) {
		items.remove(item);

		notifyDataSetChanged();
	}

	public SparseBooleanArray getCheckedItems() {
		return this.checkedItems;
	}

	@Override
	public void remove(Object object) {
		removeItem((SmsEntry) object);
	}

	public void toggleSelection(int position)
	{
		setChecked(position, !this.checkedItems.get(position));
	}

	@Override
    public int getCount() {
        return items.size();
    }
 
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SmsRowHolder holder;
		if (convertView == null) {
			holder = new SmsRowHolder();
			convertView = inflater.inflate(R.layout.sms_row, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.itemName);
            holder.dateView = (TextView) convertView.findViewById(R.id.itemDate);
            holder.textView = (TextView) convertView.findViewById(R.id.itemText);
            holder.photoView = (ImageView) convertView.findViewById(R.id.photoBtn);
            holder.photoView.setFocusable(false);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkSms);
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlsr0);
			convertView.setTag(holder);
		} else {
			holder = (SmsRowHolder) convertView.getTag();
		}

        final String number = items.get(position).getNumber().toString().trim();
        final String name = items.get(position).getName().toString();
        final String text = items.get(position).getText().toString()
                .trim();
        final String info = items.get(position).getType().toString()
                .trim();
        final String count = items.get(position).getCount().toString()
                .trim();
        final String date = items.get(position).getDate().toString()
                .trim();
        final Uri itemUri = items.get(position).getContactUri();

        holder.nameView.setText(name);

		// An unread flag of "1" marks an unread thread; the bold type and highlighted background
		// depend on the "optnotiflight" preference.
		if (items.get(position).getUnreadFlag().equalsIgnoreCase("1")) {
            if (prefs.getBoolean("optnotiflight", true)) {
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.textView.setTypeface(null, Typeface.BOLD);
                holder.dateView.setTypeface(null, Typeface.BOLD);
                if (sdkVersion < 16) {
                    holder.rowLayout.setBackgroundDrawable(context
                            .getResources().getDrawable(R.drawable.activated_background_sms_newinput));
                } else {
                    holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.activated_background_sms_newinput));
                }
            } else {
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                holder.textView.setTypeface(null, Typeface.NORMAL);
                holder.dateView.setTypeface(null, Typeface.NORMAL);
            }
            holder.textView.setText(text);
            if (info.equalsIgnoreCase("0")) {
                holder.textView.setText(context.getResources().getString(R.string.me)+": ");
                holder.textView.append(text);
            } else {
                holder.textView.setText(text);
            }
            // Spaces on both sides pad the count inside the rounded badge, for example a count of
            // 3 gives " 3 ".
            String oxxToSharp = " "+count+" ";
            // If the rounded span fails, the count is shown as orange text instead.
            try {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(oxxToSharp);
                ssb.setSpan(new RoundedBackgroundSpan(context), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The badge is appended after the name that was set just above, so it is added
                // again on every bind.
                holder.nameView.append("  ");
                holder.nameView.append(ssb);
            } catch (Exception e){
                SpannableString ss = new SpannableString(oxxToSharp);
                ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange)),0,oxxToSharp.length(),0);
                holder.nameView.append("  ");
                holder.nameView.append(ss);
            }
        } else {
            holder.nameView.setTypeface(null, Typeface.NORMAL);
            holder.textView.setTypeface(null, Typeface.NORMAL);
            holder.dateView.setTypeface(null, Typeface.NORMAL);
            if (sdkVersion < 16) {
                holder.rowLayout.setBackgroundDrawable(context
                        .getResources().getDrawable(R.drawable.activated_background_sms));
            } else {
                holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.activated_background_sms));
            }
            // A saved draft replaces the last message text and hides the date for this row.
            if (preferences.getString("draftmess_"+number, null) != null) {
                String oxxToText = "<i>"+preferences.getString("draftmess_"+number.trim(), null)+"</i>";
                holder.textView.setText(context.getResources().getString(R.string.draft)+": ");
                holder.textView.append(Html.fromHtml(oxxToText));
                holder.dateView.setVisibility(View.GONE);
            } else {
                if (info.equalsIgnoreCase("0")) {
                    holder.textView.setText(context.getResources().getString(R.string.me)+": ");
                    holder.textView.append(text);
                } else {
                    holder.textView.setText(text);
                }
                holder.dateView.setVisibility(View.VISIBLE);
            }
        }

        // An empty number hides the photo; type "3" shows a group icon instead of a letter avatar.
        if (!number.equalsIgnoreCase("")) {
            holder.photoView.setVisibility(View.VISIBLE);
            if (info.equalsIgnoreCase("3")) {
                if (sdkVersion < 16) {
                    holder.photoView.setBackgroundDrawable(context
                            .getResources().getDrawable(R.drawable.contact_group_shape));
                } else {
                    holder.photoView.setBackground(context.getResources().getDrawable(R.drawable.contact_group_shape));
                }
                holder.photoView.setImageResource(R.drawable.ic_contact_group_def);
            } else {
                if (sdkVersion < 16) {
                    holder.photoView.setBackgroundDrawable(context
                            .getResources().getDrawable(R.drawable.sendsms_photo_background_shape));
                } else {
                    holder.photoView.setBackground(context.getResources().getDrawable(R.drawable.sendsms_photo_background_shape));
                }
                char gp;
                // A name starting with '+' uses its second character, for example "+7..." gives
                // the letter '7'; a name of length 0, or "+" alone, throws.
                if (name.charAt(0) != '+')
                    gp = name.charAt(0);
                else gp = name.charAt(1);

                int defcolor = contactColors.getColor(name);

                Drawable defLetterAvatar = LetterAvatar.builder().buildRoundRect(String.valueOf(gp),defcolor,7);

                holder.photoView.setImageDrawable(defLetterAvatar);
                // The letter avatar is shown first and stays in place when no contact URI exists
                // for the loader to replace it.
                if (itemUri != null) {
                    photoLoader.display(itemUri.toString(), holder.photoView, "contact", name);
                }
            }
        } else {
            holder.photoView.setVisibility(View.GONE);
        }

        holder.photoView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final String mPhone = number;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Looks up the number in contacts; the last matching row wins, and it opens
                    // only when both an id and a lookup key were found.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mPhone));
                    String linl = "";
                    long rowid = 0;
                    Cursor cur = null;
                    try {
                        cur = context.getContentResolver().query(contactUri, null, null, null, null);
                        if (cur.moveToFirst()) {
                            do {
                                linl = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
                                rowid = cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                            } while (cur.moveToNext());
                        }
                    } catch (Exception e) {} finally {
                        try {
                            if (cur != null && !cur.isClosed()) {
                                cur.close();
                            }
                        } catch (Exception e){}
                    }
                    if (rowid != 0 && !TextUtils.isEmpty(linl)) {
                        Uri uri = ContactsContract.Contacts.getLookupUri(rowid,linl);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        context.startActivity(intent);
                    } else {
                        // With no contact match, offers to create one through
                        // SHOW_OR_CREATE_CONTACT with FORCE_CREATE set.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.empty, null);
                        dialogView.setBackgroundColor(activity.getResources().getColor(R.color.white));
                        builder.setView(dialogView);
                        TextView title = (TextView) dialogView.findViewById(R.id.textView1);
                        title.setTextColor(Color.BLACK);
                        title.setTextSize(activity.getResources().getDimension(R.dimen.very_big));
                        title.setText("Save contact?");
                        title.setGravity(Gravity.CENTER);
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d,
                                                        int id) {
                                        Intent intent = new Intent(
                                                ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                                                Uri.parse("tel:" + mPhone));
                                        intent.putExtra(
                                                ContactsContract.Intents.EXTRA_FORCE_CREATE,
                                                true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel,
                                null).show();
                    }
                } catch (Exception e) {AppLog.logError(e.getMessage());}
            }
        });

        //Date
        Calendar today_c = Calendar.getInstance();
        today_c.getTimeInMillis();
        Calendar lastday_c = Calendar.getInstance();
        // Date is stored as epoch milliseconds in text; a value that is not a number throws
        // NumberFormatException here.
        long tsLong =  Long.parseLong((String) date);
        lastday_c.setTimeInMillis(tsLong);
        Long ts_1 = lastday_c.getTimeInMillis();

        DateFormat formatter1 = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());
        lastday_c.setFirstDayOfWeek(Calendar.MONDAY);
        today_c.setFirstDayOfWeek(Calendar.MONDAY);
        int messageDayOfWeek = lastday_c.get(Calendar.DAY_OF_WEEK);
        int messageWeek = lastday_c.get(Calendar.WEEK_OF_MONTH);
        int messageMonth = lastday_c.get(Calendar.MONTH);
        int messageYear = lastday_c.get(Calendar.YEAR);
        int todayDayOfWeek = today_c.get(Calendar.DAY_OF_WEEK);
        int todayWeek = today_c.get(Calendar.WEEK_OF_MONTH);
        int todayMonth = today_c.get(Calendar.MONTH);
        int todayYear = today_c.get(Calendar.YEAR);

        String dateLabel;
        // Same year, month and week with a day of week one lower gives "yesterday"; the same day
        // gives no date, only the time; anything else gives the medium date. Sunday after a
        // Saturday in a different week falls to the full date.
        if (todayYear == messageYear) {
            if (todayMonth == messageMonth) {
                if (todayWeek == messageWeek) {
                    if (todayDayOfWeek != messageDayOfWeek) {
                        if ((todayDayOfWeek - 1) == messageDayOfWeek)
                            dateLabel = context.getResources().getString(R.string.yesterday);
                        else {
                            dateLabel = formatter1.format(ts_1) + "";
                        }
                    } else {
                        dateLabel = "";
                    }
                } else {
                    dateLabel = formatter1.format(ts_1) + "";
                }
            } else {
                dateLabel = formatter1.format(ts_1) + "";
            }
        } else {
            dateLabel = formatter1.format(ts_1) + "";
        }

        String newDateTime = "";
        SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (todayYear == messageYear) {
            if (todayMonth == messageMonth) {
                if (todayWeek == messageWeek) {
                    if (todayDayOfWeek == messageDayOfWeek) {
                        newDateTime = formatter2.format(tsLong) + "";
                    }
                }
            }
        }
        // Reference comparison with a fresh resource lookup; the capitalisation branch runs only
        // if both calls return the same String object.
        if (dateLabel != context.getResources().getString(R.string.yesterday)) {
            holder.dateView.setText(dateLabel + " " + newDateTime);
        } else {
            dateLabel = Character.toUpperCase(dateLabel.charAt(0))
                    + dateLabel.substring(1);
            holder.dateView.setText(dateLabel);
        }

        // The checkbox is set on every bind, because reused rows would otherwise keep an old
        // state.
        if (getCheckedItems().get(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        if (selectionMode)
            holder.checkBox.setVisibility(View.VISIBLE);
        else
            holder.checkBox.setVisibility(View.GONE);

		return convertView;
	}

    /**
     * Draws text on a rounded rectangle in the badge colour; its width is exactly the measured
     * text, so any padding must come from spaces in the text.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {

        private int backgroundColor = 0;
        private int textColor = 0;
        private int cornerRadius = 8;


        public RoundedBackgroundSpan(Context context) {
            super();
            backgroundColor = context.getResources().getColor(R.color.my_orange);
            textColor = context.getResources().getColor(R.color.white);
        }

        private float measureText(Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            float width = measureText(paint, text, start, end);
            RectF rect = new RectF(x, top, x + width, bottom );
            paint.setColor(backgroundColor);
            // The shared paint colour is changed here and then set again for the text before
            // drawing.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            // Specify the text color and draw the text
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {
            // The fm metrics are left unchanged, so the badge takes the line height of the
            // surrounding text.
            return Math.round(measureText(paint, text, start, end));
        }
    }
}
