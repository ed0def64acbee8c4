package com.lanberen.siga.persistance.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns messages.db and its messages table, used through MessagesDataSource. That class's
 * allColumns must stay in step with the columns created here.
 */
public class MessageSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_MESSAGES = "messages";
	/**
	 * integer primary key autoincrement, so SQLite assigns the id on insert and
	 * MessagesDataSource reads the row back by it.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_BODY = "body";
	public static final String COLUMN_SENDER_ID = "sender_id";
	public static final String COLUMN_SENDER = "sender";
	public static final String COLUMN_RECEIVER_ID = "receiver_id";
	public static final String COLUMN_RECEIVER = "receiver";
	/**
	 * Dates are milliseconds since the epoch.
	 */
	public static final String COLUMN_DATE_SENT = "date_sent";
	public static final String COLUMN_DATE_RECEIVED = "date_received";

	private static final String DATABASE_NAME = "messages.db";
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_MESSAGES + "(" + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_BODY + " text, "
			+ COLUMN_SENDER_ID + " text, "
			+ COLUMN_SENDER + " text, "
			+ COLUMN_RECEIVER_ID + " text, "
			+ COLUMN_RECEIVER + " text, "
			+ COLUMN_DATE_SENT + " integer, "
			+ COLUMN_DATE_RECEIVED + " integer"
			+ ");";

	public MessageSQLiteHelper(Context context) {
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
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		onCreate(db);
	}
}
