/*
 * Shows one calendar item (an event, task or birthday) received as JSON in the launching intent,
 * and lets the user reschedule, delete, move to another collection, check off or confirm it.
 * onCreate works out the item, its collection and, for new items, the collections the user may
 * write to, then setItemValues binds every view and sets the click handlers; setItemValues runs
 * again whenever mItem changes. Rescheduling goes from the date picker (onDateSet) to the time
 * picker (onTimeSet) for timed items, and both paths end in finishWithResult, which hands the item
 * back as JSON. Child activities report through onActivityResult under request codes 100 (delete
 * confirmation), 101 (collection choice) and 2 (subtask detail). The event loader delivers
 * subtasks, the linked contact and attendees later through the DetailsReceivedListener callbacks.
 */
package com.welmerel.bizcal.watch.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.data.WatchEventLoader;
import com.welmerel.bizcal.watch.misc.DetailsReceivedListener;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchBirthday;
import com.welmerel.bizcal.watch.model.WatchCalendarModel;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchEventAttendee;
import com.welmerel.bizcal.watch.model.WatchLinkedContact;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.WatchTasklist;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.bizcal.watch.view.WatchTaskCheckbox;
import com.welmerel.calendar.databinding.ActivityDetailBinding;
import com.zennorix.wear.datetimepicker.app.DatePickerDialog;
import com.zennorix.wear.datetimepicker.app.TimePickerDialog;
import com.zennorix.wear.datetimepicker.widget.DatePicker;
import com.zennorix.wear.datetimepicker.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The activity is its own date picker, time picker and details listener, so every callback reads
 * and changes the same fields below.
 */
@SuppressLint("RestrictedApi")
public class WatchDetailActivity extends ComponentActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DetailsReceivedListener {
    /**
     * Shared loader instance; it supplies collections and connection state, and receives every
     * update, delete and checked-task change.
     */
    private WatchEventLoader mEventLoader;
    /**
     * Item on display; the pickers and checkboxes change it in place, and a collection change can
     * replace it with an object of another item class.
     */
    private WatchBaseItem mItem;
    /**
     * Stays null when no collection extra is given and no loaded collection matches the item's id;
     * the calendar row is then hidden.
     */
    private WatchBaseCollection mItemCollection = null;
    /**
     * Candidate collections for the selection screen; the calendar row becomes clickable only for
     * new items when this holds more than one entry.
     */
    private WatchBaseCollection[] mWriteableCollections = null;
    private FrameLayout mHeaderLayout;
    private FrameLayout mRescheduleLayout;
    private FrameLayout mDeleteLayout;
    private FrameLayout mOpenOnPhoneLayout;
    private LinearLayout mRepeatLayout;
    private LinearLayout mLocationLayout;
    private LinearLayout mCalendarLayout;
    private LinearLayout mDescriptionLayout;
    private LinearLayout mSubtasksLayout;
    private TextView mTitleText;
    private TextView mDateText;
    private TextView mTimeText;
    private TextView mRepeatText;
    private TextView mLocationText;
    private TextView mCalendarText;
    private TextView mDescriptionText;
    private WatchTaskCheckbox mTaskCheckBox;
    private LinearLayout mLinkedContactLayout;
    private LinearLayout mAttendeesLayout;
    private LinearLayout mAttendeesListLayout;
    private TextView mLinkedContactName;
    private TextView mLinkedContactPhone;
    /**
     * Scratch calendar that the date formatting in setItemValues and showSubtasks reuses; its time
     * is overwritten before each use.
     */
    private Calendar mCalendar;
    private int mCurrentYear;
    /**
     * Set by the pickers; for an existing item it decides whether finishWithResult returns
     * RESULT_OK with the edited item or RESULT_CANCELED.
     */
    private boolean mItemChanged = false;
    /**
     * When this flag or the notification flag is set, finishWithResult and the delete path also
     * pass the change to the event loader directly, not only as an activity result.
     */
    private boolean mStartedFromTile;
    private boolean mStartedFromNotification;
    private boolean mIsNewItem = false;
    private LinearLayout mConfirmationLayout;
    private ImageButton mConfirmationCancelButton;
    private ImageButton mConfirmationOkButton;
    /**
     * Read once in onCreate and not refreshed, so the buttons and checkboxes follow the connection
     * state from the moment the activity was created.
     */
    private boolean mIsDeviceDisconnected;
    /**
     * Null until the first publishSubtasks call; from then on the edit, delete and resume paths
     * change this list in place.
     */
    private ArrayList<WatchTask> mSubtasks;
    /**
     * Id of the subtask whose detail screen was opened last; onResume uses it to pick up the
     * loader's updated copy of that task.
     */
    private String mLastClickedSubtaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View binding inflates the layout once; the fields below keep direct references so
        // setItemValues can run again without repeating the lookups.
        ActivityDetailBinding binding = ActivityDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mHeaderLayout = binding.detailHeaderLayout;
        mRescheduleLayout = binding.detailRescheduleLayout;
        mDeleteLayout = binding.detailDeleteLayout;
        mTitleText = binding.detailTitleText;
        mDateText = binding.detailDateText;
        mTimeText = binding.detailTimeText;
        mRepeatText = binding.detailRepeatText;
        mLocationText = binding.detailLocationText;
        mCalendarText = binding.detailCalendarText;
        mRepeatLayout = binding.detailRepeatLayout;
        mLocationLayout = binding.detailLocationLayout;
        mCalendarLayout = binding.detailCalendarLayout;
        mDescriptionText = binding.detailDescriptionText;
        mDescriptionLayout = binding.detailDescriptionLayout;
        mConfirmationLayout = binding.detailConfirmationLayout;
        mConfirmationCancelButton = binding.detailConfirmationButtonCancel;
        mConfirmationOkButton = binding.detailConfirmationButtonOk;
        mTaskCheckBox = binding.detailTaskCheckbox;
        mSubtasksLayout = binding.detailSubtasksLayout;
        mLinkedContactLayout = binding.detailLinkedContactLayout;
        mLinkedContactName = binding.detailLinkedContactName;
        mLinkedContactPhone = binding.detailLinkedContactPhone;
        mAttendeesLayout = binding.detailAttendeesLayout;
        mAttendeesListLayout = binding.detailAttendeesListLayout;
        mOpenOnPhoneLayout = binding.detailOpenOnPhoneLayout;

        // Gives each row icon the shared detail icon color; the OK button gets the card color
        // instead.
        Drawable drawable = binding.detailIconTime.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconRepeat.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconLocation.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconCalendar.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconDescription.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconLinkedContact.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = binding.detailIconAttendees.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.icon_color_detail));
        drawable = mConfirmationOkButton.getDrawable();
        WatchUtil.colorizeDrawable(drawable, ContextCompat.getColor(this, R.color.card_view_color));

        mEventLoader = WatchEventLoader.getInstance(this);
        // Captured here for the whole lifetime of the activity.
        mIsDeviceDisconnected = mEventLoader.isDeviceDisconnected();

        // read extra from intent and parse it into a base item
        Intent intent = getIntent();
        // The item extra is read without a null check, and later code calls methods on mItem, so
        // callers have to supply it.
        String json = intent.getStringExtra("extra_item");
        // The tile library adds a clickable id extra, so its presence marks a launch from a tile.
        mStartedFromTile = intent.hasExtra("androidx.wear.tiles.extra.CLICKABLE_ID");
        mStartedFromNotification = intent.hasExtra("started_from_notification");
        mItem = WatchModelUtil.getGson().fromJson(json, WatchBaseItem.class);

        // find this item's collection
        json = intent.getStringExtra("extra_collection");
        // An explicit collection extra wins; otherwise the item's collection id is matched against
        // the loader's collections, and the first match by id is used.
        if (json != null) {
            mItemCollection = WatchModelUtil.getGson().fromJson(json, WatchBaseCollection.class);
        } else if (mItem.getCollectionId() != null) {
            ArrayList<WatchBaseCollection> collections = mEventLoader.getCollections();
            if (collections != null) {
                for (WatchBaseCollection collection : collections) {
                    if (collection.getId().equals(mItem.getCollectionId())) {
                        mItemCollection = collection;
                        break;
                    }
                }
            }
        }

        // check if there is a list of collections defined in the 'extra_collections' key
        json = intent.getStringExtra("extra_collections");
        // A caller can give the allowed target collections directly; new items with no such list
        // fall back to the collections stored in preferences below.
        if (json != null) {
            mWriteableCollections = WatchModelUtil.getGson().fromJson(json, WatchBaseCollection[].class);
        }

        mIsNewItem = intent.getBooleanExtra("extra_is_new_item", false);
        if (mIsNewItem && mWriteableCollections == null) {
            ArrayList<WatchBaseCollection> collections =
                    mEventLoader.loadCollectionsFromSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
            // Only collections at owner access level or higher remain, so a read-only calendar can
            // never be offered as the target of a new item.
            if (collections != null && collections.size() > 0) {
                // keep only collections with write access
                collections.removeIf(collection -> collection.getAccessLevel() < CalendarContract.Calendars.CAL_ACCESS_OWNER);
                if (collections.size() > 0) {
                    mWriteableCollections = collections.toArray(new WatchBaseCollection[0]);
                    // find a suitable calendar
                    mItemCollection = WatchModelUtil.findSuitableCalendar(collections);
                    if (mItemCollection != null) {
                        mItem.setCollectionId(mItemCollection.getId());
                        mItem.setColor(mItemCollection.getCollectionColor());
                    }
                }
            }
        }

        // setup calendar and current year
        mCalendar = Calendar.getInstance();
        // Passed to the month/day formatters as the reference year.
        mCurrentYear = mCalendar.get(Calendar.YEAR);

        setItemValues();
    }

    /**
     * Binds all views from mItem and the activity flags, and sets the click handlers; later
     * changes call it again to refresh the display. The reschedule, delete and open-on-phone rows
     * are only ever hidden here, never made visible, so once hidden they stay hidden across
     * reruns. For existing items every run also asks the loader for details again.
     */
    private void setItemValues() {
        // header
        mHeaderLayout.setBackgroundColor(mItem.getColor());
        mTitleText.setText(mItem.getTitle());
        mTitleText.setTextColor(SharedColorUtil.isTextColorOnColoredBgBlack(mItem.getColor()) ?
                Color.BLACK : Color.WHITE);

        // date and time
        if (mItem instanceof WatchTask && mItem.getBegin() == Long.MAX_VALUE) {
            // no due date
            mDateText.setText(R.string.no_due_date);
            mTimeText.setVisibility(View.GONE);
        } else if (mItem.isAllDay() && mItem.getMultiDayOriginalStartDay() != mItem.getEndDay()) {
            // multi-day
            String text = SharedDateTimeUtil.formatDateRange(this, mItem.getMultiDayOriginalBegin(), mItem.getEnd(),
                    0, "UTC", false);
            mDateText.setText(text);
            mTimeText.setVisibility(View.GONE);
        } else {
            // single day
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String date = null;
            // Begins and ends on the same day: date plus start/end times, and all-day items leave
            // the builder empty so the time row gets hidden.
            if (mItem.getMultiDayOriginalStartDay() == mItem.getEndDay()){
                mCalendar.setTimeInMillis(mItem.getMultiDayOriginalBegin());
                date = SharedDateTimeUtil.formatMonthDay(this, false, mCalendar, mCurrentYear, true, 0);
                mDateText.setText(date);
                if (!mItem.isAllDay()) {
                    builder.append(WatchModelDateTimeUtil.getListItemTimes(this, mItem, true, mCurrentYear,
                            false, false));
                    mTimeText.setText(builder);
                }
            } else {
                // Timed items spanning several days get a single time text from getTimeText; date
                // stays null, so the date row is hidden.
                builder.append(WatchModelDateTimeUtil.getTimeText(this, mItem, false, true, -1,
                        true).toString());
                mTimeText.setText(builder);
            }
            // Visibility follows the content: date is null on the multi-day timed path, and the
            // builder is empty for all-day single days.
            mDateText.setVisibility(date != null ? View.VISIBLE : View.GONE);
            mTimeText.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // repeat layout
        if (!TextUtils.isEmpty(mItem.getRrule())) {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.parse(mItem.getRrule());
            String repeatInfo = EventRecurrenceFormatter.getRepeatString(this, this.getResources(),
                    eventRecurrence, true, mItem.getTimeZone());
            mRepeatText.setText(repeatInfo);
            mRepeatLayout.setVisibility(View.VISIBLE);
        } else {
            mRepeatLayout.setVisibility(View.GONE);
        }

        // location
        if (mItem.getLocation() != null && mItem.getLocation().trim().length() > 0) {
            mLocationText.setText(mItem.getLocation());
            mLocationText.setPaintFlags(mLocationText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mLocationLayout.setVisibility(View.VISIBLE);
            mLocationLayout.setOnClickListener(view -> {
                Intent intent = WatchUtil.getIntentGoogleMaps(mItem.getLocation());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no activity can handle this intent
                }
            });
        } else {
            mLocationLayout.setVisibility(View.GONE);
        }

        // collections
        if (mItemCollection != null) {
            mCalendarText.setText(mItemCollection.getName());
            mCalendarLayout.setVisibility(View.VISIBLE);
            // Switching collection is offered only while creating an item and only with a real
            // choice; the result comes back under request code 101.
            if (mIsNewItem && mWriteableCollections != null && mWriteableCollections.length > 1) {
                // highlight collection change option
                mCalendarText.setPaintFlags(mCalendarText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mCalendarLayout.setOnClickListener(view -> {
                    // show selection activity if there are multiple collections
                    Intent intent = new Intent(this, WatchCollectionSelectionActivity.class);
                    intent.putExtra("extra_collections",
                            WatchModelUtil.getGson().toJson(mWriteableCollections));
                    startActivityForResult(intent, 101);
                });
            }
        } else {
            mCalendarLayout.setVisibility(View.GONE);
        }

        // description
        if (mItem.getDescription() != null && mItem.getDescription().trim().length() > 0) {
            mDescriptionText.setText(mItem.getDescription());
            mDescriptionLayout.setVisibility(View.VISIBLE);
        } else {
            mDescriptionLayout.setVisibility(View.GONE);
        }

        // check box (only for tasks)
        mTaskCheckBox.setVisibility(mItem instanceof WatchTask ? View.VISIBLE : View.GONE);
        // The checkbox shows the task's status and priority; a tap flips the status, sets all
        // subtasks to the new status and redraws them.
        if (mItem instanceof WatchTask) {
            mTaskCheckBox.setChecked(((WatchTask) mItem).getStatus());
            mTaskCheckBox.setPriority(((WatchTask) mItem).getPriority());
            mTaskCheckBox.setOnClickListener(view -> {
                // only toggle if connected
                if (!mIsDeviceDisconnected) {
                    // invert status
                    ((WatchTask) mItem).setStatus(!((WatchTask) mItem).getStatus());

                    // check subtasks
                    if (mSubtasks != null && mSubtasks.size() > 0) {
                        boolean checkedStatus = ((WatchTask) mItem).getStatus();
                        for (WatchTask task : mSubtasks) {
                            task.setStatus(checkedStatus);
                        }
                        showSubtasks();
                    }

                    // don't update checked task if item is new
                    if (!mIsNewItem) {
                        mEventLoader.updateCheckedTask(mItem);
                    }
                } else {
                    // While disconnected the model is left unchanged and the checkbox is reset to
                    // it, in case the tap changed what it shows.
                    mTaskCheckBox.setChecked(((WatchTask) mItem).getStatus());
                    // connection is gone
                    Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_LONG).show();
                }
            });
        }

        // reschedule button only for existing items that are not unsynced recurring ones, while connected
        if ((TextUtils.isEmpty(mItem.getRrule()) || mItem.isSynced()) && !mItem.isMultiDayDuplicate() &&
                !mIsNewItem && mItem.getItemId() != null && !(mItem instanceof WatchBirthday) && !mIsDeviceDisconnected) {
            mRescheduleLayout.setOnClickListener(view -> {
                Calendar calendar = Calendar.getInstance();
                // All-day items are opened in UTC so the picker shows the stored calendar date; a
                // task with no due date (Long.MAX_VALUE) leaves the picker on today.
                if (mItem.isAllDay()) {
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                if (mItem.getMultiDayOriginalBegin() != Long.MAX_VALUE) {
                    calendar.setTimeInMillis(mItem.getMultiDayOriginalBegin());
                }
                new DatePickerDialog(WatchDetailActivity.this,
                        WatchDetailActivity.this, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
            });
        } else {
            mRescheduleLayout.setVisibility(View.GONE);
        }

        // delete button only for existing items that are not unsynced recurring ones, while connected
        if ((TextUtils.isEmpty(mItem.getRrule()) || mItem.isSynced()) && !mIsNewItem &&
                mItem.getItemId() != null && !(mItem instanceof WatchBirthday) && !mIsDeviceDisconnected) {
            mDeleteLayout.setOnClickListener(view -> {
                // ask user if he really wants to delete the item
                Intent intent = new Intent(WatchDetailActivity.this, WatchConfirmationDialogActivity.class);
                startActivityForResult(intent, 100);
            });
        } else {
            mDeleteLayout.setVisibility(View.GONE);
        }

        // open on phone button only for existing items while connected
        if (!mIsNewItem && !mIsDeviceDisconnected && mItem.getItemId() != null) {
            mOpenOnPhoneLayout.setOnClickListener(view -> {
                mEventLoader.openOnPhone(mItem);
                Toast.makeText(WatchDetailActivity.this, R.string.opening_on_phone,
                        Toast.LENGTH_SHORT).show();
            });
        } else {
            mOpenOnPhoneLayout.setVisibility(View.GONE);
        }

        // cancel/ok button for new items
        mConfirmationLayout.setVisibility(mIsNewItem ? View.VISIBLE : View.GONE);
        if (mIsNewItem) {
            mConfirmationCancelButton.setOnClickListener(view -> {
                // don't save the item
                setResult(RESULT_CANCELED);
                finish();
            });
            mConfirmationOkButton.setOnClickListener(view -> {
                // save the item and finish
                finishWithResult();
            });
        }

        // don't load if item is new
        if (!mIsNewItem) {
            // load linked contact and other info asynchronously
            mEventLoader.setDetailsReceivedListener(this);
            mEventLoader.loadDetails(mItem);
        }
    }

    /**
     * After a subtask's detail screen closes, the loader's last updated task replaces the matching
     * entry only if its id equals the clicked id; the loader's copy is reset and the clicked id
     * cleared either way, so a later resume does not apply it again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // refresh subtasks
        if (mSubtasks != null && mSubtasks.size() > 0 && mLastClickedSubtaskId != null) {
            WatchTask lastUpdatedTask = mEventLoader.getLastUpdatedTask();
            if (lastUpdatedTask != null) {
                for (int i = 0; i < mSubtasks.size(); i++) {
                    if (mSubtasks.get(i).getItemId().equals(mLastClickedSubtaskId)) {
                        if (lastUpdatedTask.getItemId().equals(mLastClickedSubtaskId)) {
                            mSubtasks.set(i, lastUpdatedTask);
                            showSubtasks();
                        }
                        break;
                    }
                }
                mEventLoader.resetLastUpdatedTask();
            }
            mLastClickedSubtaskId = null;
        }
    }

    /**
     * Moves the item to the picked date and keeps its time of day, shifts the end by the same
     * number of days, then either opens the time picker (timed items) or finishes (all-day items).
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (mItem.isMultiDayDuplicate()) {
            return;
        }

        // With no due date there is no begin to keep, so the task becomes all-day and its time is
        // set to midnight.
        boolean noDueDateChosen = mItem instanceof WatchTask && mItem.getBegin() == Long.MAX_VALUE;

        // if the user has selected a date for a task with no due date, mark the task as all-day
        if (noDueDateChosen) {
            mItem.setIsAllDay(true);
        }

        Calendar calendar = Calendar.getInstance(mItem.isAllDay() ? TimeZone.getTimeZone("UTC") :
                TimeZone.getDefault());
        // Staying 0 for a task with no due date means any picked date differs from it, so
        // mItemChanged becomes true.
        int originalJulianDay = 0;
        if (!noDueDateChosen) {
            calendar.setTimeInMillis(mItem.getMultiDayOriginalBegin());
            originalJulianDay = SharedDateTimeUtil.getJulianDay(calendar);
        } else {
            SharedDateTimeUtil.setToMidnight(calendar);
        }

        // Only year, month and day are replaced, so the time of day from the original begin (or
        // midnight) is kept.
        calendar.set(year, month, day);
        mItem.setBegin(calendar.getTimeInMillis());

        int newJulianDay = SharedDateTimeUtil.getJulianDay(calendar);

        mItemChanged = originalJulianDay != newJulianDay;

        if (mItemChanged) {
            // shift the end by the same number of days only if there was an original begin
            if (!noDueDateChosen) {
                calendar.setTimeInMillis(mItem.getEnd());
                calendar.add(Calendar.DAY_OF_YEAR, newJulianDay - originalJulianDay);
            }
            mItem.setEnd(calendar.getTimeInMillis());

            // display new values
            mItem.computeStartAndEndDay(calendar);
            setItemValues();
        }

        // if the item is not all-day, open a TimePickerDialog
        if (!mItem.isAllDay()) {
            // Start minute is minutes since midnight, e.g. 570 gives hour 9 and minute 30, in
            // 24-hour mode.
            int hour = mItem.getStartMinute() / 60;
            int minute = mItem.getStartMinute() % 60;

            new TimePickerDialog(this, this, hour, minute, true).show();
        } else {
            finishWithResult();
        }
    }

    /**
     * Sets the begin to the picked hour and minute on the same day in the default zone, and moves
     * the end by the same amount so the duration is kept. Example: 09:00–10:00 moved to 11:30
     * shifts by 150 minutes, giving 11:30–12:30.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (mItem.isMultiDayDuplicate()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mItem.getMultiDayOriginalBegin());
        long originalBegin = mItem.getMultiDayOriginalBegin();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        long beginShift = calendar.getTimeInMillis() - mItem.getMultiDayOriginalBegin();
        mItem.setBegin(calendar.getTimeInMillis());
        mItem.setEnd(mItem.getEnd() + beginShift);
        mItem.computeStartAndEndDay(calendar);

        setItemValues();

        // OR keeps a date change from onDateSet even when the time is picked unchanged.
        mItemChanged = mItemChanged || originalBegin != mItem.getBegin();

        finishWithResult();
    }

    /**
     * Returns the item as JSON with an edit flag (existing item) or new-item flag when it was
     * changed or is new, otherwise RESULT_CANCELED, then closes the screen.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        if (mItemChanged || mIsNewItem) {
            String json = WatchModelUtil.getGson().toJson(mItem);
            if (!mIsNewItem) {
                intent.putExtra("extra_action_edit", true);
            } else {
                intent.putExtra("extra_is_new_item", true);
            }
            intent.putExtra("extra_item", json);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }

        // send data to phone if started from tile or notification and changed
        if ((mStartedFromTile || mStartedFromNotification) && mItemChanged) {
            mEventLoader.updateItem(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Confirmed delete: the result carries the delete flag and the item, and tile or
        // notification launches also ask the loader to delete it.
        if (requestCode == 100 &&
                resultCode == RESULT_OK) {
            // item should be deleted
            String json = WatchModelUtil.getGson().toJson(mItem);
            Intent intent = new Intent();
            intent.putExtra("extra_action_delete", true);
            intent.putExtra("extra_item", json);
            setResult(RESULT_OK, intent);

            // send data to phone if started from tile or notification
            if (mStartedFromTile || mStartedFromNotification) {
                mEventLoader.deleteItem(intent);
            }
            finish();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            String collectionJson = data.getStringExtra("extra_collection");
            if (collectionJson != null) {
                WatchBaseCollection collection = WatchModelUtil.getGson().fromJson(collectionJson,
                        WatchBaseCollection.class);
                // create new item from different class if necessary
                if (collection instanceof WatchTasklist && mItem instanceof WatchEvent) {
                    WatchBaseItem item = new WatchTask();
                    item.fromData(mItem.getItemId(), mItem.getTitle(), mItem.getLocation(),
                            mItem.getDescription(), mItem.getBegin(), mItem.getBegin(), mItem.getColor(),
                            mItem.isAllDay(), mItem.getRrule(), mItem.isSynced(), mItem.getCollectionId());
                    mItem = item;
                } else if (collection instanceof WatchCalendarModel && mItem instanceof WatchTask) {
                    WatchBaseItem item = new WatchEvent();
                    item.fromData(mItem.getItemId(), mItem.getTitle(), mItem.getLocation(),
                            mItem.getDescription(), mItem.getBegin(), mItem.getEnd(), mItem.getColor(),
                            mItem.isAllDay(), mItem.getRrule(), mItem.isSynced(), mItem.getCollectionId());
                    mItem = item;
                }
                // set different collection id and color
                mItem.setCollectionId(collection.getId());
                mItem.setColor(collection.getCollectionColor());
                mItemCollection = collection;

                // display new values
                setItemValues();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("extra_action_edit", false)) {
                    String json = data.getStringExtra("extra_item");
                    if (!TextUtils.isEmpty(json)) {
                        WatchBaseItem item = WatchModelUtil.getGson().fromJson(json, WatchBaseItem.class);
                        mEventLoader.updateItem(item, json);

                        // update in our list of subtasks
                        updateSubtask((WatchTask) item);
                    }
                } else if (data.getBooleanExtra("extra_action_delete", false)) {
                    String json = data.getStringExtra("extra_item");
                    if (!TextUtils.isEmpty(json)) {
                        WatchBaseItem item = WatchModelUtil.getGson().fromJson(json, WatchBaseItem.class);
                        mEventLoader.deleteItem(item, json);

                        // remove from our list of subtasks
                        deleteSubtask((WatchTask) item);
                    }
                }
            }
        }
    }

    /**
     * Replaces the first subtask with the same id; with no match the list is unchanged but still
     * redrawn.
     */
    private void updateSubtask(WatchTask item) {
        for (int i = 0; i < mSubtasks.size(); i++) {
            if (mSubtasks.get(i).getItemId().equals(item.getItemId())) {
                mSubtasks.set(i, item);
                break;
            }
        }
        showSubtasks();
    }

    /**
     * Removes the first subtask with the same id and redraws; an emptied list hides the section.
     */
    private void deleteSubtask(WatchTask item) {
        for (int i = 0; i < mSubtasks.size(); i++) {
            if (mSubtasks.get(i).getItemId().equals(item.getItemId())) {
                mSubtasks.remove(i);
                break;
            }
        }
        showSubtasks();
    }

    /**
     * Rebuilds all subtask rows from mSubtasks: color dot, title, date and times, checkbox, and a
     * click that opens a nested detail screen under request code 2. An empty or null list hides
     * the section.
     */
    private void showSubtasks() {
        if (mSubtasks != null && mSubtasks.size() > 0) {
            mSubtasksLayout.setVisibility(View.VISIBLE);
            mSubtasksLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();

            for (WatchTask task : mSubtasks) {
                View v = inflater.inflate(R.layout.detail_subtask_item, mSubtasksLayout, false);

                ImageView colorImage = v.findViewById(R.id.subtask_color_image_view);
                Drawable d = ContextCompat.getDrawable(this, R.drawable.rounded_drawable_bg);
                WatchUtil.colorizeDrawable(d, task.getColor());
                colorImage.setImageDrawable(d);

                v.<TextView>findViewById(R.id.subtask_title_text).setText(task.getTitle());

                TextView textView = v.findViewById(R.id.subtask_time_text);
                // Tasks with no due date (Long.MAX_VALUE) get no time row; all-day tasks show only
                // the month and day.
                if (task.getMultiDayOriginalBegin() != Long.MAX_VALUE) {
                    mCalendar.setTimeInMillis(task.getMultiDayOriginalBegin());
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append(SharedDateTimeUtil.formatMonthDay(this, false,
                            mCalendar, mCurrentYear, false, 0));
                    if (!task.isAllDay()) {
                        builder.append(", ").append(WatchModelDateTimeUtil.getListItemTimes(this,
                                task, false, mCurrentYear, false, false));
                    }
                    textView.setText(builder);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                WatchTaskCheckbox checkbox = v.findViewById(R.id.subtask_checkbox);
                checkbox.setChecked(task.getStatus());
                checkbox.setPriority(task.getPriority());
                // Unlike the parent checkbox, a subtask's status goes to the loader at once; while
                // disconnected the checkbox is reset to the model.
                checkbox.setOnClickListener(view -> {
                    // only toggle if connected
                    if (!mIsDeviceDisconnected) {
                        // invert status
                        task.setStatus(!task.getStatus());
                        mEventLoader.updateCheckedTask(task);
                    } else {
                        checkbox.setChecked(task.getStatus());
                        // connection is gone
                        Toast.makeText(this, R.string.connection_lost, Toast.LENGTH_LONG).show();
                    }
                });

                // start editing detail view for this task
                v.setOnClickListener(view -> {
                    // Stored so onResume can apply the loader's updated copy of this task.
                    mLastClickedSubtaskId = task.getItemId();

                    Intent intent = new Intent(this, WatchDetailActivity.class);

                    // check if collection exists for this item
                    ArrayList<WatchBaseCollection> collections = mEventLoader.getCollections();
                    if (collections != null) {
                        for (WatchBaseCollection collection : collections) {
                            if (collection.getId().equals(task.getCollectionId())) {
                                intent.putExtra("extra_collection",
                                        WatchModelUtil.getGson().toJson(collection));
                                break;
                            }
                        }
                    }

                    intent.putExtra("extra_item",
                            WatchModelUtil.getGson().toJson(task));
                    startActivityForResult(intent, 2);
                });

                mSubtasksLayout.addView(v);
            }
        } else {
            mSubtasksLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first delivered list is used; later deliveries, such as those from loadDetails when
     * setItemValues runs again, are ignored so local subtask edits are not replaced.
     */
    @Override
    public void publishSubtasks(ArrayList<WatchTask> tasks) {
        if (mSubtasks == null) {
            mSubtasks = tasks;
            showSubtasks();
        }
    }

    /**
     * A null contact leaves the section as laid out; a contact with a phone number gets an
     * underlined number whose tap opens the dialer, and no handler means no action.
     */
    @Override
    public void publishLinkedContact(WatchLinkedContact linkedContact) {
        if (linkedContact != null) {
            mLinkedContactLayout.setVisibility(View.VISIBLE);
            mLinkedContactName.setText(linkedContact.getName());
            if (linkedContact.getPhone() != null && linkedContact.getPhone().length() > 0) {
                mLinkedContactPhone.setText(linkedContact.getPhone());
                mLinkedContactPhone.setPaintFlags(mLinkedContactPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                mLinkedContactPhone.setVisibility(View.VISIBLE);
                mLinkedContactLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + linkedContact.getPhone()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no activity can handle this intent
                    }
                });
            } else {
                mLinkedContactPhone.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the attendee list; accepted and declined attendees get their own text colors, and
     * any other status keeps the default color.
     */
    @Override
    public void publishAttendees(ArrayList<WatchEventAttendee> attendees) {
        if (attendees != null && attendees.size() > 0) {
            mAttendeesLayout.setVisibility(View.VISIBLE);
            mAttendeesListLayout.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();

            TextView lastView = null;
            for (WatchEventAttendee attendee : attendees) {
                View v = inflater.inflate(R.layout.detail_attendee_item, mAttendeesListLayout, false);

                TextView attendeeName = v.findViewById(R.id.attendee_name);
                int attendeeState = attendee.getStatus();
                if (attendeeState == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED) {
                    // own text color if accepted
                    attendeeName.setTextColor(ContextCompat.getColor(this, R.color.attendee_accepted));
                } else if (attendeeState == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                    // own text color if declined
                    attendeeName.setTextColor(ContextCompat.getColor(this, R.color.attendee_declined));
                }
                attendeeName.setText(attendee.getName());

                mAttendeesListLayout.addView(v);

                lastView = attendeeName;
            }

            // make last item's bottom padding 0
            if (lastView != null) {
                lastView.setPadding(lastView.getPaddingStart(), lastView.getPaddingTop(),
                        lastView.getPaddingEnd(), 0);
            }
        }
    }
}
