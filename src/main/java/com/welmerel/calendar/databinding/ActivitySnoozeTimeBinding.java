/*
 * Wraps the activity_snooze_time layout, whose root is itself the WearableRecyclerView, so no
 * child lookup by id is needed. inflate creates the root unattached, adds it to a parent only when
 * asked, and passes it to bind.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;

public final class ActivitySnoozeTimeBinding {
  @NonNull
  private final WearableRecyclerView rootView;

  @NonNull
  public final WearableRecyclerView snoozeTimeRecyclerView;

  private ActivitySnoozeTimeBinding(@NonNull WearableRecyclerView rootView,
      @NonNull WearableRecyclerView snoozeTimeRecyclerView) {
    this.rootView = rootView;
    this.snoozeTimeRecyclerView = snoozeTimeRecyclerView;
  }

  @NonNull
  public WearableRecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySnoozeTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySnoozeTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_snooze_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySnoozeTimeBinding bind(@NonNull View rootView) {
    // Casting null would succeed without error, so this check is what keeps a null root out of
    // both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    WearableRecyclerView snoozeTimeRecyclerView = (WearableRecyclerView) rootView;

    // One view fills both rootView and snoozeTimeRecyclerView, so getRoot and the field return the
    // same object.
    return new ActivitySnoozeTimeBinding(snoozeTimeRecyclerView, snoozeTimeRecyclerView);
  }
}
