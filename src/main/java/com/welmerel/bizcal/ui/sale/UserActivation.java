package com.welmerel.bizcal.ui.sale;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The price before the sale's discount, in the sale price's format; null if the price is
     * not known.
     */
    public String getOldPriceForSale(Context context, String salePrice) {
        Matcher number = salePrice == null ? null : Pattern.compile("\\d+([.,]\\d+)?").matcher(salePrice);
        if (number == null || !number.find() || mPriceInPercent <= 0 || mPriceInPercent >= 100) {
            return null;
        }
        String digits = number.group();
        char separator = digits.contains(",") ? ',' : '.';
        double oldPrice = Double.parseDouble(digits.replace(',', '.')) * 100 / (100 - mPriceInPercent);
        String formatted = String.format(Locale.ROOT, number.group(1) != null ? "%.2f" : "%.0f", oldPrice).replace('.', separator);
        return salePrice.substring(0, number.start()) + formatted + salePrice.substring(number.end());
    }
}
