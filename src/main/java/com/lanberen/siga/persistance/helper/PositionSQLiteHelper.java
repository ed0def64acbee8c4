/*
 * Declares the positions table schema and creates it in its own file, positions.db. Column names
 * are public constants shared with the classes that read and write rows. onCreate builds the table
 * when the file is new, and onUpgrade drops and rebuilds it, so a version change empties it.
 */
package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PositionSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_POSITIONS = "positions";
	/**
	 * _id is an autoincrement integer key, so SQLite assigns it on insert and does not reuse an id
	 * even after that row is deleted.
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
	/**
	 * Declared text here, unlike the integer time columns, so a value stored in it keeps text
	 * affinity.
	 */
	public static final String COLUMN_DATE_GENERATED = "generated";
	public static final String COLUMN_DRIVER_STATUS_ID = "driver_status_id";
	public static final String COLUMN_DRIVER_STATUS = "driver_status";
	public static final String COLUMN_TRIP_STATUS= "trip_status";
	public static final String COLUMN_TRIP_STATUS_ID= "trip_status_id";
	public static final String COLUMN_TRIP_ID = "trip_id";
	public static final String COLUMN_BATTERY_CHARGE = "charge";
	public static final String COLUMN_BATTERY_CHARGE_MODE = "charge_mode";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_TYPE = "type";

	private static final String DATABASE_NAME = "positions.db";
	/**
	 * Raising this number clears all positions on the next open, through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 4;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_POSITIONS + "(" + "" + COLUMN_ID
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
			+ COLUMN_BATTERY_CHARGE + " real, "
			+ COLUMN_BATTERY_CHARGE_MODE + " text "
			+ ");";

	public PositionSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when positions.db does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Both version numbers are ignored; the table is rebuilt empty on any upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSITIONS);
		onCreate(db);
	}
}
