package com.welmerel.bizcal.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start for the device launcher: the app's first start asks for the calendar group
 * and the user allows it; the contacts group is asked, denied, asked and denied for good, then
 * asked once more: the app settings are offered and opened. Prints each request, each callback
 * and the app-settings intent; allowed there, the group is granted at once.
 */
public class PermissionsRun implements Runnable {

    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** Prints what the callback hears. */
    static final PermissionGroupHandlerCallback PRINT = new PermissionGroupHandlerCallback() {
        @Override
        public void permissionGranted(String[] permissions) {
            System.out.println("callback: permissionGranted " + Arrays.toString(permissions));
        }

        @Override
        public void permissionNotGranted(String[] permissionsWithDoNotAskAgain, boolean requireRationale) {
            System.out.println("callback: permissionNotGranted doNotAskAgain=" + Arrays.toString(permissionsWithDoNotAskAgain)
                    + " requireRationale=" + requireRationale);
        }
    };

    @Override
    public void run() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        answer(main, true, false);
        System.out.println("calendar granted: " + PermissionGroupHelper.hasCalendarPermission(main));

        ContactsPermissionGroupHandler contacts = new ContactsPermissionGroupHandler(main, null, PRINT);
        contacts.requestPermission();
        answer(main, false, true);
        contacts.requestPermission();
        answer(main, false, false);
        settingsDialog(main, false);
        contacts.requestPermission();
        System.out.println("system asked again: " + PackageManager.ACTION_REQUEST_PERMISSIONS.equals(
                shadowOf(main).getNextStartedActivityForResult().intent.getAction()));
        settingsDialog(main, true);
        shadowOf(main.getApplication()).grantPermissions(PermissionGroup.CONTACTS);
        System.out.println("allowed in the app settings; asked again:");
        contacts.requestPermission();
    }

    /**
     * Plays the system's permission dialog for the last request: the user allows or denies; on a
     * denial the system asks again later only when rationale is true.
     */
    public static void answer(BaseActivity activity, boolean grant, boolean rationale) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        System.out.println("system asks: " + Arrays.toString(names) + (grant ? " -> allow" : " -> deny"));
        int[] results = new int[names.length];
        for (String permission : names) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, rationale);
        }
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(names);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the dialog that offers the app settings; openSettings presses its Settings button. */
    static void settingsDialog(BaseActivity activity, boolean openSettings) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(openSettings ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (openSettings) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
    }
}
