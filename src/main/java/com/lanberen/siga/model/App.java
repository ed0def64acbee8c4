/*
 * A plain Jackson bean: each field is read and written through its getter and setter, and fields
 * the JSON has but the class lacks are dropped instead of failing. The list of terms is the only
 * field with logic, built up through addTerms.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The app installation of a motorist: the login credentials, the device and app version, and the
 * terms of use accepted so far (the last entry is the newest). It is the body of the login request.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class App {
    private String username;
    private String password;
    // A primitive int, so a body built without setVersion sends 0.
    private int version;
    private String os;
    private String osVersion;
    private String manufacturer;
    private String deviceId;
    // False until set or read from JSON.
    private boolean enabled;
    private String provider;
    private String documentId;
    // Null until setTerms, addTerms or Jackson fills it, so readers of getTerms must check for
    // null.
    private List<Terms> terms;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public List<Terms> getTerms() {
        return terms;
    }

    public void setTerms(List<Terms> terms) {
        this.terms = terms;
    }

    /**
     * Appends to the list, creating it on the first call.
     */
    public void addTerms(Terms terms) {
        // Creating the list here keeps terms null while none were ever added. The first call makes
        // a one-entry list, and each later call adds one more at the end.
        if (this.terms == null) {
            this.terms = new ArrayList<>();
        }
        // After setTerms, the list given there is the one appended to in place, so it must accept
        // add; an unmodifiable list would throw UnsupportedOperationException.
        this.terms.add(terms);
    }
}
