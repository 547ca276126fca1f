/*
 * Base for AlertDialog dialogs whose content view and title come from the subclass and whose
 * optional negative and positive buttons report to caller listeners. showDialog builds the
 * subclass by reflection with the button texts, listeners and extras and adds it under a tag. Once
 * the dialog is shown, onCreateDialog replaces the buttons' click handling. Only if
 * onPositiveButtonClicked returns true does a positive click pass returnValues to the finished
 * listener and dismiss. A negative click or a cancel reports null with cancelled true.
 */
package com.welmerel.bizcal.ui.dialogs.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;

/**
 * Base of the dialogs shown over any BaseActivity with a content view, a title and up to two
 * buttons. The caller's listeners are kept in the (retained) instance; the extras given to
 * showDialog go to the subclass's constructor.
 */
public abstract class DialogContentFragment extends DialogFragment {

    protected BaseActivity mActivity;
    protected Fragment mCallerFragment;
    private int mNegativeButtonText;
    private int mPositiveButtonText;
    protected OnPositiveButtonClickedListener mOnPositiveButtonClickedListener;
    protected OnNegativeButtonClickedListener mOnNegativeButtonClickedListener;
    protected OnCancelledListener mOnCancelledListener;
    protected OnDialogFinishedListener mOnDialogFinishedListener;

    /**
     * Shows the dialog of this class under the tag, unless one is already shown there. The class
     * needs a public constructor (int, int, Fragment, the four listeners, Object[] extras).
     */
    public static DialogContentFragment showDialog(Class<? extends DialogContentFragment> fragmentClass, BaseActivity activity, Fragment callerFragment, String tag,
                                                   int negativeButtonTextRes, int positiveButtonTextRes,
                                                   OnPositiveButtonClickedListener onPositive, OnNegativeButtonClickedListener onNegative,
                                                   OnCancelledListener onCancelled, OnDialogFinishedListener onFinished, Object... extras) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogContentFragment dialog = (DialogContentFragment) fm.findFragmentByTag(tag);
        // A dialog that is already added under the tag is returned unchanged, so a second call
        // does not stack a duplicate.
        if (dialog == null || !dialog.isAdded()) {
            try {
                // The constructor is looked up with exactly these eight parameter types; a
                // subclass without it throws NoSuchMethodException, which is only logged, so no
                // dialog appears.
                dialog = fragmentClass.getConstructor(int.class, int.class, Fragment.class, OnPositiveButtonClickedListener.class,
                                OnNegativeButtonClickedListener.class, OnCancelledListener.class, OnDialogFinishedListener.class, Object[].class)
                        .newInstance(negativeButtonTextRes, positiveButtonTextRes, callerFragment, onPositive, onNegative, onCancelled, onFinished, extras);
                // commitAllowingStateLoss lets the add go through after the activity has saved its
                // state, at the cost of losing the add if that state is restored.
                fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
            } catch (Exception e) {
                LogUtil.logE(tag, e.getMessage());
            }
        }
        return dialog;
    }

    /**
     * Inflates the layout in the app's theme (theme 1 through a Theme_BizCal wrapper).
     */
    public static View inflateThemedView(BaseActivity activity, @LayoutRes int layoutRes) {
        Context context = Settings.Themecolor.getTheme(activity) == 1 ? new ContextThemeWrapper(activity, R.style.Theme_BizCal) : activity;
        // Inflating with a null parent means the root's layout attributes are not applied; the
        // view gets its parameters when the AlertDialog adds it.
        return View.inflate(context, layoutRes, null);
    }

    /** For the fragment manager's recreation; the retained instance is used instead. */
    public DialogContentFragment() {
    }

    public DialogContentFragment(int negativeButtonTextRes, int positiveButtonTextRes, Fragment callerFragment,
                                 OnPositiveButtonClickedListener onPositive, OnNegativeButtonClickedListener onNegative,
                                 OnCancelledListener onCancelled, OnDialogFinishedListener onFinished) {
        mNegativeButtonText = negativeButtonTextRes;
        mPositiveButtonText = positiveButtonTextRes;
        mCallerFragment = callerFragment;
        mOnPositiveButtonClickedListener = onPositive;
        mOnNegativeButtonClickedListener = onNegative;
        mOnCancelledListener = onCancelled;
        mOnDialogFinishedListener = onFinished;
        // Retaining keeps this instance, with its listeners and caller fragment, across
        // configuration changes. The listeners cannot go into a bundle, so a recreation through
        // the empty constructor would lose them.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is read again because a retained fragment is not created anew after a configuration
        // change, so the value from onCreate could still be the old activity.
        mActivity = (BaseActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity))
                ? R.style.Theme_BizCal_Android_Dialog_Dark : R.style.Theme_BizCal_Android_Dialog_Light)
                .setView(getContentView(savedInstanceState))
                .setTitle(getTitle());
        // A text resource of 0 means no button, so passing 0 for both gives a dialog with no
        // buttons.
        if (mNegativeButtonText != 0) {
            builder.setNegativeButton(mNegativeButtonText, null);
        }
        if (mPositiveButtonText != 0) {
            builder.setPositiveButton(mPositiveButtonText, null);
        }
        AlertDialog dialog = builder.create();
        // the buttons' own listeners, so a positive click that fails its check keeps the dialog open
        dialog.setOnShowListener(d -> {
            if (mPositiveButtonText != 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                    if (onPositiveButtonClicked()) {
                        // finishDialogAndPopFragment calls returnValues again after the positive
                        // listener already did, so returnValues must give the same result on
                        // repeated calls.
                        finishDialogAndPopFragment(false);
                    }
                });
            }
            if (mNegativeButtonText != 0) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
                    onNegativeButtonClicked();
                    // The negative button always closes the dialog and reports cancelled, with no
                    // return values.
                    finishDialogAndPopFragment(true);
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This runs on a back press or a touch outside the dialog, not through the buttons, whose
        // handlers call finishDialogAndPopFragment instead.
        super.onCancel(dialog);
        if (mOnCancelledListener != null) {
            mOnCancelledListener.onCancelled();
        }
        if (mOnDialogFinishedListener != null) {
            mOnDialogFinishedListener.onDialogFinished(null, true);
        }
    }

    protected abstract View getContentView(Bundle savedInstanceState);

    protected abstract String getTitle();

    /** The values handed to the listeners; none by default. */
    protected Bundle returnValues() {
        return null;
    }

    /**
     * Hands the return values to the positive listener; false keeps the dialog open.
     */
    protected boolean onPositiveButtonClicked() {
        // A subclass can validate and save first and return false before calling super; that skips
        // both listeners and keeps the dialog open.
        if (mOnPositiveButtonClickedListener != null) {
            mOnPositiveButtonClickedListener.onPositiveButtonClicked(returnValues());
        }
        return true;
    }

    protected void onNegativeButtonClicked() {
        if (mOnNegativeButtonClickedListener != null) {
            mOnNegativeButtonClickedListener.onNegativeButtonClicked();
        }
    }

    /**
     * Tells the finished listener (with the return values unless cancelled) and closes the dialog.
     */
    protected void finishDialogAndPopFragment(boolean cancelled) {
        if (mOnDialogFinishedListener != null) {
            mOnDialogFinishedListener.onDialogFinished(cancelled ? null : returnValues(), cancelled);
        }
        // dismissAllowingStateLoss avoids an exception when the click comes after the activity has
        // saved its state.
        dismissAllowingStateLoss();
    }

    public interface OnPositiveButtonClickedListener {
        void onPositiveButtonClicked(Bundle returnValues);
    }

    public interface OnNegativeButtonClickedListener {
        void onNegativeButtonClicked();
    }

    public interface OnCancelledListener {
        void onCancelled();
    }

    public interface OnDialogFinishedListener {
        void onDialogFinished(Bundle returnValues, boolean cancelled);
    }
}
