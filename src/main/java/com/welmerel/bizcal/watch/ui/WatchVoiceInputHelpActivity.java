/*
 * Shows help for voice input with three example icon rows and an OK button. The icons get a light
 * tint and the button drawable is tinted to the card color. Pressing OK records that the voice
 * input hint has been shown, returns RESULT_OK to the caller and closes the screen.
 */
package com.welmerel.bizcal.watch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.bizcal.watch.view.WatchIconTextView;
import com.welmerel.calendar.databinding.ActivityVoiceInputHelpBinding;

public class WatchVoiceInputHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityVoiceInputHelpBinding binding = ActivityVoiceInputHelpBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        final ImageButton okButton = binding.voiceInputHelpButtonOk;
        WatchIconTextView iconTextView1 = binding.iconTextExample1;
        WatchIconTextView iconTextView2 = binding.iconTextExample2;
        WatchIconTextView iconTextView3 = binding.iconTextExample3;

        iconTextView1.setIconColor(ContextCompat.getColor(this, R.color.icon_color_light));
        iconTextView2.setIconColor(ContextCompat.getColor(this, R.color.icon_color_light));
        iconTextView3.setIconColor(ContextCompat.getColor(this, R.color.icon_color_light));

        WatchUtil.colorizeDrawable(okButton.getDrawable(), ContextCompat.getColor(this, R.color.card_view_color));

        okButton.setOnClickListener(view -> {
            // Saved before finishing, so the next caller can check the setting and skip this help.
            WatchSettingsHelper.Setup.setVoiceInputHintShown(WatchVoiceInputHelpActivity.this, true);
            setResult(RESULT_OK);
            finish();
        });
    }
}
