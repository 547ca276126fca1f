/*
 * Builds lists of accounts of two types: Google accounts and accounts of the
 * "com.welmerel.bizcal.pro" type. Google accounts come from AccountManager and are then widened
 * from the calendar provider when calendar permission is granted. Accounts of the pro type can be
 * read either from AccountManager or from the calendars table in the calendar provider.
 */
package com.welmerel.bizcal.data.ops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that look up accounts of the Google and "com.welmerel.bizcal.pro" types. A null
 * context always gives a null result.
 */
public abstract class AccountLoaderHelper {
    /**
     * The Google list from AccountManager stays null if no AccountManager is available. Without
     * calendar permission, that array is returned as it is. With permission, the array goes to
     * CalendarLoaderHelper.addMissingGoogleAccountsFromCalendars, and it goes there whether it is
     * null, empty or filled.
     */
    public static Account[] loadGoogleAccounts(Context context) {
        if (context == null) {
            return null;
        }
        Account[] accounts = null;
        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (am != null) {
            accounts = am.getAccountsByType("com.google");
        }

        // The calendar provider can only be read with calendar permission, so the calendar-based
        // merge is skipped without it.
        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return accounts;
        }

        if (accounts == null || accounts.length == 0) {
            return CalendarLoaderHelper.addMissingGoogleAccountsFromCalendars(context, accounts);
        }
        return CalendarLoaderHelper.addMissingGoogleAccountsFromCalendars(context, accounts);
    }

    public static Account[] loadBC2Accounts(Context context) {
        if (context == null) {
            return null;
        }
        Account[] accounts = null;

        AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (am != null) {
            accounts = am.getAccountsByType("com.welmerel.bizcal.pro");
        }

        return accounts;
    }

    /**
     * Rows are sorted by account name, so equal names come in a run, and previousAccountName lets
     * a run be handled once. For example, the rows a, a, b give [a, b]. The inner scan also keeps
     * a name from being added twice. A null cursor gives an empty list, not null.
     */
    public static List<Account> loadBC2AccountsFromCalendars(Context context) {
        if (context == null) {
            return null;
        }
        List<Account> calendarAccounts = new ArrayList<>();

        String[] projection = new String[]{Calendars.ACCOUNT_NAME};
        String selection = Calendars.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = {"com.welmerel.bizcal.pro"};
        String sortOrder = Calendars.ACCOUNT_NAME + " ASC";

        String previousAccountName = "";
        Cursor calendarCursor = context.getContentResolver().query(Calendars.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (calendarCursor != null) {
            // Putting the cursor before the first row lets moveToNext visit every row, the first
            // included.
            calendarCursor.moveToPosition(-1);
            while (calendarCursor.moveToNext()) {
                String accountName = calendarCursor.getString(0);

                if (!previousAccountName.equals(accountName)) {
                    boolean alreadyAdded = false;
                    for (Account account : calendarAccounts) {
                        if (account.name != null && account.name.equals(accountName)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        calendarAccounts.add(new Account(accountName, "com.welmerel.bizcal.pro"));
                    }
                    previousAccountName = accountName;
                }
            }
            calendarCursor.close();
        }
        return calendarAccounts;
    }
}
