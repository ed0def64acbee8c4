/*
 * Easy Rules rule for overspeeding: it converts each fix's speed from m/s to km/h and compares it
 * with the stored maximum. When the speed is over, it records a violation through
 * LocationPollingTask, posts a speed notification and speaks its title. when() and then() share
 * timeLastPosition: when() clears it and the notifications on every fix at or under the limit, and
 * then() reads it to choose between the two rules and stores the fix time. A maximum of 0 or less
 * turns the check off.
 */
package com.lanberen.siga.rules;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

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

import java.util.Locale;
import java.util.UUID;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Fact;
import org.jeasy.rules.annotation.Rule;
import org.jeasy.rules.api.Facts;

/**
 * The first fix over the stored maximum records MAX_SPEED_EXCEEDED with notification 3. A later
 * over-limit fix more than 30 s after the previous one that drew a rule records the 30-second
 * rule with notification 4.
 */
@Rule(name = "speed rule", description = "speed máx rule", priority = 1)
public class SpeedRule {

    private Context context;
    /**
     * Text-to-speech engine created once per rule instance and used to speak the notification
     * title.
     */
    private TextToSpeech tts;
    /**
     * Fix time of the last over-limit location that drew a rule, or 0 while under the limit. It
     * decides which of the two rules then() records.
     */
    private long timeLastPosition;


    public SpeedRule(Context context) {
        this.context = context;

        tts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.ROOT);
            }
        });
    }

    @Condition
    public boolean when(@Fact("location") Location location) {
        // The cast truncates: 16.9 m/s is 60.84 km/h and is stored as 60, which does not exceed a
        // maximum of 60.
        int speed = (int) (location.getSpeed()*3.6);
        int maxSpeed = SharedPreferencesDS.getMaxSpeedAllowed(context);

        if (maxSpeed > 0 && speed > maxSpeed) {
            return true;

        } else {
            // Clearing here makes the next over-limit fix count as a first one, so it records
            // MAX_SPEED_EXCEEDED again.
            timeLastPosition = 0;
            cancelNotification();//cancel notification if not in violation

            return false;
        }
    }

    private void cancelNotification() {
        // Ids 3 and 4 are the two ids showNotification() posts under.
        if (NotificationUtil.isNotificationVisible(context, 3)) {
            NotificationUtil.cancelNotification(context, 3);
        }

        if (NotificationUtil.isNotificationVisible(context, 4)) {
            NotificationUtil.cancelNotification(context, 4);
        }
    }

    @Action(order = 1)
    public void then(Facts facts) throws Exception {
        Location location = facts.get("location");

        EnumUtil.Rule ruleViolation = null;
        Thread thread = null;

        // Example with a 60 km/h limit: over-limit fixes at fix times 100,000, 120,000 and 131,000
        // ms give MAX_SPEED_EXCEEDED, then nothing (a 20 s gap), then the 30-second rule (a 31 s
        // gap), leaving timeLastPosition at 131,000.
        if (timeLastPosition == 0) {
            ruleViolation = EnumUtil.Rule.MAX_SPEED_EXCEEDED;

            thread = new Thread(() -> {
                // The save runs on a separate thread that is started only when the alert is
                // posted; the stored limit and the truncated km/h speed go along as values.
                LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.VIOLATION, EnumUtil.Rule.MAX_SPEED_EXCEEDED, SharedPreferencesDS.getMaxSpeedAllowed(context),
                        (long) (location.getSpeed() * 3.6));
            });

        } else if ((location.getTime() - timeLastPosition) > 1000*30) {
            ruleViolation = EnumUtil.Rule.MAX_SPEED_EXCEEDED_MORE_THAN_30s;

            thread = new Thread(() -> {
                LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.VIOLATION, EnumUtil.Rule.MAX_SPEED_EXCEEDED_MORE_THAN_30s, SharedPreferencesDS.getMaxSpeedAllowed(context),
                        (long) (location.getSpeed() * 3.6));
            });
        }

        // An over-limit fix within 30 s of the last one that drew a rule draws none and keeps that
        // one's time.
        if (ruleViolation == null) {
            return;
        }

        // If the notification whose id equals the rule's value is already visible, nothing is
        // saved or shown, yet timeLastPosition still advances below.
        if (!NotificationUtil.isNotificationVisible(context, ruleViolation.getValor())) {
            if (thread != null) {
                thread.start();
                showNotification(location, ruleViolation.getValor());
            }
        }

        // Updated on every over-limit fix that draws a rule, so the 30 s check measures from the
        // first over-limit fix or the last 30-second rule.
        timeLastPosition = location.getTime();
    }

    private Violation setViolation(Location location, EnumUtil.Rule rule) {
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

        v.setRuleValue((long) SharedPreferencesDS.getMaxSpeedAllowed(context));
        v.setValue((long) (location.getSpeed() * 3.6));

        return v;
    }

    private void showNotification(Location location, int valueRule) {
        // Speed is shown in whole km/h, truncated the same way as in when().
        String text = context.getString(R.string.text_notification_speed_rule)
                + ": " + (int) (location.getSpeed() * 3.6) + " km/h";
        int id = 0;
        int color = NotificationCompat.COLOR_DEFAULT;

        // The first rule uses id 3 with the default color and the 30-second rule uses id 4 in red,
        // the same ids when() cancels.
        if (valueRule == EnumUtil.Rule.MAX_SPEED_EXCEEDED.getValor()) {
            id = 3;
            color = NotificationCompat.COLOR_DEFAULT;

        } else if (valueRule == EnumUtil.Rule.MAX_SPEED_EXCEEDED_MORE_THAN_30s.getValor()) {
            id = 4;
            color = Color.RED;
        }

        NotificationUtil.setNotification(context,
                MainActivity.class,
                id,
                context.getString(R.string.title_notification_speed_rule),
                text,
                R.drawable.ic_warning_speed,
                true, color, true);

        // QUEUE_FLUSH drops any utterance still queued, so back-to-back alerts speak only the
        // latest.
        tts.speak(context.getString(R.string.title_notification_speed_rule), TextToSpeech.QUEUE_FLUSH, null);
    }

}
