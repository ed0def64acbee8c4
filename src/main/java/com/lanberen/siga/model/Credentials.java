/*
 * A Jackson bean with two text fields, read and written through its getters and setters, with
 * unknown JSON fields ignored.
 */
package com.lanberen.siga.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Username and password chosen at registration.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class Credentials {
    // Both fields stay null until set.
    private String username;
    private String password;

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
}
