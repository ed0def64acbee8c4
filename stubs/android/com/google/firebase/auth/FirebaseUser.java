// Stand-in for Firebase Authentication: a local sign-in with no account server.
package com.google.firebase.auth;

/**
 * A signed-in user.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
