/*
 * Shows contacts as checkable name-and-number rows and narrows them by a search string. The
 * constructor copies the initial items into allItems and marks every index unchecked in
 * checkedStates. filter rebuilds items in place from that copy, and getView maps each shown row
 * back to its allItems index before reading checkedStates. The selection methods read and write
 * the same map, and every change ends with notifyDataSetChanged so the list redraws.
 */
package ru.zenvotia.safecallpro.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.model.ContactItem;

public class ContactAdapter extends ArrayAdapter {

    LayoutInflater inflater;
    Context context;
    List<ContactItem> items;
    /**
     * Maps an index to its checked flag; getView looks it up by the item's index in allItems, not
     * by its shown position.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Copy of the items taken at construction, so entries stay recoverable after filter clears
     * items.
     */
    private ArrayList<ContactItem> allItems;


    public ContactAdapter(Context context, int resourceId, List items) {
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

    public List<Integer> getCheckedPositions() {
        List<Integer> checkedPositions = new ArrayList<Integer>();
        // Walks only stored keys, so the result is in ascending key order and skips keys that hold
        // false; it is empty when nothing has been checked.
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.valueAt(i)) {
                checkedPositions.add(checkedStates.keyAt(i));
            }
        }
        return checkedPositions;
    }

    public void toggleSelection(int pos) {
        if (checkedStates.get(pos)) {
            checkedStates.put(pos, false);
        } else {
            checkedStates.put(pos, true);
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        CheckedTextView nameView;
        TextView numberView;
    }

    /**
     * Matching is a case-insensitive substring test on name or number in the default locale, and
     * an empty string restores every item; charText must not be null.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        }
        else
        {
            for (ContactItem ci : allItems)
            {
                if (ci.getName().toLowerCase(Locale.getDefault()).contains(charText) || ci.getNumber().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    items.add(ci);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        removeItem((ContactItem) object);
    }

    public void removeItem(ContactItem item) {
        // Removes the item from the shown list only; allItems keeps it, so the next filter call
        // shows it again.
        items.remove(item);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Replacing the map drops every key, so all rows read unchecked until toggled again.
        checkedStates = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a row and caches its views in the tag only when no recycled row is offered.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listview_item, null);
            holder.nameView = (CheckedTextView) convertView.findViewById(R.id.country);
            holder.numberView = (TextView) convertView.findViewById(R.id.population);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = items.get(position).getName().toString().trim();
        String number = items.get(position).getNumber().toString().trim();

        holder.nameView.setText(name);
        // When the name is just the number, the second line is hidden rather than repeating it.
        if (name.equals(number)) {
            holder.numberView.setVisibility(View.GONE);
        } else {
            holder.numberView.setText(number);
            holder.numberView.setVisibility(View.VISIBLE);
            holder.numberView.setPadding(0, 0, 0, 4);
        }

        int j = position;

        // while filtered, look up the item's index in the full list
        if (!allItems.equals(items)) {
            // Example: allItems [A, B, C] filtered to items [C]; row 0 maps to j = 2, so C keeps
            // the check state stored under 2.
            j = allItems.indexOf(items.get(position));
        }

        Boolean checked = checkedStates.get(j);
        if (checked != null) {
            holder.nameView.setChecked(checked);
            holder.nameView.setCheckMarkDrawable(context.getResources().getDrawable(R.drawable.bl2holo_btn_check_holo_light));
        }
        return convertView;
    }
}
