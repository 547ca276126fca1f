/*
 * Broadcasts boot, user-present and time-zone-change intents in turn and checks what each one
 * leaves behind: alarms, widget update broadcasts, time zone update work and periodic syncs. A
 * widget and an app account are set up first so there is something to refresh and sync. The
 * broadcast history and the work list grow across the three steps, so each assertion counts
 * everything since the start of the test.
 */
package com.welmerel.bizcal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.data.provider.ProviderTimeZoneUpdateWorker;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BizCalReceiverTest {

    private final Application mApp = ApplicationProvider.getApplicationContext();

    @Test
    public void bootSetsAlarmsTimeZoneUpdateAndPeriodicSyncsAndRefreshesWidgetsUserPresentOnlyRefreshesWidgetsATimeZoneChangeAlsoTheProviders() throws Exception {
        // The widget gives the widget update broadcast something to target.
        shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(WidgetProvider.class, R.layout.widget);
        Account account = new Account("me@example.com (Microsoft)", "com.welmerel.bizcal.pro");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        // The sale time is one hour ahead, and the push alarm is expected at exactly this time.
        long saleTime = System.currentTimeMillis() + 3_600_000;
        SettingsHelper.Setup.setSaleTimeToShowPushNotification(mApp, saleTime);

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Alarms come back sorted as "action@trigger". The birthday alarm's trigger is not fixed
        // here, so the regex removes it before comparing.
        assertEquals("[push@" + saleTime + ", update_birthdays]", alarms().toString().replaceAll("update_birthdays@\\d+", "update_birthdays"));
        // The boot refresh sends one widget update, with EXTRA_AFTER_BOOT true.
        assertEquals("[true]", widgetUpdatesAfterBoot().toString());
        assertEquals(1, WorkManager.getInstance(mApp).getWorkInfosByTag(ProviderTimeZoneUpdateWorker.class.getName()).get().size());
        // Both the calendar authority and the app's own provider get a 3600-second periodic sync
        // for the account.
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, CalendarContract.AUTHORITY).get(0).period);
        assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "com.welmerel.bizcal.pro.provider").get(0).period);

        broadcast(Intent.ACTION_USER_PRESENT);
        // User present adds one widget update with the extra false and schedules no further time
        // zone work.
        assertEquals("[true, false]", widgetUpdatesAfterBoot().toString());
        assertEquals(1, WorkManager.getInstance(mApp).getWorkInfosByTag(ProviderTimeZoneUpdateWorker.class.getName()).get().size());

        // A time zone change refreshes the widgets and updates the providers' time zone again.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals("[true, false, false]", widgetUpdatesAfterBoot().toString());
        // The time zone change adds a second piece of time zone update work beside the one from
        // boot.
        assertEquals(2, WorkManager.getInstance(mApp).getWorkInfosByTag(ProviderTimeZoneUpdateWorker.class.getName()).get().size());
    }

    /** Sends the broadcast as the system does and waits for the receiver's work. */
    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to the receiver before waiting on the work
        // it enqueues.
        shadowOf(Looper.getMainLooper()).idle();
        Device.awaitWorkByTag(mApp, BizCalReceiverWorker.class.getName());
    }

    private List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction() + "@" + alarm.getTriggerAtMs());
        }
        // Sorting in natural order makes the list independent of the order in which alarms were
        // scheduled.
        alarms.sort(null);
        return alarms;
    }

    private List<Boolean> widgetUpdatesAfterBoot() {
        List<Boolean> updates = new ArrayList<>();
        // getBroadcastIntents holds every broadcast the app has sent so far, including the test's
        // own, so only widget updates are kept.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                updates.add(intent.getBooleanExtra(WidgetProvider.EXTRA_AFTER_BOOT, false));
            }
        }
        return updates;
    }
}
