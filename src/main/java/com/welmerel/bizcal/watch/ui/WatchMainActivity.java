/*
 * Shows upcoming calendar items on the watch as a scrolling list grouped under day headers, fed by
 * the shared WatchEventLoader instance. onResume registers this activity as the loader's item and
 * connection listener and starts a load. Results come back through publishItems,
 * isDeviceConnectedResult, isPhoneAppInstalledResult and proStatusResult. These switch the same
 * few views between the list and a message screen (connect phone, app missing, trial intro, trial
 * ended). Adapter position 0 is a row of action buttons, so list positions are offset by one from
 * mItems. Clicks open voice input, the month view or a detail screen, whose results return through
 * onActivityResult by request code.
 */
package com.welmerel.bizcal.watch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.remote.interactions.RemoteActivityHelper;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.data.WatchEventLoader;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.misc.ConnectionInfoListener;
import com.welmerel.bizcal.watch.misc.ItemReceivedListener;
import com.welmerel.bizcal.watch.misc.SendMessage;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.content.WatchItemListAdapter;
import com.welmerel.bizcal.watch.ui.content.WatchItemListScrollingLayoutCallback;
import com.welmerel.bizcal.watch.util.WatchUtil;
import com.welmerel.bizcal.watch.util.WatchVoiceInputUtil;
import com.welmerel.calendar.databinding.ActivityMainBinding;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@SuppressLint("RestrictedApi")
public class WatchMainActivity extends ComponentActivity implements WatchItemListAdapter.ItemClickListener, ItemReceivedListener, WatchItemListAdapter.TaskCheckedListener, ConnectionInfoListener {

    private WearableRecyclerView mRecyclerView;
    private TextView mPhoneOrAppMissingText;
    private Button mButtonInstall;
    private ImageButton mTrialOkButton;
    private ImageView mImageDisconnected;
    /**
     * Begin time handed to voice input as the date for a new item; -1 means no preset date.
     */
    private long mVoiceInputRelativeDate;
    /**
     * Sorted items for today onward, each day preceded by a synthetic header item; adapter
     * position p shows mItems.get(p - 1).
     */
    private ArrayList<WatchBaseItem> mItems;
    private int mJulianToday;
    private WatchEventLoader mEventLoader;
    private WatchItemListAdapter mItemListAdapter;
    private FrameLayout mSlideInButtonsLayout;
    private FrameLayout mMainListLayout;
    /**
     * Scroll thresholds in pixels per scroll callback, scaled to screen height; the upward one is
     * negative because dy is negative when scrolling up.
     */
    private int mMinScrollDown;
    private int mMinScrollUp;
    /**
     * Set once a complete, non-cached load from the phone has been shown; after that only complete
     * loads may replace the list.
     */
    private boolean mItemsLoadedCompletelyFromPhoneBefore;
    private boolean mTrialEnded;
    /**
     * Start time of a day to scroll to once items arrive; -1 means none.
     */
    private long mScrollToDayStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mRecyclerView = binding.recyclerLauncherView;
        mPhoneOrAppMissingText = binding.phoneOrAppMissing;
        mButtonInstall = binding.buttonInstall;
        mTrialOkButton = binding.trialButtonOk;
        mImageDisconnected = binding.imageDisconnected;
        mSlideInButtonsLayout = binding.slideInButtonsLayout;
        mMainListLayout = binding.mainListLayout;

        WatchUtil.colorizeDrawable(binding.overlayButtonToday.getDrawable(), ContextCompat.getColor(this, R.color.icon_color_light));
        WatchUtil.colorizeDrawable(mImageDisconnected.getDrawable(), ContextCompat.getColor(this, R.color.icon_color_light));
        WatchUtil.colorizeDrawable(mTrialOkButton.getDrawable(), ContextCompat.getColor(this, R.color.card_view_color));

        // Integer division, e.g. a 454 px tall screen gives 454 / 75 = 6 px down and -(454 / 227)
        // = -2 px up.
        mMinScrollDown = getResources().getDisplayMetrics().heightPixels / 75;
        mMinScrollUp = -getResources().getDisplayMetrics().heightPixels / 227;

        mRecyclerView.setCircularScrollingGestureEnabled(false);
        WatchItemListScrollingLayoutCallback scrollingLayoutCallback = new WatchItemListScrollingLayoutCallback();

        final WearableLinearLayoutManager layoutManager = new WearableLinearLayoutManager(this, scrollingLayoutCallback);
        mRecyclerView.setLayoutManager(layoutManager);

        mItemListAdapter = new WatchItemListAdapter(this);
        mItemListAdapter.setClickListener(this, this);
        mRecyclerView.setAdapter(mItemListAdapter);
        mRecyclerView.setVerticalScrollBarEnabled(false);

        final Transition transition = new Slide();
        transition.setDuration(300);
        transition.setStartDelay(0);
        transition.addTarget(mSlideInButtonsLayout);

        // Shows the jump-to-top buttons while the user scrolls upward fast enough deep in the
        // list, and hides them again when scrolling down, when near the top, or 1.5 s after
        // scrolling stops.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The visibility is checked again when the delayed task runs, because
                    // scrolling may already have hidden the layout.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (mSlideInButtonsLayout != null && mSlideInButtonsLayout.getVisibility() == View.VISIBLE) {
                            TransitionManager.beginDelayedTransition(binding.getRoot(), transition);
                            mSlideInButtonsLayout.setVisibility(View.GONE);
                        }
                    }, 1500);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                // Shows the buttons only past the fifth row, so they never appear where the top is
                // already in reach.
                if (dy < mMinScrollUp && firstVisible > 5 && mSlideInButtonsLayout.getVisibility() == View.GONE) {
                    TransitionManager.beginDelayedTransition(binding.getRoot(), transition);
                    mSlideInButtonsLayout.setVisibility(View.VISIBLE);
                } else if ((dy > mMinScrollDown || firstVisible < 5) && mSlideInButtonsLayout.getVisibility() == View.VISIBLE) {
                    TransitionManager.beginDelayedTransition(binding.getRoot(), transition);
                    mSlideInButtonsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Position 0 is the action row, so this returns to the very top of the list.
        mSlideInButtonsLayout.setOnClickListener(v -> mRecyclerView.scrollToPosition(0));

        mJulianToday = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        mEventLoader = WatchEventLoader.getInstance(getApplicationContext());

        // The loader is a shared instance whose in-progress flag can outlive an earlier activity;
        // it is cleared while this activity holds no items.
        if (mItems == null || mItems.size() == 0) {
            mEventLoader.setLoadInProgress(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A scroll target set on the loader is taken over here and cleared on the loader, so it is
        // used only once; init performs the scroll when items arrive.
        mScrollToDayStartTime = mEventLoader.getScrollToDayStartTime();
        if (mScrollToDayStartTime != -1) {
            mRecyclerView.setAdapter(mItemListAdapter);
            mEventLoader.setScrollToDayStartTime(-1);
        }

        mEventLoader.setItemsReceivedListener(this);
        mEventLoader.setConnectionInfoListener(this);

        // When loadItems returns false, the pro status is requested instead.
        if (!mEventLoader.loadItems(false)) {
            mEventLoader.loadProStatus();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void init(ArrayList<WatchBaseItem> items, boolean loadedCompletelyFromPhone) {
        // addHeaderAndSortEvents replaces mItems, so the old list is kept to restore it if the new
        // data is rejected.
        ArrayList<WatchBaseItem> previousItems = mItems;
        addHeaderAndSortEvents(items);
        // Accepts the new list if it is complete, or if it is non-empty and no complete phone load
        // has been shown yet; e.g. a cached list arriving after a complete phone load is dropped
        // and the previous list restored.
        if ((mItems != null && mItems.size() > 0 && !mItemsLoadedCompletelyFromPhoneBefore) || loadedCompletelyFromPhone) {
            mItemListAdapter.setItems(mItems, mEventLoader.getSyncedUntilJulianDay());

            mRecyclerView.setVerticalScrollBarEnabled(true);
            mItemListAdapter.notifyDataSetChanged();
            if (mScrollToDayStartTime > 0) {
                // The stored start time is converted to a local Julian day using the default
                // zone's offset at that instant.
                scrollToJulianDay(SharedDateTimeUtil.getJulianDay(mScrollToDayStartTime, TimeZone.getDefault().getOffset(mScrollToDayStartTime)));
                mScrollToDayStartTime = -1;
            }
        } else {
            mItems = previousItems;
        }
    }

    /**
     * Scrolls to the first day header at or after the target day. With mItems [H(100), E, H(102),
     * E] and target 101, the header at index 2 matches and position 3 is shown, since position 0
     * is the action row. With no match it scrolls to position mItems.size(), which is the last
     * row.
     */
    private void scrollToJulianDay(int toJulianDay) {
        boolean itemFound = false;
        for (int i = 0; i < mItems.size(); i++) {
            WatchBaseItem item = mItems.get(i);
            if (item.isHeaderEvent() && item.getStartDay() >= toJulianDay) {
                itemFound = true;
                mRecyclerView.scrollToPosition(i + 1);
                break;
            }
        }
        if (!itemFound) {
            mRecyclerView.scrollToPosition(mItems.size());
        }
    }

    /**
     * Sorts the given list in place and rebuilds mItems from it, keeping only items whose start
     * day is today or later. Empty input leaves mItems empty.
     */
    private synchronized void addHeaderAndSortEvents(ArrayList<WatchBaseItem> events) {
        mItems = new ArrayList<>();
        if (events.size() > 0) {
            events.sort(WatchModelUtil.ITEM_COMPARATOR);

            // Starts at 0 so the first kept item always gets a header, as long as its Julian day
            // is not 0.
            int lastJulianDay = 0;
            TimeZone timeZone = TimeZone.getDefault();
            for (WatchBaseItem event : events) {
                if (event.getStartDay() >= mJulianToday) {
                    // All-day items are converted with no zone offset, timed items with the local
                    // offset at their begin time, so each lands on its local calendar day.
                    long offset = event.isAllDay() ? 0 : timeZone.getOffset(event.getBegin());
                    int julianDay = SharedDateTimeUtil.getJulianDay(event.getBegin(), offset);
                    // A header is added whenever the day changes. Because the list is sorted
                    // first, each day gets a single header, and every header is directly followed
                    // by an item.
                    if (lastJulianDay != julianDay) {
                        lastJulianDay = julianDay;
                        WatchBaseItem headerEvent = new WatchEvent();
                        headerEvent.setStartDay(julianDay);
                        headerEvent.setHeaderEvent(true);
                        mItems.add(headerEvent);
                    }
                    mItems.add(event);
                }
            }
        }
    }

    private void startVoiceInput() {
        WatchVoiceInputUtil.startVoiceInput(this);
    }

    @Override
    public void onClick(View view, int position) {
        // Position 0 is the action row; the clicked button is told apart by its view tag.
        if (position == 0) {
            if (view.getTag().equals("voice_input")) {
                mVoiceInputRelativeDate = -1;
                startVoiceInput();
            } else if (view.getTag().equals("month_view")) {
                Intent intent = getMonthIntent();
                startActivity(intent);
            }
        } else if (position > 0 && (position - 1) < mItems.size()) {
            WatchBaseItem item = mItems.get(position - 1);
            if (item.isHeaderEvent()) {
                if (!mEventLoader.isDeviceDisconnected()) {
                    // A header is always followed by an item, so mItems.get(position) is the first
                    // item of that day, and its begin time sets the date for the voice entry.
                    mVoiceInputRelativeDate = mItems.get(position).getBegin();
                    startVoiceInput();
                }
            } else {
                Intent detailIntent = new Intent(this, WatchDetailActivity.class);
                // The item's collection is passed along as JSON when its id matches; otherwise the
                // detail screen gets only the item.
                ArrayList<WatchBaseCollection> collections = mEventLoader.getCollections();
                if (collections != null) {
                    for (WatchBaseCollection collection : collections) {
                        if (collection.getId().equals(item.getCollectionId())) {
                            String collectionJson = WatchModelUtil.getGson().toJson(collection);
                            detailIntent.putExtra("extra_collection", collectionJson);
                            break;
                        }
                    }
                }

                String json = WatchModelUtil.getGson().toJson(item);
                detailIntent.putExtra("extra_item", json);
                // Request code 1 is matched in onActivityResult for the edit or delete result.
                startActivityForResult(detailIntent, 1);
            }
        }
    }

    protected Intent getMonthIntent() {
        Intent intent = new Intent(this, WatchMonthActivity.class);
        // REORDER_TO_FRONT brings an existing month screen forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    public void onTaskChecked(WatchBaseItem item) {
        mEventLoader.updateCheckedTask(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the detail screen's edit or delete result, 3 carries speech
        // recognition matches, 4 restarts voice input, and 5 inserts a new item.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("extra_action_edit", false)) {
                mEventLoader.updateItem(data);
            } else if (data.getBooleanExtra("extra_action_delete", false)) {
                mEventLoader.deleteItem(data);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Recognized phrases are parsed together with the known collections and the date
            // chosen before voice input started (-1 for none).
            WatchVoiceInputUtil.extractEventDataFromMatches(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS), mEventLoader.getCollections(), mVoiceInputRelativeDate, this);
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            WatchVoiceInputUtil.startVoiceInput(this);
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // Inserting needs a connected phone; otherwise the loader reports an error.
            if (mEventLoader.isDeviceConnected()) {
                mEventLoader.insertItem(data);
            } else {
                mEventLoader.showErrorMessage();
            }
        }
    }

    @Override
    public void publishItems(ArrayList<WatchBaseItem> items, boolean fromCache, boolean loadedCompletely) {
        // An empty cached result never clears a shown list; it only leads to the connect-phone
        // screen when the device is disconnected.
        if (fromCache && (items == null || items.size() == 0)) {
            if (mEventLoader.isDeviceDisconnected()) {
                showPairDeviceMessage();
            }
            return;
        }
        init(items, loadedCompletely);
        // The flag is set after init, so this call is still judged by the earlier state; from then
        // on only complete loads are accepted.
        if (!fromCache && loadedCompletely) {
            mItemsLoadedCompletelyFromPhoneBefore = true;
        }
        // Re-applies the trial-ended screen after each publish, so new items do not leave the list
        // visible.
        if (mEventLoader.getTrialEnded()) {
            proStatusResult(false, true);
        }
    }

    private void showPairDeviceMessage() {
        // The trial intro (OK button visible) and trial-ended screens take precedence over this
        // message.
        if (mTrialOkButton.getVisibility() != View.VISIBLE && !mEventLoader.getTrialEnded()) {
            mMainListLayout.setVisibility(View.GONE);
            mPhoneOrAppMissingText.setVisibility(View.VISIBLE);
            mPhoneOrAppMissingText.setText(R.string.connect_android_phone);
            mButtonInstall.setVisibility(View.GONE);
            mImageDisconnected.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void isDeviceConnectedResult(boolean connected, String path, boolean isFinal){
        // The callback may arrive off the main thread, so all view changes run on the UI thread.
        runOnUiThread(() -> {
            // The adapter always learns the connection state, even from non-final results; the
            // screen changes only on a final result.
            mItemListAdapter.setIsDeviceDisconnected(!connected);
            if (isFinal && mTrialOkButton.getVisibility() != View.VISIBLE && !mEventLoader.getTrialEnded()) {
                if (connected) {
                    mPhoneOrAppMissingText.setVisibility(View.GONE);
                    mButtonInstall.setVisibility(View.GONE);
                    mImageDisconnected.setVisibility(View.GONE);
                    mMainListLayout.setVisibility(View.VISIBLE);
                    // Reloads only for a non-null, empty path. The in-progress flag is cleared
                    // first so this load is requested from scratch.
                    if (path != null && path.isEmpty()) {
                        mEventLoader.setLoadInProgress(false);
                        mEventLoader.loadItems(false);
                    }
                } else if (mItems == null || mItems.size() == 0) {
                    // 1209600000 ms = 14 days
                    if (mEventLoader.hasItemsToLoadFromSharedPreferences(1209600000L)) {
                        // Disconnected with nothing shown: recently cached items are shown if any
                        // are recent enough, otherwise the connect-phone screen.
                        mEventLoader.loadItemsFromSharedPreferences();
                    } else {
                        showPairDeviceMessage();
                    }
                }
            }
        });
    }

    @Override
    public void isPhoneAppInstalledResult(boolean installed, String path) {
        // Runs on the UI thread and changes nothing while the trial intro or trial-ended screen is
        // up.
        runOnUiThread(() -> {
            if (mTrialOkButton.getVisibility() != View.VISIBLE && !mEventLoader.getTrialEnded()) {
                if (!installed) {
                    // Phone app missing: offer to open its store page on the phone
                    mMainListLayout.setVisibility(View.GONE);
                    mPhoneOrAppMissingText.setVisibility(View.VISIBLE);
                    mPhoneOrAppMissingText.setText(R.string.phone_app_missing);
                    mImageDisconnected.setVisibility(View.GONE);

                    mButtonInstall.setText(R.string.attachment_snackbar_install);
                    mButtonInstall.setVisibility(View.VISIBLE);
                    // The store page is opened on the paired phone through RemoteActivityHelper,
                    // not on the watch.
                    mButtonInstall.setOnClickListener(v -> {
                        final Intent intent = new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.welmerel.bizcal"));

                        RemoteActivityHelper remoteActivityHelper = new RemoteActivityHelper(WatchMainActivity.this, ContextCompat.getMainExecutor(WatchMainActivity.this));
                        remoteActivityHelper.startRemoteActivity(intent);
                    });
                } else {
                    mPhoneOrAppMissingText.setVisibility(View.GONE);
                    mButtonInstall.setVisibility(View.GONE);
                    mTrialOkButton.setVisibility(View.GONE);
                    mImageDisconnected.setVisibility(View.GONE);
                    mMainListLayout.setVisibility(View.VISIBLE);
                    // As in isDeviceConnectedResult, an empty path leads to a fresh item load.
                    if (path.isEmpty()) {
                        mEventLoader.loadItems(false);
                    }
                }
            }
        });
    }

    @Override
    public void proStatusResult(boolean proData, boolean trialEnded) {
        // Uses the previous mTrialEnded value: if the trial had ended and pro data now exists, the
        // list is restored.
        if (mTrialEnded && proData) {
            mPhoneOrAppMissingText.setVisibility(View.GONE);
            mButtonInstall.setVisibility(View.GONE);
            mImageDisconnected.setVisibility(View.GONE);
            mMainListLayout.setVisibility(View.VISIBLE);
            mTrialOkButton.setVisibility(View.GONE);
        }
        mTrialEnded = trialEnded;
        // The trial intro is shown only until the user taps OK, which stores the hint as shown so
        // it does not appear again.
        if (!proData && !trialEnded && !WatchSettingsHelper.Setup.getTrialHintShown(this)) {
            runOnUiThread(() -> {
                mMainListLayout.setVisibility(View.GONE);
                mPhoneOrAppMissingText.setVisibility(View.VISIBLE);
                mPhoneOrAppMissingText.setText(R.string.watch_trial_intro);
                mImageDisconnected.setVisibility(View.GONE);
                mButtonInstall.setVisibility(View.GONE);
                mTrialOkButton.setVisibility(View.VISIBLE);
                mTrialOkButton.setOnClickListener(v -> {
                    WatchSettingsHelper.Setup.setTrialHintShown(this, true);
                    mPhoneOrAppMissingText.setVisibility(View.GONE);
                    mButtonInstall.setVisibility(View.GONE);
                    mImageDisconnected.setVisibility(View.GONE);
                    mMainListLayout.setVisibility(View.VISIBLE);
                    mTrialOkButton.setVisibility(View.GONE);
                });
            });
        } else if (trialEnded && !proData) {
            runOnUiThread(() -> {
                mMainListLayout.setVisibility(View.GONE);
                mPhoneOrAppMissingText.setVisibility(View.VISIBLE);
                mPhoneOrAppMissingText.setText(R.string.watch_trial_ended);
                mImageDisconnected.setVisibility(View.GONE);
                mTrialOkButton.setVisibility(View.GONE);
                mButtonInstall.setText(R.string.go_pro);
                mButtonInstall.setVisibility(View.VISIBLE);
                // Asks the phone app to open its upgrade screen by sending "/go_pro" with an empty
                // payload, and tells the user to look at the phone.
                mButtonInstall.setOnClickListener(v -> {
                    SendMessage sendMessage = new SendMessage("/go_pro", "", WatchMainActivity.this, WatchMainActivity.this);
                    sendMessage.start();
                    Toast.makeText(this, R.string.opening_go_pro_on_phone, Toast.LENGTH_SHORT).show();
                });
            });
        }
    }
}
