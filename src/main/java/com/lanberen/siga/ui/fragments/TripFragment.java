/*
 * Hosts the trip pages in a ViewPager linked to a sliding tab strip. The pager's adapter is given
 * this fragment's child fragment manager, so the page fragments are nested in this fragment rather
 * than held by the activity. The tab strip is linked only after the adapter is set, so the pager
 * already has its pages when they are joined.
 */
package com.lanberen.siga.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanberen.siga.R;
import com.lanberen.siga.ui.adapters.viewpager.TripPagerAdapter;
import com.lanberen.siga.ui.views.SlidingTabLayout;

public class TripFragment extends Fragment {

	private ViewPager viewPager;
	private SlidingTabLayout slidingTabLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trip, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewPager = view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new TripPagerAdapter(getChildFragmentManager(), getActivity()));
		slidingTabLayout = view.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);
	}
}
