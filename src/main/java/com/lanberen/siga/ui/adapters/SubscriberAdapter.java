/*
 * Lists subscribers by name and reports a tapped row to an optional listener. The whole list can
 * be replaced through updateList, which redraws every row.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Subscriber;

import java.util.List;

public class SubscriberAdapter extends RecyclerView.Adapter<SubscriberAdapter.SubscriberViewHolder> {

    private Context context;
    /**
     * May be null, in which case taps are ignored.
     */
    private Listener listener;
    public List<Subscriber> subscribers;

    public SubscriberAdapter(Context context, List<Subscriber> subscribers, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.subscribers = subscribers;
    }

    @Override
    public SubscriberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_company, parent, false);
        return new SubscriberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriberViewHolder holder, final int position) {
        holder.tvCompanyName.setText(subscribers.get(position).getName());
        // The click handler reads the subscriber at the position captured at bind time, not the
        // row's position at the moment of the tap.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSubscribeSelected(subscribers.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, and updateList may store null.
        if (subscribers != null) {
            return subscribers.size();
        }
        return 0;
    }

    /**
     * Replaces the list reference and redraws everything, since the new list need not share any
     * items or size with the old one.
     */
    public void updateList(List<Subscriber> subscribers) {
        this.subscribers = subscribers;
        notifyDataSetChanged();
    }

    class SubscriberViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCompanyName;

        public SubscriberViewHolder(View itemView) {
            super(itemView);
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
        }
    }

    /**
     * Its callback has an empty default body, so a subclass overrides only what it needs.
     */
    public static abstract class Listener {

        public void onSubscribeSelected(Subscriber subscriber) {
        }
    }
}
