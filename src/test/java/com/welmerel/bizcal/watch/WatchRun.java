package com.welmerel.bizcal.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.widget.Button;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.welmerel.bizcal.watch.ui.WatchCollectionSelectionActivity;
import com.welmerel.bizcal.watch.ui.WatchConfirmationDialogActivity;
import com.welmerel.bizcal.watch.ui.WatchDetailActivity;
import com.welmerel.bizcal.watch.ui.WatchMainActivity;
import com.welmerel.bizcal.watch.ui.WatchMonthActivity;
import com.welmerel.bizcal.watch.ui.WatchSnoozeTimeActivity;
import com.welmerel.bizcal.watch.ui.WatchVoiceInputHelpActivity;
import com.welmerel.bizcal.watch.ui.tiles.UpcomingEventTileService;
import com.welmerel.bizcal.watch.ui.tiles.WatchDetailTilesActivity;
import com.welmerel.bizcal.watch.ui.tiles.WatchMonthTilesActivity;
import com.zennorix.wear.datetimepicker.widget.DatePicker;
import com.zennorix.wear.datetimepicker.widget.TimePicker;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.wear.PairedPhoneStandIn;
import standin.wear.TileHostStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the watch app (W1-W6) for the device launcher: the paired phone (stand-in) holds a
 * few days' agenda of a free user in the trial. WatchMainActivity opens, asks the phone for its
 * items and shows them by day after the trial intro (W1); a task is ticked; the month view scrolls
 * the agenda to a day (W2); an item is moved with the date and time pickers, another deleted after
 * the confirmation (W3); a spoken item is added to a task list (W6); the phone's reminders become
 * notifications whose snooze, check and open actions are pressed (W4); the tile host shows the
 * upcoming items and a tap opens one (W5). Prints each screen and what the watch sent to the phone.
 */
public class WatchRun implements Runnable {

    @Override
    public void run() {
        try {
            PairedPhoneStandIn phone = PairedPhoneStandIn.get();
            givePhoneData(phone);

            // the watch has a speech recognizer
            Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            ResolveInfo recognizer = new ResolveInfo();
            recognizer.activityInfo = new ActivityInfo();
            recognizer.activityInfo.packageName = "speech.recognizer";
            recognizer.activityInfo.name = "speech.recognizer.RecognizeActivity";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(recognize, recognizer);

            ActivityController<WatchMainActivity> mainController = Robolectric.buildActivity(WatchMainActivity.class).setup().visible();
            WatchMainActivity main = mainController.get();
            settle();
            DeviceLauncher.show(main, "WatchTrialIntro");
            main.findViewById(R.id.trial_button_ok).performClick();
            settle();
            DeviceLauncher.show(main, "WatchAgenda");

            // W1: the task's box is ticked on the watch; the phone gets /update_checked_task
            View task = findRow(main, "Send report");
            task.findViewById(R.id.task_checkbox).performClick();
            settle();

            // W2: the month icon opens the month; a tap on the 19th scrolls the agenda there
            main.findViewById(R.id.layout_icon_month).performClick();
            WatchMonthActivity month = open(WatchMonthActivity.class, shadowOf(main).getNextStartedActivity());
            DeviceLauncher.show(month, "WatchMonth");
            RecyclerView weeks = month.findViewById(R.id.month_row_recycler_view);
            for (int i = 0; i < weeks.getChildCount(); i++) {
                View week = weeks.getChildAt(i).findViewById(R.id.month_row);
                if (week != null && i < 3) System.out.println("  week: " + week.getContentDescription());
            }
            tapDay(month, 19);
            Intent back = shadowOf(month).getNextStartedActivity();
            System.out.println("month -> " + back.getComponent().getShortClassName());
            mainController.pause().resume();
            settle();
            DeviceLauncher.show(main, "WatchAgendaAtDay");

            // W3: "Review" in detail (subtasks, contact, attendees from the phone), moved to the
            // next day at 16:00 with the pickers
            findRow(main, "Review").performClick();
            WatchDetailActivity review = openForResult(main, WatchDetailActivity.class);
            DeviceLauncher.show(review, "WatchDetail");
            review.findViewById(R.id.detail_reschedule_layout).performClick();
            DatePicker datePicker = ShadowDialog.getLatestDialog().findViewById(com.zennorix.wear.datetimepicker.R.id.container);
            Calendar moved = Calendar.getInstance();
            moved.add(Calendar.DAY_OF_YEAR, 2);
            datePicker.updateDate(moved.get(Calendar.YEAR), moved.get(Calendar.MONTH), moved.get(Calendar.DAY_OF_MONTH));
            clickOk(datePicker);
            TimePicker timePicker = ShadowDialog.getLatestDialog().findViewById(com.zennorix.wear.datetimepicker.R.id.container);
            timePicker.setHour(16);
            timePicker.setMinute(0);
            clickOk(timePicker);
            handBack(main, review, 1);
            settle();

            // W3: the task "Send report" with its subtask from the phone
            findRow(main, "Send report").performClick();
            WatchDetailActivity reportDetail = openForResult(main, WatchDetailActivity.class);
            DeviceLauncher.show(reportDetail, "WatchTaskDetail");
            reportDetail.finish();

            // W3: "Standup" deleted after the confirmation
            findRow(main, "Standup").performClick();
            WatchDetailActivity standup = openForResult(main, WatchDetailActivity.class);
            standup.findViewById(R.id.detail_open_on_phone_layout).performClick();
            standup.findViewById(R.id.detail_delete_layout).performClick();
            WatchConfirmationDialogActivity confirm = openForResult(standup, WatchConfirmationDialogActivity.class);
            DeviceLauncher.show(confirm, "WatchConfirmDelete");
            confirm.findViewById(R.id.confirmation_button_ok).performClick();
            handBack(standup, confirm, 100);
            handBack(main, standup, 1);
            settle();
            DeviceLauncher.show(main, "WatchAgendaAfterEdits");

            // W6: the microphone opens the voice input help once, then the recognizer; the spoken
            // item opens as a new item, goes to the task list "Errands" and is saved
            findRow(main, null).findViewById(R.id.layout_icon_voice_input).performClick();
            WatchVoiceInputHelpActivity help = openForResult(main, WatchVoiceInputHelpActivity.class);
            DeviceLauncher.show(help, "WatchVoiceInputHelp");
            help.findViewById(R.id.voice_input_help_button_ok).performClick();
            handBack(main, help, 4);
            ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
            System.out.println("recognizer: " + speech.intent.getAction() + " -> \"Lunch with Ann tomorrow at 1 pm\"");
            ArrayList<String> heard = new ArrayList<>();
            heard.add("Lunch with Ann tomorrow at 1 pm");
            shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
            WatchDetailActivity lunch = openForResult(main, WatchDetailActivity.class);
            DeviceLauncher.show(lunch, "WatchNewItem");
            lunch.findViewById(R.id.detail_calendar_layout).performClick();
            WatchCollectionSelectionActivity collections = openForResult(lunch, WatchCollectionSelectionActivity.class);
            DeviceLauncher.show(collections, "WatchCollections");
            findRowWithText(collections.findViewById(R.id.calendars_recycler_view), "Errands").performClick();
            handBack(lunch, collections, 101);
            DeviceLauncher.show(lunch, "WatchNewItemInErrands");
            lunch.findViewById(R.id.detail_confirmation_button_ok).performClick();
            handBack(main, lunch, 5);
            settle();
            DeviceLauncher.show(main, "WatchAgendaWithNewItem");

            // W4: the phone's reminders of "Review" and "Send report" become notifications; snooze
            // (the snooze screen), check and open on phone are pressed
            String reminders = "[" + new JsonParser().parse(phone.getItems()).getAsJsonArray().get(0) + ","
                    + new JsonParser().parse(phone.getItems()).getAsJsonArray().get(1) + "]";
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

            // W5: the tile host binds the tile and asks for it; a tap on its first item opens it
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
            WatchMonthTilesActivity monthFromTile = open(WatchMonthTilesActivity.class, TileHostStandIn.tap(buttons.get(buttons.size() - 1)));
            System.out.println("tile month button -> " + monthFromTile.getClass().getSimpleName());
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

    private static void clickOk(ViewGroup picker) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof Button) picker.getChildAt(i).performClick();
        }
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
