/*
 * Wraps the activity_month layout's LinearLayout root and its three children, a LinearLayout, a
 * WearableRecyclerView and a TextView, in typed final fields. inflate builds the tree, optionally
 * attaches it to a parent, and passes the root to bind. bind finds each child by id and throws,
 * naming the first one it cannot find.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;

public final class ActivityMonthBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout monthHeaderWeekdays;

  @NonNull
  public final WearableRecyclerView monthRowRecyclerView;

  @NonNull
  public final TextView monthTitle;

  private ActivityMonthBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout monthHeaderWeekdays,
      @NonNull WearableRecyclerView monthRowRecyclerView, @NonNull TextView monthTitle) {
    this.rootView = rootView;
    this.monthHeaderWeekdays = monthHeaderWeekdays;
    this.monthRowRecyclerView = monthRowRecyclerView;
    this.monthTitle = monthTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMonthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMonthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added below only on request, so bind always gets the
    // layout root rather than the parent.
    View root = inflater.inflate(R.layout.activity_month, parent, false);
    // Requires a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMonthBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its id can be reported below.
    int id;
    missingId: {
      // The ids are checked in the order header, recycler, title, and the first one missing is the
      // one reported.
      id = R.id.month_header_weekdays;
      LinearLayout monthHeaderWeekdays = rootView.findViewById(id);
      if (monthHeaderWeekdays == null) {
        break missingId;
      }

      id = R.id.month_row_recycler_view;
      WearableRecyclerView monthRowRecyclerView = rootView.findViewById(id);
      if (monthRowRecyclerView == null) {
        break missingId;
      }

      id = R.id.month_title;
      TextView monthTitle = rootView.findViewById(id);
      if (monthTitle == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException after all three
      // lookups succeed.
      return new ActivityMonthBinding((LinearLayout) rootView, monthHeaderWeekdays,
          monthRowRecyclerView, monthTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
