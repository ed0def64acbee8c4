/*
 * Hosts the delivery screens as pages of a ViewPager with sliding tabs. The pages are supplied by
 * DeliveryPagerAdapter through this fragment's child fragment manager. Activity results that reach
 * this fragment are handed on to the pages that are DeliveryScanFragment instances.
 */
package com.lanberen.siga.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.lanberen.siga.R;
import com.lanberen.siga.ui.adapters.viewpager.DeliveryPagerAdapter;
import com.lanberen.siga.ui.views.SlidingTabLayout;

public class DeliveryFragment extends Fragment {

	private FragmentManager childFragmentManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pages are nested under this fragment's child manager, and onActivityResult later
		// searches that same manager for them.
		childFragmentManager = getChildFragmentManager();
		return inflater.inflate(R.layout.fragment_delivery, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewPager viewPager = view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new DeliveryPagerAdapter(childFragmentManager, getActivity()));
		SlidingTabLayout slidingTabLayout = view.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setViewPager(viewPager);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only DeliveryScanFragment children receive the result; other children get nothing, and
		// the base implementation is not called.
		for (Fragment f : childFragmentManager.getFragments()) {
			if(f instanceof DeliveryScanFragment) {
				f.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
