/*
 * Callback that LocationService runs once, after a start's location settings check succeeds.
 */
package com.lanberen.siga.service;

public interface ServiceStartedListener {
    void onStarted();
}
