package com.welmerel.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a new item from spoken English: "Dentist tomorrow at 3 pm", "Call Ann on Friday",
 * "Task buy milk". A day word (today, tomorrow, a weekday) sets the date, "at H[:MM] [am|pm]" the
 * time (one hour long); without a time the item is all-day. A leading "task", "todo" or
 * "remind me to" makes it a task. What is left is the title.
 */
public abstract class LanguageParser {

    private static final String[] WEEKDAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    private static final Pattern TASK = Pattern.compile("^(task|todo|to do|remind me to)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME = Pattern.compile("\\s*\\bat (\\d{1,2})(?::(\\d{2}))?\\s*(am|pm|a\\.m\\.|p\\.m\\.)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DAY = Pattern.compile("\\s*\\b(?:on )?(today|tomorrow|" + String.join("|", WEEKDAYS) + ")\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Voice input is read in English only.
     */
    public static boolean isSupportedVoiceInputLanguage() {
        return "en".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Whether the device has a speech recognizer.
     */
    public static boolean isVoiceInputAvailable(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }

    /**
     * Reads the text, with dates relative to the day of relativeDate.
     */
    public static Result parse(String text, long relativeDate) {
        Result result = new Result();
        String rest = text.trim();
        Matcher task = TASK.matcher(rest);
        if (task.find()) {
            result.mTask = true;
            rest = rest.substring(task.end());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(relativeDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Matcher day = DAY.matcher(rest);
        if (day.find()) {
            String word = day.group(1).toLowerCase(Locale.ROOT);
            if (word.equals("tomorrow")) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            } else if (!word.equals("today")) {
                int weekday = Arrays.asList(WEEKDAYS).indexOf(word) + 1;
                int ahead = (weekday - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
                calendar.add(Calendar.DAY_OF_YEAR, ahead == 0 ? 7 : ahead);
            }
            rest = rest.substring(0, day.start()) + rest.substring(day.end());
        }
        Matcher time = TIME.matcher(rest);
        if (time.find()) {
            int hour = Integer.parseInt(time.group(1)) % 24;
            String half = time.group(3) == null ? "" : time.group(3).toLowerCase(Locale.ROOT);
            if (half.startsWith("p") && hour < 12) hour += 12;
            if (half.startsWith("a") && hour == 12) hour = 0;
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, time.group(2) == null ? 0 : Integer.parseInt(time.group(2)));
            rest = rest.substring(0, time.start()) + rest.substring(time.end());
            result.mBegin = calendar.getTimeInMillis();
            result.mEnd = result.mBegin + 3600000L;
        } else {
            // all-day: midnight UTC of the date, one day long
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            result.mAllDay = true;
            result.mBegin = utc.getTimeInMillis();
            result.mEnd = result.mBegin + 86400000L;
        }
        rest = rest.trim().replaceAll("\\s+", " ");
        result.mTitle = rest.isEmpty() ? text.trim() : Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
        return result;
    }

    /**
     * What was read: title, begin and end (ms), all-day, task.
     */
    public static class Result {
        private String mTitle;
        private long mBegin;
        private long mEnd;
        private boolean mAllDay;
        private boolean mTask;

        public String getTitle() { return mTitle; }
        public long getBegin() { return mBegin; }
        public long getEnd() { return mEnd; }
        public boolean isAllDay() { return mAllDay; }
        public boolean isTask() { return mTask; }
    }
}
