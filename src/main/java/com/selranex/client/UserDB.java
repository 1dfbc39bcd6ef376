/*
 * Keeps the signed-in user's uid, names, email and token in a single-row SQLite table. insert and
 * update both act as upserts: they add the row when the table is empty and otherwise change the
 * first row, and null arguments leave their columns untouched. get reads one column by key, exist
 * checks for the row, and delete wipes it to end the session.
 */
package com.selranex.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDB extends SQLiteOpenHelper {

	public static final String DB_NAME = "centralUserDB";
	private static final int DB_VERSION = 1;

	public UserDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uid has INTEGER affinity, yet get reads it back as a String through getString.
		db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, first_name TEXT, last_name TEXT, email TEXT, token TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old "data" and "review" tables are dropped as well, but only user is recreated.
		db.execSQL("DROP TABLE IF EXISTS data");
		db.execSQL("DROP TABLE IF EXISTS review");
		db.execSQL("DROP TABLE IF EXISTS user");
		onCreate(db);
	}

	/**
	 * For example, insert(null, "Ana", null, null, null) on a stored row changes only first_name.
	 */
	public void insert( String uid, String first_name, String last_name, String email, String token ) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor data = db.rawQuery("SELECT * FROM user", null);
		ContentValues values = new ContentValues();

		if ( uid != null ) values.put("uid", uid);
		if ( first_name != null ) values.put("first_name", first_name);
		if ( last_name != null ) values.put("last_name", last_name);
		if ( email != null ) values.put("email", email);
		if ( token != null ) values.put("token", token);

		if ( data.getCount() == 0) {
			db.insert("user", null, values);
			db.close();
		} else {
			if (data.moveToFirst()) {
				// Targets the first row by its id, so a second row, if one existed, would stay
				// unchanged.
				db.update("user", values, "id = " + data.getString(data.getColumnIndex("id")), null);
				db.close();
			}
		}
		data.close();
		db.close();
	}

	/**
	 * Returns null when the table is empty or the key is not one of UID, FIRST_NAME, LAST_NAME,
	 * EMAIL or TOKEN.
	 */
	public String get( String data ) {
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM user", null);
		String output = null;

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				switch (data) {
					case "UID":
						output = cursor.getString(cursor.getColumnIndex("uid"));
						break;
					case "FIRST_NAME":
						output = cursor.getString(cursor.getColumnIndex("first_name"));
						break;
					case "LAST_NAME":
						output = cursor.getString(cursor.getColumnIndex("last_name"));
						break;
					case "EMAIL":
						output = cursor.getString(cursor.getColumnIndex("email"));
						break;
					case "TOKEN":
						output = cursor.getString(cursor.getColumnIndex("token"));
						break;
				}
			}
		}
		cursor.close();
		db.close();
		return output;
	}

	/**
	 * Works the same way as insert; Start passes null uid and token so that those values are kept.
	 */
	public void update( String uid, String first_name, String last_name, String email, String token ) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor data = db.rawQuery("SELECT * FROM user", null);
		ContentValues values = new ContentValues();

		if ( uid != null ) values.put("uid", uid);
		if ( first_name != null ) values.put("first_name", first_name);
		if ( last_name != null ) values.put("last_name", last_name);
		if ( email != null ) values.put("email", email);
		if ( token != null ) values.put("token", token);

		if ( data.getCount() == 0) {
			db.insert("user", null, values);
			db.close();
		} else {
			if (data.moveToFirst()) {
				db.update("user", values, "id = " + data.getString(data.getColumnIndex("id")), null);
				db.close();
			}
		}
		data.close();
	}

	/**
	 * Replaces only the token and leaves the other columns as they are.
	 */
	public void token( String token ) {
		update(null, null, null, null, token);
	}

	public boolean exist() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor data = db.rawQuery("SELECT * FROM user LIMIT 1", null);

		// The LIMIT 1 query is enough, since only whether a row exists matters here.
		boolean exist = data.getCount() > 0;
		data.close();
		if ( exist ) return true;
		else return false;
	}

	public void delete() {
		SQLiteDatabase db = getWritableDatabase();
		// The where clause "1" is true for every row, so every user row is removed.
		db.delete("user", "1", null);
		db.close();
	}
}
