/*
 * Serves pages straight from the list it is given, which it stores by reference: getItem returns
 * the fragment at that index and getCount returns the list size.
 */
package com.lanberen.siga.ui.adapters.viewpager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The register steps, one page per given fragment in list order.
 */
public class RegisterPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public RegisterPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
