/*
 * Lists the subdirectories of a folder on external storage in an AlertDialog so the user can pick
 * a path, which goes to the registered listener. The constructor calls loadFiles, createAdapter
 * and createDialog in that order, because the adapter wraps the files array and the dialog wraps
 * the adapter. Item clicks go to a FileItemClickListener that is given this object. loadFiles,
 * createAdapter and updateTitle are not private and read currentDir and atRoot, so running them
 * again rebuilds the list and the title for a new folder.
 */
package ru.zenvotia.safecallpro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;

public class FileExploreDialog {
	Context context;
	
	ArrayList entryNames = new ArrayList();
	FileEntry[] files;
	ArrayAdapter adapter;
	/**
	 * When false, loadFiles puts a "..." entry at the head of files.
	 */
	Boolean atRoot = true;
	/**
	 * Browsing starts at the root of external storage.
	 */
	File currentDir = new File("" + Environment.getExternalStorageDirectory());
	
	FileExploreDialog$FileExploreListener listener = null;
	private String currentPath = "";
	String lastPath;
	AlertDialog alertDialog = null;

	public FileExploreDialog(Context context, FileExploreDialog$FileExploreListener listener) {
		super();
		this.context = context;

        // currentPath starts as the absolute storage path. It is made canonical only after the
        // dialog has been built and shown; if that throws, the constructor returns and the
        // absolute form is kept.
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		this.listener = listener;

		loadFiles();

		createAdapter();

		createDialog(context);

		try {
			currentPath = new File(currentPath).getCanonicalPath();
		} catch (IOException ioe) {
			return;
		}
	}
	private Dialog createDialog(Context context) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		// files stays null only when loadFiles found that currentDir does not exist. In that case
		// an empty dialog is created and returned without being shown.
		if (files == null) {
			Log.e("FileExploreDialog", "No files loaded");
			alertDialog = builder.create();
			dialog = alertDialog;
			
			return dialog;
		}

	
		builder.setCustomTitle(createTitleView(context, currentDir.getAbsolutePath()));
		// No click listener is passed here; clicks are handled by the listener set on the list
		// view below.
		builder.setAdapter(adapter, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		alertDialog = builder.create();
		alertDialog.getListView().setItemsCanFocus(false); 
		alertDialog.getListView().setOnItemClickListener(new FileItemClickListener(this, context));
		// The dialog is shown before the title colors are applied, since those title views are
		// looked up in the window's decor view.
		alertDialog.show();

		// изменение цвета в заголовке
		applyDialogTitleColor(alertDialog);
		
		dialog = alertDialog;

		return dialog;
	}

	private TextView titleView;
	/**
	 * The created view is kept in titleView so updateTitle can replace its text later. The text is
	 * the tinted select_directory string, a newline, then the path.
	 */
	private TextView createTitleView(Context context, String path) {

		// Initialize a TextView for the custom title
		titleView = new TextView(context);
		// Layout parameters for the TextView
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Set the layout parameters for TextView
		titleView.setLayoutParams(lp);
		// Set text appearance, color and center alignment of title view
		titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		titleView.setTextColor(context.getResources().getColor(android.R.color.black));
		titleView.setGravity(Gravity.CENTER);
		
		String text = context.getResources().getString(R.string.select_directory);
		SpannableString str1= new SpannableString(text);
	    str1.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.hint_material_dark)), 0, text.length(), 0); 
	    titleView.setText("");
	    titleView.append(str1);
	    titleView.append("\n");
	    titleView.append(path);
		
		Logger.logVerbose("Title = " + path);

		return titleView;
	}

	final void loadFiles() {
		try {
			// Creates currentDir and any missing parents. A SecurityException is only logged, and
			// the exists check below decides whether to go on.
			currentDir.mkdirs();
		} catch (SecurityException e) {
			Log.e("FileExploreDialog", "unable to write on the sd card ");
		}

		if (currentDir.exists() == false) {
			Log.e("FileExploreDialog", "path does not exist");
			return;
		} else {
			// Accepts only directories, so the listing holds subfolders. A name lands in Files
			// only if the entry is not a directory when it is checked again in the loop.
			FilenameFilter filter = new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					return (sel.isDirectory());
				}
			};
			ArrayList<String> Dirs = new ArrayList<String>();
			ArrayList<String> Files = new ArrayList<String>();
			File[] listed = currentDir.listFiles(filter);
			try {
				// listFiles returns null on an I/O error; the resulting exception is logged and
				// the list comes out empty.
				for (File file : listed) {
					if (file.isDirectory()) {
						Dirs.add(file.getName());
					} else {
						Files.add(file.getName());
					}
				}
			} catch (Exception e) {
				Log.e("FileExploreDialog", "unable to list " + currentDir.getAbsolutePath(), e);
			}
			// Each group is sorted ignoring case, so B, a, c come out as a, B, c. Directories then
			// come before any files.
			Collections.sort(Dirs, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(Files, String.CASE_INSENSITIVE_ORDER);
			Dirs.addAll(Files);
			String[] filenameList = Dirs.toArray(new String[Dirs.size()]);
			files = new FileEntry[filenameList.length];

			for (int i = 0; i < filenameList.length; i++) {
				// Every entry starts with the file icon. It is switched to the folder icon when
				// the name resolves to a directory under currentDir.
				files[i] = new FileEntry(this, filenameList[i],
						R.drawable.file);

				boolean entryIsDir = new File(currentDir, filenameList[i])
						.isDirectory();
				if (entryIsDir) {
					files[i].iconRes = R.drawable.folder;
					Log.d("DIRECTORY", (files[i].name));
				} else {
					Log.d("FILE", (files[i].name));
				}

			}
			// Below the root the array grows by one and shifts right. For example, three entries
			// become four, with "..." at index 0 and the old first entry at index 1.
			if (!atRoot) {
				FileEntry newFiles[] = new FileEntry[files.length + 1];
				for (int i = 0; i < files.length; i++) {
					newFiles[i + 1] = files[i];
				}
				newFiles[0] = new FileEntry(this,"...",R.drawable.folder);
				files = newFiles;
			}
		}
	}
	
	
	final void createAdapter() {
		// Wraps the current files array, so it must run after loadFiles. A later loadFiles
		// replaces files and needs a new adapter to show the change.
		adapter = new FileListAdapter(this, context,
				android.R.layout.select_dialog_item, android.R.id.text1, files);
	}

	/**
	 * Needs createTitleView to have run first, since it writes into the stored titleView. It
	 * rebuilds the same two-line text for the current currentDir.
	 */
	final void updateTitle(Context context) {

		String text = context.getResources().getString(R.string.select_directory);
		SpannableString str1= new SpannableString(text);
	    str1.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.hint_material_dark)), 0, text.length(), 0); 
	    titleView.setText("");
	    titleView.append(str1);
	    titleView.append("\n");
	    titleView.append(currentDir.getAbsolutePath());
		
	}

	//Функция для изменения цвета заголовка
	public void applyDialogTitleColor(Dialog dialog) {
		  // Looks up the framework views named alertTitle and titleDivider and tints both with
		  // hint_material_dark. Any exception, such as a view that is not found, is printed, and
		  // the remaining steps are skipped.
		  try {
		   Resources resources = dialog.getContext().getResources();
		   int color = resources.getColor(R.color.hint_material_dark);
		   int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
		   TextView alertTitle = (TextView) dialog.getWindow().getDecorView()
		     .findViewById(alertTitleId);
		   alertTitle.setTextColor(color);
		   int titleDividerId = resources.getIdentifier("titleDivider", "id",
		     "android");
		   View titleDivider = dialog.getWindow().getDecorView()
		     .findViewById(titleDividerId);
		   titleDivider.setBackgroundColor(color);
		  } catch (Exception e) {
		   e.printStackTrace();
		  }
	}
	
}
