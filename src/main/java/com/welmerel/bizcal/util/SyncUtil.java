package com.welmerel.bizcal.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.util.List;

/**
 * Registers the periodic syncs that Android's sync framework runs for the app's accounts.
 */
public abstract class SyncUtil {

    private static final String TASKS_AUTHORITY = "com.welmerel.bizcal.pro.provider";

    /**
     * Syncs the tasks of each account every given number of minutes; 0 stops it.
     */
    public static void setPeriodicTaskSync(Context context, int minutes, List<Account> accounts) {
        setPeriodicSync(accounts, TASKS_AUTHORITY, minutes);
    }

    /**
     * Syncs the events of each account every given number of minutes; 0 stops it.
     */
    public static void setPeriodicEventSync(Context context, int minutes, List<Account> accounts) {
        setPeriodicSync(accounts, CalendarContract.AUTHORITY, minutes);
    }

    private static void setPeriodicSync(List<Account> accounts, String authority, int minutes) {
        if (accounts == null) {
            return;
        }
        for (Account account : accounts) {
            if (minutes > 0) {
                ContentResolver.setSyncAutomatically(account, authority, true);
                ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, minutes * 60L);
            } else {
                ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
            }
        }
    }
}
