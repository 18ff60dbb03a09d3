package ru.zenvotia.safecallpro.dialog;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.R;

//============================================================================
// Класс выбора файла
//============================================================================
public class FileChooser {
  // класс для хранения информации о файлах
  private class FileItem {
    /**
     * toString returns name, which ArrayAdapter shows as the row text.
     */
    public String name;
    public int iconRes;

    public FileItem(String name, Integer iconRes) {
      this.name = name;
      this.iconRes = iconRes;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  ArrayAdapter<FileItem> adapter;
  private FileItem[] items;
  private String selectedName;
  /**
   * Names of the directories entered, one per level. Going up pops the last name to trim
   * currentDir, and isRoot is true only when this is empty.
   */
  ArrayList<String> pathStack = new ArrayList<String>();

  // флаг главного уровня
  private Boolean isRoot = true;

  // текущий каталог, инициализируем его путем от SD-карты
  private File currentDir = new File("" + Environment.getExternalStorageDirectory());

  //Интерфейс обратного вызова
  public interface FileSelectedListener {
    public void onFileSelected(String file);
  }

  private FileSelectedListener listener = null;

  // путь к корню
  private String rootPath = "";
  AlertDialog dialog = null;

  private TextView titleView;
  
   private Context context;
 // ================== Конструктор =======================
  public FileChooser(Context context, FileSelectedListener listener) {
	  super();
	  this.context = context;
    // путь к корню
    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    // обратный вызов
    this.listener = listener;

    // обновляем список
    reloadItems();//здесь заполняем items[]

    // создаем адаптер
    createAdapter();
    // создаем диалог
    createDialog(context);

    // приводим путь к корню к каноническому виду
    File dir = new File(rootPath);
    try {
      dir = dir.getCanonicalFile();
      rootPath = dir.getCanonicalPath();
    } catch (IOException e) {    }

  }
//============================= Методы класса ===================================

  // диалог выбора файла
  private Dialog createDialog(Context context) {
    // создаем билдер
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // если список файлов не загружен - пустой диалог
    if (items == null) {
      // items is null only when currentDir did not exist. The dialog is then returned empty and
      // not shown.
      Log.e("FileExploreDialog", "No files loaded");
      dialog = builder.create();
      return dialog;
    }

    // обработчик нажатий в билдере не устанавливается -
    // это исключает задвоение обработки элемента
    builder.setCustomTitle(createTitleView(context, currentDir.getAbsolutePath()));
    builder.setAdapter(adapter, null);

    // устанавливаем кнопку Cancel
    builder.setNegativeButton(android.R.string.cancel, null);
    dialog = builder.create();

    // обработка нажатий на элемент списка
    // то есть файл или папка
    dialog.getListView().setItemsCanFocus(false);
    // Set after create() because the list view exists only on the built dialog.
    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // нажатие на элемент списка
      public void onItemClick(AdapterView<?> l, View v, int position, long id) {
      // имя выбранного файла
  	 selectedName = items[position].name;
      // полное имя
      File sel = new File(currentDir + "/" + selectedName);

      // если это каталог 
      if(sel.isDirectory()){
  		// isRoot must change before reloadItems, since it decides whether "..." is prepended.
  		isRoot = false;
          // добавляем его имя 
          // в стек путей
            pathStack.add(selectedName);
          items = null;
          currentDir = new File(""+sel);
          // перечитываем содержимое каталога
          reloadItems();
          // reloadItems assigns a new array, but the old adapter still wraps the previous one, so
          // a new adapter is built and attached.
          createAdapter();
          updateTitle(context);
          dialog.getListView().setAdapter(adapter);//здесь тоже заполняем лист вью для диалогового окна
          adapter.notifyDataSetChanged();//сообщаем адаптеру, что данные поменялись
          AppLog.logDebug(currentDir.getAbsolutePath());			
          return;
      }
    else if((selectedName.equalsIgnoreCase("..."))&&(!sel.exists()))  
        {
        
    	  // если это переход к родительскому каталогу
    	  // просто убираем из пути тот последний путь
    	  // отправлявший нас к чайлду
          String lastDirName=pathStack.remove(pathStack.size()-1);
          // Cuts at the last occurrence of the popped name, e.g. "/sd/Music/Rock" with "Rock"
          // gives "/sd/Music/". File drops the trailing slash.
          currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(lastDirName)));
          
          items = null;
          // Emptying the stack restores isRoot before reloading, so the top level shows no "..."
          // entry.
          if (pathStack.isEmpty()){
  		 		isRoot = true;
  		}
          reloadItems();
          createAdapter();
          updateTitle(context);
          dialog.getListView().setAdapter(adapter);
          adapter.notifyDataSetChanged();
          AppLog.logDebug(currentDir.getAbsolutePath());
         return;
        }
        else{
          // иначе это файл
          // полное имя
          String file = currentDir.getAbsolutePath() + "/" + selectedName;
          // рапортуем что выбрали
          if (listener != null) {
            listener.onFileSelected(file);
            // The dialog closes only when a listener is set. Otherwise tapping a file does
            // nothing.
            dialog.cancel();
          }
        }
          
        }
    });
    dialog.show();
    styleDialog(dialog);
    return(dialog);
  }
  
  private TextView createTitleView(Context context, String path) {
	    titleView = new TextView(context);
	    titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    titleView.setTextAppearance(context, android.R.style.TextAppearance_Large);
	    titleView.setTextColor(context.getResources().getColor(android.R.color.black));
	    titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	    
	    
	    String path1 = context.getResources().getString(R.string.choose_backup_file);
	    SpannableString spanTitle = new SpannableString(path1);
	    spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange)), 0, path1.length(), 0);
	    titleView.setText("");
	    titleView.append(spanTitle); 
	    titleView.append("\n");
	    titleView.append(path);
	    AppLog.logVerbose("Title = " + path);
	    return(titleView);
	  }
  
  private void reloadItems() {

    // пытаемся создать текущий каталог
    try {
        // Creates the directory if missing. The boolean result is ignored, and only
        // SecurityException is caught.
        currentDir.mkdirs();
      }
    catch (SecurityException e)  {
        Log.e("FileExploreDialog","unable to write on the sd card ");
      }

      // проверка существования каталога
    if(currentDir.exists())
     {
      // Keeps regular files and directories that are not hidden.
      FilenameFilter filter = new FilenameFilter()
                                  {
        public boolean accept(File dir, String filename) {
          File sel = new File(dir, filename);
          return((sel.isFile() || sel.isDirectory()) &&  !sel.isHidden());
        }
      };
      // перечислить в каталоге все файлы и все папки
      List<String> fil = new ArrayList<String>();
      List<String> dir = new ArrayList<String>();
      // создать такой массив из текущего каталога внешней карты
      final File[] files = currentDir.listFiles(filter);
// If listFiles returned null, the loop throws here; it is logged and the lists stay empty, so
// only "..." may appear.
try{
      for (File file : files) {
        if(file.isDirectory())
          dir.add(file.getName());
        else
          fil.add(file.getName());
      }
    }
    
    catch (Exception e)
    {
      Log.e("FileChooser", "unable to list " + currentDir.getAbsolutePath(), e);
    }
      // сортируем и добавляем файлы после папок
      Collections.sort(dir, String.CASE_INSENSITIVE_ORDER);
      Collections.sort(fil, String.CASE_INSENSITIVE_ORDER);
      // Folders come first, then files, each sorted case-insensitively.
      dir.addAll(fil);
     
      // положить все в массив строк
      String[] fnames = dir.toArray(new String[dir.size()]);
      items = new FileItem[fnames.length];
      for(int i=0; i<fnames.length; i++)
      {
        items[i] = new FileItem(fnames[i], R.drawable.empty);
        if(new File(currentDir, fnames[i]).isDirectory()){
          items[i].iconRes = R.drawable.ic_folder_black_24dp;
          Log.d("DIRECTORY", items[i].name);
        }else{
          Log.d("FILE", items[i].name);
        }
      }

      // если каталог не корневой - добавить ссылку на родительский каталог
      if(!isRoot){
  		  // Prepending "..." shifts every entry by one. The click handler reads items[position],
  		  // so items and the adapter must always match.
  		  FileItem[] fin = new FileItem[items.length+1];
  		  for(int i =0; i<items.length;i++)
  		    fin[i+1] = items[i];
  		  fin[0] = new 			
  		  FileItem("...", R.drawable.ic_folder_black_24dp);
  		  items = fin;
  		  
  		}
    }
    else
    {
      Log.e("FileExploreDialog", "path does not exist");
    }
  }
  
  private void createAdapter(){
	  adapter =
	      new ArrayAdapter<FileItem>(context,android.R.layout.select_dialog_item,android.R.id.text1, items)
	      {
	    	      
	    	  public View getView(final int position, View convertView, final ViewGroup parent) {
	    	         View view = super.getView(position, convertView, parent);
	               TextView textView = (TextView) view.findViewById(android.R.id.text1);
	               // The icon is read from the items field, which is valid only while this adapter
	               // wraps the current array. That is why every reload rebuilds the adapter.
	               textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
	             
	               int 
	               padding = 
	               (int) ((5 * context.getResources().getDisplayMetrics().density) + 0.5f);
	               textView.setCompoundDrawablePadding(padding);
	    	    	  
	          return view;
	          }
	      } ;
  }	
  
  private void updateTitle(Context context)	{
	  String path1 = context.getResources().getString(R.string.choose_backup_file);
	    SpannableString spanTitle = new SpannableString(path1);
	    spanTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_orange)), 0, path1.length(), 0);
	    titleView.setText("");
	    titleView.append(spanTitle); 
	    titleView.append("\n");
	    titleView.append(currentDir.getAbsolutePath());
}
  
  /**
   * Same recolouring as in the folder chooser. A missing platform view throws, and the exception
   * is caught and printed.
   */
  public void styleDialog(Dialog alertDialog)
  {
	  try {
		  Resources res = alertDialog.getContext().getResources();
		  int titleDividerCol = res.getColor(R.color.my_orange);
		  int dividerId = res.getIdentifier("alertTitle", "id", "android");
		  TextView titleText = (TextView) alertDialog.getWindow().getDecorView().findViewById(dividerId);
		  titleText.setTextColor(titleDividerCol);
		  
		    int titleDividerId = res.getIdentifier("titleDivider", "id", "android");  
		    View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);  
		    titleDivider.setBackgroundColor(titleDividerCol);  
	  }
	  catch (Exception e) {
		  
		  e.printStackTrace();
	  }
	  
  }
  
}
