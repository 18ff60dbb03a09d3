/*
 * A ListView that wraps its context in R.style.ListScrollbarTheme, so that style applies over the
 * caller's theme.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

public class FastscrollThemedListView extends ListView {

	public FastscrollThemedListView(Context context, AttributeSet attrs) {
		super(new ContextThemeWrapper(context, R.style.ListScrollbarTheme), attrs);
	}

}
