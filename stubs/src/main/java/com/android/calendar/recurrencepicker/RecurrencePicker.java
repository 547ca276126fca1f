// Stand-in for the AOSP-derived com.android.calendar.recurrencepicker.RecurrencePicker view (served
// by no registry) that RecurrencePickerDialog hosts: edits an RRULE with plain Android widgets.
package com.android.calendar.recurrencepicker;

import android.content.Context;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.calendarcommon2.EventRecurrence;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Frequency (none, daily, weekly, monthly, yearly), interval, weekdays for weekly rules, the
 * monthly kind (day of month or nth weekday) and the end (forever, until a date picked through
 * OnShowDatePickerListener, or a count). Tasks may repeat from their completion date.
 */
public class RecurrencePicker extends LinearLayout {

    /** Asked to show a date picker for the end date; the result comes back through setEndDate. */
    public interface OnShowDatePickerListener {
        void onShowDatePicker(int year, int month, int day);
    }

    /**
     * These labels are fixed English strings in this stub, unlike the AOSP picker, which reads
     * them from localized resources.
     */
    private static final String[] FREQUENCIES = {"Does not repeat", "Daily", "Weekly", "Monthly", "Yearly"};
    private static final String[] ENDS = {"Forever", "Until a date", "For a number of times"};

    private final Spinner mFrequency;
    private final EditText mInterval;
    private final LinearLayout mWeekdays;
    private final Spinner mMonthlyKind;
    private final Spinner mEnd;
    private final Button mEndDate;
    private final EditText mCount;
    private final CheckBox mFromCompletion;
    private OnShowDatePickerListener mListener;
    private Calendar mStart;
    private LocalDate mUntil;

    /** Builds the view in theme; the completion-date choice shows for a task that uses it. */
    public RecurrencePicker(Context context, int theme, boolean isTask, boolean useCompletion) {
        super(theme != 0 ? new ContextThemeWrapper(context, theme) : context);
        Context c = getContext();
        setOrientation(VERTICAL);
        mFrequency = spinner(c, FREQUENCIES);
        mInterval = number(c, "Interval");
        mWeekdays = new LinearLayout(c);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            CheckBox box = new CheckBox(c);
            box.setText(names[day]);
            box.setTag(day);
            mWeekdays.addView(box);
        }
        mMonthlyKind = spinner(c, new String[]{"On the same day each month", "On the same weekday each month"});
        mEnd = spinner(c, ENDS);
        mEndDate = new Button(c);
        mEndDate.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onShowDatePicker(mUntil.getYear(), mUntil.getMonthValue() - 1, mUntil.getDayOfMonth());
            }
        });
        mCount = number(c, "Times");
        mFromCompletion = new CheckBox(c);
        mFromCompletion.setText("Repeat from completion date");
        mFromCompletion.setVisibility(isTask && useCompletion ? VISIBLE : GONE);
        for (View view : new View[]{mFrequency, mInterval, mWeekdays, mMonthlyKind, mEnd, mEndDate, mCount, mFromCompletion}) {
            addView(view);
        }
        AdapterView.OnItemSelectedListener update = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        mFrequency.setOnItemSelectedListener(update);
        mEnd.setOnItemSelectedListener(update);
    }

    private static Spinner spinner(Context c, String[] items) {
        Spinner spinner = new Spinner(c, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, items));
        return spinner;
    }

    private static EditText number(Context c, String hint) {
        EditText text = new EditText(c);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setHint(hint);
        return text;
    }

    /** Shows startMillis' rule rrule (null or empty: none); a rule without end ends never if forever. */
    public void init(long startMillis, String tz, String rrule, boolean forever) {
        mStart = Calendar.getInstance(tz != null ? TimeZone.getTimeZone(tz) : TimeZone.getDefault());
        mStart.setTimeInMillis(startMillis);
        mUntil = LocalDate.of(mStart.get(Calendar.YEAR), mStart.get(Calendar.MONTH) + 1, mStart.get(Calendar.DAY_OF_MONTH));
        mFrequency.setSelection(0);
        mInterval.setText("1");
        mCount.setText("");
        checkWeekday(mStart.get(Calendar.DAY_OF_WEEK));
        mEnd.setSelection(forever ? 0 : 1);
        if (rrule != null && !rrule.isEmpty()) {
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.parse(rrule);
            mFrequency.setSelection(Math.max(recurrence.freq - EventRecurrence.DAILY + 1, 0));
            mInterval.setText(String.valueOf(Math.max(recurrence.interval, 1)));
            if (recurrence.freq == EventRecurrence.WEEKLY && recurrence.bydayCount > 0) {
                checkWeekday(0);
                for (int i = 0; i < recurrence.bydayCount; i++) {
                    ((CheckBox) mWeekdays.findViewWithTag(recurrence.byday[i])).setChecked(true);
                }
            }
            mMonthlyKind.setSelection(recurrence.freq == EventRecurrence.MONTHLY && recurrence.bydayCount > 0 ? 1 : 0);
            if (recurrence.until != null) {
                mUntil = LocalDate.parse(recurrence.until.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
                mEnd.setSelection(1);
            } else if (recurrence.count > 0) {
                mCount.setText(String.valueOf(recurrence.count));
                mEnd.setSelection(2);
            } else {
                mEnd.setSelection(0);
            }
        }
        showEndDate();
        updateVisibility();
    }

    private void checkWeekday(int day) {
        for (int i = 0; i < mWeekdays.getChildCount(); i++) {
            CheckBox box = (CheckBox) mWeekdays.getChildAt(i);
            box.setChecked(box.getTag().equals(day));
        }
    }

    private void updateVisibility() {
        int frequency = mFrequency.getSelectedItemPosition();
        int end = mEnd.getSelectedItemPosition();
        mInterval.setVisibility(frequency > 0 ? VISIBLE : GONE);
        mWeekdays.setVisibility(frequency == 2 ? VISIBLE : GONE);
        mMonthlyKind.setVisibility(frequency == 3 ? VISIBLE : GONE);
        mEnd.setVisibility(frequency > 0 ? VISIBLE : GONE);
        mEndDate.setVisibility(frequency > 0 && end == 1 ? VISIBLE : GONE);
        mCount.setVisibility(frequency > 0 && end == 2 ? VISIBLE : GONE);
    }

    private void showEndDate() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mEndDate.setText(format.format(new java.util.Date(mUntil.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())));
    }

    public void setOnShowDatePickerListener(OnShowDatePickerListener listener) {
        mListener = listener;
    }

    /** Sets the end date (month zero-based) and makes the rule end on it. */
    public void setEndDate(int year, int month, int day) {
        mUntil = LocalDate.of(year, month + 1, day);
        mEnd.setSelection(1);
        showEndDate();
        updateVisibility();
    }

    public boolean getRepeatFromCompletionDate() {
        return mFromCompletion.getVisibility() == VISIBLE && mFromCompletion.isChecked();
    }

    /** The edited rule, or null for "does not repeat". UNTIL is the end of the end date in the start's zone, in UTC. */
    public String getRrule() {
        int frequency = mFrequency.getSelectedItemPosition();
        if (frequency <= 0) {
            return null;
        }
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = EventRecurrence.DAILY + frequency - 1;
        recurrence.interval = parse(mInterval, 1);
        if (frequency == 2) {
            for (int i = 0; i < mWeekdays.getChildCount(); i++) {
                CheckBox box = (CheckBox) mWeekdays.getChildAt(i);
                if (box.isChecked()) {
                    add(recurrence, (Integer) box.getTag(), 0);
                }
            }
        } else if (frequency == 3 && mMonthlyKind.getSelectedItemPosition() == 1) {
            int week = mStart.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            add(recurrence, mStart.get(Calendar.DAY_OF_WEEK), week > 4 ? -1 : week);
        } else if (frequency == 3) {
            recurrence.bymonthday = new int[]{mStart.get(Calendar.DAY_OF_MONTH)};
            recurrence.bymonthdayCount = 1;
        }
        int end = mEnd.getSelectedItemPosition();
        if (end == 1) {
            ZoneId zone = mStart.getTimeZone().toZoneId();
            LocalDateTime last = mUntil.atTime(23, 59, 59).atZone(zone).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
            recurrence.until = last.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        } else if (end == 2) {
            recurrence.count = parse(mCount, 1);
        }
        return recurrence.toString();
    }

    private static void add(EventRecurrence recurrence, int day, int num) {
        int n = recurrence.bydayCount++;
        recurrence.byday = java.util.Arrays.copyOf(recurrence.byday, n + 1);
        recurrence.bydayNum = java.util.Arrays.copyOf(recurrence.bydayNum, n + 1);
        recurrence.byday[n] = day;
        recurrence.bydayNum[n] = num;
    }

    private static int parse(EditText text, int fallback) {
        try {
            return Math.max(Integer.parseInt(text.getText().toString().trim()), 1);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
