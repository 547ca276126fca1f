package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A field showing a colour: a rounded box in the colour behind the text.
 */
public class ColorTextView extends AppCompatTextView {

    private final GradientDrawable mBox = new GradientDrawable();

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBox.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        setBackground(mBox);
    }

    /**
     * Shows the colour: filled, or with outlineOnly only its border.
     */
    public void setColor(int color, boolean outlineOnly) {
        mBox.setColor(outlineOnly ? 0 : color);
        mBox.setStroke((int) (2 * getResources().getDisplayMetrics().density), color);
        invalidate();
    }
}
