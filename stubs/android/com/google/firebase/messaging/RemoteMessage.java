// Stand-in for Firebase Cloud Messaging: a token made on the device, pushes delivered as service intents.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data as key-value pairs.
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    /**
     * Every non-null value of the bundle becomes data, as a string.
     */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) data.put(key, value.toString());
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
