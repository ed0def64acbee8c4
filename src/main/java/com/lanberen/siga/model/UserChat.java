package com.lanberen.siga.model;

/**
 * A participant of a chat message, known by e-mail.
 */
public class UserChat {
    private String userEmail;

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
