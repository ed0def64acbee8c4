/*
 * A Jackson bean with no logic: each field is read and written through its getter and setter, and
 * unknown JSON fields are dropped.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * A denouncement made by the motorist. category holds the category and up to two subcategory
 * names (unused levels are null); generated is the date and hour of the fact, epoch
 * milliseconds.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Denouncement {
    private UUID id;
    // getCategory and setCategory pass the array itself, not a copy, so writing into the returned
    // array changes this denouncement.
    private String[] category;
    private String location;
    // False unless set, so a denouncement is not anonymous by default.
    private boolean anonymous;
    private String description;
    // 0 until set, which is the epoch start, not the current time.
    private long generated;
    // Both coordinates are 0.0 until the last location is stamped in. Because 0.0, 0.0 is itself a
    // valid coordinate, it cannot mark a missing position.
    private double latitude;
    private double longitude;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String[] getCategory() {
        return category;
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getGenerated() {
        return generated;
    }

    public void setGenerated(long generated) {
        this.generated = generated;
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
}
