/*
 * Shows a folder-picking dialog over external storage where the user walks into subfolders, goes
 * back up with the "..." row or the Back key, can optionally create a new folder, and gets the
 * chosen path reported to a listener on OK. show() canonicalizes the start path, fills the entries
 * list and builds the dialog through buildDialog. Each navigation step rewrites currentPath and
 * calls refreshList, which refills that same list object in place and rewrites pathView.
 * refreshList and the new-folder button rely on show() having set entries, pathView and adapter
 * first.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.safecallpro.R;

public class FolderChooser {
  public interface FolderSelectedListener {
    public void onFolderSelected(String folder);
  }
  
  private Context context;
  
  /**
   * Read only inside buildDialog, so setCanCreateFolder has to be called before show() to hide the
   * new-folder button.
   */
  private boolean canCreateFolder = true;
  /**
   * Upward navigation stops at this path, and listSubdirectories leaves out the "..." row here.
   */
  private String rootPath = "";
  private String currentPath = "";
  private TextView pathView;
  
  /**
   * The adapter is built on this very list object, so refreshList clears and refills it instead of
   * replacing it; a new list would leave the adapter showing the old rows.
   */
  private List<String> entries = null;
  private FolderSelectedListener listener = null;
  
  private ArrayAdapter<String> adapter = null;
  
  public FolderChooser(Context context, FolderSelectedListener listener) {
    this.context = context;
    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    this.listener = listener;
    
    // приводим корневой путь к каноническому виду
    File dir = new File(rootPath);
    // On failure the exception is swallowed and rootPath keeps the absolute form read above.
    try {
      dir = dir.getCanonicalFile();
      rootPath = dir.getCanonicalPath();
    } catch (IOException e) 
    {   
    }

  }
  
  private AlertDialog.Builder buildDialog(String path, List<String> entries, DialogInterface.OnClickListener clickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    LinearLayout titleLayout = new LinearLayout(context);
    titleLayout.setOrientation(LinearLayout.VERTICAL);
    
    // Recreated on every buildDialog call and kept in a field so refreshList can rewrite the
    // title: an orange heading line, then the current path on the next line.
    pathView = new TextView(context);
    pathView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    pathView.setTextAppearance(context, android.R.style.TextAppearance_Large);
    pathView.setTextColor(context.getResources().getColor(android.R.color.black));
    pathView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    
    String dirLocBakTitle = context.getResources().getString(R.string.directory_for_backup);
    SpannableString spanBakTitle = new SpannableString(dirLocBakTitle);
    spanBakTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange)), 0, dirLocBakTitle.length(), 0);
    pathView.setText("");
    pathView.append(spanBakTitle); 
    pathView.append("\n");
    pathView.append(path);
    

    

    
    Button neuButton = new Button(context);
    neuButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    neuButton.setText(R.string.new_folder); 
    
    neuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final EditText edittext = new EditText(context);
        // View.setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16) {
        	edittext.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bl2_edit_text_holo_light));
        }
        else {
        	edittext.setBackground(context.getResources().getDrawable(R.drawable.bl2_edit_text_holo_light));
        }
        Dialog dial = new Dialog(context);
        AlertDialog dialog = new AlertDialog.Builder(context).
            setTitle(R.string.new_folder_name).setView(edittext).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                String folderName = edittext.getText().toString();
                // createDirectory returns false both when the name already exists and when mkdir
                // fails, and either case shows the toast. An empty name gives currentPath + "/",
                // which resolves to the existing current folder and so fails. On success the
                // chooser moves into the new folder at once.
                if (createDirectory(currentPath + "/" + folderName)) {
                  currentPath += "/" + folderName;
                  refreshList();
                } else {
                  Toast.makeText(context, context.getResources().getString(R.string.failed_to_create) + " '" + folderName + "' " + 
                 		 context.getResources().getString(R.string.folder), Toast.LENGTH_SHORT).show();
                }
              }
            }).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        styleDialog(dialog);
      }
    });
    if (!canCreateFolder) {
      neuButton.setVisibility(View.GONE);
    }
   
    titleLayout.addView(pathView);
    titleLayout.addView(neuButton);

    builder.setCustomTitle(titleLayout);
    
    adapter = createAdapter(entries);
    // A checked item of -1 means no row starts selected. With setCancelable(false), Back no longer
    // cancels the dialog, which leaves the key free for the up-navigation handler in show().
    builder.setSingleChoiceItems(adapter, -1, clickListener);
    builder.setCancelable(false);
    
    return builder;
  }
  
  private ArrayAdapter<String> createAdapter(List<String> items) {
    return new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
      @Override
      public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Only a row view that is itself a TextView gets the folder icon, a wrap-content height
        // and no ellipsizing, so long names wrap instead of being cut. The padding is 5 dp rounded
        // to pixels: at density 2.0, 5*2+0.5 = 10.5, which casts to 10 px.
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
          TextView textView = (TextView) view;
          ViewGroup.LayoutParams lp = textView.getLayoutParams();
          lp.height = LayoutParams.WRAP_CONTENT;
          textView.setEllipsize(null);
          textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder_black_24dp, 0, 0, 0);
          textView.setCompoundDrawablePadding((int) ((5 * context.getResources().getDisplayMetrics().density) + 0.5f));
        }
        return view;
      }
    };
  }   
  
  private void refreshList() {
    entries.clear();
    entries.addAll(listSubdirectories(currentPath));
    
    
    String dirLocBakTitle = context.getResources().getString(R.string.directory_for_backup);
    SpannableString spanBakTitle = new SpannableString(dirLocBakTitle);
    spanBakTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange)), 0, dirLocBakTitle.length(), 0);
    pathView.setText("");
    pathView.append(spanBakTitle); 
    pathView.append("\n");
    pathView.append(currentPath);
    adapter.notifyDataSetChanged();
  }
  
  private boolean createDirectory(String path) {
    File newDir = new File(path);
    // mkdir creates only the last path segment, so the call fails if any parent folder is missing.
    return !newDir.exists() && newDir.mkdir();
  }
  
  private List<String> listSubdirectories(String path) {
    List<String> subdirs = new ArrayList<String>();
    try {
      File file = new File(path);
      // A missing path or a plain file returns an empty list before the "..." row is considered.
      if (!file.exists() || !file.isDirectory()) {
        return subdirs;
      }
      // listFiles can return null for an unreadable folder; the loop then throws, the empty catch
      // absorbs it, and the names gathered so far are used.
      File[] files = file.listFiles();
      for (File fileOrDir : files) {
        if (fileOrDir.isDirectory()) {
          subdirs.add(fileOrDir.getName());
        }
      }
    } catch (Exception e) {
    }

    Collections.sort(subdirs, String.CASE_INSENSITIVE_ORDER);
    // The "..." row is inserted at index 0 after sorting, so it always heads the list below the
    // root. At the root, a first entry named "..." is removed, so no up row shows there. This
    // check ignores case, unlike the equals checks used for navigation.
    if (!currentPath.equalsIgnoreCase(rootPath)) {
      subdirs.add(0, "...");
    }
    else
    {
    	if ((subdirs != null) && (subdirs.size() > 0)) {
			if (subdirs.get(0).equalsIgnoreCase("...")) {
				subdirs.remove(0);
			}
		}
    }

    return subdirs;
  }
  
  public void styleDialog(Dialog alertDialog)
  {
	  try {
		  Resources res = alertDialog.getContext().getResources();
		  int titleDividerColor = res.getColor(R.color.my_orange);
		  // The platform ids alertTitle and titleDivider are looked up by name. If either one is
		  // absent, findViewById returns null, the resulting exception is caught and printed, and
		  // styling is skipped.
		  int dividerId = res.getIdentifier("alertTitle", "id", "android");
		  TextView titleText = (TextView) alertDialog.getWindow().getDecorView().findViewById(dividerId);
		  titleText.setTextColor(titleDividerColor);
		  dividerId = res.getIdentifier("titleDivider", "id", "android");
		  View divider = alertDialog.getWindow().getDecorView().findViewById(dividerId);
		  divider.setBackgroundColor(titleDividerColor);
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }
  
  public void show(String path) {
    // A missing or non-directory start path falls back to rootPath. If canonicalizing throws, the
    // method returns without showing anything.
    File file = new File(path);
    if (!file.exists() || !file.isDirectory()) {
      path = rootPath;
    }
    
    try {
      file = new File(path);
      path = file.getCanonicalPath();
    } catch (IOException ioe) {
      return;
    }
    
    currentPath = path;
    entries = listSubdirectories(path);
    
    class FolderNavigationListener implements DialogInterface.OnClickListener {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // The tapped name is read from the dialog's own list adapter at the clicked position.
        String folderName = ((AlertDialog) dialog).getListView().getAdapter().getItem(which).toString();
        // The "..." row (index 0, listed below the storage directory) means up, and it never goes
        // above rootPath.
        if (which == 0 && folderName.equals("...")) {
          // go up dir
          if (!currentPath.equals(rootPath) && new File(currentPath).getParent() != null) {
            currentPath = new File(currentPath).getParent();
            refreshList();
          }
        } else {
          // Going down appends a separator and the name, e.g. "/a" plus "b" gives "/a/b".
          currentPath += "/" + folderName;
          refreshList();
        }
      }
    }
    
    AlertDialog.Builder dialogBuilder = buildDialog(path, entries, new FolderNavigationListener());
    // OK reports currentPath as it stands when pressed. Cancel only closes the dialog.
    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
          listener.onFolderSelected(currentPath);
        }
      }
    }).setNegativeButton(android.R.string.cancel, null);
    
    AlertDialog dialog = dialogBuilder.create();
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // On key-down, Back goes up one level and consumes the event. At the root, or when there
        // is no parent, it returns false, and the non-cancelable dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && !currentPath.equals(rootPath)
            && new File(currentPath).getParent() != null) {
          // go up
          currentPath = new File(currentPath).getParent();
          refreshList();
          return true;
        }
        return false;
      }
    });
    dialog.show();
    styleDialog(dialog);
  }
  
  public void setCanCreateFolder(boolean value) {
    canCreateFolder = value;
  }
}
