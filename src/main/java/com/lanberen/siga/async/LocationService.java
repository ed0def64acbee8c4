package com.lanberen.siga.async;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

/**
 * The device's last known location as a one-shot observable; fails with NoLocationException when
 * none is known. Its listeners run on the thread that completes the task, not the main thread.
 */
public class LocationService {

    /**
     * Signalled when the provider knows no location.
     */
    public static class NoLocationException extends Exception {
        public NoLocationException() {
            super("No last known location");
        }
    }

    private final FusedLocationProviderClient fusedLocationProviderClient;

    public LocationService(Context context) {
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * RxJava 1: emits the last known location and completes.
     */
    public rx.Observable<Location> getLastLocation() {
        return rx.Observable.create(subscriber -> {
            try {
                lastLocationTask().addOnCompleteListener(Runnable::run, task -> {
                    Throwable error = errorOf(task);
                    if (error != null) {
                        subscriber.onError(error);
                    } else {
                        subscriber.onNext(task.getResult());
                        subscriber.onCompleted();
                    }
                });
            } catch (SecurityException e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * RxJava 2: emits the last known location and completes.
     */
    public io.reactivex.Observable<Location> getLastLocationV2() {
        return io.reactivex.Observable.create(emitter -> {
            lastLocationTask().addOnCompleteListener(Runnable::run, task -> {
                Throwable error = errorOf(task);
                if (error != null) {
                    emitter.onError(error);
                } else {
                    emitter.onNext(task.getResult());
                    emitter.onComplete();
                }
            });
        });
    }

    /**
     * Throws SecurityException without a location permission.
     */
    private Task<Location> lastLocationTask() {
        return fusedLocationProviderClient.getLastLocation();
    }

    /**
     * The task's failure, a NoLocationException for a null location, or null for a location.
     */
    private static Throwable errorOf(Task<Location> task) {
        if (!task.isSuccessful()) {
            return task.getException() != null ? task.getException() : new NoLocationException();
        }
        return task.getResult() == null ? new NoLocationException() : null;
    }
}
