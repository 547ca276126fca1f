package com.welmerel.bizcal.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.wear.tiles.LayoutElementBuilders;
import androidx.wear.tiles.ModifiersBuilders;
import androidx.wear.tiles.TileBuilders;
import androidx.wear.tiles.TimelineBuilders;

import com.google.gson.JsonParser;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.alerts.WatchAlertActionService;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.WatchMainActivity;
import com.welmerel.bizcal.watch.ui.WatchMonthActivity;
import com.welmerel.bizcal.watch.ui.WatchSnoozeTimeActivity;
import com.welmerel.bizcal.watch.ui.tiles.UpcomingEventTileService;
import com.welmerel.bizcal.watch.ui.tiles.WatchDetailTilesActivity;
import com.welmerel.bizcal.watch.ui.tiles.WatchMainTilesActivity;
import com.welmerel.bizcal.watch.ui.tiles.WatchMonthTilesActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.wear.PairedPhoneStandIn;
import standin.wear.TileHostStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the watch app for the device launcher: the paired phone (stand-in) holds a few days'
 * agenda of a free user whose trial is over. WatchMainActivity asks the phone for its items and
 * shows the trial-ended screen instead of the agenda; its Go Pro sends /go_pro to the phone. What
 * starts without that check still runs: the phone's reminders become notifications whose snooze,
 * check and open actions are pressed; the tile host shows the upcoming items, a tap opens one
 * and its month button the month, whose day opens the agenda behind the check again.
 * Prints each screen and what the watch sent to the phone.
 */
public class WatchRun implements Runnable {

    @Override
    public void run() {
        try {
            PairedPhoneStandIn phone = PairedPhoneStandIn.get();
            givePhoneData(phone);

            // the trial-ended screen instead of the agenda; its Go Pro sends /go_pro to the phone
            WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
            settle();
            DeviceLauncher.show(main, "WatchTrialEnded");
            main.findViewById(R.id.button_install).performClick();
            settle();

            // the phone's reminders of "Review" and "Send report" become notifications; snooze
            // (the snooze screen), check and open on phone are pressed
            String reminders = "[" + new JsonParser().parse(phone.getItems()).getAsJsonArray().get(1) + ","
                    + new JsonParser().parse(phone.getItems()).getAsJsonArray().get(2) + "]";
            phone.putAlerts(reminders, "{\"e2\":{\"name\":\"Ann Lee\",\"phone\":\"+1 555 0100\"}}");
            settle();
            NotificationManager notifications = main.getSystemService(NotificationManager.class);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().replace("\n", " / "));
                StringBuilder actions = new StringBuilder("  actions:");
                for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append("]");
                System.out.println(actions);
            }
            Notification reviewReminder = notificationOf(notifications, "Review");
            WatchSnoozeTimeActivity snooze = open(WatchSnoozeTimeActivity.class, shadowOf(reviewReminder.actions[0].actionIntent).getSavedIntent());
            DeviceLauncher.show(snooze, "WatchSnooze");
            findRowWithText(snooze.findViewById(R.id.snooze_time_recycler_view), "10 minutes").performClick();
            Notification report = notificationOf(notifications, "Send report");
            for (Notification.Action action : report.actions) {
                if (action.title.toString().equals(main.getString(R.string.check_task))
                        || action.title.toString().equals(main.getString(R.string.open_on_phone))) {
                    Robolectric.buildIntentService(WatchAlertActionService.class, shadowOf(action.actionIntent).getSavedIntent()).handleIntent();
                }
            }
            settle();

            // the tile host binds the tile and asks for it; a tap on its first item opens it
            TileHostStandIn host = TileHostStandIn.bind(UpcomingEventTileService.class);
            TileBuilders.Tile tile = host.requestTile(192, 192, 2f);
            System.out.println("tile (resources " + tile.getResourcesVersion() + ", " + host.requestResources("13").getIdToImageMapping().keySet() + "):");
            for (TimelineBuilders.TimelineEntry entry : tile.getTimeline().getTimelineEntries()) {
                long end = entry.getValidity() == null ? Long.MAX_VALUE : entry.getValidity().getEndMillis();
                System.out.println("  " + (end == Long.MAX_VALUE ? "always" : "until " + new java.util.Date(end)) + ": "
                        + TileHostStandIn.texts(entry.getLayout().getRoot()));
            }
            LayoutElementBuilders.LayoutElement firstItem = tile.getTimeline().getTimelineEntries().get(1).getLayout().getRoot();
            WatchDetailTilesActivity fromTile = open(WatchDetailTilesActivity.class, TileHostStandIn.tap(TileHostStandIn.clickables(firstItem).get(0)));
            DeviceLauncher.show(fromTile, "WatchDetailFromTile");
            List<ModifiersBuilders.Clickable> buttons = TileHostStandIn.clickables(firstItem);

            // the tile's month button opens the month; a tap on the 19th opens the tile's
            // agenda, which shows the trial-ended screen again
            WatchMonthTilesActivity month = open(WatchMonthTilesActivity.class, TileHostStandIn.tap(buttons.get(buttons.size() - 1)));
            DeviceLauncher.show(month, "WatchMonth");
            RecyclerView weeks = month.findViewById(R.id.month_row_recycler_view);
            for (int i = 0; i < weeks.getChildCount(); i++) {
                View week = weeks.getChildAt(i).findViewById(R.id.month_row);
                if (week != null && i < 3) System.out.println("  week: " + week.getContentDescription());
            }
            tapDay(month, 19);
            WatchMainTilesActivity agenda = open(WatchMainTilesActivity.class, shadowOf(month).getNextStartedActivity());
            DeviceLauncher.show(agenda, "WatchAgendaFromMonth");
            printMessages(phone);
            System.out.println("phone items: " + phone.getItems());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The phone's agenda: today, tomorrow, later this week; a calendar and a task list. */
    public static void givePhoneData(PairedPhoneStandIn phone) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long day = 86400000L;
        long midnight = today.getTimeInMillis();
        List<MinimalBaseItem> items = new ArrayList<>();
        items.add(minimal(new WatchEvent(), "e1", "Standup", null, midnight + 23 * 3600000L, midnight + 23 * 3600000L + 900000L, false, "c1"));
        items.add(minimal(new WatchEvent(), "e2", "Review", "Room 4", midnight + day + 14 * 3600000L, midnight + day + 15 * 3600000L, false, "c1"));
        items.add(minimal(new WatchTask(), "t1", "Send report", null, midnight + day + 17 * 3600000L, midnight + day + 17 * 3600000L, false, "l1"));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        items.add(minimal(new WatchEvent(), "e3", "Trip", null, utc.getTimeInMillis() + 3 * day, utc.getTimeInMillis() + 5 * day, true, "c1"));
        phone.setItems(WatchModelUtil.getGson().toJson(items.toArray(new MinimalBaseItem[0])));
        phone.setCollections("[{\"type\":\"calendar\",\"id\":\"c1\",\"name\":\"Work\",\"accountType\":\"LOCAL\",\"collectionColor\":-14575885,\"accessLevel\":700},"
                + "{\"type\":\"tasklist\",\"id\":\"l1\",\"name\":\"Errands\",\"accountType\":\"LOCAL\",\"collectionColor\":-1086464,\"accessLevel\":700}]");
        phone.setSettings(Calendar.MONDAY, 480, 1320, 0, "120");
        phone.setDetails("e2", "[]", "{\"name\":\"Ann Lee\",\"phone\":\"+1 555 0100\"}",
                "[{\"name\":\"Ann Lee\",\"status\":1},{\"name\":\"Bo Chen\",\"status\":2}]");
        WatchTask subtask = new WatchTask();
        subtask.fromData("t2", "Attach figures", null, null, Long.MAX_VALUE, Long.MAX_VALUE, 0xFFEF6C00, false, null, true, "l1");
        MinimalTask minimalSubtask = new MinimalTask();
        minimalSubtask.fromWatchBaseItem(subtask);
        phone.setDetails("t1", WatchModelUtil.getGson().toJson(new MinimalTask[]{minimalSubtask}), null, null);
    }

    private static MinimalBaseItem minimal(WatchBaseItem item, String id, String title, String location, long begin, long end,
                                           boolean allDay, String collection) {
        item.fromData(id, title, location, null, begin, end, collection.startsWith("c") ? 0xFF2196F3 : 0xFFEF6C00,
                allDay, null, true, collection);
        MinimalBaseItem minimal = item instanceof WatchTask ? new MinimalTask() : new MinimalEvent();
        minimal.fromWatchBaseItem(item);
        return minimal;
    }

    /** Lets the main looper and the watch's message threads run for a moment. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The agenda row showing the title (null: the navigation icons). */
    public static View findRow(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.recycler_launcher_view);
        if (title == null) return list.getLayoutManager().findViewByPosition(0);
        return findRowWithText(list, title);
    }

    /** The list's row showing the text. */
    public static View findRowWithText(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText((ArrayList<View>) (List<?>) found, title, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (title.contentEquals(((TextView) view).getText())) return list.getChildAt(i);
            }
        }
        throw new IllegalStateException("no row " + title);
    }

    /** Opens the activity the screen started (for a result or not), as the system does. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle();
        return activity;
    }

    /** Opens the activity the screen started for a result. */
    public static <T extends Activity> T openForResult(Activity from, Class<T> type) throws InterruptedException {
        return open(type, shadowOf(from).getNextStartedActivityForResult().intent);
    }

    /** Hands the finished activity's result to the screen that started it with the request code. */
    public static void handBack(Activity to, Activity finished, int requestCode) {
        Intent request = new Intent(to, finished.getClass());
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        System.out.println(finished.getClass().getSimpleName() + " -> result " + shadowOf(finished).getResultCode() + " (request " + requestCode + ")");
    }

    /** Touches the day of the month (in the current month's rows) and taps its week. */
    private static void tapDay(WatchMonthActivity month, int dayOfMonth) {
        RecyclerView rows = month.findViewById(R.id.month_row_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i).findViewById(R.id.month_row);
            if (row == null) continue;
            String[] days = row.getContentDescription().toString().replace("•", "").split(" ");
            for (int d = 0; d < 7; d++) {
                if (Integer.parseInt(days[d]) == dayOfMonth && (i > 0 || dayOfMonth < 20)) {
                    float x = row.getWidth() * (d + 0.5f) / 7;
                    row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
                    rows.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new IllegalStateException("no day " + dayOfMonth);
    }

    private static Notification notificationOf(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE))) return notification;
        }
        throw new IllegalStateException("no notification " + title);
    }

    private static void printMessages(PairedPhoneStandIn phone) {
        System.out.println("watch -> phone:");
        for (String message : phone.getMessages()) System.out.println("  " + message);
    }
}
