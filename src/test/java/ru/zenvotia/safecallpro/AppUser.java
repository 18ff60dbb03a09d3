package ru.zenvotia.safecallpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * A user of the app, for the tests and the start command: MainActivity started as the launcher
 * starts it, and entries put in with its own dialogs. Each dialog then has the page reload, and the
 * list page writes the number store that the blockers read.
 */
public class AppUser {

    final ActivityController<MainActivity> started;
    final MainActivity activity;

    AppUser() {
        // The pages load their lists and open their dialogs through AsyncTasks: they run as they come.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        started = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = started.get();
        idle();
    }

    void leave() {
        started.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks the labelled item of the latest list dialog and returns the dialog that opens next. */
    static AlertDialog choose(int label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems())
                .indexOf(RuntimeEnvironment.getApplication().getString(label)));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps + on the list page (blacklist or whitelist) and picks the labelled way. */
    AlertDialog add(int way) {
        tap(activity.findViewById(R.id.fab_add) != null ? R.id.fab_add : R.id.fab_add_w);
        return choose(way);
    }

    static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        confirm(dialog);
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds the number by hand to the list of the page shown. */
    void addNumber(String number) {
        type(add(R.string.add_by_hands), R.id.editNumber, number);
    }

    /** Taps the row of the list page and picks Edit: the entry's edit dialog (save is R.id.save). */
    android.app.Dialog edit(int row) {
        ((ListFragment) activity.pagerAdapter.getItem(0)).getListView().performItemClick(null, row, row);
        idle();
        choose(R.string.edit_dfragmentCntx);
        return ShadowDialog.getLatestDialog();
    }

    /** The first view under root whose text starts with the given text. */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
