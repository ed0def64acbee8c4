/*
 * The emergency button stores IN_EMERGENCY as both the trip status and the driver status in shared
 * preferences, and sends the same status through the LocationService singleton. It then shows a
 * toast, starts a phone call to a fixed number and notifies the host through OnInEmergency. The
 * host must register that listener with setInEmergency before the button is tapped.
 */
package com.lanberen.siga.ui.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lanberen.siga.R;
import com.lanberen.siga.model.Status;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.lanberen.siga.service.LocationService;

public class EmergencyFragment extends Fragment {
    private RelativeLayout emergencyButton;

    /**
     * Callback to the host, run last in the button handler after the status and the call are
     * handled.
     */
    public interface OnInEmergency {
        void onInEmergency();
    }

    private OnInEmergency mInEmergency;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency, container, false);

        emergencyButton = view.findViewById(R.id.emergency_button);
        emergencyButton.setOnClickListener(v -> {

            // Status is created with IN_EMERGENCY and false for both stored statuses and for the
            // message.
            SharedPreferencesDS.setTripStatus(getContext(), new Status(Status.IN_EMERGENCY, false));
            SharedPreferencesDS.setDriverStatus(getContext(), new Status(Status.IN_EMERGENCY, false));

            LocationService.getInstance().sendMessage(new Status(Status.IN_EMERGENCY, false));

            Toast.makeText(getContext(), R.string.emergency_alert_message, Toast.LENGTH_SHORT).show();

            callPhoneEmergency();

            // If no listener was set, mInEmergency is null and this call throws.
            mInEmergency.onInEmergency();
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

        return view;
    }

    private void callPhoneEmergency() {
        // Without CALL_PHONE, permission is requested through the activity with request code 0,
        // and no call is made. A later tap, once the permission is granted, places the call.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CALL_PHONE}, 0);
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "08000000000")));
        }
    }

    public void setInEmergency(OnInEmergency inEmergency) {
        mInEmergency = inEmergency;
    }
}
