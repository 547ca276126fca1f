/*
 * View binding for a layout whose root view is itself the WearableRecyclerView, so rootView and
 * calendarsRecyclerView hold the same object. inflate builds the view tree and then calls bind,
 * which wraps it without any id lookups.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;

import java.util.Objects;

public final class ActivityCalendarSelectionBinding {
    @NonNull
    private final WearableRecyclerView rootView;

    @NonNull
    public final WearableRecyclerView calendarsRecyclerView;

    private ActivityCalendarSelectionBinding(@NonNull WearableRecyclerView rootView,
            @NonNull WearableRecyclerView calendarsRecyclerView) {
        this.rootView = rootView;
        this.calendarsRecyclerView = calendarsRecyclerView;
    }

    @NonNull
    public WearableRecyclerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCalendarSelectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCalendarSelectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates detached and adds the view by hand when asked. A true attachToParent
        // with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_calendar_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    @SuppressWarnings("NullableProblems")
    public static ActivityCalendarSelectionBinding bind(@NonNull View rootView) {
        Objects.requireNonNull(rootView, "rootView");
        // No id lookup is done: any root that is not a WearableRecyclerView throws
        // ClassCastException here.
        WearableRecyclerView calendarsRecyclerView = (WearableRecyclerView) rootView;

        // The same reference fills both the root and the named field.
        return new ActivityCalendarSelectionBinding(calendarsRecyclerView, calendarsRecyclerView);
    }
}
