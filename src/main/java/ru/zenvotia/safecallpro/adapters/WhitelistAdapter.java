/*
 * Lists whitelist entries with the number as a styled title and the name beneath, lets rows be
 * multi-selected by position, and filters by a search string. Selection lives in checkedItems;
 * toggleSelection and setSelected change it and clearSelection replaces it, each followed by
 * notifyDataSetChanged. getView then draws each row with a checked checkbox or with the checkbox
 * hidden. filter rebuilds items in place from the allItems copy taken in the constructor. On each
 * bind getView also reads two preferences to pick the row background and to decide whether to show
 * an extra icon.
 */
package ru.zenvotia.safecallpro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.model.WhitelistEntry;

public class WhitelistAdapter extends ArrayAdapter {

    int resourceId;
    Context context;
    List<WhitelistEntry> items;
    LayoutInflater inflater;
    private boolean selectionMode = false;
    /**
     * Holds only true entries because setSelected deletes on false, so size() equals the number of
     * selected rows.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    private ArrayList<WhitelistEntry> allItems;
    int sdkVersion;
    SharedPreferences prefs;
    /**
     * Read in getView for commonsch, while the plain prefs field is read for openwl.
     */
    MultiprocessPreferences.MultiprocessSharedPreferences preferences;

    public WhitelistAdapter(Context context, int resourceId, List items) {
        super(context, resourceId, items);
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.resourceId = resourceId;
        allItems = new ArrayList<WhitelistEntry>();
        allItems.addAll(items);
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        prefs = context.getSharedPreferences("MainPref", context.MODE_PRIVATE);
        preferences = MultiprocessPreferences.getDefaultSharedPreferences(context);
    }

    public void clearSelection() {
        // Assigns a fresh array instead of clearing in place, so a reference returned earlier by
        // getCheckedItems keeps the old selection.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void removeSelection() { clearSelection(); }

    public void toggleSelection(int pos) {
        // A missing key reads as false. Example: toggleSelection(3) on an empty selection stores 3
        // as true, and a second call deletes key 3.
        setSelected(pos, !checkedItems.get(pos));
    }

    public void setSelected(int pos, boolean checked) {
        if (checked) {
            checkedItems.put(pos, checked);
        } else {
            checkedItems.delete(pos);
        }

        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on name or number in the default locale; an empty query
     * restores all of allItems, and a null query throws.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        } else {
            for (WhitelistEntry info : allItems) {
                if (info.getName().toString().toLowerCase(Locale.getDefault()).contains(charText) || info.getNumber().toString().toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(info);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        removeItem((WhitelistEntry) object);
    }

    public void removeItem(WhitelistEntry item) {
        // Removes the entry from the shown list only; allItems still holds it, so the next filter
        // call shows it again.
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public void sort(Comparator comparator) {
        super.sort(comparator);
    }

    public SparseBooleanArray getCheckedItems() {
        // Returns the live array rather than a copy, so callers see later toggles until
        // clearSelection swaps in a new one.
        return checkedItems;
    }

    private class ViewHolder {
        TextView title;
        TextView subtitle;
        CheckBox check;
        ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(this.resourceId, null);
            holder.title = (TextView) convertView.findViewById(R.id.text1);
            holder.subtitle = (TextView) convertView.findViewById(R.id.text2);
            holder.check = (CheckBox) convertView.findViewById(R.id.check);
            holder.icon = (ImageView) convertView.findViewById(R.id.schWlItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Unless openwl is set, position 0 gets a distinct first-item background; below API 16
        // setBackgroundDrawable is used because setBackground does not exist there.
        if (!prefs.getBoolean("openwl", false)) {
            if (position == 0) {
                if (Build.VERSION.SDK_INT < 16) {
                    convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.activated_background_firstitem_holo_light));
                } else
                    convertView.setBackground(context.getResources().getDrawable(R.drawable.activated_background_firstitem_holo_light));
            } else {
                if (Build.VERSION.SDK_INT < 16) {
                    convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.activated_background_holo_light));
                } else
                    convertView.setBackground(context.getResources().getDrawable(R.drawable.activated_background_holo_light));
            }
        }

        // Shows the schWlItem icon when commonsch is true in the multiprocess preferences.
        if (preferences.getBoolean("commonsch", false)) {
            holder.icon.setVisibility(View.VISIBLE);
        }

        String number = items.get(position).getNumber().toString().trim();
        String name = items.get(position).getName().toString().trim();
        // The pattern text comes from the num_starts_with string resource and is compiled
        // case-insensitively on each bind.
        String rline = context.getResources().getString(R.string.num_starts_with);

        SpannableStringBuilder sb = new SpannableStringBuilder(number);
        Pattern pattern = Pattern.compile(rline, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(number);
        // Every match in the number is drawn gray, at 70% size, in a thin typeface and italic;
        // text outside the matches keeps the default style.
        while (matcher.find()) {
            sb.setSpan(new ForegroundColorSpan(Color.rgb(128, 128, 128)), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(0.70f), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new TypefaceSpan("Roboto-Thin"), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.NORMAL), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.ITALIC), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.title.setText(sb);

        // Both branches set the subtitle the same way: it shows the name unless that equals the
        // number ignoring case. Selection only decides whether the checkbox is shown checked or is
        // hidden.
        if (getCheckedItems().get(position)) {
            if (number.equalsIgnoreCase(name)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setText(name);
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            holder.check.setChecked(true);
            holder.check.setVisibility(View.VISIBLE);
        } else {
            if (number.equalsIgnoreCase(name)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setText(name);
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            holder.check.setChecked(false);
            holder.check.setVisibility(View.GONE);
        }

        return convertView;
    }
}
