/*
 * Shows a dialog with progress either as a percentage or as an amount scaled to B, KB or MB. The
 * maximum and the display mode come from arguments built by getExtras. getContentView builds the
 * views and draws the starting state, and the caller then pushes values through updateProgress.
 * The positive button is disabled on start, and cancellation reaches the listener only while that
 * button stays disabled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseAndroidDialogFragment;

public class ProgressDialogFragment extends BaseAndroidDialogFragment {

    public static final String BUNDLE_EXTRAS_MAXIMUM_PROGRESS = "bundle.extras.maximum.progress";
    public static final String BUNDLE_EXTRAS_SHOW_PROGRESS_IN_PERCENT = "bundle.extras.show.progress.in.percent";

    private int mMaxProgress;
    private boolean mShowProgressInPercent;

    private String mSubTitle;

    private ProgressBar mProgressBar;
    private TextView mTextProgress;
    private TextView mTextProgressMax;
    private TextView mTextProgressUnit;

    /**
     * Holds 1, 1024 or 1048576, set by calculateDividerAndSetMaxValue; both the current and the
     * maximum text are divided by it.
     */
    private float mDivider;

    public static Bundle getExtras(int maximumProgress, boolean showProgressInPercent) {
        Bundle extras = new Bundle();
        extras.putInt(BUNDLE_EXTRAS_MAXIMUM_PROGRESS, maximumProgress);
        extras.putBoolean(BUNDLE_EXTRAS_SHOW_PROGRESS_IN_PERCENT, showProgressInPercent);
        return extras;
    }

    public ProgressDialogFragment(String title, int positiveButtonResourceId, int negativeButtonResourceId, OnPositiveButtonClickedListener positiveListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        super(title, positiveButtonResourceId, negativeButtonResourceId, positiveListener, onCancelListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            mMaxProgress = extras.getInt(BUNDLE_EXTRAS_MAXIMUM_PROGRESS);
            mShowProgressInPercent = extras.getBoolean(BUNDLE_EXTRAS_SHOW_PROGRESS_IN_PERCENT);
        }
    }

    @Override
    protected View getContentView(Context context, Bundle savedInstanceState) {
        View view = super.inflateThemedView(R.layout.dialog_progress);

        TextView subtitle = (TextView) view.findViewById(R.id.dialog_progress_subtitle);
        mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
        mTextProgress = (TextView) view.findViewById(R.id.dialog_progress_text_progress);
        mTextProgressMax = (TextView) view.findViewById(R.id.dialog_progress_text_max);
        mTextProgressUnit = (TextView) view.findViewById(R.id.dialog_progress_text_unit);

        // Draws progress 0 and applies the title before the unit text is chosen below.
        updateProgress(0, mMaxProgress, mTitle);

        if (mSubTitle != null) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(mSubTitle);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        // In byte mode, the unit and maximum text are set now only if the maximum is already
        // known; otherwise the first updateProgress call sets them.
        if (mShowProgressInPercent) {
            mTextProgressUnit.setText("%");
        } else {
            if (mMaxProgress > 0) {
                calculateDividerAndSetMaxValue();
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Disables the positive button; cancelDialog reads this state to decide whether a cancel
        // is reported.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);
        }
    }

    @Override
    protected Bundle returnValues() {
        return null;
    }

    @Override
    public void cancelDialog(DialogInterface dialogInterface) {
        if (mOnCancelListener != null) {
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                // Cancellation is forwarded only while the positive button is disabled.
                if (!positiveButton.isEnabled()) {
                    mOnCancelListener.onCancel(dialogInterface);
                }
            } else {
                // Without a dialog the button cannot be checked, so the cancel is always
                // forwarded.
                mOnCancelListener.onCancel(dialogInterface);
            }
        }
    }

    public void updateProgress(int progress, int maxProgress, String title) {
        if (title != null) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setTitle(title);
            }
        }
        updateProgress(progress, maxProgress);
    }

    public void updateProgress(int progress, int maxProgress) {
        if (mShowProgressInPercent) {
            // The result is truncated, not rounded: 50 of 200 gives 25, and 199 of 200 gives 99.
            int progressInPercent = (int) (((float) progress) / ((float) maxProgress) * 100);
            mProgressBar.setMax(100);
            mProgressBar.setProgress(progressInPercent);

            mTextProgress.setText(String.valueOf(progressInPercent));
        } else {
            // The maximum may be unknown at first; take it from the first update
            if (mMaxProgress == 0) {
                mMaxProgress = maxProgress;
                calculateDividerAndSetMaxValue();
            }

            // The bar uses the raw, unscaled maximum; only the text is scaled.
            mProgressBar.setMax(maxProgress);
            mProgressBar.setProgress(progress);

            mTextProgress.setText(getProgressInReadableForm(progress));
        }
    }

    /**
     * Picks the largest unit the maximum reaches. For example, 3,500,000 gives MB with a shown
     * maximum of 3 (3.34 rounded), and 5,000 gives KB with 5 (4.88 rounded).
     */
    private void calculateDividerAndSetMaxValue() {
        mDivider = 1.0f;
        String suffix = "B";

        if (mMaxProgress >= 1048576) {
            mDivider = 1048576.0f;
            suffix = "MB";
        } else if (mMaxProgress >= 1024) {
            mDivider = 1024.0f;
            suffix = "KB";
        }

        if (mTextProgressMax != null) {
            mTextProgressMax.setText(getProgressInReadableForm(mMaxProgress));
        }
        if (mTextProgressUnit != null) {
            mTextProgressUnit.setText(suffix);
        }
    }

    private String getProgressInReadableForm(int progress) {
        // Math.round on a float rounds to the nearest whole number, with halves rounded up.
        return String.valueOf(Math.round(progress / mDivider));
    }


}
