/*
 * Narrows a list of time-zone items to those matching a typed query and hands the result to a
 * listener. As an Android Filter, performFiltering builds the list off the main thread and
 * publishResults delivers it on the main thread. Each item is tested against its zone name, then
 * its city, then its country names and codes, and only the first test that matches applies.
 * Accepted items are cloned, deduplicated by the two helper checks and sorted by offset, while the
 * source list is only read.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class TimeZoneItemFilter extends Filter {

    /**
     * Receives the filtered list, or null for a blank query or an empty source list. It also
     * receives the normalised query, or null when the query is blank.
     */
    interface FilterResultListener {
        void onResultsReady(List<TimeZoneItem> timeZoneItems, String filterString);
    }

    private final List<TimeZoneItem> mTimeZones;
    private final FilterResultListener mFilterResultListener;

    TimeZoneItemFilter(List<TimeZoneItem> timezones, FilterResultListener filterResultListener) {
        mTimeZones = timezones;
        mFilterResultListener = filterResultListener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // Lower-casing and trimming here and again in publishResults keeps the query used for
        // matching equal to the one reported; "  Par " becomes "par".
        String searchString = charSequence.toString().toLowerCase().trim();

        FilterResults filterResults = new FilterResults();

        // A blank query yields no list at all rather than the full list, so the listener gets null
        // values and a count of zero.
        if(searchString.length() == 0 || mTimeZones == null || mTimeZones.size() == 0) {
            filterResults.values = null;
            filterResults.count = 0;
            return filterResults;
        }

        List<TimeZoneItem> resultTimezones = new ArrayList<>();

        for(TimeZoneItem timeZone: mTimeZones) {
            // Matches only at the start of a word in the zone name: at the very beginning, or
            // right after a space, hyphen or opening parenthesis. For example, "eur" matches
            // "Central European Time" through " eur", but "rop" does not.
            if(timeZone.getDisplayableTimeZoneName().toLowerCase().contains(" " + searchString)
                    || timeZone.getDisplayableTimeZoneName().toLowerCase().contains("-" + searchString)
                    || timeZone.getDisplayableTimeZoneName().toLowerCase().contains("(" + searchString)
                    || timeZone.getDisplayableTimeZoneName().toLowerCase().startsWith(searchString)) {
                // A name match is skipped when the results already hold a zone for the same
                // country, with two nulls counting as the same, at the same offset. This keeps one
                // name-matched entry per country and offset.
                if(doesNotContainTimeZoneForCountry(resultTimezones, timeZone) && !timeZoneValuesEquals(resultTimezones, timeZone)) {
                    resultTimezones.add(timeZone.clone());
                }

            } else if(timeZone.getDisplayableCityName() != null
                && (timeZone.getDisplayableCityName().toLowerCase().startsWith(searchString)
                    || timeZone.getDisplayableCityName().toLowerCase().contains(" " + searchString)
                    || timeZone.getDisplayableCityName().toLowerCase().contains("-" + searchString))) {
                // City matches skip the country check, so several cities of one country and offset
                // can all appear; only an item identical in every compared value is dropped.
                if(!timeZoneValuesEquals(resultTimezones, timeZone)) {
                    resultTimezones.add(timeZone.clone());
                }

            } else if((timeZone.getDisplayableCountryName() != null && timeZone.getDisplayableCountryName().toLowerCase().startsWith(searchString))
                    || (timeZone.getDisplayableCountryNameEnglish() != null && timeZone.getDisplayableCountryNameEnglish().toLowerCase().startsWith(searchString))
                    || (timeZone.getCountryCode2Digits() != null && timeZone.getCountryCode2Digits().toLowerCase().startsWith(searchString))
                    || (timeZone.getCountryCode3Digits() != null && timeZone.getCountryCode3Digits().toLowerCase().startsWith(searchString))
                    || (timeZone.getCountryCodeExceptionalDigits() != null && timeZone.getCountryCodeExceptionalDigits().toLowerCase().startsWith(searchString))) {
                // Like name matches, country and code matches are limited to one entry per country
                // and offset.
                if(doesNotContainTimeZoneForCountry(resultTimezones, timeZone)) {
                    TimeZoneItem clone = timeZone.clone();
                    // The city is cleared on the copy so the entry stands for the country as a
                    // whole; the source item keeps its city because only the clone is changed.
                    clone.setDisplayableCityName(null);
                    if(!timeZoneValuesEquals(resultTimezones, clone)) {
                        resultTimezones.add(clone);
                    }
                }
            }
        }

        // List.sort is stable, so items with equal offsets keep the order they had in the source
        // list.
        resultTimezones.sort(Comparator.comparingInt(TimeZoneItem::getOffset));

        filterResults.values = resultTimezones;
        filterResults.count = resultTimezones.size();

        return filterResults;
    }

    /**
     * Treats two items as the same when both offsets, the country name, the city name, the
     * two-letter code and the zone name all match; TextUtils.equals counts two nulls as equal.
     */
    private boolean timeZoneValuesEquals(List<TimeZoneItem> resultTimezones, TimeZoneItem timeZone) {
        for(TimeZoneItem item: resultTimezones) {
            if(item.getOffset() == timeZone.getOffset() && item.getRawOffset() == timeZone.getRawOffset()
                    && TextUtils.equals(item.getDisplayableCountryName(), timeZone.getDisplayableCountryName())
                    && TextUtils.equals(item.getDisplayableCityName(), timeZone.getDisplayableCityName())
                    && TextUtils.equals(item.getCountryCode2Digits(), timeZone.getCountryCode2Digits())
                    && TextUtils.equals(item.getDisplayableTimeZoneName(), timeZone.getDisplayableTimeZoneName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false as soon as a result shares the current item's country name, with null matching
     * null, and also its offset; mRawOffset is not compared here.
     */
    private boolean doesNotContainTimeZoneForCountry(List<TimeZoneItem> resultTimezones, TimeZoneItem currentTimezone) {
        for(TimeZoneItem tz: resultTimezones) {
            if(tz.getDisplayableCountryName() == null && currentTimezone.getDisplayableCountryName() == null
                    || (tz.getDisplayableCountryName() != null && currentTimezone.getDisplayableCountryName() != null
                    && tz.getDisplayableCountryName().equals(currentTimezone.getDisplayableCountryName()))) {
                if(tz.getOffset() == currentTimezone.getOffset()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        if(mFilterResultListener != null) {
            String filterString = charSequence.toString().toLowerCase().trim();
            // The cast is unchecked; values is either null or the ArrayList built in
            // performFiltering. A blank query is passed on as null rather than as an empty string.
            mFilterResultListener.onResultsReady((List<TimeZoneItem>) filterResults.values,
                    filterString.length() > 0 ? filterString : null);
        }
    }
}
