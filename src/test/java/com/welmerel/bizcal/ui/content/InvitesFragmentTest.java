/*
 * Robolectric tests of InvitesFragment, reached through MainActivity's menu over the calendar that
 * InvitesRun seeds. They cover the 60-day window and the end rows that widen it, answers to single
 * events and to series, filter counts, hidden declined events, and the free user's cap compared
 * with the trial. Each test opens a new activity and treats mEventsWithAttendees turning non-null
 * as the sign that a load finished. The fragment's package-visible fields are read directly. Pro
 * state lives in settings and in a static feature set, so the trial tests reread it after changing
 * it, and @After reverts it.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.changelog.ChangelogUtil;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welmerel.bizcal.ui.content.InvitesRun.BOSS;
import static com.welmerel.bizcal.ui.content.InvitesRun.ME;
import static com.welmerel.bizcal.ui.content.InvitesRun.at;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InvitesFragmentTest {

    private Application mApp;
    /**
     * Id of the seeded "Work" calendar; tests that add their own events insert them into it.
     */
    private long mCalendar;
    /**
     * Kept so reload can pause and resume the same activity.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void seed() {
        mApp = ApplicationProvider.getApplicationContext();
        // Calendar read and write are granted before seeding and before the fragment queries the
        // provider.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ChangelogUtil.markCurrentVersionAsSeen(mApp); // a returning user: no changelog tour
        // Runs before open(), so the first load already sees all seeded events, including any a
        // test adds before opening.
        mCalendar = InvitesRun.seed(mApp);
    }

    /** ProUtil keeps the feature set in a static: after the trial test, the free user's is read again. */
    @After
    public void endTrial() {
        SettingsHelper.ProStatus.setTryProForFreeStarted(mApp, 0);
        ProUtil.getCurrentFeatureSet(null, mApp, null, true, false);
    }

    private InvitesFragment open() throws InterruptedException {
        // A new MainActivity is built, set up and made visible; the Invites screen is then opened
        // from its menu, and the call returns once the list has loaded.
        mController = Robolectric.buildActivity(MainActivity.class).setup().visible();
        return InvitesRun.openInvites(mController.get());
    }

    private static List<String> titles(InvitesFragment invites) {
        List<String> titles = new ArrayList<>();
        for (BaseItem item : invites.mAdapter.getEvents()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private void reload(InvitesFragment invites) throws InterruptedException {
        // Cleared first, so the wait below ends only after a new load and not the one already
        // done.
        invites.mEventsWithAttendees = null;
        // The test relies on a pause and resume of the same activity making the fragment load
        // again.
        mController.pause().resume();
        InvitesRun.await(() -> invites.mEventsWithAttendees != null);
    }

    private static void click(InvitesFragment invites, int position) throws InterruptedException {
        // Cleared for the same reason as in reload: an end-row click leads to a new load.
        invites.mEventsWithAttendees = null;
        // Clicks through the wrapped ListView so the fragment's item click handler runs; the view
        // argument is null.
        invites.mListView.getWrappedList().performItemClick(null, position, position);
        InvitesRun.await(() -> invites.mEventsWithAttendees != null);
    }

    private String attendees(String title) {
        // Looks up the series or single event by title (the master row, not an exception) and
        // reads its attendee rows in insertion order.
        return InvitesRun.attendees(mApp, InvitesRun.eventId(mApp, title));
    }

    @Test
    public void invitesFromTheMenuAnswerYesAndFreeUsersMeetTheCap() throws Exception {
        InvitesFragment invites = open();
        MainActivity main = mController.get();

        // "Focus time" has only its organiser, "Planning 2027" lies past the 60 days.
        assertEquals(Arrays.asList("Team sync", "Budget review", "Lunch with Ann", "Offsite", "Team sync", "Team sync", "Team sync"),
                titles(invites));
        // The counts trace from the seed: 7 listed; the 4 unanswered Team sync occurrences; then
        // one each for Lunch with Ann (accepted), Budget review (tentative), Offsite (declined)
        // and Lunch with Ann again as organised by me.
        assertArrayEquals(new int[]{7, 4, 1, 1, 1, 1}, invites.mCountFutureInvites);

        InvitesRun.row(invites, "Budget review").attendingYesButton.performClick();
        // Yes changes my status on Budget review from 4 to 1; the organiser's row is unchanged.
        assertEquals(BOSS + " status 1 rel 2; " + ME + " status 1 rel 1; ", attendees("Budget review"));

        // The 4th future invite (list index 3, row 4) is the free user's last: later rows are locked
        // and lead to Go Pro, as do filters.
        assertEquals(3, invites.mIndexEndOfFreeInvites);
        assertTrue(InvitesRun.rowAt(invites, 4).attendingYesButton.isClickable());
        assertFalse(InvitesRun.rowAt(invites, 5).attendingYesButton.isClickable());
        // Tapping the first locked row opens Go Pro instead of the event.
        invites.mListView.getWrappedList().performItemClick(null, 5, 5);
        assertEquals(GoProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // For a free user, choosing filter position 2 opens Go Pro too.
        invites.onItemSelected(null, null, 2, 2);
        assertEquals(GoProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The stored filter stays at 0 and the list keeps all 7 rows.
        assertEquals(0, SettingsHelper.Invites.getInvitesFilterSelected(main));
        assertEquals(7, titles(invites).size());
    }

    /** An attendee whose name begins with a dot gets the initial of its first word. */
    @Test
    public void aNameBeginningWithADotShowsItsFirstInitial() throws Exception {
        InvitesRun.event(mApp, mCalendar, "Desk hours", at(4, 10), null, "s-desk", BOSS + ":1", ME + ":0", ".desk@mail.test:0");
        ViewHolderInvites row = InvitesRun.row(open(), "Desk hours");
        List<String> initials = new ArrayList<>();
        for (int i = 0; i < row.attendeesLayoutLine1.getChildCount(); i++) {
            initials.add(((TextView) row.attendeesLayoutLine1.getChildAt(i)).getText().toString());
        }
        // Sorted because only the set of initials is checked, not the order of their views.
        initials.sort(null);
        // B for boss, D from ".desk", M for me.
        assertEquals(Arrays.asList("B", "D", "M"), initials);
    }

    @Test
    public void theWindowIsTodayToSixtyDaysAndTheEndRowsWidenIt() throws Exception {
        // Day 60 at 10:00 is just inside the window and Day 61 just outside it; Past 30 lies
        // before today.
        InvitesRun.event(mApp, mCalendar, "Day 60", at(60, 10), null, "s-60", BOSS + ":1", ME + ":0");
        InvitesRun.event(mApp, mCalendar, "Day 61", at(61, 10), null, "s-61", BOSS + ":1", ME + ":0");
        InvitesRun.event(mApp, mCalendar, "Past 30", at(-30, 10), null, "s-past", BOSS + ":1", ME + ":0");
        InvitesFragment invites = open();
        assertTrue(titles(invites).contains("Day 60"));
        assertFalse(titles(invites).contains("Day 61"));
        assertFalse(titles(invites).contains("Past 30"));

        // The last row widens the window forward; click waits for the reload it starts.
        click(invites, invites.mListView.getCount() - 1);
        assertTrue(titles(invites).contains("Day 61"));
        // The first row widens it back into the past.
        click(invites, 0);
        assertEquals("Past 30", titles(invites).get(0));
        // A past invite is counted in no filter and uses up none of the free ones.
        assertArrayEquals(new int[]{10, 7, 1, 1, 1, 1}, invites.mCountFutureInvites);
        // The past row at list index 0 shifts the free cut-off from index 3 to 4.
        assertEquals(4, invites.mIndexEndOfFreeInvites);
    }

    @Test
    public void hiddenDeclinedEventsDropTheDeclinedFilterAndLeaveOnceDeclined() throws Exception {
        // Writes the preference key straight into the default shared preferences before the
        // activity opens.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("ui_hide_declined_events", true).apply();
        InvitesFragment invites = open();
        assertFalse(titles(invites).contains("Offsite"));
        // Only five spinner entries: the declined entry is gone, so "Organised by me" moves to
        // position 4.
        assertEquals(5, invites.mSpinnerAdapter.getCount());
        assertEquals("Organised by me (1)", invites.mSpinnerAdapter.getItem(4));

        // Declining an event while declined events are hidden removes it at the next load.
        InvitesRun.row(invites, "Budget review").attendingNoButton.performClick();
        reload(invites);
        assertFalse(titles(invites).contains("Budget review"));
    }

    @Test
    public void inTheTrialFiltersShowTheirInvitesAndTheSpinnerSkipsHiddenDeclined() throws Exception {
        // The 7-day trial has started (as its tour starts it), and the feature set is read again.
        SettingsHelper.ProStatus.setTryProForFreeStarted(mApp, System.currentTimeMillis());
        ProUtil.getCurrentFeatureSet(null, mApp, null, true, false);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("ui_hide_declined_events", true).apply();
        InvitesFragment invites = open();
        // -1 means no cut-off: during the trial no row is locked.
        assertEquals(-1, invites.mIndexEndOfFreeInvites);
        // Yes to Budget review moves it from the tentative count into the accepted filter.
        InvitesRun.row(invites, "Budget review").attendingYesButton.performClick();

        invites.onItemSelected(null, null, 1, 1);
        // Filter 1 holds the four Team sync occurrences, still unanswered.
        assertEquals(Arrays.asList("Team sync", "Team sync", "Team sync", "Team sync"), titles(invites));
        invites.onItemSelected(null, null, 2, 2);
        // Budget review, just accepted, and Lunch with Ann, accepted in the seed.
        assertEquals(Arrays.asList("Budget review", "Lunch with Ann"), titles(invites));
        // Without the declined entry, spinner position 4 is "Organised by me" (filter 5).
        invites.onItemSelected(null, null, 4, 4);
        assertEquals(Arrays.asList("Lunch with Ann"), titles(invites));
        // The stored value is the filter number 5, not spinner position 4.
        assertEquals(5, SettingsHelper.Invites.getInvitesFilterSelected(mApp));
        // In the trial no filter opens Go Pro.
        assertNull(shadowOf(mController.get()).getNextStartedActivity());
    }

    @Test
    public void aStoredOrganisedByMeFilterOpensWithHiddenDeclinedEvents() throws Exception {
        SettingsHelper.ProStatus.setTryProForFreeStarted(mApp, System.currentTimeMillis());
        ProUtil.getCurrentFeatureSet(null, mApp, null, true, false);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("ui_hide_declined_events", true).apply();
        // Saved when "Organised by me" was picked at spinner position 4.
        SettingsHelper.Invites.setInvitesFilterSelected(mApp, 5);
        InvitesFragment invites = open();
        // The stored filter 5 maps back to "Organised by me" even though the spinner has no
        // declined entry.
        assertEquals(Arrays.asList("Lunch with Ann"), titles(invites));
        assertEquals(5, SettingsHelper.Invites.getInvitesFilterSelected(mApp));
    }

    @Test
    public void aSyncedSeriesAsksForAllOrOnlyThisOccurrence() throws Exception {
        InvitesFragment invites = open();
        MainActivity main = mController.get();

        // Yes at dialog position 1 answers the whole series, so my status is written on the master
        // event.
        answerSeries(invites, main, 1, 1);
        assertEquals(BOSS + " status 1 rel 2; " + ME + " status 1 rel 1; ", attendees("Team sync"));
        // Reloads so the next row lookup binds the updated data.
        reload(invites);

        // Maybe (status 4) at position 0 answers only this occurrence, which creates an exception
        // event.
        answerSeries(invites, main, 4, 0);
        // Exceptions point to the master event through original_id.
        try (Cursor c = mApp.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"_id", "originalInstanceTime", "rrule"}, "original_id = ?",
                new String[]{String.valueOf(InvitesRun.eventId(mApp, "Team sync"))}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The exception replaces the first occurrence, at(1, 9), and carries no rrule of its
            // own.
            assertEquals(at(1, 9), c.getLong(1));
            assertNull(c.getString(2));
            assertEquals(BOSS + " status 1 rel 2; " + ME + " status 4 rel 1; ", InvitesRun.attendees(mApp, c.getLong(0)));
        }
        // The master event keeps the earlier yes for all other occurrences.
        assertEquals(BOSS + " status 1 rel 2; " + ME + " status 1 rel 1; ", attendees("Team sync"));
        reload(invites);
        assertEquals("Team sync", titles(invites).get(0));
        // The first row is now the exception, and its maybe button is checked.
        assertTrue(((RadioButton) InvitesRun.row(invites, "Team sync").attendingMaybeButton.getChildAt(0)).isChecked());
    }

    /** Answers the first "Team sync" row; the list dialog is answered at the position. */
    private void answerSeries(InvitesFragment invites, MainActivity main, int status, int position) {
        // A synced series opens a list dialog for a result before it writes any answer.
        ViewHolderInvites row = InvitesRun.row(invites, "Team sync");
        (status == 1 ? row.attendingYesButton : row.attendingMaybeButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The dialog activity is built from the started intent, so it offers the same choices the
        // fragment asked for.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().get();
        shadowOf((ListView) dialog.findViewById(R.id.list_picker_list)).performItemClick(position);
        // Hands the dialog's result code and intent back to MainActivity, as onActivityResult
        // would receive them.
        shadowOf(main).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void anUnsyncedSeriesIsAnsweredAtOnceAndAMissingSelfAttendeeIsAdded() throws Exception {
        // No sync id, a daily series of two, and no attendee row for me.
        long series = InvitesRun.event(mApp, mCalendar, "Local series", at(4, 8), "FREQ=DAILY;COUNT=2", null, BOSS + ":1", "ann@mail.test:0");
        InvitesFragment invites = open();
        InvitesRun.row(invites, "Local series").attendingNoButton.performClick();
        // An unsynced series writes the answer without starting the dialog.
        assertNull(shadowOf(mController.get()).getNextStartedActivityForResult());
        // The answer adds me as a new attendee, relationship 1, with status 2 (declined), after
        // the two seeded rows.
        assertEquals(BOSS + " status 1 rel 2; ann@mail.test status 0 rel 1; " + ME + " status 2 rel 1; ",
                InvitesRun.attendees(mApp, series));
    }
}
