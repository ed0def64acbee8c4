/*
 * Static front for the location-event table. Each method builds its own LocationEventDataSource,
 * opens it, does one job and closes it, so no connection outlives a call. The two saves and
 * clearUnsentLocationBuffer share the class lock. clearUnsentLocationBuffer reads every stored
 * event through getLocationEvents, deletes those same rows through deleteLocations, and hands the
 * list back, so the caller then holds the only copy.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.LocationEvent;
import com.lanberen.siga.persistance.datasource.LocationEventDataSource;

import java.util.List;

public class LocationEventDao {

    public static synchronized void saveLocation(Context context, LocationEvent location) {
        LocationEventDataSource dataSource = new LocationEventDataSource(context);
        dataSource.open();
        dataSource.saveLocation(location);
        dataSource.close();
    }

    /**
     * A null or empty list returns without touching the database. Otherwise one open covers the
     * whole batch: three events give one open, three inserts and one close.
     */
    public static synchronized void saveLocations(Context context, List<LocationEvent> locations) {
        if (locations != null && locations.size() > 0) {
            LocationEventDataSource dataSource = new LocationEventDataSource(context);
            dataSource.open();
            for (LocationEvent locationEvent : locations) {
                dataSource.saveLocation(locationEvent);
            }
            dataSource.close();
        }
    }

    /**
     * Private, so the only reads of the whole table go through clearUnsentLocationBuffer, under
     * its lock.
     */
    private static List<LocationEvent> getLocationEvents(Context context) {
        LocationEventDataSource dataSource = new LocationEventDataSource(context);
        dataSource.open();
        List<LocationEvent> events = dataSource.getAllLocations();
        dataSource.close();

        return events;
    }

    public static int getLocationCount(Context context) {
        LocationEventDataSource dataSource = new LocationEventDataSource(context);
        dataSource.open();
        int count = dataSource.getLocationCount();
        dataSource.close();
        return count;
    }

    /**
     * Opens and closes the source around each single delete, and a null list throws on iteration.
     * It is not synchronized itself, so only calls made through clearUnsentLocationBuffer run
     * under the class lock.
     */
    public static void deleteLocations(Context context, List<LocationEvent> locationEvents) {
        LocationEventDataSource dataSource = new LocationEventDataSource(context);
        for (LocationEvent event : locationEvents) {
            dataSource.open();
            dataSource.deleteLocation(event);
            dataSource.close();
        }
    }

    /**
     * Synchronized, as the saves are, so two callers cannot both read and receive the same rows,
     * and no event is saved between the read and the delete, which removes rows by sequence id.
     */
    public static synchronized List<LocationEvent> clearUnsentLocationBuffer(Context context) {
        List<LocationEvent> locationEvents = getLocationEvents(context);
        deleteLocations(context, locationEvents);
        return locationEvents;
    }
}
