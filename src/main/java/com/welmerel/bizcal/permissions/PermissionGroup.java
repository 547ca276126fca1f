/*
 * Holds constant arrays of Manifest permission names, each array being one request;
 * PermissionGroupHandler counts an array as granted only when every entry in it is granted.
 */
package com.welmerel.bizcal.permissions;

import android.Manifest;

/**
 * The permissions the app asks for together, one array per group.
 */
public abstract class PermissionGroup {
    public static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    public static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS};
    public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Fine and coarse location are asked for in one request, so the group counts as granted only
     * when both are.
     */
    public static final String[] LOCATION_ANDROID_12_AND_ABOVE = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Only the read permission, unlike STORAGE, which also asks to write.
     */
    public static final String[] STORAGE_ANDROID_API_30_AND_ABOVE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] STORAGE_AUDIO_ANDROID_API_33_AND_ABOVE = {Manifest.permission.READ_MEDIA_AUDIO};
    public static final String[] NOTIFICATION = {Manifest.permission.POST_NOTIFICATIONS};
}
