package com.lanberen.siga.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.datasource.ViolationDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViolationDataSourceTest {

    @Test
    public void storesReadsBackAndDeletesAViolation() {
        ViolationDataSource dataSource = new ViolationDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        Violation violation = new Violation();
        violation.setUserId("u1");
        violation.setRuleName("SPEED");
        violation.setRuleValue(80L);
        violation.setLatitude(-23.5);
        violation.setLongitude(-46.6);
        violation.setAccuracy(5f);
        violation.setAltitude(700d);
        violation.setBearing(90f);
        violation.setSpeed(25f);
        violation.setTime(1000L);
        violation.setTimeElapsed(1L);
        violation.setDriverStatusId(1);
        violation.setTripStatusId(0);
        Violation stored = dataSource.createViolation(violation);

        assertEquals("u1", stored.getUserId());
        assertEquals(Long.valueOf(80L), stored.getRuleValue());
        assertEquals(1, dataSource.getAllViolations().size());

        dataSource.deleteViolation(stored);
        assertTrue(dataSource.getAllViolations().isEmpty());
        dataSource.close();
    }
}
