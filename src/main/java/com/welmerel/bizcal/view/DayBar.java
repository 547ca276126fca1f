/*
 * Draws one day of a calendar as a narrow strip: all-day items become stacked horizontal stripes
 * at the top, timed events become vertical bars scaled to the configured core hours, and events
 * that fall outside those hours or overflow the all-day rows become small colored triangles below
 * the bar area. setEvents keeps only this day's items, and their column layout is computed by
 * EventUtil once onDraw has measured the canvas and derived pixels per minute. Each draw pass
 * recomputes geometry, paints the background, draws the bars (which also locate the highlighted
 * item), then dashed lines and an arrow marking that item. Gestures give touch feedback, report
 * single taps to the selection listener and forward long presses to the InvitesFragment, and are
 * ignored while that fragment has an active action mode.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.content.InvitesFragment;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.List;

public class DayBar extends View implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private Paint mPaintBG = new Paint();
	private Paint mPaintBorder = new Paint();
	private Paint mPaintTriangle = new Paint();
	private Paint mPaintBars = new Paint();
	private Path mPathTriangle = new Path();

	private int mWidth;
	private int mHeight;
	/**
	 * Full view width minus the strip reserved for the arrow on the right; backgrounds, stripes
	 * and highlight lines stop here.
	 */
	private float mWidthPerDay;

	/**
	 * Set when setEvents runs before the first draw, so onDraw computes positions once
	 * mPixelPerMinute is known.
	 */
	private boolean mComputePositions = false;
	private float mPixelPerMinute;
	/**
	 * The end minute and max column count of the last timed bar drawn, used to open a small gap
	 * between consecutive single-column bars.
	 */
	private int mBarsLastEndMinute;
	private int mBarsLastMaxCol;
	private float mWidthForBars;
	private float mWidthForConcurrentBars;
	private float mWidthForEvents;
	private float mIndentBars;
	private float mHeightForBars;
	private float mBarsStartX;
	private float mBarsStartY;
	private float mBarsTriangleHeight;
	private float mBarsTrianglePaddingTop;
	private int mCoreStartTime;
	private int mCoreEndTime;
	private float mBarsEventMinHeight;
	/**
	 * Holds only the items starting on mJulianDay, all-day items first; entries are cast to
	 * BaseItem when read.
	 */
	private ArrayList mEventList = new ArrayList<>();
	private int mBackgroundColor;
	private int mColorAdditionalEventsDefault;
	private int mColorBorderOverlappingEvents;
	private int mColorBorderOverlappingEventsDefault;
	private float mBarsTriangleWidth;
	private float mBarsTrianglePaddingBetween;
	private float mBarsTriangleMaxWidth;
	private int mBarsColorTriangleBeforeCoreHours;
	private int mBarsColorTriangleAfterCoreHours;
	/**
	 * Count of all-day stripes drawn in the current pass; once it reaches mMaxAllDayLines, further
	 * all-day items only tint the triangle.
	 */
	private int mBarsAllDayPos;
	private int mMaxAllDayLines;
	private float mHeightAllDayLine;
	private float mPaddingTextLeftRight;
	private float mPaddingAllDayLine;
	private float mPaddingAllDayLinesTop;
	private float mPaddingDayNumber;
	private GestureDetectorCompat mDetector;
	private MonthView.OnSingleDaySelectionChangedListener mOnSingleDaySelectionChangedListener;
	private int mJulianDay;
	private float mPaddingBarsRight;
	private float mPaddingBarsLeft;
	private boolean mTouched;
	private int mTouchedColor;
	private boolean mChecked;
	private int mCheckedColor;
	private int mHighlightedItemColor;
	private float mArrowAreaWidth;
	private float mArrowHeight;
	private float mArrowPaddingLeft;

	/**
	 * Vertical span of the highlighted item found in the current draw; both stay 0 when it was not
	 * drawn, which drawArrow treats as nothing to mark.
	 */
	private float mHighlightLineY1;
	private float mHighlightLineY2;

	/**
	 * The highlighted item is matched by this id together with its multi-day original begin, so
	 * each day-copy of a multi-day event is distinguished.
	 */
	private String mHighlightedItemId;
	private long mHighlightedItemMultiDayOriginalBegin;

	private InvitesFragment mInvitesFragment;

	/**
	 * Reads all dimensions and theme colors once; the background attribute is read as a direct
	 * color value, the other attributes as color resource references.
	 */
	public DayBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mChecked = false;
		mPaddingBarsRight = getResources().getDimension(R.dimen.invite_bars_padding);
		mPaddingBarsLeft = getResources().getDimension(R.dimen.invite_bars_padding);
		mArrowAreaWidth = getResources().getDimension(R.dimen.invite_arrow_area_width);
		mArrowHeight = getResources().getDimension(R.dimen.invite_arrow_height);
		mArrowPaddingLeft = getResources().getDimension(R.dimen.invite_arrow_padding_left);

		TypedValue tempValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.body_secondary_bg, tempValue, true);
		mBackgroundColor = tempValue.data;

		context.getTheme().resolveAttribute(R.attr.active_indicator, tempValue, true);
		mTouchedColor = ContextCompat.getColor(context, tempValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.agenda_item_timebox_checked, tempValue, true);
		mCheckedColor = ContextCompat.getColor(context, tempValue.resourceId);

		context.getTheme().resolveAttribute(R.attr.month_additional_events, tempValue, true);
		mColorAdditionalEventsDefault = ContextCompat.getColor(context, tempValue.resourceId);

		mPaintBars.setStyle(Paint.Style.FILL);

		mPaintTriangle.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintTriangle.setAntiAlias(true);
		mPaintTriangle.setStrokeWidth(1);

		mPaintBorder.setStyle(Paint.Style.STROKE);
		context.getTheme().resolveAttribute(R.attr.month_border_overlapping_events, tempValue, true);
		mColorBorderOverlappingEventsDefault = ContextCompat.getColor(context, tempValue.resourceId);
		mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		mPaintBorder.setStrokeWidth(0);

		mPaddingDayNumber = getResources().getDimension(R.dimen.month_day_number_padding_left_top);
		mPaddingTextLeftRight = getResources().getDimension(R.dimen.month_text_padding_left_right);
		mHeightAllDayLine = getResources().getDimension(R.dimen.month_height_all_day_line);
		mPaddingAllDayLine = getResources().getDimension(R.dimen.month_all_day_line_padding);
		// Keeps at least 2 px between all-day stripes even when the dimension resolves smaller.
		if(mPaddingAllDayLine < 2) {
			mPaddingAllDayLine = 2;
		}
		mPaddingAllDayLinesTop = mPaddingTextLeftRight/2;

		mPathTriangle.setFillType(Path.FillType.EVEN_ODD);

		// The view is its own touch listener, so every touch passes through onTouch into the
		// gesture detector.
		mDetector = new GestureDetectorCompat(context,this);
		this.setOnTouchListener(this);

		mMaxAllDayLines = Settings.Month.getMonthViewAllDayLines(context);

		float paddingTop = getResources().getDimension(R.dimen.month_bars_padding_top);
		mBarsEventMinHeight = getResources().getDimension(R.dimen.month_bars_event_min_height);
		if(mBarsEventMinHeight < 3) {
			mBarsEventMinHeight = 3;
		}
		mBarsStartY = (mHeightAllDayLine + mPaddingAllDayLine)*mMaxAllDayLines + mPaddingAllDayLinesTop + paddingTop;
		mBarsTriangleHeight = getResources().getDimension(R.dimen.month_bars_triangle_height);
		mBarsTriangleMaxWidth = getResources().getDimension(R.dimen.month_bars_triangle_max_width);
		mBarsTrianglePaddingTop = getResources().getDimension(R.dimen.month_bars_triangle_padding_top);
		mBarsTrianglePaddingBetween = getResources().getDimension(R.dimen.month_bars_triangle_padding_between);

		// Core hours are in minutes of the day, the same unit as the events' start and end minutes
		// they are compared with.
		mCoreStartTime = Settings.Time.getStartTime(context);
		mCoreEndTime = Settings.Time.getEndTime(context);

	}
	
	/**
	 * Must run before setEvents, which filters by mJulianDay, and before any single tap, which
	 * calls the listener set here.
	 */
	public void init(int julianDay, MonthView.OnSingleDaySelectionChangedListener listener) {
		mTouched = false;
		mJulianDay = julianDay;
		mOnSingleDaySelectionChangedListener = listener;
	}

	/**
	 * Converts the minimum bar height into a duration so short events reserve enough vertical
	 * space in the column layout; e.g. 3 px at 0.5 px per minute is 6 minutes, i.e. 360000 ms.
	 */
	private void computeEventPositions() {
		// minimum bar height expressed as a duration in milliseconds
		int minDurationMillis = Math.round(mBarsEventMinHeight/mPixelPerMinute*60000f);
		EventUtil.computePositions(mEventList, minDurationMillis, false, true);

		mComputePositions = false;
	}


	/**
	 * Expects the list to be sorted by start day: it skips earlier days and collects only the
	 * contiguous run that starts on mJulianDay; a null or empty list leaves this day empty.
	 */
	public void setEvents(List<BaseItem> events) {


		mEventList = new ArrayList<BaseItem>();
		if(events != null && events.size() > 0) {
			int size = events.size();
			int i = 0;

			while (i < size && events.get(i).getStartDay() < mJulianDay) {
				i++;
			}

			if(i < size) {
				while (i < size && events.get(i).getStartDay() == mJulianDay) {
					mEventList.add(events.get(i));
					i++;
				}
			}

			// mPixelPerMinute stays 0 until setValues has run in the first onDraw, so the
			// computation is deferred instead of dividing by zero.
			if(mPixelPerMinute == 0) {
				mComputePositions = true;
			} else {
				computeEventPositions();
			}
		}
	}

	/**
	 * Recomputes all geometry from the canvas on every draw, so size changes need no separate
	 * handling.
	 */
	private void setValues(Canvas canvas) {
		mWidth = canvas.getWidth();
		mHeight = canvas.getHeight();

		mWidthPerDay = mWidth - mArrowAreaWidth;

		mHeightForBars = mHeight - mPaddingDayNumber - mBarsStartY - mBarsTriangleHeight;
		mWidthForBars = mWidthPerDay - mPaddingBarsRight - mPaddingBarsLeft;
		// Overlapping bars each take 60% of the bar width; e.g. width 100, arrow area 20 and
		// paddings 4 give 72 px for bars, 43.2 px per concurrent bar and an indent of 14.4 px.
		mWidthForConcurrentBars = mWidthForBars*0.6f;
		mIndentBars = (mWidthForBars - mWidthForConcurrentBars)/2;
		mBarsStartX = mPaddingBarsLeft;
		// E.g. 120 px of bar height for core hours 480 to 1080 gives 0.2 px per minute.
		mPixelPerMinute = mHeightForBars/(mCoreEndTime - mCoreStartTime);
		mBarsTriangleWidth = Math.min(mWidthForBars/2 - mBarsTrianglePaddingBetween, mBarsTriangleMaxWidth);
		mWidthForEvents = mWidthPerDay - 2*mPaddingTextLeftRight;
	}

	/**
	 * The event must not be null. A timed highlighted event widens the core hours to include it so
	 * it shows as a bar rather than a triangle; the core range is only ever widened afterwards.
	 */
	public void setHighlightedEvent(Event event) {
		mHighlightedItemId = event.getItemId();
		mHighlightedItemMultiDayOriginalBegin = event.getMultiDayOriginalBegin();
		mHighlightedItemColor = event.getColor();
		if(!event.isAllDay()) {
			if(event.getStartMinute() < mCoreStartTime) {
				mCoreStartTime = event.getStartMinute();
			}
			if(event.getEndMinute() > mCoreEndTime) {
				mCoreEndTime = event.getEndMinute();
			}
		}
		requestLayout();
	}

	private void drawBackground(Canvas canvas) {
		// Checked state wins over touch feedback, which wins over the plain background; the arrow
		// strip stays unpainted.
		mPaintBG.setColor(mChecked ? mCheckedColor : (mTouched ? mTouchedColor : mBackgroundColor));

		canvas.drawRect(0, 0, mWidthPerDay, mHeight, mPaintBG);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Geometry must be set before the deferred position computation, and bars must be drawn
		// before the highlight lines and arrow because drawing the bars sets mHighlightLineY1 and
		// mHighlightLineY2.
		setValues(canvas);
		drawBackground(canvas);

		if(mComputePositions && mPixelPerMinute > 0) {
			computeEventPositions();
		}

		drawEventsForDayAsBars(canvas);
		drawHighlightedItemLines(canvas);
		drawArrow(canvas);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false during an action mode lets the gesture go elsewhere. Touches right of
		// the event text width are accepted so the detector keeps tracking them, but give no
		// feedback.
		if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()) {
			return false;
		}
		if(e.getX() > mWidthForEvents) {
			return true;
		}
		mTouched = true;
		if(mInvitesFragment != null) {
			mInvitesFragment.setTouchFeedBackOnDayBar(true);
		}
		invalidate();
		return true;
	}

	/**
	 * Invalidates only when the feedback state actually changes.
	 */
	public void removeTouchFeedback() {
		if (mTouched) {
			mTouched = false;
			invalidate();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()) {
			return false;
		}
		// Up, pointer-up and cancel that the detector did not consume still clear the feedback;
		// masking drops the pointer index from the action. Returning true keeps the rest of the
		// gesture coming to this view.
		if (!mDetector.onTouchEvent(event)) {
			int action = event.getAction();
			action = action & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
				removeTouchFeedback();
			}
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scrolling or flinging cancels the pressed look; returning false leaves the motion
		// unconsumed by this gesture.
		removeTouchFeedback();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(mInvitesFragment != null) {
			// Forwards the highlighted item, not whatever lies under the finger.
			mInvitesFragment.performLongClick(mHighlightedItemId, mHighlightedItemMultiDayOriginalBegin);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		removeTouchFeedback();
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(mInvitesFragment != null && mInvitesFragment.hasActiveActionMode()) {
			return false;
		}
		// Reports this day to the listener set in init, then clears the touch feedback.
		mOnSingleDaySelectionChangedListener.onSingleDaySelectionChanged(0, false, mJulianDay, null);
		removeTouchFeedback();
		return true;
	}

	/**
	 * Draws two dashed lines across the day width at the highlighted item's top and bottom, with
	 * dashes and gaps of equal length.
	 */
	private void drawHighlightedItemLines(Canvas canvas) {
		Paint highlightLinePaint = new Paint();
		highlightLinePaint.setColor(mHighlightedItemColor);
		float strokeWidth = getResources().getDimension(R.dimen.invite_dotted_line_stroke_width);
		highlightLinePaint.setStrokeWidth(strokeWidth);
		highlightLinePaint.setStyle(Paint.Style.STROKE);

		Path linesPath = new Path();
		linesPath.moveTo(0, mHighlightLineY1);
		linesPath.lineTo(mWidthPerDay, mHighlightLineY1);
		linesPath.moveTo(0, mHighlightLineY2);
		linesPath.lineTo(mWidthPerDay, mHighlightLineY2);

		float interval = getResources().getDimension(R.dimen.invite_dotted_line_interval);
		float[] intervals = {interval, interval};
		highlightLinePaint.setPathEffect(new DashPathEffect(intervals, 0));

		canvas.drawPath(linesPath, highlightLinePaint);
	}

	private void drawArrow(Canvas canvas) {
		// Both Y values are 0 when no highlighted item was drawn in this pass.
		if(mHighlightLineY1 == 0 && mHighlightLineY2 == 0) {
			return;
		}
		Paint arrowPaint = new Paint();
		arrowPaint.setColor(mHighlightedItemColor);
		// Midpoint of the highlighted span, e.g. lines at 50 and 70 give 60.
		float lineCenterY = mHighlightLineY1 + (mHighlightLineY2 - mHighlightLineY1)/2;

		float arrowHeight = mArrowHeight;
		Path arrowPath = new Path();
		arrowPath.moveTo(mWidth, lineCenterY - arrowHeight/2);
		arrowPath.lineTo(mWidth, lineCenterY + arrowHeight/2);
		// The arrow's base sits on the right edge and its tip points left into the arrow strip,
		// mArrowPaddingLeft in from the strip's left edge.
		arrowPath.lineTo(mWidth - mArrowAreaWidth + mArrowPaddingLeft, lineCenterY);
		arrowPath.close();
		canvas.drawPath(arrowPath, arrowPaint);
	}

	public void toggleChecked() {
		mChecked = !mChecked;
		invalidate();
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public void setFragment(InvitesFragment fragment) {
		mInvitesFragment = fragment;
	}

	private void drawEventsForDayAsBars(Canvas canvas) {

		/** number of all-day lines already drawn */
		mBarsAllDayPos = 0;
		mHighlightLineY1 = 0;
		mHighlightLineY2 = 0;
		mBarsLastEndMinute = 0;
		mBarsLastMaxCol = 0;
		mBarsColorTriangleBeforeCoreHours = -1;
		mBarsColorTriangleAfterCoreHours = -1;

		mColorBorderOverlappingEvents = -2;


		int numEvents = 0;

		// All-day items must lead the list; the loop stops at the first timed item.
		while(numEvents < mEventList.size() && ((BaseItem) mEventList.get(numEvents)).drawAsAllDay()) {
			BaseItem event = (BaseItem) mEventList.get(numEvents);
			drawOneEventAsBar(canvas, event);
			numEvents++;
		}

		// draw column by column; the last pass draws all columns from 2 on
		boolean concurrentEvents = true;
		for(int col = 0; col < 3 && concurrentEvents; col++) {

			concurrentEvents = false;
			for (int x = numEvents; x < mEventList.size(); x++) {

				BaseItem event = (BaseItem) mEventList.get(x);
				if(event.getColumn() == col || (col == 2 && event.getColumn() >= 2)) {

					drawOneEventAsBar(canvas, event);
				} else if(event.getColumn() > col){
					concurrentEvents = true;
				}
			}
		}

		if(mBarsColorTriangleAfterCoreHours != -1) {
			drawTriangle(mBarsStartX + mWidthForBars - mBarsTriangleWidth, mBarsStartY + mHeightForBars, mBarsColorTriangleAfterCoreHours, canvas, true);
		}

		if(mBarsColorTriangleBeforeCoreHours != -1) {
			drawTriangle(mBarsStartX, mBarsStartY + mHeightForBars, mBarsColorTriangleBeforeCoreHours, canvas, false);
		}

		// Restores the default border color if this pass changed the shared paint.
		if(mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
			mPaintBorder.setColor(mColorBorderOverlappingEventsDefault);
		}
	}

	/**
	 * Draws one item as an all-day stripe or a timed bar, or only records its color for a
	 * triangle; it also updates the per-pass state used by drawEventsForDayAsBars.
	 */
	private void drawOneEventAsBar(Canvas canvas, BaseItem event) {

		if(event.drawAsAllDay()) {

			if(mBarsAllDayPos < mMaxAllDayLines) {
				int daysForEvent = MonthView.getDaysForEvent(event);
				// A continuation of a multi-day item starts at the left edge, and only single-day
				// true all-day items keep a right margin, so multi-day stripes run into the
				// neighbouring day.
				float leftSpace = event.isMultiDayDuplicate() ? 0 : mPaddingTextLeftRight/2;
				float rightSpace = daysForEvent <= 1 ? mPaddingTextLeftRight/2 : 0;
				rightSpace = event.isAllDay() || event.isExchangeAllDay() ? rightSpace : 0;
				setBarColor(event);

				// Row n spans from (h + p)·n + top to h·(n + 1) + p·n + top, widened by half a
				// pixel on each side; e.g. h 10, p 2, top 3 and n 1 give 15 to 25.
				canvas.drawRect(leftSpace - 0.5f, (mHeightAllDayLine + mPaddingAllDayLine)*mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f, mWidthPerDay - rightSpace + 0.5f, (mHeightAllDayLine)*(mBarsAllDayPos + 1) + mPaddingAllDayLine*mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f, mPaintBars);

				if(mHighlightedItemId != null &&
						mHighlightedItemId.equals(event.getItemId()) &&
						mHighlightedItemMultiDayOriginalBegin == event.getMultiDayOriginalBegin()) {
					mHighlightLineY1 = (mHeightAllDayLine + mPaddingAllDayLine)*mBarsAllDayPos + mPaddingAllDayLinesTop - 0.5f;
					mHighlightLineY2 = (mHeightAllDayLine)*(mBarsAllDayPos + 1) + mPaddingAllDayLine*mBarsAllDayPos + mPaddingAllDayLinesTop + 0.5f;
				}

				mBarsAllDayPos++;
			} else {
				// Overflowing all-day items feed the triangle after the core hours; one color is
				// kept if every such item shares it, otherwise the default "additional events"
				// color is used.
				if(mBarsColorTriangleAfterCoreHours == -1) {
					mBarsColorTriangleAfterCoreHours = event.getColor();
				} else {
					if(event.getColor() != mBarsColorTriangleAfterCoreHours) {
						mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
					}
				}
			}
		} else {

			int eventBarStartMinute = event.getStartMinute();
			int eventBarEndMinute = event.getEndMinute();

			/* e.g. for multi-day events */
			if(event.getMultiDayOriginalStartDay() != event.getStartDay()) {
				// event starts on former day, so set start minute to 00:00
				eventBarStartMinute = 0;
			} else if(event.getStartDay() != event.getEndDay()) {
				// Event spans multiple days, but starts on this one; set end minute to 24:00
				eventBarEndMinute = 24*60;
			}
			// otherwise, the event only spans this one day - no need to change anything

			// The event is drawn as a bar if it overlaps the core hours; an event that only touches
			// the start or end of the core hours is drawn only if it has no duration.
			// All other events are shown by the triangles above or below the core hours.
			if ((eventBarEndMinute >= mCoreStartTime &&
					eventBarStartMinute <= mCoreEndTime) &&
					!(eventBarEndMinute == mCoreStartTime && eventBarEndMinute != eventBarStartMinute) &&
					!(eventBarStartMinute == mCoreEndTime && eventBarEndMinute != eventBarStartMinute)) {

				// Bars are clipped to the core hours, and a multi-day continuation always starts
				// at core start.
				if(eventBarStartMinute < mCoreStartTime || event.isMultiDayDuplicate()) {
					eventBarStartMinute = mCoreStartTime;
				}

				if(eventBarEndMinute > mCoreEndTime || event.getEndDay() > event.getStartDay()) {
					eventBarEndMinute = mCoreEndTime;
				}

				int col = event.getColumn();
				// Columns 3 and above share column 2's position.
				col = col >= 3 ? 2 : col;

				// E.g. 30 minutes at 0.2 px per minute is 6 px, raised to the minimum bar height
				// when shorter.
				float hBar = (eventBarEndMinute - eventBarStartMinute)*mPixelPerMinute;
				if(hBar < mBarsEventMinHeight) {
					hBar = mBarsEventMinHeight;
				}

				float left = 0;
				float right = 0;
				int maxColumns = event.getMaxColumns();
				if(maxColumns > 1) {
					int indexForBar = col;
					// Column 0 is rightmost and later columns shift left; with 72 px of bar width,
					// two columns give lefts 32.8 and 4, while three columns use the 14.4 px
					// indent and give 32.8, 18.4 and 4.
					float indent = maxColumns == 2 ? (mWidthForBars - mWidthForConcurrentBars) : mIndentBars;

					left = mBarsStartX + (mWidthForBars - mWidthForConcurrentBars) - indexForBar*indent;
					right = left + mWidthForConcurrentBars;
				} else {
					left = mBarsStartX;
					right = left + mWidthForBars;
				}
				float top = mBarsStartY + (eventBarStartMinute - mCoreStartTime)*mPixelPerMinute;
				float bottom = top + hBar;

				// A single-column bar starting exactly where the previous bar ended is pushed down
				// 1 or 2 px so the two stay visually separate.
				if(maxColumns == 1 && mBarsLastEndMinute == eventBarStartMinute) {
					top += (mBarsLastMaxCol > 1) ? 1 : 2;
				}

				setBarColor(event);
				canvas.drawRect(left, top, right, bottom, mPaintBars);

				if (maxColumns > 1) {
					// The border color is resolved once per pass and written to the shared paint
					// only when it differs from the default.
					if (mColorBorderOverlappingEvents == -2) {
						mColorBorderOverlappingEvents = getColorBorderOverlappingEvents();
						if(mColorBorderOverlappingEvents != mColorBorderOverlappingEventsDefault) {
							mPaintBorder.setColor(mColorBorderOverlappingEvents);
						}
					}
					canvas.drawRect(left, top, right, bottom, mPaintBorder);
				}

				mBarsLastEndMinute = eventBarEndMinute;
				mBarsLastMaxCol = maxColumns;

				if (mHighlightedItemId != null &&
						mHighlightedItemId.equals(event.getItemId()) &&
						mHighlightedItemMultiDayOriginalBegin == event.getMultiDayOriginalBegin()) {
					mHighlightLineY1 = top;
					mHighlightLineY2 = bottom;
				}

			} else {

				// Events ending at or before core start feed the left triangle; the rest feed the
				// right one, with the same single-color or default-color rule as the all-day
				// overflow.
				if (eventBarEndMinute <= mCoreStartTime) {
					if(mBarsColorTriangleBeforeCoreHours == -1) {
						mBarsColorTriangleBeforeCoreHours = event.getColor();
					} else {
						if(event.getColor() != mBarsColorTriangleBeforeCoreHours) {
							mBarsColorTriangleBeforeCoreHours = mColorAdditionalEventsDefault;
						}
					}
				} else {

					if(mBarsColorTriangleAfterCoreHours == -1) {
						mBarsColorTriangleAfterCoreHours = event.getColor();
					} else {
						if(event.getColor() != mBarsColorTriangleAfterCoreHours) {
							mBarsColorTriangleAfterCoreHours = mColorAdditionalEventsDefault;
						}
					}
				}

			}
		}
	}

	private int getColorBorderOverlappingEvents() {
		// Borders around overlapping bars use the day's background color, so adjacent bars look
		// separated.
		return mBackgroundColor;
	}

	private void setBarColor(BaseItem item) {
		mPaintBars.setColor(item.getColor());
	}

	// pointsDown == true -> triangle points down; otherwise it points up
	private void drawTriangle(float left, float top, int color, Canvas canvas, boolean pointsDown) {

		mPathTriangle.reset();
		// The padding moves the base or tip down and is subtracted from the height, keeping the
		// triangle within mBarsTriangleHeight.
		top = top + mBarsTrianglePaddingTop;

		if(pointsDown) {
			mPathTriangle.moveTo(left, top);
			mPathTriangle.lineTo(left + mBarsTriangleWidth, top);
			mPathTriangle.lineTo(left + mBarsTriangleWidth/2, top + mBarsTriangleHeight - mBarsTrianglePaddingTop);
		} else {
			mPathTriangle.moveTo(left, top + mBarsTriangleHeight - mBarsTrianglePaddingTop);
			mPathTriangle.lineTo(left + mBarsTriangleWidth, top + mBarsTriangleHeight - mBarsTrianglePaddingTop);
			mPathTriangle.lineTo(left + mBarsTriangleWidth/2, top);
		}
		mPathTriangle.close();

		mPaintTriangle.setColor(color);
		canvas.drawPath(mPathTriangle, mPaintTriangle);
	}
}
