package com.lanberen.siga;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.lanberen.siga.ui.activities.MainActivity;

import java.time.Duration;

/**
 * MainActivity's drawer as a user works it. Nothing draws under Robolectric, so the drawer's
 * slides are run frame by frame, as the screen would; its onDrawerClosed then swaps the content.
 */
public final class Drawer {

    private Drawer() {
    }

    /**
     * Taps the toolbar's menu button, then the entry at position (0 is the header), and lets the
     * drawer close.
     */
    public static void choose(MainActivity main, int position) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.toolbar_back_button).performClick();
        slide(drawer);
        shadowOf((ListView) main.findViewById(R.id.drawerView)).performItemClick(position);
        slide(drawer);
    }

    private static void slide(DrawerLayout drawer) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        shadowOf(getMainLooper()).idle();
    }
}
