/*
 * Builds a dialog whose content is a single text view with the declaration text of a
 * PrivacyHelper.DeclarationType, and marks that declaration as shown when the view is built. The
 * type arrives as the first extra of the constructor. It is kept in the instance state as its enum
 * name under "key.extra.type" and read back in onCreate, because recreation goes through the empty
 * constructor and loses constructor arguments.
 */
package com.welmerel.bizcal.permissions.datasecurity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;

/**
 * Tells the user what the app does with the data a feature reads (the declaration of a
 * {@link PrivacyHelper.DeclarationType}); once shown, the declaration counts as shown.
 */
public class PrivacyDeclarationDialogFragment extends DialogContentFragment {

    /**
     * Tag handed to showDialog, under which the dialog is shown.
     */
    public static final String TAG = "TAG:privacy.declaration.dialog.fragment";

    /**
     * Stays null when the first extra is not a DeclarationType and no name was saved.
     */
    private PrivacyHelper.DeclarationType mType;

    public PrivacyDeclarationDialogFragment() {
        // Empty constructor required for dialog fragment to get recreated from savedState
    }

    /**
     * The first extra is the declaration type.
     */
    public PrivacyDeclarationDialogFragment(int requestCode, int dialogId, Fragment caller,
                                            OnPositiveButtonClickedListener positiveButtonListener,
                                            OnNegativeButtonClickedListener negativeButtonListener,
                                            OnCancelledListener cancelledListener,
                                            OnDialogFinishedListener dialogFinishedListener,
                                            Object... additionalExtras) {
        super(requestCode, dialogId, caller, positiveButtonListener, negativeButtonListener, cancelledListener, dialogFinishedListener);
        // Any other first extra, or none, leaves mType null.
        if (additionalExtras != null && additionalExtras.length > 0 && additionalExtras[0] instanceof PrivacyHelper.DeclarationType) {
            mType = (PrivacyHelper.DeclarationType) additionalExtras[0];
        }
    }

    /**
     * Shows the declaration of the type; the listener hears the user's OK.
     */
    public static void showDialog(BaseActivity activity, Fragment target, OnPositiveButtonClickedListener listener, PrivacyHelper.DeclarationType type) {
        // The type is passed as the only additional extra, so the constructor finds it as the
        // first one.
        showDialog(PrivacyDeclarationDialogFragment.class, activity, target, TAG, 0, android.R.string.ok, listener, null, null, null, type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a saved name replaces the type; valueOf throws IllegalArgumentException for a name
        // that is no constant of the enum.
        if (savedInstanceState != null && savedInstanceState.getString("key.extra.type") != null) {
            mType = PrivacyHelper.DeclarationType.valueOf(savedInstanceState.getString("key.extra.type"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null type is saved as a null string, which onCreate skips.
        outState.putString("key.extra.type", mType != null ? mType.name() : null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        TextView declaration = new TextView(mActivity);
        declaration.setPadding(48, 24, 48, 24);
        int text = PrivacyHelper.getDeclarationString(mType);
        // A zero resource id means no text, so the view stays empty rather than looking up
        // resource 0, which does not exist.
        if (text != 0) {
            declaration.setText(text);
        }
        // Marking happens whenever the content view is built, recreation included, not when the
        // user presses OK.
        PrivacyHelper.setPrivacyDeclarationHasBeenShown(mActivity, mType);
        return declaration;
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.privacy_declaration_title);
    }
}
