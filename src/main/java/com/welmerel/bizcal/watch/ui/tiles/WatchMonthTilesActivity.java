package com.welmerel.bizcal.watch.ui.tiles;

import android.content.Intent;

import com.welmerel.bizcal.watch.ui.WatchMonthActivity;

/**
 * The month as the tile's month button opens it; a day opens the tile's agenda.
 */
public class WatchMonthTilesActivity extends WatchMonthActivity {

    @Override
    protected Intent getMainActivityIntent() {
        return super.getMainActivityIntent().setClass(this, WatchMainTilesActivity.class);
    }
}
