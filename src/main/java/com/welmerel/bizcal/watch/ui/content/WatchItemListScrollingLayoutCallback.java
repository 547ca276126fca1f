/*
 * Adjusts each child's layout in a WearableLinearLayoutManager list: children reaching into a
 * 10-pixel band at the top or bottom are shrunk and their backgrounds faded in proportion to how
 * far they extend, and all other children are reset to full size and opacity.
 */
package com.welmerel.bizcal.watch.ui.content;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;

import com.welmerel.bizcal.pro.R;

public class WatchItemListScrollingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {

    private static final float MARGIN = 10.0f;

    @Override
    public void onLayoutFinished(View child, RecyclerView parent) {
        LinearLayout view = child.findViewById(R.id.item_layout);
        // A child without an item_layout is scaled itself and must then be a LinearLayout.
        if (view == null) view = (LinearLayout) child;

        // Shrink and fade items that reach into the top or bottom margin
        if (child.getY() < MARGIN || child.getY() + child.getHeight() > parent.getHeight() - MARGIN) {
            // Ratio is how far past the band the child reaches, relative to its height: y = −20
            // and height 60 give 30/60 = 0.5. That yields scale 0.675 and alpha round(255 ×
            // 0.8375) = 214.
            float ratio = child.getY() < MARGIN ?
                    Math.abs((child.getY() - MARGIN)/ child.getHeight()) :
                    Math.abs((child.getY() + child.getHeight() + MARGIN - parent.getHeight()) / child.getHeight());

            float scale = 1f - (.65f * ratio);

            view.setScaleX(scale);
            view.setScaleY(scale);

            view.setPivotX(view.getWidth() / 2f);

            if (child.getY() < MARGIN) {
                // Top items keep their bottom edge fixed and bottom items keep their top edge
                // fixed, so each shrinks toward the screen edge.
                view.setPivotY(view.getHeight());
            } else {
                view.setPivotY(0f);
            }

            Drawable background = child.getBackground();
            if (background != null) {
                background.setAlpha(Math.round(255 * (1f - (.65f * ratio) / 2f)));
            }
        } else {
            // Views are recycled, so the scale, pivot and alpha from an earlier fade must be
            // reset.
            view.setScaleX(1f);
            view.setScaleY(1f);

            view.setPivotX(view.getWidth() / 2f);
            view.setPivotY(view.getHeight() / 2f);

            Drawable background = child.getBackground();
            if (background != null) {
                background.setAlpha(255);
            }
        }
    }
}
