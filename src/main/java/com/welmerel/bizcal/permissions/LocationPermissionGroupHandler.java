/*
 * Location permission handler that only forwards the activity, fragment and callback to the base
 * class together with PermissionGroup.LOCATION.
 */
package com.welmerel.bizcal.permissions;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;

public class LocationPermissionGroupHandler extends PermissionGroupHandler {

    public LocationPermissionGroupHandler(BaseActivity activity, Fragment fragment, PermissionGroupHandlerCallback callback) {
        super(activity, fragment, PermissionGroup.LOCATION, callback);
    }
}
