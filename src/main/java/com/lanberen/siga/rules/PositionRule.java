/*
 * Easy Rules rule that flags a lost GPS signal: it fires when the latest fix is more than 30
 * minutes older than the device clock. It then records a NO_SIGNAL_GPS violation through
 * LocationPollingTask and raises alert notification 5. when() reads only the fix time, and then()
 * saves on a new thread so the caller does not wait for it.
 */
package com.lanberen.siga.rules;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.task.LocationPollingTask;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.util.EnumUtil;
import com.lanberen.siga.util.NetworkUtil;
import com.lanberen.siga.util.NotificationUtil;

import java.util.UUID;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Fact;
import org.jeasy.rules.annotation.Rule;
import org.jeasy.rules.api.Facts;

@Rule(name = "position rule", description = "position not found", priority = 1)
public class PositionRule {

    private Context context;

    public PositionRule(Context context) {
        this.context = context;
    }

    @Condition
    public boolean when(@Fact("location") Location location) {
        // Compares fix time with the wall clock, so a fix stamped 1,860,000 ms before now is over
        // the 1,800,000 ms limit and fires; the check keeps no state, so it fires on every
        // evaluation with a fix that old.
        return (System.currentTimeMillis() - location.getTime()) > (1000 * 60 * 30);//time should be greater than 30 minutes
    }

    @Action(order = 1)
    public void then(Facts facts) throws Exception {
        Location location = facts.get("location");

        new Thread(() -> {
            // No limit or measured value goes with this violation; SpeedRule passes its limit and
            // speed in these two places.
            LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.VIOLATION, EnumUtil.Rule.NO_SIGNAL_GPS, 0, 0);
        }).start();

        // Cancelling before posting makes notification 5 be posted anew each time the rule fires,
        // not just updated in place.
        cancelNotification();
        showNotification();
    }

    private  Violation setViolation(Location location, EnumUtil.Rule rule) {
        Motorist user = UserService.getMotorist(context);

        Violation v = new Violation();
        v.setUserId(UUID.randomUUID().toString());
        v.setUserDocumentId(user.getDocumentId());
        v.setUserDocumentCountry(user.getCountry());
        v.setLatitude(location.getLatitude());
        v.setLongitude(location.getLongitude());
        v.setAccuracy(location.getAccuracy());
        v.setSpeed((float)(location.getSpeed() * 3.6));
        v.setAltitude(location.getAltitude());
        v.setBearing(location.getBearing());
        v.setTime(location.getTime());
        v.setTimeElapsed(location.getTime());
        v.setMode(NetworkUtil.connectionType(context));
        v.setDriverStatusId(SharedPreferencesDS.getDriverStatus(context).getStatus());
        v.setDriverStatus(SharedPreferencesDS.getDriverStatus(context).getStatusText(context));
        v.setTripStatusId(SharedPreferencesDS.getTripStatus(context).getStatus());
        v.setTripStatus(SharedPreferencesDS.getTripStatus(context).getStatusText(context));
        v.setType("violation");

        v.setRuleName(rule.name());
        v.setRuleType(rule.getValor());

        v.setRuleValue(0L);
        v.setValue(0L);

        return v;
    }


    private void cancelNotification() {
        NotificationUtil.cancelNotification(context, 5);
    }

    private void showNotification() {
        NotificationUtil.setNotification(context,
                MainActivity.class,
                5,
                context.getString(R.string.title_notification_position_rule),
                "",
                R.drawable.ic_location_red,
                true, Color.RED, true);
    }
}
