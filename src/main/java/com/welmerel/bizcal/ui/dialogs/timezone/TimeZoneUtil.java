/*
 * Builds the time-zone entries a picker dialog lists and keeps a usage history of the zones the
 * user chooses. getInitTimeZoneItem is the one builder every loader goes through: it resolves an
 * ID with ICU and fills in localized names, country codes, the current offset, a city label and
 * the current local time as text. loadAvailableTimeZones takes one UTC snapshot and applies it to
 * every region ID and then to fixed city and US-state entries. loadHistoryTimeZones rebuilds
 * entries from the IDs that storeTimeZoneInHistoryDatabase records through HistoryManager, and
 * loadOldTimeZoneHistory reads an older comma-separated list from shared preferences. The class
 * keeps no state between calls.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.content.Context;
import android.content.SharedPreferences;
import android.icu.util.TimeZone;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Only static helpers; being abstract, the class cannot be instantiated directly.
 */
public abstract class TimeZoneUtil {

    /**
     * Records one more use of a zone: it reuses the stored row for this ID if there is one, so
     * repeated picks of the same zone update a single row instead of adding duplicates.
     */
    public static void storeTimeZoneInHistoryDatabase(Context context, String timeZoneId) {
        HistoryManager historyManager = new HistoryManager(context);
        // 13 is the history type for time zones
        HistoryItem item = historyManager.getItem(13, timeZoneId);
        // A missing row means the zone was never picked before, so a fresh item is created with
        // the same type and ID used for the lookup.
        if (item == null) {
            item = new HistoryItem(13, timeZoneId);
        }
        // Count and timestamp are both updated on every call, so a history row carries both how
        // often and how recently the zone was chosen.
        item.setCount(item.getCount() + 1);
        item.setTimestamp(System.currentTimeMillis());

        // One write covers both cases, the new item and the existing one.
        historyManager.addOrEditItem(item);
    }

    /**
     * Rebuilds picker entries for the zones in the time-zone history, keeping the order the
     * history list comes back in.
     */
    public static ArrayList<TimeZoneItem> loadHistoryTimeZones(Context context, boolean is24HoursFormat, String amString, String pmString) {
        HistoryManager historyManager = new HistoryManager(context);
        // A null or empty list from the manager gives an empty result, never null.
        ArrayList<HistoryItem> items = historyManager.getItems(13, 1);
        ArrayList<TimeZoneItem> result = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (HistoryItem item : items) {
                // keepCityName is false, so history entries show no city label even when the ID
                // has one, e.g. "Europe/Paris" would otherwise show "Paris". IDs that no longer
                // resolve to a zone on the device return null here and are dropped.
                TimeZoneItem timeZoneItem = getTimeZoneItemById(item.getContent(), false, is24HoursFormat, amString, pmString);
                if (timeZoneItem != null) {
                    result.add(timeZoneItem);
                }
            }
        }
        return result;
    }

    /**
     * Returns the raw IDs stored as one comma-separated string, or null when the key is missing or
     * empty; entries are not trimmed or checked against known zones.
     */
    @Deprecated
    public static String[] loadOldTimeZoneHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.android.calendar_preferences", Context.MODE_PRIVATE);
        String history = prefs.getString("preferences_recent_timezones", null);
        // TextUtils.isEmpty covers both the missing key (null default) and an empty string, so
        // split never runs on an empty value and never returns a single empty entry.
        if (!TextUtils.isEmpty(history)) {
            return history.split(",");
        }
        return null;
    }

    /**
     * Builds a single entry for one ID with the current time; returns null for a null or empty ID
     * and for an ID the builder does not accept. The city label is kept only when keepCityName is
     * true.
     */
    public static TimeZoneItem getTimeZoneItemById(String id, boolean keepCityName, boolean is24HoursFormat, String amString, String pmString) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // ICU hands back its unknown-zone object for an unrecognized ID rather than null; the
        // builder below checks for that ID and returns null in that case.
        TimeZone timeZone = TimeZone.getTimeZone(id);
        if (timeZone == null) {
            return null;
        }
        // This calendar is read only for the UTC hour and minute; the local time shown for the
        // zone is computed from these two fields plus the zone offset.
        Calendar utcTime = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Epoch milliseconds do not depend on the calendar's zone, so this is the same instant as
        // the UTC calendar; it is used to ask the zone whether daylight time is in effect now.
        long timeUtcNowMillis = Calendar.getInstance().getTimeInMillis();
        int utcHour = utcTime.get(Calendar.HOUR_OF_DAY);
        int utcMinute = utcTime.get(Calendar.MINUTE);

        TimeZoneItem timeZoneItem = getInitTimeZoneItem(id, utcHour, utcMinute, timeUtcNowMillis, is24HoursFormat, amString, pmString);

        // Clearing after the build keeps getInitTimeZoneItem the single place that derives the
        // city from the ID.
        if (!keepCityName && timeZoneItem != null) {
            timeZoneItem.setDisplayableCityName(null);
        }
        return timeZoneItem;
    }

    /**
     * Lists every region-style zone on the device, followed by the fixed city and US-state
     * entries, all computed against one UTC snapshot so every entry shows the same moment.
     */
    public static ArrayList<TimeZoneItem> loadAvailableTimeZones(boolean is24HourFormat, String amString, String pmString) {
        Calendar utcTime = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        int utcHour = utcTime.get(Calendar.HOUR_OF_DAY);
        int utcMinute = utcTime.get(Calendar.MINUTE);

        ArrayList<TimeZoneItem> result = new ArrayList<>();
        // A null ID array gives an empty list, and in that case the fixed city and state entries
        // are not added either.
        String[] timeZoneIds = TimeZone.getAvailableIDs();
        if (timeZoneIds == null) {
            return result;
        }

        long timeUtcNowMillis = Calendar.getInstance().getTimeInMillis();
        for (String id : timeZoneIds) {
            // Only IDs containing "/" are listed, which drops IDs made of a single segment; IDs
            // such as "Etc/GMT+3" still pass here but get no city label from the builder.
            if (id.contains("/")) {
                TimeZoneItem timeZoneItem = getInitTimeZoneItem(id, utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
                if (timeZoneItem != null) {
                    result.add(timeZoneItem);
                }
            }
        }
        // The fixed entries come after the region IDs and reuse zones already listed, so the same
        // zone can appear several times with different labels; the US-state entries follow the
        // cities.
        addBigCities(result, utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addUsStates(result, utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        return result;
    }

    /**
     * Adds one entry per listed city, each built from its zone ID and then relabeled with the
     * given name, so several cities share a zone, e.g. "Europe/Moscow" backs Moscow, Saint
     * Petersburg, Kazan and others. Entries are appended in the order written; a zone the device
     * does not know is skipped for that city only.
     */
    private static void addBigCities(ArrayList<TimeZoneItem> result, int utcHour, int utcMinute, long timeUtcNowMillis, boolean is24HourFormat, String amString, String pmString) {
        addSpecificTimeZone(result, "Europe/Moscow", "Москва́", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Istanbul", "İstanbul", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Moscow", "Санкт-Петербург", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Kiev", "Київ", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Rome", "Roma", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Minsk", "Мінск", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "Europe/Vienna", "Wien", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Berlin", "Hamburg", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Bucharest", "București", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Warsaw", "Warszawa", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Madrid", "Barcelona", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Berlin", "München", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Kiev", "Харків", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Rome", "Milano", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Belgrade", "Београд", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Prague", "Praha", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Moscow", "Каза́нь", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Moscow", "Нижний Новгород", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Sofia", "София", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/London", "Birmingham", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "Europe/Berlin", "Köln", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Moscow", "Воро́неж", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Asia/Yekaterinburg", "Пермь", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Kiev", "Одеса", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Volgograd", "Волгоград", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "Europe/Kiev", "Дніпро", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Moscow", "Краснода́р", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Rome", "Napoli", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Kiev", "Донецьк", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Paris", "Marseille", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Rome", "Torino", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Saratov", "Саратов", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Zagreb", "Zágráb", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/London", "Leeds", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "Europe/Madrid", "Valencia", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Central", "Dallas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Houston", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Washington D.C.", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Philadelphia", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Atlanta", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "San Antonio", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Pacific", "San Diego", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "San José", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Austin", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Jacksonville", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Fort Worth", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Columbus", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "Indianapolis", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Charlotte", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "San Francisco", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Seattle", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Nashville", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Oklahoma City", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Mountain", "El Paso", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Boston", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Portland", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Las Vegas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Memphis", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Baltimore", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Central", "Milwaukee", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Albuquerque", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Tucson", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Fresno", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Sacramento", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Kansas City", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Mountain", "Mesa", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Atlanta", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Omaha", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Colorado Springs", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Raleigh", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Long Beach", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "Virginia Beach", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Miami", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Oakland", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Minneapolis", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
    }

    /**
     * Adds US state labels in the city-name field. A state split across zones gets one entry per
     * zone, e.g. "Kansas" under both "US/Mountain" and "US/Central", so a search by state name
     * returns each of its zones.
     */
    private static void addUsStates(ArrayList<TimeZoneItem> result, int utcHour, int utcMinute, long timeUtcNowMillis, boolean is24HourFormat, String amString, String pmString) {
        addSpecificTimeZone(result, "US/Central", "Alabama", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Alaska", "Alaska", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Arizona", "Arizona", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Arkansas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "California", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Colorado", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "Connecticut", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Delaware", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Florida", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Florida", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Georgia", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Idaho", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Pacific", "Idaho", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Idaho", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Illinois", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/East-Indiana", "Indiana", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Indiana-Starke", "Indiana", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Iowa", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Mountain", "Kansas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Kansas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Kentucky", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Kentucky", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Louisiana", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Maine", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "Maryland", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Massachusetts", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Michigan", "Michigan", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Michigan", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Minnesota", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Mississippi", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Missouri", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Montana", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Central", "Nebraska", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Nebraska", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Nevada", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Nevada", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "New Hampshire", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "New Jersey", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "New Mexico", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "New York", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "North Carolina", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "North Dakota", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "North Dakota", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Ohio", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Oklahoma", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Pacific", "Oregon", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Oregon", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Pennsylvania", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Rhode Island", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "South Carolina", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "South Dakota", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Mountain", "South Dakota", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Tennessee", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Tennessee", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Texas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Texas", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Utah", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);

        addSpecificTimeZone(result, "US/Eastern", "Vermont", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "Virginia", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Pacific", "Washington", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Eastern", "West Virginia", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Central", "Wisconsin", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        addSpecificTimeZone(result, "US/Mountain", "Wyoming", utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
    }

    /**
     * Builds the entry with the shared builder and then replaces the city taken from the ID with
     * the given label; the override happens after the build so the builder's own city value never
     * reaches the list.
     */
    private static void addSpecificTimeZone(ArrayList<TimeZoneItem> result, String timeZoneId, String cityDisplayName, int utcHour, int utcMinute, long timeUtcNowMillis, boolean is24HourFormat, String amString, String pmString) {
        TimeZoneItem timeZoneItem = getInitTimeZoneItem(timeZoneId, utcHour, utcMinute, timeUtcNowMillis, is24HourFormat, amString, pmString);
        if (timeZoneItem != null) {
            timeZoneItem.setDisplayableCityName(cityDisplayName);
            result.add(timeZoneItem);
        }
    }

    /**
     * Resolves the zone and fills every display field of the entry; returns null for an empty ID
     * or one ICU does not recognize. The time fields come from the caller's snapshot, so a batch
     * of entries stays consistent.
     */
    private static TimeZoneItem getInitTimeZoneItem(String id, int utcHour, int utcMinute, long timeUtcNowMillis, boolean is24HourFormat, String amString, String pmString) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        TimeZone timeZone = TimeZone.getTimeZone(id);
        // Both checks are needed: ICU maps an unknown ID to its unknown zone instead of null, and
        // that zone must not show up as an entry.
        if (timeZone == null || TimeZone.UNKNOWN_ZONE_ID.equals(timeZone.getID())) {
            return null;
        }

        // Asks for the long daylight name in the default locale; when the locale has no real name
        // ICU falls back to a GMT offset string, which the next test detects.
        String displayName = timeZone.getDisplayName(true, TimeZone.LONG, Locale.getDefault());
        // A GMT-style long name is replaced by the long generic name, and the short abbreviation
        // is not appended in this branch.
        if (displayName.startsWith("GMT")) {
            displayName = timeZone.getDisplayName(true, TimeZone.LONG_GENERIC, Locale.getDefault());
        } else {
            // The short, commonly used abbreviation is appended in parentheses only when it is a
            // real abbreviation; a GMT-style fallback would just repeat the offset shown
            // separately.
            String generic = timeZone.getDisplayName(true, TimeZone.SHORT_COMMONLY_USED, Locale.getDefault());
            if (!generic.startsWith("GMT")) {
                displayName = displayName + " (" + generic + ")";
            }
        }

        // ICU returns the region code for the zone, or "001", the code for the whole world, when
        // the zone belongs to no single country.
        String countryCode2 = TimeZone.getRegion(id);
        String countryCode3 = null;
        String countryCode4 = null;
        String countryName = null;
        String countryNameEn = null;
        // World-level zones get no country code and no country names, and all four country fields
        // stay null.
        if ("001".equals(countryCode2)) {
            countryCode2 = null;
        } else {
            // The locale pairs the user's language with the zone's region so that
            // getDisplayCountry names the country in the user's language.
            Locale l = new Locale(Locale.getDefault().getLanguage(), countryCode2);
            countryName = l.getDisplayCountry();
            // The English name is kept alongside the localized one, with "U.S." shortened to "US".
            countryNameEn = l.getDisplayCountry(Locale.US).replace("U.S.", "US");
            countryCode3 = l.getISO3Country();
            // "GB" gets "UK" as an extra code because "UK" is the name people usually use for that
            // country.
            if ("GB".equals(countryCode2)) {
                countryCode4 = "UK";
            }
        }

        // The raw offset leaves out daylight saving, while getOffset at the snapshot instant
        // includes it; comparing the two shows whether daylight time applies right now.
        int rawOffset = timeZone.getRawOffset();
        int offset = timeZone.getOffset(timeUtcNowMillis);
        // Example: a zone with raw offset +1:00 that is on summer time now reports an offset of
        // +2:00, so daylight is true and the daylight GMT label is used.
        boolean daylight = offset != rawOffset;
        // Leading zeros in the hour are stripped, e.g. "GMT+03:00" becomes "GMT+3:00" and
        // "GMT-05:00" becomes "GMT-5:00"; "GMT+10:00" is left as it is.
        String offsetText = timeZone.getDisplayName(daylight, TimeZone.LONG_GMT, Locale.getDefault()).replace("+0", "+").replace("-0", "-");

        String city = null;
        // The substring tests match anywhere in the ID, so any ID containing "Etc", "GMT" or
        // "SystemV" gets no city even though it contains "/".
        if (!id.contains("Etc") && !id.contains("GMT") && !id.contains("SystemV")) {
            if (id.contains("/")) {
                String[] cityIdParts = id.split("/");
                if (cityIdParts.length > 1) {
                    // The last path segment is the city, with underscores turned into spaces, e.g.
                    // "America/Argentina/Buenos_Aires" gives "Buenos Aires".
                    city = cityIdParts[cityIdParts.length - 1].replace("_", " ");
                }
            }
        }

        // Null fields, such as a world-level zone's country codes or an ID without a city, are set
        // as null rather than left out.
        TimeZoneItem timeZoneItem = new TimeZoneItem(timeZone);
        timeZoneItem.setDisplayableTimeZoneName(displayName);
        timeZoneItem.setCountryCode2Digits(countryCode2);
        timeZoneItem.setCountryCode3Digits(countryCode3);
        timeZoneItem.setCountryCodeExceptionalDigits(countryCode4);
        timeZoneItem.setDisplayableCountryName(countryName);
        timeZoneItem.setDisplayableCountryNameEnglish(countryNameEn);
        timeZoneItem.setDisplayableCityName(city);
        timeZoneItem.setOffset(offset);
        timeZoneItem.setRawOffset(rawOffset);
        timeZoneItem.setDisplayableOffset(offsetText);
        // The current time comes from the offset that includes daylight saving, so it matches the
        // daylight flag chosen for the label.
        timeZoneItem.setCurrentTime(getTimeString(offset, utcHour, utcMinute, is24HourFormat, amString, pmString));

        return timeZoneItem;
    }

    /**
     * Adds a zone offset in milliseconds to a UTC hour and minute and formats the result, working
     * only with hours and minutes so no date is involved. Seconds in the offset are dropped.
     */
    private static String getTimeString(long offset, int utcHours, int utcMinutes, boolean is24HourFormat, String amString, String pmString) {
        // The offset is split into whole hours and leftover minutes of its absolute value, and the
        // sign picks whether they are subtracted or added.
        boolean negative = offset < 0;
        long millis = Math.abs(offset);
        // Example: -12600000 ms gives hours 3, and the 1800000 ms left after removing them gives
        // minutes 30.
        int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);
        // Removing the whole hours first leaves only the part below one hour, so minutes always
        // falls between 0 and 59.
        millis -= TimeUnit.HOURS.toMillis(hours);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);


        int currentMinutes;
        int currentHours;
        // Example for -3:30 at 02:10 UTC: minutes 10-30 = -20 becomes 40 with one hour borrowed,
        // hours becomes 4, and 2-4 = -2 wraps to 22, giving 22:40 the previous day.
        if (negative) {
            currentMinutes = utcMinutes - minutes;
            if (currentMinutes < 0) {
                // borrowing an hour means one more hour is subtracted
                currentMinutes += 60;
                hours++;
            }
            // hours is at most the offset's hour count plus one borrowed hour, so a single +24 is
            // enough to bring any result for an offset under 23 hours back into 0..23.
            currentHours = utcHours - hours;
            // Wrapping below zero moves to the previous day, which is not shown, so only the clock
            // time is kept.
            if (currentHours < 0) {
                currentHours += 24;
            }
        } else {
            // Example for +5:45 at 23:30 UTC: minutes 30+45 = 75 becomes 15 with one hour carried,
            // hours becomes 6, and (23+6) % 24 gives 5, so the result is 05:15.
            currentMinutes = utcMinutes + minutes;
            // The sum of two minute values below 60 is below 120, so at most one hour is carried.
            if (currentMinutes >= 60) {
                currentMinutes = currentMinutes % 60;
                hours++;
            }
            // The modulo wraps past midnight into the next day, e.g. 22 + 3 hours gives 1.
            currentHours = (utcHours + hours) % 24;
        }

        // The 24-hour format pads both fields to two digits, e.g. "05:15"; the 12-hour format pads
        // only the minutes.
        if (is24HourFormat) {
            return (currentHours < 10 ? "0" : "") + currentHours + ":" + (currentMinutes < 10 ? "0" : "") + currentMinutes;
        } else {
            // Midnight and noon give 0 here and are shown as 12; AM or PM comes from the 24-hour
            // value, so hour 0 gives "12:05" with amString and hour 13 gives "1:05" with pmString.
            int hour = currentHours % 12;
            hour = hour == 0 ? 12 : hour;
            return hour + ":" + (currentMinutes < 10 ? "0" : "") + currentMinutes + " " + (currentHours >= 12 ? pmString : amString);
        }
    }
}
