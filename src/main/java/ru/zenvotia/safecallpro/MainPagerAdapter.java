/*
 * Builds the pager's tab set from two preference stores. On API 19 or newer, the multiprocess
 * preferences decide whether an SMS page sits between the first page and the call log. The private
 * "MainPref" "tab" value picks a blacklist or whitelist first page. The constructor creates every
 * fragment up front in two parallel arrays, which getItem and getPageTitle index directly.
 * getCount re-reads the preferences on each call.
 */
package ru.zenvotia.safecallpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ru.zenvotia.safecallpro.blacklist.BlacklistFragment;
import ru.zenvotia.safecallpro.blacklist.CallLogFragment;
import ru.zenvotia.safecallpro.blacklist.SmsListFragment;
import ru.zenvotia.safecallpro.blacklist.WhitelistFragment;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Parallel arrays: index i of titles labels the fragment at index i of fragments, and only the
	 * constructor fills them.
	 */
	private String[] titles;
	private Fragment[] fragments;
	private Context context;
	SharedPreferences prefs;
	MultiprocessPreferences.MultiprocessSharedPreferences preferences;
	int sdkVersion = Build.VERSION.SDK_INT;
	FragmentManager fragmentManager;
	
	public MainPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
		prefs = this.context.getSharedPreferences("MainPref",  Context.MODE_PRIVATE);
		preferences = MultiprocessPreferences.getDefaultSharedPreferences(this.context);
		
		String blacklistTitle = this.context.getResources().getString(R.string.title_blacklist);
		String callsLogTitle = this.context.getResources().getString(R.string.title_log);
		String smsTitle = this.context.getResources().getString(R.string.title_sms);
		String whitelistTitle = this.context.getResources().getString(R.string.title_whitelist);
		
		fragmentManager = fm;
		
		// Three pages (first list, SMS, call log) only on API 19 or newer with blocksmskitkat or
		// smstab set; otherwise two pages.
		if (sdkVersion >= 19 && (preferences.getBoolean("blocksmskitkat", false) || preferences.getBoolean("smstab", false))) { 
			// A missing "tab" value counts as 1; a stored value other than 1 or 2 matches no case
			// and leaves both arrays unassigned.
			switch (prefs.getInt("tab", 1)) {
			case 1:
				titles = new String[] { blacklistTitle, smsTitle, callsLogTitle };
				fragments = new Fragment[titles.length];
				fragments[0] = new BlacklistFragment();
				fragments[1] = new SmsListFragment();
				fragments[2] = new CallLogFragment();
				break;
			case 2:
				titles = new String[] { whitelistTitle, smsTitle, callsLogTitle };
				fragments = new Fragment[titles.length];
				fragments[0] = new WhitelistFragment();
				fragments[1] = new SmsListFragment();
				fragments[2] = new CallLogFragment();
				break;
			}
		} else {
			switch (prefs.getInt("tab", 1)) {
			case 1:
				titles = new String[] { blacklistTitle, callsLogTitle };
				fragments = new Fragment[titles.length];
				fragments[0] = new BlacklistFragment();
				fragments[1] = new CallLogFragment();
				break;
			case 2:
				titles = new String[] { whitelistTitle, callsLogTitle };
				fragments = new Fragment[titles.length];
				fragments[0] = new WhitelistFragment();
				fragments[1] = new CallLogFragment();
				break;
			}
		}
	}

	@Override
	public int getCount() {
		// Repeats the constructor's test against the current preferences, so the two tests must
		// stay identical for the count to equal the array length.
		if (sdkVersion >= 19 && (preferences.getBoolean("blocksmskitkat", false) || preferences.getBoolean("smstab", false))) {
			return 3;
		}
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the instance made in the constructor instead of creating a new one; the pager
		// calls this when it needs to build that page.
		return fragments[position];
	}
    
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
