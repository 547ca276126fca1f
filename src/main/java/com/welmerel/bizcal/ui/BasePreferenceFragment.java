package com.welmerel.bizcal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.welmerel.bizcal.ui.dialogs.DialogActivity;

/**
 * Base of the settings screens: a preference screen the subclass fills in onCreate. A preference
 * that opens a picker through {@link #startDialogForResult} gets the picker's result in its
 * {@link OnActivityResultListener}.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    /** The request code of the pickers opened for a preference. */
    private static final int REQUEST_PREFERENCE_DIALOG = 4711;

    protected Activity mActivity;

    private OnActivityResultListener mResultListener;

    /**
     * A preference that takes the result of the picker it opened.
     */
    public interface OnActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // the subclasses add their preferences in onCreate
    }

    /**
     * Opens the dialog in a DialogActivity; its result goes to the listener.
     */
    public void startDialogForResult(OnActivityResultListener listener, Class<? extends Fragment> dialog, Bundle args) {
        mResultListener = listener;
        DialogActivity.open(this, REQUEST_PREFERENCE_DIALOG, dialog, args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PREFERENCE_DIALOG && mResultListener != null) {
            OnActivityResultListener listener = mResultListener;
            mResultListener = null;
            listener.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
