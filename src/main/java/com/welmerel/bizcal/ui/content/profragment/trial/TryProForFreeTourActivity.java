package com.welmerel.bizcal.ui.content.profragment.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;

/**
 * The tour of the free pro trial. Mode 2 tells the user the trial has ended; once shown, the next
 * trial check ends the trial.
 */
public class TryProForFreeTourActivity extends BaseActivity {

    public static Intent getIntent(Activity activity, int mode) {
        return new Intent(activity, TryProForFreeTourActivity.class).putExtra("mode", mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("mode", 0) == 2) {
            TextView text = new TextView(this);
            text.setText(R.string.trial_expired);
            setContentView(text);
            SettingsHelper.ProStatus.setTrialExpiredDialogShown(this, true);
        }
    }
}
