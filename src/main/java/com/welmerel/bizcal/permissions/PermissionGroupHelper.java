/*
 * Answers whether groups of runtime permissions are granted, and builds the intent that opens this
 * app's system settings page. Each public check takes a permission array from PermissionGroup,
 * choosing it by SDK level for location and storage, and passes it to the private hasPermission.
 * Storage checks first decide whether the storage type needs any permission on the running SDK
 * level. No state is kept between calls.
 */
package com.welmerel.bizcal.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.util.LogUtil;

public abstract class PermissionGroupHelper {

    /**
     * Returns true only when every permission in the array is granted. A null context, a null
     * array or an empty array gives false, and so does any exception thrown while checking, which
     * is logged instead of propagated.
     */
    private static boolean hasPermission(final Context context, final String[] permissionGroup) {
        boolean result = false;

        if (context != null && permissionGroup != null && permissionGroup.length > 0) {
            try {
                // check if permission group is granted
                boolean granted = false;
                // The loop stops at the first denied permission, so for {granted, denied, granted}
                // it stops at the second entry and the result is false.
                for (String permission : permissionGroup) {
                    granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                    // one permission in group is not granted to stop check for others
                    if (!granted) {
                        break;
                    }
                }
                result = granted;
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        return result;
    }

    /**
     * Calendar is the only permission checked here; a null context gives false without any check.
     */
    public static boolean hasMandatoryPermissions(final Context context) {
        boolean result = false;

        if (context != null) {
            result = PermissionGroupHelper.hasCalendarPermission(context);
        }

        return result;
    }

    public static boolean hasCalendarPermission(final Context context) {
        return hasPermission(context, PermissionGroup.CALENDAR);
    }

    public static boolean hasContactsPermission(final Context context) {
        return hasPermission(context, PermissionGroup.CONTACTS);
    }

    public static boolean hasLocationPermission(final Context context) {
        boolean hasPermission = false;

        // Below Android 12 (S) the LOCATION array is used; from Android 12 on,
        // LOCATION_ANDROID_12_AND_ABOVE is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            hasPermission = PermissionGroupHelper.hasPermission(context, PermissionGroup.LOCATION);
        } else {
            hasPermission = PermissionGroupHelper.hasPermission(context, PermissionGroup.LOCATION_ANDROID_12_AND_ABOVE);
        }

        return hasPermission;
    }

    /**
     * Storage permission for the app's own files (storage type 0).
     */
    public static boolean hasStoragePermission(final Context context) {
        return hasStoragePermission(context, 0);
    }

    /**
     * From Android 11 (R) on, every storage type except 2 counts as granted without a check.
     * Because hasPermission returns false for an empty array, the types whose array is empty have
     * to be answered here.
     */
    public static boolean hasStoragePermission(final Context context, final int storageType) {

        // if storage type doesn't need specific permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android version 33
            if (storageType != 2) {
                return true;
            }
            return hasPermission(context, getStoragePermissionArray(storageType));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android version 30
            if (storageType != 2) {
                return true;
            }
            return hasPermission(context, getStoragePermissionArray(storageType));
        } else { // all other android versions
            return hasPermission(context, getStoragePermissionArray(storageType));
        }
    }

    /**
     * On Android 13 and above, types 0, 1 and 3 need nothing and type 2 needs the audio array. On
     * Android 11 and 12 the type is ignored and one array serves all types; below that, STORAGE is
     * returned.
     */
    public static String[] getStoragePermissionArray(final int storageType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android version 33

            switch (storageType) {
                case 0:
                case 1:
                case 3:
                    return new String[]{};
                case 2:
                    return PermissionGroup.STORAGE_AUDIO_ANDROID_API_33_AND_ABOVE;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android version 30

            return PermissionGroup.STORAGE_ANDROID_API_30_AND_ABOVE;
        } else  {
            // all other android versions

            return PermissionGroup.STORAGE;
        }
        // Reached only on Android 13 and above, by a type outside 0 to 3.
        return new String[]{};
    }

    public static boolean hasNotificationPermission(final Context context) {
        boolean hasPermission = false;

        hasPermission = PermissionGroupHelper.hasPermission(context, PermissionGroup.NOTIFICATION);

        return hasPermission;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the settings screen be started from a non-activity Context.
     */
    public static Intent getAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + "com.welmerel.bizcal.pro"));
        return intent;
    }

    public static void openAppSettings(Context context) {
        if (context != null) {
            context.startActivity(getAppSettingsIntent());
        }
    }

    /**
     * Joins the names with no separator, so {"a","b"} becomes "ab". An empty array gives "" and
     * null gives null.
     */
    public static String groupToString(String[] permissions) {
        if (permissions != null) {
            StringBuilder builder = new StringBuilder();
            for (String permission : permissions) {
                builder.append(permission);
            }
            return builder.toString();
        }
        return null;
    }
}
