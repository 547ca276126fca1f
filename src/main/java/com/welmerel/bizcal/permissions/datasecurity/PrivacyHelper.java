/*
 * Records whether a privacy declaration dialog has been shown, maps each declaration type to its
 * text resource, and opens the dialog. The shown state is one persisted flag per type in
 * SettingsHelper.Setup. hasPrivacyDeclarationBeenShown reads the flag, and
 * setPrivacyDeclarationHasBeenShown only ever sets it to true.
 */
package com.welmerel.bizcal.permissions.datasecurity;

import android.content.Context;

import androidx.annotation.StringRes;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;

public abstract class PrivacyHelper {

    public enum DeclarationType {
        LINKED_CONTACT
    }

    /**
     * A null type gives false without reading settings.
     */
    public static boolean hasPrivacyDeclarationBeenShown(Context context, DeclarationType type) {
        boolean wasShown = false;

        if (type == DeclarationType.LINKED_CONTACT) {
            wasShown = SettingsHelper.Setup.getPrivacyPolicyDeclarationDialogLinkedContactShown(context);
        }

        return wasShown;

    }

    public static void setPrivacyDeclarationHasBeenShown(Context context, DeclarationType type) {
        if (type == DeclarationType.LINKED_CONTACT) {
            SettingsHelper.Setup.setPrivacyPolicyDeclarationDialogLinkedContactShown(context, true);
        }
    }

    /**
     * A null type gives 0, which is not a resource id.
     */
    public static @StringRes int getDeclarationString(DeclarationType type) {
        int declarationString = 0;

        if (type == DeclarationType.LINKED_CONTACT) {
            declarationString = R.string.privacy_declaration_linked_contact;
        }

        return declarationString;
    }

    public static void showDeclarationDialog(BaseActivity parentActivity, DeclarationType type, DialogContentFragment.OnPositiveButtonClickedListener listener) {
        // The type and listener are forwarded, and null is passed as the second argument.
        PrivacyDeclarationDialogFragment.showDialog(parentActivity, null, listener, type);
    }
}
