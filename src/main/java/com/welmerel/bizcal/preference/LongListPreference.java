/*
 * A list preference whose value is a long, persisted with persistLong, and whose summary is the
 * label at the value's index. mValuePosition holds the index of mValue in mEntryValues, or -1 when
 * unknown, and is looked up again lazily. A click hands the labels and current index to
 * ListPickerDialogFragment through the hosting activity. The picked index returns in
 * onActivityResult and is turned back into a long by setValue.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

public class LongListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    private String[] mEntries;
    private long[] mEntryValues;

    private long mValue;
    /**
     * -1 stands for no matching value or a lookup not done yet.
     */
    private int mValuePosition = -1;
    private int[] mColors;

    public LongListPreference(Context context) {
        super(context);
        initAttrs(null, 0);
    }

    public LongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    public LongListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs, defStyle);
    }


    /**
     * Only labels come from XML; the long values must be supplied through setEntryValues before
     * any value resolves to a label.
     */
    private void initAttrs(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.IntListPreference, defStyle, defStyle);

        try {
            CharSequence charSequences[] = a.getTextArray(R.styleable.IntListPreference_entries);
            if (charSequences != null) {
                mEntries = new String[charSequences.length];
                for (int i = 0; i < charSequences.length; i++) {
                    mEntries[i] = charSequences[i].toString();
                }
            }

        } finally {
            a.recycle();
        }
    }

    public void setEntries(String[] entries) {
        mEntries = entries;
        setSummary(getEntry());
    }

    public void setEntryValues(long[] entryValues) {
        mEntryValues = entryValues;
        setSummary(getEntry());
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    public void setValue(long value) {
        // A rejected change leaves the stored value, persisted value and summary untouched.
        if (callChangeListener(value)) {
            mValue = value;
            persistLong(mValue);
            mValuePosition = findValuePosition(mValue);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    /**
     * Primitive comparison; with values {5, 10, 10} a value of 10 resolves to index 1, the first
     * match.
     */
    private int findValuePosition(long value) {
        if(mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // value position was not set yet
        if(mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        Bundle args;
        if(mColors == null) {
            args = ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, mValuePosition, false);

        } else {
            args = ListPickerDialogFragment.createBundle(
                    getTitle().toString(), mEntries, null, mColors, mValuePosition);
        }

        // Any other host Context gets no picker at all.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);

        } else if (getContext() instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity)getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class, args);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case AppCompatActivity.RESULT_OK:
                // -1 from a missing extra and an unknown current value leaves the value unchanged.
                // The index is used on mEntryValues, which must line up with mEntries.
                int position = data.getIntExtra("selected_position", mValuePosition);

                if (position != -1) {
                    setValue(mEntryValues[position]);
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, and 0 when the attribute is absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A new default arrives as the Integer from onGetDefaultValue and is widened to long; a
        // restored value defaults to 0 when none is stored.
        setValue(restoreValue ? getPersistedLong(0) : (Integer) defaultValue);
    }

    public String getEntry() {
        // value position was not set yet
        if(mValuePosition == -1) {
            mValuePosition = findValuePosition(mValue);
        }

        // "" when the value matches nothing or when there are no labels.
        return mValuePosition != -1 && mEntries != null ? mEntries[mValuePosition] : "";
    }
}
