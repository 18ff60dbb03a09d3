/*
 * Shows a full-screen dialog that lists SMS templates kept in the "MainPref" shared preferences
 * under the keys smstempl_0, smstempl_1 and so on, and lets the user add, edit and delete them.
 * loadTemplates rebuilds items, itemsArray and the realPositions index map from storage. Each
 * change writes to preferences first, then calls loadTemplates and installs a fresh ArrayAdapter.
 * Editing and adding use small AlertDialogs holding a 70-character EditText. Deleting uses an
 * action mode opened by the trash icon, during which the list switches to multiple choice until
 * the mode ends. A delete blanks a slot instead of removing its key, so stored indices never shift
 * and realPositions maps visible rows back to them.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.safecallpro.R;

public class TemplSmsDialogFragment extends DialogFragment {

	Dialog dialog;

	TextView titleText;

	ImageButton backArrowButton;
	ImageButton backButton;

	/**
	 * Opened from the "MainPref" file in onCreateDialog. The editor is shared by the edit, add and
	 * delete paths, and each of them applies its writes before reloading.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	ListView listView;
	
	ArrayAdapter<String> adapter;
	
	Dialog editDialog;
	
	Dialog addDialog;
	

	RelativeLayout titleLayout;
	
	/**
	 * Non-empty template texts in stored order. loadTemplates rebuilds this list, and the edit
	 * dialog reads it by list position.
	 */
	ArrayList<String> items = new ArrayList<String>();
	/**
	 * Stored slot index, as a string, for the entry of items at the same position. For example,
	 * slots "a", "" and "b" give items [a, b] and realPositions ["0", "2"], so row 1 maps to key
	 * smstempl_2.
	 */
	ArrayList<String> realPositions = new ArrayList<String>();
	/**
	 * Array copy of items that each new ArrayAdapter is built from.
	 */
	String[] itemsArray = null;
	
	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	
	public static TemplSmsDialogFragment newInstance() {
		TemplSmsDialogFragment frag = new TemplSmsDialogFragment();
		return frag;
	}	
	
	/**
	 * Rebuilds items, realPositions and itemsArray from preferences. Slot 0 is always read, as ""
	 * if it is absent, and reading goes on while the next key exists, so it stops at the first
	 * missing index. An empty store yields an empty list, because the lone "" entry is dropped
	 * below.
	 */
	private void loadTemplates() {
		items.clear();
		realPositions.clear();
		int i = 0;
		do {
			Log.v("TemplSmsDialog", "smstempl_" +i+ " = "  + prefs.getString("smstempl_"+ i, ""));
			items.add(i,prefs.getString("smstempl_"+ i, ""));
			
			i++;
		} while (prefs.getString("smstempl_"+ i, null) != null);
		
		// Drop empty (deleted) templates, remembering the stored index of each kept one
		for (int i1 = items.size() - 1; i1 >= 0; i1--) {
			if (items.get(i1).trim().equalsIgnoreCase(""))
			{
				items.remove(i1);
			} else {
				realPositions.add(""+i1);
			}
		}
		// The backward loop collected indices highest first, so reversing them puts them in list
		// order to match items.
		Collections.reverse(realPositions);
		Log.v("TemplSmsDialog", "realPosList = " + realPositions);
		itemsArray = items.toArray( new String[items.size()] );
		Log.v("TemplSmsDialog", "itemsList = " + items);
	}	
	
	/**
	 * Sets the normal tap behaviour, where tapping a row opens an editor for that row. This must
	 * be reinstalled after each action mode, because onCreateActionMode clears the click listener
	 * and the trash handler then replaces it.
	 */
	private void bindItemClickListener() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				showEditDialog(position);
				// Runs after showEditDialog has shown the alert, so the alert's title and divider
				// views already exist.
				styleDialogTitle(editDialog);
			}
			
			// Edits the template shown at the given list position. The text is saved to the stored
			// slot realPositions[position], not to the key smstempl_<position>.
			private void showEditDialog(final int position) {
				editDialog = new Dialog(getActivity());
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						new ContextThemeWrapper(getActivity(), R.style.bl2holo));
				builder.setCancelable(true);
				builder.setTitle(R.string.edit_template);
				final EditText input = new EditText(getActivity());
				setMaxLength(input, 70);
				input.setText(items.get(position));
				input.setSelection(input.getText().length());
				// setBackground is only available from API 16
				if (sdkVersion < 16) {
					input.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bl2_edit_text_holo_light));
				} else {
					input.setBackground(getResources().getDrawable(
							R.drawable.bl2_edit_text_holo_light));
				}
				builder.setView(input);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface di, int i) {
								// Both the ste_ flag and the text go to this row's stored slot.
								// Saving empty or whitespace-only text keeps the key present but
								// makes loadTemplates drop it, which has the same effect as a
								// delete.
								prefsEditor.putBoolean("ste_" + realPositions.get(position), true);
								prefsEditor.putString("smstempl_" + realPositions.get(position), input.getText().toString());
								prefsEditor.apply();
								// Reloads from storage and installs a new adapter, so the list and
								// realPositions match the saved data.
								loadTemplates();
								adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}
						});
				
				editDialog = builder.create();
				editDialog.show();
			}
		
		});
	}
	
	  /**
	   * Colours the alert title text and the divider under it with my_orange by looking up the
	   * platform's alertTitle and titleDivider ids. If either id or view is missing, the resulting
	   * exception is caught and only printed, and the default look is kept.
	   */
	  public void styleDialogTitle(Dialog dialog) {
		  try{
			Resources resources = dialog.getContext().getResources();
			
			// Get the title color
			int color = resources.getColor(R.color.my_orange);
			// Get the AlertDialog title's resource ID
			int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");

	        // Get the AlertDialog title TextView object reference
	        TextView alertTitle = (TextView) dialog.getWindow().getDecorView().findViewById(alertTitleId);
	        
	        // Now, change title text color at runtime
	        alertTitle.setTextColor(color);
	        
	        // For changing title divider bottom line color
	        int titleDividerId = resources.getIdentifier("titleDivider","id", "android");

	        View titleDivider = dialog.getWindow().getDecorView().findViewById(titleDividerId);
	        titleDivider.setBackgroundColor(color);
		  } catch (Exception e){
			  e.printStackTrace();
		  }
	         
	    }	
	
	/**
	 * Sets a single LengthFilter, replacing any filters already on the field.
	 */
	public void setMaxLength(EditText editText, int length) {
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
	
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = new Dialog(getActivity(), R.style.Theme_Bl2);

		final View decorView = dialog.getWindow().getDecorView();

		if (decorView == null)
			return dialog;
		

			// Inflate and set the layout for the dialog
			// Pass null as the parent view because its going in the dialog layout
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.templsms_layout, null);
			dialog.setContentView(dialogLayout); 
			// Back does not cancel the dialog on its own. The key listener below and both back
			// buttons call cancel() directly, which works even when the dialog is not cancelable.
			dialog.setCancelable(false);
			prefs = getActivity().getSharedPreferences("MainPref", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
			
			titleLayout = (RelativeLayout) dialogLayout.findViewById(R.id.rltemplsmstitle);
			
            titleText = (TextView) dialogLayout.findViewById(R.id.titleNew);
            titleText.setText(R.string.opt_notif_tmpl_smss);
			
            backArrowButton = (ImageButton) dialogLayout.findViewById(R.id.backArrow);
            backArrowButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
            
			backButton = (ImageButton) dialogLayout.findViewById(R.id.backBtn);
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			// Must run before the adapter is built, because itemsArray is null until the first
			// load.
			loadTemplates();
			
	    	// Get a reference to the ListView and apply listener
	    	listView = (ListView) dialogLayout.findViewById(R.id.listView1);    	

	        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
	        listView.setAdapter(adapter);   
	        adapter.notifyDataSetChanged();
	        bindItemClickListener();
	        
			ImageView addPlus = (ImageView) dialogLayout.findViewById(R.id.add_plus);
			addPlus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddDialog();
			        styleDialogTitle(addDialog);
				}
				// Builds an alert for a new template. Unlike the edit dialog, it starts empty and
				// writes to a new slot.
				private void showAddDialog() {
					addDialog = new Dialog(getActivity());
					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							new ContextThemeWrapper(getActivity(), R.style.bl2holo));
					builder.setCancelable(true);
					builder.setTitle(R.string.add_template);
					final EditText input = new EditText(getActivity());
					setMaxLength(input, 70);
					// setBackground is only available from API 16
					if (sdkVersion < 16) {
						input.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.bl2_edit_text_holo_light));
					} else {
						input.setBackground(getResources().getDrawable(
								R.drawable.bl2_edit_text_holo_light));
					}
					builder.setView(input);
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int i) {
									// Append after the last stored slot so no existing template is overwritten
									int nextIndex = 0;
									// Deleted slots hold "" rather than being removed, so they
									// still count as used. With keys 0, 1 (blank) and 2 present,
									// nextIndex becomes 3. This also keeps the keys gapless, which
									// loadTemplates needs because it stops at the first missing
									// key.
									while (prefs.getString("smstempl_" + nextIndex, null) != null) {
										nextIndex++;
									}
									prefsEditor.putString("smstempl_" + nextIndex, input.getText().toString());
									prefsEditor.apply();
									Log.v("TemplSmsDialog",
											"smstempl_9 = " + prefs.getString("smstempl_9", ""));
									loadTemplates();
									adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							});
						addDialog = builder.create();
					addDialog.show();
				}				
			});	        
			
			ImageView trash = (ImageView) dialogLayout.findViewById(R.id.trash);
			trash.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// startActionMode calls onCreateActionMode right away, and that clears the
					// item click listener, so the forwarding listener must be set after this call.
					// mode is null if no action mode could be started.
					final ActionMode mode = decorView.startActionMode(actionModeListener);				

					// Rows become checkable, and the multiple_choice_list row layout set below
					// shows each row's check state.
					listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
					listView.setMultiChoiceModeListener(actionModeListener);
					// Plain multiple choice does not report check changes, so each tap updates the title here.
					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (mode != null) {
								actionModeListener.onItemCheckedStateChanged(mode, position, id, listView.isItemChecked(position));
							}
						}
					});
					
					loadTemplates();
		        	// Finally change the adapter to use the checkedItemAdapter
		            adapter = new ArrayAdapter<String>(getActivity(), R.layout.multiple_choice_list, itemsArray);
	                listView.setAdapter(adapter);
	                adapter.notifyDataSetChanged();					                 	
				}
			});			
			
			
			// Acts only on the release of a Back press that was not canceled, and cancels the
			// dialog. It returns false in every case, so the event still reaches other handling.
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						dialog.cancel();
						return false;
					}
					return false;
				}
			});
			
	        // Copies the current window attributes so that only the width and height change, which
	        // makes the dialog fill the screen.
	        LayoutParams params = new LayoutParams();
	        params.copyFrom(dialog.getWindow().getAttributes());
	        params.width = LayoutParams.MATCH_PARENT;
	        params.height = LayoutParams.MATCH_PARENT;
			dialog.show();
			dialog.getWindow().setAttributes(params);

		return dialog;	
	}
	
	/**
	 * Callback for the delete mode opened by the trash icon. It is passed to startActionMode as a
	 * plain ActionMode callback. Check changes reach onItemCheckedStateChanged through the
	 * forwarding click listener set in the trash handler.
	 */
	AbsListView.MultiChoiceModeListener actionModeListener = new AbsListView.MultiChoiceModeListener() {
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
			case R.id.menu_delete:
				
				// The keys of this array are list positions. Each checked position is mapped
				// through realPositions to its stored slot, and that slot is blanked. Blanking
				// keeps every key in place, so the mapping stays valid while the loop runs, and
				// loadTemplates then hides the blanked entries.
				SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
				for (int i = checkedItemPositions.size()-1; i >= 0; i--) { 
					if (checkedItemPositions.valueAt(i)== true) {
						Log.v("TemplSmsDialog", "REMOVE POSITION = " + checkedItemPositions.keyAt(i));

						prefsEditor.putString("smstempl_" + realPositions.get(checkedItemPositions.keyAt(i)), "");
						prefsEditor.apply();
					}
				}
				// Leaving multiple choice before reloading brings back plain rows and the edit
				// listener right away.
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				loadTemplates();
	        	adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
	        	listView.setAdapter(adapter);
	        	adapter.notifyDataSetChanged();
	        	bindItemClickListener();				
		         // finish() also calls onDestroyActionMode, which reloads and resets the list
		         // again and shows the title bar.
		         mode.finish();
		         return true;
			// Checks every row, then hides select-all and shows delete and unselect-all.
			case R.id.menu_all_entry_select:
				for (int i=0; i < adapter.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				Log.v("TemplSmsDialog", "adapter.getCount() = " + adapter.getCount());
				Log.v("TemplSmsDialog", "listView.getCheckedItemPositions() = " + listView.getCheckedItemPositions());
				mode.getMenu().findItem(R.id.menu_all_entry_select).setVisible(false);
				mode.getMenu().findItem(R.id.menu_delete).setVisible(true);
				mode.getMenu().findItem(R.id.menu_all_entry_unselect).setVisible(true);
				return true;
			// Unchecks every row, hides all three menu items and leaves the mode without changing
			// storage, using the same exit steps as delete.
			case R.id.menu_all_entry_unselect:
				for (int i=0; i < adapter.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				mode.getMenu().findItem(R.id.menu_all_entry_select).setVisible(false);
				mode.getMenu().findItem(R.id.menu_delete).setVisible(false);
				mode.getMenu().findItem(R.id.menu_all_entry_unselect).setVisible(false);	
				
				listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				loadTemplates();
	        	adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
	        	listView.setAdapter(adapter);
	        	adapter.notifyDataSetChanged();
	        	bindItemClickListener();
	         	mode.finish();
	         	return true;
			default:
				break;
			}
			return false;
		}

		// Runs when the trash icon starts the mode. It clears the edit click listener so taps no
		// longer open the editor, inflates the menu with unselect-all hidden, and hides the custom
		// title bar while the action bar is shown.
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			listView.setOnItemClickListener(null);
			MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.longmenu, menu);
            menu.findItem(R.id.menu_all_entry_unselect).setVisible(false);
            if (titleLayout != null) {
				titleLayout.setVisibility(View.GONE);
			}
            return true;
		}

		// Runs on any exit from the mode, including mode.finish() from the menu. It returns the
		// list to plain rows built from fresh storage, reinstalls the edit listener and shows the
		// title bar again.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			loadTemplates();
            adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, itemsArray);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            bindItemClickListener();
            if (titleLayout != null) {
				titleLayout.setVisibility(View.VISIBLE);
			}
		}

		// The title shows the list's total checked count, not just the row that changed. For
		// example, with three rows checked it reads "3 " followed by the selected string.
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            final int checked2 = listView.getCheckedItemCount();
			mode.setTitle(checked2 + " " + getResources().getString(R.string.selected));
            Log.v("TemplSmsDialog", "title =  " + checked2 + " " + getResources().getString(R.string.selected));
		}

		// Nothing in the menu is changed here. Item visibility is set only in onCreateActionMode
		// and onActionItemClicked.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	};	
}
