/*
 * Seeds the history store for one history type from data already in the calendar or tasks
 * provider. doInBackground builds an IN selection over the given calendar or task-list ids plus a
 * non-empty filter on the type's column, queries events or tasks, and for each row adds or bumps a
 * HistoryItem through HistoryManager; for the attendee type it runs a second query per event.
 * Progress goes 1, then 5, then scales with the rows up to at most 99, and short runs are padded
 * to about one second. The activity is held weakly, and cancellation stops the loops and
 * suppresses listener callbacks.
 */
package com.welmerel.bizcal.ui.dialogs.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.util.LogUtil;

import java.lang.ref.WeakReference;

public class AutoFillTask extends AsyncTask<String, Integer, Void> {

    /**
     * Held weakly so the running task does not keep the activity alive; if it has been collected
     * the query is skipped.
     */
    private final WeakReference<Activity> mActivityRef;
    private final int mHistoryType;

    private final ProgressListener mProgressListener;

    /**
     * AsyncTask calls these on the UI thread; progress values run from 1 to at most 99.
     */
    interface ProgressListener {
        void onPreExecute();
        void onProgressUpdate(int progress);
        void onPostExecute();
    }

    AutoFillTask(Activity activity, int type, ProgressListener listener) {
        mActivityRef = new WeakReference<>(activity);
        mHistoryType = type;
        mProgressListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mProgressListener != null) {
            mProgressListener.onPreExecute();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected Void doInBackground(String... calendarIds) {
        long startTime = System.currentTimeMillis();

        publishProgress(1);

        // With no ids there is no query, but onPostExecute still reaches the listener.
        if (calendarIds.length == 0) {
            return null;
        }

        boolean tasksActive = (mHistoryType == 5);

        // Task-list ids are wrapped in quotes as strings, while calendar ids go in unquoted.
        String calendarIdColumn = tasksActive ? "tasklist_id" : "calendar_id";

        StringBuilder selection = new StringBuilder(calendarIdColumn + " IN (");

        for (String calendarId : calendarIds) {
            if (tasksActive) {
                selection.append("'");
            }
            selection.append(calendarId);
            if (tasksActive) {
                selection.append("'");
            }
            selection.append(", ");
        }

        // Swaps the trailing ", " for the closing parenthesis, so ids "3" and "7" give
        // "calendar_id IN (3, 7) AND ", ready for the type filter.
        selection.replace(selection.length() - 2, selection.length(), ") AND ");

        // Type 2 filters on title, 5 on task title, 3 on location and 4 on events with attendee
        // data; any other type throws here.
        if (mHistoryType == 2) {
            selection.append("title").append(" IS NOT NULL AND ")
                     .append("title").append(" != ''");
        } else if (mHistoryType == 5) {
            selection.append("task_title").append(" IS NOT NULL AND ")
                    .append("task_title").append(" != ''");
        }
        else if (mHistoryType == 3) {
            selection.append("eventLocation").append(" IS NOT NULL AND ")
                     .append("eventLocation").append(" != ''");
        } else if (mHistoryType == 4) {
            selection.append("hasAttendeeData").append(" = 1");
        } else {
            throw new IllegalStateException("The history dialog only supports title and location");
        }

        Uri uri = tasksActive ? TasksContract.Tasks.CONTENT_URI :CalendarContract.Events.CONTENT_URI;

        Cursor cursor = null;
        Activity activity = mActivityRef.get();
        // If cancelled before the query, or the activity is gone, the cursor stays null and the scan is skipped.
        if (!isCancelled() && activity != null) {
            cursor = activity.getContentResolver().query(uri, null, selection.toString(), null, null);
        }

        float progress = 5;
        publishProgress((int) progress);

        // The query has a null projection, so all columns are present and the type's column is
        // looked up by name.
        if (cursor != null && !isCancelled()) {
            int titleIndex;
            if (mHistoryType == 2) {
                titleIndex = cursor.getColumnIndex("title");
            } else if (mHistoryType == 5) {
                titleIndex = cursor.getColumnIndex("task_title");
            } else if (mHistoryType == 3) {
                titleIndex = cursor.getColumnIndex("eventLocation");
            } else if (mHistoryType == 4) {
                // For attendees the event _id is read instead of text and becomes the event_id
                // argument of the per-event attendee query.
                titleIndex = cursor.getColumnIndex("_id");
            } else {
                throw new IllegalStateException("The history dialog only supports title and location");
            }

            HistoryManager manager = new HistoryManager(activity);

            String[] attendeeProjection = new String[]{ "attendeeEmail", "attendeeName" };

            cursor.moveToPosition(-1);

            float totalCount = cursor.getCount();
            while (cursor.moveToNext() && !isCancelled()) {
                String title = cursor.getString(titleIndex);

                if (mHistoryType == 4) {
                    // One query per event row; attendees without an email are skipped and the rest
                    // are stored as "name <email>".
                    Cursor attendeeCursor = activity.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, attendeeProjection, "event_id=?", new String[]{ title }, null);
                    if (attendeeCursor != null) {
                        String email, name;
                        attendeeCursor.moveToPosition(-1);
                        while (attendeeCursor.moveToNext() && !isCancelled()) {
                            email = attendeeCursor.getString(0);
                            if (!TextUtils.isEmpty(email)) {
                                name = attendeeCursor.getString(1);
                                addContent(name + " <" + email + ">", manager);
                            }
                        }
                        attendeeCursor.close();
                    }
                } else {
                    addContent(title, manager);
                }

                // Scales the zero-based position into 5..100 and caps it at 99; with 50 rows,
                // position 24 gives 24/50*95+5 = 50.6, published as 51.
                progress = Math.min(99, (cursor.getPosition() / totalCount) * 0.95f * 100 + 5);
                publishProgress(Math.round(progress));
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;

        // stretch the progress animation so the task takes at least one second
        if (elapsedTime < 1000 && !isCancelled()) {
            // Splits the remaining time into 100 sleeps, so 300 ms elapsed gives 7 ms steps, while
            // the increment spreads the gap to 99 evenly (from 60 that is 0.39 per step).
            long sleepTime = (1000 - elapsedTime) / 100;
            float increment = (99 - progress) / 100.0f;
            for (int i = 0; i < 100 && !isCancelled(); i++) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; the loop keeps counting steps.
                    LogUtil.logException(e);
                }
                progress = Math.min(99, progress + increment);
                publishProgress(Math.round(progress));
            }
        }

        return null;
    }

    /**
     * Looks up an existing item for this type and text or creates one, adds one to its count,
     * stamps the current time and writes it back, so repeated text raises the count of one item.
     */
    private void addContent(String contentString, HistoryManager manager) {
        if (contentString == null || contentString.isEmpty()) {
            return;
        }

        HistoryItem item = manager.getItem(mHistoryType, contentString);
        if (item == null) {
            item = new HistoryItem(mHistoryType, contentString);
        }

        item.setCount(item.getCount() + 1);
        item.setTimestamp(System.currentTimeMillis());

        manager.addOrEditItem(item);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Each publishProgress call here passes exactly one value.
        if (!isCancelled() && mProgressListener != null) {
            mProgressListener.onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!isCancelled() && mProgressListener != null) {
            mProgressListener.onPostExecute();
        }
    }
}
