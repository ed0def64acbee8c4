package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The motorist's driver licence: a document with its licence category ("A" to "E").
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class DriverLicense extends Document {
    private String category;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
