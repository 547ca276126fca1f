package com.welmerel.bizcal.permissions;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for one permission group for a screen and tells the callback the answer. The system's
 * answer reaches it through {@link BaseActivity#onRequestPermissionsResult}. A group the user has
 * denied for good can only be granted in the app settings: then a dialog offers
 * {@link PermissionGroupHelper#getAppSettingsIntent()}.
 */
public class PermissionGroupHandler {

    /** Request code of the group requests (fits the 16 bits a fragment's activity allows). */
    public static final int REQUEST_CODE_PERMISSION_GROUP = 4711;

    protected final BaseActivity mActivity;
    /** The screen part that asks, when it is a fragment; the answer comes through its activity. */
    protected final Fragment mFragment;
    protected final String[] mPermissionGroup;
    private final PermissionGroupHandlerCallback mCallback;
    private String mDeniedMessage;

    public PermissionGroupHandler(BaseActivity activity, Fragment fragment, String[] permissionGroup, PermissionGroupHandlerCallback callback) {
        mActivity = activity;
        mFragment = fragment;
        mPermissionGroup = permissionGroup;
        mCallback = callback;
    }

    /**
     * The message of the dialog that offers the app settings when the group is denied for good.
     */
    public void setDeniedMessage(String deniedMessage) {
        mDeniedMessage = deniedMessage;
    }

    /**
     * Asks for the group. Granted already: the callback hears it at once. Denied before and the
     * system no longer asks: the app settings are offered and the callback hears the group as
     * not granted. Otherwise the system asks.
     */
    public void requestPermission() {
        if (isGranted()) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissionGroup);
            }
        } else if (SettingsHelper.Setup.getPermissionWasDeniedBefore(mActivity, mPermissionGroup) && !systemAsksAgain(mPermissionGroup)) {
            showAppSettingsDialog();
            if (mCallback != null) {
                mCallback.permissionNotGranted(mPermissionGroup, false);
            }
        } else {
            mActivity.mPermissionGroupHandler = this;
            ActivityCompat.requestPermissions(mActivity, mPermissionGroup, REQUEST_CODE_PERMISSION_GROUP);
        }
    }

    /**
     * The system's answer to {@link #requestPermission()}; false when the request was not this one.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSION_GROUP) {
            return false;
        }
        mActivity.mPermissionGroupHandler = null;
        if (grantResults.length == 0) {
            // the request was interrupted: neither granted nor denied
            return true;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        boolean granted = denied.isEmpty();
        SettingsHelper.Setup.setPermissionWasDeniedBefore(mActivity, mPermissionGroup, !granted);
        if (granted) {
            if (mCallback != null) {
                mCallback.permissionGranted(permissions);
            }
            return true;
        }
        List<String> doNotAskAgain = new ArrayList<>();
        for (String permission : denied) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                doNotAskAgain.add(permission);
            }
        }
        if (!doNotAskAgain.isEmpty()) {
            showAppSettingsDialog();
        }
        if (mCallback != null) {
            mCallback.permissionNotGranted(doNotAskAgain.toArray(new String[0]), doNotAskAgain.size() < denied.size());
        }
        return true;
    }

    /** Every permission of the group granted (an empty group needs none). */
    private boolean isGranted() {
        for (String permission : mPermissionGroup) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean systemAsksAgain(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    private void showAppSettingsDialog() {
        new AlertDialog.Builder(mActivity)
                .setMessage(mDeniedMessage != null ? mDeniedMessage : mActivity.getString(R.string.permission_denied_open_settings))
                .setPositiveButton(R.string.permission_settings, (dialog, which) -> PermissionGroupHelper.openAppSettings(mActivity))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
