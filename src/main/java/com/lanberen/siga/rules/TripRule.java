/*
 * Easy Rules rule that warns about continuous driving: it checks each fix's speed against 5 km/h,
 * counts how long movement has lasted, and fires once that exceeds two minutes. It then records an
 * EXCEED_HOURS_SERVICE violation and raises alert 6 with speech. All the counting happens in
 * when(), which changes movingSince and slowSince on every call, so each evaluation counts as one
 * observed fix and the count resets itself when the rule fires.
 */
package com.lanberen.siga.rules;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.speech.tts.TextToSpeech;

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

@Rule(name = "trip rule", priority = 1)
public class TripRule {

    private Context context;
    /**
     * movingSince is the fix time when movement started (0 means not counting). slowSince is the
     * wall-clock time when slowness was first seen (0 means not stopped).
     */
    private long movingSince = 0;
    private long slowSince = 0;
    /**
     * Kept as a double for the comparisons; then() casts it to long, 120,000, when recording.
     */
    private double max_interval =1000*60*2; //esperar 2 minutos

    private double standby_interval=1000*20; //aguardar 20 segundos parado antes de reiniciar a contagem
    private TextToSpeech tts;

    //configs
    private double speed = 5.0;

    public TripRule(Context context) {
        this.context = context;

        tts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.ROOT);
            }
        });
    }

    @Condition
    public boolean when(@Fact("location") Location location) {
        // getSpeed() is in m/s and is scaled by 3.6 below: 2 m/s is 7.2 km/h, above the 5 km/h
        // threshold, while 1 m/s, 3.6 km/h, counts as slow.
        double currentSpeed = location.getSpeed();

        if(((currentSpeed*3.6)) > speed){
            slowSince=0;
            if(movingSince!=0){
                // Example: with movingSince at 1,000,000 and the clock at 1,125,000 on a fast fix,
                // 125,000 ms exceeds 120,000, so the rule fires and movingSince drops to 0, making
                // the next fast fix start a new two-minute count.
                if((System.currentTimeMillis() - movingSince) > max_interval){
                    movingSince=0;
                    return true;

                }else{
                    return false;
                }

            }else{
                // The first fast fix only starts the count and falls through to return false.
                movingSince=location.getTime();
            }

        }else{
            // A fast fix clears slowSince, so only an unbroken slow spell longer than 20 s resets
            // the count.
            if(movingSince>0){
                //se o veiculo ficar 20 segundos parado ele reseta o tempo do movingSince novamente
                if(slowSince==0){
                    // The first slow fix of a spell only records the time; a slow fix more than
                    // 20,000 ms later clears both counters, so the count of movement starts again
                    // from zero.
                    slowSince = System.currentTimeMillis();
                }else{
                    if((System.currentTimeMillis() - slowSince) > standby_interval){
                        slowSince=0;
                        movingSince=0;
                    }
                }
            }
        }

        return false;
    }

    @Action(order = 1)
    public void then(Facts facts) throws Exception {
        Location location = facts.get("location");

        // The runnable is run directly, so the save happens on the thread evaluating the rules and
        // before the notification changes; PositionRule and SpeedRule start a new thread instead.
        Runnable runnable = () -> {
            // The rule value 120,000 ms from max_interval and a measured value of 0 go with the
            // violation.
            LocationPollingTask.saveLocation(context, location, EnumUtil.EventType.VIOLATION, EnumUtil.Rule.EXCEED_HOURS_SERVICE, (long) max_interval, 0);
        };

        runnable.run();
        // Cancelling first makes notification 6 be posted anew on each firing.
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
        v.setRuleValue((long) max_interval);
        v.setValue(0L);

        return v;
    }

    private void cancelNotification() {
        NotificationUtil.cancelNotification(context, 6);
    }

    private void showNotification() {
        NotificationUtil.setNotification(context,
                MainActivity.class,
                6,
                context.getString(R.string.title_notification_trip_exceed_hours_service_rule),
                "",
                R.drawable.ic_warning_speed,
                true, Color.RED, true);

        // QUEUE_FLUSH cuts off any earlier utterance, so the title is spoken at once.
        tts.speak(context.getString(R.string.title_notification_trip_exceed_hours_service_rule), TextToSpeech.QUEUE_FLUSH, null);
    }
}
