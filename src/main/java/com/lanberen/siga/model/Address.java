package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A postal address kept as one free text line.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Address {
    private String complete;

    public String getComplete() {
        return complete;
    }

    public void setComplete(String complete) {
        this.complete = complete;
    }
}
