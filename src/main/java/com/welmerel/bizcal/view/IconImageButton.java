package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button showing an icon, as ButtonPreference's button.
 */
public class IconImageButton extends AppCompatImageButton {

    public IconImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
