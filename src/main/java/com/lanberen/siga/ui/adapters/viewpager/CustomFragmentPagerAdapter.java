/*
 * Base for pager adapters that supply one header view per page in addition to the page fragments,
 * so a header strip and its pages can be built from the same adapter and kept in step by index.
 */
package com.lanberen.siga.ui.adapters.viewpager;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public abstract class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /* Views shown as the header of each page. */
    public abstract List<View> getHeaderViews();

    public abstract Fragment getItem(int position);

    public abstract int getCount();
}
