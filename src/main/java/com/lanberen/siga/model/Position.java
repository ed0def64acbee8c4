/*
 * Holds one position fix as a plain mutable bean: coordinates with accuracy, speed, altitude and
 * bearing, two time values, the user's identity, the driver and trip status, the trip id, a type
 * text and the battery state. Every setter only stores its argument, with no checks or conversion,
 * and nothing ties one field to another. Numeric fields start at 0 and object fields at null until
 * they are set.
 */
package com.lanberen.siga.model;

/**
 * One stored position row of positions.db. localId is the row's _id, given by SQLite.
 */
public class Position {
    /**
     * Stays 0 until setLocalId is called; nothing here reads or checks the database.
     */
    private long localId;
    private String userId;
    private String userDocumentId;
    private String userDocumentCountry;
    private String userAccountId;
    private String userAccountName;
    /**
     * Latitude, longitude and altitude are doubles, while accuracy, speed and bearing are floats,
     * so the setters take those types.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    private float speed;
    private double altitude;
    private float bearing;
    /**
     * The two long values are stored separately; the class does not derive one from the other or
     * keep them consistent.
     */
    private long time;
    private long timeElapsed;
    private String mode;
    private String generated;
    /**
     * The status id and the status text are kept in separate fields, so setting one never updates
     * the other; callers set both.
     */
    private int driverStatusId;
    private String driverStatus;
    private int tripStatusId;
    private String tripStatus;
    private long tripId;
    private String type;
    /**
     * The setter stores the reference it is given, so later changes to that Battery object also
     * show through this position.
     */
    private Battery battery;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserDocumentId() {
        return userDocumentId;
    }

    public void setUserDocumentId(String userDocumentId) {
        this.userDocumentId = userDocumentId;
    }

    public String getUserDocumentCountry() {
        return userDocumentCountry;
    }

    public void setUserDocumentCountry(String userDocumentCountry) {
        this.userDocumentCountry = userDocumentCountry;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public String getUserAccountName() {
        return userAccountName;
    }

    public void setUserAccountName(String userAccountName) {
        this.userAccountName = userAccountName;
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

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public void setTimeElapsed(long timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getGenerated() {
        return generated;
    }

    public void setGenerated(String generated) {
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

    public int getTripStatusId() {
        return tripStatusId;
    }

    public void setTripStatusId(int tripStatusId) {
        this.tripStatusId = tripStatusId;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Battery getBattery() {
        return battery;
    }

    public void setBattery(Battery battery) {
        this.battery = battery;
    }
}
