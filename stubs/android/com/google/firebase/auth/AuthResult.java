// Stand-in for Firebase Authentication: a local sign-in with no account server.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
