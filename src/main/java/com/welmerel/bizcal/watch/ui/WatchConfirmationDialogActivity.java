/*
 * Confirmation screen that reports the user's choice through its activity result: RESULT_OK from
 * the check button and RESULT_CANCELED from the cancel button. Leaving any other way, such as
 * going back, also gives RESULT_CANCELED because that is an activity's default result, so callers
 * should treat anything other than RESULT_OK as a refusal.
 */
package com.welmerel.bizcal.watch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.calendar.databinding.ActivityConfirmationDialogBinding;

public class WatchConfirmationDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.welmerel.calendar.databinding.ActivityConfirmationDialogBinding binding = ActivityConfirmationDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ImageButton cancelButton = binding.confirmationButtonCancel;
        ImageButton checkButton = binding.confirmationButtonOk;

        // Only the check button's icon is tinted; the cancel icon keeps its own colors.
        WatchUtil.colorizeDrawable(checkButton.getDrawable(), ContextCompat.getColor(this, R.color.card_view_color));

        cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        checkButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
