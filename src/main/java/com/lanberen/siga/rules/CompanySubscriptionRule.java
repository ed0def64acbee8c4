/*
 * Easy Rules rule for a company-subscription update command: it fetches the subscriber list from
 * the account API, saves it locally and writes the command back through GPSConfigService. when()
 * passes only commands with receiveAt 0. then() stamps receiveAt and starts the request.
 * setSubscribers() runs in doOnNext, so the document is updated only after the list is stored and
 * the broadcast is sent.
 */
package com.lanberen.siga.rules;

import android.content.Context;
import android.content.Intent;

import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.model.GPSCommand;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.GPSConfigService;
import com.lanberen.siga.service.UserService;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Fact;
import org.jeasy.rules.annotation.Rule;
import org.jeasy.rules.api.Facts;

@Rule(name = "companySubscriptionUpdateRule", description = "Company Subscription Update Rule", priority = 1)
public class CompanySubscriptionRule {

    private Context context;
    private GPSConfigService service;

    private Disposable disposable;

    public CompanySubscriptionRule(Context context, GPSConfigService service) {
        this.context = context;
        this.service = service;
    }

    @Condition
    public boolean when(@Fact("companySubscriptionUpdateCommand") GPSCommand command) {
        // A receiveAt of 0 marks a command not yet handled; any stamped time makes the rule skip
        // it.
        return command.getReceiveAt() == 0;
    }

    @Action(order = 1)
    public void then(Facts facts) throws Exception {
        GPSCommand command = facts.get("companySubscriptionUpdateCommand");
        // Stamped before the request starts, so the document written back carries the time the
        // command was picked up, not when the subscribers arrived.
        command.setReceiveAt(System.currentTimeMillis());

        // disposable keeps only the newest subscription, since each call replaces it; with
        // subscribeOn and observeOn both on the io scheduler, the request and its callbacks run
        // off the calling thread.
        disposable = UtilsApi.getAssociateAccountApiService(context).getSubscribers(UserService.getToken(context))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnNext(subscribers -> {
                    setSubscribers(command, subscribers);
                }).subscribe(subscribers -> {
                    service.updateDocument(command);
                }, error -> {
                    // A failed request leaves the document unacknowledged, so the command runs
                    // again when the listener is next attached, while it is the newest.
                });
    }

    private GPSCommand setSubscribers(GPSCommand command,  List<Subscriber> subscribers) {
        System.out.println(getClass());
        System.out.println(subscribers);
        // The list is saved twice: once on its own and once inside the stored Motorist, which is
        // read, changed and written back.
        SharedPreferencesDS.setSubscribers(context, subscribers);

        Motorist motorist = SharedPreferencesDS.getMotorist(context);
        motorist.setSubscribers(subscribers);
        SharedPreferencesDS.setMotorist(motorist, context);

        command.setMessage("Comando recebido e setado");

        sendBroadcastUpdate(context);

        return command;
    }

    private void sendBroadcastUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.update_profile.action");
        context.sendBroadcast(intent);
    }

}
