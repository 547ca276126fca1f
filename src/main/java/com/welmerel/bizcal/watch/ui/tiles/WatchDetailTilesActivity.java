package com.welmerel.bizcal.watch.ui.tiles;

import com.welmerel.bizcal.watch.ui.WatchDetailActivity;

/**
 * An item's details as a tap on the tile opens them (the tile adds its clickable id).
 */
public class WatchDetailTilesActivity extends WatchDetailActivity {
}
