package com.welmerel.bizcal.watch.ui.content;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the row nearest to the top of the list to the top, so a week starts the month view.
 */
public class StartLinearSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
        return new int[]{0, helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) return super.findSnapView(layoutManager);
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
            return null;
        }
        View view = manager.findViewByPosition(first);
        if (view == null) return null;
        OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
        // more than half of the first row out of sight: the next one snaps
        boolean mostlyGone = helper.getDecoratedEnd(view) < helper.getDecoratedMeasurement(view) / 2;
        return mostlyGone ? manager.findViewByPosition(first + 1) : view;
    }
}
