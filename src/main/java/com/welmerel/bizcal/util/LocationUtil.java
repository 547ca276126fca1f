package com.welmerel.bizcal.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Where the user is.
 */
public abstract class LocationUtil {

    /**
     * The user's country code: the SIM's, else the mobile network's, else the locale's; "" if
     * none is known.
     */
    public static String getUserCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                return telephonyManager.getSimCountryIso();
            }
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA
                    && !TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                return telephonyManager.getNetworkCountryIso();
            }
        }
        return Locale.getDefault().getCountry();
    }
}
