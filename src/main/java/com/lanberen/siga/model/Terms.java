package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One acceptance of the terms of use: the version accepted and when, in epoch milliseconds.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Terms {
    private int version;
    private long date;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
