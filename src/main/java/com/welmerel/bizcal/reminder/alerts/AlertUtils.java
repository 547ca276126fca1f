package com.welmerel.bizcal.reminder.alerts;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the app's notifications.
 */
public abstract class AlertUtils {

    /**
     * Posts the notification under the given id, replacing one posted before under it. Without
     * the notification permission Android drops it.
     */
    public static void notify(Context context, int id, Notification notification) {
        NotificationManagerCompat.from(context).notify(id, notification);
    }
}
