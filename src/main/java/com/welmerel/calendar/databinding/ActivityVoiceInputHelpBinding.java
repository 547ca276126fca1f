/*
 * Wraps the activity_voice_input_help layout's ScrollView root, three WatchIconTextView children
 * and an ImageButton in typed final fields. inflate builds the tree unattached, adds it to a
 * parent only when asked, and hands the root to bind. bind finds the four children by id in
 * declaration order. It either builds the holder or throws a NullPointerException carrying the
 * resource name of the first id it could not find.
 */
package com.welmerel.calendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.view.WatchIconTextView;

public final class ActivityVoiceInputHelpBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final WatchIconTextView iconTextExample1;

  @NonNull
  public final WatchIconTextView iconTextExample2;

  @NonNull
  public final WatchIconTextView iconTextExample3;

  @NonNull
  public final ImageButton voiceInputHelpButtonOk;

  private ActivityVoiceInputHelpBinding(@NonNull ScrollView rootView,
      @NonNull WatchIconTextView iconTextExample1, @NonNull WatchIconTextView iconTextExample2,
      @NonNull WatchIconTextView iconTextExample3, @NonNull ImageButton voiceInputHelpButtonOk) {
    this.rootView = rootView;
    this.iconTextExample1 = iconTextExample1;
    this.iconTextExample2 = iconTextExample2;
    this.iconTextExample3 = iconTextExample3;
    this.voiceInputHelpButtonOk = voiceInputHelpButtonOk;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVoiceInputHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceInputHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the view returned is the ScrollView root itself, which bind needs
    // for its cast.
    View root = inflater.inflate(R.layout.activity_voice_input_help, parent, false);
    // A true flag with a null parent fails at parent.addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVoiceInputHelpBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block so its id can be reported below.
    int id;
    missingId: {
      // Each id is assigned before its lookup, so after a break id names exactly the view that was
      // missing.
      id = R.id.iconTextExample1;
      WatchIconTextView iconTextExample1 = rootView.findViewById(id);
      if (iconTextExample1 == null) {
        break missingId;
      }

      id = R.id.iconTextExample2;
      WatchIconTextView iconTextExample2 = rootView.findViewById(id);
      if (iconTextExample2 == null) {
        break missingId;
      }

      id = R.id.iconTextExample3;
      WatchIconTextView iconTextExample3 = rootView.findViewById(id);
      if (iconTextExample3 == null) {
        break missingId;
      }

      id = R.id.voice_input_help_button_ok;
      ImageButton voiceInputHelpButtonOk = rootView.findViewById(id);
      if (voiceInputHelpButtonOk == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type throws ClassCastException here.
      return new ActivityVoiceInputHelpBinding((ScrollView) rootView, iconTextExample1,
          iconTextExample2, iconTextExample3, voiceInputHelpButtonOk);
    }
    // Gives a message of the form "Missing required view with ID: <package>:id/iconTextExample2"
    // when that view is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
