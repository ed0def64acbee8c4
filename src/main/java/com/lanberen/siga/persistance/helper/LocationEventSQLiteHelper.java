/*
 * Declares the locations table schema and creates it in its own file, locations.db. The public
 * constants name each column so other classes can build queries and ContentValues against them.
 * onCreate builds the table on first open, and onUpgrade throws away all rows and rebuilds it
 * whenever the stored version is below DATABASE_VERSION.
 */
package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationEventSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_LOCATIONS = "locations";
	public static final String COLUMN_ID = "_id";
	/**
	 * Kept as text, so comparisons and sorting on this column are string-based: "10" sorts before
	 * "9".
	 */
	public static final String COLUMN_SEQUENCE_ID = "sequenceId";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_DOCUMENT_ID = "document_id";
	public static final String COLUMN_DOCUMENT_COUNTRY = "document_country";
	public static final String COLUMN_ACCOUNT_ID = "account_id";
	public static final String COLUMN_ACCOUNT_NAME = "account_name";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LNG = "lng";
	public static final String COLUMN_ACCURACY = "accuracy";
	public static final String COLUMN_SPEED = "speed";
	public static final String COLUMN_ALTITUDE = "altitude";
	public static final String COLUMN_BEARING = "bearing";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_MODE = "mode";
	public static final String COLUMN_DATE_GENERATED = "generated";
	public static final String COLUMN_DRIVER_STATUS_ID = "driver_status_id";
	public static final String COLUMN_DRIVER_STATUS = "driver_status";
	public static final String COLUMN_TRIP_STATUS = "trip_status";
	public static final String COLUMN_TRIP_ID = "trip_id";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TERMINAL_ID = "terminal_id";
	public static final String COLUMN_MODEL = "model";
	public static final String COLUMN_PROVIDER = "provider";
	public static final String COLUMN_BATTERY_CHARGE = "charge";
	public static final String COLUMN_RULE_CODE = "rule_code";
	public static final String COLUMN_RULE_VALUE = "rule_value";
	public static final String COLUMN_BATTERY_CHARGE_MODE = "charge_mode";


	private static final String DATABASE_NAME = "locations.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, which empties the table.
	 */
	private static final int DATABASE_VERSION = 4;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_LOCATIONS + "(" + "" + COLUMN_ID + " text, "
			+ COLUMN_SEQUENCE_ID + " text, "
			+ COLUMN_USER_ID + " text, "
			+ COLUMN_DOCUMENT_ID + " text, "
			+ COLUMN_DOCUMENT_COUNTRY + " text, "
			+ COLUMN_ACCOUNT_ID + " text, "
			+ COLUMN_ACCOUNT_NAME + " text, "
			+ COLUMN_LAT + " integer, "
			+ COLUMN_LNG + " integer, "
			+ COLUMN_ACCURACY + " integer, "
			+ COLUMN_SPEED + " integer, "
			+ COLUMN_ALTITUDE + " integer, "
			+ COLUMN_BEARING + " integer, "
			+ COLUMN_TIME + " integer, "
			+ COLUMN_MODE + " text, "
			+ COLUMN_DATE_GENERATED + " integer, "
			+ COLUMN_DRIVER_STATUS_ID + " text, "
			+ COLUMN_DRIVER_STATUS + " text, "
			+ COLUMN_TRIP_STATUS + " text, "
			+ COLUMN_TRIP_ID + " text, "
			+ COLUMN_SENT + " integer, "
			+ COLUMN_TYPE + " text, "
			+ COLUMN_TERMINAL_ID + " text,"
			+ COLUMN_MODEL + " text,"
			+ COLUMN_PROVIDER + " text,"
			+ COLUMN_BATTERY_CHARGE + " integer,"
			+ COLUMN_RULE_CODE + " text,"
			+ COLUMN_RULE_VALUE + " text,"
			+ COLUMN_BATTERY_CHARGE_MODE + " text"
			+ ");";


	public LocationEventSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called by SQLiteOpenHelper only when locations.db is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * The old and new version numbers are ignored: every upgrade, whatever the step, discards all
	 * stored location rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
		onCreate(db);
	}
}
