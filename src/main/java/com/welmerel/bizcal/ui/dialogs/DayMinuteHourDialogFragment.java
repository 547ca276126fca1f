package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

import java.util.Arrays;

/**
 * Picks a time span as an amount and a unit (minutes, hours and, if allowed, days). The result extra
 * "selected_number" is the span in minutes.
 */
public class DayMinuteHourDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MINUTES = "minutes";
    private static final String ARG_WITH_DAYS = "with_days";

    /** Minutes per unit, in the order of the unit wheel. */
    private static final int[] UNIT_MINUTES = {1, 60, 24 * 60};
    private static final int MAX_AMOUNT = 999;

    private NumberPicker mAmount;
    private NumberPicker mUnit;

    /**
     * Arguments for a picker starting at the given minutes; withDays offers days as a unit.
     */
    public static Bundle createBundle(String title, int minutes, boolean withDays) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_MINUTES, minutes);
        args.putBoolean(ARG_WITH_DAYS, withDays);
        return args;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int units = args.getBoolean(ARG_WITH_DAYS) ? 3 : 2;
        String[] unitNames = Arrays.copyOf(getResources().getStringArray(R.array.duration_units), units);
        // start with the largest unit that divides the minutes
        int minutes = args.getInt(ARG_MINUTES);
        int unit = 0;
        for (int i = units - 1; i > 0; i--) {
            if (minutes > 0 && minutes % UNIT_MINUTES[i] == 0) {
                unit = i;
                break;
            }
        }
        LinearLayout layout = new LinearLayout(requireContext());
        mAmount = new NumberPicker(requireContext());
        mAmount.setId(R.id.day_minute_hour_amount);
        mAmount.setMinValue(0);
        mAmount.setMaxValue(MAX_AMOUNT);
        mAmount.setValue(Math.min(minutes / UNIT_MINUTES[unit], MAX_AMOUNT));
        mUnit = new NumberPicker(requireContext());
        mUnit.setId(R.id.day_minute_hour_unit);
        mUnit.setMinValue(0);
        mUnit.setMaxValue(units - 1);
        mUnit.setDisplayedValues(unitNames);
        mUnit.setValue(unit);
        layout.addView(mAmount);
        layout.addView(mUnit);
        setPositiveButton(R.string.ok, v -> ((DialogActivity) requireActivity()).finish(Activity.RESULT_OK,
                new Intent().putExtra("selected_number", mAmount.getValue() * UNIT_MINUTES[mUnit.getValue()])));
        return layout;
    }

    @Override
    public String getTitle(Resources res) {
        return requireArguments().getString(ARG_TITLE);
    }

    @Override
    public void callFinish() {
        ((DialogActivity) requireActivity()).finish(Activity.RESULT_CANCELED, null);
    }
}
