/*
 * Defines and creates the denouncements table in its own file, denouncements.db, holding one text
 * value per text id.
 */
package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DenouncementSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Table and column names are public so other classes can build queries against this table.
	 */
	public static final String TABLE_DENOUNCEMENT = "denouncements";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DENOUNCEMENT = "denouncement";

	private static final String DATABASE_NAME = "denouncements.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DENOUNCEMENT + "(" + COLUMN_ID
			+ " text primary key, " + COLUMN_DENOUNCEMENT + " text ); ";

	public DenouncementSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when denouncements.db does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops the table and recreates it empty, so every stored denouncement is
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DENOUNCEMENT);
		onCreate(db);
	}
}
