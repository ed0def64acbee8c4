// Stand-in for the Google Maps SDK: a map that draws nothing but keeps its settings and camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is an empty frame and which holds one GoogleMap.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * Calls back on the main looper with this fragment's map, once the fragment is attached.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        deliverMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (map == null) map = new GoogleMap(context.getApplicationContext());
        deliverMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        map.setResumed(true);
    }

    @Override
    public void onPause() {
        map.setResumed(false);
        super.onPause();
    }

    private void deliverMap() {
        if (map == null) return;
        GoogleMap readyMap = map;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
        }
        pendingCallbacks.clear();
    }
}
