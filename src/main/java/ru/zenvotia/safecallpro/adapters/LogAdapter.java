/*
 * Backs a list of call log entries, each row showing the caller's name or number, date, optional
 * SMS text, a status icon and a SIM label. filter() rebuilds the shown list from the allItems
 * snapshot, and removeItem() (also reached through remove()) deletes from both lists. Selection
 * state lives in checkedItems, keyed by row position, and every change calls
 * notifyDataSetChanged() to redraw the rows.
 */
package ru.zenvotia.safecallpro.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.model.CallLogEntry;

public class LogAdapter extends ArrayAdapter {
	List items;
	LayoutInflater inflater;
	Context context;
	/**
	 * Snapshot taken once in the constructor; removeItem() removes entries from it too, so an
	 * empty filter does not bring removed entries back.
	 */
	private ArrayList allItems;
	/**
	 * Holds only positions set to true, because setChecked() deletes unchecked keys, so size()
	 * equals the number of selected rows.
	 */
	private SparseBooleanArray checkedItems;

	private class LogRowHolder {
		TextView nameView;
		TextView numberView;
		TextView dateView;
		TextView smsView;
		ImageView statusView;
		TextView simView;
	}

	private boolean selectable = false;

	public LogAdapter(Context context, int resource, List items) {
		super(context, resource, items);
		this.context = context;
		this.items = items;
		this.checkedItems = new SparseBooleanArray();
		inflater = LayoutInflater.from(context);
		allItems = new ArrayList();
		allItems.addAll(items);
	}

	public void clearSelection() {
		this.checkedItems = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void toggleSelection(int position) {
		// get() returns false for a missing key, so an unselected row becomes selected.
		setChecked(position, !this.checkedItems.get(position));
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
	 * Matches case-insensitively on number or name using the default locale; an empty query
	 * restores the whole snapshot. For example, "905" keeps every entry whose number contains
	 * "905".
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		items.clear();
		if (charText.length() == 0) {
			items.addAll(allItems);
		} else {
			for (int l = 0; l < allItems.size(); l++) {
				CallLogEntry tmp = (CallLogEntry) allItems.get(l);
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


	public void removeItem(CallLogEntry item) {
		items.remove(item);
		allItems.remove(item);

		notifyDataSetChanged();
	}

	public SparseBooleanArray getCheckedItems() {
		return this.checkedItems;
	}

	@Override
	public void remove(Object object) {
		// Routes the base adapter's remove() through removeItem() so the entry also leaves
		// allItems and a later filter cannot bring it back.
		removeItem((CallLogEntry) object);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LogRowHolder holder;
		// A recycled row reuses the views cached in its tag instead of calling findViewById again.
		if (convertView == null) {
			holder = new LogRowHolder();
			convertView = inflater.inflate(R.layout.log_row, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.textName);
			holder.numberView = (TextView) convertView
					.findViewById(R.id.textNumber);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.textDate);
			holder.smsView = (TextView) convertView
					.findViewById(R.id.textOfSMS);
			holder.statusView = (ImageView) convertView
					.findViewById(R.id.imageStatus);
			holder.simView = (TextView) convertView
					.findViewById(R.id.simStatus);
			
			convertView.setTag(holder);
		} else {
			holder = (LogRowHolder) convertView.getTag();
		}

		// Shrink the name when it wraps onto more than one line
		holder.nameView.post(new Runnable() {
			@Override
			public void run() {
				if (holder.nameView.getLineCount() > 1) {
					holder.nameView.setTextSize(80f / 7);
				} else {
					holder.nameView.setTextSize(16);
				}
			}
		});
		holder.nameView.setText(((CallLogEntry) items.get(position)).getName());
		holder.numberView
				.setText(((CallLogEntry) items.get(position)).getNumber());
		
		holder.dateView.setText(((CallLogEntry) items.get(position)).getDate());
		

		// The literal text "null" marks an entry with no SMS, which gets the locked-phone icon;
		// otherwise a gray label precedes the message. The status checks below may replace this
		// icon.
		if (((CallLogEntry) items.get(position)).getSmsText().equals("null")) {
			holder.smsView.setVisibility(View.GONE);
			holder.statusView.setImageResource(R.drawable.ic_phone_locked_black_24dp);
		} else {
			holder.smsView.setVisibility(View.VISIBLE);
			String oxx = context.getResources().getString(R.string.text_of_sms);
            SpannableString ss = new SpannableString(oxx);
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_gray)),0,oxx.length(),0);
			holder.smsView.setText(ss);
			holder.smsView.append("  ");
			holder.smsView.append(((CallLogEntry) items.get(position))
					.getSmsText().toString());
			holder.statusView
					.setImageResource(R.drawable.ic_textsms_black_24dp);
		}

		// Status codes combine a two-digit kind (00, 11, 22) with an optional SIM digit (1 or 2),
		// so "112" shows "sim 2". "-1" and the plain two-digit codes hide the SIM label.
		String options = ((CallLogEntry) items.get(position)).getStatus()
				.toString();

		if (options.equalsIgnoreCase("-1")
				|| options.equalsIgnoreCase("00")
				|| options.equalsIgnoreCase("11")
				|| options.equalsIgnoreCase("22")) {
			holder.simView.setVisibility(View.GONE);
		} else {
			if (options.equalsIgnoreCase("001")
					|| options.equalsIgnoreCase("111")
					|| options.equalsIgnoreCase("221")) {
				holder.simView.setVisibility(View.VISIBLE);
				holder.simView.setText("sim 1");
			} else if (options.equalsIgnoreCase("002")
					|| options.equalsIgnoreCase("112")
					|| options.equalsIgnoreCase("222")) {
				holder.simView.setVisibility(View.VISIBLE);
				holder.simView.setText("sim 2");
			}
		}

		// The kind sets the icon: 00 is the locked phone, 11 is SMS and 22 is MMS. "-1" matches
		// none of them and keeps the icon chosen from the SMS text.
		if (options.equalsIgnoreCase("00")
				|| options.equalsIgnoreCase("001")
				|| options.equalsIgnoreCase("002")) {
			holder.statusView
					.setImageResource(R.drawable.ic_phone_locked_black_24dp);
		} else if (options.equalsIgnoreCase("11")
				|| options.equalsIgnoreCase("111")
				|| options.equalsIgnoreCase("112")) {
			holder.statusView
					.setImageResource(R.drawable.ic_textsms_black_24dp);
		} else if (options.equalsIgnoreCase("22")
				|| options.equalsIgnoreCase("221")
				|| options.equalsIgnoreCase("222")) {
			holder.statusView.setImageResource(R.drawable.ic_mms_black_24dp);
		}

		// An entry whose name equals its number, ignoring case, shows the number once in the name
		// view and hides the number row.
		if (((CallLogEntry) items.get(position)).getName().toString()
				.equalsIgnoreCase(
						((CallLogEntry) items.get(position)).getNumber().toString())) {
			holder.numberView.setVisibility(View.GONE);
			holder.nameView.setText(((CallLogEntry) items.get(position)).getNumber().toString());
		} else {
			holder.numberView.setVisibility(View.VISIBLE);
			holder.nameView.setText(((CallLogEntry) items.get(position)).getName().toString());
		}

		return convertView;
	}
}
