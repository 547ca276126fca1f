package com.welmerel.bizcal.ui.tour;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.permissions.PermissionsRun;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the app's first start (a free user) opens the
 * changelog tour (and asks for the calendar, which the user allows); each page is printed and Next
 * pressed; a second start opens no tour.
 */
public class ChangelogRun implements Runnable {

    @Override
    public void run() {
        try {
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().visible();
            PermissionsRun.answer(first.get(), true, false);
            Intent tour = shadowOf(first.get()).getNextStartedActivity();
            if (tour.getComponent() == null) {
                tour = shadowOf(first.get()).getNextStartedActivity(); // the calendar request lay above it
            }
            System.out.println("first start opens: " + tour.getComponent().getShortClassName());
            TourActivity activity = Robolectric.buildActivity(TourActivity.class, tour).setup().visible().get();
            while (!activity.isFinishing()) {
                DeviceLauncher.show(activity, "Tour-" + ((TextView) activity.findViewById(R.id.tour_page_indicator)).getText().toString().replace('/', '-'));
                activity.findViewById(R.id.tour_next_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            first.pause().stop().destroy();

            MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            System.out.println("second start opens: " + shadowOf(second).getNextStartedActivity());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
