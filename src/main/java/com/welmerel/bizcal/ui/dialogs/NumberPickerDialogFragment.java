package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * Picks a number in a range, optionally with a time of day under it (for "n days before at hh:mm").
 * Opened with {@link #createBundle} in a DialogActivity, its result extras are "selected_number"
 * (and "hours", "minutes"); opened with {@link #showDialog}, the listener's bundle holds
 * "extra.content.selected.number" (and "extra.content.time.picker.hours", "...minutes").
 */
public class NumberPickerDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";
    private static final String ARG_VALUE = "value";
    private static final String ARG_WITH_TIME = "with_time";
    private static final String ARG_WRAP = "wrap";
    private static final String ARG_CONTENT_KEYS = "content_keys";
    private static final String ARG_FORCE_LTR = "force_ltr";
    private static final String ARG_HIDE_TITLE = "hide_title";

    /** The time of day offered first when a time is picked too: 09:00. */
    private static final int DEFAULT_HOUR = 9;

    private NumberPicker mNumberPicker;
    private TimePicker mTimePicker;

    /**
     * Arguments for a picker from min to max starting at value; withTime adds a time of day, wrap
     * lets the wheel run from max back to min.
     */
    public static Bundle createBundle(String title, int min, int max, int value, boolean withTime, boolean wrap) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_MIN, min);
        args.putInt(ARG_MAX, max);
        args.putInt(ARG_VALUE, value);
        args.putBoolean(ARG_WITH_TIME, withTime);
        args.putBoolean(ARG_WRAP, wrap);
        return args;
    }

    /**
     * Shows the picker from the host activity; the listener gets the picked values. forceLtr lays the
     * pickers out left to right, hideTitle leaves the title out.
     */
    public static void showDialog(BaseActivity host, Fragment caller, String tag, DialogActivity.OnDialogFinishedListener listener,
                                  String title, int min, int max, int value, boolean withTime, boolean wrap,
                                  boolean forceLtr, boolean hideTitle) {
        Bundle args = createBundle(title, min, max, value, withTime, wrap);
        args.putBoolean(ARG_CONTENT_KEYS, true);
        args.putBoolean(ARG_FORCE_LTR, forceLtr);
        args.putBoolean(ARG_HIDE_TITLE, hideTitle);
        DialogActivity.open(host, NumberPickerDialogFragment.class, args, listener);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (args.getBoolean(ARG_FORCE_LTR)) {
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        mNumberPicker = new NumberPicker(requireContext());
        mNumberPicker.setId(R.id.number_picker);
        mNumberPicker.setMinValue(args.getInt(ARG_MIN));
        mNumberPicker.setMaxValue(args.getInt(ARG_MAX));
        mNumberPicker.setValue(args.getInt(ARG_VALUE));
        mNumberPicker.setWrapSelectorWheel(args.getBoolean(ARG_WRAP));
        layout.addView(mNumberPicker);
        if (args.getBoolean(ARG_WITH_TIME)) {
            mTimePicker = new TimePicker(requireContext());
            mTimePicker.setId(R.id.time_picker);
            mTimePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()));
            mTimePicker.setHour(DEFAULT_HOUR);
            mTimePicker.setMinute(0);
            layout.addView(mTimePicker);
        }
        setPositiveButton(R.string.ok, v -> returnValues());
        return layout;
    }

    private void returnValues() {
        boolean contentKeys = requireArguments().getBoolean(ARG_CONTENT_KEYS);
        Intent data = new Intent();
        data.putExtra(contentKeys ? "extra.content.selected.number" : "selected_number", mNumberPicker.getValue());
        if (mTimePicker != null) {
            data.putExtra(contentKeys ? "extra.content.time.picker.hours" : "hours", mTimePicker.getHour());
            data.putExtra(contentKeys ? "extra.content.time.picker.minutes" : "minutes", mTimePicker.getMinute());
        }
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_OK, data);
    }

    @Override
    public String getTitle(Resources res) {
        return requireArguments().getBoolean(ARG_HIDE_TITLE) ? "" : requireArguments().getString(ARG_TITLE);
    }

    @Override
    public void callFinish() {
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_CANCELED, null);
    }
}
