/*
 * Runs one scripted pass through the settings as a Runnable. It seeds a calendar and a task list,
 * then drives screens and dialogs the way the settings tests do, but finds entries by title
 * instead of list position. Each screen and dialog goes to DeviceLauncher.show under a name, and
 * printStored writes the chosen settings after each screen. The steps must stay in this order,
 * because every runDialog takes the next activity the screen started for result, so a Custom…
 * choice that opens a second dialog must be followed by a runDialog for it.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.device.DeviceLauncher;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: from MainActivity's menu to the settings; on "Event
 * defaults" the events' reminder is picked from its list and the all-day reminder's custom value
 * (2 days before at 08:30) in the number picker, the calendar "Work" from the calendar list; on "Short answers" an answer is added through the
 * menu and then edited. Prints each screen and dialog and what is stored.
 */
public class SettingsRun implements Runnable {

    @Override
    public void run() {
        // Any failure, including the checked exceptions runDialog declares, is rethrown unchecked
        // because run cannot throw checked ones.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // Calendar inserts go through the sync adapter URI, which must carry the account name
            // and type as query parameters.
            Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
            ContentValues calendar = new ContentValues();
            calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
            calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
            // Owner access matches the Work calendar that the settings test finds offered in the
            // calendar list.
            calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            main.getContentResolver().insert(calendars, calendar);
            ContentValues tasklist = new ContentValues();
            tasklist.put("tasklist_name", "Errands");
            main.getContentResolver().insert(TasksContract.Tasklists.CONTENT_URI, tasklist);

            shadowOf(main).clickMenuItem(R.id.nav_settings);
            SettingsActivity settings = TasksImportExportRun.open(shadowOf(main).getNextStartedActivity());
            DeviceLauncher.show(settings, "Settings");

            SettingsActivity defaults = openScreen(settings, "Event defaults");
            DeviceLauncher.show(defaults, "EventDefaults");
            preference(defaults, "standard_reminder_time_events").performClick();
            runDialog(defaults, "ReminderList", dialog -> pick(dialog.findViewById(R.id.list_picker_list), "1 hour"));
            preference(defaults, "standard_reminder_time_events_all_day").performClick();
            // Custom… makes the screen start a second dialog, which the next runDialog takes.
            runDialog(defaults, "AllDayReminderList", dialog -> pick(dialog.findViewById(R.id.list_picker_list), "Custom…"));
            runDialog(defaults, "AllDayReminderCustom", dialog -> {
                ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(2);
                ((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(8);
                ((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(30);
                // The positive button sets the result handed back; a dialog finished without it
                // would return RESULT_CANCELED.
                dialog.findViewById(R.id.dialog_positive_button).performClick();
            });
            preference(defaults, "standard_calendar").performClick();
            runDialog(defaults, "CalendarList", dialog -> pick(dialog.findViewById(R.id.list_picker_list), "Work"));
            DeviceLauncher.show(defaults, "EventDefaultsChanged");
            // Prints only after all three choices have been handed back and idled, so the stored
            // values include them.
            printStored(defaults);

            SettingsActivity answers = openScreen(settings, "Short answers");
            shadowOf(answers).clickMenuItem(R.id.shortanswers_create);
            runDialog(answers, "ShortAnswerCreate", dialog -> {
                ((EditText) dialog.findViewById(R.id.edit_text_dialog_text)).setText("On my way");
                dialog.findViewById(R.id.dialog_positive_button).performClick();
            });
            DeviceLauncher.show(answers, "ShortAnswers");
            // The new answer's text is its preference key, so the row is found by the text just
            // entered.
            preference(answers, "On my way").performClick();
            runDialog(answers, "ShortAnswerEdit", dialog -> {
                ((EditText) dialog.findViewById(R.id.edit_text_dialog_text)).setText("Running 10 minutes late");
                dialog.findViewById(R.id.dialog_positive_button).performClick();
            });
            DeviceLauncher.show(answers, "ShortAnswersEdited");
            printStored(answers);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the entry by its title in the settings list and opens the screen it starts; an unknown
     * title throws from pick.
     */
    private static SettingsActivity openScreen(SettingsActivity settings, String title) {
        pick(settings.findViewById(R.id.settings_list), title);
        return TasksImportExportRun.open(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Clicks the first row equal to title; title.equals tolerates null items. Throws
     * IllegalStateException when no row matches, which stops the run.
     */
    private static void pick(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new IllegalStateException("no entry " + title);
    }

    /**
     * Returns null for an unknown key, which then fails at the caller's performClick.
     */
    private static Preference preference(SettingsActivity screen, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
        return fragment.findPreference(key);
    }

    /** Shows the dialog the screen started, lets the user act on it and hands its result back. */
    private static void runDialog(Activity screen, String name, Consumer<DialogActivity> user) throws Exception {
        // Consumes the screen's next start for result; it is null when the screen started no
        // dialog.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started.intent).setup().visible().get();
        // Runs queued main-thread work before the dialog is passed to DeviceLauncher.show.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceLauncher.show(dialog, name);
        user.accept(dialog);
        // Delivers the result to the screen's onActivityResult, then idles so work the screen
        // queues in response finishes before the next step.
        shadowOf(screen).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printStored(Activity activity) {
        // The TreeMap sorts the keys, so the lines print in key order; only standard_ keys and
        // detail_short_answers are printed.
        Map<String, ?> stored = new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll());
        System.out.println("stored:");
        stored.forEach((key, value) -> {
            if (key.startsWith("standard_") || key.equals("detail_short_answers")) {
                System.out.println("  " + key + " = " + value);
            }
        });
    }
}
