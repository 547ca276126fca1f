package com.welmerel.bizcal;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BizCalWorkerTest {

    private static final String TAG = BizCalWorker.class.getName();

    @Test
    public void aCalendarChangeRefreshesNotificationAndWidgetsButHistoryDoesNotAndItKeepsObserving() {
        Context app = ApplicationProvider.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ongoing_notification", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Only a history change: nothing is refreshed, a new observer is enqueued.
        Device.changeContent(app, TAG, Uri.parse("content://com.welmerel.bizcal.pro.provider/history/3"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, widgetUpdates(app));
        assertEquals(1, countEnqueued(Device.workByTag(app, TAG)));

        // An event change: ongoing notification and widget show today's (empty) agenda.
        List<WorkInfo> runs = Device.changeContent(app, TAG, CalendarContract.Events.CONTENT_URI.buildUpon().appendPath("5").build());
        assertEquals(WorkInfo.State.SUCCEEDED, runs.get(0).getState());
        String none = app.getString(R.string.ongoing_notification_no_events);
        assertEquals(none, shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals(1, widgetUpdates(app));
        assertEquals(none, ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_text)).getText().toString());
        assertEquals(1, countEnqueued(Device.workByTag(app, TAG)));
    }

    private static int widgetUpdates(Context app) {
        int count = 0;
        for (Intent intent : shadowOf((Application) app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static int countEnqueued(List<WorkInfo> infos) {
        int count = 0;
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                count++;
            }
        }
        return count;
    }
}
