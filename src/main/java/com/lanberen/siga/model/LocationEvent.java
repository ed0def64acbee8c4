/*
 * A plain bean that Jackson reads and writes through its getters and setters, ignoring unknown
 * JSON fields. The Location constructor seeds it from an Android fix. The fields cover who made
 * the event (user, document, companies), where (the fix's measures), when (fix and creation
 * times), what state applied (driver, trip, type, rule) and the device (model, terminal, battery).
 * Every field is mutable and nothing is checked, so callers set what each type of event needs.
 */
package com.lanberen.siga.model;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.UUID;

/**
 * One event of the motorist's position (a plain fix, a status message or a rule violation, told
 * apart by type), as stored in locations.db and sent to the server.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class LocationEvent {
    // A UUID object, so it is null until set; the Location constructor leaves it null.
    private UUID id;
    /**
     * Key of the stored row that deleteLocation matches on.
     */
    private long sequenceId;
    // userId and documentId identify the motorist; both stay null after the Location constructor.
    private UUID userId;
    private String documentId;
    private String country;
    /**
     * The first company of the motorist, with the whole list in subscribers.
     */
    private UUID accountId;
    private String accountName;
    // Held as given, not copied, so changes to the list after setSubscribers show in the event.
    private List<Subscriber> subscribers;
    // Both coordinates are 0.0 when nothing sets them. Because 0.0 is a valid coordinate, an unset
    // position cannot be told from one at 0, 0.
    private double latitude;
    private double longitude;
    // Metres, as Location reports it.
    private float accuracy;
    /**
     * km/h from LocationPollingTask; m/s when copied from a Location.
     */
    private float speed;
    // Altitude is in metres and bearing in degrees, both as Location reports them.
    private double altitude;
    private float bearing;
    /**
     * Time of the fix, epoch milliseconds.
     */
    private long time;
    // The name of the source of the fix, copied from Location.getProvider.
    private String provider;
    /**
     * The connection type when the event was made, such as "OFFLINE".
     */
    private String mode;
    /**
     * Time the event was made, epoch milliseconds.
     */
    private long generated;
    // A primitive int, so an event that never had a status set reads 0.
    private int driverStatusId;
    private String driverStatus;
    private String tripStatus;
    // Null until set; the Location constructor never sets it.
    private UUID tripId;
    // Free text: nothing in this class limits it to the three kinds of event or ties ruleCode and
    // ruleValue to a violation.
    private String type;
    /**
     * Set for violations only: the rule's code and the value that broke it.
     */
    private String ruleCode;
    private String ruleValue;
    private String model;
    private String terminalId;
    // Null unless set.
    private Battery battery;

    // The no-argument constructor lets Jackson build the object before calling the setters, which
    // it needs now that another constructor exists.
    public LocationEvent() {
    }

    /**
     * Copies the fix's own measures; every other field keeps its default.
     */
    public LocationEvent(Location location) {
        // location must not be null, or this first getter call throws NullPointerException.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        // Location gives speed in m/s. 10 m/s is 36 km/h, so values copied here differ by a factor
        // of 3.6 from the km/h ones.
        this.speed = location.getSpeed();
        this.altitude = location.getAltitude();
        this.bearing = location.getBearing();
        // This is the time of the fix, not the time the event is made; generated stays 0 here.
        this.time = location.getTime();
        this.provider = location.getProvider();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public void setAccountId(UUID accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public long getGenerated() {
        return generated;
    }

    public void setGenerated(long generated) {
        this.generated = generated;
    }

    public int getDriverStatusId() {
        return driverStatusId;
    }

    public void setDriverStatusId(int driverStatusId) {
        this.driverStatusId = driverStatusId;
    }

    public String getDriverStatus() {
        return driverStatus;
    }

    public void setDriverStatus(String driverStatus) {
        this.driverStatus = driverStatus;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public UUID getTripId() {
        return tripId;
    }

    public void setTripId(UUID tripId) {
        this.tripId = tripId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public String getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(String ruleValue) {
        this.ruleValue = ruleValue;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public Battery getBattery() {
        return battery;
    }

    public void setBattery(Battery battery) {
        this.battery = battery;
    }
}
