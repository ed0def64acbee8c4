/*
 * Static wrapper over PositionDataSource for buffered positions, with each call opening and
 * closing its own source. savePositions puts a whole batch under one open.
 * clearUnsentPositionBuffer reads every position, deletes each one through deletePositions, and
 * returns the list it removed. Only that method takes the class lock; the saves here do not.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.Position;
import com.lanberen.siga.persistance.datasource.PositionDataSource;

import java.util.List;

public class PositionDao {
    public static void savePosition(Context context, Position position) {
        PositionDataSource dataSource = new PositionDataSource(context);
        dataSource.open();
        dataSource.createPosition(position);
        dataSource.close();
    }

    /**
     * A null or empty list returns with no database access. Otherwise every insert shares the
     * single open.
     */
    public static void savePositions(Context context, List<Position> positions) {
        if (positions != null && positions.size() > 0) {
            PositionDataSource dataSource = new PositionDataSource(context);
            dataSource.open();
            for (Position position : positions) {
                dataSource.createPosition(position);
            }
            dataSource.close();
        }
    }

    /**
     * Private, so the full-table read is reached only through clearUnsentPositionBuffer.
     */
    private static List<Position> getPositions(Context context) {
        PositionDataSource dataSource = new PositionDataSource(context);
        dataSource.open();
        List<Position> positions = dataSource.getAllPositions();
        dataSource.close();
        return positions;
    }

    public static int getPositionCount(Context context) {
        PositionDataSource dataSource = new PositionDataSource(context);
        dataSource.open();
        int count = dataSource.getPositionCount();
        dataSource.close();
        return count;
    }

    /**
     * Opens and closes the source once per position, and a null list throws on iteration.
     */
    public static void deletePositions(Context context, List<Position> positions) {
        PositionDataSource dataSource = new PositionDataSource(context);
        for (Position position : positions) {
            dataSource.open();
            dataSource.deletePosition(position);
            dataSource.close();
        }
    }

    /**
     * The lock makes a second concurrent caller read only after the first one's deletes have
     * finished.
     */
    public static synchronized List<Position> clearUnsentPositionBuffer(Context context) {
        List<Position> positions = getPositions(context);
        deletePositions(context, positions);
        return positions;
    }
}
