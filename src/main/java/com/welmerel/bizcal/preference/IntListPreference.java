/*
 * Keeps an int setting whose summary shows the title of the entry matching its value. The
 * constructor reads the entry titles and an int array of values from XML. Clicks inside a
 * SettingsActivity open a ListPickerDialogFragment at the current position, and the picked
 * position comes back through onActivityResult, is mapped to a value and stored through setValue.
 * Entries and values are matched by index, so both arrays need the same order.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.app.AppCompatActivity;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;

/**
 * Int-valued list preference: the entries and their int values come from the XML attributes
 * entries and entryValues; the value is picked in ListPickerDialogFragment.
 */
public class IntListPreference extends BasePreference implements BasePreferenceFragment.OnActivityResultListener {

    private String[] mEntries;
    private int[] mEntryValues;

    private int mValue;

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // recycle in the finally block returns the TypedArray even if reading an attribute throws.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntListPreference);
        try {
            CharSequence[] entries = a.getTextArray(R.styleable.IntListPreference_entries);
            if (entries != null) {
                mEntries = new String[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    mEntries[i] = entries[i].toString();
                }
            }
            // entryValues must be an int-array resource; without it the id is 0, mEntryValues
            // stays null and no value has a position.
            int values = a.getResourceId(R.styleable.IntListPreference_entryValues, 0);
            if (values != 0) {
                mEntryValues = context.getResources().getIntArray(values);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Replaces the entry titles; the values stay.
     */
    public void setEntries(String[] entries) {
        mEntries = entries;
        setSummary(getEntry());
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Stores the value unless the change listener rejects it; the summary shows its entry.
     */
    public void setValue(int value) {
        // callChangeListener runs first, so a rejected value leaves the field, the persisted int
        // and the summary unchanged.
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(value);
            setSummary(getEntry());
            notifyChanged();
        }
    }

    /**
     * Returns the first index holding the value, so with duplicate values the first entry wins; -1
     * when the values are absent or none match.
     */
    private int findValuePosition(int value) {
        if (mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (mEntryValues[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    private String getEntry() {
        int position = findValuePosition(mValue);
        // Empty summary when the value has no position or there are fewer titles than values, e.g.
        // position 3 with only 2 entries.
        return position != -1 && mEntries != null && position < mEntries.length ? mEntries[position] : "";
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();
        // In any other context the click does nothing.
        if (getContext() instanceof SettingsActivity) {
            ((SettingsActivity) getContext()).callStartActivityForResult(this, ListPickerDialogFragment.class,
                    ListPickerDialogFragment.createBundle(getTitle().toString(), mEntries, findValuePosition(mValue), false));
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == AppCompatActivity.RESULT_OK) {
            // -1 means nothing was picked; any other position indexes mEntryValues, so it must lie
            // within the values array.
            int position = data.getIntExtra("selected_position", -1);
            if (position != -1) {
                setValue(mEntryValues[position]);
            }
        }
        // Returns true for every result, a cancelled picker included.
        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as an int, 0 when absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // restoreValue picks the persisted int (0 if none) over the XML default; both go through
        // setValue, so the change listener can reject the initial value too.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
