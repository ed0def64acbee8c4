/*
 * Stores each denouncement as one Gson JSON string in the table denouncements, keyed by a UUID
 * string in _id. open must come before createDenouncement, deleteDenouncement, getDenouncements
 * and updateDenouncement, because they use the database field it sets. dropTable and deleteAll
 * open and close the source themselves. Reads turn every JSON row back into a Denouncement, so the
 * stored form follows that class's fields.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.persistance.helper.DenouncementSQLiteHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DenouncementDataSource {
	
	// Database Fields
	private SQLiteDatabase database;
	private DenouncementSQLiteHelper dbHelper;
	private Gson gson;
	
	/**
	 * Only the key and the JSON column; getDenouncements looks up the JSON column by name.
	 */
	private String[] allColumns = { "_id", "denouncement" };
	
	public DenouncementDataSource(Context context) {
		dbHelper = new DenouncementSQLiteHelper(context);
		gson = new Gson();
	}
	
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Closing through the helper ends the handle that open fetched, so a later call needs open
	 * again.
	 */
	public void close() {
		dbHelper.close();
	}
	
	public void dropTable() {
		open();
		database.execSQL("DROP TABLE IF EXISTS denouncements");
		close();
	}
	
	/**
	 * Opens and closes itself, which also ends any handle a caller had opened earlier.
	 */
	public void deleteAll() {
		open();
		database.execSQL("delete from denouncements");
		close();
	}
	
	public Denouncement createDenouncement(final UUID id, final Denouncement denouncement) {
		ContentValues values = new ContentValues();
		values.put("_id", id.toString());
		values.put("denouncement", gson.toJson(denouncement));

		// The UUID is stored in its own column, apart from the JSON. The method returns its
		// argument, not a row read back.
		database.insert("denouncements", null, values);
		
		return denouncement;
	}
	
	public void deleteDenouncement(final UUID id) {
		database.delete("denouncements", "_id = ?", new String[] { id.toString() });
	}
	
	public List<Denouncement> getDenouncements() {
		List<Denouncement> denouncements = new ArrayList<Denouncement>();

		Cursor cursor = database.query("denouncements", allColumns, null, null, null,
				null, null);

		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list comes back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Denouncement denouncement = gson.fromJson(
					cursor.getString(cursor.getColumnIndex("denouncement")),
					Denouncement.class);

			denouncements.add(denouncement);
			cursor.moveToNext();
		}

		cursor.close();
		
		return denouncements;
	}

	public Denouncement updateDenouncement(final UUID id, final Denouncement denouncement) {
		ContentValues values = new ContentValues();
		values.put("denouncement", gson.toJson(denouncement));

		// Only the JSON column is rewritten. An id with no matching row changes nothing, and the
		// argument is still returned.
		database.update("denouncements", values,
				"_id = ?", new String[] { id.toString() });

		return denouncement;
	}
}
