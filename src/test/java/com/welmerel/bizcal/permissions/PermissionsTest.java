/*
 * Robolectric tests of the permission handlers that hang off MainActivity. Each test calls a group
 * handler's requestPermission, answers the system request through PermissionsRun.answer, then
 * checks what the shared callback wrote to mHeard and what the settings hold. JUnit makes a new
 * instance for each test, so every test gets its own set-up MainActivity and an empty list. The
 * last test drives the privacy declaration dialog through PrivacyHelper and finds it by its
 * fragment tag.
 */
package com.welmerel.bizcal.permissions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.datasecurity.PrivacyDeclarationDialogFragment;
import com.welmerel.bizcal.permissions.datasecurity.PrivacyHelper;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * Built and set up during field initialisation, so the start-up request for the calendar group
     * is already pending when a test begins.
     */
    private final MainActivity mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Each callback is stored as one string, so a test can check the whole sequence and its order
     * with a single assertEquals.
     */
    private final List<String> mHeard = new ArrayList<>();
    private final PermissionGroupHandlerCallback mCallback = new PermissionGroupHandlerCallback() {
        @Override
        public void permissionGranted(String[] permissions) {
            // Gives, for example, "granted []" for a group that needs no permission.
            mHeard.add("granted " + Arrays.toString(permissions));
        }

        @Override
        public void permissionNotGranted(String[] permissionsWithDoNotAskAgain, boolean requireRationale) {
            // Gives, for example, "not granted [android.permission.ACCESS_FINE_LOCATION] false":
            // the listed permissions, then the flag.
            mHeard.add("not granted " + Arrays.toString(permissionsWithDoNotAskAgain) + " " + requireRationale);
        }
    };

    /** The start asks for the calendar group; allowed, it is granted; the contacts group is asked and denied. */
    @Test
    public void startAsksTheCalendarGroupThenContactsAreDenied() {
        // Answers the start-up calendar request first; only after this may a test ask for another
        // group.
        PermissionsRun.answer(mMain, true, false);
        assertTrue(PermissionGroupHelper.hasMandatoryPermissions(mMain));

        new ContactsPermissionGroupHandler(mMain, null, mCallback).requestPermission();
        PermissionsRun.answer(mMain, false, true);
        // A plain denial reports no permission in the list and the flag true.
        assertEquals(Arrays.asList("not granted [] true"), mHeard);
        // The denial is stored per group, so CONTACTS now reads as denied before.
        assertTrue(SettingsHelper.Setup.getPermissionWasDeniedBefore(mMain, PermissionGroup.CONTACTS));
    }

    /** Denied for good: the app settings are offered, and later asks go there instead of to the system. */
    @Test
    public void deniedForGoodOffersTheAppSettings() {
        PermissionsRun.answer(mMain, true, false);
        PermissionGroupHandler location = new LocationPermissionGroupHandler(mMain, null, mCallback);
        location.requestPermission();
        // Denies the first location request; the next request on the same handler follows a
        // different path.
        PermissionsRun.answer(mMain, false, false);
        location.requestPermission();
        // The second request starts something other than the system permission request.
        assertFalse(PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shadowOf(mMain).getNextStartedActivityForResult().intent.getAction()));
        // Both requests report fine location in the list with the flag false, one entry for each
        // request.
        assertEquals(Arrays.asList("not granted [" + Manifest.permission.ACCESS_FINE_LOCATION + "] false",
                "not granted [" + Manifest.permission.ACCESS_FINE_LOCATION + "] false"), mHeard);

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work queued by the click has run before the started activity
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the package name, which is the form
        // ACTION_APPLICATION_DETAILS_SETTINGS reads.
        assertEquals("package:com.welmerel.bizcal.pro", settings.getDataString());
    }

    /** A granted group (an empty one too: app files need none on this API level) is heard at once; an interrupted request is neither. */
    @Test
    public void grantedAtOnceAndInterruptedRequests() {
        PermissionsRun.answer(mMain, true, false);
        // Reports at once with an empty list, with no system request answered in between.
        new StoragePermissionGroupHandler(mMain, null, mCallback).requestPermission();
        assertEquals(Arrays.asList("granted []"), mHeard);

        new ContactsPermissionGroupHandler(mMain, null, mCallback).requestPermission();
        // Empty permission and result arrays stand for an interrupted request.
        mMain.onRequestPermissionsResult(PermissionGroupHandler.REQUEST_CODE_PERMISSION_GROUP, new String[0], new int[0]);
        // Only the storage entry is there: the interrupted contacts request called neither
        // callback method.
        assertEquals(1, mHeard.size());
        // An interrupted request must not be stored as a denial.
        assertFalse(SettingsHelper.Setup.getPermissionWasDeniedBefore(mMain, PermissionGroup.CONTACTS));
    }

    /** The privacy declaration: shown, it counts as shown; its OK reaches the listener. */
    @Test
    public void privacyDeclarationIsShownOnceAndItsOkReachesTheListener() {
        PrivacyHelper.DeclarationType type = PrivacyHelper.DeclarationType.LINKED_CONTACT;
        // A fresh test starts with this declaration type not yet shown.
        assertFalse(PrivacyHelper.hasPrivacyDeclarationBeenShown(mMain, type));
        PrivacyHelper.showDeclarationDialog(mMain, type, values -> mHeard.add("ok"));
        // Lets the dialog fragment's transaction commit so findFragmentByTag can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((androidx.fragment.app.DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag(PrivacyDeclarationDialogFragment.TAG)).getDialog();
        // Counted as shown as soon as it is displayed, before the user answers.
        assertTrue(PrivacyHelper.hasPrivacyDeclarationBeenShown(mMain, type));
        // android.R.id.button1 is the view id of a platform dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(Arrays.asList("ok"), mHeard);
    }
}
