package com.welmerel.bizcal.watch.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmerel.bizcal.watch.util.WatchUtil;

/**
 * A text with its icon in front (the layout's drawableStart).
 */
public class WatchIconTextView extends AppCompatTextView {

    public WatchIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints the icon.
     */
    public void setIconColor(int color) {
        for (Drawable drawable : getCompoundDrawablesRelative()) {
            WatchUtil.colorizeDrawable(drawable, color);
        }
    }
}
