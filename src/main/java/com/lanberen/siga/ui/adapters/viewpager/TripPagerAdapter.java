/*
 * Supplies the two trip pages, a list page and a search page, each paired with an icon header. The
 * page order in getItem matches the header order in getHeaderViews, so the same index selects
 * both. Headers are ImageViews sized to an equal share of the screen width.
 */
package com.lanberen.siga.ui.adapters.viewpager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanberen.siga.R;
import com.lanberen.siga.ui.fragments.TripListFragment;
import com.lanberen.siga.ui.fragments.TripSearchFragment;
import com.lanberen.siga.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class TripPagerAdapter extends CustomFragmentPagerAdapter {

    private Context context;

    public TripPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position other than 0 or 1; getCount limits the pager to those two.
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new TripListFragment();
                break;
            case 1:
                fragment = new TripSearchFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Has to match both the cases in getItem and the views built in getHeaderViews.
        return 2;
    }

    @Override
    public List<View> getHeaderViews() {
        List<View> items = new ArrayList<>();
        // Columns is 2 because there are two headers sharing the screen width.
        items.add(createView(context.getResources().getDrawable(R.drawable.ic_inbox), 2));
        items.add(createView(context.getResources().getDrawable(R.drawable.ic_search_history), 2));
        return items;
    }

    // Each header view takes the screen width divided by the number of columns
    private View createView(Drawable drawable, int columns) {

        ImageView imageView = new ImageView(context);

        // The screen size is queried at creation time, so each call reflects the current
        // orientation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // These layout params mainly fix the 42dp height; the width is overwritten with the
        // computed share below.
        imageView.setLayoutParams(
                new LinearLayout.LayoutParams((int) ImageUtil.dpToPx(context, 72),
                        (int) ImageUtil.dpToPx(context,42)));

        imageView.requestLayout();
        imageView.setImageDrawable(drawable);
        imageView.setPadding((int) ImageUtil.dpToPx(context, 20), 0, (int) ImageUtil.dpToPx(context, 20), 0);
        // For example a 720 px wide screen and 2 columns give each icon 360 px; the division
        // truncates any remainder. Padding of 20dp on each side is set before this and stays
        // inside that width.
        imageView.getLayoutParams().width = size.x / columns;

        return imageView;
    }
}
