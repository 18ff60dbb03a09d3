package ru.zenvotia.safecallpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.dialog.AddNumberDialog;
import ru.zenvotia.safecallpro.dialog.CallBlockDialog;
import ru.zenvotia.safecallpro.dialog.ContactMenuDialog;
import ru.zenvotia.safecallpro.dialog.EditContactDialog;
import ru.zenvotia.safecallpro.dialog.ScheduleDialog;
import ru.zenvotia.safecallpro.dialog.ScheduleOnFragment;
import ru.zenvotia.safecallpro.dialog.SmsBlockDialog;
import ru.zenvotia.safecallpro.dialog.WhitelistFragment;

/**
 * The start screen: the pager of MainPagerAdapter (list, SMS when on, log) with its page titles. It
 * starts SCPService, asks for the password first while the lock is on and not yet passed, opens the
 * page or composer the intent's action names, and builds the pager again when a dialog or page has
 * changed a list or a switch.
 */
public class MainActivity extends FragmentActivity implements ActivityCallbacks.RefreshListener,
        ContactMenuDialog.RefreshListener, CallBlockDialog.Callback, SmsBlockDialog.Callback,
        AddNumberDialog.Callback, ScheduleDialog.CancelListener, ScheduleOnFragment.ScheduleListener,
        EditContactDialog.EditDialogCallback, WhitelistFragment.WhitelistListener {

    ViewPager pager;
    MainPagerAdapter pagerAdapter;
    int pageCount;
    SharedPreferences mainPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainPrefs = getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        // A password stored plain (older versions) is hashed once, before the lock asks for it.
        Utility.migratePasscode(this);
        if (openLocker()) return;

        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);
        showPages(0);
        startService(new Intent(this, SCPService.class));
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFromIntent(intent);
    }

    /**
     * With the lock on ("sw_passprotect") and not passed since the last exit, LockerActivity is shown
     * instead; it starts this activity again once the password is right.
     */
    private boolean openLocker() {
        if (MultiprocessPreferences.getDefaultSharedPreferences(this).getBoolean("sw_passprotect", false)
                && !mainPrefs.getBoolean("sw_passprotect_passed", false)) {
            startActivity(new Intent(this, LockerActivity.class));
            finish();
            return true;
        }
        return false;
    }

    private void showPages(int page) {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        pageCount = pagerAdapter.getCount();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(Math.min(page, pageCount - 1));
    }

    private void openFromIntent(Intent intent) {
        String action = intent.getAction();
        if ("ru.zenvotia.blockcall.Log".equals(action)) {
            pager.setCurrentItem(pageCount - 1);
        } else if ("ru.zenvotia.blockcall.insms".equals(action) && pageCount == 3) {
            pager.setCurrentItem(1);
        } else if ("ANDROID.INTENT.ACTION.MAIN_NODIALOG".equals(action)) {
            reload();
        } else if ("ANDROID.INTENT.ACTION.NEW_SMS".equals(action)) {
            ArrayList<String> numbers = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            if (intent.getStringExtra("numi") != null) {
                numbers.add(intent.getStringExtra("numi"));
                names.add(intent.getStringExtra("nami") != null ? intent.getStringExtra("nami") : intent.getStringExtra("numi"));
            }
            Intent sms = new Intent(this, NewSmsActivity.class);
            sms.putExtra("numi", numbers);
            sms.putExtra("nami", names);
            sms.putExtra("texti", intent.getStringExtra("texti"));
            mainPrefs.edit().putBoolean("onpauserestartservice", false).putBoolean("exit", false).apply();
            startActivity(sms);
        }
    }

    /**
     * Builds the pager again on the page shown, so that each page loads its list anew (and the set
     * of pages follows "tab", "blocksmskitkat" and "smstab").
     */
    private void reload() {
        showPages(pager.getCurrentItem());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        openLocker();
    }

    /**
     * The pages clear "onpauserestartservice" before they open a composer; any other pause restarts
     * SCPService so that its notification shows the switches as they are now.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mainPrefs.getBoolean("onpauserestartservice", true)) {
            Intent service = new Intent(this, SCPService.class);
            stopService(service);
            startService(service);
        }
        mainPrefs.edit().putBoolean("onpauserestartservice", true).apply();
    }

    /**
     * The pages clear "exit" before they leave for the dialer or a composer; any other stop is an
     * exit, after which the lock asks for the password again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mainPrefs.getBoolean("exit", true)) {
            mainPrefs.edit().putBoolean("sw_passprotect_passed", false).apply();
        }
        mainPrefs.edit().putBoolean("exit", true).apply();
    }

    @Override
    public void onResult(String test) {
        reload();
    }

    @Override
    public void refresh() {
        reload();
    }

    @Override
    public void onCallBlockUpdated() {
        reload();
    }

    @Override
    public void onSmsBlockUpdated() {
        reload();
    }

    @Override
    public void onAbsentBlocked() {
        reload();
    }

    @Override
    public void onCancel() {
        reload();
    }

    @Override
    public void onScheduleDisabled() {
        reload();
    }

    @Override
    public void onEditFinished() {
        reload();
    }

    @Override
    public void onWhitelistConfirmed() {
        reload();
    }
}
