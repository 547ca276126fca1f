/*
 * Holds a bounded integer setting and shows it as the summary through a plural resource, a format
 * string or plain digits. Clicking opens a number picker dialog, and the picked number comes back
 * through setValueFromDialog. Every change goes through setValue, including the initial load.
 * setValue checks the range, lets the change listener veto, persists the value and then rebuilds
 * the summary.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.dialogs.NumberPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.ReminderGeneralPreferences;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.ui.settings.WeekPreferences;

import java.util.List;
import java.util.Locale;

public class NumberPreference extends BasePreference {

    /**
     * Last accepted value, also passed to the dialog as the preselected number; it stays 0 if
     * every value offered so far was rejected.
     */
    private int mValue = 0;
    /**
     * Resource ids are -1 when the attribute is absent; if both are set, the plural resource takes
     * precedence over this format string.
     */
    private int mSummaryBase;
    private int mSummaryBasePlural;

    /**
     * Inclusive bounds that default to 0 and Integer.MAX_VALUE, also passed to the picker dialog.
     */
    private int mMinNumber;
    private int mMaxNumber;

    public NumberPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public NumberPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        // defStyle is passed both as the default style attribute and as the default style
        // resource.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NumberPreference, defStyle, defStyle);

        mSummaryBasePlural = a.getResourceId(R.styleable.NumberPreference_summaryBasePlural, -1);
        mSummaryBase = a.getResourceId(R.styleable.NumberPreference_summaryBase, -1);
        mMinNumber = a.getInt(R.styleable.NumberPreference_numMin, 0);
        mMaxNumber = a.getInt(R.styleable.NumberPreference_numMax, Integer.MAX_VALUE);

        a.recycle();
    }

    public void setValue(int value) {
        // An out-of-range value is dropped silently, with nothing persisted or redrawn; with
        // numMin 1 and numMax 10, setValue(0) leaves everything as it was.
        if (value < mMinNumber || value > mMaxNumber) {
            return;
        }

        if (!callChangeListener(value)) {
            return;
        }

        mValue = value;
        persistInt(value);
        notifyChanged();

        // With a plural resource and value 3, the quantity form for 3 is picked and 3 is also the
        // format argument, so the text agrees with the number.
        if(mSummaryBasePlural != -1) {
            setSummary(getContext().getResources().getQuantityString(mSummaryBasePlural, value, value));
        }
        else if (mSummaryBase != -1) {
            setSummary(getContext().getResources().getString(mSummaryBase, value));
        }
        else {
            setSummary(String.format(Locale.getDefault(), "%d", value));
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // determine host fragment for the dialog
        Fragment findFragment = null;
        // Scans the activity's fragments for a host of the two settings screens; if several match,
        // the last one wins, and it stays null if none match.
        if (getContext() instanceof SettingsActivity) {
            List<Fragment> fragments = ((SettingsActivity) getContext()).getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment.getClass() == ReminderGeneralPreferences.class || fragment.getClass() == WeekPreferences.class) {
                    findFragment = fragment;
                }
            }
        }

        // The current value seeds the picker, and the result is routed to setValueFromDialog
        // through a method reference.
        NumberPickerDialogFragment.showDialog((SettingsActivity) getContext(), findFragment, "TAG:dialog.fragment.number.preference", this::setValueFromDialog, getTitle().toString(), mMinNumber, mMaxNumber, mValue, false, false, false, false);
    }

    public void setValueFromDialog(Bundle data, boolean isCancelled) {
        // A cancelled dialog or a missing bundle keeps the current value.
        if (!isCancelled && data != null) {
            setValue(data.getInt("extra.content.selected.number"));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A missing persisted value reads as 0, which setValue then rejects if numMin is above 0.
        setValue(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
