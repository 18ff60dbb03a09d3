/*
 * Shows WhitelistEntry rows with the number as title, the name as subtitle, a selection checkbox
 * and three buttons. The button icons follow each entry's block type, its schedule flag and the
 * global blocking preferences. The adapter keeps a live list shared with ArrayAdapter plus a
 * construction-time copy that filter rebuilds from, and tracks selection by position. Each button
 * click animates, then shows an AppActions notice or a dialog fragment. Dialogs are configured
 * through static setters after saving the blacklist scroll position.
 */
package ru.zenvotia.safecallpro.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenvotia.safecallpro.MainActivity;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.blacklist.BlacklistFragment;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.data.AppActions;
import ru.zenvotia.safecallpro.dialog.CallBlockDialog;
import ru.zenvotia.safecallpro.dialog.ScheduleDialog;
import ru.zenvotia.safecallpro.dialog.ScheduleOnFragment;
import ru.zenvotia.safecallpro.dialog.SmsBlockDialog;
import ru.zenvotia.safecallpro.model.WhitelistEntry;

public class BlockListAdapter extends ArrayAdapter {
	
	Activity activity;
	
    MultiprocessPreferences.MultiprocessSharedPreferences prefs;
	/**
	 * Compared case-insensitively with each entry's getBlockType(). noneCode counts for both the
	 * call and the SMS icon; callCode lights only the call icon, smsCode only the SMS icon, and
	 * bothCode switches scheduling off.
	 */
	String noneCode = "00";
	String callCode = "01";
	String smsCode = "02";
	String bothCode = "03";
	private boolean selectionEnabled = false;
	/**
	 * Keys are positions in contacts, not entry ids, so after filter or removeContact a checked
	 * key can point to a different entry.
	 */
	private SparseBooleanArray checkedItems;
	private ArrayList<WhitelistEntry> allContacts;
	List<WhitelistEntry> contacts;
	LayoutInflater inflater;
	int sdkInt;

	public BlockListAdapter(Activity activity, int viewResourceId, List<WhitelistEntry> contacts) {
		super(activity, viewResourceId, contacts);
		this.activity = activity;
		checkedItems = new SparseBooleanArray();
		// The same list object is handed to super, so clearing or adding to it changes the count
		// ArrayAdapter reports.
		this.contacts = contacts;
		this.inflater = LayoutInflater.from(activity);
		// This is a snapshot taken at construction, and filter rebuilds contacts from it. Entries
		// added to the list later are lost on the next filter, and removeContact also removes
		// from this copy, so a removed entry stays gone after filtering.
		allContacts = new ArrayList<WhitelistEntry>();
		allContacts.addAll(contacts);
		prefs = MultiprocessPreferences.getDefaultSharedPreferences(this.activity);
		sdkInt = Build.VERSION.SDK_INT;
	}
	
	public WhitelistEntry getContact(int position) {
		return contacts.get(position);
	}

	/**
	 * Swaps in a new array instead of clearing, so a reference taken earlier from getCheckedItems
	 * keeps the old selection.
	 */
	public void clearSelection() {
		checkedItems = new SparseBooleanArray();
		this.notifyDataSetChanged();
	}

	public void setChecked(int position, boolean checked) {
		if (checked) {
			// Only checked positions are stored; SparseBooleanArray.get returns false for a
			// missing key, so deleting means unchecked.
			checkedItems.put(position, checked);
		} else {
			checkedItems.delete(position);
		}
		this.notifyDataSetChanged();
	}

    /**
     * Matches a case-insensitive substring of the name or the number, both lowered with the
     * default locale. For example, "123" keeps an entry numbered "5551234". Empty text restores
     * the whole copy, and selection is not touched.
     */
    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        contacts.clear();
        if (text.length() == 0) {
        	contacts.addAll(allContacts);
        } else {
        	for (WhitelistEntry wp : allContacts) {
        		if (wp.getName().toString().toLowerCase(Locale.getDefault()).contains(text) || wp.getNumber().toString().toLowerCase(Locale.getDefault()).contains(text)) {
        			contacts.add(wp);
        		}
        	}
        }
        notifyDataSetChanged();
    }
	
	public void removeContact(WhitelistEntry wl) {
		// Removes by equals from both lists, so the entry does not come back on the next filter.
		contacts.remove(wl);
		allContacts.remove(wl);
		this.notifyDataSetChanged();
	}
	
	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}
	
	public void toggleChecked(int position) {
		// A missing key reads as false, so the first toggle of any position checks it.
		setChecked(position, !checkedItems.get(position));
	}

	@Override
	public Object getItem(int position) {
		// Reads from the filtered contacts list, so positions always refer to what is currently
		// shown.
		return getContact(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final RowViewHolder viewHolder;
		// Holder pattern: views are looked up once per inflated row and reused through the tag
		// when the list recycles the row.
		if (convertView == null) {
			viewHolder = new RowViewHolder();
			convertView = this.inflater.inflate(R.layout.blacklist_row, null);
			viewHolder.title = (TextView)convertView.findViewById(R.id.text1);
			viewHolder.subtitle = (TextView)convertView.findViewById(R.id.text2);
			viewHolder.callButton = (Button)convertView.findViewById(R.id.button4);
			viewHolder.smsButton = (Button)convertView.findViewById(R.id.buttonTill);
			viewHolder.scheduleButton = (Button)convertView.findViewById(R.id.button3);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			viewHolder.autoSendLabel = (TextView)convertView.findViewById(R.id.autoSend);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (RowViewHolder)convertView.getTag();
		}
		
		// The first row gets its own background drawable. Below API 16 setBackgroundDrawable is
		// used because setBackground does not exist there; the same split repeats for every icon
		// below.
		if (position == 0) {
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.activated_background_firstitem_holo_light));
			} else {
				convertView.setBackground(activity.getResources().getDrawable(R.drawable.activated_background_firstitem_holo_light));
			}
		} else {
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				convertView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.activated_background_holo_light));
			} else {
				convertView.setBackground(activity.getResources().getDrawable(R.drawable.activated_background_holo_light));
			}
		}
		
		// getDimension returns pixels, which is why the sizes below are set with unit 0, the
		// raw-pixel unit.
		final float bigTitle = activity.getResources().getDimension(R.dimen.big);
		final float mediumTitle = activity.getResources().getDimension(R.dimen.medium);
		
		// Shrink the text once it is laid out and wraps onto more than one line
		viewHolder.title.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so getLineCount is valid. The last branch restores full sizes
                // because a recycled row may still carry shrunk ones. For example, a 30px title
                // becomes 30/1.3 ≈ 23.1px when it wraps.
                if (viewHolder.title.getLineCount() > 1) {
                	viewHolder.title.setTextSize(0, (float) (bigTitle/1.3));
                	viewHolder.subtitle.setTextSize(0, (float) (mediumTitle/1.3));
                } else if (viewHolder.subtitle.getLineCount() > 1) {
                	viewHolder.subtitle.setTextSize(0, (float) (mediumTitle/1.3));
                } else {
                	viewHolder.title.setTextSize(0, bigTitle);
                	viewHolder.subtitle.setTextSize(0, mediumTitle);
                }
            }
        });
		
		final String titleString = contacts.get(position).getNumber().toString().trim();
		final String subtitleString = contacts.get(position).getName().toString().trim();
		final String sStartsWithString = activity.getResources().getString(R.string.num_starts_with);
		SpannableStringBuilder str = new SpannableStringBuilder(titleString);
		// The string resource is compiled as a case-insensitive regular expression on every bind.
		// Each match within the number is drawn gray, at 0.7 size, in a thin typeface and italic;
		// regex metacharacters in the resource are not escaped.
		Pattern p = Pattern.compile(sStartsWithString, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(titleString);
		while (m.find()) {
			str.setSpan(new ForegroundColorSpan(Color.rgb(128, 128, 128)),
					m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			str.setSpan(new RelativeSizeSpan(0.7f), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new TypefaceSpan("Roboto-Thin"), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new StyleSpan(Typeface.NORMAL), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new StyleSpan(Typeface.ITALIC), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		viewHolder.title.setText(str);
		
		// Both branches treat the subtitle alike and hide it when the name equals the number
		// ignoring case; only the checkbox state and visibility differ.
		if (getCheckedItems().get(position)) {
			if (titleString.equalsIgnoreCase(subtitleString)) {
				viewHolder.subtitle.setVisibility(View.GONE);
			} else {
				viewHolder.subtitle.setText(subtitleString);
				viewHolder.subtitle.setVisibility(View.VISIBLE);
			}
			viewHolder.checkBox.setChecked(true);
			viewHolder.checkBox.setVisibility(CheckBox.VISIBLE);
		} else {
			if (titleString.equalsIgnoreCase(subtitleString)) {
				viewHolder.subtitle.setVisibility(View.GONE);
			} else {
				viewHolder.subtitle.setText(subtitleString);
				viewHolder.subtitle.setVisibility(View.VISIBLE);
			}
			viewHolder.checkBox.setChecked(false);
			viewHolder.checkBox.setVisibility(CheckBox.GONE);
		}
		
		// The auto-send flag is a string, and only "true" in any letter case shows the label.
		if (getContact(position).getAutoSend().equalsIgnoreCase("true")) {
			viewHolder.autoSendLabel.setVisibility(View.VISIBLE);
		} else {
			viewHolder.autoSendLabel.setVisibility(View.GONE);
		}
		
		final String blockType =  getContact(position).getBlockType();
		final String scheduleEnabled =  getContact(position).getScheduleEnabled();
		
		// blockforcalls defaults to true. While it is on, callCode or noneCode picks ic_bcc and
		// any other type picks ic_bcu; while it is off, the icon is always ic_bcu.
		if (prefs.getBoolean("blockforcalls", true)) {
			if (blockType.equalsIgnoreCase(callCode) || blockType.equalsIgnoreCase(noneCode)) {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.callButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bcc));
				} else {
					viewHolder.callButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bcc));
				}
			} else {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.callButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bcu));
				} else {
					viewHolder.callButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bcu));
				}
			}
		} else {
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.callButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bcu));
			} else {
				viewHolder.callButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bcu));
			}
		}
		
		// Same rule for SMS: blockforsms on with smsCode or noneCode gives ic_bss, anything else
		// ic_bsu.
		if (prefs.getBoolean("blockforsms", true)) {
			if (blockType.equalsIgnoreCase(smsCode) || blockType.equalsIgnoreCase(noneCode)) {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.smsButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bss));
				} else {
					viewHolder.smsButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bss));
				}
			} else {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.smsButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bsu));
				} else {
					viewHolder.smsButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bsu));
				}
			}
		} else {
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.smsButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_bsu));
			} else {
				viewHolder.smsButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_bsu));
			}
		}
		
		// Icon priority: both global switches off gives ic_schoff, then commonsch with a type
		// other than bothCode gives ic_sch3, and only then is the entry's own schedule flag
		// consulted.
		if (!prefs.getBoolean("blockforcalls", true) && !prefs.getBoolean("blockforsms", true)) {
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.scheduleButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_schoff));
			} else {
				viewHolder.scheduleButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_schoff));
			}
		} else if (prefs.getBoolean("commonsch", false) && !blockType.equalsIgnoreCase(bothCode)){
			if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
				viewHolder.scheduleButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_sch3));
			} else {
				viewHolder.scheduleButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_sch3));
			}
		} else {
		
			if (scheduleEnabled.equalsIgnoreCase("false") || blockType.equalsIgnoreCase(bothCode)) {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.scheduleButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_schoff));
				} else {
					viewHolder.scheduleButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_schoff));
				}
			} 
			// This if/else decides the final icon. ic_schon needs scheduleEnabled equal to "true"
			// and a type other than bothCode; "false" or any other string ends with ic_schoff.
			if (scheduleEnabled.equalsIgnoreCase("true") && !blockType.equalsIgnoreCase(bothCode)) {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.scheduleButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_schon));
				} else {
					viewHolder.scheduleButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_schon));
				}
			} else {
				if (sdkInt < Build.VERSION_CODES.JELLY_BEAN) {
					viewHolder.scheduleButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ic_schoff));
				} else {
					viewHolder.scheduleButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_schoff));
				}
			}
		}
		
		// Loaded on every bind and shared by this row's three listeners; each click wraps them in
		// a fresh AnimationSet.
		final Animation fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_alpha);
		final Animation rotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_rotate);
		
		// Listeners are reattached on every bind and capture this bind's position and blockType,
		// so a recycled row acts on the entry it now shows.
		viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	AnimationSet set = new AnimationSet(false);
		    	set.addAnimation(fadeAnimation);
		    	set.addAnimation(rotateAnimation);
		    	v.startAnimation(set);
				// The preference is read again at click time, so a change made after binding takes
				// effect without a redraw.
				if (!prefs.getBoolean("blockforcalls", true)) {
					AppActions.showCallBlockingDisabled(activity);
				} else {
					showCallBlockDialog();
				}
			}
			
		    private void showCallBlockDialog() {
		    	// The scroll position is saved before the dialog opens. The activity must be a
		    	// MainActivity or the cast throws. The dialog's values go in through static
		    	// setters, which are shared by every instance, so they must be set before show.
		    	BlacklistFragment.saveScrollPosition();
		    	FragmentManager fragmentManager = ((MainActivity) activity).getSupportFragmentManager();
		    	CallBlockDialog callBlockDialog = CallBlockDialog.newInstance();
		    	CallBlockDialog.setNumberId(getContact(position).getId());
		    	CallBlockDialog.setDisplayName(getContact(position).getName());
		    	CallBlockDialog.setBlockType(blockType);
		    	callBlockDialog.setCancelable(false);
		    	callBlockDialog.show(fragmentManager,"DFragmentBC");
		    }
			
		});

		viewHolder.smsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	AnimationSet set = new AnimationSet(false);
		    	set.addAnimation(fadeAnimation);
		    	set.addAnimation(rotateAnimation);
		    	v.startAnimation(set);
				// On API 19 and newer, blocksmskitkat (default false) is checked before
				// blockforsms; older versions check only blockforsms.
				if (sdkInt >= Build.VERSION_CODES.KITKAT) {
					if (!prefs.getBoolean("blocksmskitkat", false)) {
						AppActions.showSmsKitkatDisabled((Context) activity);
					} else if (!prefs.getBoolean("blockforsms", true)) {
						AppActions.showSmsBlockingDisabled(activity);
					} else {
						showSmsBlockDialog();
					}
				} else if (!prefs.getBoolean("blockforsms", true)) {
					AppActions.showSmsBlockingDisabled(activity);
				} else {
					showSmsBlockDialog();
				}
			
			}
			
		    private void showSmsBlockDialog() {
		    	BlacklistFragment.saveScrollPosition();
		    	FragmentManager fragmentManager = ((MainActivity) activity).getSupportFragmentManager();
		    	SmsBlockDialog smsBlockDialog = SmsBlockDialog.newInstance();
		    	SmsBlockDialog.setNumberId(getContact(position).getId());
		    	SmsBlockDialog.setDisplayName(getContact(position).getName());
		    	SmsBlockDialog.setBlockType(blockType);
		    	smsBlockDialog.setCancelable(false);
		    	smsBlockDialog.show(fragmentManager,"DFragmentBS");
		    }
			
		});
		
		viewHolder.scheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	AnimationSet set = new AnimationSet(false);
		    	set.addAnimation(fadeAnimation);
		    	set.addAnimation(rotateAnimation);
		    	v.startAnimation(set);
				// Order matters: both switches off gives a notice, bothCode gives the inactive
				// dialog, then commonsch opens the shared "perssch" schedule. Otherwise,
				// scheduleEnabled "false" opens ScheduleDialog and any other value opens
				// ScheduleOnFragment.
				if (!prefs.getBoolean("blockforcalls", true) && !prefs.getBoolean("blockforsms", true)) {
					AppActions.showBlockingDisabled(activity);
				} else if (blockType.equalsIgnoreCase(bothCode)) {
					showInactiveDialog();
				} else if (prefs.getBoolean("commonsch", false)) {
					AppActions.openSchedule(activity, "perssch", getContact(position).getNumber(), getContact(position).getId(), getContact(position).getScheduleEnabled(), getContact(position).getFromTime(), getContact(position).getTillTime());
				} else if (scheduleEnabled.equalsIgnoreCase("false")) {
					showScheduleDialog();
				} else {
					showScheduleOnDialog();
			    }

					
			}
			
		    private void showInactiveDialog() {
		    	// A plain alert on the Theme_Black wrapper with a white text view padded by 10 raw
		    	// pixels; OK only dismisses it.
		    	AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Black));
				ad.setCancelable(false);
				TextView tv = new TextView(activity);
				tv.setText(activity.getResources().getString(R.string.block_contact_is_not_active));
				tv.setTextSize(0, activity.getResources().getDimension(R.dimen.very_big));
				tv.setPadding(10, 10, 10, 10);
				tv.setBackgroundColor(Color.WHITE);
				ad.setView(tv);
				ad.setTitle(activity.getResources().getString(R.string.attention));
				ad.setPositiveButton(android.R.string.ok, null);
				ad.create().show();
		    }
		    private void showScheduleDialog() {
		    	BlacklistFragment.saveScrollPosition();
		    	FragmentManager fragmentManager = ((MainActivity) activity).getSupportFragmentManager();
		    	// The id is set before newInstance and the rest after it; the entry's
		    	// scheduleEnabled string is passed as the day label.
		    	ScheduleDialog.setScheduleId(getContact(position).getId());
		    	ScheduleDialog scheduleDialog = ScheduleDialog.newInstance();
		    	ScheduleDialog.setContactKey(getContact(position).getNumber());
		    	ScheduleDialog.setDayLabel(scheduleEnabled);
		    	ScheduleDialog.setFromTime(getContact(position).getFromTime());
		    	ScheduleDialog.setTillTime(getContact(position).getTillTime());
		    	scheduleDialog.setCancelable(false);
		    	scheduleDialog.show(fragmentManager,"DFragmentSCH");
		    }
		    
		    private void showScheduleOnDialog() {
		    	BlacklistFragment.saveScrollPosition();
		    	FragmentManager fragmentManager = ((MainActivity) activity).getSupportFragmentManager();
		    	ScheduleOnFragment scheduleOnFragment = ScheduleOnFragment.newInstance();
		    	ScheduleOnFragment.setNumber(getContact(position).getNumber());
		    	ScheduleOnFragment.setScheduleId(getContact(position).getId());
		    	ScheduleOnFragment.setScheduleType(scheduleEnabled);
		    	ScheduleOnFragment.setStartTime(getContact(position).getFromTime());
		    	ScheduleOnFragment.setEndTime(getContact(position).getTillTime());
		    	scheduleOnFragment.setCancelable(false);
		    	scheduleOnFragment.show(fragmentManager,"DFragmentSwOnSch");
		    }
			
		});

		return convertView;
	}
	
    @Override
    public void remove(Object object) {
    	// Routes ArrayAdapter.remove through removeContact so the filter copy loses the entry too;
    	// the argument must be a WhitelistEntry or the cast throws.
    	removeContact((WhitelistEntry) object);
    }

	/**
	 * Stored in each row's tag to hold that row's looked-up child views.
	 */
	private class RowViewHolder {
		TextView title;
		TextView subtitle;
		Button callButton;
		Button smsButton;
		Button scheduleButton;
		CheckBox checkBox;
		TextView autoSendLabel;
	}
}
