/*
 * Draws a task checkbox by hand as a tinted box drawable, placed by the view's vertical gravity,
 * with an optional priority badge centred on the box's lower-left corner. The constructor loads
 * the sizes and the box drawable once. setPriority swaps the badge drawable and asks for a redraw,
 * and onDraw works out all bounds again on every pass from the current view size. onMeasure always
 * fixes the width to mSize. The state overrides pass the view's drawable state to the box drawable
 * so it follows checked and pressed changes.
 */
package com.welmerel.bizcal.watch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.watch.util.WatchUtil;

/**
 * Custom CheckBox used for tasks view
 */

public class WatchTaskCheckbox extends AppCompatCheckBox {
    /**
     * Width the view always measures to, and the height limit or minimum used when the height is
     * not exact.
     */
    private final int mSize;
    private final int mPadding;
    private final int mPrioritySize;
    /**
     * The box drawable; the constructor, drawableStateChanged and jumpDrawablesToCurrentState
     * check it for null before use.
     */
    private final Drawable mDrawable;
    private final Context mContext;
    /**
     * Null means no badge is drawn; setPriority replaces it on each call.
     */
    private Drawable mPriorityDrawable;


    public WatchTaskCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        int color = ContextCompat.getColor(context, R.color.checkbox_color);
        mSize = getResources().getDimensionPixelSize(R.dimen.watch_task_checkbox_size);
        mPadding = getResources().getDimensionPixelSize(R.dimen.watch_task_checkbox_padding);
        mPrioritySize = getResources().getDimensionPixelSize(R.dimen.watch_task_checkbox_priority);

        Drawable checkedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_checkbox_small_plain);
        // The drawable is passed to WatchUtil.colorizeDrawable with the checkbox color before it
        // is stored.
        WatchUtil.colorizeDrawable(checkedDrawable, color);
        mDrawable = checkedDrawable;
        if (mDrawable != null) {
            // Initial bounds at intrinsic size; onDraw overwrites them on every pass.
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        }
    }

    /**
     * Fetches a new badge drawable on every nonzero call, using the resource that
     * WatchUtil.getPriorityDrawable returns for the priority. Its bounds are set only in onDraw,
     * so invalidate is needed for the change to appear.
     */
    public void setPriority(int priority) {
        // Priority 0 means no priority indicator
        if (priority == 0) {
            mPriorityDrawable = null;
        } else {
            mPriorityDrawable = ContextCompat.getDrawable(mContext, WatchUtil.getPriorityDrawable(priority));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY keeps the given height. AT_MOST 200 with mSize 48 gives 48. UNSPECIFIED with
        // size 0 gives max(48, 0) = 48.
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(mSize, heightSize);
            } else {
                heightSize = Math.max(mSize, heightSize);
            }
        }

        // widthMeasureSpec is never read, so the width is mSize whatever the parent allows.
        widthSize = mSize;
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Masks off the horizontal bits so that only the vertical gravity is compared below.
        final int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

        final int top;
        final int bottom;

        int intrinsicHeight = mDrawable.getIntrinsicHeight();
        int intrinsicWidth = mDrawable.getIntrinsicWidth();

        // Centres the box horizontally: a view width of 48 and an intrinsic width of 24 give left
        // 12 and right 36.
        final int left = (getWidth() - intrinsicWidth)/2;
        final int right = left + intrinsicWidth;

        if (gravity == Gravity.CENTER_VERTICAL) {
            top = (getHeight() - intrinsicHeight) / 2;
            bottom = top + intrinsicHeight;
        } else if (gravity == Gravity.BOTTOM) {
            // Bottom gravity leaves room for the lower half of the badge, which hangs below the
            // box's bottom edge. For example, height 60, padding 4 and badge size 16 give bottom
            // 60 - 4 - 8 = 48.
            bottom = getHeight() - mPadding - mPrioritySize/2;
            top = bottom - intrinsicHeight;
        } else {
            // Any other vertical gravity, top included, pins the box at the top padding.
            top = mPadding;
            bottom = top + intrinsicHeight;
        }

        mDrawable.setBounds(left, top, right, bottom);

        mDrawable.draw(canvas);

        // Position the background hotspot around the checkbox
        final Rect bounds = mDrawable.getBounds();
        final int margin = mPadding * 4; // Extend hotspot area
        final Drawable background = getBackground();
        if (background != null) {
            // Limits the background's touch feedback to the box plus mPadding * 4 on each side,
            // instead of the whole view.
            background.setHotspotBounds(bounds.left - margin, bounds.top - margin,
                    bounds.right + margin, bounds.bottom + margin);
        }

        if (mPriorityDrawable != null) {
            // The badge is a square of about mPrioritySize, centred on (left, bottom). Left 12,
            // bottom 36 and size 16 give bounds 4, 28, 20, 44. An odd size loses one pixel to the
            // integer division.
            final int priorityMargin = mPrioritySize/2;
            mPriorityDrawable.setBounds(left - priorityMargin, bottom - priorityMargin,
                    left + priorityMargin, bottom + priorityMargin);
            mPriorityDrawable.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (mDrawable != null) {
            // Only the box drawable receives the view state; the badge keeps its own.
            int[] myDrawableState = getDrawableState();

            // Set the state of the Drawable
            mDrawable.setState(myDrawableState);

            // Redraws so the box shows its new state, such as checked.
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts mDrawable as belonging to this view, in addition to the drawables the superclass
        // knows.
        return super.verifyDrawable(who) || (who == mDrawable);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Lets the box drawable skip any transition and show its current state at once.
        if (mDrawable != null) mDrawable.jumpToCurrentState();
    }

}
