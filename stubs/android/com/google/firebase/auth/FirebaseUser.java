// Stand-in for Firebase Authentication: a local sign-in with no account server.
package com.google.firebase.auth;

/**
 * A signed-in user.
 */
public class FirebaseUser {
}
