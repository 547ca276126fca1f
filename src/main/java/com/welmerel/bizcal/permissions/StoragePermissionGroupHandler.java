package com.welmerel.bizcal.permissions;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;

public class StoragePermissionGroupHandler extends PermissionGroupHandler {

    public StoragePermissionGroupHandler(BaseActivity activity, Fragment fragment, PermissionGroupHandlerCallback callback) {
        // The permission array comes from PermissionGroupHelper for the app's own files (storage
        // type 0) on this API level, not from a fixed PermissionGroup constant.
        super(activity, fragment, PermissionGroupHelper.getStoragePermissionArray(0), callback);
    }
}
