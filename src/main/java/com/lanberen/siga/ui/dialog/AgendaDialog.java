/*
 * Dialog that shows one trip's details: its id, place text and a fixed observation placeholder.
 * setTrip must be called before the dialog is shown, because onViewCreated dereferences the trip
 * to fill every value. Section titles use one font from the app's assets and the values another,
 * both loaded each time the view is created.
 */
package com.lanberen.siga.ui.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Trip;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

public class AgendaDialog extends DialogFragment {

    private Trip trip;
    private TextView idText;
    private TextView originText;
    private TextView destinationText;
    private TextView observationText;

    private GoogleMap map;
    private SupportMapFragment fragment;

    private Typeface typeface;

    private View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener ){
        this.onClickListener = onClickListener;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agenda, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() is attached during onViewCreated, so the asset manager is available here.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/VarelaRound-Regular.ttf");
        // Removes the dialog's title bar so only the inflated layout shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Typeface textTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Titillium-Regular.otf");

        TextView tripIdTittle = view.findViewById(R.id.trip_id_text);
        TextView originTitle = view.findViewById(R.id.trip_origin_text);
        TextView destinationTitle = view.findViewById(R.id.email);
        TextView observationTitle = view.findViewById(R.id.trip_observation_text);

        tripIdTittle.setTypeface(typeface);
        originTitle.setTypeface(typeface);
        destinationTitle.setTypeface(typeface);
        observationTitle.setTypeface(typeface);

        idText = view.findViewById(R.id.trip_id);
        // String.valueOf makes the id text; an int passed straight to setText would be read as a
        // string resource id.
        idText.setText(String.valueOf(trip.getTripID()));
        idText.setTypeface(textTypeface);

        originText = view.findViewById(R.id.trip_origin);
        originText.setText(trip.getDestination().getComplete());
        originText.setTypeface(textTypeface);

        destinationText = view.findViewById(R.id.trip_destination);
        destinationText.setText(trip.getDestination().getComplete());
        destinationText.setTypeface(textTypeface);

        observationText = view.findViewById(R.id.trip_observation);
        // The observation always shows a dash, whatever the trip holds.
        observationText.setText("-");
        observationText.setTypeface(textTypeface);
    }
}
