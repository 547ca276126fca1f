/*
 * A preference row that adds an optional image button beside the usual title and summary. The
 * setters only store the drawable, the button listener and the summary color. onBindViewHolder
 * applies them each time the row is bound, so a change appears on the next bind. While the
 * preference is disabled, taps on both the row and the button go to the base class's onClick
 * instead of to these listeners.
 */
package com.welmerel.bizcal.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.view.IconImageButton;

public class ButtonPreference extends BasePreference {

    private Drawable mButtonDrawable;
    private View.OnClickListener mButtonClickListener;
    private int mSummaryTextColor;

    public ButtonPreference(Context context) {
        super(context);
        init();
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // onBindViewHolder looks for preference_button_layout and preference_button in this layout
        // and skips either one if it is not found.
        setLayoutResource(R.layout.preference_button);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // layout click listener
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.preference_button_layout);
        if (buttonLayout != null) {
            // When the preference is enabled, a tap on the row runs only the
            // OnPreferenceClickListener, if one is set.
            buttonLayout.setOnClickListener(v -> {
                if (mIsPreferenceEnabled) {
                    if (getOnPreferenceClickListener() != null) {
                        getOnPreferenceClickListener().onPreferenceClick(this);
                    }
                } else {
                    ButtonPreference.super.onClick();
                }
            });
        }

        // button image and click listener
        IconImageButton icon = (IconImageButton) view.findViewById(R.id.preference_button);
        if (icon != null) {
            if (mButtonDrawable != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(mButtonDrawable);
                icon.setOnClickListener(v -> {
                    if (mIsPreferenceEnabled) {
                        // only handle click events if preference is enabled
                        if (mButtonClickListener != null) {
                            mButtonClickListener.onClick(v);
                        }
                    } else {
                        ButtonPreference.super.onClick();
                    }
                });
            } else {
                // Without a drawable, the button is set to GONE so it takes no space in the row.
                icon.setVisibility(View.GONE);
            }
        }

        // only set the summary text color if one was given
        if (mSummaryTextColor != 0) {
            TextView summary = (TextView)view.findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setTextColor(mSummaryTextColor);
            }
        }
    }

    public void setSummary(final int summary, final int color) {
        super.setSummary(summary);
        mSummaryTextColor = color;
    }

    public void setButton(Drawable drawable) {
        mButtonDrawable = drawable;
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        mButtonClickListener = listener;
    }
}
