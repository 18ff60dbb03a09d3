/*
 * A GridView that, when its layout height is wrap_content, measures against an AT_MOST height spec
 * with a very large bound instead of the parent's spec, so it sizes itself to all of its rows.
 * Other heights and all widths pass through unchanged.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content height: let the grid take all the height its rows need
        if (getLayoutParams().height == -2) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    protected MyGridView() {
        super(null);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
