/*
 * Stores Violation objects as rows of the violations table and reads them back as new Violation
 * objects. The ViolationSQLiteHelper supplies the database, and open() must run before
 * createViolation, deleteViolation, dropTable or getAllViolations, because each of them uses the
 * database field that open() sets, which is null until then. createViolation writes a row and then
 * reads it back by its new id through cursorToViolation, the same mapper getAllViolations applies
 * to each row. deleteAll opens and closes the helper itself, so a caller needs open() again before
 * further calls.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.helper.ViolationSQLiteHelper;

import java.util.ArrayList;

/**
 * One instance owns one helper; the connection it hands out is shared by every method here until
 * close().
 */
public class ViolationDataSource {

    /**
     * Set by open(); after close() it still refers to the closed connection, so open() has to run
     * again first.
     */
    private SQLiteDatabase database;
    private ViolationSQLiteHelper dbHelper;
    /**
     * Projection used by every query here. Each name must exist in the violations table or the
     * query fails. cursorToViolation looks columns up by name, so their order here does not matter.
     */
    private String[] allColumns = {ViolationSQLiteHelper.COLUMN_ID,
            ViolationSQLiteHelper.COLUMN_USER_ID,
            ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_ID,
            ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_COUNTRY,
            ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_ID,
            ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_NAME,
            ViolationSQLiteHelper.COLUMN_LAT,
            ViolationSQLiteHelper.COLUMN_LNG,
            ViolationSQLiteHelper.COLUMN_ACCURACY,
            ViolationSQLiteHelper.COLUMN_SPEED,
            ViolationSQLiteHelper.COLUMN_ALTITUDE,
            ViolationSQLiteHelper.COLUMN_BEARING,
            ViolationSQLiteHelper.COLUMN_TIME,
            ViolationSQLiteHelper.COLUMN_TIME_ELAPSED,
            ViolationSQLiteHelper.COLUMN_MODE,
            ViolationSQLiteHelper.COLUMN_DATE_GENERATED,
            ViolationSQLiteHelper.COLUMN_DRIVER_STATUS_ID,
            ViolationSQLiteHelper.COLUMN_DRIVER_STATUS,
            ViolationSQLiteHelper.COLUMN_TRIP_STATUS_ID,
            ViolationSQLiteHelper.COLUMN_TRIP_STATUS,
            ViolationSQLiteHelper.COLUMN_TRIP_ID,
            ViolationSQLiteHelper.COLUMN_SENT,
            ViolationSQLiteHelper.COLUMN_TYPE,
            ViolationSQLiteHelper.COLUMN_VALUE,
            ViolationSQLiteHelper.COLUMN_RULE_TYPE,
            ViolationSQLiteHelper.COLUMN_RULE_NAME,
            ViolationSQLiteHelper.COLUMN_RULE_VALUE
    };

    /**
     * Only builds the helper; no database file is opened or created until open().
     */
    public ViolationDataSource(Context context) {
        dbHelper = new ViolationSQLiteHelper(context);
    }

    /**
     * The first call on a fresh install creates violations.db and runs the helper's onCreate; a
     * stored version lower than the helper's runs onUpgrade, which wipes the table.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * After this, inserts and queries fail with a missing-table error until the table exists
     * again; the helper only recreates it in onCreate or onUpgrade.
     */
    public void dropTable(){
        database.execSQL("DROP TABLE IF EXISTS " + ViolationSQLiteHelper.TABLE_VIOLATIONS);
    }


    /**
     * Returns a copy read back from the database, carrying the generated local id; the argument's
     * own local id is not written, since _id is autoincrement.
     */
    public Violation createViolation(Violation violation) {

        ContentValues values = new ContentValues();
        values.put(ViolationSQLiteHelper.COLUMN_USER_ID, violation.getUserId());
        values.put(ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_ID, violation.getUserDocumentId());
        values.put(ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_COUNTRY, violation.getUserDocumentCountry());
        values.put(ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_ID, violation.getUserAccountId());
        values.put(ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_NAME, violation.getUserAccountName());
        values.put(ViolationSQLiteHelper.COLUMN_LAT, violation.getLatitude());
        values.put(ViolationSQLiteHelper.COLUMN_LNG, violation.getLongitude());
        values.put(ViolationSQLiteHelper.COLUMN_ACCURACY, violation.getAccuracy());
        values.put(ViolationSQLiteHelper.COLUMN_SPEED, violation.getSpeed());
        values.put(ViolationSQLiteHelper.COLUMN_ALTITUDE, violation.getAltitude());
        values.put(ViolationSQLiteHelper.COLUMN_BEARING, violation.getBearing());
        values.put(ViolationSQLiteHelper.COLUMN_TIME, violation.getTime());
        values.put(ViolationSQLiteHelper.COLUMN_TIME_ELAPSED, violation.getTimeElapsed());
        values.put(ViolationSQLiteHelper.COLUMN_MODE, violation.getMode());
        values.put(ViolationSQLiteHelper.COLUMN_DRIVER_STATUS_ID, violation.getDriverStatusId());
        values.put(ViolationSQLiteHelper.COLUMN_DRIVER_STATUS, violation.getDriverStatus());
        values.put(ViolationSQLiteHelper.COLUMN_TRIP_STATUS_ID, violation.getTripStatusId());
        values.put(ViolationSQLiteHelper.COLUMN_TRIP_STATUS, violation.getTripStatus());
        values.put(ViolationSQLiteHelper.COLUMN_TYPE, violation.getType());
        values.put(ViolationSQLiteHelper.COLUMN_VALUE, violation.getValue());
        values.put(ViolationSQLiteHelper.COLUMN_RULE_VALUE, violation.getRuleValue());
        values.put(ViolationSQLiteHelper.COLUMN_RULE_NAME, violation.getRuleName());
        values.put(ViolationSQLiteHelper.COLUMN_RULE_TYPE, violation.getRuleType());

        // insert returns the new row id, for example 7, or -1 if the insert fails.
        long insertId = database.insert(ViolationSQLiteHelper.TABLE_VIOLATIONS, null,
                values);
        // With insertId 7 the selection is "_id = 7", which matches exactly the row just written;
        // with -1 it matches nothing.
        Cursor cursor = database.query(ViolationSQLiteHelper.TABLE_VIOLATIONS,
                allColumns, ViolationSQLiteHelper.COLUMN_ID + " = " + insertId, null,
                null, null, null);
        // On an empty cursor this returns false, and the reads in cursorToViolation then throw, so
        // a failed insert surfaces as an exception here.
        cursor.moveToFirst();
        Violation newViolation = cursorToViolation(cursor);
        cursor.close();
        return newViolation;
    }

    /**
     * The violation must carry the local id read back from this table; an id with no matching row
     * deletes nothing and raises no error.
     */
    public void deleteViolation(Violation violation) {
        long id = violation.getLocalId();
        database.delete(ViolationSQLiteHelper.TABLE_VIOLATIONS, ViolationSQLiteHelper.COLUMN_ID
                + " = " + id, null);
    }

    /**
     * Opens its own connection and closes the helper when done, which also closes any connection
     * an earlier open() set in the database field.
     */
    public void deleteAll() {

        open();
        // Removes every row but keeps the table, unlike dropTable; autoincrement ids keep counting
        // from their last value.
        database.execSQL("delete from violations");
        close();

    }

    /**
     * Returns an empty list when the table has no rows; no ORDER BY is given, so row order is
     * whatever SQLite returns.
     */
    public ArrayList<Violation> getAllViolations() {

        ArrayList<Violation> violations = new ArrayList<Violation>();

        Cursor cursor = database.query(ViolationSQLiteHelper.TABLE_VIOLATIONS,
                allColumns, null, null, null, null, null);

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Violation violation = cursorToViolation(cursor);
            violations.add(violation);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return violations;
    }

    /**
     * Reads whichever row the cursor currently points at and does not move it; each column is
     * found by name, so a name missing from allColumns yields index -1 and the read fails.
     */
    private Violation cursorToViolation(Cursor cursor) {
        Violation violation = new Violation();

        // For a NULL column the getLong, getInt, getFloat and getDouble reads give 0, while
        // getString gives null.
        violation.setLocalId(cursor.getLong(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_ID)));
        violation.setUserId(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_USER_ID)));
        violation.setUserDocumentId(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_ID)));
        violation.setUserDocumentCountry(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_USER_DOCUMENT_COUNTRY)));
        violation.setUserAccountId(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_ID)));
        violation.setUserAccountName(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_USER_ACCOUNT_NAME)));
        violation.setLatitude(cursor.getDouble(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_LAT)));
        violation.setLongitude(cursor.getDouble(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_LNG)));
        violation.setAccuracy(cursor.getFloat(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_ACCURACY)));
        violation.setSpeed(cursor.getFloat(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_SPEED)));
        violation.setAltitude(cursor.getDouble(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_ALTITUDE)));
        violation.setBearing(cursor.getFloat(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_BEARING)));
        violation.setTime(cursor.getLong(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_TIME)));
        violation.setTimeElapsed(cursor.getLong(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_TIME_ELAPSED)));
        violation.setMode(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_MODE)));
        violation.setDriverStatusId(cursor.getInt(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_DRIVER_STATUS_ID)));
        violation.setDriverStatus(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_DRIVER_STATUS)));
        violation.setTripStatusId(cursor.getInt(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_TRIP_STATUS_ID)));
        violation.setTripStatus(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_TRIP_STATUS)));
        violation.setType(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_TYPE)));
        // value, rule_value and rule_type are declared real in the table; getLong and getInt drop
        // any fraction, so a stored 2.5 comes back as 2.
        violation.setValue(cursor.getLong(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_VALUE)));
        violation.setRuleValue(cursor.getLong(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_RULE_VALUE)));
        violation.setRuleType(cursor.getInt(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_RULE_TYPE)));
        violation.setRuleName(cursor.getString(cursor.getColumnIndex(ViolationSQLiteHelper.COLUMN_RULE_NAME)));

        return violation;
    }
}
