// Plays the device's calendar provider being there from the start: a Robolectric shadow of
// android.app.Application (listed in robolectric.properties) that installs the calendar stand-in
// when the application is created, so every run and test has it without a call of its own.
package stubs.calendar;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Robolectric's ShadowApplication, plus the calendar stand-in installed at Application.onCreate. */
@Implements(Application.class)
public class ShadowCalendarApplication extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        CalendarProviderStandIn.install();
    }
}
