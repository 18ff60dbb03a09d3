/*
 * Shows call-log entries as list rows, with a text search over name and number, removal of
 * entries, and a set of selected row positions. The adapter draws its rows from items, and
 * filterLogs rebuilds that list in place from the allItems snapshot. removeLog removes an entry
 * from both lists, so the two stay in step. getView reuses rows through a view holder and sets the
 * status line, SIM label and icon from each entry's string codes. Every change to the selection or
 * the list calls notifyDataSetChanged, so the list redraws.
 */
package ru.zenvotia.safecallpro;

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

public class ListAdaptLog extends ArrayAdapter{

    Context context;
    /**
     * The same list is passed to super, so clearing and refilling it changes the rows and count
     * that the adapter reports.
     */
    List items;
    LayoutInflater inflater;
    private boolean filtered = false;
    /**
     * The full, unfiltered set of entries; each filterLogs call rebuilds items from it.
     */
    private ArrayList allItems;
    // Быстро удаляем или добавляем, проверить так по ключу
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public ListAdaptLog(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        // Snapshot taken once here; removeLog also removes from this copy so removed entries stay
        // gone after the next filter.
        this.allItems = new ArrayList<>();
        this.allItems.addAll(items);
    }

    public void clearSelection() {
        // A new array replaces the old one, so a reference taken earlier from getCheckedItems
        // keeps its old keys.
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(int pos) {
        // A missing key reads as false, so the first toggle of position 3 stores true and the
        // second deletes it.
        setSelection(pos, !checkedItems.get(pos));
    }

    public void setSelection(int pos, boolean selected) {
        if (selected) {
            checkedItems.put(pos, selected);
        } else {
            // Positions that are not selected are deleted rather than stored as false, so the
            // array's size equals the number of selected rows.
            checkedItems.delete(pos);
        }
        notifyDataSetChanged();
    }

    // Фильтруем логи
    public void filterLogs(String find) {
        // find must not be null. The query is lowercased in the default locale so the match
        // ignores case.
        String charText = find.toLowerCase(Locale.getDefault());
        items.clear();
        // An empty query restores every entry in snapshot order.
        if (charText.length() == 0) {
            items.addAll(allItems);
        }
        else
        {
            for (Object temp : allItems) {
                WorldNumberLog logs = (WorldNumberLog) temp;
                // Matches a substring of the number or the name, so the query "ann" keeps the name
                // "Anna". Both name and number must be non-null.
                if (logs.getNumber().toString().toLowerCase(Locale.getDefault()).contains(charText) || logs.getName().toString().toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add((WorldNumberLog)temp);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Object temp) {
        // Sends ArrayAdapter's generic remove through removeLog so the snapshot is updated too; an
        // argument that is not a WorldNumberLog throws ClassCastException.
        removeLog((WorldNumberLog)temp);
    }

    public void removeLog(WorldNumberLog temp) {
        items.remove(temp);
        allItems.remove(temp);
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy; its keys are positions in the current, possibly
     * filtered, items.
     */
    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LogViewHolder viewHolder;

        // A new row is inflated once and its views are cached in the tag. A recycled row reuses
        // that holder, so every view state that a row depends on has to be set again on each call.
        if (convertView == null) {
            viewHolder = new LogViewHolder(this);
            convertView = inflater.inflate(R.layout.listlogview, null);
            viewHolder.primary = (TextView) convertView.findViewById(R.id.primary);
            viewHolder.secondary = (TextView) convertView.findViewById(R.id.secondary);
            viewHolder.tertiary = (TextView) convertView.findViewById(R.id.tertiary);
            viewHolder.statusView = (TextView) convertView.findViewById(R.id.statuscall);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.simView = (TextView) convertView.findViewById(R.id.simcallog);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LogViewHolder) convertView.getTag();
        }

        // The runnable is queued on the primary view, so it runs on the UI thread after this
        // method returns.
        viewHolder.primary.post(new LogRowRunnable(this, viewHolder));

        viewHolder.primary.setText(((WorldNumberLog) items.get(position)).getName());
        viewHolder.secondary.setText(((WorldNumberLog) items.get(position)).getNumber());
        viewHolder.tertiary.setText(((WorldNumberLog) items.get(position)).getDetails());


        // Находим статус
        if (((WorldNumberLog) items.get(position)).getStatus().equals("null")) {
            viewHolder.statusView.setVisibility(View.GONE);
            viewHolder.iconView.setImageResource(R.drawable.grayred);
        } else {
            viewHolder.statusView.setVisibility(View.VISIBLE);
            String s = context.getResources().getString(R.string.st);
            SpannableString ss = new SpannableString(s);
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 0, s.length(), 0);
            viewHolder.statusView.setText(ss);
            viewHolder.statusView.append("  ");
            viewHolder.statusView.append(((WorldNumberLog) items.get(position)).getStatus().toString());
            viewHolder.iconView.setImageResource(R.drawable.red);
        }

        // Находим SIM
        String SIM = ((WorldNumberLog) items.get(position)).getSim().toString();
        if (SIM.equalsIgnoreCase("-1") || SIM.equalsIgnoreCase("00") || SIM.equalsIgnoreCase("11") || SIM.equalsIgnoreCase("22")) {
            viewHolder.simView.setVisibility(View.GONE);
        } else if (SIM.equalsIgnoreCase("001") || SIM.equalsIgnoreCase("111") || SIM.equalsIgnoreCase("221")) {
            viewHolder.simView.setVisibility(View.VISIBLE);
            viewHolder.simView.setText("sim 1");
        } else if (SIM.equalsIgnoreCase("002") || SIM.equalsIgnoreCase("112") || SIM.equalsIgnoreCase("222")) {
            viewHolder.simView.setVisibility(View.VISIBLE);
            viewHolder.simView.setText("sim 2");
        }

        // Иконка по коду SIM
        if (SIM.equalsIgnoreCase("00") || SIM.equalsIgnoreCase("001") || SIM.equalsIgnoreCase("002")) {
            viewHolder.iconView.setImageResource(R.drawable.grayred);
        } else if (SIM.equalsIgnoreCase("11") || SIM.equalsIgnoreCase("111") || SIM.equalsIgnoreCase("112")) {
            viewHolder.iconView.setImageResource(R.drawable.red);
        } else if (SIM.equalsIgnoreCase("22") || SIM.equalsIgnoreCase("221") || SIM.equalsIgnoreCase("222")) {
            viewHolder.iconView.setImageResource(R.drawable.green);
        }

        // Ноумер или имена
        if (!((WorldNumberLog) items.get(position)).getName().toString().equalsIgnoreCase(((WorldNumberLog) items.get(position)).getNumber().toString())) {
            viewHolder.secondary.setVisibility(View.VISIBLE);
            viewHolder.primary.setText(((WorldNumberLog) items.get(position)).getName().toString());
        } else {
            viewHolder.secondary.setVisibility(View.GONE);
            viewHolder.primary.setText(((WorldNumberLog) items.get(position)).getNumber().toString());
        }
        return convertView;
    }
}
