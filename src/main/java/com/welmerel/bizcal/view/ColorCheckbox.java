package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text with a colour box before it: the box is filled with the colour, or only outlined.
 */
public class ColorCheckbox extends AppCompatTextView {

    private final GradientDrawable mBox = new GradientDrawable();
    private int mColor;
    private boolean mFilled;

    public ColorCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablePadding((int) (8 * context.getResources().getDisplayMetrics().density));
        setCheckboxSize((int) (20 * context.getResources().getDisplayMetrics().density));
    }

    /** Width and height of the box in pixels. */
    public void setCheckboxSize(int widthHeight) {
        mBox.setSize(widthHeight, widthHeight);
        setCompoundDrawablesRelativeWithIntrinsicBounds(mBox, null, null, null);
    }

    /** The box's colour (the view's own background stays as it is). */
    @Override
    public void setBackgroundColor(int color) {
        mColor = color;
        update();
    }

    public void setFilled(boolean filled) {
        mFilled = filled;
        update();
    }

    private void update() {
        mBox.setColor(mFilled ? mColor : 0);
        mBox.setStroke((int) (2 * getResources().getDisplayMetrics().density), mColor);
        invalidate();
    }
}
