/*
 * Shows a title and a message inside the DialogContentFragment frame. showDialog hands over the
 * button texts and listeners and packs title, message and bundle into the extras. The constructor
 * takes those back by index 0, 1 and 2, so that order must hold on both sides. returnValues gives
 * the stored bundle to the positive-button path unchanged.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;

/**
 * A title and a message; the positive button hands back the bundle given to showDialog.
 */
public class MessageDialogFragment extends DialogContentFragment {

    private final String mTitle;
    private final String mMessage;
    private final Bundle mBundle;

    /**
     * Shows the message; on the positive button onPositive gets the bundle (or null).
     */
    public static void showDialog(BaseActivity activity, Fragment callerFragment, String tag, int negativeButtonTextRes, int positiveButtonTextRes,
                                  OnPositiveButtonClickedListener onPositive, OnNegativeButtonClickedListener onNegative,
                                  String title, String message, Bundle bundle) {
        // The two null slots after onNegative fill the cancelled and finished listener parameters
        // of the constructor.
        DialogContentFragment.showDialog(MessageDialogFragment.class, activity, callerFragment, tag, negativeButtonTextRes, positiveButtonTextRes,
                onPositive, onNegative, null, null, title, message, bundle);
    }

    public MessageDialogFragment(int negativeButtonTextRes, int positiveButtonTextRes, Fragment callerFragment,
                                 OnPositiveButtonClickedListener onPositive, OnNegativeButtonClickedListener onNegative,
                                 OnCancelledListener onCancelled, OnDialogFinishedListener onFinished, Object[] extras) {
        super(negativeButtonTextRes, positiveButtonTextRes, callerFragment, onPositive, onNegative, onCancelled, onFinished);
        // extras needs at least three entries, and an entry of the wrong type fails its cast here.
        mTitle = (String) extras[0];
        mMessage = (String) extras[1];
        mBundle = (Bundle) extras[2];
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        // mActivity comes from the base class and is used for the themed inflation.
        View root = inflateThemedView(mActivity, R.layout.dialog_message);
        ((TextView) root.findViewById(R.id.dialog_message_text)).setText(mMessage);
        return root;
    }

    @Override
    protected String getTitle() {
        return mTitle;
    }

    @Override
    protected Bundle returnValues() {
        // This is null when showDialog was given a null bundle.
        return mBundle;
    }
}
