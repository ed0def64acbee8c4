/*
 * Receives remote commands for the signed-in motorist from Firestore and hands each one to a rules
 * engine, and can write a command's outcome back. The constructor builds the engine and registers
 * two rules, each given the context and this service. initRemoteConfigListener watches the
 * motorist's newest command and fires the rules on it. updateDocument writes the receive time and
 * message back to that command's document. Both look up the motorist document through UserService,
 * so a motorist must already be stored before either is called.
 */
package com.lanberen.siga.service;

import android.content.Context;
import android.util.Log;

import com.lanberen.siga.model.GPSCommand;
import com.lanberen.siga.rules.CompanySubscriptionRule;
import com.lanberen.siga.rules.LocationStatusServiceRule;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;

public class GPSConfigService {

    private static final String TAG = "ContentValues";

    private Context context;
    private FirebaseFirestore db;
    private Rules rules;
    private RulesEngine rulesEngine;

    public GPSConfigService(Context context){
        this.context = context;
        if(db == null) db = FirebaseFirestore.getInstance();
        if(rulesEngine == null){
            rulesEngine = new DefaultRulesEngine();
            rules = new Rules();
        }
        rules.register(new LocationStatusServiceRule(context, this));
        rules.register(new CompanySubscriptionRule(context, this));
    }

    public void initRemoteConfigListener(){

        DocumentReference motoristDocument = db.collection("motorists").document(UserService.getMotorist(context).getDocumentId());
        // Only the single newest command by createdAt is watched. The first snapshot also reports
        // the existing newest command as ADDED, so it fires the rules when the listener attaches.
        // A later command then arrives as ADDED while the displaced one leaves as REMOVED, and
        // REMOVED is ignored.
        motoristDocument.collection("commands").orderBy("createdAt", Query.Direction.DESCENDING).limit(1).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@javax.annotation.Nullable QuerySnapshot queryDocumentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    return;
                }

                for (DocumentChange documentChange : queryDocumentSnapshots.getDocumentChanges()) {
                    switch (documentChange.getType()) {
                        case ADDED:
                            Log.d(TAG, "New doc: " + documentChange.getDocument().getData());
                            GPSCommand gpsCommand = documentChange.getDocument().toObject(GPSCommand.class);
                            Facts facts = new Facts();
                            // The fact is named after the command's own value, so which fact name
                            // the rules see depends on the command received.
                            facts.put(gpsCommand.getCommand(), gpsCommand);
                            rulesEngine.fire(rules, facts);
                            break;
                    }
                }

            }
        });
    }

    public void updateDocument(GPSCommand gpsCommand){
        DocumentReference motoristDocument = db.collection("motorists").document(UserService.getMotorist(context).getDocumentId());
        // update changes fields of an existing document only; if commandId names no document, the
        // failure is just logged.
        motoristDocument.collection("commands").document(gpsCommand.getCommandId())
                .update("receiveAt", gpsCommand.getReceiveAt(), "message", gpsCommand.getMessage())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "DocumentSnapshot successfully updated!"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating document", e));
    }

}
