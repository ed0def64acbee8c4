package com.lanberen.siga.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Trip;
import com.lanberen.siga.ui.adapters.TripAdapter;
import com.lanberen.siga.ui.dialog.AgendaDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * First trip page: the motorist's trips, each opening its details in AgendaDialog. The app has no
 * source of trips yet, so the list starts empty and shows its empty text.
 */
public class TripListFragment extends Fragment {

    private final List<Trip> trips = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.trip_list);
        listView.setEmptyView(view.findViewById(R.id.trip_list_empty));
        listView.setAdapter(new TripAdapter(trips, getActivity()));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            AgendaDialog dialog = new AgendaDialog();
            dialog.setTrip(trips.get(position));
            dialog.show(getChildFragmentManager(), "agenda");
        });
    }
}
