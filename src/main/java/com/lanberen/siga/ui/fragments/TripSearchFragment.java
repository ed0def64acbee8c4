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

import java.util.ArrayList;

/**
 * Second trip page: a search field over a result list. No trip source exists to search, so the
 * results stay empty and show their empty text.
 */
public class TripSearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trip_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView results = view.findViewById(R.id.trip_search_results);
        results.setEmptyView(view.findViewById(R.id.trip_search_empty));
        results.setAdapter(new TripAdapter(new ArrayList<Trip>(), getActivity()));
    }
}
