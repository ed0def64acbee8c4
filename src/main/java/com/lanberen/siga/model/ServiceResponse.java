/*
 * Holds a response text and an integer status code; Jackson ignores unknown JSON properties while
 * reading it, so extra fields in a reply do not fail the mapping.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the delivery document service.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class ServiceResponse {
    private String response;
    private int statusCode;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
