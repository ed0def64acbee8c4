package com.lanberen.siga.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars made the same way across screens. The text can be changed before each show.
 */
public class UiUtil {

    /**
     * A short snackbar with the default colours.
     */
    public static Snackbar makeSnack(String text, View view) {
        return Snackbar.make(view, text, Snackbar.LENGTH_SHORT);
    }

    /**
     * A snackbar with the given duration (a Snackbar.LENGTH_ value) and background colour, e.g.
     * Color.RED for errors.
     */
    public static Snackbar makeSnack(String text, View view, int duration, int backgroundColor) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(backgroundColor);
        return snackbar;
    }
}
