/*
 * Answers whether calendars of a given account type and name allow insertion, deletion, color
 * changes and renaming. The fixed answers for "LOCAL" are: insert, delete, color without id and
 * display name give true, while color id, name and both color updates give false. The string
 * comparison is case sensitive, so "local" falls through to false.
 */
package com.welmerel.bizcal.data.ops;

import com.dorderex.noos.helpers.CalendarFeaturesInternal;

/**
 * Should contain all information about the support of certain account features.
 */

public abstract class CalendarFeatures {
    /**
     * Every check follows the same rule: a null account type gives false, "LOCAL" has a fixed
     * answer, and "com.welmerel.bizcal.pro" asks CalendarFeaturesInternal for the given account name.
     * Any other type gives false.
     */
    public static boolean canInsertCalendars(String accountName, String accountType) {
        // The null check comes first so equals is never called on null. accountName itself is not
        // checked here.
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            // "true &&" leaves the internal call's result unchanged.
            return true && CalendarFeaturesInternal.canInsertCalendars(accountName);
        }

        return false;
    }

    /**
     * For the pro account type, accountName must be non-null because contains is called on it.
     */
    public static boolean canDeleteCalendar(String accountName, String accountType, boolean isDefault) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            // An account name containing " (Microsoft)" is never deletable, whatever isDefault says.
            if (accountName.contains(" (Microsoft)")) {
                return false;
            }
            return true && CalendarFeaturesInternal.canDeleteCalendar(accountName, isDefault);
        }

        return false;
    }

    /**
     * A local calendar is refused a color id here, but canInsertColorWithoutId allows it a plain
     * color.
     */
    public static boolean canInsertColorId(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canInsertColorId(accountName);
        }

        return false;
    }

    public static boolean canInsertColorWithoutId(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canInsertColorWithoutId(accountName);
        }

        return false;
    }

    /**
     * A local calendar's name cannot be updated, but its display name can, as canUpdateDisplayName
     * shows.
     */
    public static boolean canUpdateName(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateName(accountName);
        }

        return false;
    }

    public static boolean canUpdateDisplayName(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return true;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateDisplayName(accountName);
        }

        return false;
    }

    /**
     * A local calendar is refused both color updates, even though a plain color can be set when it
     * is inserted.
     */
    public static boolean canUpdateColorId(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateColorId(accountName);
        }

        return false;
    }

    public static boolean canUpdateColorWithoutId(String accountName, String accountType) {
        if (accountType == null) {
            return false;
        }
        if (accountType.equals("LOCAL")) {
            return false;
        }
        if (accountType.equals("com.welmerel.bizcal.pro")) {
            return true && CalendarFeaturesInternal.canUpdateColorWithoutId(accountName);
        }

        return false;
    }
}
