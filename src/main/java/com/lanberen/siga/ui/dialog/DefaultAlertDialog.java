/*
 * Static helpers that build and immediately show an alert with a title and message, themed by
 * wrapping the caller's context in the HaloDialog style. One version has a single OK button; the
 * other adds CANCEL and passes both buttons to the caller's listeners.
 */
package com.lanberen.siga.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.lanberen.siga.R;

public class DefaultAlertDialog {

    public static void alertDialog(String title,
                            String message,
                            Context context){

        // The builder takes its theme from the wrapped context, so the style applies without
        // changing the caller's own theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.HaloDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(title);
        builder.setMessage(message);
        // With a null listener, pressing OK simply closes the dialog.
        builder.setPositiveButton("OK", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void alertDialog(String title,
                            String message,
                            Context context,
                            DialogInterface.OnClickListener positive,
                            DialogInterface.OnClickListener negative){

        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.HaloDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", positive);
        // Either listener may be null; the matching button then just closes the dialog.
        builder.setNegativeButton("CANCEL", negative);

        AlertDialog dialog = builder.create();
        // Nothing is returned, so callers cannot dismiss the dialog themselves.
        dialog.show();
    }
}
