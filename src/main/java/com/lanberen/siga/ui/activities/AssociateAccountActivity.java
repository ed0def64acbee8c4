/*
 * Screen where the motorist searches accounts by name and subscribes to one. Each text change goes
 * into a PublishSubject, and its switchMap pipeline fetches matching accounts and fills the
 * adapter, dropping any older search still in flight. Picking a result shows the associate button.
 * Pressing it first removes every current subscriber, if there are any, and then subscribes to the
 * chosen account's company. After each server reply the stored motorist's subscriber list is
 * replaced by the one the server returns, and a successful association closes the screen with
 * result 200.
 */
package com.lanberen.siga.ui.activities;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.model.Account;
import com.lanberen.siga.model.Motorist;
import com.lanberen.siga.model.Subscriber;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.UserService;
import com.lanberen.siga.ui.adapters.AccountAdapter;
import com.lanberen.siga.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class AssociateAccountActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SearchView svAccounts;
    private Button btAssociate;
    private RecyclerView accounts;
    private AccountAdapter adapter;
    private ProgressDialog dialog;
    private Account accountSelected;
    /**
     * Carries search texts from onQueryTextChange into the search pipeline.
     */
    private final PublishSubject<String> accountQuerySub = PublishSubject.create();
    /**
     * Subscribed during field initialization, so the pipeline exists before the first text event.
     * Errors are ignored here because observeAccountQuery already reports them and finishes the
     * screen.
     */
    private final Subscription accountQuerySubscription = observeAccountQuery(accountQuerySub).subscribe(response -> { }, error -> { });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pipeline so late responses no longer touch the adapter or finish the activity.
        accountQuerySubscription.unsubscribe();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_associate_account);

        ImageView return_button = findViewById(R.id.toolbar_back_button);
        return_button.setOnClickListener(view -> finish());
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/VarelaRound-Regular.ttf");
        TextView title = findViewById(R.id.toolbar_title);
        title.setTypeface(myTypeface);
        svAccounts = findViewById(R.id.svAccounts);
        svAccounts.setOnQueryTextListener(this);

        svAccounts.setIconifiedByDefault(false);

        // Closing the search view forgets the selection and hides the button; returning false
        // keeps the SearchView's default close behaviour.
        svAccounts.setOnCloseListener(() -> {
            accountSelected = null;
            btAssociate.setVisibility(View.GONE);
            return false;
        });

        btAssociate = findViewById(R.id.btSave);
        btAssociate.setOnClickListener(view -> {
            Motorist m = SharedPreferencesDS.getMotorist(getApplicationContext());
            // Existing subscribers are removed first. ignoreElements waits until every
            // unsubscription completes and only then starts the association, so an unsubscription
            // error skips it.
            if(m.getSubscribers() != null && m.getSubscribers().size() > 0){
                // associate(accountSelected) runs its network check and shows its dialog while the
                // chain is being built, and it dismisses the dialog from disassociate. Its request
                // is only made after andThen subscribes to it.
                disassociate(m.getSubscribers()).ignoreElements().andThen(associate(accountSelected)).subscribe(motorist -> { }, error -> { });
            }else{
                associate(accountSelected).subscribe(motorist -> { }, error -> { });
            }
        });
        accounts = findViewById(R.id.rvAccounts);
        adapter = new AccountAdapter(this, new AccountAdapter.Listener() {
            @Override
            public void onAccountSelected(Account a) {
                super.onAccountSelected(a);
                AssociateAccountActivity.this.btAssociate.setVisibility(View.VISIBLE);
                // setQuery with submit false still changes the text, so onQueryTextChange runs a
                // search for the chosen name.
                AssociateAccountActivity.this.accountSelected = a;
                AssociateAccountActivity.this.svAccounts.setQuery(AssociateAccountActivity.this.accountSelected.getName(), false);
            }
        });
        accounts.setLayoutManager(new LinearLayoutManager(this));
        accounts.setAdapter(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching already happens on each text change; false leaves submit handling to the
        // SearchView.
        return false;
    }

    /**
     * When offline, an empty Observable means switchMap emits nothing for this text. Otherwise the
     * request runs on io and its result arrives on the main thread for the adapter.
     */
    private Observable<ResponseEntity<Account[]>> getCompanies(String text) {
        if (NetworkUtil.connectionType(getApplicationContext()).equals("OFFLINE")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_connectivity_message), Toast.LENGTH_SHORT).show();
            return Observable.empty();
        } else {
            return SigaRestApi.getAccounts(getApplicationContext(), text).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }


    private io.reactivex.Observable<Motorist> disassociate(List<Subscriber> subs) {
        if (NetworkUtil.connectionType(getApplicationContext()).equals("OFFLINE")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_connectivity_message), Toast.LENGTH_SHORT).show();
            return io.reactivex.Observable.empty();
        } else {
            dialog = new ProgressDialog(AssociateAccountActivity.this);
            dialog.setMessage(getResources().getString(R.string.associating_message));
            dialog.setCancelable(false);
            dialog.show();
            // One id per subscriber; flatMap sends all unsubscription requests at once, so replies
            // can arrive in any order.
            UUID[] uuids = new UUID[subs.size()];
            int index = 0;
            for(Subscriber s : subs){
                uuids[index] = s.getId();
                index++;
            }
            return io.reactivex.Observable.fromArray(uuids)
                    .flatMap((uuid) -> UtilsApi
                            .getAssociateAccountApiService(AssociateAccountActivity.this)
                            .requestCompanyUnsubscription(uuid.toString(), UserService.getToken(this))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                    .doOnNext(motorist -> {
                        Motorist m = SharedPreferencesDS.getMotorist(getApplicationContext());
                        // Each reply's list, minus the subscribers being removed, replaces the
                        // stored list; removeAll relies on Subscriber equality.
                        motorist.getSubscribers().removeAll(subs);
                        m.setSubscribers(motorist.getSubscribers());
                        SharedPreferencesDS.setMotorist(m, getApplicationContext());
                    }).doOnError(error -> {
                        error.printStackTrace();
                        // Closes the dialog and passes the error on, which stops andThen from
                        // starting the association.
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dialog_unknown_error_message), Toast.LENGTH_SHORT).show();
                    });

        }
    }

    private io.reactivex.Observable<Motorist> associate(Account a) {
        if (NetworkUtil.connectionType(getApplicationContext()).equals("OFFLINE")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_connectivity_message), Toast.LENGTH_SHORT).show();
            if(dialog != null)
                dialog.dismiss();
            return io.reactivex.Observable.empty();
        } else {
            // Replaces any dialog left over from disassociate, so only one is ever shown.
            if(dialog != null)
                dialog.dismiss();
            dialog = new ProgressDialog(AssociateAccountActivity.this);
            dialog.setMessage(getResources().getString(R.string.associating_message));
            dialog.setCancelable(false);
            dialog.show();

            return UtilsApi
                    .getAssociateAccountApiService(AssociateAccountActivity.this)
                    .requestCompanySubscription(a.getCompanyId(), UserService.getToken(this))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .doOnNext(motorist -> {
                        // Only the subscriber list is taken from the server's motorist; the other
                        // stored fields stay as they were.
                        Motorist m = SharedPreferencesDS.getMotorist(getApplicationContext());
                        m.setSubscribers(motorist.getSubscribers());
                        SharedPreferencesDS.setMotorist(m, getApplicationContext());
                        setResult(200);
                        dialog.dismiss();
                        finish();
                    }).doOnError(error -> {
                        error.printStackTrace();
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_unknown_error_message), Toast.LENGTH_SHORT).show();
                    });
        }
    }

    private List<Account> filterAccountsAssociables(List<Account> accounts) {
        List<Account> filteredAccounts = new ArrayList<>();
        for (Account a : accounts) {
            filteredAccounts.add(a);
        }
        return filteredAccounts;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text clears the selection and hides the button, but it is still sent as a query.
        if(newText.equals("")){
            accountSelected = null;
            btAssociate.setVisibility(View.GONE);
        }
        accountQuerySub.onNext(newText);
        return true;
    }

    private Observable<ResponseEntity<Account[]>> observeAccountQuery(PublishSubject<String> sub) {
        // switchMap drops the previous search when new text arrives, so only the latest query
        // fills the adapter.
        return sub.switchMap(this::getCompanies)
                .doOnNext(responseEntity -> adapter.setFilteredAccounts(Arrays.asList(responseEntity.getBody())))
                .doOnError(error -> {
                    error.printStackTrace();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dialog_unknown_error_message), Toast.LENGTH_SHORT).show();
                    // An error ends the stream for good, so the screen closes instead of keeping a
                    // search that no longer works.
                    finish();
                }).doOnSubscribe(() -> System.out.println("observeAccountQuery Subscribed"));
    }
}
