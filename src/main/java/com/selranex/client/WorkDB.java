package com.selranex.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The client's works, one row per request code. A work is active while its state is one that
 * Home's course list shows: 0 (pending), 2, 3, 4 or 7.
 */
public class WorkDB extends SQLiteOpenHelper {

	public static final String DB_NAME = "workDB";
	private static final int DB_VERSION = 1;

	public WorkDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE work (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, uid TEXT, user TEXT, candidate TEXT, picture TEXT, name TEXT, date TEXT, time TEXT, duration TEXT, state TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS work");
		onCreate(db);
	}

	/**
	 * Stores a work, or updates the one with the same code. Null values leave a stored field as
	 * it was.
	 */
	public void insert( String code, String uid, String user, String candidate, String picture, String name, String date, String time, String duration, String state ) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("code", code);
		if ( uid != null ) values.put("uid", uid);
		if ( user != null ) values.put("user", user);
		if ( candidate != null ) values.put("candidate", candidate);
		if ( picture != null ) values.put("picture", picture);
		if ( name != null ) values.put("name", name);
		if ( date != null ) values.put("date", date);
		if ( time != null ) values.put("time", time);
		if ( duration != null ) values.put("duration", duration);
		if ( state != null ) values.put("state", state);

		if ( db.update("work", values, "code = ?", new String[]{ code }) == 0 ) {
			db.insert("work", null, values);
		}
		db.close();
	}

	public void state( String code, String state ) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("state", state);

		db.update("work", values, "code = ?", new String[]{ code });
		db.close();
	}

	/**
	 * True when no stored work is active.
	 */
	public boolean check() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor data = db.rawQuery("SELECT id FROM work WHERE state IN ('0', '2', '3', '4', '7') LIMIT 1", null);

		boolean none = data.getCount() == 0;

		data.close();
		db.close();
		return none;
	}

	public void delete() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("work", "1", null);
		db.close();
	}
}
