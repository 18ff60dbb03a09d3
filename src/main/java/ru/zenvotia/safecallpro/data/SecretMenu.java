/*
 * Builds a hidden debug menu out of plain AlertDialogs. show2 lists five actions, and each one
 * opens a second dialog that either toggles a boolean in the MainPref preferences or copies rows
 * from a local database or from two content providers into a scrollable table. The shared static
 * prefs and prefsEditor are assigned only in show2, so the private methods depend on show2 having
 * run first; they are reached only through its item listener, which keeps that order. Each second
 * dialog's OK button calls show2 again, so the user returns to the menu each time until it is
 * dismissed. Every DebugFileLog call is gated on the "debugtofile" preference, which the first
 * action switches.
 */
package ru.zenvotia.safecallpro.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.DebugFileLog;
import ru.zenvotia.safecallpro.ListDatabase;
import ru.zenvotia.safecallpro.R;

/**
 * Static helper behind a hidden debug menu. prefs and prefsEditor are read by every method here;
 * show2, the entry point, sets both to MainPref, where the app reads "debugtofile".
 */
public class SecretMenu {
    /**
     * Reassigned on each show2 call, so it is bound to the Context passed most recently. The
     * toggle dialogs read it to set the checkbox's starting state.
     */
    static SharedPreferences prefs;
    /**
     * Shared editor for both toggles. Each put is followed by apply(), which updates the in-memory
     * values at once and writes to disk in the background, so a later prefs.getBoolean in this
     * class sees the new value straight away.
     */
    static SharedPreferences.Editor prefsEditor;

    /**
     * Entry point that rebinds prefs to MainPref and shows the menu. Because a sub-dialog's OK
     * button calls it again, the preferences are re-read on each return, and a toggle that was
     * just changed is seen by the checks that follow.
     */
    static public void show2(final Context ctx) {
        prefs = ctx.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Gated on debugtofile like every file-log call in this class, so nothing is written here
        // while file logging is off.
        if (prefs.getBoolean("debugtofile",false)) DebugFileLog.log("sm", "Secret Menu openned");
        AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
        String [] items;
            // The order of this array fixes the which index passed to the listener below. For
            // example, tapping "getLogDB", the third entry, gives which = 2 and opens
            // showLogTable.
            items = new String[]{"DebugToFile", "getAllRemindersDB", "getLogDB", "getSmsDB", "initLogMMS"};

        builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The list has exactly five items, so which is in 0..4. Case 4 is the last
                        // branch, so control leaves the switch after it without a break.
                        switch (which) {
                            case 0:
                                showDebugToFileToggle(ctx);
                                break;

                            case 1:
                                showReminderList(ctx);
                                break;

                            case 2:
                                showLogTable(ctx);
                                break;

                            case 3:
                                showSmsTable(ctx);
                                break;

                            case 4:
                                showLogMmsToggle(ctx);
                        }

                    }

                });

        // Cancel has no listener, so it only dismisses the menu and, unlike the sub-dialogs' OK
        // buttons, does not reopen it.
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog menuAlert = builder.create();
        menuAlert.show();
    }

    /**
     * Shows a checkbox bound to the "initloggingmms" preference. Unlike the debug toggle, changing
     * it only stores the flag; nothing is started or stopped here.
     */
    private static void showLogMmsToggle(final Context ctx) {
        if (prefs.getBoolean("debugtofile",false)) {
            DebugFileLog.log("sm", "DebugToFile");
        }
        // Written through AppLog regardless of the flag, recording the current debugtofile value
        // whether or not file logging is on.
        AppLog.log( "1 debugtofile = " + prefs.getBoolean("debugtofile",false));

        AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);

        // A new checkbox is built on each call and is the dialog's whole content view, so every
        // opening starts from the stored value rather than from a previous dialog's state.
        final CheckBox box = new CheckBox(ctx);
        // The starting state and label mirror the stored flag, which reads as OFF when the key has
        // never been written.
        if (prefs.getBoolean("initloggingmms",false)) {
            box.setText("log mms is ON");
            box.setChecked(true);
        } else {
            box.setText("log mms is OFF");
            box.setChecked(false);
        }

        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox flips its checked state before running its click listener, so
                // isChecked() here already holds the user's new choice. Writing that value keeps
                // the preference and the label in step with the box.
                if (box.isChecked()){
                    prefsEditor.putBoolean("initloggingmms", true);
                    prefsEditor.apply();
                    box.setText("log mms is ON");
                } else {
                    prefsEditor.putBoolean("initloggingmms", false);
                    prefsEditor.apply();
                    box.setText("log mms is OFF");
                }
            }
        });
        // OK is attached as the negative button and reopens the main menu. The click listener has
        // already saved the change, so pressing OK is not needed to commit it.
        builder2.setView(box).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                show2(ctx);
            }
        }).show();
    }

    /**
     * Same checkbox pattern as showLogMmsToggle, but for "debugtofile"; here the switch also
     * starts or stops DebugFileLog, so the gated logging calls in this class take effect at once.
     */
    private static void showDebugToFileToggle(final Context ctx) {
        if (prefs.getBoolean("debugtofile",false)) {
            DebugFileLog.log("sm", "DebugToFile");
        }
        AppLog.log( "1 debugtofile = " + prefs.getBoolean("debugtofile",false));

        AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);

        final CheckBox box = new CheckBox(ctx);
        if (prefs.getBoolean("debugtofile",false)) {
            box.setText("Debug To file is ON");
            box.setChecked(true);
        } else {
            box.setText("Debug To file is OFF");
            box.setChecked(false);
        }

        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before DebugFileLog.start runs, so gated log calls made
                // afterwards find it set. Turning the box off clears the flag first and then calls
                // DebugFileLog.stop.
                if (box.isChecked()) {
                    prefsEditor.putBoolean("debugtofile", true);
                    prefsEditor.apply();
                    DebugFileLog.start("sdcard/blacklistpro.log", 2, 1000000);
                    box.setText("Debug To file is ON");
                } else {
                    prefsEditor.putBoolean("debugtofile", false);
                    prefsEditor.apply();
                    DebugFileLog.stop();
                    box.setText("Debug To file is OFF");
                }
            }
        });
        builder2.setView(box).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                show2(ctx);
            }
        }).show();
    }

    /**
     * Reads every row from ListDatabase.getAllReminders into thirteen parallel lists, one per
     * column, closes the database, and then shows a table whose row i holds element i of each
     * list.
     */
    private static void showReminderList(final Context ctx) {
        ListDatabase db;
        if (prefs.getBoolean("debugtofile",false)) {
            DebugFileLog.log("sm", "getAllRemindersDB");
        }
        // open() comes before the query, and close() runs in the finally block, so the database is
        // released whether reading succeeds or throws.
        db = new ListDatabase(ctx);
        db.open();
        ArrayList<String> d;
        ArrayList<String> number;
        ArrayList<String> title_name;
        ArrayList<String> mode;
        ArrayList<String> reminder_date_time;
        ArrayList<String> startsWith;
        ArrayList<String> falsePreg;
        ArrayList<String> schFrom;
        ArrayList<String> schTill;
        ArrayList<String> typeList;
        ArrayList<String> autoCheck;
        ArrayList<String> autoCall;
        ArrayList<String> autoSMS;
        d = new ArrayList<String>();
        number = new ArrayList<String>();
        title_name = new ArrayList<String>();
        mode = new ArrayList<String>();
        reminder_date_time = new ArrayList<String>();
        startsWith = new ArrayList<String>();
        falsePreg = new ArrayList<String>();
        schFrom = new ArrayList<String>();
        schTill = new ArrayList<String>();
        typeList = new ArrayList<String>();
        autoCheck = new ArrayList<String>();
        autoCall = new ArrayList<String>();
        autoSMS = new ArrayList<String>();
        Cursor cur = null;
        try {
            // Each value is looked up by column name for every row, so the cursor's column order
            // does not matter. The column named "false" is collected into falsePreg.
            cur = db.getAllReminders();
            cur.moveToFirst();
            // moveToFirst() returns false on an empty cursor, so no rows are read and the dialog
            // shows an empty table.
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    d.add(cur.getString(cur.getColumnIndex("d")));
                    number.add(cur.getString(cur.getColumnIndex("number")));
                    title_name.add(cur.getString(cur.getColumnIndex("title_name")));
                    mode.add(cur.getString(cur.getColumnIndex("mode")));
                    reminder_date_time.add(cur.getString(cur.getColumnIndex("reminder_date_time")));
                    startsWith.add(cur.getString(cur.getColumnIndex("startsWith")));
                    falsePreg.add(cur.getString(cur.getColumnIndex("false")));
                    schFrom.add(cur.getString(cur.getColumnIndex("schFrom")));
                    schTill.add(cur.getString(cur.getColumnIndex("schTill")));
                    typeList.add(cur.getString(cur.getColumnIndex("typeList")));
                    autoCheck.add(cur.getString(cur.getColumnIndex("autoCheck")));
                    autoCall.add(cur.getString(cur.getColumnIndex("autoCall")));
                    autoSMS.add(cur.getString(cur.getColumnIndex("autoSMS")));
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            // read errors are logged when debugtofile is on; the rows read so far are still shown
            if (prefs.getBoolean("debugtofile",false)) {
                DebugFileLog.logError("sm", e.getMessage(), e);
            }
        } finally {
            try {
                // The cursor is closed before the database. A failure in either close is logged
                // only when debugtofile is on, and the dialog is built either way.
                if (cur != null && !cur.isClosed()) cur.close();
                db.close();
            } catch (Exception e) {
                if (prefs.getBoolean("debugtofile",false)) {
                    DebugFileLog.logError("sm", e.getMessage(), e);
                }
            }
        }
        AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
        TextView textView,textView2,textView3,textView4,textView5,textView6,textView7,textView8,textView9,textView10,textView11,textView12,textView13;
        TableRow r;
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);
        TableLayout tableLayout = new TableLayout(ctx);
        // d.size() is the row count. Each pass turns one reminder into a TableRow of thirteen
        // cells, in the order d, number, title_name, mode, reminder_date_time, startsWith,
        // falsePreg, schFrom, schTill, typeList, autoCheck, autoCall, autoSMS.
        for (int i = 0; i <d.size(); i++){
            r = new TableRow(ctx);
            textView = new TextView(ctx);
            // Every cell gets "|##|" appended as a visible separator. Java string concatenation
            // turns a null value into "null", so a reminder with no title shows "null|##|" in that
            // cell, and a number "555" shows "555|##|".
            textView.setText(d.get(i) + "|##|");
            textView2 = new TextView(ctx);
            textView2.setText(number.get(i) + "|##|");
            textView3 = new TextView(ctx);
            textView3.setText(title_name.get(i) + "|##|");
            textView4 = new TextView(ctx);
            textView4.setText(mode.get(i) + "|##|");
            textView5 = new TextView(ctx);
            textView5.setText(reminder_date_time.get(i) + "|##|");
            textView6 = new TextView(ctx);
            textView6.setText(startsWith.get(i) + "|##|");
            textView7 = new TextView(ctx);
            textView7.setText(falsePreg.get(i) + "|##|");
            textView8 = new TextView(ctx);
            textView8.setText(schFrom.get(i) + "|##|");
            textView9 = new TextView(ctx);
            textView9.setText(schTill.get(i) + "|##|");
            textView10 = new TextView(ctx);
            textView10.setText(typeList.get(i) + "|##|");
            textView11 = new TextView(ctx);
            textView11.setText(autoCheck.get(i) + "|##|");
            textView12 = new TextView(ctx);
            textView12.setText(autoCall.get(i) + "|##|");
            textView13 = new TextView(ctx);
            textView13.setText(autoSMS.get(i) + "|##|");

            r.addView(textView);
            r.addView(textView2);
            r.addView(textView3);
            r.addView(textView4);
            r.addView(textView5);
            r.addView(textView6);
            r.addView(textView7);
            r.addView(textView8);
            r.addView(textView9);
            r.addView(textView10);
            r.addView(textView11);
            r.addView(textView12);
            r.addView(textView13);

            // TableLayout sizes each column to its widest cell across all rows, so the cells line
            // up vertically.
            tableLayout.addView(r);

        }
        // The horizontal scroller sits inside a vertical scroll view, so a long list scrolls both
        // ways.
        horizontalScrollView.addView(tableLayout);
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(horizontalScrollView);
        builder2.setView(scrollView);
        // OK reopens the main menu through show2, which rebinds prefs from the same Context.
        builder2.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                show2(ctx);
            }
        });
        builder2.show();
    }

    /**
     * Copies the logs table of the content provider whose authority comes from
     * R.string.providerlog_authority, reading the columns _id, number, type, text and date_time
     * into five parallel lists.
     */
    private static void showLogTable(final Context ctx) {
        if (prefs.getBoolean("debugtofile",false)) {
            DebugFileLog.log("sm", "getLogDB");
        }
        Cursor cursor = null;
        ArrayList<String> _rowid = new ArrayList<>();
        ArrayList<String> number = new ArrayList<>();
        ArrayList<String> type = new ArrayList<>();
        ArrayList<String> text = new ArrayList<>();
        ArrayList<String> date_time = new ArrayList<>();
        Uri uri = Uri.parse("content://" + ctx.getString(R.string.providerlog_authority) + "/logs");
        try {
            // A null projection asks for all columns, and "date_time asc" is the ORDER BY clause,
            // so rows come back ascending by their stored date_time values.
            cursor = ctx.getContentResolver().query(uri, null, null, null, "date_time asc");
            // ContentResolver.query can return null, for example when no provider matches the URI.
            // In that case the lists stay empty and an empty table is still shown.
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        _rowid.add(cursor.getString(cursor.getColumnIndex("_id")));
                        number.add(cursor.getString(cursor.getColumnIndex("number")));
                        type.add(cursor.getString(cursor.getColumnIndex("type")));
                        text.add(cursor.getString(cursor.getColumnIndex("text")));
                        date_time.add(cursor.getString(cursor.getColumnIndex("date_time")));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            if (prefs.getBoolean("debugtofile",false)) {
                DebugFileLog.logError("sm", e.getMessage(), e);
            }
        } finally {
            try {
                // Errors while closing are ignored here, whereas showReminderList logs them when
                // debugtofile is on.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            } catch (Exception e) {
            }
        }

        AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
        TextView textView1, textView2, textView3, textView4, textView5;
        TableRow r;
        TableLayout tableLayout = new TableLayout(ctx);
        // _rowid.size() sets the row count. Each row gets five cells with the same "|##|" suffix
        // rule as the reminder table.
        for (int i = 0; i < _rowid.size(); i++) {
            r = new TableRow(ctx);
            textView1 = new TextView(ctx);
            textView1.setText(_rowid.get(i) + "|##|");
            textView2 = new TextView(ctx);
            textView2.setText(number.get(i) + "|##|");
            textView3 = new TextView(ctx);
            textView3.setText(type.get(i) + "|##|");
            textView4 = new TextView(ctx);
            textView4.setText(text.get(i) + "|##|");
            textView5 = new TextView(ctx);
            textView5.setText(date_time.get(i) + "|##|");
            r.addView(textView1);
            r.addView(textView2);
            r.addView(textView3);
            r.addView(textView4);
            r.addView(textView5);
            tableLayout.addView(r);
        }
        //scroll view
        final ScrollView scrollView = new ScrollView(ctx);
        final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);
        horizontalScrollView.addView(tableLayout);
        // A ScrollView accepts a single direct child, so this vertical LinearLayout wraps the
        // horizontal scroller. Vertical scrolling moves the whole table, while horizontal
        // scrolling reveals wide columns such as long text.
        final LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(horizontalScrollView);
        scrollView.addView(linearLayout);

        builder2.setView(scrollView);
        // OK returns to the main menu, like the other sub-dialogs.
        builder2.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                show2(ctx);
            }
        });
        builder2.show();
    }

    /**
     * Same flow as showLogTable, for the sms path of the provider named by
     * R.string.providersms_authority, but with twenty-two columns: _id, number, name, type, text,
     * date_time and res1 to res16, in that order.
     */
    private static void showSmsTable(final Context ctx) {

        if (prefs.getBoolean("debugtofile",false)) {
            DebugFileLog.log("sm", "getSmsDB");
        }
        Cursor cursor = null;
        ArrayList<String> _rowid = new ArrayList<>();
        ArrayList<String> number = new ArrayList<>();
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> type = new ArrayList<>();
        ArrayList<String> text = new ArrayList<>();
        ArrayList<String> date_time = new ArrayList<>();
        ArrayList<String> res1 = new ArrayList<>();
        ArrayList<String> res2 = new ArrayList<>();
        ArrayList<String> res3 = new ArrayList<>();
        ArrayList<String> res4 = new ArrayList<>();
        ArrayList<String> res5 = new ArrayList<>();
        ArrayList<String> res6 = new ArrayList<>();
        ArrayList<String> res7 = new ArrayList<>();
        ArrayList<String> res8 = new ArrayList<>();
        ArrayList<String> res9 = new ArrayList<>();
        ArrayList<String> res10 = new ArrayList<>();
        ArrayList<String> res11 = new ArrayList<>();
        ArrayList<String> res12 = new ArrayList<>();
        ArrayList<String> res13 = new ArrayList<>();
        ArrayList<String> res14 = new ArrayList<>();
        ArrayList<String> res15 = new ArrayList<>();
        ArrayList<String> res16 = new ArrayList<>();
        // getResources().getString returns the same string that Context.getString gives in
        // showLogTable.
        Uri uri = Uri.parse("content://" + ctx.getResources().getString(R.string.providersms_authority) + "/sms");
        try {
            // Sorted ascending by date_time like the log table. A null cursor leaves every list
            // empty, and the dialog still opens.
            cursor = ctx.getContentResolver().query(uri, null, null, null, "date_time asc");
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Each completed pass adds one value to every list, which keeps index i
                        // pointing at the same provider row in all twenty-two lists.
                        _rowid.add(cursor.getString(cursor.getColumnIndex("_id")));
                        number.add(cursor.getString(cursor.getColumnIndex("number")));
                        name.add(cursor.getString(cursor.getColumnIndex("name")));
                        type.add(cursor.getString(cursor.getColumnIndex("type")));
                        text.add(cursor.getString(cursor.getColumnIndex("text")));
                        date_time.add(cursor.getString(cursor.getColumnIndex("date_time")));
                        res1.add(cursor.getString(cursor.getColumnIndex("res1")));
                        res2.add(cursor.getString(cursor.getColumnIndex("res2")));
                        res3.add(cursor.getString(cursor.getColumnIndex("res3")));
                        res4.add(cursor.getString(cursor.getColumnIndex("res4")));
                        res5.add(cursor.getString(cursor.getColumnIndex("res5")));
                        res6.add(cursor.getString(cursor.getColumnIndex("res6")));
                        res7.add(cursor.getString(cursor.getColumnIndex("res7")));
                        res8.add(cursor.getString(cursor.getColumnIndex("res8")));
                        res9.add(cursor.getString(cursor.getColumnIndex("res9")));
                        res10.add(cursor.getString(cursor.getColumnIndex("res10")));
                        res11.add(cursor.getString(cursor.getColumnIndex("res11")));
                        res12.add(cursor.getString(cursor.getColumnIndex("res12")));
                        res13.add(cursor.getString(cursor.getColumnIndex("res13")));
                        res14.add(cursor.getString(cursor.getColumnIndex("res14")));
                        res15.add(cursor.getString(cursor.getColumnIndex("res15")));
                        res16.add(cursor.getString(cursor.getColumnIndex("res16")));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            if (prefs.getBoolean("debugtofile",false)) {
                DebugFileLog.logError("sm", e.getMessage(), e);
            }
        } finally {
            try {
                // As in showLogTable, a failure while closing is silently dropped.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            } catch (Exception e) {
            }
        }
        AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
        TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8, textView9,
                textView10, textView11, textView12, textView13, textView14,textView15,  textView16,  textView17, textView18, textView19, textView20, textView21, textView22;
        TableRow r;
        TableLayout tableLayout = new TableLayout(ctx);
        // One TableRow of twenty-two cells per provider row, in the same column order as the reads
        // above, each cell suffixed with "|##|".
        for (int i = 0; i < _rowid.size(); i++) {
            r = new TableRow(ctx);
            textView1 = new TextView(ctx);
            textView1.setText(_rowid.get(i) + "|##|");
            textView2 = new TextView(ctx);
            textView2.setText(number.get(i) + "|##|");
            textView3 = new TextView(ctx);
            textView3.setText(name.get(i) + "|##|");
            textView4 = new TextView(ctx);
            textView4.setText(type.get(i) + "|##|");
            textView5 = new TextView(ctx);
            textView5.setText(text.get(i) + "|##|");
            textView6 = new TextView(ctx);
            textView6.setText(date_time.get(i) + "|##|");
            textView7 = new TextView(ctx);
            textView7.setText(res1.get(i) + "|##|");
            textView8 = new TextView(ctx);
            textView8.setText(res2.get(i) + "|##|");
            textView9 = new TextView(ctx);
            textView9.setText(res3.get(i) + "|##|");
            textView10 = new TextView(ctx);
            textView10.setText(res4.get(i) + "|##|");
            textView11 = new TextView(ctx);
            textView11.setText(res5.get(i) + "|##|");
            textView12 = new TextView(ctx);
            textView12.setText(res6.get(i) + "|##|");
            textView13 = new TextView(ctx);
            textView13.setText(res7.get(i) + "|##|");
            textView14 = new TextView(ctx);
            textView14.setText(res8.get(i) + "|##|");
            textView15 = new TextView(ctx);
            textView15.setText(res9.get(i) + "|##|");
            textView16 = new TextView(ctx);
            textView16.setText(res10.get(i) + "|##|");
            textView17 = new TextView(ctx);
            textView17.setText(res11.get(i) + "|##|");
            textView18 = new TextView(ctx);
            textView18.setText(res12.get(i) + "|##|");
            textView19 = new TextView(ctx);
            textView19.setText(res13.get(i) + "|##|");
            textView20 = new TextView(ctx);
            textView20.setText(res14.get(i) + "|##|");
            textView21 = new TextView(ctx);
            textView21.setText(res15.get(i) + "|##|");
            textView22 = new TextView(ctx);
            textView22.setText(res16.get(i) + "|##|");
            r.addView(textView1);
            r.addView(textView2);
            r.addView(textView3);
            r.addView(textView4);
            r.addView(textView5);
            r.addView(textView6);
            r.addView(textView7);
            r.addView(textView8);
            r.addView(textView9);
            r.addView(textView10);
            r.addView(textView11);
            r.addView(textView12);
            r.addView(textView13);
            r.addView(textView14);
            r.addView(textView15);
            r.addView(textView16);
            r.addView(textView17);
            r.addView(textView18);
            r.addView(textView19);
            r.addView(textView20);
            r.addView(textView21);
            r.addView(textView22);
            tableLayout.addView(r);
        }

        //scroll view
        final ScrollView scrollView = new ScrollView(ctx);
        final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);
        horizontalScrollView.addView(tableLayout);
        // The LinearLayout is the ScrollView's single child, as in showLogTable.
        final LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(horizontalScrollView);
        scrollView.addView(linearLayout);

        builder2.setView(scrollView);
        builder2.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Returning to the menu calls show2, which rebinds prefs and prefsEditor from the
                // same Context.
                show2(ctx);
            }
        });
        builder2.show();
    }
}
