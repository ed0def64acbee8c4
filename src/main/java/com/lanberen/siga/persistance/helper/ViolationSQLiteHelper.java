/*
 * Declares the violations table and creates it in violations.db, which ViolationDataSource reads
 * and writes. The column name constants are shared with that class, whose allColumns projection
 * and ContentValues must use the same names. onCreate builds the table on first open, and
 * onUpgrade drops and rebuilds it, discarding all rows.
 */
package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ViolationSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_VIOLATIONS = "violations";
	/**
	 * Autoincrement integer key; ViolationDataSource relies on it to find a newly inserted row by
	 * the id that insert returns.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_USER_DOCUMENT_ID = "user_document_id";
	public static final String COLUMN_USER_DOCUMENT_COUNTRY = "user_document_country";
	public static final String COLUMN_USER_ACCOUNT_ID = "user_account_id";
	public static final String COLUMN_USER_ACCOUNT_NAME = "user_account_name";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LNG = "lng";
	public static final String COLUMN_ACCURACY = "accuracy";
	public static final String COLUMN_SPEED = "speed";
	public static final String COLUMN_ALTITUDE = "altitude";
	public static final String COLUMN_BEARING = "bearing";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_TIME_ELAPSED = "time_elapsed";
	public static final String COLUMN_MODE = "mode";
	public static final String COLUMN_DATE_GENERATED = "generated";
	public static final String COLUMN_DRIVER_STATUS_ID = "driver_status_id";
	public static final String COLUMN_DRIVER_STATUS = "driver_status";
	public static final String COLUMN_TRIP_STATUS= "trip_status";
	public static final String COLUMN_TRIP_STATUS_ID= "trip_status_id";
	public static final String COLUMN_TRIP_ID = "trip_id";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_RULE_TYPE = "rule_type";
	public static final String COLUMN_RULE_NAME = "rule_name";
	public static final String COLUMN_RULE_VALUE = "rule_value";

	private static final String DATABASE_NAME = "violations.db";
	/**
	 * At version 1 onUpgrade has not yet run; raising this value clears every stored violation on
	 * the next open.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_VIOLATIONS + "(" + "" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_USER_ID + " text, "
			+ COLUMN_USER_DOCUMENT_ID + " text, "
			+ COLUMN_USER_DOCUMENT_COUNTRY + " text, "
			+ COLUMN_USER_ACCOUNT_ID + " text, "
			+ COLUMN_USER_ACCOUNT_NAME + " text, "
			+ COLUMN_LAT + " real, "
			+ COLUMN_LNG + " real, "
			+ COLUMN_ACCURACY + " real, "
			+ COLUMN_SPEED + " real, "
			+ COLUMN_ALTITUDE + " real, "
			+ COLUMN_BEARING + " real, "
			+ COLUMN_TIME + " integer, "
			+ COLUMN_TIME_ELAPSED + " integer, "
			+ COLUMN_MODE + " text, "
			+ COLUMN_DATE_GENERATED + " text, "
			+ COLUMN_DRIVER_STATUS_ID + " integer, "
			+ COLUMN_DRIVER_STATUS + " text, "
			+ COLUMN_TRIP_STATUS_ID +" integer, "
			+ COLUMN_TRIP_STATUS + " text, "
			+ COLUMN_TRIP_ID + " integer, "
			+ COLUMN_SENT + " integer, "
			+ COLUMN_TYPE + " text, "
			+ COLUMN_VALUE + " real, "
			+ COLUMN_RULE_TYPE + " real, "
			+ COLUMN_RULE_NAME + " text, "
			+ COLUMN_RULE_VALUE + " real "
			+ ");";

	public ViolationSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when violations.db is first created, not after ViolationDataSource.dropTable
	 * removes the table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Ignores the version numbers, so every upgrade leaves an empty violations table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIOLATIONS);
		onCreate(db);
	}
}
