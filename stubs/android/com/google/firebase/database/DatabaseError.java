// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

/**
 * Why a listener was cancelled. The in-memory tree has no rules, so it cancels none.
 */
public class DatabaseError {
}
