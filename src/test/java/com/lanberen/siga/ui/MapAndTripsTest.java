/*
 * Drives MainActivity under Robolectric through two drawer entries. The live map is checked by
 * feeding GPS fixes into the shadow LocationManager and reading the speed label and the camera
 * target. The trip screen is checked through its two tabs and the ViewPager page each one selects.
 * setUp grants fine location and logs a motorist in before the activity is built, so both are in
 * place when the screens start. Each test reaches its screen through openDrawerEntry and idles the
 * main looper after every simulated event, so posted UI work has run before the assertions.
 */
package com.lanberen.siga.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lanberen.siga.Backend;
import com.lanberen.siga.Drawer;
import com.lanberen.siga.R;
import com.lanberen.siga.ui.activities.MainActivity;
import com.lanberen.siga.ui.fragments.MapFragment;
import com.lanberen.siga.ui.fragments.TripFragment;
import com.lanberen.siga.ui.fragments.TripListFragment;
import com.lanberen.siga.ui.fragments.TripSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J18 (drawer 3, live map and speed) and J19 (drawer 4, trips) of a logged-in motorist.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndTripsTest {

    private Application app;
    /**
     * Built fully set up before each test; views are looked up on it after a drawer choice has
     * swapped the content fragment.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so any location permission check made while the
        // screens start already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend.loggedInMotorist(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mapFollowsEachFixAndShowsTheSpeedAgainstTheMaximum() {
        MapFragment fragment = (MapFragment) openDrawerEntry(3);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through the main looper; idling runs that callback so
        // map[0] is set before it is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(map[0].isMyLocationEnabled());
        assertTrue(map[0].isTrafficEnabled());
        TextView speed = main.findViewById(R.id.mapfragment_speedTextView);

        // No maximum is stored, so the default of 80 km/h applies.
        fix(-23.55, -46.63, 25f);
        // 25 m/s times 3.6 is 90 km/h, which is above the 80 km/h default, hence red.
        assertEquals("90 km/h", speed.getText().toString());
        assertEquals(Color.RED, speed.getCurrentTextColor());
        assertEquals(-23.55, map[0].getCameraPosition().target.latitude, 1e-9);

        fix(-23.56, -46.64, 13.9f);
        // 13.9 m/s times 3.6 is 50.04 km/h, shown as 50 and under 80, so the colour is black.
        assertEquals("50 km/h", speed.getText().toString());
        assertEquals(Color.BLACK, speed.getCurrentTextColor());
        assertEquals(-46.64, map[0].getCameraPosition().target.longitude, 1e-9);

        // A fix with no speed set shows a dash instead of a number.
        fix(-23.57, -46.65, null);
        assertEquals("-", speed.getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tripTabsShowTheListAndTheSearch() {
        TripFragment fragment = (TripFragment) openDrawerEntry(4);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The tab strip keeps its tab views in its first child, so the tabs are grandchildren of
        // sliding_tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        // Tabs are 42 dp high: 84 px at xhdpi.
        assertEquals(84, tabs.getChildAt(0).getLayoutParams().height);
        // Each tab icon is checked by the drawable resource its ImageView was created from: inbox
        // for the list tab, search history for the search tab.
        assertEquals(R.drawable.ic_inbox, shadowOf(((ImageView) tabs.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_history, shadowOf(((ImageView) tabs.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertTrue(shownPage(fragment) instanceof TripListFragment);
        assertTrue(main.findViewById(R.id.trip_list_empty).isShown());

        // Tapping the second tab should move the pager to page 1 and swap the selected state
        // between the two tab views; the idle lets the page change run first.
        tabs.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        assertTrue(shownPage(fragment) instanceof TripSearchFragment);
    }

    /**
     * The page the pager marks visible to the user.
     */
    @SuppressWarnings("deprecation")
    private static Fragment shownPage(TripFragment fragment) {
        // The first child fragment whose user-visible hint is set counts as shown; null comes back
        // when none is.
        for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page;
            }
        }
        return null;
    }

    /**
     * Hands a GPS fix to the LocationManager, with a speed in m/s or none.
     */
    private void fix(double latitude, double longitude, Float metresPerSecond) {
        // When metresPerSecond is null the speed is left unset, so the Location reports no speed.
        // The time is set to now so the fix is current.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (metresPerSecond != null) {
            location.setSpeed(metresPerSecond);
        }
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered listeners, and the idle runs what they post
        // before the caller asserts.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens the drawer with the toolbar's menu button, taps the entry and returns the content
     * fragment shown once the drawer has closed.
     */
    private Fragment openDrawerEntry(int position) {
        Drawer.choose(main, position);
        // Callers cast the result to the type they expect for that entry, so landing on the wrong
        // entry fails with a ClassCastException.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }
}
