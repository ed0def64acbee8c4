/*
 * Stores GPS positions in a SQLite "positions" table and reads them back as Position objects. The
 * constructor only builds the helper, and the database field stays null until open, so open must
 * be called before createPosition, deletePosition, getAllPositions or dropTable. createPosition
 * flattens a Position and its Battery into column values, inserts them and re-reads the new row
 * through cursorToPosition. getAllPositions uses the same mapping for every row. deleteAll opens
 * and closes the helper on its own, unlike the other methods.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Battery;
import com.lanberen.siga.model.Position;
import com.lanberen.siga.persistance.helper.PositionSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

public class PositionDataSource {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Hands out the database in open and is closed in close; the database field only holds the
     * handle it returned, so that handle is not usable after close.
     */
    private PositionSQLiteHelper dbHelper;
    /**
     * Order matters because cursorToPosition reads by index. A column added, removed or moved here
     * must be matched there.
     */
    private String[] allColumns = {"_id",
                                   "user_id",
                                   "user_document_id",
                                   "user_document_country",
                                   "user_account_id",
                                   "user_account_name",
                                   "lat",
                                   "lng",
                                   "accuracy",
                                   "speed",
                                   "altitude",
                                   "bearing",
                                   "time",
                                   "time_elapsed",
                                   "mode",
                                   "generated",
                                   "driver_status_id",
                                   "driver_status",
                                   "trip_status_id",
                                   "trip_status",
                                   "trip_id",
                                   "sent",
                                   "type",
                                   "charge",
                                   "charge_mode"};

    public PositionDataSource(Context context) {
        this.dbHelper = new PositionSQLiteHelper(context);
    }

    public void open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * Needs open first. After the table is dropped, queries and inserts on positions fail while it
     * is absent.
     */
    public void dropTable(){
        this.database.execSQL("DROP TABLE IF EXISTS positions");
    }

    /**
     * Requires an open database and a Position whose Battery is not null, because charge and
     * charge mode are read from it. The "sent" column is not given a value here.
     */
    public Position createPosition(Position position) {
        ContentValues values = new ContentValues();
        values.put("user_id",position.getUserId());
        values.put("user_document_id",position.getUserDocumentId());
        values.put("user_document_country",position.getUserDocumentCountry());
        values.put("user_account_id",position.getUserAccountId());
        values.put("user_account_name", position.getUserAccountName());
        values.put("lat", position.getLatitude());
        values.put("lng", position.getLongitude());
        values.put("accuracy", position.getAccuracy());
        values.put("speed", position.getSpeed());
        values.put("altitude", position.getAltitude());
        values.put("bearing", position.getBearing());
        values.put("time", position.getTime());
        values.put("time_elapsed", position.getTimeElapsed());
        values.put("mode", position.getMode());
        values.put("generated", position.getGenerated());
        values.put("driver_status_id", position.getDriverStatusId());
        values.put("driver_status", position.getDriverStatus());
        values.put("trip_status_id", position.getTripStatusId());
        values.put("trip_status", position.getTripStatus());
        values.put("trip_id", position.getTripId());
        values.put("type", position.getType());
        values.put("charge", position.getBattery().getCharge());
        values.put("charge_mode", position.getBattery().getChargeMode());

        // insert returns the new row's _id, or -1 if the insert fails, in which case the query
        // below finds no row.
        long insertId = database.insert("positions", null,values);

        // The row is read back so that the returned Position carries the _id SQLite assigned as
        // its local id. The caller's object is not returned. insertId is a long, so the selection
        // text is a plain number.
        Cursor cursor = database.query("positions",
                allColumns, "_id = " + insertId, null,null, null, null);

        // cursorToPosition reads only the current row, so the cursor must first be moved onto the
        // single matching row.
        cursor.moveToFirst();
        Position newPosition = cursorToPosition(cursor);
        cursor.close();
        return newPosition;
    }

    /**
     * Matches on the local id, which cursorToPosition fills from _id. Positions returned by
     * createPosition or getAllPositions therefore carry their row's id, while any other Position
     * has whatever local id it was given.
     */
    public void deletePosition(Position position) {
        long id = position.getLocalId();
        database.delete("positions", "_id = " + id, null);
    }

    public void deleteAll() {
        // Opens and closes the helper by itself. After it returns, open must be called again
        // before createPosition, deletePosition or getAllPositions.
        this.open();
        database.execSQL("delete from positions");
        this.close();
    }

    public ArrayList<Position> getAllPositions() {
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        ArrayList<Position> positions = new ArrayList<Position>();

        Cursor cursor = database.query("positions", allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Position position = cursorToPosition(cursor);
            positions.add(position);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return positions;
    }

    public int getPositionCount() {
        return 0;
    }

    public int setPositionsSent(List<Position> positionList) {
        return 0;
    }

    /**
     * Maps the current row by column index in allColumns order. Index 21 ("sent") is not read.
     * Indexes 23 and 24 (charge and charge mode) go into a new Battery that is attached to the
     * Position.
     */
    private Position cursorToPosition(Cursor cursor) {
        Position position = new Position();
        position.setLocalId(cursor.getLong(0));
        position.setUserId(cursor.getString(1));
        position.setUserDocumentId(cursor.getString(2));
        position.setUserDocumentCountry(cursor.getString(3));
        position.setUserAccountId(cursor.getString(4));
        position.setUserAccountName(cursor.getString(5));
        position.setLatitude(cursor.getDouble(6));
        position.setLongitude(cursor.getDouble(7));
        position.setAccuracy(cursor.getFloat(8));
        position.setSpeed(cursor.getFloat(9));
        position.setAltitude(cursor.getDouble(10));
        position.setBearing(cursor.getFloat(11));
        position.setTime(cursor.getLong(12));
        position.setTimeElapsed(cursor.getLong(13));
        position.setMode(cursor.getString(14));
        position.setGenerated(cursor.getString(15));
        position.setDriverStatusId(cursor.getInt(16));
        position.setDriverStatus(cursor.getString(17));
        position.setTripStatusId(cursor.getInt(18));
        position.setTripStatus(cursor.getString(19));
        position.setTripId(cursor.getLong(20));
        position.setType(cursor.getString(22));
        Battery battery = new Battery();
        battery.setCharge(cursor.getFloat(23));
        battery.setChargeMode(cursor.getString(24));
        position.setBattery(battery);
        return position;
    }
}
