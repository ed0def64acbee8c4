/*
 * Lists vehicles by number plate, marking a row as in use when its plate equals one fixed literal.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Vehicle;

import java.util.List;

public class VehicleAdapter extends ArrayAdapter<Vehicle> {

    private List<Vehicle> vehicles;
    private Context context;

    public VehicleAdapter(List<Vehicle> vehicles, Context context) {
        // The base layout is used only by the base getView, which this class overrides with its
        // own numberplate row.
        super(context, R.layout.listitem_message_received, vehicles);
        this.vehicles = vehicles;
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String numberPlate = "";
        View rowView;


        numberPlate = vehicles.get(position).getNumberPlate();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.listitem_vehicle_numberplate, parent, false);

        TextView vehicleNumberPlate = rowView.findViewById(R.id.numberplate_text);
        TextView vehicleInUse = rowView.findViewById(R.id.vehicle_in_use);

        vehicleNumberPlate.setText(numberPlate);

        // The literal comes first, so a null plate simply fails the match. Rows that do not match
        // keep the layout's own text in the in-use view.
        if ("9432AXAV".equals(numberPlate)) {
            vehicleInUse.setText(context.getString(R.string.vehicle_in_use));
        }

        return rowView;
    }
}
