/*
 * Shows SMS entries as rows with a message body and a number, inflating the row layout that the
 * constructor was given. Each new row caches its two text views in an SmsViewHolder tag, and
 * recycled rows reuse that holder. getFilter returns whatever the filter field holds.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdaptNewSms  extends ArrayAdapter {

    private int layoutResId;
    LayoutInflater inflater;
    Filter filter;

    /**
     * The same list is passed to super, so changes to it show up in the rows and count.
     */
    private ArrayList items;

    /**
     * Builds with the context, the row layout and the items that the rows show; no filter is set.
     */
    protected ListAdaptNewSms(Context context, int layoutResId, ArrayList items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmsViewHolder viewHolder;
        // Only rows that are not recycled are inflated and have their views looked up.
        if (convertView == null) {
            viewHolder = new SmsViewHolder(this);
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.bodyView = (TextView) convertView.findViewById(R.id.smsviwt);
            viewHolder.numberView = (TextView) convertView.findViewById(R.id.numberviwt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SmsViewHolder) convertView.getTag();
        }

        WorldNumberNewSms smsP = (WorldNumberNewSms) items.get(position);
        // A null entry, or a layout without the body view, leaves the row showing whatever text a
        // recycled row had before.
        if (smsP != null) {
            if (viewHolder.bodyView != null) {
                viewHolder.bodyView.setText(smsP.getBody());
                viewHolder.numberView.setText(smsP.getNumber());
            }
        }

        return convertView;
    }
}
