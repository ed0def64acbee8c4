// Stand-in for the Firebase Realtime Database client: an in-memory tree in the app process.
package com.google.firebase.database;

/**
 * Why a listener was cancelled. The in-memory tree has no rules, so it cancels none.
 */
public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
