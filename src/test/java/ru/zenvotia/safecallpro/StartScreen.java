package ru.zenvotia.safecallpro;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (not a test): launches MainActivity as the launcher does, with the device's
 * stand-ins registered, and prints the page titles and the rows of the list page. A number given as
 * -Dnumber=... is first added with the add button's "add by hand" dialog.
 *
 *     mvn -q test -Dtest=StartScreen [-Dnumber=+15550001234]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() {
        DeviceProviders.register();
        AppUser user = new AppUser();
        if (System.getProperty("number") != null) user.addNumber(System.getProperty("number"));
        MainActivity activity = user.activity;

        for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
            System.out.println((i == activity.pager.getCurrentItem() ? "[" : " ") + activity.pagerAdapter.getPageTitle(i)
                    + (i == activity.pager.getCurrentItem() ? "]" : " "));
        }
        ListView list = ((ListFragment) activity.pagerAdapter.getItem(0)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            System.out.println("  row " + (i + 1) + ": " + String.join(" | ", texts));
        }
        if (list.getAdapter().getCount() == 0) System.out.println("  (the list is empty)");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
