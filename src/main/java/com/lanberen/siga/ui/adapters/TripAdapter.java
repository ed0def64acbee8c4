/*
 * Builds one row per trip showing the receiver's name, the destination's complete address and a
 * date. The date is today's date formatted as dd/MM/yyyy, taken when each row is built, not a
 * value read from the trip.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Trip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TripAdapter extends ArrayAdapter<Trip> {

    private List<Trip> trips;
    private Context context;

    /**
     * The layout passed to the base class is used only by the base getView. This class overrides
     * getView and inflates listitem_trip instead.
     */
    public TripAdapter(List<Trip> trips, Context context) {
        super(context, R.layout.listitem_message_received, trips);
        this.trips = trips;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String receiverName = "";
        String date = null;
        View rowView;
        SimpleDateFormat formatterDefault = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat headerDateFormatter = new SimpleDateFormat("dd/MM/yyyy");

        // Every trip must have a receiver, and later a destination, or this row throws.
        receiverName = trips.get(position).getReceiver().getName();

        try {
            // new Date() is the current time, so every row built on the same day shows the same
            // date.
            date = headerDateFormatter.format(new Date());
        } catch (Exception e) {
            System.out.println("TripAdapter: date error");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; the recycled view argument is not reused.
        rowView = inflater.inflate(R.layout.listitem_trip, parent, false);

        TextView tripReceiver = rowView.findViewById(R.id.trip_receiver_text);
        TextView tripAddress = rowView.findViewById(R.id.trip_address_text);
        TextView tripDate = rowView.findViewById(R.id.trip_date_text);
        ImageView senderAvatar = rowView.findViewById(R.id.sender_image);

        //Create a new Bitmap
        Bitmap avatarBitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);

        //Create a new canvas backed by the bitmap you just made
        Canvas canvas = new Canvas(avatarBitmap);

        if (trips.get(position).getReceiver().getName().equals("Alicia")) {
        } else if (trips.get(position).getReceiver().getName().equals("Bruno")) {
        }

        tripReceiver.setText(receiverName);
        tripAddress.setText(trips.get(position).getDestination().getComplete());
        tripDate.setText(date);

        return rowView;
    }
}
