package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welmerel.bizcal.R;

/**
 * The coloured box at the start of an agenda row: the item's colour, filled when the row is
 * selected.
 */
public class ColoredBox extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mColor;
    private boolean mChecked;

    public ColoredBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(getResources().getDimension(R.dimen.divider_thin) * 2);
    }

    /**
     * The box's width in pixels: size 0 is the standard box, else size dp.
     */
    public static int getBoxSizeInPixels(Context context, int size) {
        return size == 0 ? Math.round(context.getResources().getDimension(R.dimen.agenda_colorbox_size))
                : Math.round(size * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The padding that puts a header's text in line with the rows' text: the box and its margin;
     * layout 0 has the box at the row's start, any other layout none.
     */
    public static int getHeaderPadding(Context context, int layout, int size) {
        if (layout != 0) {
            return Math.round(context.getResources().getDimension(R.dimen.spacing_major));
        }
        return getBoxSizeInPixels(context, size) + 2 * Math.round(context.getResources().getDimension(R.dimen.spacing_major));
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mColor);
        mPaint.setStyle(mChecked ? Paint.Style.FILL : Paint.Style.STROKE);
        float inset = mPaint.getStrokeWidth();
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }
}
