package com.welmerel.bizcal.reminder.ongoingnotification;

import android.app.Notification;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The ongoing notification that lists the rest of today's events while the user has it switched
 * on.
 */
public abstract class OngoingNotificationService {

    public static final String CHANNEL_ONGOING = "channel_ongoing";
    public static final int NOTIFICATION_ID = 123800;

    /**
     * Shows the notification with today's coming events, or removes it when the setting is off.
     * The intent is the one that asked for the update; it carries nothing this needs.
     */
    public static void updateOngoingNotification(Context context, Intent intent) {
        if (!Settings.OngoingNotification.getShowOngoingNotification(context)) {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        List<String> titles = getTodaysComingEventTitles(context);
        String title = titles.isEmpty() ? context.getString(R.string.ongoing_notification_no_events)
                : context.getResources().getQuantityString(R.plurals.ongoing_notification_events, titles.size(), titles.size());
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(String.join(", ", titles))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        AlertUtils.notify(context, NOTIFICATION_ID, notification);
    }

    /**
     * Titles of the event instances from now to the end of today, earliest first.
     */
    public static List<String> getTodaysComingEventTitles(Context context) {
        List<String> titles = new ArrayList<>();
        long now = System.currentTimeMillis();
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, end.getTimeInMillis());
        try (Cursor cursor = context.getContentResolver().query(builder.build(), new String[] {Instances.TITLE, Instances.BEGIN},
                null, null, Instances.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
        }
        return titles;
    }
}
