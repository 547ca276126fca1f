/*
 * Schedules and shows a sale notification for users who are not pro.
 * computeSalePushNotificationTime picks and stores a show time, schedulePushNotification registers
 * an alarm for it through AlertWorker, and showPushNotification rechecks the same conditions,
 * posts the notification and schedules a second alarm tagged clear_push.
 * getNextPushNotificationTime is the shared gate and returns Long.MAX_VALUE when nothing should be
 * shown. clearPushNotification cancels the notification by the id it was posted with.
 */
package com.welmerel.bizcal.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.reminder.alerts.AlertWorker;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.sale.UserActivation;

import java.util.Calendar;

public abstract class PushNotificationsUtil {
    public static void showPushNotification(final Context context) {

        // The same two exits appear in schedulePushNotification, so both paths reject the same
        // users.
        if ("ru".equals(LocationUtil.getUserCountry(context).toLowerCase())) {
            return;
        }
        if (SettingsHelper.ProStatus.getOwnSubscriptionAvailable(context)
                && !SettingsHelper.ProStatus.getSaleForSubscriptionAvailable(context)) {
            return;
        }

        // Long.MAX_VALUE, the no-show value, is later than any current time, so every no-show case
        // also returns here.
        long date = getNextPushNotificationTime(context);
        long now = System.currentTimeMillis();
        if (date > now) {
            return;
        }

        UserActivation userActivation = UserActivation.getInstance(context, true);
        if (!userActivation.isSaleActive(context)) {
            return;
        }

        Notification notification = null;
        long lastReported = SettingsHelper.Setup.getSalePushNotificationShownTime(context);
        // Builds the notification only when the stored show time is more than 14 days after the
        // last one shown, then records now as the shown time. The 1000L keeps this arithmetic in
        // long.
        if (SettingsHelper.Setup.getSaleTimeToShowPushNotification(context) > lastReported + (1000L * 60 * 60 * 24 * 14)) {
            notification = getPushNotification(context);
            SettingsHelper.Setup.setSalePushNotificationShownTime(context, now);
        }

        Calendar nextDayCalendar = UserActivation.getCalendarUTCInstance();
        nextDayCalendar = SharedDateTimeUtil.setToMidnight(nextDayCalendar);

        long nextTimeToCheck;
        // Away from the sale's last day, the clear alarm comes 86,400,000 ms (24 hours) later. On
        // the last day it comes two hours before the next midnight, capped at three hours. At
        // 20:00 the gap to 22:00 is two hours, at 18:00 the four hours are cut to three, and at
        // 23:00 the gap is negative, so the method returns without notifying.
        if (SharedDateTimeUtil.getJulianDay(nextDayCalendar) != userActivation.getJulianDaySaleEnd()) {
            nextTimeToCheck = 1000 * 60 * 60 * 24; // next day
        } else {
            nextDayCalendar.add(Calendar.DAY_OF_YEAR, 1);
            nextTimeToCheck = Math.min((nextDayCalendar.getTimeInMillis() - (1000 * 60 * 60 * 2)) - now, 1000 * 60 * 60 * 3);
            if (nextTimeToCheck <= 0) {
                return;
            }
        }

        if (notification != null) { // only shown once the show period is over
            try {
                // This is the same id that clearPushNotification cancels.
                int alertId = -1;
                AlertUtils.notify(context, alertId, notification);
                // Uses the clear_push tag with a different number from the push alarm that
                // schedulePushNotification sets.
                AlertWorker.scheduleAlarm(now + nextTimeToCheck, "clear_push", 123600, context);
            } catch (SecurityException e) {
                LogUtil.logException(e);
                //no permission
            }
        }
    }

    public static void clearPushNotification(final Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            int alertId = -1;
            // Cancels by the id that showPushNotification posts with; a null manager is ignored.
            manager.cancel(alertId);
        }
    }

    private static Notification getPushNotification(final Context context) {
        Intent notificationIntent = GoProActivity.getIntent(context, null);
        // NEW_TASK allows the start from a non-Activity context. CLEAR_TOP clears any activities
        // above an existing instance in the task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a PendingIntent to declare its mutability, hence
        // FLAG_IMMUTABLE. UPDATE_CURRENT refreshes the extras of a matching pending intent.
        PendingIntent intent = PendingIntent.getActivity(context, -1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        UserActivation userActivation = UserActivation.getInstance(context, false);
        // An empty sale text becomes a single space in the collapsed view, while the expanded big
        // text uses the text as it is.
        String title = context.getString(R.string.sale_dialog_price_short, userActivation.getPriceInPercent());
        String text = context.getString(R.string.sale_text);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_misc")
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(text) ? " " : text)
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_PROMO)
                .setContentIntent(intent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup("com.welmerel.bizcal.PUSH")
                .setGroupSummary(false);

        // A repost under the same id does not sound or vibrate again.
        builder.setOnlyAlertOnce(true);

        builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
        builder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(text);

        // Building through the style applies the big text to the builder's notification.
        return bigTextStyle.build();
    }

    public static void schedulePushNotification(final Context context) {
        // This switch is checked only when scheduling, not in showPushNotification.
        if (!StoreUtil.showPushNotifications()) {
            return;
        }

        if ("ru".equals(LocationUtil.getUserCountry(context).toLowerCase())) {
            return;
        }
        if (SettingsHelper.ProStatus.getOwnSubscriptionAvailable(context)
                && !SettingsHelper.ProStatus.getSaleForSubscriptionAvailable(context)) {
            return;
        }

        long date = getNextPushNotificationTime(context);
        // A past time up to three days old is still scheduled.
        if (date == Long.MAX_VALUE) {
            return;
        }

        AlertWorker.scheduleAlarm(date, "push", 123500, context);
    }

    private static long getNextPushNotificationTime(final Context context) {
        long userStart = SettingsHelper.ProStatus.getTryProForFreeStarted(context);
        // A user with pro bits is treated as pro only when no trial start above 0 is stored. Trial
        // users, whose set is 7, therefore still get sale notifications.
        if (ProUtil.getCurrentFeatureSetAndCheckForProApps(context, false) != 0 && userStart <= 0) { // user is pro
            return Long.MAX_VALUE;
        }

        long lastReported = SettingsHelper.Setup.getSalePushNotificationShownTime(context);
        long date = SettingsHelper.Setup.getSaleTimeToShowPushNotification(context);
        // 0 means no time was computed. A time more than 3 days in the past is stale, and a time
        // within 14 days of the last shown notification is too soon. Otherwise the stored time is
        // returned even if it has passed, so showPushNotification goes on.
        if (date == 0) {
            return Long.MAX_VALUE;
        } else if (date < (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 3))) {
            return Long.MAX_VALUE;
        } else if (date <= (lastReported + (1000L * 60 * 60 * 24 * 14))) {
            return Long.MAX_VALUE;
        }

        return date;
    }

    public static void computeSalePushNotificationTime(final Context context, long applicationStartTime, long endTime) {
        // No show time is stored once the sale end has passed.
        if (endTime < System.currentTimeMillis()) {
            return;
        }

        // Works in the device's default time zone, and the start's minutes and seconds are kept
        // through the changes below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(applicationStartTime);
        boolean isBlackFriday = isBlackFriday(calendar);

        if (!isBlackFriday) {
            // Moves to Saturday 16:00 of the same calendar week, or a week later if that is before
            // the start. A Monday 10:00 start gives that Saturday 16:00; a Saturday 18:00 start
            // gives the next Saturday 16:00.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY); // SATURDAY
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            if (calendar.getTimeInMillis() < applicationStartTime) {
                calendar.add(Calendar.DAY_OF_YEAR, 7);
            }
        }

        // If that Saturday falls after the sale end, or the start is on Black Friday, the time
        // becomes 16:00 on the start day, or 16:00 the next day if that hour has passed.
        if (calendar.getTimeInMillis() > endTime || isBlackFriday) {
            calendar.setTimeInMillis(applicationStartTime);
            calendar.set(Calendar.HOUR_OF_DAY, 16);
            if (calendar.getTimeInMillis() < applicationStartTime) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        PackageInfo packInfoBizCal2 = null;
        try {
            packInfoBizCal2 = context.getPackageManager().getPackageInfo("com.welmerel.bizcal.pro", 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(e);
        }

        // If the pro package was first installed later than 3 days before the chosen time, nothing
        // is stored, and any earlier stored time stays.
        if (packInfoBizCal2 != null && packInfoBizCal2.firstInstallTime > (calendar.getTimeInMillis() - (1000L * 60 * 60 * 24 * 3))) {
            return;
        }

        SettingsHelper.Setup.setSaleTimeToShowPushNotification(context, calendar.getTimeInMillis());
    }

    public static boolean isBlackFriday(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Compares month and day of month in the calendar's own time zone.
        return month == Calendar.NOVEMBER && day == blackFridayDayOfMonth(year);
    }

    /**
     * Day of the week of November 1st of the given year.
     * 0 sunday
     * 6 saturday
     */
    private static int dayOfWeek(int year) {
        int[] t = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
        // The sum is taken mod 7, which gives 0 to 6 for positive years.
        return (year + year / 4 - year / 100 + year / 400 + t[10] + 1) % 7;
    }

    // Day after the fourth Thursday of November
    public static int blackFridayDayOfMonth(int year) {
        // (11 - d) % 7 lies between 0 and 6, so the result is 23 to 29. If November 1 is a
        // Thursday (4), this gives 23, the day after Thursday the 22nd; if it is a Friday (5), it
        // gives 29.
        return (11 - dayOfWeek(year)) % 7 + 23;
    }

}
