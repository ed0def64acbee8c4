/*
 * Holds a violation event as a flat set of fields: the rule's type, name and values; a location
 * fix with latitude, longitude, altitude, bearing, speed and accuracy; time values and mode;
 * driver and trip status ids and texts; and user and account identity strings. Most numeric fields
 * are boxed, but many of their getters and setters use primitives. Each such field must be set
 * before it is read, because reading it while still null unboxes null and throws
 * NullPointerException. The inserted, ruleValue and value fields keep boxed types in both
 * accessors, so they can be read as null.
 */
package com.lanberen.siga.model;

/**
 * Class to represent all the violations.
 */

public class Violation {
    /**
     * Primitive int, so an unset rule type reads 0; localId on the next line likewise reads 0
     * until set.
     */
    private int ruleType;
    private long localId;
    private String username;
    /**
     * Three boxed Doubles declared together; their getters return primitive double, so each must
     * be set before it is read.
     */
    private Double latitude, longitude, altitude;
    /**
     * bearing and speed are boxed Floats, but their accessors take and return float, so each reads
     * only after a set.
     */
    private Float bearing;
    private Float speed;
    /**
     * Boxed Longs whose getters return long, so getTime and getTimeElapsed throw
     * NullPointerException until the matching setter runs.
     */
    private Long time, timeElapsed;
    private String mode;
    /**
     * Boxed Integer with int accessors; the same read-after-set rule applies to tripStatusId
     * below.
     */
    private Integer driverStatusId;
    private String driverStatus;
    private Integer tripStatusId;
    private String tripStatus, tripId;
    private String type;
    private String ruleName;
    private Float accuracy;
    /**
     * These three keep Long in both getter and setter, so they can stay null and be read back as
     * null.
     */
    private Long inserted, ruleValue, value;
    /**
     * Identity values held as plain strings, not UUIDs; no format is checked on any of them.
     */
    private String userId, userDocumentId, userDocumentCountry, userAccountId, userAccountName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getUserDocumentId() {
        return userDocumentId;
    }

    public void setUserDocumentId(final String userDocumentId) {
        this.userDocumentId = userDocumentId;
    }

    public String getUserDocumentCountry() {
        return userDocumentCountry;
    }

    public void setUserDocumentCountry(final String userDocumentCountry) {
        this.userDocumentCountry = userDocumentCountry;
    }

    public void setLocalId(final long localId) {
        this.localId = localId;
    }

    public long getLocalId() {
        return localId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(final int ruleType) {
        this.ruleType = ruleType;
    }

    public Long getRuleValue() {
        return ruleValue;
    }

    public void setRuleValue(final Long ruleValue) {
        this.ruleValue = ruleValue;
    }

    public void setRuleName(final String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    /**
     * Boxed overload: passing a Float object, or null, selects this one, while a float primitive
     * selects setAccuracy(float) further down; both write the same field.
     */
    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Long getInserted() {
        return inserted;
    }

    public void setInserted(final Long inserted) {
        this.inserted = inserted;
    }

    public void setValue(final Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(final String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getUserAccountName() {
        return userAccountName;
    }

    public void setUserAccountName(final String userAccountName) {
        this.userAccountName = userAccountName;
    }

    /**
     * Unboxes the Double field, so call setLatitude first; on a fresh instance this getter throws
     * NullPointerException.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * Unboxes accuracy, so it throws NullPointerException if the field is null, including after
     * setAccuracy is called with a null Float.
     */
    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(final float accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(final double altitude) {
        this.altitude = altitude;
    }

    /**
     * Unboxes bearing; like speed, time and the status ids, it reads only after its setter has
     * stored a value.
     */
    public float getBearing() {
        return bearing;
    }

    public void setBearing(final float bearing) {
        this.bearing = bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(final long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(final String mode) {
        this.mode = mode;
    }

    /**
     * Returns int by unboxing driverStatusId, so it throws NullPointerException until
     * setDriverStatusId has run.
     */
    public int getDriverStatusId() {
        return driverStatusId;
    }

    public void setDriverStatusId(final int driverStatusId) {
        this.driverStatusId = driverStatusId;
    }

    public String getDriverStatus() {
        return driverStatus;
    }

    public void setDriverStatus(final String driverStatus) {
        this.driverStatus = driverStatus;
    }

    public int getTripStatusId() {
        return tripStatusId;
    }

    public void setTripStatusId(final int tripStatusId) {
        this.tripStatusId = tripStatusId;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(final String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Prints the identity, location, time, mode, status and trip fields but not username,
     * ruleType, ruleName, ruleValue, value or inserted. Unset boxed fields print as null without
     * throwing, because string concatenation does not unbox them.
     */
    @Override
    public String toString() {
        return "Violation{" + "localId=" + localId + ", userId='" + userId + '\'' + ", userDocumentId='" + userDocumentId + '\'' + ", userDocumentCountry='" + userDocumentCountry + '\'' + ", userAccountId='" + userAccountId + '\'' + ", userAccountName='" + userAccountName + '\'' + ", latitude=" + latitude + ", " + "longitude=" +
                longitude + ", accuracy=" + accuracy + ", altitude=" + altitude + ", bearing=" + bearing + ", speed=" + speed + ", time=" + time + ", timeElapsed=" + timeElapsed + ", mode='" + mode + '\'' + ", driverStatusId=" + driverStatusId + ", driverStatus='" + driverStatus + '\'' + ", tripStatusId=" +
                tripStatusId + ", tripStatus='" + tripStatus + '\'' + ", tripId=" + tripId + ", type='" + type + '\'' + '}';
    }
}
