package com.welmerel.bizcal.util;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Messages at the bottom of a screen.
 */
public abstract class SnackbarAndToastUtil {

    /**
     * Shows the text in a snackbar on the activity's content, with room for a longer text.
     *
     * @param duration Snackbar.LENGTH_SHORT, LENGTH_LONG or LENGTH_INDEFINITE
     */
    public static void showExtendedSnackbar(Activity activity, String text, int duration) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
        snackbar.show();
    }
}
