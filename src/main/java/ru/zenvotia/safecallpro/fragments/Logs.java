/*
 * Shows the logged call, SMS and MMS journal in a list, reading rows from the content provider at
 * logUri. In onResume a CursorLoader is started, and in onPause it is destroyed, so each resume
 * triggers a new load. When that load finishes, the scroll position is saved, every shared static
 * list is cleared and a background task is started to fill them again. The search field, clear
 * button, overlay and empty-text views are built in code in onActivityCreated, which relies on the
 * views and preferences set up in onCreateView. A separate export path reads the provider in date
 * order, writes each entry to a text file on external storage with appendLog, and offers the file
 * through an e-mail chooser.
 */
package ru.zenvotia.safecallpro.fragments;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.safecallpro.ClearableEditText;
import ru.zenvotia.safecallpro.Constants;
import ru.zenvotia.safecallpro.FileLog;
import ru.zenvotia.safecallpro.ListAdaptLog;
import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$Editor;
import ru.zenvotia.safecallpro.contentprovider.MultiprocessPreferences$MultiprocessSharedPreferences;

/**
 * Uses the raw LoaderCallbacks type, so the callbacks receive Object and Loader, and
 * onLoadFinished casts them itself.
 */
public class Logs extends ListFragment implements
		LoaderManager.LoaderCallbacks
{
	/**
	 * Static, so every instance and every helper listener shares one adapter; it is replaced in
	 * each onCreateView.
	 */
	static ListAdaptLog logAdapter;

	/**
	 * The list the adapter actually displays: it is passed to ListAdaptLog in onCreateView, and
	 * onListItemClick reads clicked rows from it.
	 */
	static List worldNumberList;

	/**
	 * This list, numberList, idList and the other lists below are read by onListItemClick at the
	 * same index, so they must stay aligned entry for entry.
	 */
	static ArrayList messageTextList = new ArrayList();

	static ArrayList numberList = new ArrayList();

	static ArrayList typeList = new ArrayList();

	static ArrayList dateTimeList = new ArrayList();

	static ArrayList idList = new ArrayList();

	static ArrayList rawNumberList = new ArrayList();

	/**
	 * Full set of displayed entries; when the shown list differs from it, onListItemClick maps a
	 * clicked row back to an index here.
	 */
	static ArrayList unfilteredList = new ArrayList();

	static Cursor currentCursor = null;

	static ArrayList rawTypeList = new ArrayList();

	static ArrayList rawTextList = new ArrayList();

	String selectedNumber, selectedText;

	int selectedId;

	/**
	 * Shared by the export query and the CursorLoader, so both read the same provider table.
	 */
	static Uri logUri = Uri
			.parse("content://ru.zenvotia.safecallpro.contentprovider.ProviderLog/logs");

	static Cursor cursor;

	ArrayAdapter spinnerAdapter;
	
	@Override
	public void onLoadFinished(android.content.Loader arg0, Object arg1)
	{
		// The cursor's rows are not used; handleCursor only treats the load as a signal to reload.
		this.handleCursor((Loader)arg0, (Cursor)arg1);
	}

	@Override
	public void onLoaderReset(android.content.Loader arg0)
	{
	}

	static ListView listView;

	/**
	 * One id for init in onResume, lookup and destroy in onPause.
	 */
	private static int loaderId = 1;

	/**
	 * Adapter position of the first visible row, recorded by saveScrollPosition.
	 */
	static int savedFirstPosition;

	/**
	 * Pixel offset of the first visible child from the list's top padding.
	 */
	static int savedTopOffset;

	/**
	 * Set by saveScrollPosition and cleared by restoreScrollPosition, so a saved position is
	 * restored at most once.
	 */
	static boolean needReturnPosition = false;

	RelativeLayout contentLayout;

	ActionMode actionMode;

	String spinnerLabel;

	ArrayList spinnerItems;

	SharedPreferences mainPrefs;

	MultiprocessPreferences$MultiprocessSharedPreferences multiprocessPrefs;

	MultiprocessPreferences$Editor prefsEditor;

	Spinner filterSpinner;

	ProgressBar progressBar;

	ImageButton toolbarButton, clearButton;

	ClearableEditText searchEditText;

	RelativeLayout emptyLayout;

	TextView emptyMessageView, retryTextView;

	View overlayView;

	Handler handler;

	int sdkInt = android.os.Build.VERSION.SDK_INT;

	/**
	 * Set true by hideEmptyState and false by showEmptyState; setupSpinner uses it to choose the
	 * label of the third item.
	 */
	boolean journalEnabled = true;

	/**
	 * Reset at the start of each export and set by appendLog on any IOException; checked once
	 * after all entries have been written.
	 */
	boolean appendFailed;

	TextWatcher searchTextWatcher = new LogSearchWatcher(this);

	AbsListView.MultiChoiceModeListener multiChoiceListener = new LogMultiChoiceListener(
			this);

	// Writes all journal entries to a text file and offers to send it by e-mail.
	private void exportLogs(final Context context)
	{
		// Any failure not caught inside, such as a bad timestamp, ends the export and is only
		// logged.
		try
		{
			final ArrayList idArray = new ArrayList();
			final ArrayList numberArray = new ArrayList();
			final ArrayList typeArray = new ArrayList();
			final ArrayList textArray = new ArrayList();
			final ArrayList timeArray = new ArrayList();
			// The file is deleted before writing because appendLog always appends; without this, a
			// second export would repeat the earlier entries.
			final File logFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/blacklist_log.txt");

			if (logFile.exists())
			{
				logFile.delete();
			}
			appendFailed = false;

			Cursor cursor = null;
			try
			{
				// A null projection returns all columns, and sorting by date_time ascending writes
				// the file oldest first.
				cursor = context.getContentResolver().query(logUri, null, null,
						null, "date_time asc");
				if (cursor != null)
				{
					cursor.moveToFirst();
					// Walks every row until isAfterLast; an empty cursor fails moveToFirst, which
					// leaves all arrays empty.
					if (cursor.moveToFirst())
						while (!cursor.isAfterLast())
						{
							idArray.add(cursor.getString((cursor
									.getColumnIndex("_id"))));
							numberArray.add(cursor.getString((cursor
									.getColumnIndex("number"))));
							typeArray.add(cursor.getString((cursor
									.getColumnIndex("type"))));
							textArray.add(cursor.getString((cursor
									.getColumnIndex("text"))));
							timeArray.add(cursor.getString((cursor
									.getColumnIndex("date_time"))));
							cursor.moveToNext();
						}
				}
			}
			catch (Exception e)
			{
				// Query failures go to the file log only when the "debugtofile" preference is
				// true; mainPrefs is set in onCreateView.
				if (mainPrefs.getBoolean("debugtofile", false))
				{
					FileLog.logError("Logs", e.getMessage(), e);
				}
			}
			finally
			{
				try
				{
					if (cursor != null && !cursor.isClosed())
					{
						cursor.close();
					}
				}
				catch (Exception e)
				{
				}
			}

			// Rows with an empty number are skipped entirely.
			for (int i = 0; i < idArray.size(); i++)
			{
				if (!TextUtils.isEmpty((String) numberArray.get(i)))
				{
					final String number = (String) numberArray.get(i);
					String logType = "";

					// Type codes map to labels: "00", "001" and "002" give call, "11", "111" and
					// "112" give sms, "22", "221" and "222" give mms; any other code leaves the
					// label empty.
					if (((String) typeArray.get(i)).equalsIgnoreCase("00")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("001")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("002"))
					{
						logType = "call";
					}
					if (((String) typeArray.get(i)).equalsIgnoreCase("11")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("111")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("112"))
					{
						logType = "sms";
					}
					if (((String) typeArray.get(i)).equalsIgnoreCase("22")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("221")
							|| ((String) typeArray.get(i))
									.equalsIgnoreCase("222"))
					{
						logType = "mms";
					}

					String logText = "";

					// A stored literal "null" is written as empty text.
					if (!((String) textArray.get(i)).equalsIgnoreCase("null"))
					{
						logText = (String) textArray.get(i);
					}

					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd.MM.yyyy HH:mm", Locale.getDefault());
					// date_time holds epoch milliseconds as a string; it is formatted as
					// day.month.year hours:minutes in the default locale.
					long time = Long.parseLong((String) timeArray.get(i));
					String logDate = sdf.format(time);

					// Each record is date, type and number separated by two spaces, then the text
					// on its own line, then a separator line; appendLog adds one more newline.
					final String textMessage = logDate + "  " + logType + "  "
							+ number + "\n" + logText
							+ "\n=========================================\n";
					appendLog(textMessage);
				}
			}
			// A partial file is deleted, so no e-mail is offered after a failed write.
			if (appendFailed)
			{
				logFile.delete();
				Logger.logError("LLK_ export aborted, log file could not be written");
			}
			else if (logFile.exists())
			{
				Logger.logDebug("LLK_ logFile.getAbsolutePath()="
						+ logFile.getAbsolutePath());
				
				// The chooser is built from getActivity(), not from the context passed in.
				sendLogByEmail(getActivity(), logFile.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			Logger.logError(e.getMessage());
		}
	}

	private void reloadLogs(final FragmentActivity activity)
	{
		// Everything is cleared before the task starts, so the task builds on empty lists.
		messageTextList.clear();
		numberList.clear();
		rawTextList.clear();
		rawTypeList.clear();
		typeList.clear();
		dateTimeList.clear();
		idList.clear();
		rawNumberList.clear();
		logAdapter.clear();
		worldNumberList.clear();
		unfilteredList.clear();

		// From Honeycomb on, AsyncTask.execute runs tasks one after another on a serial executor;
		// the thread pool lets this task run alongside others.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			new SmsClickListener(this, activity).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new SmsClickListener(this, activity).execute();
		}
	}

	/**
	 * Chooses the empty or non-empty state by the list view's row count; the changes are posted,
	 * so they run later on the views' message queue.
	 */
	final void updateEmptyState()
	{
		if (Logs.listView.getCount() == 0)
		{
			emptyMessageView.post(new EmptyTextRunnable(this));
			overlayView.post(new EmptyViewRunnable(this));
		}
		else
		{
			emptyMessageView.post(new TextVisibleRunnable(this));
			overlayView.post(new OverlayVisibleRunnable(this));
		}
	}

	/**
	 * Errors are swallowed, so a call before emptyLayout is set has no effect beyond setting the
	 * flag.
	 */
	final void hideEmptyState()
	{
		try
		{
			journalEnabled = true;
			emptyLayout.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Marks the journal as disabled before showing the empty layout and wiring the retry text.
	 */
	final void showEmptyState()
	{
		journalEnabled = false;
		emptyLayout.setVisibility(View.VISIBLE);
		retryTextView.setOnClickListener(new RetryClickListener(this));
	}

	private void showLogOptions()
	{
		// Order of the options: add to blacklist, add to whitelist, delete note.
		final CharSequence[] selectionList = new CharSequence[] {
				getActivity().getResources().getString(
						R.string.log_dialog_options_addto_bl),
				getActivity().getResources().getString(
						R.string.log_dialog_options_addto_wl),
				getActivity().getResources().getString(
						R.string.log_dialog_options_delete_note) };

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						android.R.style.Theme_Black));
		
		// Not cancelable, so Back does not close it; the cancel button or picking an item does.
		builder.setCancelable(false);
		builder.setTitle(selectedNumber);
		builder.setPositiveButton(android.R.string.cancel,
				new DialogCancelListener(this));
		builder.setItems(selectionList, new DialogItemListener(this));

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Example: first visible position 5, child top 20 and top padding 8 save position 5 with
	 * offset 12. The flag is set even when there is no list view.
	 */
	private static void saveScrollPosition()
	{
		try
		{
			if (Logs.listView != null)
			{
				Logs.savedFirstPosition = Logs.listView
						.getFirstVisiblePosition();
				View v = Logs.listView.getChildAt(0);
				Logs.savedTopOffset = (v == null) ? 0
						: v.getTop() - Logs.listView.getPaddingTop();
			}
			Logs.needReturnPosition = true;
		}
		catch (Exception e)
		{
			Logger.logError("BAR_ " + e.getMessage());
		}
	}

	/**
	 * The flag is cleared before posting, so repeated calls after one save restore only once.
	 */
	final void restoreScrollPosition()
	{
		Logger.logDebug("BAR_ needReturnPosition=" + needReturnPosition);
		if (Logs.needReturnPosition)
		{
			try
			{
				Logs.needReturnPosition = false;
				Logger.logDebug("BAR_ index=" + savedFirstPosition + " top="
						+ savedTopOffset);
				if (Logs.listView != null)
				{
					Logs.listView.post(new ReturnPositionRunnable(this));
				}
			}
			catch (Exception e)
			{
				Logger.logError("BAR_ " + e.getMessage());
			}
		}
	}

	/**
	 * Does nothing once the fragment has no view, so a load that finishes after the view is torn
	 * down does not touch the lists.
	 */
	public void handleCursor(Loader loader, final Cursor pCursor)
	{
		if (getView() != null)
		{
			saveScrollPosition();
			reloadLogs(getActivity());
		}
	}
	
	   public void sendLogByEmail(final Context context, final String path) {
	        Logger.logDebug("sendByEmail");
	        
	        Logger.logDebug("LLK_ filelocation=" + path);
	        
	        try {
	            final Uri U = Uri.fromFile(new File(path));

	            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	            emailIntent.setType("vnd.android.cursor.dir/email");
	            emailIntent.putExtra(Intent.EXTRA_STREAM, U);
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BlackList Log");
	            startActivity(Intent.createChooser(emailIntent, context.getResources().getString(2131165351)));
	        } catch (Exception e) {
	            Toast.makeText(context, context.getResources().getString(R.string.toast_no_email), Toast.LENGTH_LONG)
	                    .show();
	        }
	    }
	
	public void appendLog(String text){
		Logger.logDebug("LLK_ appendLog");
		// Same path that exportLogs deletes and checks, so both must change together.
		File logFile = new File(Environment.getExternalStorageDirectory() + "/blacklist_log.txt");
		  
		   // A failed create only sets the flag; the write below is still attempted.
		   if (!logFile.exists())
		   {
		      try
		      {
		         logFile.createNewFile();
		      } 
		      catch (IOException e)
		      {
		         appendFailed = true;
		         e.printStackTrace();
		      }
		   }
		   
		   Logger.logDebug("LLK_ logFile=" + logFile.getAbsolutePath());
		   
		   // Opens, appends and closes the file on every call, so each record is on disk before
		   // the next one is written.
		   try{
		         //BufferedWriter for performance, true to set append to file flag
		         BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
		         buf.append(text);
		         buf.newLine();
		         buf.close();
		   }catch (IOException e){
		         appendFailed = true;
		         e.printStackTrace();
		   }
	}

	/**
	 * Must run after onCreateView, since it finds the spinner through getView().
	 */
	public void setupSpinner()
	{
		String filter_by = getResources().getString(R.string.spinner_filter_by);
		String filter_by_callsms = getResources().getString(
				R.string.spinner_filter_by_callsms);
		String filter_by_disabled = getResources().getString(
				R.string.spinner_filter_by_disabled);
		String export_filter = getResources().getString(
				2131165351);

		spinnerItems = new ArrayList();
		final String[] spinnerArray = new String[]
		{ filter_by, filter_by_callsms, spinnerLabel, export_filter };

		spinnerItems.addAll(Arrays.asList(spinnerArray));

		// The array already holds spinnerLabel at index 2, so only the disabled branch changes the
		// item.
		if (journalEnabled)
		{
			spinnerItems.set(2, spinnerLabel);
		}
		else
		{
			spinnerItems.set(2, filter_by_disabled);
		}

		filterSpinner = (Spinner)getView().findViewById(R.id.spinner1);
		spinnerAdapter = new ArrayAdapter(getActivity(),
				android.R.layout.simple_spinner_item, spinnerItems);

		// The four-argument constructor passes -1 as the drop-down layout, so the placeholder row
		// in the open list is a blank View. The wrapper adds that row at position 0, so spinner
		// positions 1 to 4 match spinnerItems 0 to 3, and an empty item list gives a count of 0.
		final Logs$NothingSelectedSpinnerAdapter nothingSelectedSpinnerAdapter = new Logs$NothingSelectedSpinnerAdapter(
				this, spinnerAdapter, R.layout.log_filter_spinner_nothing_selected,
				getActivity());

		// Drop-down rows at position 1 and above come from the wrapped adapter, so the resource is
		// set there, not on the wrapper.
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSpinner.setAdapter(nothingSelectedSpinnerAdapter);
		filterSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this,
				filter_by_disabled));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.i("Logs", "This is logs onActivityCreated");
		
		// The journal counts as enabled if either the call or the SMS journal preference is on;
		// both default to true.
		if (multiprocessPrefs.getBoolean("calljournal", true)
				|| multiprocessPrefs.getBoolean("smsjournal", true))
		{
			hideEmptyState();
		}
		else
		{
			showEmptyState();
		}

		// The overlay fills the area below buttonsLayout.
		RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		overlayLayoutParams.addRule(RelativeLayout.BELOW, getView()
				.findViewById(R.id.buttonsLayout).getId());
		overlayLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		overlayView.setLayoutParams(overlayLayoutParams);
		overlayView.setBackgroundColor(getResources().getColor(
				R.color.log_message_background_overlay_color));
		contentLayout.addView(overlayView);

		RelativeLayout.LayoutParams emptyViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		emptyViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyMessageView.setLayoutParams(emptyViewParams);
		contentLayout.addView(emptyMessageView);

		emptyMessageView.setGravity(Gravity.CENTER);
		emptyMessageView.setText(R.string.alert_no_smscalllog);

		// Sizes are given in dp and converted to pixels: 45 dp at density 2.0 becomes 90 px.
		float density = getResources().getDisplayMetrics().density;

		clearButton = new ImageButton(getActivity());
		searchEditText = new ClearableEditText(getActivity());

		searchEditText.setSingleLine();
		searchEditText.setLines(1);
		searchEditText.setMaxLines(1);
		searchEditText.setHorizontallyScrolling(true);
		searchEditText.setEllipsize(TextUtils.TruncateAt.END);

		RelativeLayout.LayoutParams searchLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchLayoutParams.height = (int)(45 * density);
		searchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		searchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		clearButton.setLayoutParams(searchLayoutParams);
		contentLayout.addView(clearButton);
		// The id must be set before the RIGHT_OF rule below reads clearButton.getId(); otherwise
		// the search field could not be positioned against the button.
		clearButton.setId(R.id.clearButton);
		clearButton.setBackgroundColor(getResources().getColor(
				R.color.log_filter_header));
		clearButton.setImageResource(R.drawable.ic_action_cancel_dark);

		// View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (sdkInt < 16)
		{
			searchEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.auto_complete_background_selected_dark));
		}
		else
		{
			searchEditText.setBackground(getResources().getDrawable(R.drawable.auto_complete_background_selected_dark));
		}
		
		searchEditText.setHint(R.string.search_logs_hint);
		searchEditText.addTextChangedListener(searchTextWatcher);
		searchEditText.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_action_search_dark, 0, 0, 0);

		RelativeLayout.LayoutParams searchEditTextLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchEditTextLayoutParams.height = (int)(45 * density);
		searchEditTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		searchEditTextLayoutParams.addRule(RelativeLayout.RIGHT_OF,
				clearButton.getId());
		searchEditText.setLayoutParams(searchEditTextLayoutParams);
		contentLayout.addView(searchEditText);
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.log_message_fontSize));
		// Both controls start hidden.
		clearButton.setVisibility(View.GONE);
		searchEditText.setVisibility(View.GONE);
		clearButton.setOnClickListener(new ClearClickListener(this));
		setupSpinner();
		try
		{
			// Cancels six notifications whose ids come from preferences, with the given defaults
			// when a key is absent; failures are ignored.
			final NotificationManager nMgr = (NotificationManager)getActivity().getSystemService(
					Context.NOTIFICATION_SERVICE);
			nMgr.cancel(multiprocessPrefs.getInt("notice_call", 6));
			nMgr.cancel(multiprocessPrefs.getInt("notice_fakecall",
					7));
			nMgr.cancel(multiprocessPrefs.getInt("notice_sms", 11));
			nMgr.cancel(multiprocessPrefs.getInt("notice_fakesms",
					12));
			nMgr.cancel(multiprocessPrefs.getInt("notice_mms", 23));
			nMgr.cancel(multiprocessPrefs.getInt("notice_fakemms",
					24));
		}
		catch (Exception e)
		{
		}
		// Keeps the soft keyboard hidden when the screen opens, even with the search field
		// present.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public Loader onCreateLoader(int id, Bundle bundle)
	{
		// No projection, selection or sort order is given, since the result only triggers
		// handleCursor.
		return new CursorLoader(getActivity(), logUri, null, null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflates through a themed wrapper so the layout picks up that theme's attributes.
		LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(
				getActivity(), 2131230882));

		View v = customInflater.inflate(R.layout.fragment_logs, container, false);
		v.setBackgroundColor(getResources().getColor(
				R.color.log_fragment_background));
		// onActivityCreated and exportLogs read these fields, so they must be set here first.
		mainPrefs = getActivity().getSharedPreferences("MainPref",
				Context.MODE_PRIVATE);
		multiprocessPrefs = MultiprocessPreferences.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		prefsEditor = multiprocessPrefs.edit();
		listView = (ListView)v.findViewById(android.R.id.list);
		// A new list and adapter are made for each view; the static fields point to the newest
		// ones.
		worldNumberList = new ArrayList();
		logAdapter = new ListAdaptLog(getActivity(),
				R.layout.fragment_call_sms_list_item, worldNumberList);
		listView.setAdapter(logAdapter);
		listView.setFastScrollEnabled(true);
		listView.setMultiChoiceModeListener(multiChoiceListener);
		// Modal multiple choice starts an action mode on long press, handled by
		// multiChoiceListener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

		this.contentLayout = (RelativeLayout)v.findViewById(R.id.list_wrap);
		this.handler = new Handler();
		this.emptyMessageView = new TextView(getActivity());
		this.overlayView = new View(getActivity());
		this.retryTextView = new TextView(getActivity());
		this.emptyLayout = (RelativeLayout)v.findViewById(R.id.emptyLayout);

		spinnerLabel = getResources().getString(R.string.spinner_show_by);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		toolbarButton = (ImageButton)v.findViewById(R.id.toolbarButton);
		toolbarButton.setOnClickListener(new ToolbarClickListener(this));

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		Logger.logDebug("ZZX_ worldnumberlistlog size=" + worldNumberList.size());
		Logger.logDebug("ZZX_ arraylist size=" + unfilteredList.size());

		// When a filter is active, the displayed item is looked up with indexOf, so equal
		// duplicates map to the first match. For example, shown row 0 that sits at index 3 of
		// unfilteredList gives position 3.
		if (!unfilteredList.equals(worldNumberList))
		{
			position = unfilteredList.indexOf(worldNumberList.get(position));
		}

		// Ids are stored as strings and parsed here; selectedId, selectedNumber and selectedText
		// are set before the dialog is shown.
		selectedId = Integer.parseInt((String)idList.get(position));
		selectedNumber = (String)numberList.get(position);
		selectedText = (String)messageTextList.get(position);
		// Clears the search field and its focus before the options dialog opens.
		searchEditText.setText("");
		searchEditText.clearFocus();
		showLogOptions();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Destroying the loader here, and creating it again in onResume, makes every resume run a
		// fresh load and reload.
		if ((Loader)getActivity().getLoaderManager().getLoader(loaderId) != null)
		{
			getActivity().getLoaderManager().destroyLoader(loaderId);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if ((Loader)getActivity().getLoaderManager().getLoader(loaderId) == null)
		{
			getActivity().getLoaderManager().initLoader(loaderId, null, this);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only when the fragment goes from visible to hidden: it resets two flags in
		// Constants and finishes any open action mode.
		if (isVisible() && !isVisibleToUser)
		{
			Logger.logDebug("FFF Not visible fragment.");
			Constants.callBlockEnabled = false;
			Constants.debugEnabled = false;
			if (actionMode != null)
			{
				actionMode.finish();
				actionMode = null;
			}
		}
	}
}
