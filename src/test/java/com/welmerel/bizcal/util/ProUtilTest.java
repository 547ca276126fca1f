/*
 * Tests ProUtil's feature set for a new user, through the seven-day trial and its expiry, and
 * after a purchase. It also tests the sale push notification that PushNotificationsUtil schedules
 * and AlertReceiver shows. The feature set is read back with
 * getCurrentFeatureSetAndCheckForProApps and loadFeatureSetFromSettings, the trial start and sale
 * data are stored through SettingsHelper, and alarms are read from Robolectric's AlarmManager
 * shadow by their intent actions. backToFree resets the purchase and the feature set after each
 * test, since both persist between tests.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.reminder.alerts.AlertWorker;
import com.welmerel.device.Device;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.content.profragment.trial.TryProForFreeTourActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.billing.StoreBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProUtilTest {

    /**
     * One day in milliseconds. The L suffix keeps the day arithmetic below in long.
     */
    private static final long DAY = 24 * 3600_000L;

    private final Application mApp = ApplicationProvider.getApplicationContext();

    @After
    public void backToFree() {
        StoreBillingStandIn.setPurchase("pro_package_full", null, false);
        ProUtil.setToFreeUser(mApp);
    }

    @Test
    public void aNewUserIsFreeTheTrialGivesProForSevenDaysThenEndsAndOnlyAPurchaseMakesPro() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProUtil.updateProStatus(activity, null);
        // With no trial and no purchase the feature set is 0.
        assertEquals(0, ProUtil.getCurrentFeatureSetAndCheckForProApps(mApp, true));

        long now = System.currentTimeMillis();
        SettingsHelper.ProStatus.setTryProForFreeStarted(mApp, now - 6 * DAY);
        // Six days in gives 7. One second past seven days gives 0 again, which marks the trial's
        // end.
        assertEquals(7, ProUtil.getCurrentFeatureSetAndCheckForProApps(mApp, true));
        SettingsHelper.ProStatus.setTryProForFreeStarted(mApp, now - 7 * DAY - 1000);
        assertEquals(0, ProUtil.getCurrentFeatureSetAndCheckForProApps(mApp, true));

        // The expiry is told once (tour mode 2); the next check ends the trial and the pro settings.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("themecolor_theme", 1).commit();
        ProUtil.checkTrialTime(activity);
        Intent tour = shadowOf(activity).getNextStartedActivity();
        assertEquals(TryProForFreeTourActivity.class.getName(), tour.getComponent().getClassName());
        // The tour is built before the second check, which then ends the trial.
        Robolectric.buildActivity(TryProForFreeTourActivity.class, tour).setup();
        ProUtil.checkTrialTime(activity);
        // After the trial ends, its stored start is -1.
        assertEquals(-1, SettingsHelper.ProStatus.getTryProForFreeStarted(mApp));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("themecolor_theme"));

        StoreBillingStandIn.setPurchase("pro_package_full", null, true);
        ProUtil.updateProStatus(activity, null);
        // The purchase stores feature set 7, the same value the trial gave.
        assertEquals(7, (int) ProUtil.loadFeatureSetFromSettings(mApp));
        assertTrue(ProUtil.isFeatureEnabled(mApp, 7));
    }

    @Test
    public void theSalePushIsShownOnceInFourteenDaysAndNeverToPro() {
        long now = System.currentTimeMillis();
        int today = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        // Sets up a sale running from yesterday to five days ahead at 30 percent, with a push time
        // an hour ago.
        SettingsHelper.Setup.setSaleDataJulianDayStart(mApp, today - 1);
        SettingsHelper.Setup.setSaleDataJulianDayEnd(mApp, today + 5);
        SettingsHelper.Setup.setSaleDataPriceInPercent(mApp, 30);
        SettingsHelper.Setup.setSaleTimeToShowPushNotification(mApp, now - 3600_000);
        ProUtil.getCurrentFeatureSetAndCheckForProApps(mApp, true);

        // The push alarm goes off.
        new AlertReceiver().onReceive(mApp, new Intent("push"));
        // The receiver hands the work to AlertWorker. The wait lets that work finish before the
        // notifications are read.
        Device.awaitWorkByTag(mApp, AlertWorker.class.getName());
        List<Notification> shown = shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Pro 30% off", shadowOf(shown.get(0)).getContentTitle());
        assertEquals(GoProActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // After the push is shown, only the clear_push alarm is scheduled.
        assertEquals("[clear_push]", alarms().toString());

        // A sale moment within 14 days of the last push is neither shown nor scheduled.
        SettingsHelper.Setup.setSaleTimeToShowPushNotification(mApp, now + 3600_000);
        PushNotificationsUtil.schedulePushNotification(mApp);
        assertEquals("[clear_push]", alarms().toString());

        // Moving the last push 15 days back lifts the 14-day limit. With feature set 7 there is
        // still no push alarm, and one is scheduled only after setToFreeUser.
        SettingsHelper.Setup.setSalePushNotificationShownTime(mApp, now - 15 * DAY);
        ProUtil.addToFeatureSetAndSave(mApp, 7);
        PushNotificationsUtil.schedulePushNotification(mApp);
        assertEquals("[clear_push]", alarms().toString());
        ProUtil.setToFreeUser(mApp);
        PushNotificationsUtil.schedulePushNotification(mApp);
        assertEquals("[clear_push, push]", alarms().toString());
    }

    private List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Sorted so that the string comparison does not depend on the order in which the shadow
        // returns alarms.
        alarms.sort(null);
        return alarms;
    }
}
