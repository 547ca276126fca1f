/*
 * Wear screen that lists collections passed in as JSON and returns the one the user taps. The JSON
 * array from the intent is decoded into mCollections, which also backs the adapter. The adapter
 * calls onClick with the tapped position, and onClick serializes that collection back to JSON and
 * finishes with RESULT_OK.
 */
package com.welmerel.bizcal.watch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.content.WatchCollectionsAdapter;
import com.welmerel.bizcal.watch.ui.content.WatchItemListScrollingLayoutCallback;
import com.welmerel.calendar.databinding.ActivityCalendarSelectionBinding;

public class WatchCollectionSelectionActivity extends ComponentActivity implements WatchCollectionsAdapter.CalendarItemClickListener {

    /**
     * This is the same array the adapter displays, so adapter positions index directly into it.
     */
    private WatchBaseCollection[] mCollections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.welmerel.calendar.databinding.ActivityCalendarSelectionBinding binding = ActivityCalendarSelectionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        final String collectionString = getIntent().getStringExtra("extra_collections");
        mCollections = WatchModelUtil.getGson().fromJson(collectionString, WatchBaseCollection[].class);

        WearableRecyclerView collectionList = binding.calendarsRecyclerView;
        collectionList.setCircularScrollingGestureEnabled(false);
        WearableLinearLayoutManager layoutManager = new WearableLinearLayoutManager(this, new WatchItemListScrollingLayoutCallback());

        collectionList.setLayoutManager(layoutManager);

        WatchCollectionsAdapter adapter = new WatchCollectionsAdapter(mCollections, this, this);

        collectionList.setAdapter(adapter);
    }

    @Override
    public void onClick(View view, int position) {
        WatchBaseCollection collection = mCollections[position];

        Intent returnIntent = new Intent();
        // The caller reads the chosen collection as JSON from the extra_collection key and must
        // decode it itself. Backing out instead leaves the default RESULT_CANCELED with no data.
        returnIntent.putExtra("extra_collection", WatchModelUtil.getGson().toJson(collection));
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
