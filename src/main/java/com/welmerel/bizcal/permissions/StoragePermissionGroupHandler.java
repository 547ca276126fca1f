package com.welmerel.bizcal.permissions;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;

public class StoragePermissionGroupHandler extends PermissionGroupHandler {

    public StoragePermissionGroupHandler(BaseActivity activity, Fragment fragment, PermissionGroupHandlerCallback callback) {
        // The permission array comes from PermissionGroupHelper for this activity, not from a
        // fixed PermissionGroup constant.
        super(activity, fragment, PermissionGroupHelper.getStoragePermissionArray(activity), callback);
    }
}
