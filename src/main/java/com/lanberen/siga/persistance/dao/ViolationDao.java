/*
 * Static wrapper over ViolationDataSource that keeps violations stored until they are sent. Each
 * call opens and closes its own source. saveViolations puts a batch under one open.
 * clearUnsentViolationBuffer, the only synchronized method, reads every row and deletes each one
 * before returning them.
 */
package com.lanberen.siga.persistance.dao;

import android.content.Context;

import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.datasource.ViolationDataSource;

import java.util.List;

public class ViolationDao {
    public static void saveViolation(Context context, Violation violation) {
        ViolationDataSource dataSource = new ViolationDataSource(context);
        dataSource.open();
        dataSource.createViolation(violation);
        dataSource.close();
    }

    /**
     * A null or empty list does nothing. Otherwise a single open covers all inserts.
     */
    public static void saveViolations(Context context, List<Violation> violations) {
        if (violations != null && violations.size() > 0) {
            ViolationDataSource dataSource = new ViolationDataSource(context);
            dataSource.open();
            for (Violation violation : violations) {
                dataSource.createViolation(violation);
            }
            dataSource.close();
        }
    }

    /**
     * Private; the full read is used only by clearUnsentViolationBuffer.
     */
    private static List<Violation> getViolations(Context context) {
        ViolationDataSource dataSource = new ViolationDataSource(context);
        dataSource.open();
        List<Violation> violations = dataSource.getAllViolations();
        dataSource.close();
        return violations;
    }

    /**
     * Opens and closes once per violation. How a row is matched is left to
     * ViolationDataSource.deleteViolation.
     */
    public static void deleteViolations(Context context, List<Violation> violations) {
        ViolationDataSource dataSource = new ViolationDataSource(context);
        for (Violation violation : violations) {
            dataSource.open();
            dataSource.deleteViolation(violation);
            dataSource.close();
        }
    }

    /**
     * The class lock makes a concurrent second clear wait until the first has deleted its rows.
     */
    public static synchronized List<Violation> clearUnsentViolationBuffer(Context context) {
        List<Violation> violations = getViolations(context);
        deleteViolations(context, violations);
        return violations;
    }
}
