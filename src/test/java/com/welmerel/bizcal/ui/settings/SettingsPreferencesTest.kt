/*
 * Robolectric tests of the settings screens reached from MainActivity's menu, checking what each
 * preference writes to the default SharedPreferences and which summary it shows.
 * openSettingsScreen goes through two SettingsActivity instances, the entry list and the chosen
 * entry, and pref looks preferences up in the second one's fragment. A preference that needs input
 * starts a DialogActivity for result. dialog takes the next such start, builds the dialog from its
 * intent, runs the test's actions on it and feeds its result back to the screen, so each dialog
 * call must match one started dialog, in order. Some tests seed the calendar and task providers
 * before opening a screen.
 */
package com.welmerel.bizcal.ui.settings

import android.app.Activity
import android.content.ContentValues
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TimePicker
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.welmerel.bc2contract.TasksContract
import com.welmerel.bizcal.pro.R
import com.welmerel.bizcal.preference.ButtonPreference
import com.welmerel.bizcal.preference.NumberPreference
import com.welmerel.bizcal.preference.TimePreference
import com.welmerel.bizcal.ui.MainActivity
import com.welmerel.bizcal.ui.dialogs.DialogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsPreferencesTest {
    /**
     * Held as properties, so JUnit's per-test instance gives each test its own MainActivity; prefs
     * is the store that the assertions read the settings' values from.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(main)

    /** MainActivity's menu, Settings, then the settings entry at [position] (2 event defaults, 3 short answers). */
    private fun openSettingsScreen(position: Int): SettingsActivity {
        shadowOf(main).clickMenuItem(R.id.nav_settings)
        // The first SettingsActivity is the entry list; clicking an entry starts a second
        // SettingsActivity that shows that entry's preferences.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(settings.view<ListView>(R.id.settings_list)).performItemClick(position)
        // visible() attaches the window so preference rows get bound views, which the button test
        // looks up by id.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().visible().get()
    }

    private fun <T : Preference> SettingsActivity.pref(key: String): T =
        (supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat).findPreference(key)!!

    /** Shows the dialog the screen started, lets [user] act on it and hands its result back. */
    private fun SettingsActivity.dialog(user: DialogActivity.() -> Unit) {
        // Reading the started intent consumes it, so a second dialog call gets the next dialog the
        // screen started, such as the one a Custom… choice opens.
        val started = shadowOf(this).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, started.intent).setup().get()
        dialog.user()
        // If the block never sets a result, the dialog's code stays RESULT_CANCELED, and that is
        // what the screen receives.
        shadowOf(this).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
    }

    private fun DialogActivity.pick(title: String) {
        val list = view<ListView>(R.id.list_picker_list)
        // first throws when no row equals title; the == compares the adapter's items with the
        // title string.
        shadowOf(list).performItemClick((0 until list.count).first { list.getItemAtPosition(it) == title })
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun DialogActivity.ok() = view<View>(R.id.dialog_positive_button).performClick()

    /** The event defaults screen from the settings; a reminder from its list, a custom length through its dialog. */
    @Test
    fun eventDefaultsStoreAReminderFromItsListAndACustomLength() {
        val screen = openSettingsScreen(2)
        screen.pref<Preference>("standard_reminder_time_events").performClick()
        screen.dialog { pick("30 minutes") }
        // The reminder list stores minutes as an Int: "30 minutes" gives 30.
        assertEquals(30, prefs.getInt("standard_reminder_time_events", 0))
        assertEquals("30 minutes", screen.pref<Preference>("standard_reminder_time_events").summary)

        screen.pref<Preference>("standard_event_time").performClick()
        screen.dialog {
            pick("Custom…")
        }
        // Choosing Custom… keeps 60 stored and starts a second dialog, which the next dialog call
        // takes.
        assertEquals(60, prefs.getInt("standard_event_time", 0))
        screen.dialog {
            // Amount 2 with unit index 1 is read as hours: 2 × 60 = 120 minutes, shown as "2
            // hours".
            view<NumberPicker>(R.id.day_minute_hour_amount).value = 2
            view<NumberPicker>(R.id.day_minute_hour_unit).value = 1
            ok()
        }
        assertEquals(120, prefs.getInt("standard_event_time", 0))
        assertEquals("2 hours", screen.pref<Preference>("standard_event_time").summary)
    }

    /** The calendar list offers the calendars that take new events; the task list the provider's lists; both store the id. */
    @Test
    fun calendarAndTaskListsComeFromTheProviders() {
        // Calendars are inserted through the sync adapter form of the URI, which CalendarContract
        // requires to carry the account name and type as query parameters.
        val calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        // Holidays is read-only and Work is owned; the list below offers Work but not Holidays.
        // Each name maps to its new row id, taken as text from the returned URI.
        val ids = listOf("Holidays" to CalendarContract.Calendars.CAL_ACCESS_READ, "Work" to CalendarContract.Calendars.CAL_ACCESS_OWNER)
            .associate { (name, access) ->
                name to main.contentResolver.insert(calendars, ContentValues().apply {
                    put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name); put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access)
                    put(CalendarContract.Calendars.SYNC_EVENTS, 1)
                })!!.lastPathSegment!!
            }
        val errands = main.contentResolver.insert(TasksContract.Tasklists.CONTENT_URI,
            ContentValues().apply { put("tasklist_name", "Errands") })!!.lastPathSegment!!
        val screen = openSettingsScreen(2)
        screen.pref<Preference>("standard_calendar").performClick()
        screen.dialog {
            val list = view<ListView>(R.id.list_picker_list)
            assertEquals(listOf("Last used calendar", "Work"), (0 until list.count).map { list.getItemAtPosition(it) })
            pick("Work")
        }
        // The calendar id is stored as a Long, while the task list id below is stored as the
        // String from its URI.
        assertEquals(ids["Work"]!!.toLong(), prefs.getLong("standard_calendar", 0))
        screen.pref<Preference>("standard_task_list").performClick()
        screen.dialog { pick("Errands") }
        assertEquals(errands, prefs.getString("standard_task_list", null))
        assertEquals("Errands", screen.pref<Preference>("standard_task_list").summary)
    }

    /** Custom all-day reminders and due times: only a complete result of their dialog is stored. */
    @Test
    fun customAllDayReminderAndDueTimeComeFromTheirDialogs() {
        val screen = openSettingsScreen(2)
        // The first result lacks hours and minutes; the check at the top of the second pass shows
        // that it left 900 stored.
        for (result in listOf(Intent().putExtra("selected_number", 1),
                Intent().putExtra("selected_number", 0).putExtra("hours", 18).putExtra("minutes", 0))) {
            assertEquals(900, prefs.getInt("standard_reminder_time_tasks_all_day", 0))
            screen.pref<Preference>("standard_reminder_time_tasks_all_day").performClick()
            screen.dialog { pick("Custom…") }
            // The Custom… choice starts a further activity, whose result is delivered here
            // directly as RESULT_OK with the prepared intent, bypassing dialog.
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
        // selected_number 0 with 18:00 is stored as minus the minutes after midnight, -1080, which
        // the summary shows as a time on the day itself.
        assertEquals(-18 * 60, prefs.getInt("standard_reminder_time_tasks_all_day", 0))
        assertEquals("On the day at 6:00 PM", screen.pref<Preference>("standard_reminder_time_tasks_all_day").summary)

        screen.pref<Preference>("standard_task_time").performClick()
        screen.dialog { pick("Custom…") }
        screen.dialog {
            view<TimePicker>(R.id.time_picker).hour = 9
            view<TimePicker>(R.id.time_picker).minute = 30
            ok()
        }
        // The due time dialog stores plain minutes after midnight: 9 × 60 + 30 = 570, shown as
        // "09:30".
        assertEquals(570, prefs.getInt("standard_task_time", 0))
        assertEquals("09:30", screen.pref<Preference>("standard_task_time").summary)
    }

    /** The birthday part shows once the birthday calendar exists; a new standard reminder moves or removes the old ones. */
    @Test
    fun birthdayStandardReminderMovesTheBirthdaysRemindersWithTheOldTime() {
        val screen0 = openSettingsScreen(2)
        // Before the birthday_calendar_created flag is set, the screen has no birthday category.
        assertNull((screen0.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat)
            .findPreference<Preference>("birthday_category"))
        // commit() writes at once, so the screen opened below sees the flag.
        prefs.edit().putBoolean("birthday_calendar_created", true).commit()
        for (minutes in listOf(900, 60)) {
            // Two birthday reminders, b900 at 900 minutes and b60 at 60; only b900 is expected to
            // follow the new standard.
            main.contentResolver.insert(TasksContract.BirthdayReminders.CONTENT_URI,
                ContentValues().apply { put("birthday_id", "b$minutes"); put("reminder_minutes", minutes) })
        }
        val screen = openSettingsScreen(2)
        screen.pref<Preference>("standard_reminder_time_birthdays").performClick()
        screen.dialog { pick("On the day at 09:00") }
        assertEquals(-540, prefs.getInt("standard_reminder_time_birthdays", 0))
        // Sorted by birthday_id, b60 comes before b900, so [60, -540] means b900 moved to -540
        // while b60 kept 60.
        assertEquals(listOf(60, -540), birthdayReminders())
        screen.pref<Preference>("standard_reminder_time_birthdays").performClick()
        screen.dialog { pick("No reminder") }
        // "No reminder" removes the reminder that held the current standard of -540 and leaves
        // b60.
        assertEquals(listOf(60), birthdayReminders())
    }

    /**
     * Rows come sorted by birthday_id; the sequence reads until moveToNext is false, and use
     * closes the cursor.
     */
    private fun birthdayReminders() = main.contentResolver.query(TasksContract.BirthdayReminders.CONTENT_URI,
        arrayOf("reminder_minutes"), null, null, "birthday_id")!!.use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() }

    /** Short answers: added from the menu, edited and deleted through their dialog; the stored set follows. */
    @Test
    fun shortAnswersAreAddedEditedAndDeleted() {
        val screen = openSettingsScreen(3)
        for (answer in listOf("Yes", "Later")) {
            // Each answer comes from the menu item and the text dialog; its text then serves as
            // the preference key, as pref("Later") shows.
            shadowOf(screen).clickMenuItem(R.id.shortanswers_create)
            screen.dialog { view<EditText>(R.id.edit_text_dialog_text).setText(answer); ok() }
        }
        screen.pref<Preference>("Later").performClick()
        // Editing replaces the entry in the stored set and the row's key, since a row keyed
        // Tomorrow exists afterwards.
        screen.dialog { view<EditText>(R.id.edit_text_dialog_text).setText("Tomorrow"); ok() }
        assertEquals(setOf("Yes", "Tomorrow"), prefs.getStringSet("detail_short_answers", null))
        screen.pref<Preference>("Yes").performClick()
        // The delete button ends the dialog without ok; both the set and the rows drop Yes.
        screen.dialog { view<View>(R.id.shortanswer_delete_button).performClick() }
        assertEquals(setOf("Tomorrow"), prefs.getStringSet("detail_short_answers", null))
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat
        assertNull(fragment.findPreference<Preference>("Yes"))
        assertNotNull(fragment.findPreference<Preference>("Tomorrow"))
    }

    /** An answer added a second time is stored once and shown in one row. */
    @Test
    fun aShortAnswerAddedTwiceShowsOneRow() {
        val screen = openSettingsScreen(3)
        // Both adds store "Yes"; being a string set, the stored value keeps it once.
        repeat(2) {
            shadowOf(screen).clickMenuItem(R.id.shortanswers_create)
            screen.dialog { view<EditText>(R.id.edit_text_dialog_text).setText("Yes"); ok() }
        }
        val rows = (screen.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat).preferenceScreen
        // Counts only rows whose summary is Yes, ignoring the other rows on the screen.
        assertEquals(listOf("Yes"), (0 until rows.preferenceCount).map { rows.getPreference(it).summary.toString() }.filter { it == "Yes" })
    }

    /** Number and time preferences take their dialog's values through the listener form of the pickers. */
    @Test
    fun numberAndTimePreferencesStoreTheirPickersValues() {
        val screen = openSettingsScreen(3)
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat
        // Built in code and added to an existing screen, so their dialogs go through that screen's
        // activity result path like the others.
        val number = NumberPreference(screen).apply { key = "number"; title = "Number" }
        val time = TimePreference(screen).apply { key = "time"; title = "Time" }
        fragment.preferenceScreen.addPreference(number)
        fragment.preferenceScreen.addPreference(time)
        number.performClick()
        screen.dialog { view<NumberPicker>(R.id.number_picker).value = 7; ok() }
        assertEquals(7, prefs.getInt("number", 0))
        time.performClick()
        // Finishing without ok hands back RESULT_CANCELED, and the value stays 0.
        screen.dialog { finish() }
        assertEquals(0, time.value)
        time.performClick()
        // Only the hour is set; the expected 14 × 60 = 840 means the minute reads 0.
        screen.dialog { view<TimePicker>(R.id.time_picker).hour = 14; ok() }
        assertEquals(14 * 60, prefs.getInt("time", 0))
    }

    /** A button preference sends a click on its row to the preference's listener and one on its button to the button's. */
    @Test
    fun buttonPreferenceSendsRowAndButtonClicksToTheirListeners() {
        val screen = openSettingsScreen(3)
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings_fragment_container) as PreferenceFragmentCompat
        val clicks = mutableListOf<String>()
        fragment.preferenceScreen.addPreference(ButtonPreference(screen).apply {
            key = "button"; title = "Sync"
            setButton(ColorDrawable(Color.RED))
            setOnButtonClickListener { clicks += "button" }
            setOnPreferenceClickListener { clicks += "row"; true }
        })
        // Idles the main looper so the list binds the added row before its views are looked up by
        // id.
        shadowOf(Looper.getMainLooper()).idle()
        screen.view<View>(R.id.preference_button_layout).performClick()
        screen.view<View>(R.id.preference_button).performClick()
        // The order shows each click reached only its own listener, row first, then button.
        assertEquals(listOf("row", "button"), clicks)
    }
}
