/*
 * Each of the three routines that walk the week (onTouchEvent, getDayText and onDraw) resets the
 * shared mCalendar to mRowStartTime and steps it one day at a time in the default time zone. An
 * item belongs to a day when its start day equals that day's Julian day, so a multi-day item marks
 * only its first day. The same match feeds both the drawn dots and the spoken content description,
 * so the two agree on the number of markers.
 */
package com.welmerel.bizcal.watch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.model.WatchBaseItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One week of the month view: seven day numbers (other months dimmed, today marked) with a dot in
 * each item's colour under the day, at most three a day. A touch remembers the touched day, which
 * getLastClickedDay returns until setJustClicked.
 */
public class WatchMonthRow extends View {
    /**
     * Caps both the dots drawn under a day and the bullet characters in the content description.
     */
    private static final int MAX_MARKERS = 3;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch calendar with no state carried between users, since each user sets it to
     * mRowStartTime before adding days.
     */
    private final Calendar mCalendar = Calendar.getInstance();
    private long mRowStartTime;
    private int mCurrentMonth;
    /**
     * Null until setItems; then no day gets markers.
     */
    private ArrayList<WatchBaseItem> mItems;
    private long mLastClickedDay = -1;

    public WatchMonthRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The start (midnight) of the row's first day, and the month shown bright.
     */
    public void setRowStartTime(long rowStartMillis, int currentMonth) {
        mRowStartTime = rowStartMillis;
        mCurrentMonth = currentMonth;
        // Rebuilt by both setters because the description depends on the dates and on the items.
        setContentDescription(getDayText());
        invalidate();
    }

    public void setItems(ArrayList<WatchBaseItem> items) {
        mItems = items;
        setContentDescription(getDayText());
        invalidate();
    }

    /**
     * The start of the day last touched, -1 if none.
     */
    public long getLastClickedDay() {
        return mLastClickedDay;
    }

    /**
     * Forgets the touched day once the click was handled.
     */
    public void setJustClicked() {
        mLastClickedDay = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && getWidth() > 0) {
            // Maps x to one of seven equal cells and clamps to 0-6: width 280 and x 150 give 1050
            // / 280 = 3.75, so index 3, the fourth day; x equal to the width would give 7 and
            // becomes 6.
            int day = Math.min(6, Math.max(0, (int) (event.getX() * 7 / getWidth())));
            mCalendar.setTimeInMillis(mRowStartTime);
            mCalendar.add(Calendar.DATE, day);
            mLastClickedDay = mCalendar.getTimeInMillis();
        }
        // Passing on to View keeps its own click handling, which fires after this ACTION_DOWN has
        // already stored the day.
        return super.onTouchEvent(event);
    }

    private String getDayText() {
        StringBuilder text = new StringBuilder();
        mCalendar.setTimeInMillis(mRowStartTime);
        for (int i = 0; i < 7; i++) {
            // A row starting 29 June with two items on 1 July reads "29 30 1•• 2 3 4 5".
            text.append(i > 0 ? " " : "").append(mCalendar.get(Calendar.DAY_OF_MONTH));
            int markers = countItems(SharedDateTimeUtil.getJulianDay(mCalendar));
            for (int m = 0; m < Math.min(markers, MAX_MARKERS); m++) text.append('•');
            mCalendar.add(Calendar.DATE, 1);
        }
        return text.toString();
    }

    private int countItems(int julianDay) {
        int count = 0;
        if (mItems != null) {
            for (WatchBaseItem item : mItems) {
                if (!item.isHeaderEvent() && item.getStartDay() == julianDay) count++;
            }
        }
        return count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / 7f;
        // Taken on each draw, so the bold day follows the date at the next redraw.
        int today = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        mCalendar.setTimeInMillis(mRowStartTime);
        for (int i = 0; i < 7; i++) {
            int julianDay = SharedDateTimeUtil.getJulianDay(mCalendar);
            // Compares only the 0-11 month field with mCurrentMonth.
            mTextPaint.setColor(mCalendar.get(Calendar.MONTH) == mCurrentMonth ? Color.WHITE : Color.GRAY);
            mTextPaint.setFakeBoldText(julianDay == today);
            float x = cell * i + cell / 2;
            canvas.drawText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)), x, getHeight() / 2f, mTextPaint);
            int drawn = 0;
            if (mItems != null) {
                for (WatchBaseItem item : mItems) {
                    if (drawn == MAX_MARKERS) break;
                    if (!item.isHeaderEvent() && item.getStartDay() == julianDay) {
                        // Forces full opacity whatever alpha the item colour carries.
                        mMarkerPaint.setColor(item.getColor() | 0xff000000);
                        // Dots sit at x - cell/5, x and x + cell/5 for the first, second and third
                        // item: with cell 40 that is 32, 40 and 48, each of radius about 2.9, at
                        // 80% of the row height.
                        canvas.drawCircle(x + (drawn - 1) * cell / 5, getHeight() * 0.8f, cell / 14, mMarkerPaint);
                        drawn++;
                    }
                }
            }
            mCalendar.add(Calendar.DATE, 1);
        }
    }
}
