package com.welmerel.bizcal.watch;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.WatchMainActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.wear.PairedPhoneStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the watch app (W1-W6) for the device launcher: the paired phone (stand-in) holds a
 * day's agenda of a free user in the trial; WatchMainActivity opens, asks the phone for its items
 * and shows them by day after the trial intro. Prints each screen and what the watch sent.
 */
public class WatchRun implements Runnable {

    @Override
    public void run() {
        try {
            PairedPhoneStandIn phone = PairedPhoneStandIn.get();
            givePhoneData(phone);

            WatchMainActivity main = Robolectric.buildActivity(WatchMainActivity.class).setup().visible().get();
            settle();
            DeviceLauncher.show(main, "WatchTrialIntro");
            main.findViewById(R.id.trial_button_ok).performClick();
            settle();
            DeviceLauncher.show(main, "WatchAgenda");

            // W1: the task's box is ticked on the watch; the phone gets /update_checked_task
            View task = findRow(main, "Send report");
            task.findViewById(R.id.task_checkbox).performClick();
            settle();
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
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The agenda row showing the title. */
    public static View findRow(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.recycler_launcher_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title_text);
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new IllegalStateException("no row " + title);
    }

    private static void printMessages(PairedPhoneStandIn phone) {
        System.out.println("watch -> phone:");
        for (String message : phone.getMessages()) System.out.println("  " + message);
    }
}
