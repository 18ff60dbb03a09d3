/*
 * Measures a sliding drawer so that it wraps its children instead of filling the parent. The
 * handle is measured first. The content gets the room left along the sliding axis. The drawer then
 * reports the sum of both along that axis and the larger of the two across it. The orientation is
 * read once from the layout attributes in the constructor and decides which axis is summed.
 */
package ru.zenvotia.safecallpro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer that takes the size of its handle plus its content instead of filling its
 * parent, so a drawer at the bottom of a screen covers only what it shows.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {

    private boolean vertical;

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the android:orientation attribute and falls back to vertical when the attribute is
        // absent.
        vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation",
                ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        if (vertical) {
            // The content may use only what the handle leaves: a 500-pixel spec with a 60-pixel
            // handle gives the content at most 440, with the parent's spec mode kept.
            int height = heightSpecSize - handle.getMeasuredHeight();
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightSpecMode));
            heightSpecSize = handle.getMeasuredHeight() + content.getMeasuredHeight();
            widthSpecSize = Math.max(content.getMeasuredWidth(), handle.getMeasuredWidth());
        } else {
            int width = widthSpecSize - handle.getMeasuredWidth();
            content.measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
            // The reported width is the real sum of both children, not the spec size, so the
            // drawer shrinks when its content is smaller than the room it was offered.
            widthSpecSize = handle.getMeasuredWidth() + content.getMeasuredWidth();
            heightSpecSize = Math.max(content.getMeasuredHeight(), handle.getMeasuredHeight());
        }
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
}
