package com.welmerel.bizcal.data.ops;

import com.dorderex.noos.helpers.CalendarFeaturesInternal;

/**
 * Should contain all information about the support of certain account features.
 */

public abstract class CalendarFeatures {
    /**
     * Every check follows the same rule: a null account type gives false, "LOCAL" has a fixed
     * answer, and "com.welmerel.bizcal.pro" asks CalendarFeaturesInternal for the given AUTHORITY.
     * Any other type gives false.
     */
    public static boolean canInsertCalendars(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canInsertCalendars(AUTHORITY);
        }

        return false;
    }

    /**
     * For the pro account type, AUTHORITY must be non-null because contains is called on it.
     */
    public static boolean canDeleteCalendar(String AUTHORITY, String accountType, boolean isDefault) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            // An AUTHORITY containing " (Microsoft)" is never deletable, whatever isDefault says.
            if (AUTHORITY.contains(" (Microsoft)")) {
                return false;
            }
            return true && CalendarFeaturesInternal.canDeleteCalendar(AUTHORITY, isDefault);
        }

        return false;
    }

    /**
     * "LOCAL" calendars cannot take a color id but can take a color without an id.
     */
    public static boolean canInsertColorId(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canInsertColorId(AUTHORITY);
        }

        return false;
    }

    public static boolean canInsertColorWithoutId(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canInsertColorWithoutId(AUTHORITY);
        }

        return false;
    }

    /**
     * "LOCAL" calendars allow changing the display name but not the name.
     */
    public static boolean canUpdateName(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateName(AUTHORITY);
        }

        return false;
    }

    public static boolean canUpdateDisplayName(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateDisplayName(AUTHORITY);
        }

        return false;
    }

    public static boolean canUpdateColorId(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateColorId(AUTHORITY);
        }

        return false;
    }

    /**
     * "LOCAL" calendars may get a color without an id when inserted, but that color cannot be
     * updated later.
     */
    public static boolean canUpdateColorWithoutId(String AUTHORITY, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateColorWithoutId(AUTHORITY);
        }

        return false;
    }
}
