/*
 * Stores call-list records in a single SQLite table and offers CRUD by row id, plus backup and
 * restore of the raw database file. open() must be called before any query or update, because the
 * database field is only set there. importDatabase closes the connection, overwrites the database
 * file, and reopens so that later calls see the imported data. Several public methods at the end
 * are alternate names that delegate unchanged to the main ones.
 */
package ru.zenvotia.safecallpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class ListDatabase {
	/**
	 * Listed in the same order as the create statement, so cursor column indices from
	 * getAllReminders follow this array.
	 */
	public static final String[] COLUMNS = { "d", "number", "title_name", "mode", "reminder_date_time",
			"startsWith", "false", "schFrom", "schTill", "typeList", "autoCheck", "autoCall", "autoSMS" };

	private final Context context;
	private final String dbPath;

	private SQLiteDatabase database;
	private DatabaseHelper helper;

	public ListDatabase(Context ctx) {
		this.context = ctx;
		String packageName = ctx.getPackageName();
		// Must name the same file that DatabaseHelper opens, because backupTo and importDatabase
		// read and overwrite this path directly instead of going through SQLite.
		dbPath = "/data/data/" + packageName + "/databases/"
				+ "blacklist2";
	}

	/**
	 * Copies the whole source file from offset 0 in one transferTo call. The nested finally closes
	 * the destination channel even if closing the source channel throws.
	 */
	private void copyFile(FileInputStream fromFile, FileOutputStream toFile)
			throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
			fromChannel = fromFile.getChannel();
			toChannel = toFile.getChannel();
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}

	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Every column is declared not null, so a null argument makes the insert fail, and
	 * SQLiteDatabase.insert then returns -1. On success the result is the new auto-incremented
	 * value of column d.
	 */
	public long insertReminder(String number, String name, String mode, String alarmDate, String startsWith,
			String isFalse, String schFrom, String schTill, String schType, String autoCheck, String autoCall,
			String autoSMS) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("number", number);
		initialValues.put("title_name", name);
		initialValues.put("mode", mode);
		initialValues.put("reminder_date_time", alarmDate);
		initialValues.put("startsWith", startsWith);
		initialValues.put("false", isFalse);
		initialValues.put("schFrom", schFrom);
		initialValues.put("schTill", schTill);
		initialValues.put("typeList", schType);
		initialValues.put("autoCheck", autoCheck);
		initialValues.put("autoCall", autoCall);
		initialValues.put("autoSMS", autoSMS);
		return database.insert("reminders", null, initialValues);
	}

	/**
	 * Each call creates a fresh helper. getWritableDatabase runs onCreate on first use to build
	 * the table, and returns this so calls can be chained.
	 */
	public ListDatabase open() {
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();

		return this;
	}

	/**
	 * When external storage is not mounted, it returns without copying or reporting anything. The
	 * file is copied byte for byte in 1 KB chunks while the connection stays open. The output is
	 * closed before the input, each in its own finally.
	 */
	public void backupTo(String backName) throws IOException {

		// Copy the database file to backName when external storage is mounted
		if (isExternalStorageMounted()) {

			File currentDB = new File(dbPath);
			FileInputStream src = new FileInputStream(currentDB);
			try {
				OutputStream dest = new FileOutputStream(backName);
				try {
					byte[] buffer = new byte[1024];
					int length;

					while ((length = src.read(buffer)) > 0) {
						dest.write(buffer, 0, length);
					}

					dest.flush();
				} finally {
					dest.close();
				}
			} finally {
				src.close();
			}

		}

	}

	/**
	 * Rows are addressed by the d column, and the long id is appended straight into the where
	 * clause. The result is true when at least one row was removed, and the update methods below
	 * follow the same pattern.
	 */
	public boolean deleteReminder(long d) {
		return database.delete("reminders", "d=" + d, null) > 0;
	}

	public boolean updateMode(long d, String mode) {
		ContentValues args = new ContentValues();
		args.put("mode", mode);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	public boolean updateAutoSettings(long d, String autoCheck, String autoCall, String autoSMS) {
		ContentValues args = new ContentValues();
		args.put("autoCheck", autoCheck);
		args.put("autoCall", autoCall);
		args.put("autoSMS", autoSMS);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	/**
	 * Requires open() to have run, since database is dereferenced without a null check.
	 */
	public void close() {
		if (helper != null)
			helper.close();
		if (database.isOpen())
			database.close();
	}

	public boolean updateTitle(long d, String title) {
		ContentValues args = new ContentValues();
		args.put("title_name", title);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	/**
	 * The parameter shadows the field, so this.dbPath is the live file being overwritten. The
	 * connection is closed first so that the file is not replaced under an open handle. It is
	 * reopened in finally, but only if it was open before, so a failed copy still leaves it
	 * usable. When the source file is missing, it returns false and nothing is touched.
	 */
	public boolean importDatabase(String dbPath) throws IOException {

		boolean isImported;

		AppLog.logVerbose("before close");
		boolean wasOpen = database != null && database.isOpen();
		if (wasOpen)
			close();

		File newDb = new File(dbPath);

		AppLog.logVerbose("newDb = " + newDb);
		AppLog.logVerbose("newDb.exists() = " + newDb.exists());
		File oldDb = new File(this.dbPath);

		// Copy the database into the destination
		try {
			if (newDb.exists()) {
				Log.v("TAG", "import here ");
				copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
				isImported = true;
			} else {
				isImported = false;
			}
		} finally {
			if (wasOpen)
				open();
		}
		return isImported;
	}

	public Cursor getAllReminders() {
		return database.query("reminders", COLUMNS, null, null, null, null,
				null);
	}

	public boolean updateNumber(long d, String number) {
		ContentValues args = new ContentValues();
		args.put("number", number);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	public boolean updateFlag(long d, String flag) {
		ContentValues args = new ContentValues();
		args.put("false", flag);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	public boolean updateSchFrom(long d, String from) {
		ContentValues args = new ContentValues();
		args.put("schFrom", from);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	public boolean updateSchTill(long d, String till) {
		ContentValues args = new ContentValues();
		args.put("schTill", till);
		return database.update("reminders", args, "d=" + d, null) > 0;
	}

	public long addRecord(String number, String name, String mode, String alarmDate, String startsWith, String isFalse,
			String schFrom, String schTill, String schType, String autoCheck, String autoCall, String autoSMS) {
		return insertReminder(number, name, mode, alarmDate, startsWith, isFalse, schFrom, schTill, schType, autoCheck, autoCall, autoSMS);
	}

	public Cursor getAllEntries() { return getAllReminders(); }

	public boolean deleteEntry(long d) { return deleteReminder(d); }

	public boolean deleteRecord(long d) { return deleteReminder(d); }

	public boolean setBlockCode(long d, String mode) { return updateMode(d, mode); }

	public boolean setScheduleState(long d, String flag) { return updateFlag(d, flag); }

	public boolean updateAutoReply(long d, String autoCheck, String autoCall, String autoSMS) { return updateAutoSettings(d, autoCheck, autoCall, autoSMS); }

	/**
	 * Version 1 of the file named "blacklist2". Raising that version number triggers onUpgrade,
	 * which drops and recreates the table and loses every row.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "blacklist2", null,
					1);

		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL("create table reminders (d integer primary key autoincrement, number text not null, title_name text not null, mode text not null, reminder_date_time text not null, startsWith text not null, false text not null, schFrom text not null, schTill text not null, typeList text not null, autoCheck text not null, autoCall text not null, autoSMS text not null );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.w(ListDatabase.class.getName(), "Upgrading database from version " +
					oldVersion + " to " + newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS reminders");
			onCreate(database);
		}

	}

}
