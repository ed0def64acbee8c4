/*
 * Signs a motorist in to Firebase Authentication with the email and password it carries, wrapped
 * in an Rx Observable: sign-in starts on each subscription. Success emits the current user and
 * completes. Failure emits null and does not complete, so a null item is the failure signal.
 */
package com.lanberen.siga.service;

import android.app.Activity;

import com.lanberen.siga.model.Motorist;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import rx.Observable;

public class FirebaseAuthService {

    private FirebaseAuth mAuth;
    private Activity activity;

    public FirebaseAuthService(final Activity activity){
        mAuth = FirebaseAuth.getInstance();
        this.activity = activity;
    }

    public Observable<FirebaseUser> getFirebaseUser(Motorist motorist){
        return Observable.create(subscriber -> mAuth.signInWithEmailAndPassword(motorist.getEmail(), motorist.getCredentials().getPassword()).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                subscriber.onNext(mAuth.getCurrentUser());
                subscriber.onCompleted();
            }else subscriber.onNext(null);
        }));
    }

}
