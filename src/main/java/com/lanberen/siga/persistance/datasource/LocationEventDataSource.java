/*
 * Maps LocationEvent objects to rows of the table locations and back, one column per field. A
 * caller opens the source, saves, reads or deletes, then closes, and LocationEventDao does exactly
 * this for each call. Every row gets both a UUID _id and a numeric sequenceId; deletes match on
 * sequenceId. Reads rebuild the UUID fields and fill in random UUIDs where _id or account_id is
 * null. The battery's charge and mode are flattened into two columns and regrouped into a Battery
 * on read.
 */
package com.lanberen.siga.persistance.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lanberen.siga.model.Battery;
import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.persistance.helper.LocationEventSQLiteHelper;
import com.lanberen.siga.util.EnumUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocationEventDataSource {
    // Database Fields
    private SQLiteDatabase database;
    private LocationEventSQLiteHelper dbHelper;

    /**
     * Projection for getAllLocations. cursorToLocation finds each column by name, so the order
     * here does not affect the mapping.
     */
    private String[] allColumns = {
        "_id",
        "sequenceId",
        "user_id",
        "document_id",
        "document_country",
        "account_id",
        "account_id",
        "account_name",
        "lat",
        "lng",
        "accuracy",
        "speed",
        "altitude",
        "bearing",
        "time",
        "mode",
        "generated",
        "driver_status_id",
        "driver_status",
        "trip_status",
        "trip_id",
        "sent",
        "type",
        "terminal_id",
        "model",
        "provider",
        "charge",
        "charge_mode",
        "rule_code",
        "rule_value"
    };

    public LocationEventDataSource(Context context) {
        dbHelper = new LocationEventSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing through the helper ends the handle that open fetched, so any further call needs open
     * again.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Unlike deleteAll, this uses the current handle and does not open one itself, so open must
     * come first.
     */
    public void dropTable() {
        database.execSQL("DROP TABLE IF EXISTS locations");
    }

    /**
     * getId, getUserId, getType and getBattery are dereferenced with no null check, so each must
     * be set before saving. account_id, account_name and trip_id are left out of the insert when
     * null, which gives those columns their default.
     */
    public void saveLocation(LocationEvent location) {
        ContentValues values = new ContentValues();
        values.put("_id", location.getId().toString());
        values.put("sequenceId", location.getSequenceId());
        values.put("user_id", location.getUserId().toString());
        values.put("document_id", location.getDocumentId());
        values.put("document_country", location.getCountry());
        if (location.getAccountId() != null) {
            values.put("account_id", location.getAccountId().toString());
        }
        if (location.getAccountName() != null) {
            values.put("account_name", location.getAccountName());
        }
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        values.put("accuracy", location.getAccuracy());
        values.put("speed", location.getSpeed());
        values.put("altitude", location.getAltitude());
        values.put("bearing", location.getBearing());
        values.put("time", location.getTime());
        values.put("mode", location.getMode());
        values.put("generated", location.getGenerated());
        values.put("driver_status_id", location.getDriverStatusId());
        values.put("driver_status", location.getDriverStatus());
        values.put("trip_status", location.getTripStatus());
        if (location.getTripId() != null) {
            values.put("trip_id", location.getTripId().toString());
        }

        // Rule data is only stored for violation events
        if (location.getType().equals(EnumUtil.EventType.VIOLATION.getValor())) {
            values.put("rule_code", location.getRuleCode());
            values.put("rule_value", location.getRuleValue());
        }

        values.put("type", location.getType());
        values.put("model", location.getModel());
        values.put("terminal_id", location.getTerminalId());
        values.put("provider", location.getProvider());
        // Charge and charge mode go into two flat columns; cursorToLocation packs them back into a
        // new Battery.
        values.put("charge", location.getBattery().getCharge());
        values.put("charge_mode", location.getBattery().getChargeMode());
        database.insert("locations", null, values);
    }

    /**
     * Rows are matched by sequenceId, not _id. An event read through getAllLocations carries its
     * stored sequenceId, so deleting it removes that row and any other row with the same number.
     * For example, sequenceId 42 builds the clause sequenceId = 42.
     */
    public void deleteLocation(LocationEvent location) {
        long id = location.getSequenceId();
        database.delete("locations", "sequenceId = " + id, null);
    }

    /**
     * Opens and closes itself, so it closes the database under any caller that had already opened
     * this source.
     */
    public void deleteAll() {
        open();
        database.execSQL("delete from locations");
        close();
    }

    public List<LocationEvent> getAllLocations() {
        List<LocationEvent> locations = new ArrayList<>();

        Cursor cursor = database.query("locations", allColumns, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is true, so the list comes back
        // empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocationEvent locationEvent = cursorToLocation(cursor);
            locations.add(locationEvent);
            cursor.moveToNext();
        }

        cursor.close();

        return locations;
    }

    /**
     * Columns are looked up by name. getColumnIndex returns -1 for a name missing from the
     * projection, so every name read here must also appear in allColumns.
     */
    private LocationEvent cursorToLocation(Cursor cursor) {
        LocationEvent location = new LocationEvent();
        String id = cursor.getString(cursor.getColumnIndex("_id"));
        // A null _id gets a fresh random UUID, so such a row reads back with a different id on
        // each read. Deletes still reach it, because they use sequenceId.
        if (id == null) {
            location.setId(UUID.randomUUID());
        } else {
            location.setId(UUID.fromString(id));
        }

        // This stored sequenceId is the key that deleteLocation uses later to remove the row.
        location.setSequenceId(cursor.getLong(cursor.getColumnIndex("sequenceId")));
        String userId = cursor.getString(cursor.getColumnIndex("user_id"));
        if (userId != null) {
            location.setUserId(UUID.fromString(userId));
        }
        location.setDocumentId(cursor.getString(cursor.getColumnIndex("document_id")));
        location.setCountry(cursor.getString(cursor.getColumnIndex("document_country")));

        String accountId = cursor.getString(cursor.getColumnIndex("account_id"));
        // A null account_id also becomes a random UUID, while a null user_id leaves the user id
        // unset.
        if (accountId == null) {
            location.setAccountId(UUID.randomUUID());
        } else {
            location.setAccountId(UUID.fromString(accountId));
        }
        location.setAccountName(cursor.getString(cursor.getColumnIndex("account_name")));
        location.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
        location.setSpeed(cursor.getInt(cursor.getColumnIndex("speed")));
        location.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
        location.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
        location.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        location.setMode(cursor.getString(cursor.getColumnIndex("mode")));
        location.setGenerated(cursor.getLong(cursor.getColumnIndex("generated")));
        location.setRuleCode(cursor.getString(cursor.getColumnIndex("rule_code")));
        location.setRuleValue(cursor.getString(cursor.getColumnIndex("rule_value")));
        location.setDriverStatusId(cursor.getInt(cursor.getColumnIndex("driver_status_id")));
        location.setDriverStatus(cursor.getString(cursor.getColumnIndex("driver_status")));
        String tripStatus = cursor.getString(cursor.getColumnIndex("trip_status"));
        // A null trip status leaves the event's own default in place instead of setting null.
        if (tripStatus != null) {
            location.setTripStatus(tripStatus);
        }
        String tripId = cursor.getString(cursor.getColumnIndex("trip_id"));
        // Only a non-empty trip_id is parsed, so an empty string stays unset instead of failing
        // inside UUID.fromString.
        if (tripId != null && !tripId.equals("")) {
            location.setTripId(UUID.fromString(tripId));
        }
        location.setType(cursor.getString(cursor.getColumnIndex("type")));
        location.setTerminalId(cursor.getString(cursor.getColumnIndex("terminal_id")));
        location.setModel(cursor.getString(cursor.getColumnIndex("model")));
        location.setProvider(cursor.getString(cursor.getColumnIndex("provider")));
        // A new Battery is built for each row from the two flattened columns.
        Battery battery = new Battery();
        battery.setCharge(cursor.getFloat(cursor.getColumnIndex("charge")));
        battery.setChargeMode(cursor.getString(cursor.getColumnIndex("charge_mode")));
        location.setBattery(battery);
        return location;
    }

    public int getLocationCount() {
        return 0;
    }

    public int setLocationsSent(List<LocationEvent> locations) {
        return 0;
    }
}
