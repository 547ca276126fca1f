package com.welmerel.bizcal.ui.sale;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The running sale offered to the user: its days (Julian days, UTC) and its discount, as stored
 * in the sale settings.
 */
public final class UserActivation {

    private static UserActivation sInstance;

    private int mJulianDaySaleEnd;
    private int mPriceInPercent;

    private UserActivation() {
    }

    /**
     * Returns the sale; reload reads the sale settings again.
     */
    public static synchronized UserActivation getInstance(Context context, boolean reload) {
        if (sInstance == null || reload) {
            sInstance = new UserActivation();
            sInstance.mJulianDaySaleEnd = SettingsHelper.Setup.getSaleDataJulianDayEnd(context);
            sInstance.mPriceInPercent = SettingsHelper.Setup.getSaleDataPriceInPercent(context);
        }
        return sInstance;
    }

    /**
     * Now, in UTC, the time zone the sale days are counted in.
     */
    public static Calendar getCalendarUTCInstance() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Whether today (UTC) is one of the sale days.
     */
    public boolean isSaleActive(Context context) {
        return ProUtil.isSaleRunningOnGivenDay(context, SharedDateTimeUtil.getJulianDay(getCalendarUTCInstance()));
    }

    public int getJulianDaySaleEnd() {
        return mJulianDaySaleEnd;
    }

    public int getPriceInPercent() {
        return mPriceInPercent;
    }
}
