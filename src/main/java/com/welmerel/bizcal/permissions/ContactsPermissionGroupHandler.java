/*
 * Ties the contacts permission group and the caller's activity, fragment and callback to the
 * shared handler base, and answers whether contacts access is granted by asking
 * PermissionGroupHelper with the activity stored in the base.
 */
package com.welmerel.bizcal.permissions;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.BaseActivity;

public class ContactsPermissionGroupHandler extends PermissionGroupHandler {

    public ContactsPermissionGroupHandler(BaseActivity activity, Fragment fragment, PermissionGroupHandlerCallback callback) {
        super(activity, fragment, PermissionGroup.CONTACTS, callback);
    }

    public boolean hasPermission() {
        return PermissionGroupHelper.hasContactsPermission(mActivity);
    }
}
