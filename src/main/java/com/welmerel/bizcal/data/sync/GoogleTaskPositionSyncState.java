/*
 * Keeps two per-account flags in a private SharedPreferences file: a "dirty" flag and an "initial
 * position download needed" flag. Each mark, check and clear method first builds its key from the
 * account name through getAccountKey. When no key can be built, mark and clear do nothing and the
 * check returns false. A flag is only ever stored as true or removed, so a missing key means
 * false. isGoogleTaskAccount is a separate check on account name and type and reads no stored
 * state.
 */
package com.welmerel.bizcal.data.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerel.bizcal.data.sync.noos.UserManagerHelper;

import java.util.Locale;

public abstract class GoogleTaskPositionSyncState {
    /**
     * Stores true rather than false so that clearing can simply remove the key; apply() writes in
     * the background, so a read right after still sees the new value in memory.
     */
    public static void markAccountDirty(Context context, String accountName) {
        String key = getDirtyKey(accountName);
        if (key == null) {
            return;
        }
        prefs(context).edit().putBoolean(key, true).apply();
    }

    public static boolean isAccountDirty(Context context, String accountName) {
        String key = getDirtyKey(accountName);
        // Short-circuits to false for a null or blank name, or any name that yields no key,
        // without touching preferences.
        return key != null && prefs(context).getBoolean(key, false);
    }

    public static void clearAccountDirty(Context context, String accountName) {
        String key = getDirtyKey(accountName);
        if (key == null) {
            return;
        }
        prefs(context).edit().remove(key).apply();
    }

    public static void markInitialPositionDownloadNeeded(Context context, String accountName) {
        String key = getInitialDownloadKey(accountName);
        if (key == null) {
            return;
        }
        prefs(context).edit().putBoolean(key, true).apply();
    }

    public static boolean isInitialPositionDownloadNeeded(Context context, String accountName) {
        String key = getInitialDownloadKey(accountName);
        return key != null && prefs(context).getBoolean(key, false);
    }

    public static void clearInitialPositionDownloadNeeded(Context context, String accountName) {
        String key = getInitialDownloadKey(accountName);
        if (key == null) {
            return;
        }
        prefs(context).edit().remove(key).apply();
    }

    public static boolean isGoogleTaskAccount(String accountName, String accountType) {
        return "com.google".equals(accountType)
                || ("com.welmerel.bizcal.pro".equals(accountType)
                && accountName != null
                && (accountName.endsWith(" (Google)") || accountName.endsWith(" (Google Web)")));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_task_position_sync_state", Context.MODE_PRIVATE);
    }

    private static String getDirtyKey(String accountName) {
        return getAccountKey("dirty_", accountName);
    }

    private static String getInitialDownloadKey(String accountName) {
        return getAccountKey("initial_download_", accountName);
    }

    private static String getAccountKey(String prefix, String accountName) {
        if (accountName == null || accountName.trim().isEmpty()) {
            return null;
        }
        String cleanAccountName = UserManagerHelper.getSyncAccountNameWithoutSuffix(accountName);
        if (cleanAccountName == null) {
            return null;
        }
        cleanAccountName = cleanAccountName.trim().toLowerCase(Locale.ROOT);
        // Checked again because the helper's result can still be blank after trimming.
        if (cleanAccountName.isEmpty()) {
            return null;
        }
        return prefix + cleanAccountName;
    }
}
