/*
 * Shows contacts as two-line rows, with the name on top and the number beneath, and narrows them
 * by a search string. The constructor keeps a copy of the initial items in allItems. filter clears
 * items in place, refills it from that copy and notifies the list so getView redraws the visible
 * rows.
 */
package ru.zenvotia.safecallpro.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.model.ContactItem;

public class TwoRowListAdapter extends ArrayAdapter<ContactItem> {

    LayoutInflater inflater;
    Context context;
    List<ContactItem> items;
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Snapshot taken once in the constructor; filter always rebuilds from it, so entries added to
     * items later are not searched.
     */
    private ArrayList<ContactItem> allItems;


    public TwoRowListAdapter(Context context, int resourceId, List<ContactItem> items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            checkedStates.put(i, false);
        }
        allItems = new ArrayList<ContactItem>();
        allItems.addAll(items);
    }

    /**
     * Case-insensitive substring match on name or number in the default locale; an empty query
     * shows every item again.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        } else {
            for (ContactItem ci : allItems) {
                if (ci.getName().toLowerCase(Locale.getDefault()).contains(charText) || ci.getNumber().toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(ci);
                }
            }
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView title;
        TextView subtitle;
    }



    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The first bind of a row inflates it and caches its two text views in the tag; recycled
        // rows reuse them without another lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.tworow_layout, null);
            holder.title = (TextView) convertView.findViewById(R.id.text1);
            holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // firstName holds the item's name and lastName its number, both trimmed.
        String firstName = items.get(position).getName().toString().trim();
        String lastName = items.get(position).getNumber().toString().trim();

        holder.title.setText(firstName);
        // A row whose name equals its number shows one line only.
        if (firstName.equals(lastName)) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setText(lastName);
            holder.subtitle.setVisibility(View.VISIBLE);
        }

        int j = position;

        if (!allItems.equals(items)) {
            j = allItems.indexOf(items.get(position));
        }
        return convertView;
    }
}
