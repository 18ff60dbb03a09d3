/*
 * Shows a small spinner while a DFragmentWl dialog is assembled on a background thread, then shows
 * that dialog and removes the spinner. onPreExecute runs first on the UI thread. doInBackground
 * then fills dialogFragment and fragmentManager from the owning Blacklist and from Utility contact
 * lookups, and onPostExecute reads those two fields. As with any AsyncTask, an instance can be
 * executed only once.
 */
package ru.zenvotia.safecallpro.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.Utility;
import ru.zenvotia.safecallpro.dialogs.DFragmentWl;

public class Blacklist$DialogWl extends AsyncTask<Void, Void, Void> {

    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask orders these steps, so the
     * fields need no locking.
     */
    DFragmentWl dialogFragment;
    final Blacklist owner;
    ProgressDialog progressDialog;
    FragmentActivity activity;
    FragmentManager fragmentManager;

	public Blacklist$DialogWl(Blacklist owner, FragmentActivity activity) {
        this.owner = owner;
        this.activity = activity;
        // The dialog is created in the constructor, so the task needs a live activity when it is
        // built; the second argument is the dialog's theme resource.
        progressDialog = new ProgressDialog(activity,
                2131230880);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	@Override
    protected Void doInBackground(Void... params) {

        Logger.logDebug("DDF_ doInBackground");

        try {

            // The fragment manager is read here, so onPostExecute depends on this step. An
            // exception leaves dialogFragment null, and onPostExecute then shows no dialog.
            fragmentManager = owner.getFragmentManager();
            dialogFragment = DFragmentWl
                    .newInstance();
            dialogFragment.setCancelable(false);

            Bundle args = new Bundle();

            Map dataListsA = new HashMap();
            Map dataListsAS = new HashMap();

            // Both maps are read by key; a missing key yields null, and the null is then stored in
            // the Bundle as a null list.
            dataListsA = Utility.getContactListsA(owner.getActivity().getApplicationContext());
            dataListsAS = Utility.getContactListsAS(owner.getActivity().getApplicationContext());
            // Raw casts: a map value that is not an ArrayList throws ClassCastException, which the
            // catch below turns into no dialog.
            args.putStringArrayList("numberListA",
                    (ArrayList) dataListsA.get("numberListA"));
            args.putStringArrayList("nameListA",
                    (ArrayList) dataListsA.get("nameListA"));
            args.putStringArrayList("numberListB", owner.numberListB);
            args.putStringArrayList("nameListB", owner.nameListB);
            args.putStringArrayList("typeListB", owner.typeListB);
            args.putStringArrayList("numberListAS",
                    (ArrayList) dataListsAS.get("numberListAS"));
            args.putStringArrayList("nameListAS",
                    (ArrayList) dataListsAS.get("nameListAS"));
            args.putStringArrayList("numberListC", owner.numberListC);
            args.putStringArrayList("nameListC", owner.nameListC);

            dialogFragment.setArguments(args);
        } catch (Exception e) {
            e.printStackTrace();
            dialogFragment = null;
        }

        return null;
    }

    @Override
    protected void onPreExecute() {

        Logger.logDebug("DDF_ onPreExecute");

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        // The transparent window background leaves only the spinner itself visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {

        Logger.logDebug("DDF_ onPostExecute");

        // The spinner is dismissed whether or not show succeeds.
        try {
            if (dialogFragment != null) {
                dialogFragment.show(fragmentManager, "DFragmentWl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The isShowing check skips dismissing a dialog that is already gone.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }
}
