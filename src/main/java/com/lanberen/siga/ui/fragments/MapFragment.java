/*
 * Shows a Google map in a child SupportMapFragment, moves the camera to each new device location
 * and shows the current speed in km/h. onActivityCreated and onResume find or create the child map
 * in R.id.map and request the map asynchronously. onMapReady stores the map and attaches the
 * location listener. The listener colours the speed red when it is above the maximum stored in
 * SharedPreferencesDS.
 */
package com.lanberen.siga.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanberen.siga.R;
import com.lanberen.siga.persistance.datasource.SharedPreferencesDS;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * This class displays the Map Fragment.
 * 
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

	private TextView speedText;
	private GoogleMap map;
	private  SupportMapFragment fragment; 

//---------------------------------------
//------------- SuperClass ------------
//---------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_map, container, false);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The child fragment manager is used because the map is nested in this fragment; it is
		// looked up first so an existing map fragment is reused rather than a second one being
		// added.
		FragmentManager fm = getChildFragmentManager();	
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, fragment).commit();
		}
		
		fragment.getMapAsync(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Typeface typeFace = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/VarelaRound-Regular.ttf");
		speedText = view
				.findViewById(R.id.mapfragment_speedTextView);
		speedText.setText("");
		speedText.setTypeface(typeFace);

	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getChildFragmentManager();
		fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, fragment).commit();
		}		
		fragment.getMapAsync(this);
		
		if(map == null) {
			fragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.i("MapFragment", "map ready");
		this.map = googleMap;
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		// Showing the device location needs location permission already granted; without it this
		// call throws a SecurityException.
		map.setMyLocationEnabled(true);
		map.setTrafficEnabled(true);
		map.setBuildingsEnabled(true);
		
		map.setOnMyLocationChangeListener(myLocationChangeListener);
	}
	
	private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {

		@Override
		public void onMyLocationChange(Location location) {

			LatLng loc = new LatLng(location.getLatitude(),
					location.getLongitude());
			// The zoom is reapplied on every fix, so any zoom the user sets is replaced at the
			// next location update.
			float zoom = 16;

			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(loc).zoom(zoom).build();
			// Computed before the hasSpeed check and truncated by the cast, e.g. 13.9 m/s gives
			// 50.04, shown as 50.
			int speedKmh = (int) mpsToKmh(location.getSpeed());

			map.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			if (location.hasSpeed()) {
				speedText.setText(speedKmh + " km/h");
				// The stored maximum is compared directly with the km/h value, so it is taken to
				// be in km/h.
				if (speedKmh > SharedPreferencesDS.getMaxSpeedAllowed(getContext())) {
					speedText.setTextColor(Color.RED);
				} else {
					speedText.setTextColor(Color.BLACK);
				}
			} else {
				speedText.setText("-");
				speedText.setTextColor(Color.BLACK);
			}

		}
	};
		
	/**
	 * Multiplies by 3,600 s per hour and divides by 1,000 m per km, e.g. 10 m/s gives 36 km/h.
	 */
	private double mpsToKmh(double mps) {
		return (mps * 60 * 60) / 1000;
	}

}
