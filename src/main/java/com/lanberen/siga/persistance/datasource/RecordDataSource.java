/*
 * Keeps Record objects in a SQLite "records" table as JSON text, keyed by a caller-supplied UUID
 * string in _id. Each write turns the Record into JSON with the one Gson instance, and each read
 * turns the "record" column back into a Record. createRecord, deleteRecord, getRecords and
 * updateRecord need open to have been called first. dropTable and deleteAll open and close the
 * helper themselves, so the data source must be reopened after them.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Record;
import com.lanberen.siga.persistance.helper.RecordSQLiteHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RecordDataSource {
    // Database fields
    private SQLiteDatabase database;
    private RecordSQLiteHelper dbHelper;
    private String[] allColumns = {"_id","record"};
    private Gson gson;

    public RecordDataSource(Context context) {
        this.dbHelper = new RecordSQLiteHelper(context);
        this.gson = new Gson();
    }

    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }

    public void dropTable(){
        this.open();
        this.database.execSQL("DROP TABLE IF EXISTS records");
        this.close();
    }

    public void deleteAll() {
        this.open();
        database.execSQL("delete from records");
        this.close();
    }

    /**
     * Returns the same Record it was given, not a re-read row. The result of insert is ignored, so
     * an insert that fails, for example on a UUID already present as _id, is not reported.
     */
    public Record createRecord(UUID id, Record record) {
        ContentValues values = new ContentValues();
        values.put("_id",id.toString());
        values.put("record",gson.toJson(record));
        database.insert("records", null, values);
        return record;
    }

    public void deleteRecord(UUID id) {
        database.delete("records", "_id = ?", new String[]{id.toString()});
    }

    public List<Record> getRecords() {
        List<Record> records = new ArrayList<Record>();

        Cursor cursor = database.query("records", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The column is looked up by name, so the order of allColumns does not affect this
            // read.
            Record record = gson.fromJson(cursor.getString(cursor.getColumnIndex("record")),Record.class);
            records.add(record);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return records;
    }

    public Record updateRecord(UUID id, Record record) {
        ContentValues values = new ContentValues();
        values.put("record",gson.toJson(record));
        // Replaces the whole JSON text of the row with this UUID. If no row has it, nothing is
        // written and the given record is still returned.
        database.update("records",values,"_id = ?",new String[]{id.toString()});
        return record;
    }
}
