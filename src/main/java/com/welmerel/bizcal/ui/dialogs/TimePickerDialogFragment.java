/*
 * Builds a TimePicker from its arguments and, on OK, finishes the hosting DialogActivity with
 * RESULT_OK and the picked hour and minute, while callFinish reports RESULT_CANCELED with no data.
 * createBundle stores the title and start time. showDialog adds flags for layout direction, title
 * hiding and the longer result keys, then opens the DialogActivity. The picker is the only state,
 * and it is read when OK is clicked.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * Picks a time of day. Opened with {@link #createBundle} in a DialogActivity, its result extras are
 * "hours" and "minutes"; opened with {@link #showDialog}, the listener's bundle holds
 * "extra.content.time.picker.hours" and "extra.content.time.picker.minutes".
 */
public class TimePickerDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_HOURS = "hours";
    private static final String ARG_MINUTES = "minutes";
    /**
     * When true, the result extras use the extra.content.time.picker keys instead of the short
     * ones; createBundle never sets it, and a missing flag reads as false, so the short keys are
     * used.
     */
    private static final String ARG_CONTENT_KEYS = "content_keys";
    private static final String ARG_FORCE_LTR = "force_ltr";
    private static final String ARG_HIDE_TITLE = "hide_title";

    private TimePicker mTimePicker;

    /**
     * Arguments for a picker starting at the given time.
     */
    public static Bundle createBundle(String title, int hours, int minutes) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_HOURS, hours);
        args.putInt(ARG_MINUTES, minutes);
        return args;
    }

    /**
     * Shows the picker from the host activity; the listener gets the picked time. forceLtr lays the
     * picker out left to right, hideTitle leaves the title out.
     */
    public static void showDialog(BaseActivity host, Fragment caller, String tag, DialogActivity.OnDialogFinishedListener listener,
                                  String title, int hours, int minutes, boolean forceLtr, boolean hideTitle) {
        Bundle args = createBundle(title, hours, minutes);
        args.putBoolean(ARG_CONTENT_KEYS, true);
        args.putBoolean(ARG_FORCE_LTR, forceLtr);
        args.putBoolean(ARG_HIDE_TITLE, hideTitle);
        DialogActivity.open(host, TimePickerDialogFragment.class, args, listener);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        mTimePicker = new TimePicker(requireContext());
        mTimePicker.setId(R.id.time_picker);
        // Without the flag, the picker keeps the layout direction it inherits, which may be right
        // to left.
        if (args.getBoolean(ARG_FORCE_LTR)) {
            mTimePicker.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // This only changes how the time is shown: hours are still set and read as 0-23, so 2 pm
        // goes in and comes out as 14.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()));
        mTimePicker.setHour(args.getInt(ARG_HOURS));
        mTimePicker.setMinute(args.getInt(ARG_MINUTES));
        setPositiveButton(R.string.ok, v -> {
            // This is read at click time from the same arguments, so the keys match the way the
            // dialog was opened.
            boolean contentKeys = args.getBoolean(ARG_CONTENT_KEYS);
            Intent data = new Intent();
            data.putExtra(contentKeys ? "extra.content.time.picker.hours" : "hours", mTimePicker.getHour());
            data.putExtra(contentKeys ? "extra.content.time.picker.minutes" : "minutes", mTimePicker.getMinute());
            ((DialogActivity) requireActivity()).finish(Activity.RESULT_OK, data);
        });
        return mTimePicker;
    }

    @Override
    public String getTitle(Resources res) {
        // With hideTitle set, this returns an empty string instead of the stored title; without a
        // title argument, the stored title is null.
        return requireArguments().getBoolean(ARG_HIDE_TITLE) ? "" : requireArguments().getString(ARG_TITLE);
    }

    @Override
    public void callFinish() {
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_CANCELED, null);
    }
}
