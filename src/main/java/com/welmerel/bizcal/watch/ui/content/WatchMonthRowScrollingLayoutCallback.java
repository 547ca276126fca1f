package com.welmerel.bizcal.watch.ui.content;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;

/**
 * Fades week rows that reach past the top or bottom edge of the round screen.
 */
public class WatchMonthRowScrollingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {

    @Override
    public void onLayoutFinished(View child, RecyclerView parent) {
        float height = Math.max(1, child.getHeight());
        float outside = Math.max(-child.getY(), child.getY() + child.getHeight() - parent.getHeight());
        child.setAlpha(outside > 0 ? Math.max(0.3f, 1f - outside / height) : 1f);
    }
}
