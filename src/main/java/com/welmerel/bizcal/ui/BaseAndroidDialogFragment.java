/*
 * Shows themed AlertDialogs whose content view comes from a subclass, and delivers the result to
 * optional listeners. showDialog reuses the fragment already registered under the subclass's class
 * name, or creates one by reflection and adds it. onCreateDialog then wraps getContentView in a
 * builder with an optional title and buttons. A positive click passes the subclass's returnValues
 * Bundle to the positive listener and dismisses the dialog, while the negative button and other
 * cancellations reach onCancel and then the cancel listener. Listeners live only in fields, not in
 * the arguments, so the instance is retained across configuration changes to keep them.
 */
package com.welmerel.bizcal.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;

public abstract class BaseAndroidDialogFragment extends DialogFragment {
    protected final String mTitle;
    /**
     * Both button texts are string resource ids, and 0 leaves that button out of the dialog.
     */
    private final int mPositiveButtonText;
    protected final @Nullable OnPositiveButtonClickedListener mOnPositiveButtonClickedListener;
    private final int mNegativeButtonText;
    protected final @Nullable OnCancelListener mOnCancelListener;

    protected BaseActivity mActivity;

    public static BaseAndroidDialogFragment showDialog(
            Class<? extends BaseAndroidDialogFragment> fragmentClass,
            BaseActivity activity,
            Bundle args,
            @Nullable String title,
            @StringRes int negativeButtonTextRes,
            @StringRes int positiveButtonTextRes,
            @Nullable OnPositiveButtonClickedListener onPositiveButtonClickedListener,
            @Nullable OnCancelListener onCancelListener) {
        // The class name is used as the tag, so a repeat call while an instance is added returns
        // it unchanged and ignores the new title, buttons, listeners and args.
        String dialogFragmentTag = fragmentClass.getName();
        FragmentManager fm = activity.getSupportFragmentManager();

        BaseAndroidDialogFragment dialog =
                (BaseAndroidDialogFragment) fm.findFragmentByTag(dialogFragmentTag);
        if (dialog == null || !dialog.isAdded()) {
            try {
                // Subclasses need a public constructor with exactly this parameter list, since
                // getConstructor finds only public ones. If the lookup or the constructor throws,
                // the message is logged and the method returns whatever findFragmentByTag gave,
                // which is null when nothing was registered.
                dialog = fragmentClass.getConstructor(String.class, int.class, int.class, OnPositiveButtonClickedListener.class, OnCancelListener.class)
                        .newInstance(title, negativeButtonTextRes, positiveButtonTextRes, onPositiveButtonClickedListener, onCancelListener);
                dialog.setArguments(args);
                FragmentTransaction fmTrans = fm.beginTransaction();
                fmTrans.add(dialog, dialogFragmentTag);
                // Allowing state loss lets the dialog be added even after the activity has saved
                // its state, at the cost of that add being lost if the activity is restored from
                // that state.
                fmTrans.commitAllowingStateLoss();
            } catch (Exception e) {
                LogUtil.logE(dialogFragmentTag, e.getMessage());
            }
        }
        return dialog;
    }

    protected BaseAndroidDialogFragment(String title, @StringRes int negativeButtonTextRes, @StringRes int positiveButtonTextRes, @Nullable OnPositiveButtonClickedListener positiveButtonClickedListener, @Nullable OnCancelListener cancelListener) {
        mTitle = title;
        mNegativeButtonText = negativeButtonTextRes;
        mPositiveButtonText = positiveButtonTextRes;
        mOnPositiveButtonClickedListener = positiveButtonClickedListener;
        mOnCancelListener = cancelListener;
        // Retaining keeps this instance and its listener fields through activity recreation, which
        // rebuilding from the arguments alone could not do.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // A retained fragment does not run onCreate again after recreation, so the current
        // activity is fetched here as well.
        mActivity = (BaseActivity) getActivity();
        View content = getContentView(mActivity, savedInstanceState);

        // Theme value 1 and any value ThemeUtil does not report as dark get the light dialog
        // style; only the other dark values get the dark style.
        int theme = Settings.Themecolor.getTheme(mActivity);
        AlertDialog.Builder builder;
        if (theme == 1) {
            builder = new AlertDialog.Builder(mActivity, R.style.Theme_BizCal_Android_Dialog_Light);
        } else if (ThemeUtil.isDarkTheme(theme)) {
            builder = new AlertDialog.Builder(mActivity, R.style.Theme_BizCal_Android_Dialog_Dark);
        } else {
            builder = new AlertDialog.Builder(mActivity, R.style.Theme_BizCal_Android_Dialog_Light);
        }
        builder
                .setView(content)
                .setCancelable(true)
                .setTitle(mTitle == null ? "" : mTitle);

        if (mNegativeButtonText != 0) {
            // Cancelling rather than dismissing routes the negative click through onCancel, so it
            // fires the same cancel listener as the back key.
            builder.setNegativeButton(mNegativeButtonText, (dialogInterface, i) -> {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.cancel();
                }
            });
        }

        if (mPositiveButtonText != 0) {
            builder.setPositiveButton(mPositiveButtonText, (dialog, which) -> onPositiveButtonClicked());
        }

        AlertDialog dialog = builder.create();
        // The window resizes when the soft keyboard opens, which keeps input fields in the content
        // view visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        cancelDialog(dialog);
    }

    protected abstract View getContentView(Context context, Bundle savedInstanceState);
    protected abstract Bundle returnValues();
    /**
     * For theme value 1 the layout is inflated through a wrapper carrying Theme_BizCal, otherwise
     * with the activity's own theme; the null root means the layout root's params are not applied.
     */
    protected View inflateThemedView(@LayoutRes int layoutRes) {
        if (Settings.Themecolor.getTheme(mActivity) == 1) {
            Context themeWrapper = new ContextThemeWrapper(
                    mActivity,
                    R.style.Theme_BizCal);
            return View.inflate(themeWrapper, layoutRes, null);
        } else {
            return View.inflate(mActivity, layoutRes, null);
        }
    }

    public void cancelDialog(DialogInterface dialog) {
        if(mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    /**
     * returnValues is called only when a listener exists, and dismissing with state loss allowed
     * avoids an exception for a click that arrives after the activity saved its state.
     */
    public void onPositiveButtonClicked() {
        if(mOnPositiveButtonClickedListener != null) {
            mOnPositiveButtonClickedListener.onPositiveButtonClicked(returnValues());
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's teardown from reporting a dismissal to
        // the retained fragment when only its view is destroyed.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Do not dismiss dialog on orientation change.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
    * Listener for clicks on the dialog's positive button.
    */
    public interface OnPositiveButtonClickedListener{
        /**
         * Called with the dialog's return values when the positive button is clicked.
         */
        void onPositiveButtonClicked(Bundle returnValues);
    }
}
