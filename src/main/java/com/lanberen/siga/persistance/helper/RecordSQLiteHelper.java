package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns records.db, which holds each delivery or collection record as JSON text keyed by its UUID
 * text, used through RecordDataSource.
 */
public class RecordSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_RECORDS = "records";
	/**
	 * _id is a text primary key and is not generated, so inserting a second row with an existing
	 * id fails with a constraint conflict.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RECORD = "record";

	private static final String DATABASE_NAME = "records.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_RECORDS + "(" + COLUMN_ID
			+ " text primary key, " + COLUMN_RECORD + " text ); ";

	public RecordSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Drops and recreates the table, so every row is lost on a version change and nothing is
	 * migrated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
		onCreate(db);
	}
}
