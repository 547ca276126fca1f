/*
 * Posts the watch's reminder notifications, one per item, on a single high-importance channel
 * created on demand. postNotification first cancels every active notification of this app whose id
 * matches none of the given items, then builds each notification from getEventText, optional
 * contact and description lines, an optional large icon and a row of actions. Every PendingIntent
 * for an item uses the item's notification id as request code with FLAG_UPDATE_CURRENT, so
 * reposting an item replaces the extras of its earlier intents, while intents to the same service
 * are told apart by their action strings. The item reaches the service and activities as Gson JSON
 * in the extras.
 */
package com.welmerel.bizcal.watch.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.alerts.WatchAlertActionService;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchBirthday;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchLinkedContact;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.WatchDetailActivity;
import com.welmerel.bizcal.watch.ui.WatchSnoozeTimeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public abstract class WatchNotificationUtil {
    private final static String CHANNEL_ID_REMINDER = "channel_watch_reminders";

    /**
     * Badges are off; the channel id is fixed, so the name, importance and description given here
     * apply to the one reminder channel.
     */
    private static void createChannel(NotificationManager notificationManager, String name, int importance, String description) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_REMINDER, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    public static void createDefaultNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Creates the channel only when it does not exist yet, so this can run before every post.
        if (notificationManager.getNotificationChannel(CHANNEL_ID_REMINDER) == null) {
            createChannel(
                    notificationManager,
                    context.getString(R.string.channel_name_reminders),
                    NotificationManager.IMPORTANCE_HIGH,
                    context.getString(R.string.channel_description_reminders)
            );
        }
    }

    public static void postNotification(ArrayList<MinimalBaseItem> items, HashMap<String, WatchLinkedContact> contactForItem, HashMap<String, Bitmap> bitmapForItem, Context context) {
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMan == null) {
            return;
        }

        createDefaultNotificationChannel(context);

        // Any active notification whose id matches none of the items is cancelled, so an empty
        // list clears every notification this app shows; if the ids cannot be read the list is
        // empty and nothing is cancelled.
        List<Integer> activeNotificationIds = getActiveNotificationIds(context);
        for (int notificationId : activeNotificationIds) {
            boolean isInItem = false;
            for (MinimalBaseItem item : items) {
                if (getNotificationId(item) == notificationId) {
                    isInItem = true;
                    break;
                }
            }
            if (!isInItem) {
                notMan.cancel(notificationId);
            }
        }


        for (MinimalBaseItem item : items) {
            // Items whose ids have equal hash codes share one notification id, so the later one
            // replaces the earlier.
            int notId = getNotificationId(item);
            Intent dismissIntent = new Intent(context, WatchAlertActionService.class);

            String jsonItem = WatchModelUtil.getGson().toJson(item);
            dismissIntent.putExtra("extra_item", jsonItem);
            // The delete intent runs when the user dismisses the notification and sends the item
            // to the service with the clear action.
            dismissIntent.setAction("clear");
            PendingIntent dismissPendingIntent = PendingIntent.getService(context, notId, dismissIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = item.getTitle();
            String eventText = getEventText(item.getBegin(), item.getLocation(), item.isAllDay(), item.getTitle(), false, null, context);
            String content = eventText;

            // Contact name and phone go below the event text after a blank line, only when a
            // contact with a name exists; a null phone is left out.
            if (contactForItem.containsKey(item.getItemId())) {
                WatchLinkedContact contact = contactForItem.get(item.getItemId());

                if (contact != null && contact.getName() != null) {
                    content += "\n\n" + contact.getName();
                    if (contact.getPhone() != null) {
                        content += "\n" + contact.getPhone();
                    }
                }
            }

            if (!TextUtils.isEmpty(item.getDescription())) {
                // The description is turned from HTML into styled text and joined after another
                // blank line.
                content += "\n\n" + Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY);
            }

            Notification n;

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

            // Collapsed, the notification shows only eventText; expanded, the big text shows the
            // whole content built above.
            bigText.bigText(content);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_REMINDER);
            // setOnlyAlertOnce keeps reposts of the same id from alerting again,
            // setAutoCancel(false) keeps the notification after a tap, and setLocalOnly keeps it
            // from being bridged to other devices.
            builder
                    .setContentTitle(title)
                    .setContentText(eventText)
                    .setStyle(bigText)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setShowWhen(false)
                    .setWhen(0)
                    .setLocalOnly(true)
                    .setChannelId(CHANNEL_ID_REMINDER)
                    .setColor(item.getColor())
                    .setCategory(Notification.CATEGORY_EVENT)
                    .setDeleteIntent(dismissPendingIntent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false);

            if (bitmapForItem.containsKey(item.getItemId())) {
                builder.setLargeIcon(bitmapForItem.get(item.getItemId()));
            }

            PendingIntent snoozePendingIntent = getSnoozePendingIntent(context, item, notId);
            // Actions follow a fixed order: snooze, then a dial or map action for the location,
            // check for tasks, open in the watch app, and open on the phone.
            builder.addAction(0, context.getString(R.string.snooze), snoozePendingIntent);

            if (!TextUtils.isEmpty(item.getLocation())) {
                // The location string is parsed into actions keyed by type; whichever is chosen,
                // its first string is the number to dial or the place to show.
                HashMap<Integer, String[]> actions = LocationUtil.getActionsFromLocationString(context, item.getLocation());
                PendingIntent pendingIntent = null;
                String actionText = null;
                // action 1 dials a phone number, everything else opens the map
                if (LocationUtil.getMatchingLocationAction(actions) == 1) {
                    String[] result = actions.get(1);
                    if (result != null) {
                        pendingIntent = getPhoneIntent(context, result[0], notId);
                        actionText = context.getString(R.string.dial_number);
                    }
                } else {
                    String[] result = actions.get(0);
                    if (result != null) {
                        pendingIntent = getMapsIntent(context, result[0], notId);
                        actionText = context.getString(R.string.map);
                    }
                }
                // When the chosen key has no entry, no location action is added.
                if (pendingIntent != null) {
                    builder.addAction(0, actionText, pendingIntent);
                }
            }

            if (item instanceof MinimalTask) {
                // Only tasks get a check action.
                PendingIntent checkPendingIntent = getCheckTaskIntent(context, (MinimalTask) item, notId);
                builder.addAction(R.drawable.ic_check_24dp, context.getString(R.string.check_task), checkPendingIntent);
            }

            PendingIntent openPendingIntent = getClickPendingIntent(item, notId, context);
            builder.addAction(0, context.getString(R.string.open_in_watch_app), openPendingIntent);

            Intent openOnPhoneIntent = new Intent(context, WatchAlertActionService.class);
            openOnPhoneIntent.putExtra("extra_item", jsonItem);
            openOnPhoneIntent.setAction("open_on_phone");
            // Same service and request code as the delete intent but a different action, so the
            // two PendingIntents stay separate.
            PendingIntent openOnPhonePendingIntent = PendingIntent.getService(context, notId, openOnPhoneIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, context.getString(R.string.open_on_phone), openOnPhonePendingIntent);

            n = builder.build();

            // A SecurityException is swallowed, so a denied notification permission leaves that
            // item unposted without an error and the loop goes on with the next item.
            try {
                notMan.notify(notId, n);
            } catch (SecurityException ignore) {
                // permission denied
            }
        }
    }

    public static int getNotificationId(MinimalBaseItem item) {
        // Derived from the item id so the same item gets the same notification id on every post,
        // which lets the cancel step and notify match them.
        return item.getItemId().hashCode();
    }

    private static PendingIntent getSnoozePendingIntent(Context context, MinimalBaseItem item, int notId) {
        String jsonItem = WatchModelUtil.getGson().toJson(item);

        // Setting 0 opens WatchSnoozeTimeActivity so the user picks a duration; any other value
        // sends the snooze action straight to the service.
        int snoozeAllOption = WatchSettingsHelper.ReminderSnooze.getSnoozeAll(context);

        PendingIntent snoozePendingIntent;
        if (snoozeAllOption == 0) {
            Intent snoozeTimesIntent = new Intent(context, WatchSnoozeTimeActivity.class);
            // NEW_TASK is needed because the activity is started from a notification, outside any
            // activity.
            snoozeTimesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            snoozeTimesIntent.putExtra("extra_item", jsonItem);
            snoozePendingIntent = PendingIntent.getActivity(context, notId, snoozeTimesIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent snoozeIntent = new Intent(context, WatchAlertActionService.class);
            snoozeIntent.setAction("snooze");
            snoozeIntent.putExtra("extra_item", jsonItem);
            snoozePendingIntent = PendingIntent.getService(context, notId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return snoozePendingIntent;
    }

    private static PendingIntent getMapsIntent(Context context, String location, int notId) {
        Intent intent = WatchUtil.getIntentGoogleMaps(location);
        // Maps and phone intents share the request code, but at most one of them is added per
        // notification.
        return PendingIntent.getActivity(context, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getPhoneIntent(Context context, String number, int notId) {
        Intent intent = WatchUtil.getIntentCall(number);
        return PendingIntent.getActivity(context, notId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getCheckTaskIntent(Context context, MinimalTask item, int notId) {
        String jsonItem = WatchModelUtil.getGson().toJson(item);

        Intent checkTaskIntent = new Intent(context, WatchAlertActionService.class);
        checkTaskIntent.setAction("check_task");
        // This intent carries the item under the key "task", not "extra_item" like the others, so
        // the service must read it from there.
        checkTaskIntent.putExtra("task", jsonItem);
        checkTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getService(context, notId, checkTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getClickPendingIntent(MinimalBaseItem item, int notId, Context context) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setClassName(context.getPackageName(), WatchDetailActivity.class.getName());
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("started_from_notification", true);


        // The minimal item is expanded into the full model the detail screen reads, using today as
        // its day; any item that is neither an event nor a task is treated as a birthday.
        WatchBaseItem watchItem;
        Calendar dayOfItem = Calendar.getInstance();
        if (item instanceof MinimalEvent) {
            watchItem = new WatchEvent();
            watchItem.fromMinimalBaseItem(item, dayOfItem);
        } else if (item instanceof MinimalTask) {
            watchItem = new WatchTask();
            watchItem.fromMinimalBaseItem(item, dayOfItem);
        } else {
            watchItem = new WatchBirthday();
            watchItem.fromMinimalBaseItem(item, dayOfItem);
        }

        String jsonItem = WatchModelUtil.getGson().toJson(watchItem);
        openIntent.putExtra("extra_item", jsonItem);

        return PendingIntent.getActivity(context, notId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds a short when-and-where text: a date label, the time or the all-day text, optionally
     * the title, and the location on its own line. Example: a timed event tomorrow at 14:05 on a
     * 24-hour clock with location "Room 3" gives the tomorrow string, ", 14:05", a newline and
     * "Room 3".
     */
    public static String getEventText(long eventTimeInMillis, String location, boolean isAllDay, String title, boolean addTitle, String timeZone, Context context) {
        String eventTime = "";
        if(!isAllDay) {
            Time start = new Time();
            start.set(eventTimeInMillis);
            if(DateFormat.is24HourFormat(context)) {
                // "%H:%M" gives 14:05, while the 12-hour pattern "%I:%M%P" gives 02:05pm.
                eventTime = start.format("%H:%M");
            }else {
                eventTime = start.format("%I:%M%P");
            }
            if (timeZone != null) {
                TimeZone tz = TimeZone.getTimeZone(timeZone);
                // Passing false asks for the zone's short standard-time name, used even when the
                // event falls in daylight-saving time.
                String tzString = tz.getDisplayName(false, TimeZone.SHORT);
                eventTime = eventTime.concat(" ").concat(tzString);
            }
        }else{
            eventTime = context.getResources().getString(R.string.all_day).toLowerCase();
        }
        Calendar currentDayCal = Calendar.getInstance();
        if(isAllDay){
            // All-day begins are shifted by the device's current UTC offset. At UTC+2, a begin of
            // 00:00 UTC on 5 May becomes 22:00 UTC on 4 May, which is 00:00 local on 5 May. The
            // offset is taken for the event date.
            eventTimeInMillis -= currentDayCal.getTimeZone().getOffset(eventTimeInMillis);
        }

        String dateString;
        Calendar eventDayCal = Calendar.getInstance();
        eventDayCal.setTimeInMillis(eventTimeInMillis);


        // Today gets its label and the time; otherwise currentDayCal moves one day forward to test
        // for tomorrow, and any other day is written as an abbreviated weekday and date.
        if(SharedDateTimeUtil.isSameDay(currentDayCal, eventDayCal)) {
            dateString = context.getResources().getString(R.string.today) + ", " + eventTime;
        }else {
            currentDayCal.add(Calendar.DAY_OF_YEAR, 1);
            if(SharedDateTimeUtil.isSameDay(currentDayCal, eventDayCal)) {
                String dateText = context.getResources().getString(R.string.tomorrow);
                dateString = dateText;
            }else {
                String dateText = DateUtils.formatDateTime(context, eventTimeInMillis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
                dateString = dateText;
            }
            if (eventTime.length() > 0) {
                dateString += ", " + eventTime;
            }
        }

        if (addTitle) {
            // With an empty date string the title is added without a leading comma.
            dateString += dateString.length() == 0 ? title : ", " + title;
        }
        if (location != null && location.length() > 0) {
            dateString += "\n" + location;
        }
        return dateString;
    }

    private static List<Integer> getActiveNotificationIds(Context context) {
        // getActiveNotifications lists only this app's notifications; any runtime failure is
        // swallowed and yields an empty list.
        List<Integer> ids = new ArrayList<>();
        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notMan != null) {
            try {
                StatusBarNotification[] sbn = notMan.getActiveNotifications();
                for (StatusBarNotification aSbn : sbn) {
                    ids.add(aSbn.getId());
                }
            } catch (RuntimeException ignore) {
            }
        }
        return ids;
    }
}
