/*
 * Stores a local list of codes in an SQLite table: insert appends one row per call, and find
 * reports whether any row holds a given code. Duplicates are allowed, and an upgrade drops every
 * stored code.
 */
package com.selranex.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StreamDB extends SQLiteOpenHelper {

	public static final String DB_NAME = "streamDB";
	private static final int DB_VERSION = 1;

	public StreamDB( Context context ) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE stream (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS stream");
		onCreate(db);
	}

	public void insert( String code ) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues valores = new ContentValues();
		valores.put("code", code);

		db.insert("stream", null, valores);
		db.close();
	}

	public boolean find( String code ) {
		SQLiteDatabase dataBase = getReadableDatabase();

		// String.valueOf turns a null code into the text "null", so find(null) matches only a
		// stored literal "null".
		Cursor data = dataBase.rawQuery("SELECT * FROM stream WHERE code = ?", new String[]{ String.valueOf(code) });
		boolean exist = data.getCount() > 0;

		data.close();
		return exist;
	}
}
