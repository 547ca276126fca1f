/*
 * Seed data and helpers for the Invites screen, shared by run() for the device launcher and by
 * InvitesFragmentTest. They insert a calendar, events and attendees as a sync adapter, open
 * Invites from MainActivity's menu, wait for loads by idling the main looper, and read rows and
 * attendee state back for checks and printing. Every insert here goes through insert and
 * asSyncAdapter, so the account query parameters match the seeded calendar's account. A load is
 * detected only by mEventsWithAttendees turning non-null, so callers clear it before they start a
 * reload.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the calendar of me@mail.test holds invites (a weekly
 * series and single events, one only with its organiser, one past the 60 days); from MainActivity's
 * menu Invites lists them with the filter counts, answers yes to one event (its attendee row is
 * printed), answers the series for one occurrence only, and shows the free user's cap: locked rows
 * and a filter open Go Pro.
 */
public class InvitesRun implements Runnable {

    /**
     * Owner account of the seeded calendar; calendar and events use it as the user's own address.
     */
    static final String ME = "me@mail.test";
    /**
     * Organiser of most seeded events.
     */
    static final String BOSS = "boss@mail.test";

    @Override
    public void run() {
        try {
            Application app = ApplicationProvider.getApplicationContext();
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
            long calendar = seed(app);

            // The controller is kept so the activity can be paused while the dialog is shown and
            // resumed afterwards.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
            MainActivity main = controller.get();
            InvitesFragment invites = openInvites(main);
            DeviceLauncher.show(main, "Invites");
            print(invites);

            ViewHolderInvites budget = row(invites, "Budget review");
            budget.attendingYesButton.performClick();
            System.out.println("answered yes to Budget review: " + attendees(main, eventId(main, "Budget review")));

            // The series asks first, in the list dialog: "Only this event".
            row(invites, "Team sync").attendingYesButton.performClick();
            // Answering a synced series starts the dialog for a result instead of writing at once.
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // Pauses MainActivity while the dialog is in front; the resume below starts the
            // reload.
            controller.pause();
            DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().visible().get();
            DeviceLauncher.show(dialog, "InvitesSeriesAnswer");
            shadowOf((ListView) dialog.findViewById(R.id.list_picker_list)).performItemClick(0);
            // Returns the dialog's result to MainActivity, as onActivityResult would receive it.
            shadowOf(main).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
            // Cleared before the resume, so the wait below ends only after the new load.
            invites.mEventsWithAttendees = null;
            controller.resume();
            await(() -> invites.mEventsWithAttendees != null);
            // The printout shows the new exception row with the id and time of the occurrence it
            // replaces.
            printEvents(main, calendar);

            // The cut-off index plus one is the first locked invite, and one more gives its row
            // position: with a cut-off of 3 this is row 5.
            int locked = invites.mIndexEndOfFreeInvites + 2;
            invites.mListView.getWrappedList().performItemClick(null, locked, locked);
            System.out.println("tap on locked row " + locked + " starts " + started(main));
            // For a free user this filter position opens Go Pro; started() prints what was
            // launched.
            invites.onItemSelected(null, null, 2, 2);
            System.out.println("filter 'Attending' starts " + started(main));
            print(invites);
            DeviceLauncher.show(main, "InvitesAfterAnswers");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Local time today + days at the hour. */
    static long at(int days, int hour) {
        // Works in local time: at(1, 9) is tomorrow at 09:00:00.000, and adding days rolls over
        // month and year ends.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static Uri asSyncAdapter(Uri uri) {
        // Adds the sync adapter flag and the account of ME, which must match the account of the
        // calendar the rows belong to.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
    }

    static long insert(Context context, Uri uri, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        // Reads key and value pairs, so the arguments come in twos.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A null value leaves the column out of the insert altogether.
            if (keysAndValues[i + 1] != null) {
                // Each value is stored as its string form, for example the calendar id or a long
                // time.
                values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        }
        // The new row's id is the last path segment of the URI the provider returns.
        return Long.parseLong(context.getContentResolver().insert(asSyncAdapter(uri), values).getLastPathSegment());
    }

    /** An event of the calendar organised by the first attendee, with "email:status" attendees. */
    static long event(Context context, long calendar, String title, long begin, String rrule, String syncId, String... attendees) {
        // The organiser is the email part of the first attendee.
        String organizer = attendees[0].split(":")[0];
        // A single event ends one hour (3 600 000 ms) after it begins; a series has no dtend but a
        // duration of PT1H, as the calendar provider expects for recurring events. A null sync id
        // leaves the event unsynced.
        long id = insert(context, CalendarContract.Events.CONTENT_URI, "calendar_id", calendar, "title", title, "dtstart", begin,
                "dtend", rrule == null ? begin + 3600000 : null, "duration", rrule == null ? null : "PT1H", "rrule", rrule,
                "eventTimezone", "UTC", "organizer", organizer, "_sync_id", syncId);
        for (int i = 0; i < attendees.length; i++) {
            String[] attendee = attendees[i].split(":");
            // The name is the part of the email before the @; the first attendee gets relationship
            // 2 (organiser) and the others 1 (attendee).
            insert(context, CalendarContract.Attendees.CONTENT_URI, "event_id", id, "attendeeEmail", attendee[0],
                    "attendeeName", attendee[0].split("@")[0], "attendeeStatus", attendee[1], "attendeeRelationship", i == 0 ? 2 : 1);
        }
        return id;
    }

    /** The run's input: the calendar "Work" of me@mail.test and its invites; returns the calendar id. */
    static long seed(Context context) {
        // Access level 700 is CAL_ACCESS_OWNER, and ownerAccount ME makes me the calendar's owner.
        long calendar = insert(context, CalendarContract.Calendars.CONTENT_URI, "account_name", ME, "account_type", "com.google",
                "name", "Work", "calendar_displayName", "Work", "ownerAccount", ME, "calendar_color", 0xFF1E88E5, "visible", 1,
                "calendar_access_level", 700);
        // status 0 none, 1 accepted, 2 declined, 4 tentative
        event(context, calendar, "Team sync", at(1, 9), "FREQ=WEEKLY;COUNT=4", "s-team", BOSS + ":1", ME + ":0");
        event(context, calendar, "Budget review", at(2, 14), null, "s-budget", BOSS + ":1", ME + ":4");
        event(context, calendar, "Lunch with Ann", at(3, 12), null, "s-lunch", ME + ":1", "ann@mail.test:0");
        // Declined by me, so it disappears when declined events are hidden.
        event(context, calendar, "Offsite", at(5, 10), null, "s-offsite", BOSS + ":1", ME + ":2");
        // Its only attendee is its organiser.
        event(context, calendar, "Focus time", at(1, 15), null, "s-focus", ME + ":1");
        // Day 90 lies outside the 60-day window.
        event(context, calendar, "Planning 2027", at(90, 10), null, "s-plan", BOSS + ":1", ME + ":0");
        return calendar;
    }

    /** Runs the main looper until the condition holds (background loads deliver there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                throw new IllegalStateException("not loaded");
            }
            // The sleep gives the background load time to finish before the main looper runs what
            // it delivered.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MainActivity's menu item Invites (navigation position 10), until its list is loaded. */
    static InvitesFragment openInvites(MainActivity main) throws InterruptedException {
        main.getToolbar().getMenu().performIdentifierAction(R.id.nav_invites, 0);
        // Runs the looper so the fragment transaction commits before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        InvitesFragment invites = (InvitesFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_container);
        await(() -> invites.mEventsWithAttendees != null);
        return invites;
    }

    static String started(Activity activity) {
        // Takes the next started intent off the queue, so each call reports each launch at most
        // once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getComponent().getShortClassName();
    }

    /** The bound row of the first list item with the title. */
    static ViewHolderInvites row(InvitesFragment invites, String title) {
        for (int i = 0; i < invites.mAdapter.getCount(); i++) {
            BaseItem item = invites.mAdapter.getItem(i);
            // Items that are null are skipped; the first item with the title wins.
            if (item != null && title.equals(item.getTitle())) {
                return rowAt(invites, i);
            }
        }
        // Throws with the title as the message when no row has it.
        throw new IllegalArgumentException(title);
    }

    static ViewHolderInvites rowAt(InvitesFragment invites, int position) {
        // Binds a new view (null convertView) in a throwaway parent and returns the holder stored
        // in its tag.
        return (ViewHolderInvites) invites.mAdapter.getView(position, null, new FrameLayout(invites.getContext())).getTag();
    }

    static void print(InvitesFragment invites) {
        StringBuilder counts = new StringBuilder("filters:");
        // Spinner labels, which include each filter's count.
        for (int i = 0; i < invites.mSpinnerAdapter.getCount(); i++) {
            counts.append(" [").append(invites.mSpinnerAdapter.getItem(i)).append(']');
        }
        System.out.println(counts);
        System.out.println("list (free cut-off after list index " + invites.mIndexEndOfFreeInvites + "):");
        ListAdapter adapter = invites.mAdapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, new FrameLayout(invites.getContext()));
            // Rows whose tag is not an invite holder are left out of the printout.
            if (!(view.getTag() instanceof ViewHolderInvites)) {
                continue;
            }
            ViewHolderInvites holder = (ViewHolderInvites) view.getTag();
            // Yes wins over maybe, and maybe over no; "-" means none is checked.
            String answer = checked(holder.attendingYesButton) ? "yes" : checked(holder.attendingMaybeButton) ? "maybe"
                    : checked(holder.attendingNoButton) ? "no" : "-";
            System.out.println("  " + i + ": " + holder.nameText.getText() + " | " + holder.infoText.getText()
                    + " | answer " + answer + (holder.attendingYesButton.isClickable() ? "" : " (locked)"));
        }
    }

    private static boolean checked(ViewGroup button) {
        // Each answer button's first child is taken to be its RadioButton.
        return ((android.widget.RadioButton) button.getChildAt(0)).isChecked();
    }

    static long eventId(Context context, String title) {
        // original_id IS NULL skips exceptions, which share the series title, so the master row is
        // found.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                "title = ? AND original_id IS NULL", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The event's attendee rows: email status relationship. */
    static String attendees(Context context, long eventId) {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                new String[]{"attendeeEmail", "attendeeStatus", "attendeeRelationship"}, "event_id = ?",
                new String[]{String.valueOf(eventId)}, "_id")) {
            while (c.moveToNext()) {
                // Each row prints as "email status N rel M; ".
                rows.append(c.getString(0)).append(" status ").append(c.getInt(1)).append(" rel ").append(c.getInt(2)).append("; ");
            }
        }
        return rows.toString();
    }

    static void printEvents(Context context, long calendar) {
        System.out.println("events of calendar " + calendar + ":");
        // All rows of the calendar, including exceptions, in insertion order.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "title", "rrule", "original_id", "originalInstanceTime", "dirty"}, "calendar_id = ?",
                new String[]{String.valueOf(calendar)}, "_id")) {
            while (c.moveToNext()) {
                // Exceptions show the master id and the replaced occurrence time; dirty is the
                // provider's flag for changes not yet synced.
                System.out.println("  " + c.getLong(0) + " " + c.getString(1) + (c.isNull(2) ? "" : " " + c.getString(2))
                        + (c.isNull(3) ? "" : " exception of " + c.getLong(3) + " at " + c.getLong(4))
                        + " dirty " + c.getInt(5) + " attendees: " + attendees(context, c.getLong(0)));
            }
        }
    }
}
