/*
 * Wraps the views of the watch_activity_main layout so callers reach them through typed final
 * fields instead of repeated lookups. inflate builds the view tree from the layout, adds it to a
 * parent only when asked, then hands the root to bind. bind looks up eight child views by id in a
 * fixed order and either builds the holder or throws, naming the first id it could not find. The
 * root stays private and is exposed only through getRoot.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;

/**
 * Holds the views of the watch_activity_main layout, looked up once. bind either fills every field or
 * throws, so no field is ever null.
 */
public final class ActivityMainBinding {
  /**
   * The view passed to bind, cast there to LinearLayout; getRoot returns this same instance.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonInstall;

  @NonNull
  public final ImageView imageDisconnected;

  @NonNull
  public final FrameLayout mainListLayout;

  @NonNull
  public final ImageView overlayButtonToday;

  @NonNull
  public final TextView phoneOrAppMissing;

  @NonNull
  public final WearableRecyclerView recyclerLauncherView;

  @NonNull
  public final FrameLayout slideInButtonsLayout;

  @NonNull
  public final ImageButton trialButtonOk;

  /**
   * Private so that instances come only from bind, which has already found every argument.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button buttonInstall,
      @NonNull ImageView imageDisconnected, @NonNull FrameLayout mainListLayout,
      @NonNull ImageView overlayButtonToday, @NonNull TextView phoneOrAppMissing,
      @NonNull WearableRecyclerView recyclerLauncherView,
      @NonNull FrameLayout slideInButtonsLayout, @NonNull ImageButton trialButtonOk) {
    this.rootView = rootView;
    this.buttonInstall = buttonInstall;
    this.imageDisconnected = imageDisconnected;
    this.mainListLayout = mainListLayout;
    this.overlayButtonToday = overlayButtonToday;
    this.phoneOrAppMissing = phoneOrAppMissing;
    this.recyclerLauncherView = recyclerLauncherView;
    this.slideInButtonsLayout = slideInButtonsLayout;
    this.trialButtonOk = trialButtonOk;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so inflate returns the layout root itself and bind always
    // receives that root. A non-null parent still supplies the root's layout params, and attaching
    // is done separately below.
    View root = inflater.inflate(R.layout.watch_activity_main, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its id can be reported below.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are missing the one reported is the
      // earliest here: button_install is reported before trial_button_ok.
      id = R.id.button_install;
      Button buttonInstall = rootView.findViewById(id);
      if (buttonInstall == null) {
        break missingId;
      }

      id = R.id.image_disconnected;
      ImageView imageDisconnected = rootView.findViewById(id);
      if (imageDisconnected == null) {
        break missingId;
      }

      id = R.id.main_list_layout;
      FrameLayout mainListLayout = rootView.findViewById(id);
      if (mainListLayout == null) {
        break missingId;
      }

      id = R.id.overlay_button_today;
      ImageView overlayButtonToday = rootView.findViewById(id);
      if (overlayButtonToday == null) {
        break missingId;
      }

      id = R.id.phone_or_app_missing;
      TextView phoneOrAppMissing = rootView.findViewById(id);
      if (phoneOrAppMissing == null) {
        break missingId;
      }

      id = R.id.recycler_launcher_view;
      WearableRecyclerView recyclerLauncherView = rootView.findViewById(id);
      if (recyclerLauncherView == null) {
        break missingId;
      }

      id = R.id.slide_in_buttons_layout;
      FrameLayout slideInButtonsLayout = rootView.findViewById(id);
      if (slideInButtonsLayout == null) {
        break missingId;
      }

      id = R.id.trial_button_ok;
      ImageButton trialButtonOk = rootView.findViewById(id);
      if (trialButtonOk == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even after all
      // eight children were found.
      return new ActivityMainBinding((LinearLayout) rootView, buttonInstall, imageDisconnected,
          mainListLayout, overlayButtonToday, phoneOrAppMissing, recyclerLauncherView,
          slideInButtonsLayout, trialButtonOk);
    }
    // id still holds the value from the lookup that failed, because each break comes right after
    // that assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
