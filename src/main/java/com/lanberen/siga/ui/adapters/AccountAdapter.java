/*
 * Shows accounts as a list of names and passes taps to a Listener. Rows are drawn and counted from
 * accountsFiltered, while filter searches the full set in accounts by name. Callers can also
 * supply a ready list through updateList or setFilteredAccounts.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private Context context;

    public List<Account> accountsFiltered;
    public List<Account> accounts;

    private AccountAdapter.Listener listener;


    public AccountAdapter(Context context, AccountAdapter.Listener listener) {
        this.context = context;
        this.accounts = new ArrayList<>();
        // Both fields start as the same list, so the rows and the search source match until filter
        // or a setter gives accountsFiltered a new list.
        this.accountsFiltered = accounts;
        this.listener = listener;
    }

    public AccountAdapter(Context context, List<Account> list, AccountAdapter.Listener listener) {
        this.context = context;
        // accounts is not set here, so updateListFiltered does nothing unless the public field is
        // assigned.
        this.accountsFiltered = list;
        this.listener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_company, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        holder.tvCompanyName.setText(accountsFiltered.get(position).getName());
        holder.itemView.setOnClickListener(v -> {
            if(listener != null) {
                AccountAdapter.this.listener.onAccountSelected(accountsFiltered.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        if(accountsFiltered != null) {
            return accountsFiltered.size();
        } else {
            return 0;
        }
    }

    public void updateListFiltered(String query) {
        // Filtering needs a non-empty accounts list; when accounts is null or empty, the shown
        // rows stay as they are.
        if(accounts != null && accounts.size() > 0) {
            filter(query);
        }
    }

    public void updateList(List<Account> list) {
        // Swaps the shown list by reference and sends no change notification, unlike
        // setFilteredAccounts.
        this.accountsFiltered = list;
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCompanyName;

        public AccountViewHolder(View itemView) {
            super(itemView);

            tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
        }
    }

    private void filter(String text) {



        accountsFiltered = new ArrayList<>();
        // Both sides are lower-cased in the default locale, so the query "Ab" matches the names
        // "Cabal" and "cab".
        text = text.toLowerCase(Locale.getDefault());

        // An empty query leaves no rows at all, not the whole list.
        if (text.length() == 0) {
            accountsFiltered = new ArrayList<>();
        } else {
            for (Account account : accounts) {
                if (account.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    accountsFiltered.add(account);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setFilteredAccounts(List<Account> filteredAccounts) {
        // The copy keeps later changes to the caller's list out of the adapter.
        this.accountsFiltered = new ArrayList<>(filteredAccounts);
        notifyDataSetChanged();
    }

    /**
     * Its method has an empty body, so a subclass overrides it only if it needs taps.
     */
    public abstract static class Listener {
        public void onAccountSelected(Account account) {
        }
    }
}
