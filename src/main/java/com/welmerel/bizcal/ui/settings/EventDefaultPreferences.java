/*
 * Builds the event-defaults settings screen and keeps the summaries of its list preferences in
 * step with their stored values. onCreate looks up each preference by key and registers this
 * fragment as change listener on the minute-based ones. It then writes the first summaries, fills
 * the calendar and task-list choices from the calendar loader and the task-list content provider,
 * and either drops the birthday category or fills it with birthday type names. When the custom
 * option is picked, onPreferenceChange rejects the change and opens a dialog under a request code.
 * onActivityResult maps that code back to its preference, stores the picked number with setValue
 * and refreshes the summary.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.ListPreference;
import com.welmerel.bizcal.preference.LongListPreference;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DayMinuteHourDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NumberPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.util.Locale;

public class EventDefaultPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Minute-based list preferences. All but mDefaultBirthdayTime get this fragment as change
     * listener in onCreate, and onActivityResult writes custom dialog picks back into them.
     */
    IntListPreference mReminderTimeEvents, mReminderTimeTasks, mReminderTimeBirthdays, mDefaultBirthdayTime, mReminderTimeTasksAllDay, mReminderTimeEventsAllDay, mEventLength, mDueTime;
    /**
     * Calendar and task-list choosers whose entries are built at runtime. They get no change
     * listener, so their picks are stored without passing through onPreferenceChange.
     */
    LongListPreference mCalendar;
    ListPreference mTasklist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call. The casts below expect the XML to declare each
        // key with the matching preference class; a missing key or a different class fails here
        // with a NullPointerException or ClassCastException.
        addPreferencesFromResource(R.xml.preferences_event_defaults);

        mReminderTimeEvents = (IntListPreference) findPreference("standard_reminder_time_events");
        mReminderTimeEvents.setOnPreferenceChangeListener(this);
        mReminderTimeEventsAllDay = (IntListPreference) findPreference("standard_reminder_time_events_all_day");
        mReminderTimeEventsAllDay.setOnPreferenceChangeListener(this);

        mCalendar = (LongListPreference) findPreference("standard_calendar");

        mEventLength = (IntListPreference) findPreference("standard_event_time");
        mEventLength.setOnPreferenceChangeListener(this);

        mReminderTimeTasks = (IntListPreference) findPreference("standard_reminder_time_tasks");
        mReminderTimeTasks.setOnPreferenceChangeListener(this);
        mReminderTimeTasksAllDay = (IntListPreference) findPreference("standard_reminder_time_tasks_all_day");
        mReminderTimeTasksAllDay.setOnPreferenceChangeListener(this);

        mTasklist = (ListPreference) findPreference("standard_task_list");

        mDueTime = (IntListPreference) findPreference("standard_task_time");
        mDueTime.setOnPreferenceChangeListener(this);

        mReminderTimeBirthdays = (IntListPreference) findPreference("standard_reminder_time_birthdays");
        mReminderTimeBirthdays.setOnPreferenceChangeListener(this);
        mDefaultBirthdayTime = (IntListPreference) findPreference("standard_birthday_type");


        PreferenceCategory birthdayCategory = (PreferenceCategory) findPreference("birthday_category");
        PreferenceScreen screen = (PreferenceScreen) findPreference("event_defaults_screen");


        // A summary is only written for values that pass these checks, and other values keep the
        // summary the preference already has. Reminder times must be positive, while event length
        // and due time may be zero.
        if (mReminderTimeEvents.getValue() > 0) {
            String summary = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeEvents.getValue(), false);
            mReminderTimeEvents.setSummary(summary);
        }
        // An all-day value is formatted as a days-based reminder or as plain minutes, depending on
        // useAllDayReminders. onPreferenceChange and onActivityResult use the same switch, so the
        // summary matches the dialog that produced the value. Only -11111 skips the summary.
        if (mReminderTimeEventsAllDay.getValue() != -11111) {
            String summary;
            if (EventUtil.useAllDayReminders(true)) {
                summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeEventsAllDay.getValue(), false);
            } else {
                summary = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeEventsAllDay.getValue(), false);
            }
            mReminderTimeEventsAllDay.setSummary(summary);
        }
        if (mEventLength.getValue() >= 0) {
            String summary = DateTimeUtil.formatMinutes(getActivity(), mEventLength.getValue(), false);
            mEventLength.setSummary(summary);
        }

        if (mReminderTimeTasks.getValue() > 0) {
            String summary = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeTasks.getValue(), false);
            mReminderTimeTasks.setSummary(summary);
        }
        if (mReminderTimeTasksAllDay.getValue() != -11111) {
            String summary;
            if (EventUtil.useAllDayReminders(true)) {
                summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeTasksAllDay.getValue(), false);
            } else {
                summary = DateTimeUtil.formatMinutes(getActivity(), mReminderTimeTasksAllDay.getValue(), false);
            }
            mReminderTimeTasksAllDay.setSummary(summary);
        }

        if (mDueTime.getValue() >= 0) {
            // The due time is minutes after midnight, split into hours and minutes; for example
            // 570 gives 9 and 30 and shows 09:30.
            String summary = String.format(Locale.getDefault(), "%02d:%02d", mDueTime.getValue() / 60, mDueTime.getValue() % 60);
            mDueTime.setSummary(summary);
        }
        // 60 * 24 + 1 is 1441, so every value from -1440 upward gets a formatted summary and lower
        // values keep the existing one.
        if (mReminderTimeBirthdays.getValue() > -(60 * 24 + 1)) {
            String summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), mReminderTimeBirthdays.getValue());
            mReminderTimeBirthdays.setSummary(summary);
        }

        // First entry stands for "last used calendar"
        CalendarModel[] calendarList = CalendarLoaderHelper.loadCalendars(mActivity, true, true, false);
        // Each array is one slot longer than the calendar list because slot 0 is the fixed first
        // entry, with value -1 and color 0. Calendar i lands in slot i + 1, so two calendars give
        // arrays of length 3.
        String[] entries = new String[calendarList.length + 1];
        long[] entryValues = new long[calendarList.length + 1];
        int[] colors = new int[calendarList.length + 1];
        entries[0] = getString(R.string.pref_eventdefaults_calendar_last);
        entryValues[0] = -1;
        colors[0] = 0;
        for (int i = 0; i < calendarList.length; i++) {
            // Calendar ids arrive as strings and are parsed to long. A non-numeric id throws
            // NumberFormatException and ends onCreate.
            entryValues[i + 1] = Long.parseLong(calendarList[i].getId());
            entries[i + 1] = calendarList[i].getName();
            colors[i + 1] = calendarList[i].getColor();
        }

        mCalendar.setEntries(entries);
        mCalendar.setEntryValues(entryValues);
        mCalendar.setColors(colors);

        // First entry stands for "last used task list"
        Cursor cursor = getActivity().getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
        // The arrays are sized from the row count plus one before iterating, because slot 0 is
        // reserved for the fixed first entry.
        int amount = cursor.getCount();
        String[] tasklistEntries = new String[amount + 1];
        String[] tasklistEntryValues = new String[amount + 1];
        int[] tasklistColors = new int[amount + 1];
        tasklistEntries[0] = getString(R.string.pref_eventdefaults_tasklist_last);
        tasklistEntryValues[0] = "";
        tasklistColors[0] = 0;

        // Moving to -1 puts the cursor before the first row, so the while loop visits each row
        // once. Filling starts at slot 1.
        cursor.moveToPosition(-1);
        int i = 1;
        while (cursor.moveToNext()) {
            tasklistEntryValues[i] = cursor.getString(cursor.getColumnIndex("tasklist_id"));
            tasklistEntries[i] = cursor.getString(cursor.getColumnIndex("tasklist_name"));
            tasklistColors[i] = cursor.getInt(cursor.getColumnIndex("tasklist_color"));
            i++;
        }
        // Closed only after every row has been copied into the arrays, which no longer depend on
        // the cursor.
        cursor.close();
        mTasklist.setEntries(tasklistEntries);
        mTasklist.setEntryValues(tasklistEntryValues);
        mTasklist.setColors(tasklistColors);

        // Without a birthday calendar the whole birthday category leaves the screen. Otherwise
        // only the entries of the birthday-type list are replaced, with the loaded type names in
        // load order; its entry values are not touched here.
        if (!SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {
            screen.removePreference(birthdayCategory);
        } else {
            BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(mActivity);
            String[] typeTitles = new String[birthdayTypes.length];
            int pos = 0;
            for (BirthdayType type : birthdayTypes) {
                typeTitles[pos] = type.getName();
                pos++;
            }
            mDefaultBirthdayTime.setEntries(typeTitles);
        }

    }

    // A value of -2 (or -22222 for all-day reminders) asks for a custom value via a dialog
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false keeps the preference from storing the sentinel, and the real value
        // arrives later through onActivityResult, which calls setValue itself. Returning true lets
        // the preference store a regular choice. Request codes: 231 event reminder, 233 event
        // length, 234 task reminder, 232 due time, 235 birthday reminder, 236 all-day event
        // reminder, 237 all-day task reminder.
        if (preference == mReminderTimeEvents) {
            int newTime = (int) newValue;
            if (newTime == -2) {
                Bundle b = DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event), 0, true);
                DialogActivity.open(this, 231, DayMinuteHourDialogFragment.class, b);
                return false;
            } else {
                return true;
            }
        } else if (preference == mEventLength) {
            int newLength = (int) newValue;
            if (newLength == -2) {
                Bundle b = DayMinuteHourDialogFragment.createBundle(mEventLength.getTitle().toString(), 0, true);
                DialogActivity.open(this, 233, DayMinuteHourDialogFragment.class, b);
                return false;
            } else {
                return true;
            }
        } else if (preference == mReminderTimeTasks) {
            int newTime = (int) newValue;
            if (newTime == -2) {
                Bundle b = DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event), 0, true);
                DialogActivity.open(this, 234, DayMinuteHourDialogFragment.class, b);
                return false;
            } else {
                return true;
            }
        } else if (preference == mDueTime) {
            int newTime = (int) newValue;
            if (newTime == -2) {
                // The time picker starts at 12:00, and its result comes back as separate hours and
                // minutes rather than one number.
                Bundle b = TimePickerDialogFragment.createBundle(mDueTime.getTitle().toString(), 12, 0);
                DialogActivity.open(this, 232, TimePickerDialogFragment.class, b);
                return false;
            } else {
                return true;
            }
        } else if (preference == mReminderTimeBirthdays) {
            int newTime = (int) newValue;
            if (newTime == -2) {
                // Birthday reminders are picked as a count of days from 0 to 999, not as minutes;
                // onActivityResult converts the result into minutes.
                Bundle b = NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event), 0, 999, 0, true, true);
                DialogActivity.open(this, 235, NumberPickerDialogFragment.class, b);
                return false;
            } else {
                // The change listener runs before the preference saves the new value, so Settings
                // still returns the old time here. setStandardReminder gets both the old and the
                // new time.
                int oldTime = Settings.EventDefaults.getStandardReminderTimeBirthdays(getActivity());
                BirthdayUtil.setStandardReminder(getActivity(), oldTime, newTime);
                return true;
            }
        } else if (preference == mReminderTimeEventsAllDay) {
            int newTime = (int) newValue;
            if (newTime == -22222) {
                // The dialog type follows useAllDayReminders: a number picker for days, or a day,
                // hour and minute duration. The result for code 236 is decoded by checking the
                // same flag.
                if (EventUtil.useAllDayReminders(true)) {
                    Bundle b = NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event), 0, 999, 0, true, true);
                    DialogActivity.open(this, 236, NumberPickerDialogFragment.class, b);
                } else {
                    Bundle b = DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event), 0, true);
                    DialogActivity.open(this, 236, DayMinuteHourDialogFragment.class, b);
                }
                return false;
            } else {
                return true;
            }
        } else if (preference == mReminderTimeTasksAllDay) {
            int newTime = (int) newValue;
            if (newTime == -22222) {
                if (EventUtil.useAllDayReminders(true)) {
                    Bundle b = NumberPickerDialogFragment.createBundle(getString(R.string.days_before_event), 0, 999, 0, true, true);
                    DialogActivity.open(this, 237, NumberPickerDialogFragment.class, b);
                } else {
                    Bundle b = DayMinuteHourDialogFragment.createBundle(getString(R.string.time_before_event), 0, true);
                    DialogActivity.open(this, 237, DayMinuteHourDialogFragment.class, b);
                }
                return false;
            } else {
                return true;
            }
        }
        // Every preference registered in onCreate is matched above, so this only rejects changes
        // from any other preference.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code maps back to the preference whose dialog opened it. A result other
        // than RESULT_OK leaves the value and summary unchanged, and a missing extra reads as -1.
        if (requestCode == 231) {
            if (resultCode == Activity.RESULT_OK) {
                int minutes = data.getIntExtra("selected_number", -1);
                String summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
                mReminderTimeEvents.setValue(minutes);
                mReminderTimeEvents.setSummary(summary);
            }
        } else if (requestCode == 232) {
            if (resultCode == Activity.RESULT_OK) {
                int hours = data.getIntExtra("hours", -1);
                int minutes = data.getIntExtra("minutes", -1);
                String timeString = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
                // Stored as minutes after midnight, the same form onCreate splits for the summary;
                // for example 14 and 5 become 845.
                mDueTime.setValue(hours * 60 + minutes);
                mDueTime.setSummary(timeString);
            }
        } else if (requestCode == 233) {
            if (resultCode == Activity.RESULT_OK) {
                int minutes = data.getIntExtra("selected_number", -1);
                String summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
                mEventLength.setValue(minutes);
                mEventLength.setSummary(summary);
            }
        } else if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK) {
                int minutes = data.getIntExtra("selected_number", -1);
                String summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
                mReminderTimeTasks.setValue(minutes);
                mReminderTimeTasks.setSummary(summary);
            }
        } else if (requestCode == 235) {
            if (resultCode == Activity.RESULT_OK) {
                // An IllegalArgumentException while decoding the number-picker result is logged,
                // and the preference keeps its previous value and summary.
                try {
                    int minutes = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                    String summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), minutes);
                    mReminderTimeBirthdays.setValue(minutes);
                    mReminderTimeBirthdays.setSummary(summary);
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }

            }
        } else if (requestCode == 236) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int minutes;
                    String summary;
                    // Decoded the way onPreferenceChange chose the dialog: number-picker days when
                    // all-day reminders are on, otherwise the selected_number extra in minutes.
                    if (EventUtil.useAllDayReminders(true)) {
                        minutes = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                        summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), minutes);
                    } else {
                        minutes = data.getIntExtra("selected_number", -1);
                        summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
                    }
                    mReminderTimeEventsAllDay.setValue(minutes);
                    mReminderTimeEventsAllDay.setSummary(summary);
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        } else if (requestCode == 237) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int minutes;
                    String summary;
                    if (EventUtil.useAllDayReminders(true)) {
                        minutes = BirthdayUtil.getReminderMinutesFromNumberPicker(data);
                        summary = DateTimeUtil.formatBirthdayAndAllDayReminderTime(getActivity(), minutes);
                    } else {
                        minutes = data.getIntExtra("selected_number", -1);
                        summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
                    }
                    mReminderTimeTasksAllDay.setValue(minutes);
                    mReminderTimeTasksAllDay.setSummary(summary);
                } catch (IllegalArgumentException e) {
                    LogUtil.logException(e);
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data);

    }
}
