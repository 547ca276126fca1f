/*
 * Shows calendar events as invitations in a list with sticky date headers, filtered by the user's
 * own response status, which is chosen from a spinner placed in the toolbar. Events are loaded for
 * the Julian day window [mMinDay, mMaxDay]: onResume registers this fragment as a loader listener
 * and requests that window, and onLoadComplete hands full results to a background attendee task.
 * filterEventsWithAttendees then picks the rows for the current filter, and updateListView passes
 * them to the adapter while keeping the scroll place. The inner adapter draws accept, maybe and
 * decline buttons and attendee badges per row. Response changes go through changeStatus, directly
 * or after a dialog whose answer returns in onActivityResult. Without the feature checked by
 * ProUtil, filters other than 0 and rows past mIndexEndOfFreeInvites open the upgrade screen
 * instead.
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.gopro.features.data.ProFeaturesBusinessFeaturesKt;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DayBar;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.PseudoContactBadge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InvitesFragment extends BaseContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EventLoader2.LoadCompleteListener, AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, MonthView.LoadRequestListener,
        MonthView.OnSingleDaySelectionChangedListener {

    private MainActivity mActivity;
    protected StickyListHeadersListView mListView;
    protected InvitesAdapter mAdapter;
    /**
     * Header id of the first visible row; onScroll updates the activity's shown time only when
     * this changes.
     */
    private int firstHeaderId;
    /**
     * mMinDay and mMaxDay bound the loaded window in Julian days; a value of 0 in mMaxDay means
     * the window has not been set yet.
     */
    protected int mMaxDay;
    protected int mMinDay;
    protected String mQuery;
    private Spinner mSpinner;
    /**
     * Number of days the window grows when a load row at the top or bottom of the list is clicked.
     */
    protected int mReloadInterval = 49;
    /**
     * Future invite counts indexed by filter value (0 all, 1 no answer or invited, 2 accepted, 3
     * tentative, 4 declined, 5 organized by the user), rebuilt on each call to
     * filterEventsWithAttendees.
     */
    public int[] mCountFutureInvites = new int[6];
    /**
     * Read by getDatePosition to choose the first not yet ended event of today; it is never
     * changed within this class.
     */
    public boolean mFirstLoading = true;
    /**
     * Current filter value, using the same indices as mCountFutureInvites, and independent of the
     * spinner position when the declined entry is hidden.
     */
    private int mFilter;
    /**
     * Set by performLongClick so that the item click that follows a long press on a day bar is
     * ignored.
     */
    private boolean mLongClickOnDayBarPerformed = false;
    private boolean mTouchFeedbackOnDayBar = false;
    protected LinearLayout mEmptyView;
    protected View mEmptyViewArrow;
    protected TextView mEmptyViewText;
    protected View mLoadingView;
    private LoadAttendeesForInvitesTask mLoadAttendeesTask;
    public InvitesSpinnerAdapter mSpinnerAdapter;
    /**
     * List index (row position minus one) of the last invite a free user may open; -1 turns the
     * lock off in both onItemClick and getView.
     */
    public int mIndexEndOfFreeInvites = -1;
    public List mAllEvents;
    public boolean mHideDeclinedEvents;
    public ArrayList mEventsWithAttendees;
    /**
     * When set, updateEmptyViews marks the stored time range once the next load has finished.
     */
    private boolean mMarkDateRangeOnLoadComplete = false;
    private long mMinTimeMarkDateRange;
    private long mMaxTimeMarkDateRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invites, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Leaves the views unset when the required calendar permission is missing, so the rest of
        // the setup only runs once access is granted.
        if (StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(mActivity))
            return;

        int today = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
        // Keeps an existing window when the fragment instance outlives its view; otherwise the
        // window comes from saved state or starts at the shown day, e.g. day 2460000 gives 2460000
        // to 2460060.
        if (mMaxDay == 0) {
            if (savedInstanceState == null) {
                initDaysAround(today);
            } else {
                mMinDay = savedInstanceState.getInt("min");
                mMaxDay = savedInstanceState.getInt("max");

                // A restored window that no longer contains the shown day is replaced, so the list
                // does not open on a range that misses it.
                if (today < mMinDay || mMaxDay < today)
                    initDaysAround(today);

            }
        }

        final Toolbar toolbar = mActivity.getToolbar();

        mSpinner = (Spinner) LayoutInflater.from(toolbar.getContext())
                .inflate(R.layout.toolbar_spinner, toolbar, false);

        String[] filterEntries = mActivity.getResources().getStringArray(R.array.invites_spinner_dropdown_entries);

        mHideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(mActivity);

        // With declined events hidden, entry 4 (declined) is dropped from the spinner, e.g. six
        // entries become five and the old entry 5 (organized) moves to position 4.
        if (mHideDeclinedEvents) {
            String[] temp = filterEntries;
            int count = 0;
            filterEntries = new String[temp.length - 1];
            for (int i = 0; i < temp.length; i++) {
                if(i != 4) {
                    filterEntries[count] = temp[i];
                    count++;
                }
            }
        }

        mSpinnerAdapter = new InvitesSpinnerAdapter(mActivity, getString(R.string.invites), filterEntries);
        mSpinner.setAdapter(mSpinnerAdapter);
        int filter = SettingsHelper.Invites.getInvitesFilterSelected(mActivity);
        // Maps the stored filter to a spinner position; organized (5) sits at position 4 when the
        // declined entry is missing.
        int position = (mHideDeclinedEvents && filter == 5) ? 4 : filter;

        mSpinner.setSelection(position);
        // Set before the listener is attached so that a selection event for the stored position
        // finds no change and neither saves nor refilters.
        mFilter = filter;
        mSpinner.setOnItemSelectedListener(this);
        // The title is cleared so the spinner stands in for it; onDestroyView removes the spinner
        // from the toolbar again.
        toolbar.setTitle(null);
        toolbar.addView(mSpinner);

        if (getView() != null) {
            mListView = (StickyListHeadersListView) getView().findViewById(R.id.agenda_list);
            mAdapter = new InvitesAdapter((MainActivity) getActivity(), mListView);
            mAdapter.setEmptyMessage(getString(R.string.invites_empty));
            mListView.setAdapter(mAdapter);
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setOnScrollListener(this);
            mListView.setOnItemClickListener(this);
            mListView.setOnItemLongClickListener(this);
            mListView.setAreHeadersSticky(true);
            mListView.setClipToPadding(false);

            mEmptyView = (LinearLayout) getView().findViewById(R.id.agenda_empty);
            mEmptyViewArrow = getView().findViewById(R.id.agenda_empty_arrow);
            mEmptyViewText = (TextView) getView().findViewById(R.id.agenda_empty_text);
            mLoadingView = getView().findViewById(R.id.invites_loading);
            // Stays visible until updateEmptyViews runs after a load and hides it.
            mLoadingView.setVisibility(View.VISIBLE);

            // Restores a multiple selection saved in onSaveInstanceState by reopening the action
            // mode with those ids.
            if (savedInstanceState != null) {
                ArrayList<String> ids = savedInstanceState.getStringArrayList("multiselection");
                if (ids != null && ids.size() > 0)
                    mAdapter.startActionMode(ids);
            }

            mActivity.showAds();
        }
    }

    /**
     * Sets a window from the given day to 60 days after it, with no days before it.
     */
    protected void initDaysAround(int today) {
        mMinDay = today;
        mMaxDay = today + 60;
    }

    @Override
    public void onResume() {
        // Every resume refreshes today's marker and reloads the whole window, using the same
        // bounds for both ranges passed to the loader.
        super.onResume();

        if (mAdapter != null)
            mAdapter.updateToday();

        mActivity.addLoaderListener(this);
        mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, null, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops load results from arriving while paused and cancels a running attendee task so it
        // cannot deliver stale results.
        mActivity.removeLoaderListener(this);

        if (mLoadAttendeesTask != null && !mLoadAttendeesTask.isCancelled())
            mLoadAttendeesTask.cancel(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mActivity.getToolbar().removeView(mSpinner);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("min", mMinDay);
        outState.putInt("max", mMaxDay);
        // Stored for the host; this class never reads it back.
        outState.putBoolean("moveto", true);

        // Saves the ids of selected rows so onActivityCreated can restart the action mode after
        // recreation.
        if (mAdapter != null && mAdapter.getSelectedIds() != null)
            outState.putStringArrayList("multiselection", mAdapter.getSelectedIds());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_agenda, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Creating events and searching in the view are hidden here, and go-to is moved to the
        // overflow menu.
        menu.findItem(R.id.main_create).setVisible(false);
        menu.findItem(R.id.main_goto).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.main_search_in_view).setVisible(false);

        updateEmptyViewArrow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public boolean showMainMenu() {
        return !hasActiveActionMode();
    }

    public boolean hasActiveActionMode() {
        return mAdapter != null && mAdapter.isActionModeActive();
    }

    /**
     * Partial results and results for a query other than the current one are ignored;
     * TextUtils.equals treats two null queries as equal.
     */
    @Override
    public void onLoadComplete(List events, HashMap lookupDays, boolean partialComplete, String query, ArrayList allEvents, int minDay, int maxDay) {
        if (!partialComplete && TextUtils.equals(query, mQuery)) {
            if (events == null) {
                // A null event list makes updateEmptyViews show the loading view as the list's
                // empty view.
                mAdapter.setEvents(null, -1, false, mMinDay, mMaxDay);
                updateEmptyViews();
            } else {
                // Only the newest attendee task may finish, so a task still running for an older
                // load is cancelled first.
                if (mLoadAttendeesTask != null && !mLoadAttendeesTask.isCancelled())
                    mLoadAttendeesTask.cancel(true);

                // The task gets the same feature check that locks filters and rows elsewhere in
                // this class.
                mLoadAttendeesTask = new LoadAttendeesForInvitesTask(InvitesFragment.this, events, ProUtil.isFeatureEnabled(null, mActivity, 4));
                mLoadAttendeesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns the rows for mFilter and refills mCountFutureInvites on the way; null input gives an
     * empty list with all counts at zero.
     */
    public ArrayList filterEventsWithAttendees(ArrayList allEvents) {
        Arrays.fill(mCountFutureInvites, 0);
        ArrayList filteredEvents = new ArrayList<>();

        if (allEvents == null)
            return filteredEvents;

        for (BaseItem item : (ArrayList<BaseItem>) allEvents) {
            Event event = (Event) item;

            // The event's stored self status is the fallback, used only when no attendee entry
            // belongs to the user.
            int attendeeStatus = event.getSelfAttendeeStatus();
            EventAttendee selfAttendee = null;
            ArrayList<EventAttendee> attendees = event.getAttendees(mActivity.getContentResolver());
            String calendarAccountName = item.getAccountName();
            String calendarOwnerName = event.getOwnerAccount();
            // The user's entry is the first attendee whose email equals the calendar account name
            // or the owner account.
            for (EventAttendee attendee : attendees)
                if (attendee.getEmail() != null && (attendee.getEmail().equals(calendarAccountName) || attendee.getEmail().equals(calendarOwnerName))) {
                    selfAttendee = attendee;
                    break;
                }

            if (selfAttendee != null)
                attendeeStatus = selfAttendee.getStatus();

            // map the attendee status to its filter index; 0 means it is counted in no status filter
            switch (attendeeStatus) {
                case Attendees.ATTENDEE_STATUS_NONE:
                case Attendees.ATTENDEE_STATUS_INVITED:
                    attendeeStatus = 1;
                    break;
                case Attendees.ATTENDEE_STATUS_ACCEPTED:
                    attendeeStatus = 2;
                    break;
                case Attendees.ATTENDEE_STATUS_TENTATIVE:
                    attendeeStatus = 3;
                    break;
                case Attendees.ATTENDEE_STATUS_DECLINED:
                    attendeeStatus = 4;
                    break;
                default:
                    attendeeStatus = 0;
                    break;
            }

            // Being the organizer is counted apart from the response, so one event can count under
            // index 5 and under a status index.
            boolean isOrganizer = false;
            if (selfAttendee != null && selfAttendee.getRelationship() == Attendees.RELATIONSHIP_ORGANIZER)
                isOrganizer = true;
            // An event counts as future while its end is after now, e.g. an organized, accepted
            // event ending tomorrow adds one to counts 5, 2 and 0.
            long timeNow = System.currentTimeMillis();
            if (isOrganizer) {
                if (mFilter == 5)
                    filteredEvents.add(item);
                if (item.getEnd() > timeNow)
                    mCountFutureInvites[5]++;
            }
            if (attendeeStatus != 0) {
                if (mFilter == attendeeStatus)
                    filteredEvents.add(item);
                if (item.getEnd() > timeNow)
                    mCountFutureInvites[attendeeStatus]++;
            }
            if (item.getEnd() > timeNow)
                mCountFutureInvites[0]++;
        }

        // Filter 0 returns the input list itself, not the collected list, so every event is shown.
        if (mFilter == 0)
            return allEvents;

        return filteredEvents;
    }

    protected void updateEmptyViews() {
        // Until events exist, the loading view acts as the empty view; once a list is set, the
        // empty view and the loading view are both hidden.
        if (mAdapter.getEvents() == null) {
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mListView.setEmptyView(null);
            mEmptyView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
        updateEmptyViewArrow();

        // Runs a range mark deferred by markDateRange only once, now that the widened window has
        // loaded.
        if (mMarkDateRangeOnLoadComplete) {
            mMarkDateRangeOnLoadComplete = false;
            markDateRange(mMinTimeMarkDateRange, mMaxTimeMarkDateRange);
        }
    }

    /**
     * Points the empty view's arrow at the create item: its width is the item's screen x plus half
     * the item width plus half the arrow width, e.g. 900 + 60 + 24 = 984 pixels.
     */
    protected void updateEmptyViewArrow() {
        View createItem = mActivity.findViewById(R.id.main_create);
        if (mEmptyView != null && createItem != null) {
            int[] location = new int[2];
            createItem.getLocationOnScreen(location);
            mEmptyViewArrow.getLayoutParams().width = location[0] + (createItem.getWidth() / 2)
                    + (getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) / 2);
            mEmptyViewArrow.setVisibility(View.VISIBLE);
        } else if (mEmptyView != null) {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks the range right away only if both of its days lie strictly inside the window;
     * otherwise it widens the window with one day of margin and defers the mark to
     * updateEmptyViews.
     */
    public void markDateRange(long minDate, long maxDate) {
        if (mAdapter != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(minDate);
            int minJulianDay = SharedDateTimeUtil.getJulianDay(cal);

            cal.setTimeInMillis(maxDate);
            int maxJulianDay = SharedDateTimeUtil.getJulianDay(cal);

            if (mMinDay < minJulianDay && mMaxDay > maxJulianDay) {
                mAdapter.markDateRange(minDate, maxDate, false);
            } else {
                mMarkDateRangeOnLoadComplete = true;
                mMinTimeMarkDateRange = minDate;
                mMaxTimeMarkDateRange = maxDate;
                // Example: window 100 to 160 and a range on days 90 to 95 give a new mMinDay of
                // 89, while mMaxDay stays 160.
                mMinDay = Math.min(mMinDay, minJulianDay - 1);
                mMaxDay = Math.max(mMaxDay, maxJulianDay + 1);
            }
        }
        // Calling onResume re-registers the listener and reloads the window, which also applies
        // any widened bounds.
        onResume();
    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    public void setTouchFeedBackOnDayBar(boolean touchFeedBackOnDayBar) {
        mTouchFeedbackOnDayBar = touchFeedBackOnDayBar;
    }

    /**
     * Touch feedback on day bars is cleared once, on the first scroll after
     * setTouchFeedBackOnDayBar(true).
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mTouchFeedbackOnDayBar) {
            mTouchFeedbackOnDayBar = false;

            try {
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
                    // Child views are indexed from the first visible row, hence the offset from
                    // firstVisibleItem.
                    View child = view.getChildAt(i - firstVisibleItem);
                    if (child != null) {
                        DayBar dayBar = (DayBar) child.findViewById(R.id.invite_item_daybar);
                        if (dayBar != null) {
                            dayBar.removeTouchFeedback();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

        int headerId = (int) mAdapter.getHeaderId(firstVisibleItem);
        if (firstHeaderId != headerId) {
            firstHeaderId = headerId;
            BaseItem item = null;
            // A row with header id -1 has no date; the next row's item is used if that row has a
            // header.
            if (headerId == -1) {
                if ((int) mAdapter.getHeaderId(firstVisibleItem + 1) != -1)
                    item = mAdapter.getItem(firstVisibleItem + 1);
            } else
                item = mAdapter.getItem(firstVisibleItem);
            if (item != null) {
                long shownTime = item.getBegin();
                // All-day begins are shifted by the default time zone's raw offset, which leaves
                // daylight saving out.
                if (item.isAllDay())
                    shownTime -= TimeZone.getDefault().getRawOffset();

                mActivity.setShownTime(shownTime, false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void updateShownTime(boolean updateAgendaView, boolean animate) {
        if (updateAgendaView) {
            int today = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
            // The window is treated as half open here: a selected day equal to mMaxDay also resets
            // it around that day and reloads.
            if (!(mMinDay <= today && today < mMaxDay)) {
                // Detached so that list scrolling does not change the shown time during the
                // reload; it is not attached again within this class.
                mListView.setOnScrollListener(null);
                initDaysAround(today);
                mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, null, false);
            } else
                mListView.setSelection(getDatePosition(mAdapter.getEvents(), null, today) + 1);
        }
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Swallows the click that follows a long press on a day bar, see performLongClick.
        if (mLongClickOnDayBarPerformed) {
            mLongClickOnDayBarPerformed = false;
            return;
        }

        if ((position == 1 && id == -4))
            return;

        // The first and last rows load more days, e.g. a click on row 0 with window 100 to 160
        // makes it 51 to 160.
        if (position == 0) {
            mMinDay -= mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, null, false);
        } else if (position == mListView.getCount() - 1) {
            mMaxDay += mReloadInterval;
            mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, null, false);
        } else {
            // In action mode a click toggles the row's selection through its colored box instead
            // of opening the event.
            if (mAdapter.isActionModeActive()) {
                ColoredBox colorBox = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
                colorBox.callOnClick();
                return;
            }

            // For free users, rows past the list index mIndexEndOfFreeInvites (row position - 1) open
            // the upgrade screen instead of the event.
            if (!ProUtil.isFeatureEnabled(null, mActivity, 4) && mIndexEndOfFreeInvites != -1 && position - 1 > mIndexEndOfFreeInvites) {
                Intent goProIntent = GoProActivity.getIntent(mActivity, ProFeaturesBusinessFeaturesKt.getProFeature_Invites());
                startActivityForResult(goProIntent, -1);
                return;
            }

            BaseItem item = (BaseItem) mListView.getItemAtPosition(position);
            mActivity.showEvent(item, position);
        }
    }

    /**
     * Ordinary rows start or extend the selection and consume the long press; load rows and rows
     * with id -4 return false.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!(position == 0 || position == mListView.getCount() - 1 || id == -4)) {
            ColoredBox colorBox = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
            colorBox.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Selects the event with this item id and original begin, coming from a long press on a day
     * bar; nothing happens if no row matches.
     */
    public void performLongClick(String itemId, long originalBegin) {
        List<BaseItem> events = mAdapter.getEvents();

        int position = 0;
        // Finds the row by item id together with its original begin, so one occurrence is matched
        // among a series.
        while (position < events.size() && !(events.get(position).getItemId().equals(itemId) && events.get(position).getMultiDayOriginalBegin() == originalBegin)) {
            position++;
        }

        if (position < events.size()) {
            mAdapter.itemSelected(events.get(position).getId());
            mLongClickOnDayBarPerformed = true;
        }
    }

    /**
     * Returns an index into events, 0 for null or empty input, and the last index when no event
     * matches.
     */
    private int getDatePosition(List events, String eventFromClickId, int julianDay) {
        if(events != null) {
            int count = events.size();
            for (int i = 0; i < count; i++) {
                BaseItem item = (BaseItem) events.get(i);
                // On first loading of today without a clicked event, picks the first event of
                // today that has not yet ended, or else the first event after today.
                if (mFirstLoading && eventFromClickId == null && julianDay == SharedDateTimeUtil.getJulianDay(Calendar.getInstance())) {
                    if ((item.getStartDay() == julianDay && item.getEnd() > System.currentTimeMillis()) || item.getStartDay() > julianDay)
                        return i;
                } else if ((item.getId().equals(eventFromClickId) && item.getStartDay() == julianDay)
                        || eventFromClickId == null && item.getStartDay() == julianDay
                        || item.getStartDay() > julianDay) {
                    return i;
                }
            }
            return Math.max(events.size() - 1, 0);
        } else
            return 0;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int index, long id) {
        // Free users may only use filter 0; any other choice opens the upgrade screen and moves
        // the spinner back to the first entry.
        if (index != 0 && !ProUtil.isFeatureEnabled(null, mActivity, 4)) {
            Intent goProIntent = GoProActivity.getIntent(mActivity, ProFeaturesBusinessFeaturesKt.getProFeature_Invites());
            startActivityForResult(goProIntent, -1);

            mSpinner.setSelection(0);
            return;
        }

        int oldSelected = mFilter;

        switch (index) {
            case 0:
                mFilter = 0;
                break;
            case 1:
                mFilter = 1;
                break;
            case 2:
                mFilter = 2;
                break;
            case 3:
                mFilter = 3;
                break;
            case 4:
                // without the declined entry, position 4 is the organized events filter
                if (mHideDeclinedEvents)
                    mFilter = 5;
                else
                    mFilter = 4;
                break;
            case 5:
                mFilter = 5;
                break;
        }
        // Only a real change is saved and refilters the events that were loaded last.
        if (oldSelected != mFilter) {
            SettingsHelper.Invites.setInvitesFilterSelected(mActivity, mFilter);
            updateListView(filterEventsWithAttendees(mEventsWithAttendees));
        }
    }

    /**
     * Replaces the adapter's events while keeping the list near the row of the shown day, at the
     * current pixel offset from the top.
     */
    public void updateListView(ArrayList events) {
        int currentFirstPos = mListView.getFirstVisiblePosition();
        View v = mListView.getListChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // When the load row is first, its height serves as the offset instead of its top.
        if (currentFirstPos == 0 && v != null) {
            top = v.getHeight();
        }
        int key = -1;
        BaseItem currentDateItem = mAdapter.getItem(currentFirstPos);
        String eventId = null;

        if (currentDateItem != null) {
            eventId = currentDateItem.getId();
        }

        int today = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());
        int position = getDatePosition(events, eventId, today);
        // Adds one for the load row, except when the result is 0 and the shown day is not mMinDay:
        // e.g. 3 gives row 4, 0 gives row 1 when the day is mMinDay, and otherwise row 0.
        if (position != 0 || today == mMinDay)
            position++;

        if (currentFirstPos != position) {
            // Children are not laid out while the events are swapped, so the list jumps once to
            // the new position.
            mListView.setBlockLayoutChildren(true);
            mAdapter.setEvents(events, key, false, mMinDay, mMaxDay);
            mListView.setBlockLayoutChildren(false);
            mListView.setSelectionFromTop(position, top);
        } else
            mAdapter.setEvents(events, key, false, mMinDay, mMaxDay);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    @Override
    public void onLoadRequest(int indexDateMin, int indexDateMax, int jDateMin, int jDateMax) {

    }

    @Override
    public int getFragmentPosition() {
        return 10;
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public void onSingleDaySelectionChanged(long shownTimeMillis, boolean sameDayAsBefore, int julianDay, Rect selectedDay) {
        // Converts the Julian day to a local midnight; the month returned is 1-based while
        // Calendar counts from 0.
        int[] gregorian = SharedDateTimeUtil.julianToGregorian(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.set(gregorian[0], gregorian[1] - 1, gregorian[2]);

        SharedDateTimeUtil.setToMidnight(cal);

        mActivity.setShownTime(cal.getTimeInMillis(), false);
        mActivity.changeNavigation(3, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 43 is the dialog opened by onQuestionChange for recurring events; the event JSON
        // and the new status come back as the two passed values.
        if (requestCode == 43 && resultCode == Activity.RESULT_OK) {
            String eventGsonJson = data.getStringExtra("untouched_value_1");
            Event selectedEvent = Util.getGson().fromJson(eventGsonJson, Event.class);
            String statusString = data.getStringExtra("untouched_value_2");
            int status = Integer.parseInt(statusString);

            int selectedOption = data.getIntExtra("selected_position", 0);
            // 0: change only the selected occurrence, 2: change all occurrences
            int scope = 0;

            if (selectedOption != 0)
                scope = 2;

            changeStatus(selectedEvent, status, scope);
        }
    }

    /**
     * Writes the user's response: scope 2 saves the attendee entry for the whole event, and any
     * other scope saves a copy of the event for this one occurrence.
     */
    private void changeStatus (Event event, int status, int scope) {
        ArrayList<EventAttendee> attendees = event.getAttendees(mActivity.getContentResolver());
        String calendarAccountName = event.getAccountName();
        String calendarOwnerName = event.getOwnerAccount();
        EventAttendee selfAttendee = null;
        for (EventAttendee attendee : attendees)
            if (attendee.getEmail() != null && (attendee.getEmail().equals(calendarAccountName) || attendee.getEmail().equals(calendarOwnerName))) {
                selfAttendee = attendee;
                break;
            }

        // If the user is not among the attendees, a new entry with id -1 and the owner account as
        // email is added to the list.
        if (selfAttendee == null) {
            selfAttendee = new EventAttendee();
            selfAttendee.setAttendeeId(-1);
            selfAttendee.setEventId(event.getItemId());
            selfAttendee.setName("");
            selfAttendee.setEmail(calendarOwnerName);
            selfAttendee.setType(Attendees.TYPE_NONE);
            attendees.add(selfAttendee);
        }
        selfAttendee.setStatus(status);
        selfAttendee.setRelationship(event.isOrganizer() ? Attendees.RELATIONSHIP_ORGANIZER : Attendees.RELATIONSHIP_ATTENDEE);

        if (scope == 2) {
            event.setSelfAttendeeStatus(status);
            selfAttendee.save(mActivity);
        } else {
            // The copy carries this occurrence's own start, end and duration in seconds, e.g. one
            // hour gives "P3600S".
            Event eventCopy = (Event) event.cloneItem(mActivity, true, true, true);
            eventCopy.setSelfAttendeeStatus(status);
            eventCopy.setDtstart(eventCopy.getBegin());
            eventCopy.setDtend(eventCopy.getEnd());
            eventCopy.setDuration("P" + (eventCopy.getEnd() - eventCopy.getBegin()) / 1000 + "S");
            eventCopy.save(mActivity, 0, null);
        }
    }

    @Override
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        return mAdapter.handleShortcuts(keyCode, event);
    }

    /**
     * Adds invite controls and attendee badges to the agenda rows.
     */
    public class InvitesAdapter extends AgendaAdapter {

        private LinearLayout.LayoutParams mBadgeLayoutParams;
        private int mNumberOfBadgesPerLine;
        private int mSizeBadges;

        InvitesAdapter(MainActivity activity, StickyListHeadersListView listView) {
            super(activity, activity, listView, true, false, false, true, null, null);

            mColorBoxLayout = 0;
            mHeaderPadding = 0;
            mHeaderPadding = ColoredBox.getHeaderPadding(mActivity, mColorBoxLayout, mHeaderPadding);

            mDrawEmoticonsInAgenda = false;
            mDrawEmoticonsInAgendaBeforeTitle = true;

            // Badges per line are the screen width minus spacings, right padding and the badge
            // area, divided by the badge size, e.g. (1080 - 32 - 16 - 48) / 96 = 10.
            float width = mActivity.getResources().getDisplayMetrics().widthPixels;
            float badgeSpacings = 2 * getResources().getDimension(R.dimen.spacing_major);

            width -= badgeSpacings;
            width -= getResources().getDimension(R.dimen.agenda_item_padding_right);
            width -= mBadgeSizeInPixels;

            mSizeBadges = Math.round(getResources().getDimension(R.dimen.invite_item_contact_badge_size));
            mNumberOfBadgesPerLine = Math.round(width) / mSizeBadges;

            mBadgeLayoutParams = new LinearLayout.LayoutParams(mSizeBadges, mSizeBadges);
            mBadgeLayoutParams.setMargins(0, 0, Math.round(getResources().getDimension(R.dimen.divider_thin)), 0);
            // Start and end margins take precedence over the left and right ones, so the thin gap
            // stays at the end side in right-to-left layouts.
            mBadgeLayoutParams.setMarginStart(0);
            mBadgeLayoutParams.setMarginEnd(Math.round(getResources().getDimension(R.dimen.divider_thin)));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Only rows of view type 1 get invite controls; other rows are returned as the base
            // adapter built them.
            if (getItemViewType(position) == 1) {
                final Event event = (Event) getItem(position);

                final ViewHolderInvites holder = (ViewHolderInvites) view.getTag();

                int attendeeStatus = event.getSelfAttendeeStatus();
                EventAttendee selfAttendee = null;
                boolean isLockedForFreeUsers = false;

                // Same lock rule as onItemClick, using the list index position - 1.
                if (!ProUtil.isFeatureEnabled(null, mActivity, 4) && mIndexEndOfFreeInvites != -1 && position - 1 > mIndexEndOfFreeInvites) {
                    isLockedForFreeUsers = true;
                }

                ArrayList<EventAttendee> attendees = event.getAttendees(mActivity.getContentResolver());
                String calendarAccountName = event.getAccountName();
                String calendarOwnerName = event.getOwnerAccount();
                for (EventAttendee attendee : attendees)
                    if (attendee.getEmail() != null && (attendee.getEmail().equals(calendarAccountName) || attendee.getEmail().equals(calendarOwnerName))) {
                        selfAttendee = attendee;
                        break;
                    }

                if (selfAttendee != null)
                    attendeeStatus = selfAttendee.getStatus();

                updateQuestions(holder, attendeeStatus);

                // Listeners are set again on every bind so that a recycled row acts on the event
                // it now shows.
                holder.attendingYesButton.setOnClickListener(v -> onQuestionChange(event, holder, Attendees.ATTENDEE_STATUS_ACCEPTED));

                holder.attendingMaybeButton.setOnClickListener(v -> onQuestionChange(event, holder, Attendees.ATTENDEE_STATUS_TENTATIVE));

                holder.attendingNoButton.setOnClickListener(v -> onQuestionChange(event, holder, Attendees.ATTENDEE_STATUS_DECLINED));

                // Past and locked rows have their buttons greyed and disabled; locked rows also
                // replace the title and info text with the pro message.
                if (event.getEnd() < System.currentTimeMillis() || isLockedForFreeUsers) {
                    if (!isLockedForFreeUsers) {
                        holder.nameText.setTextColor(mColorDisabled);
                        holder.infoText.setTextColor(mColorDisabled);
                    } else {
                        holder.nameText.setText(getString(R.string.pro_feature));
                        holder.nameText.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));
                        holder.infoText.setText(getString(R.string.invites_go_pro_text));
                    }

                    ((RadioButton) holder.attendingYesButton.getChildAt(0)).setTextColor(mColorDisabled);
                    ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setTextColor(mColorDisabled);
                    ((RadioButton) holder.attendingNoButton.getChildAt(0)).setTextColor(mColorDisabled);

                    holder.attendingYesButton.getChildAt(0).setEnabled(false);
                    holder.attendingMaybeButton.getChildAt(0).setEnabled(false);
                    holder.attendingNoButton.getChildAt(0).setEnabled(false);
                } else {
                    ((RadioButton) holder.attendingYesButton.getChildAt(0)).setTextColor(mColorDefault);
                    ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setTextColor(mColorDefault);
                    ((RadioButton) holder.attendingNoButton.getChildAt(0)).setTextColor(mColorDefault);

                    holder.attendingYesButton.getChildAt(0).setEnabled(true);
                    holder.attendingMaybeButton.getChildAt(0).setEnabled(true);
                    holder.attendingNoButton.getChildAt(0).setEnabled(true);
                }

                // Only locked rows stop being clickable; past rows keep clickable containers with
                // disabled buttons.
                holder.attendingYesButton.setClickable(!isLockedForFreeUsers);
                holder.attendingMaybeButton.setClickable(!isLockedForFreeUsers);
                holder.attendingNoButton.setClickable(!isLockedForFreeUsers);

                holder.attendeesLayoutLine1.removeAllViews();
                holder.attendeesLayoutLine2.removeAllViews();
                int currentIndex = 0;
                ViewGroup layout = holder.attendeesLayoutLine1;

                // Two lines of badges fit; if there are more attendees, one slot is kept for a
                // "+N" count, e.g. 5 per line and 12 attendees give 9 badges and "+3".
                int numOfAttendees = mNumberOfBadgesPerLine * 2;
                if (attendees.size() > numOfAttendees)
                    numOfAttendees--;

                for (EventAttendee attendee : attendees) {
                    PseudoContactBadge badge = new PseudoContactBadge(mActivity);
                    badge.setFadeOutBadge(event.getEnd() < System.currentTimeMillis() || isLockedForFreeUsers, isLockedForFreeUsers);
                    // Uses the email when the attendee has no name.
                    String badgeName = (attendee.getName() == null || attendee.getName().length() == 0)
                            ? attendee.getEmail() : attendee.getName();
                    badge.setContactInfo(badgeName, attendee.getStatus());
                    badge.setLayoutParams(mBadgeLayoutParams);
                    badge.setClickable(false);
                    Util.fillPseudoContactBadge(mActivity, badge, attendee.getEmail(), mSizeBadges);

                    layout.addView(badge);
                    currentIndex++;

                    // Badges move to the second line once the first is full, and the loop stops
                    // when all slots are used.
                    if (currentIndex == mNumberOfBadgesPerLine)
                        layout = holder.attendeesLayoutLine2;
                    else if (currentIndex >= numOfAttendees)
                        break;
                }

                if (attendees.size() > numOfAttendees) {
                    TextView amountText = new TextView(mActivity);
                    amountText.setLayoutParams(mBadgeLayoutParams);
                    amountText.setGravity(Gravity.CENTER);
                    String amountString = mRightToLeftLayout
                            ? Util.getLanguageSpecificDigit(attendees.size() - numOfAttendees)
                            : String.valueOf(attendees.size() - numOfAttendees);
                    amountText.setText("+" + amountString);

                    if (mRightToLeftLayout) {
                        amountText.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }

                    // The count is added to whichever line is current when the loop ends.
                    layout.addView(amountText);
                }

                holder.dayBar.init(event.getStartDay(), InvitesFragment.this);
                holder.dayBar.setFragment(InvitesFragment.this);
                // The day bar receives all loaded events and highlights this row's event.
                holder.dayBar.setEvents(mAllEvents);
                holder.dayBar.setHighlightedEvent(event);
            }
            return view;
        }

        /**
         * Non-recurring or unsynced events are changed for all occurrences at once; others ask
         * first, and the answer is applied in onActivityResult without updating these buttons
         * here.
         */
        private void onQuestionChange(Event event, ViewHolderInvites holder, int status) {
            if (TextUtils.isEmpty(event.getRrule()) || event.getSyncId() == null) {
                changeStatus(event, status, 2);
                updateQuestions(holder, status);
            } else {
                String eventGson = Util.getGson().toJson(event);
                String title = getString(R.string.edit_recurring, event.getTitle());
                String[] answers = new String[] {
                        getString(R.string.delete_recurring_single_selected),
                        getString(R.string.delete_recurring_single_all) };
                Bundle bundle = ListPickerDialogFragment.createBundle(title, answers);

                DialogActivity.open(InvitesFragment.this, 43,
                        ListPickerDialogFragment.class, bundle, new String[] {eventGson, String.valueOf(status)});
            }
        }

        /**
         * Checks at most one button; statuses other than accepted, tentative and declined leave
         * all three unchecked.
         */
        private void updateQuestions(ViewHolderInvites holder, int status) {
            ((RadioButton) holder.attendingYesButton.getChildAt(0)).setChecked(status == Attendees.ATTENDEE_STATUS_ACCEPTED);
            ((RadioButton) holder.attendingMaybeButton.getChildAt(0)).setChecked(status == Attendees.ATTENDEE_STATUS_TENTATIVE);
            ((RadioButton) holder.attendingNoButton.getChildAt(0)).setChecked(status == Attendees.ATTENDEE_STATUS_DECLINED);
        }
    }
}
