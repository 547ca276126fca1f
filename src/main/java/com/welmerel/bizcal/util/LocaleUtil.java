package com.welmerel.bizcal.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/**
 * Habits of the user's country.
 */
public abstract class LocaleUtil {

    /**
     * Returns the first day of the week in the user's country as a {@link Calendar} day constant
     * (SUNDAY = 1 ... SATURDAY = 7), or -1 when the locale names no country. With ignoreFirstCall
     * the answer is given even when no country is set, from the locale's language alone.
     */
    public static int getCountriesWeekStartDay(Context context, boolean ignoreFirstCall) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (locale == null || (locale.getCountry().isEmpty() && !ignoreFirstCall)) {
            return -1;
        }
        return Calendar.getInstance(locale).getFirstDayOfWeek();
    }
}
