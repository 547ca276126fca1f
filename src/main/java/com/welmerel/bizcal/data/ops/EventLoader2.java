package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the event occurrences of a range of Julian days from the calendar provider's Instances
 * (visible calendars; declined ones left out when the user hides them) and hands them to the
 * listeners, sorted by day.
 */
public class EventLoader2 {

    /**
     * Gets each finished load: the occurrences, the index of each day's first occurrence, and the
     * query and day range it was made for.
     */
    public interface LoadCompleteListener {
        void onLoadComplete(List events, HashMap lookupDays, boolean partialComplete, String query, ArrayList allEvents, int minDay, int maxDay);
    }

    private final Context mContext;
    private final ArrayList<LoadCompleteListener> mListeners = new ArrayList<>();

    public EventLoader2(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addListener(LoadCompleteListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(LoadCompleteListener listener) {
        mListeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    private static long julianDayToMillis(int julianDay) {
        Time time = new Time();
        return time.setJulianDay(julianDay);
    }

    /**
     * The occurrences that meet the days minDay..maxDay (local midnights), matching the title
     * query and in the given calendars if these are given.
     */
    public static ArrayList<BaseItem> loadEvents(Context context, int minDay, int maxDay, String query, String[] calendarIds) {
        Uri uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(julianDayToMillis(minDay)))
                .appendPath(String.valueOf(julianDayToMillis(maxDay + 1))).build();
        String selection = CalendarContract.Instances.VISIBLE + " = ?";
        ArrayList<String> args = new ArrayList<>();
        args.add("1");
        if (Settings.Ui.getHideDeclinedEvents(context)) {
            selection += " AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + " != ?";
            args.add(String.valueOf(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED));
        }
        if (query != null && !query.isEmpty()) {
            selection += " AND " + CalendarContract.Instances.TITLE + " LIKE ?";
            args.add("%" + query + "%");
        }
        if (calendarIds != null) {
            selection += " AND " + CalendarContract.Instances.CALENDAR_ID + " IN (" + TextUtils.join(",", Collections.nCopies(calendarIds.length, "?")) + ")";
            args.addAll(Arrays.asList(calendarIds));
        }
        ArrayList<BaseItem> events = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, args.toArray(new String[0]),
                CalendarContract.Instances.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                events.add(new Event().fromCursor(cursor, context));
            }
        }
        EventUtil.sortEvents(events);
        return events;
    }

    /**
     * Loads minDay..maxDay and tells the listeners; in the background unless asked to load on the
     * calling thread.
     */
    public void load(final int minDay, final int maxDay, final String query, final String[] calendarIds, final boolean onCallingThread) {
        if (onCallingThread) {
            deliver(loadEvents(mContext, minDay, maxDay, query, calendarIds), query, minDay, maxDay);
            return;
        }
        new AsyncTask<Void, Void, ArrayList<BaseItem>>() {
            @Override
            protected ArrayList<BaseItem> doInBackground(Void... voids) {
                return loadEvents(mContext, minDay, maxDay, query, calendarIds);
            }

            @Override
            protected void onPostExecute(ArrayList<BaseItem> events) {
                deliver(events, query, minDay, maxDay);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deliver(ArrayList<BaseItem> events, String query, int minDay, int maxDay) {
        HashMap<Integer, Integer> lookupDays = new HashMap<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            lookupDays.put(events.get(i).getStartDay(), i);
        }
        for (LoadCompleteListener listener : new ArrayList<>(mListeners)) {
            listener.onLoadComplete(events, lookupDays, false, query, events, minDay, maxDay);
        }
    }
}
