package com.welmerel.bizcal.permissions;

/**
 * The answer to a {@link PermissionGroupHandler}'s request.
 */
public interface PermissionGroupHandlerCallback {

    /**
     * Every permission of the group is granted.
     */
    void permissionGranted(String[] permissions);

    /**
     * The group is not granted. permissionsWithDoNotAskAgain are those the system no longer asks
     * for (only the app settings can grant them); requireRationale is true when the system would
     * ask again and the app should first tell why it needs the permission.
     */
    void permissionNotGranted(String[] permissionsWithDoNotAskAgain, boolean requireRationale);
}
