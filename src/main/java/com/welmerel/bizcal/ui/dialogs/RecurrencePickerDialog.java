/*
 * Hosts a RecurrencePicker in a dialog so the user can edit a repeat rule, then hands the result
 * back through the DialogActivity. The picker is set up from the arguments built by createBundle.
 * OK returns the rule, the repeat-from-completion flag and, for a non-empty rule, a repeat-forever
 * flag; Cancel returns RESULT_CANCELED. When the picker asks for an end date, a
 * DatePickerDialogFragment is opened through the activity with request code 33. onActivityResult
 * then feeds the chosen day back into the picker.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.recurrencepicker.RecurrencePicker;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

import java.util.Calendar;

public class RecurrencePickerDialog extends BaseDialogFragment implements RecurrencePicker.OnShowDatePickerListener {

	private RecurrencePicker mRecurrencePicker;

    private  DialogActivity mActivity;

	/**
	 * Every key written here is read in getContentView, so the arguments must come from this
	 * method.
	 */
	public static Bundle createBundle(long startTime, String timezone, String rrule, boolean repeatForever, boolean isTask, boolean isUseCompletionDate) {
        Bundle args = new Bundle();
	    args.putLong("starttime", startTime);
	    args.putString("timezone", timezone);
	    args.putString("rrule", rrule);
	    args.putBoolean("repeat_forever", repeatForever);

	    args.putBoolean("is_task", isTask);
		args.putBoolean("is_use_completion_date", isUseCompletionDate);
		
	    return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Assumes the host activity is a DialogActivity; any other host throws on this cast.
        mActivity = (DialogActivity)getActivity();

		setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callFinish();
			}
		});
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() is not null-checked, so the fragment must receive its arguments before
		// its view is built.
		mRecurrencePicker = new RecurrencePicker(mActivity,
                Settings.Themecolor.getTheme(mActivity),
				getArguments().getBoolean("is_task"),
				getArguments().getBoolean("is_use_completion_date"));

		mRecurrencePicker.init(getArguments().getLong("starttime"), getArguments().getString("timezone"), getArguments().getString("rrule"), getArguments().getBoolean("repeat_forever"));
		mRecurrencePicker.setOnShowDatePickerListener(this);
		return mRecurrencePicker;
	}

	@Override
	public String getTitle(Resources r) {
		return r.getString(R.string.repetition);
	}

	@Override
	public void callFinish() {
		mActivity.finish(Activity.RESULT_CANCELED, null);
	}

	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("rrule", mRecurrencePicker.getRrule());
		intent.putExtra("repeat_from_completion_date", mRecurrencePicker.getRepeatFromCompletionDate());
		// The flag is added only for a non-empty rule and is true when the rule has no UNTIL part.
		// For example, "FREQ=DAILY" gives true, and a rule containing "UNTIL=" gives false.
		if (mRecurrencePicker.getRrule() != null && mRecurrencePicker.getRrule().length() > 0) {
			intent.putExtra("repeat_forever", !mRecurrencePicker.getRrule().contains("UNTIL"));
		}
		mActivity.finish(Activity.RESULT_OK, intent);
	}

	@Override
	public void onShowDatePicker(int year, int month, int day) {
		final Calendar date = Calendar.getInstance();
		// Sets only the date fields; the time of day stays at the current time. The month uses
		// Calendar's zero-based numbering.
		date.set(year, month, day);
		final Bundle args = DatePickerDialogFragment.createBundle(date.getTimeInMillis(),
				getResources().getColor(R.color.month_bg_active), false, null);

		final DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.setArguments(args);

        // Request code 33 is the one onActivityResult checks to recognise the date picker's reply.
        mActivity.changeFragment(dialog, "datepicker", 33);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 33) {
			if (resultCode == Activity.RESULT_OK) {
				final Calendar endDate = Calendar.getInstance();
				// If "start_time" is missing, the default 0 is read as the epoch date.
				endDate.setTimeInMillis(data.getLongExtra("start_time", 0));
				mRecurrencePicker.setEndDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
