/*
 * Lists snooze durations for an alert item whose JSON arrives in the "extra_item" intent extra.
 * Choosing a duration starts a message that puts the minutes into its path and the JSON into its
 * payload, then closes the screen. If the connection check reports no device, a long "connection
 * lost" toast is shown.
 */
package com.welmerel.bizcal.watch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.misc.ConnectionInfoListener;
import com.welmerel.bizcal.watch.misc.SendMessage;
import com.welmerel.bizcal.watch.ui.content.WatchItemListScrollingLayoutCallback;
import com.welmerel.bizcal.watch.ui.content.WatchSnoozeTimesAdapter;
import com.welmerel.calendar.databinding.ActivitySnoozeTimeBinding;

public class WatchSnoozeTimeActivity extends ComponentActivity implements WatchSnoozeTimesAdapter.SnoozeTimesClickListener, ConnectionInfoListener {

    /**
     * Item JSON sent unchanged as the snooze message payload; null if the intent carried no extra.
     */
    private String mJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySnoozeTimeBinding binding = ActivitySnoozeTimeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mJson = getIntent().getStringExtra("extra_item");
        WearableRecyclerView snoozeTimeRecyclerView = binding.snoozeTimeRecyclerView;
        snoozeTimeRecyclerView.setCircularScrollingGestureEnabled(false);
        WatchItemListScrollingLayoutCallback callback = new WatchItemListScrollingLayoutCallback();
        WearableLinearLayoutManager wearableLinearLayoutManager = new WearableLinearLayoutManager(this, callback);
        snoozeTimeRecyclerView.setLayoutManager(wearableLinearLayoutManager);
        // The activity is both context and click listener for the adapter, so taps arrive in
        // onClick.
        snoozeTimeRecyclerView.setAdapter(new WatchSnoozeTimesAdapter(this, this));
    }

    @Override
    public void onClick(int minutes) {
        // The chosen snooze minutes go into the message path, and the item JSON is the
        // payload. The activity finishes without waiting for the send.
        SendMessage sendSnoozeMessage = new SendMessage("/snooze_alert/" + minutes, mJson, this, this);
        sendSnoozeMessage.start();
        finish();
    }

    @Override
    public void isDeviceConnectedResult(boolean wasConnected, String path, boolean showToast) {
        if (!wasConnected) {
            // Posts to the main looper so the toast is shown from the main thread, whatever thread
            // delivers this result.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void proStatusResult(boolean isPro, boolean isTrial) {

    }

    @Override
    public void isPhoneAppInstalledResult(boolean isInstalled, String path) {

    }
}
