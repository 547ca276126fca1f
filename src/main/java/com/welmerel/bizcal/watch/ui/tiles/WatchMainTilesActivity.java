package com.welmerel.bizcal.watch.ui.tiles;

import android.content.Intent;

import com.welmerel.bizcal.watch.ui.WatchMainActivity;

/**
 * The agenda as the tile's agenda button opens it; its month button stays with the tile's screens.
 */
public class WatchMainTilesActivity extends WatchMainActivity {

    @Override
    protected Intent getMonthIntent() {
        return super.getMonthIntent().setClass(this, WatchMonthTilesActivity.class);
    }
}
