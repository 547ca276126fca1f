package com.welmerel.bizcal.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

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

    /**
     * What a location offers: key 1 a phone number in it (to dial), key 0 the place (a map query).
     */
    public static HashMap<Integer, String[]> getActionsFromLocationString(Context context, String location) {
        HashMap<Integer, String[]> actions = new HashMap<>();
        Matcher phone = Patterns.PHONE.matcher(location);
        if (phone.find() && phone.group().replaceAll("\\D", "").length() >= 6) {
            actions.put(1, new String[]{phone.group().trim()});
        }
        actions.put(0, new String[]{location.trim()});
        return actions;
    }

    /**
     * 1 (dial) when the location holds a phone number, else 0 (map).
     */
    public static int getMatchingLocationAction(HashMap<Integer, String[]> actions) {
        return actions.containsKey(1) ? 1 : 0;
    }
}
