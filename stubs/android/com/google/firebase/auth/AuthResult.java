// Stand-in for Firebase Authentication: a local sign-in with no account server.
package com.google.firebase.auth;

/**
 * The outcome of a successful sign-in.
 */
public class AuthResult {
}
