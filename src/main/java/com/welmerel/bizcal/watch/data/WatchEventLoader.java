/*
 * Keeps a watch-side copy of the phone's calendar events, tasks and birthdays, and reports the
 * phone's connection state and settings. The phone sends items in numbered data-layer packages:
 * onDataChanged collects them in a temporary list, applies local edits made during the transfer,
 * publishes them to the listeners, saves them to SharedPreferences, and finally promotes them to
 * the received list. While no phone data has arrived, saved packages are loaded on a LoaderThread
 * and shown instead. Local inserts, updates, deletes and task checks change every cached list at
 * once, are recorded so that later packages keep them, and are sent to the phone through
 * SendMessage, whose result comes back through isDeviceConnectedResult.
 */
package com.welmerel.bizcal.watch.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.wear.tiles.TileService;

import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.watch.data.settings.WatchSettingsHelper;
import com.welmerel.bizcal.watch.misc.ConnectionInfoListener;
import com.welmerel.bizcal.watch.misc.DetailsReceivedListener;
import com.welmerel.bizcal.watch.misc.ItemReceivedListener;
import com.welmerel.bizcal.watch.misc.SendMessage;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchBirthday;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchEventAttendee;
import com.welmerel.bizcal.watch.model.WatchLinkedContact;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.util.WatchModelDateTimeUtil;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.ui.tiles.UpcomingEventTileService;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class WatchEventLoader implements DataClient.OnDataChangedListener, ConnectionInfoListener {

    /**
     * Connection state starts undefined and only turns connected or disconnected after a
     * capability callback or a SendMessage result.
     */
    private static final int CONNECTION_STATE_UNDEFINED = 0;
    private static final int CONNECTION_STATE_CONNECTED = 1;
    private static final int CONNECTION_STATE_DISCONNECTED = 2;

    // 14 days
    private static final long MAX_LOADING_EXPIRY = 1209600000L;
    /**
     * At most this many packages are saved to SharedPreferences; packages with a higher index are
     * still shown but are not saved.
     */
    private static final int MAX_EVENT_PACKAGES = 10;

    /**
     * Intent extra that holds an item as JSON, read by the Intent overloads of update, delete and
     * insert.
     */
    private static final String KEY_ITEM = "extra_item";
    /**
     * SharedPreferences keys; LastEndTime and Items get the package index appended, e.g. "Items2".
     */
    private static final String KEY_PACKAGES = "Packages";
    private static final String KEY_SYNCED_UNTIL = "SyncedUntil";
    private static final String KEY_TIMESTAMP = "Timestamp";
    private static final String KEY_LAST_END_TIME = "LastEndTime";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_COLLECTIONS = "Collections";

    /**
     * The singleton keeps the Context passed to the first getInstance call; contexts passed to
     * later calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile WatchEventLoader sEventLoader;

    /**
     * Used for SharedPreferences, data-layer clients, tile updates and toasts for the whole life
     * of the singleton.
     */
    private final Context mContext;
    private ItemReceivedListener mItemsReceivedListener;
    private DetailsReceivedListener mDetailsReceivedListener;
    private ConnectionInfoListener mConnectionInfoListener;

    /**
     * Last complete item set from the phone, replaced once the final package of a transfer
     * arrives.
     */
    private ArrayList<MinimalBaseItem> mItemsReceived;
    /**
     * Packages of the transfer in progress, accumulated from package 0 onward and reset after the
     * final package.
     */
    private ArrayList<MinimalBaseItem> mTempItemsLoadedFromDevice;
    /**
     * Saved items currently on screen; set only by publishItems and cleared once a complete phone
     * set exists.
     */
    private ArrayList<MinimalBaseItem> mItemsLoadedFromSharedPreferences;
    /**
     * Filled from the phone's /collections item or from SharedPreferences; it may stay null if
     * neither has been loaded.
     */
    private ArrayList<WatchBaseCollection> mCollections;
    /**
     * Julian day up to which items are synced, taken from each phone package or from the saved
     * value.
     */
    private int mSyncedUntilJulianDay;
    /**
     * Local edits made since the last complete transfer, keyed by item id (inserts by hash code);
     * reapplied to each arriving package and cleared when a transfer completes.
     */
    private HashMap<String, Boolean> mCheckedTasksSinceLoadingHashMap = new HashMap<>();
    private HashMap<String, Boolean> mDeletedItemsSinceLoadingHashMap = new HashMap<>();
    private HashMap<String, MinimalBaseItem> mUpdatedItemsSinceLoadingHashMap = new HashMap<>();
    private HashMap<Long, MinimalBaseItem> mInsertedItemsSinceLoadingHashMap = new HashMap<>();
    /**
     * Starts at -1; only stored and returned here, for callers to read back.
     */
    private long mScrollToDayStartTime = -1;
    /**
     * Task whose checked state was last changed on the watch, kept until resetLastUpdatedTask.
     */
    private WatchTask mLastUpdatedTask = null;

    private int mConnectionState = CONNECTION_STATE_UNDEFINED;
    /**
     * Set when a LoaderThread is created; cleared when collections arrive, on setup_finished, on a
     * failed connection or missing phone app, or after a prefs-only load.
     */
    private boolean mLoadInProgress = false;
    /**
     * Blocks a second prefs-only load from starting while one is running.
     */
    private boolean mItemLoadFromSharedPreferencesInProgress = false;
    /**
     * Packages other than 0 are ignored until package 0 of a transfer has been seen.
     */
    private boolean mFirstPackageReceived = false;
    /**
     * Set only by /trial_ended; /pro_status resets it to false.
     */
    private boolean mTrialEnded = false;

    /**
     * Posts publishes from the loader thread onto the main looper.
     */
    private final Handler mPublishHandler = new Handler(Looper.getMainLooper());

    /**
     * Registers for data-layer changes and for capability changes of the phone app, so connection
     * changes are reported even without a request.
     */
    private WatchEventLoader(Context context) {
        mContext = context;

        // Google Play Services for Wear listeners
        Wearable.getDataClient(mContext).addListener(this);
        // Connected means at least one node offering the phone-app capability is nearby; with no
        // nodes or none nearby the state becomes disconnected.
        Wearable.getCapabilityClient(mContext)
                .addListener(
                        capabilityInfo -> {
                            boolean nearby = false;
                            for (Node node : capabilityInfo.getNodes()) {
                                if (node.isNearby()) {
                                    nearby = true;
                                    break;
                                }
                            }
                            mConnectionState = nearby ? CONNECTION_STATE_CONNECTED :
                                    CONNECTION_STATE_DISCONNECTED;

                            if (mConnectionInfoListener != null) {
                                // The listener gets an empty path for these unrequested updates.
                                boolean nothingLoaded = mConnectionState == CONNECTION_STATE_CONNECTED || mItemsReceived == null || mItemsReceived.size() == 0;
                                mConnectionInfoListener.isDeviceConnectedResult(mConnectionState == CONNECTION_STATE_CONNECTED, "", nothingLoaded);
                            }
                        }, "verify_remote_bizcal_2_phone_app");
    }

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock make
     * sure only one instance is built even if threads race on the first call.
     */
    public static WatchEventLoader getInstance(Context context) {
        if(sEventLoader == null) {
            synchronized (WatchEventLoader.class) {
                if(sEventLoader == null) {
                    sEventLoader = new WatchEventLoader(context);
                }
            }
        }
        return sEventLoader;
    }

    public void setItemsReceivedListener(ItemReceivedListener itemsReceivedListener) {
        mItemsReceivedListener = itemsReceivedListener;
    }

    public void setDetailsReceivedListener(DetailsReceivedListener detailsReceivedListener) {
        mDetailsReceivedListener = detailsReceivedListener;
    }

    public void setConnectionInfoListener(ConnectionInfoListener connectionInfoListener) {
        mConnectionInfoListener = connectionInfoListener;
    }

    /**
     * Only stored here; getScrollToDayStartTime hands it back unchanged.
     */
    public void setScrollToDayStartTime(long scrollToDayStartTime) {
        mScrollToDayStartTime = scrollToDayStartTime;
    }

    public long getScrollToDayStartTime() {
        return mScrollToDayStartTime;
    }

    /**
     * Entry point of loading events / tasks.
     * Checks if items are already received and publishes them if so, otherwise publishes items loaded from SharedPreferences.
     * Starts loading items from the phone unless a load is already in progress.
     *
     * @return boolean, whether loading was started or not
     */
    public boolean loadItems(boolean sendItemsToDisplayImmediately) {
        // With a complete phone set already cached and no request for immediate display, the cache
        // is republished and no new load starts.
        if (mItemsReceived != null && mItemsReceived.size() != 0 && !sendItemsToDisplayImmediately) {
            publishItems(mItemsReceived, false, true);
            return false;
        }
        // Otherwise the best available data is shown first: received items, else saved items
        // already in memory; then a phone load starts unless one is running.
        if(sendItemsToDisplayImmediately && mItemsReceived != null && mItemsReceived.size() > 0) {
            publishItems(mItemsReceived, false, true);
        } else if(hasItemsLoadedFromSharedPreferences()) {
            publishItemsLoadedFromSharedPreferences();
        }
        // Returns false when a load is already running, so callers can tell that no new request
        // was sent.
        if(mLoadInProgress) return false;

        // The LoaderThread constructor sets mLoadInProgress on this thread before start, so an
        // immediate second call returns at the check above.
        LoaderThread loader = new LoaderThread(false);
        loader.start();
        return true;
    }

    /**
     * Starts a LoaderThread that only reads saved packages and publishes them; it sends nothing to
     * the phone.
     */
    public void loadItemsFromSharedPreferences() {
        if(mItemLoadFromSharedPreferencesInProgress) return;
        LoaderThread loader = new LoaderThread(true);
        loader.start();
    }

    /**
     * Picks received items, then saved items in memory, then reads saved packages synchronously on
     * the calling thread; returns null when all three are empty or expired.
     */
    public ArrayList<MinimalBaseItem> getItemsForTile() {
        ArrayList<MinimalBaseItem> tileList = null;
        if(mItemsReceived != null && mItemsReceived.size() > 0) {
            tileList = mItemsReceived;
        } else if(hasItemsLoadedFromSharedPreferences()) {
            tileList = mItemsLoadedFromSharedPreferences;
        } else if(hasItemsToLoadFromSharedPreferences(MAX_LOADING_EXPIRY)) {
            // No previous events loaded. Load events from SharedPreferences synchronously and return.
            tileList = loadItemsAndCollectionsFromSharedPreferences(MAX_LOADING_EXPIRY, false);
        }
        return tileList;
    }

    /**
     * Synchronized so that publishes from data-layer callbacks, edits and the loader thread run
     * one at a time. When no items listener is set, nothing happens, including the saved-list
     * bookkeeping below.
     */
    private synchronized void publishItems(ArrayList<MinimalBaseItem> originalItemList, boolean isFromSharedPreferences, boolean complete) {
        if(mItemsReceivedListener != null) {
            ArrayList<WatchBaseItem> items = getEventsWithMultiDayInstances(originalItemList);
            // Once complete phone data exists, saved items are dropped and any later saved publish
            // is skipped, so old data never replaces phone data on screen.
            if(mItemsReceived != null && mItemsReceived.size() > 0 && complete) {
                // We already have loaded received items. => Remove all saved loaded items from shared preferences.
                mItemsLoadedFromSharedPreferences = null;
                if(isFromSharedPreferences) {
                    return;
                }
            } else {
                // While a phone transfer has partial packages, saved items are not published,
                // because the packages will overwrite them.
                if (mTempItemsLoadedFromDevice != null && mTempItemsLoadedFromDevice.size() > 0 && isFromSharedPreferences) {
                    // We are currently loading items received from device. Saved items are irrelevant because received items will overwrite saved items.
                    return;
                }
                // Remembers which saved list is on screen so later edits and the tile can use it.
                if(isFromSharedPreferences) mItemsLoadedFromSharedPreferences = originalItemList;
            }

            // Items reach the listener already expanded into one entry per day of each multi-day
            // event.
            mItemsReceivedListener.publishItems(items, isFromSharedPreferences, complete);
        }
    }

    /**
     * Adds locally inserted items that the loaded list does not have yet, matched by hash code, so
     * an insert made before the phone knew about it stays visible.
     */
    private void restoreInsertedItems(ArrayList<MinimalBaseItem> loadedItemList) {
        if(mInsertedItemsSinceLoadingHashMap != null && !mInsertedItemsSinceLoadingHashMap.isEmpty()) {
            for (long hashCode : mInsertedItemsSinceLoadingHashMap.keySet()) {
                boolean isAlreadyInList = false;
                for (MinimalBaseItem item : loadedItemList) {
                    // To be sure we won't duplicate that event, we compare the hashcode
                    if (item.getHashCode() == hashCode) {
                        isAlreadyInList = true;
                        break;
                    }
                }
                // Example: an item inserted with hash 42 while no loaded item has hash 42 is
                // appended; if the phone already sent an item with hash 42, nothing is added.
                if (!isAlreadyInList) loadedItemList.add((mInsertedItemsSinceLoadingHashMap.get(hashCode)));
            }
        }
    }

    /**
     * Reapplies local deletes, task checks and time changes to freshly loaded items, so a package
     * sent before the phone handled those edits does not undo them.
     */
    private void applyChangesDoneWhileLoadingFromPhone(ArrayList<MinimalBaseItem> loadedItemList) {
        Iterator<MinimalBaseItem> iterator = loadedItemList.iterator();
        while(iterator.hasNext()) {
            MinimalBaseItem item = iterator.next();
            if (mDeletedItemsSinceLoadingHashMap != null && !mDeletedItemsSinceLoadingHashMap.isEmpty()) {
                // Deletes are matched by id alone, so every loaded item with that id is removed,
                // including each instance of a recurring series.
                if (mDeletedItemsSinceLoadingHashMap.containsKey(item.getItemId())) {
                    // Remove that item
                    iterator.remove();
                    continue;
                }
            }
            // Only tasks take a checked state; the stored Boolean sets the status, and a null
            // value counts as unchecked.
            if(mCheckedTasksSinceLoadingHashMap != null && !mCheckedTasksSinceLoadingHashMap.isEmpty() && item instanceof MinimalTask) {
                if (mCheckedTasksSinceLoadingHashMap.containsKey(item.getItemId())) {
                    ((MinimalTask) item).setStatus(Boolean.TRUE.equals(mCheckedTasksSinceLoadingHashMap.get
                            (item.getItemId())));
                }
            }
            // Updates copy only begin and end from the edited item; other fields keep the values
            // from the phone.
            if (mUpdatedItemsSinceLoadingHashMap != null && !mUpdatedItemsSinceLoadingHashMap.isEmpty()) {
                if (mUpdatedItemsSinceLoadingHashMap.containsKey(item.getItemId())) {
                    MinimalBaseItem updatedItem = mUpdatedItemsSinceLoadingHashMap.get(item.getItemId());
                    if(updatedItem != null) {
                        item.setBegin(updatedItem.getBegin());
                        item.setEnd(updatedItem.getEnd());
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null, non-empty saved list already in memory; it does not read
     * SharedPreferences.
     */
    public boolean hasItemsLoadedFromSharedPreferences() {
        return mItemsLoadedFromSharedPreferences != null && mItemsLoadedFromSharedPreferences.size() > 0;
    }

    /**
     * Publishes saved items directly to the listener, bypassing the rules in publishItems.
     */
    public void publishItemsLoadedFromSharedPreferences() {
        if(mItemsReceivedListener != null && mItemsLoadedFromSharedPreferences != null && mItemsLoadedFromSharedPreferences.size() > 0)
            mItemsReceivedListener.publishItems(getEventsWithMultiDayInstances(mItemsLoadedFromSharedPreferences), true, true);
    }

    /**
     * The three detail publishers drop the result when no details listener is set.
     */
    private void publishSubtasks(ArrayList<WatchTask> tasks) {
        if(mDetailsReceivedListener != null)
            mDetailsReceivedListener.publishSubtasks(tasks);
    }

    private void publishLinkedContact(WatchLinkedContact contact) {
        if(mDetailsReceivedListener != null)
            mDetailsReceivedListener.publishLinkedContact(contact);
    }

    private void publishAttendees(ArrayList<WatchEventAttendee> attendees) {
        if(mDetailsReceivedListener != null)
            mDetailsReceivedListener.publishAttendees(attendees);
    }

    /**
     * Handles each changed data item by its URI path: item packages, collections, subtasks,
     * settings, contact and attendee details, setup completion and the pro or trial status.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {

                DataItem dataItem = event.getDataItem();
                // "/items" is followed by the package index; the prefix check is used because each
                // package has its own path.
                if (dataItem.getUri().getPath().startsWith("/items")) {

                    // Strips the six characters of "/items", so "/items3" gives package 3; a path
                    // whose suffix is not a number throws NumberFormatException.
                    int package_number = Integer.parseInt(dataItem.getUri().getPath().substring(6));
                    // Package 0 starts a new transfer, so partial packages from an earlier
                    // transfer are discarded.
                    if(package_number == 0) {
                        mTempItemsLoadedFromDevice = new ArrayList<>();
                        mFirstPackageReceived = true;
                    } else if(!mFirstPackageReceived) {
                        // A later package without package 0 is dropped; the return also leaves the
                        // rest of this buffer unprocessed.
                        return;
                    }

                    // Each package carries the total package count, the synced-until day and the
                    // items JSON.
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    mSyncedUntilJulianDay = dataMap.getInt("SyncedUntil");
                    int packages = dataMap.getInt("Packages");
                    // The last index completes the transfer: with Packages = 4, package 3 has
                    // complete = true.
                    boolean complete = package_number == (packages - 1);
                    String event_string = dataMap.getString("Items");
                    // Deserializes to the base type; the concrete MinimalEvent or MinimalTask type
                    // depends on the Gson instance from WatchModelUtil.
                    MinimalBaseItem[] arrayFromJson = WatchModelUtil.getGson().fromJson(event_string, MinimalBaseItem[].class);
                    ArrayList<MinimalBaseItem> itemsNewArrayList = new ArrayList<>(Arrays.asList(arrayFromJson));

                    // Local edits are applied to every package, but inserts are restored only with
                    // package 0, so an inserted item is added once per transfer.
                    applyChangesDoneWhileLoadingFromPhone(itemsNewArrayList);
                    // Changes done while loading the last items will be reloaded with the first package => no need to add changes twice
                    if(package_number == 0) restoreInsertedItems(itemsNewArrayList);

                    // Merging into the temporary list replaces items already collected from
                    // earlier packages instead of adding them twice.
                    addEventsWithoutCreatingDuplicates(itemsNewArrayList, mTempItemsLoadedFromDevice);

                    // The received list is replaced before publishing, so publishItems sees
                    // complete data and drops the saved list; the edit maps are cleared because
                    // the phone data now includes those edits.
                    if(complete) {
                        mItemsReceived = new ArrayList<>();
                        mItemsReceived.addAll(mTempItemsLoadedFromDevice);
                        mCheckedTasksSinceLoadingHashMap = new HashMap<>();
                        mDeletedItemsSinceLoadingHashMap = new HashMap<>();
                        mUpdatedItemsSinceLoadingHashMap = new HashMap<>();
                        mInsertedItemsSinceLoadingHashMap = new HashMap<>();
                    }
                    // Every package is published, incomplete ones with complete = false, so items
                    // appear while the transfer is still running.
                    publishItems(mTempItemsLoadedFromDevice, false, complete);
                    // A fresh list is made rather than cleared, so the list just published and
                    // copied is not changed afterwards.
                    if(complete) {
                        mTempItemsLoadedFromDevice = new ArrayList<>();
                        mFirstPackageReceived = false;
                    }
                    // The saved JSON is the package string as received, so the local edits applied
                    // above are not part of it.
                    saveDataToSharedPreferences(itemsNewArrayList, event_string, package_number, packages, complete);
                } else if (dataItem.getUri().getPath().startsWith("/collections")) {

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String collectionsString = dataMap.getString("Collections");
                    WatchBaseCollection[] arrayFromJson = WatchModelUtil.getGson().fromJson(collectionsString, WatchBaseCollection[].class);
                    // Collections are replaced as a whole and sorted for display.
                    mCollections = new ArrayList<>(Arrays.asList(arrayFromJson));
                    mCollections.sort(WatchModelUtil.COLLECTIONS_COMPARATOR);

                    // Until setup is done, the collections are sent back to the phone with a
                    // settings request; the reply comes as "/settings".
                    if(!WatchSettingsHelper.Setup.getSetupDone(mContext))
                        new SendMessage("/get_settings", collectionsString,
                                this, mContext).start();
                    // The arrival of collections ends the load: the time is recorded, the flag
                    // cleared and the tile refreshed.
                    WatchSettingsHelper.EventLoader.setLastTimeEventsLoaded(mContext, System.currentTimeMillis());
                    saveCollectionsToSharedPreferences(collectionsString);
                    mLoadInProgress = false;
                    updateTiles();
                } else if (dataItem.getUri().getPath().startsWith("/subtasks")) {

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String subtasks_string = dataMap.getString("Items");
                    ArrayList<MinimalTask> subtasks = new ArrayList<>(Arrays.asList(WatchModelUtil.getGson().
                            fromJson(subtasks_string, MinimalTask[].class)));
                    // One Calendar instance is reused for converting every subtask.
                    Calendar calendar = Calendar.getInstance();
                    ArrayList<WatchTask> newSubtasks = new ArrayList<>();
                    for(MinimalTask minimalTask : subtasks) {
                        WatchTask watchTask = new WatchTask();
                        watchTask.fromMinimalBaseItem(minimalTask, calendar);
                        newSubtasks.add(watchTask);
                     }
                    publishSubtasks(newSubtasks);
                } else if (dataItem.getUri().getPath().equals("/settings")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    // Each integer setting keeps its current stored value when the key is missing;
                    // SnoozeMinutes is read without a fallback.
                    int newWeekStartDay = dataMap.getInt("week_start_day", WatchSettingsHelper.Time.getWeekStartDay(mContext));
                    int newStartTime = dataMap.getInt("start_time", WatchSettingsHelper.Time.getStartTime(mContext));
                    int newEndTime = dataMap.getInt("end_time", WatchSettingsHelper.Time.getEndTime(mContext));
                    int newSnoozeAll = dataMap.getInt("snooze_all", WatchSettingsHelper.ReminderSnooze.getSnoozeAll(mContext));
                    String newSnoozeMinutes = dataMap.getString("SnoozeMinutes");
                    WatchSettingsHelper.Time.setWeekStartDay(mContext, newWeekStartDay);
                    WatchSettingsHelper.Time.setStartTime(mContext, newStartTime);
                    WatchSettingsHelper.Time.setEndTime(mContext, newEndTime);
                    // Receiving settings marks setup as done, so later collections no longer ask
                    // for settings.
                    WatchSettingsHelper.Setup.setSetupDone(mContext, true);
                    WatchSettingsHelper.ReminderSnooze.setSnoozeAll(mContext, newSnoozeAll);
                    WatchSettingsHelper.ReminderSnooze.setSnoozeMinutes(mContext, newSnoozeMinutes);
                } else if (dataItem.getUri().getPath().equals("/linked_contact")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String linkedContactsString = dataMap.getString("LinkedContact");
                    WatchLinkedContact linkedContact = WatchModelUtil.getSimpleGson().fromJson(linkedContactsString, WatchLinkedContact.class);
                    publishLinkedContact(linkedContact);
                } else if (dataItem.getUri().getPath().equals("/attendees")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String attendeesString = dataMap.getString("Attendees");
                    WatchEventAttendee[] arrayFromJson = WatchModelUtil.getSimpleGson().fromJson(attendeesString, WatchEventAttendee[].class);
                    ArrayList<WatchEventAttendee> attendeesList = new ArrayList<>(Arrays.asList(arrayFromJson));
                    attendeesList.sort(WatchModelUtil.ATTENDEES_COMPARATOR);
                    publishAttendees(attendeesList);
                } else if (dataItem.getUri().getPath().equals("/setup_finished")) {
                    // Clears the flag first so that loadItems(true) is not stopped by an earlier
                    // load and starts a new one.
                    mLoadInProgress = false;
                    loadItems(true);
                } else if (dataItem.getUri().getPath().equals("/pro_status")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    boolean proStatus = dataMap.getBoolean("ProStatus");
                    // A plain pro-status answer means the trial is not reported as ended.
                    mTrialEnded = false;
                    if(mConnectionInfoListener != null) mConnectionInfoListener.proStatusResult(proStatus, mTrialEnded);
                } else if (dataItem.getUri().getPath().equals("/trial_ended")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    boolean proStatus = dataMap.getBoolean("ProStatus");
                    // The trial counts as ended only when the phone reports no pro status.
                    mTrialEnded = !proStatus;
                    if(mConnectionInfoListener != null) mConnectionInfoListener.proStatusResult(proStatus, mTrialEnded);
                }
            }
        }
    }

    /**
     * Saves one package's JSON, or an empty entry when the package lies wholly outside the window
     * from this week's start to 31 days ahead, and trims leftover saved packages when the transfer
     * completes.
     */
    private void saveDataToSharedPreferences(ArrayList<MinimalBaseItem> itemsNewArrayList, String event_string, int package_number, int packages, boolean complete) {
        Calendar calendar = Calendar.getInstance();
        long timeStamp = calendar.getTimeInMillis();
        // Week start uses the watch's stored first day of the week.
        long startOfWeek = WatchModelDateTimeUtil.getWeekStartTime(calendar, WatchSettingsHelper.Time.getWeekStartDay(mContext));
        long maxEndValue = 0;
        long minBeginValue = Long.MAX_VALUE;
        long maxBeginValue = 0;
        // Latest end, earliest begin and latest begin of the package; an empty package keeps 0,
        // Long.MAX_VALUE and 0.
        for(MinimalBaseItem singleItem : itemsNewArrayList) {
            maxEndValue = Math.max(maxEndValue, singleItem.getEnd());
            minBeginValue = Math.min(minBeginValue, singleItem.getBegin());
            maxBeginValue = Math.max(maxBeginValue, singleItem.getBegin());
        }
        // 2678400000 ms = 31 days
        if(maxEndValue < startOfWeek || minBeginValue > (timeStamp + 2678400000L)) {
            // Skip that package
            event_string = null;
        }
        // The latest begin gives the saved synced-until day; for an empty package it is the Julian
        // day of time 0, but such a package is skipped above and the day is not written.
        calendar.setTimeInMillis(maxBeginValue);
        int maxJulianDay = SharedDateTimeUtil.getJulianDay(calendar);
        // Example: with 14 packages only indexes 0 to 9 are saved, and each save records 10 as the
        // package count.
        int savedPackages = Math.min(packages, MAX_EVENT_PACKAGES);
        // Packages with an index past the limit are ignored here, but their items were already
        // merged and published.
        if(package_number < savedPackages) {
            saveItemsToSharedPreferences(event_string, package_number, savedPackages, maxEndValue, maxJulianDay);
        }

        // When the transfer had fewer than 10 packages, items saved from a longer earlier transfer
        // are removed: with 3 packages, Items3 to Items9 go.
        if(complete && savedPackages < MAX_EVENT_PACKAGES) removeOldDataFromSharedPreferences(savedPackages);
    }

    /**
     * Merges loaded items into the target list, replacing an existing entry instead of adding a
     * second one. Synchronized with the publish and expansion methods.
     */
    private synchronized void addEventsWithoutCreatingDuplicates(ArrayList<MinimalBaseItem> loadedItemList, ArrayList<MinimalBaseItem> tempItemsLoadedFromDevice) {
        for(MinimalBaseItem loadedItem : loadedItemList) {
            boolean isAlreadyInList = false;
            for(int i = 0; i < tempItemsLoadedFromDevice.size(); i++) {
                MinimalBaseItem tempItemLoadedFromDevice = tempItemsLoadedFromDevice.get(i);
                // Same item when ids match and the loaded item is not recurring or has the same
                // begin (one instance of a series), or when the existing entry has no id and the
                // hash codes match.
                if((loadedItem.getItemId() != null && loadedItem.getItemId().equals(tempItemLoadedFromDevice.getItemId())
                        && (loadedItem.getRrule() == null || loadedItem.getBegin() == tempItemLoadedFromDevice.getBegin()))
                        || tempItemLoadedFromDevice.getItemId() == null && loadedItem.getHashCode() == tempItemLoadedFromDevice.getHashCode()) {
                    // The newer item takes the old item's position, so list order does not change.
                    tempItemsLoadedFromDevice.set(i, loadedItem);
                    isAlreadyInList = true;
                    break;
                }
            }
            // Example: a recurring event with id "a" at two different begins gives two entries; a
            // non-recurring event with id "a" replaces the first entry with that id.
            if(!isAlreadyInList) tempItemsLoadedFromDevice.add(loadedItem);
        }
    }

    /**
     * Converts stored items to display items and adds one extra copy for each further day of a
     * multi-day event; returns an empty list for null or empty input.
     */
    public synchronized ArrayList<WatchBaseItem> getEventsWithMultiDayInstances(ArrayList<MinimalBaseItem> loadedItemList) {
        ArrayList<WatchBaseItem> newItemList = new ArrayList<>();
        if(loadedItemList != null && loadedItemList.size() > 0) {
            // One Calendar is shared by every conversion and by the day arithmetic below.
            Calendar calendar = Calendar.getInstance();
            for (MinimalBaseItem loadedItemListEvent : loadedItemList) {
                WatchBaseItem watchBaseItem;
                // Any item that is neither an event nor a task becomes a birthday.
                if (loadedItemListEvent instanceof MinimalEvent) {
                    watchBaseItem = new WatchEvent();
                    watchBaseItem.fromMinimalBaseItem(loadedItemListEvent, calendar);
                } else if (loadedItemListEvent instanceof MinimalTask) {
                    WatchTask watchTask = new WatchTask();
                    watchBaseItem = watchTask;
                    watchTask.fromMinimalBaseItem(loadedItemListEvent, calendar);
                } else {
                    watchBaseItem = new WatchBirthday();
                    watchBaseItem.fromMinimalBaseItem(loadedItemListEvent, calendar);
                }
                newItemList.add(watchBaseItem);

                // Add a duplicate for every further day of a multi-day event
                if (watchBaseItem instanceof WatchEvent && watchBaseItem.getStartDay() != watchBaseItem.getEndDay()) {
                    // Example: an event with start day 100 and end day 102 gets copies for days
                    // 101 and 102, each beginning at midnight of that day with start minute 0 and
                    // marked as a duplicate.
                    for (int i = watchBaseItem.getStartDay() + 1; i <= watchBaseItem.getEndDay(); i++) {
                        WatchBaseItem multiDayEvent = new WatchEvent();
                        multiDayEvent.fromMinimalBaseItem(loadedItemListEvent, calendar);
                        // The calendar is reset from the original begin for each copy because the
                        // conversion above also uses it.
                        calendar.setTimeInMillis(watchBaseItem.getBegin());
                        SharedDateTimeUtil.setToMidnight(calendar);
                        calendar.add(Calendar.DAY_OF_YEAR, (i - watchBaseItem.getStartDay()));
                        multiDayEvent.setMultiDayDuplicate(true);
                        multiDayEvent.setBegin(calendar.getTimeInMillis());
                        multiDayEvent.setStartDay(i);
                        multiDayEvent.setStartMinute(0);
                        newItemList.add(multiDayEvent);
                    }
                }
            }
        }
        return newItemList;
    }

    /**
     * Replaces the stored form of the edited item, matched by id and by its begin before the edit,
     * so only the edited instance of a series or multi-day event changes.
     */
    private void updateItemInList(WatchBaseItem item, ArrayList<MinimalBaseItem> loadedItemList) {
        if(loadedItemList != null && loadedItemList.size() > 0) {
            for (int i = 0; i < loadedItemList.size(); i++) {
                if (loadedItemList.get(i).getItemId() != null && loadedItemList.get(i).getItemId().equals(item.getItemId())
                        && loadedItemList.get(i).getBegin() == item.getMultiDayOriginalBeginBeforeModification()) {
                    MinimalBaseItem minimalItem;
                    // Anything that is not an event is stored back as a task.
                    if(item instanceof WatchEvent) {
                        minimalItem = new MinimalEvent();
                        minimalItem.fromWatchBaseItem(item);
                    } else {
                        minimalItem = new MinimalTask();
                        minimalItem.fromWatchBaseItem(item);
                    }
                    // Only the first match is replaced; the loop stops there.
                    loadedItemList.set(i, minimalItem);
                    break;
                }
            }
        }
    }

    /**
     * Applies an edit to every cached list, republishes, refreshes the tile and sends the item
     * JSON to the phone.
     */
    public void updateItem(WatchBaseItem item, String itemString) {
        // An edited event is kept without a recurrence rule, so the duplicate merge later matches
        // it by id alone.
        if(item instanceof WatchEvent && !TextUtils.isEmpty(item.getRrule())) item.setRrule(null);
        MinimalBaseItem updatedMinimalItem;
        if(item instanceof WatchEvent) {
            updatedMinimalItem = new MinimalEvent();
            updatedMinimalItem.fromWatchBaseItem(item);
        } else {
            updatedMinimalItem = new MinimalTask();
            updatedMinimalItem.fromWatchBaseItem(item);
        }
        // Keyed by id, so while a load runs every later-arriving item with this id gets the edited
        // begin and end.
        mUpdatedItemsSinceLoadingHashMap.put(item.getItemId(), updatedMinimalItem);

        // Update the item in all loaded lists
        updateItemInList(item, mItemsReceived);
        // All three lists are edited because any of them may be on screen or be published next.
        updateItemInList(item, mTempItemsLoadedFromDevice);
        updateItemInList(item, mItemsLoadedFromSharedPreferences);

        // Saved items are republished only when they are what is on screen: nothing from the phone
        // yet and a load running; otherwise a complete phone set is republished, and if neither
        // applies nothing is published.
        if((mItemsReceived == null || mItemsReceived.size() == 0) && (mTempItemsLoadedFromDevice == null || mTempItemsLoadedFromDevice.size() == 0)
                && hasItemsLoadedFromSharedPreferences() && mLoadInProgress) {
            publishItems(mItemsLoadedFromSharedPreferences, true, true);
        } else if(mItemsReceived != null && mItemsReceived.size() > 0) {
            publishItems(mItemsReceived, false, true);
        }

        // The tile is refreshed even when no list was republished.
        updateTiles();

        // Runs asynchronously; its result arrives through isDeviceConnectedResult, which shows a
        // toast when the phone cannot be reached.
        SendMessage itemUpdater = new SendMessage("/update_item", itemString, this, mContext);
        itemUpdater.start();
    }

    /**
     * Nothing happens when the extra is missing or empty.
     */
    public void updateItem(Intent intent) {
        String itemString = intent.getStringExtra(KEY_ITEM);
        if(!TextUtils.isEmpty(itemString)) updateItem(WatchModelUtil.getGson().fromJson(itemString, WatchBaseItem.class), itemString);
    }

    /**
     * Removes the first entry that matches by id and original begin, or by hash code for an entry
     * without an id.
     */
    private void deleteItemInList(WatchBaseItem itemToDelete, ArrayList<MinimalBaseItem> loadedItemList) {
        if(loadedItemList != null && loadedItemList.size() > 0) {
            for (int i = 0; i < loadedItemList.size(); i++) {
                MinimalBaseItem item = loadedItemList.get(i);
                // The begin check keeps other instances of a recurring or multi-day item in the
                // list.
                if (item.getItemId() != null && item.getItemId().equals(itemToDelete.getItemId())
                        && item.getBegin() == itemToDelete.getMultiDayOriginalBeginBeforeModification()) {
                    // Removing at index i is only correct because the loop stops right after.
                    loadedItemList.remove(i);
                    break;
                } else if(item.getItemId() == null && item.getHashCode() == itemToDelete.getHashCode()) {
                    loadedItemList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Deletes locally from every list, republishes under the same rule as updateItem, refreshes
     * the tile and sends the deletion to the phone.
     */
    public void deleteItem(WatchBaseItem itemToDelete, String itemToDeleteString) {
        // Recorded by id, so a package still in transit loses every item with this id.
        mDeletedItemsSinceLoadingHashMap.put(itemToDelete.getItemId(), true);

        deleteItemInList(itemToDelete, mItemsReceived);
        deleteItemInList(itemToDelete, mTempItemsLoadedFromDevice);
        deleteItemInList(itemToDelete, mItemsLoadedFromSharedPreferences);

        if((mItemsReceived == null || mItemsReceived.size() == 0) && (mTempItemsLoadedFromDevice == null || mTempItemsLoadedFromDevice.size() == 0)
                && hasItemsLoadedFromSharedPreferences() && mLoadInProgress) {
            publishItems(mItemsLoadedFromSharedPreferences, true, true);
        } else if(mItemsReceived != null && mItemsReceived.size() > 0) {
            publishItems(mItemsReceived, false, true);
        }

        updateTiles();

        SendMessage itemDeleter = new SendMessage("/delete_item", itemToDeleteString, this, mContext);
        itemDeleter.start();
    }

    /**
     * Nothing happens when the extra is missing or empty.
     */
    public void deleteItem(Intent intent) {
        String itemToDeleteString = intent.getStringExtra(KEY_ITEM);
        if(!TextUtils.isEmpty(itemToDeleteString)) deleteItem(WatchModelUtil.getGson().fromJson(itemToDeleteString, WatchBaseItem.class), itemToDeleteString);
    }

    /**
     * Adds a new item from the intent to the cached lists, publishes it and sends it to the phone;
     * an empty extra does nothing.
     */
    public void insertItem(Intent intent) {
        String insertedItemString = intent.getStringExtra(KEY_ITEM);
        if(!TextUtils.isEmpty(insertedItemString)) {
            // Any inserted item that is not an event is stored as a task.
            WatchBaseItem insertedWatchItem = WatchModelUtil.getGson().fromJson(insertedItemString, WatchBaseItem.class);
            MinimalBaseItem insertedItem;
            if(insertedWatchItem instanceof WatchEvent) {
                insertedItem = new MinimalEvent();
                insertedItem.fromWatchBaseItem(insertedWatchItem);
            } else {
                insertedItem = new MinimalTask();
                insertedItem.fromWatchBaseItem(insertedWatchItem);
            }
            // Keyed by hash code, because a new item may have no id yet; restoreInsertedItems uses
            // the same key.
            mInsertedItemsSinceLoadingHashMap.put(insertedItem.getHashCode(), insertedItem);
            boolean insertToList = false;
            // When only saved items are on screen during a load, the item joins that list.
            if((mItemsReceived == null || mItemsReceived.size() == 0) && (mTempItemsLoadedFromDevice == null || mTempItemsLoadedFromDevice.size() == 0)
                    && hasItemsLoadedFromSharedPreferences() && mLoadInProgress) {
                mItemsLoadedFromSharedPreferences.add(insertedItem);
                publishItems(mItemsLoadedFromSharedPreferences, true, true);
            } else {
                // Otherwise it joins the complete phone set if there is one, and the partial
                // transfer list if that has entries.
                if (mItemsReceived != null && mItemsReceived.size() > 0) {
                    mItemsReceived.add(insertedItem);
                    publishItems(mItemsReceived, false, true);
                    insertToList = true;
                }
                if (mTempItemsLoadedFromDevice != null && mTempItemsLoadedFromDevice.size() > 0) {
                    mTempItemsLoadedFromDevice.add(insertedItem);
                }
                // With no complete phone set, only the new item is published, marked incomplete.
                if(!insertToList) {
                    ArrayList<MinimalBaseItem> insertedItemList = new ArrayList<>();
                    insertedItemList.add(insertedItem);
                    // Example: during a transfer this publishes a one-item list;
                    // restoreInsertedItems adds the item back when the next transfer's package 0
                    // arrives.
                    publishItems(insertedItemList, false, false);
                }
            }

            SendMessage itemInserter = new SendMessage("/insert_item", insertedItemString, this, mContext);
            itemInserter.start();
        }
    }

    /**
     * Sets the checked state on the first entry with the item's id; an entry with that id is cast
     * to MinimalTask, so it has to be a task.
     */
    private void updateCheckedTaskInList(WatchBaseItem item, ArrayList<MinimalBaseItem> loadedItemList) {
        if(loadedItemList != null && loadedItemList.size() > 0) {
            for (int i = 0; i < loadedItemList.size(); i++) {
                MinimalBaseItem loadedItem = loadedItemList.get(i);
                if (loadedItem.getItemId() != null && loadedItem.getItemId().equals(item.getItemId())) {
                    ((MinimalTask)loadedItem).setStatus(((WatchTask)item).getStatus());
                    break;
                }
            }
        }
    }

    /**
     * Only tasks are handled; other item types are ignored. The change goes to every cached list
     * and to the phone, and only the tile is refreshed, not the items listener.
     */
    public void updateCheckedTask(WatchBaseItem item) {
        if(item instanceof WatchTask) {
            mLastUpdatedTask = (WatchTask) item;
            // Recorded so that packages arriving during a load keep the new checked state.
            mCheckedTasksSinceLoadingHashMap.put(item.getItemId(), mLastUpdatedTask.getStatus());

            updateCheckedTaskInList(item, mItemsReceived);
            updateCheckedTaskInList(item, mTempItemsLoadedFromDevice);
            updateCheckedTaskInList(item, mItemsLoadedFromSharedPreferences);

            updateTiles();

            // The whole WatchTask is sent as JSON, not its stored minimal form.
            String itemToUpdateString = WatchModelUtil.getGson().toJson(item);
            SendMessage itemUpdater = new SendMessage("/update_checked_task", itemToUpdateString, this, mContext);
            itemUpdater.start();
        }
    }

    /**
     * Asks the tile service to refresh; the tile reads its items through getItemsForTile.
     */
    private void updateTiles() {
        TileService.getUpdater(mContext).requestUpdate(UpcomingEventTileService.class);
    }

    /**
     * Posts to the main looper so that it can be called from any thread, such as a SendMessage
     * thread.
     */
    public void showErrorMessage() {
        new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(mContext, R.string.connection_lost, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns null when no task was checked since the last reset.
     */
    public WatchTask getLastUpdatedTask() {
        return mLastUpdatedTask;
    }

    public void resetLastUpdatedTask() {
        mLastUpdatedTask = null;
    }

    /**
     * Asks the phone for item details; the results arrive as "/subtasks", "/linked_contact" or
     * "/attendees" data items.
     */
    public void loadDetails(WatchBaseItem item) {
        String itemString = WatchModelUtil.getGson().toJson(item);
        SendMessage detailsLoader = new SendMessage("/get_details", itemString, this, mContext);
        detailsLoader.start();
    }

    public void openOnPhone(WatchBaseItem item) {
        String itemString = WatchModelUtil.getGson().toJson(item);
        SendMessage itemOpener = new SendMessage("/open_on_phone", itemString, this, mContext);
        itemOpener.start();
    }

    public int getSyncedUntilJulianDay() {
        return mSyncedUntilJulianDay;
    }

    public boolean getTrialEnded() {
        return mTrialEnded;
    }

    public ArrayList<WatchBaseCollection> getCollections() {
        return mCollections;
    }

    /**
     * Both are false while the state is still undefined.
     */
    public boolean isDeviceConnected() {
        return mConnectionState == CONNECTION_STATE_CONNECTED;

    }
    public boolean isDeviceDisconnected() {
        return mConnectionState == CONNECTION_STATE_DISCONNECTED;
    }
    /**
     * Result of a SendMessage request for the given path. Updates the connection state, forwards
     * the result, and on failure either checks why or shows an error.
     */
    @Override
    public void isDeviceConnectedResult( boolean result, String path, boolean nothingLoaded) {
        // A failed request ends the load, so loadItems may start a new one.
        mConnectionState = result ? CONNECTION_STATE_CONNECTED : CONNECTION_STATE_DISCONNECTED;
        if(!result) mLoadInProgress = false;

        // The incoming flag is ignored and recomputed: true only for item or pro-status requests
        // while no phone items have been received.
        nothingLoaded = (path.equals("/get_items") || path.equals("/get_pro_status")) && (mItemsReceived == null || mItemsReceived.size() == 0);
        if(mConnectionInfoListener != null) mConnectionInfoListener.isDeviceConnectedResult(result, path, nothingLoaded);

        // With nothing loaded and a successful send, the phone-app capability is checked so the UI
        // can tell a missing app from a phone out of reach.
        if(nothingLoaded) {
            if(result) {
                // Check whether the phone app is installed and nearby
                Wearable.getCapabilityClient(mContext).getCapability("verify_remote_bizcal_2_phone_app", CapabilityClient.FILTER_ALL)
                        .addOnSuccessListener(
                                capabilityInfo -> {
                                    // Nearby means at least one capable node is nearby.
                                    boolean nearby = false;
                                    for (Node node : capabilityInfo.getNodes()) {
                                        if (node.isNearby()) {
                                            nearby = true;
                                            break;
                                        }
                                    }
                                    // The state computed here overrides the result just set from
                                    // the message.
                                    mConnectionState = nearby ? CONNECTION_STATE_CONNECTED :
                                            CONNECTION_STATE_DISCONNECTED;

                                    if(mConnectionInfoListener != null) {
                                        // No capable nodes means the phone app is not installed;
                                        // nodes that are not nearby are reported as disconnected.
                                        if(capabilityInfo.getNodes().isEmpty()) mConnectionInfoListener.isPhoneAppInstalledResult(false, path);
                                        else if (!nearby) mConnectionInfoListener.isDeviceConnectedResult(false, path, true);
                                    }
                                });
            }
        } else if(path.equals("/delete_item") || path.equals("/insert_item") || path.equals("/update_item")
                || path.equals("/update_checked_task") || path.equals("/open_on_phone")) {
            // For edit and open requests, a failed send shows the connection-lost toast.
            if(!result) {
                showErrorMessage();
            }
        }
    }

    /**
     * The answer arrives as a "/pro_status" or "/trial_ended" data item.
     */
    public void loadProStatus() {
        new SendMessage("/get_pro_status", "", this, mContext).start();
    }

    /**
     * A missing phone app ends the load so another can be started.
     */
    @Override
    public void isPhoneAppInstalledResult(boolean result, String path) {
        if(!result) mLoadInProgress = false;
    }

    @Override
    public void proStatusResult(boolean proStatus, boolean trialEnded) {
    }

    /**
     * Lets callers set or clear the load flag directly.
     */
    public void setLoadInProgress(boolean loadInProgress) {
        mLoadInProgress = loadInProgress;
    }

    // * * * SAVE DATA TO SHARED PREFERENCES * * *

    private void saveItemsToSharedPreferences(String items, int currentPackage, int savedPackages, long lastEndTime, int maxJulianDay) {
        // Each package's JSON and last end time are stored under keys with the package index; the
        // package count and save time are refreshed for every package.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The same count is written by every package of a transfer, and it controls how many
        // indexes the loader reads.
        editor.putInt(KEY_PACKAGES, savedPackages);
        // Only store the synced-until day when the package items are saved
        if(items != null) editor.putInt(KEY_SYNCED_UNTIL, maxJulianDay);
        // Refreshed on each save, so the expiry window runs from the last saved package.
        editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
        // Stored even for a skipped package, so the loader can check the end time without parsing.
        editor.putLong(KEY_LAST_END_TIME + currentPackage, lastEndTime);
        // A null string removes the key, so a skipped package leaves no items behind.
        editor.putString(KEY_ITEMS + currentPackage, items);

        editor.apply();
    }


    /**
     * Collections are saved as the raw JSON string received from the phone.
     */
    private void saveCollectionsToSharedPreferences(String collections) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit().putString(KEY_COLLECTIONS, collections).apply();
    }

    /**
     * Removes saved item strings from the given index up to the package limit; other keys are left
     * as they are.
     */
    private void removeOldDataFromSharedPreferences(int currentPackage) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        for (int i = currentPackage; i < MAX_EVENT_PACKAGES; i++) {
            editor.remove(KEY_ITEMS + i);
        }
        editor.apply();
    }

    /**
     * True when saved data is younger than maxExpiry and at least one package was saved. With no
     * save yet, the timestamp defaults to 0, so the elapsed time is huge and the result is false
     * for any realistic expiry.
     */
    public boolean hasItemsToLoadFromSharedPreferences(long maxExpiry) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        long savedTimestamp = sharedPref.getLong(KEY_TIMESTAMP, 0);
        long timeElapsedSinceSaving = System.currentTimeMillis() - savedTimestamp;

        return timeElapsedSinceSaving < maxExpiry && sharedPref.getInt(KEY_PACKAGES, -1) > 0;
    }
    // There are items in Shared Preferences, which will be returned as ArrayList
    // will also load all Collections
    private ArrayList<MinimalBaseItem> loadItemsAndCollectionsFromSharedPreferences(long maxExpiry, boolean publishItemsWhenLoaded) {
        // Reads saved packages into one merged list, restores local inserts, optionally publishes
        // on the main thread and loads collections; returns an empty list when the data is expired
        // or has no packages.
        mItemLoadFromSharedPreferencesInProgress = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Expiry is measured from the last package save; e.g. with 3 days passed, a 3-day limit
        // loads nothing but the 14-day limit still loads.
        long savedTimestamp = sharedPref.getLong(KEY_TIMESTAMP, 0);
        ArrayList<MinimalBaseItem> lastItemsLoaded = new ArrayList<>();

        if(System.currentTimeMillis() - savedTimestamp < maxExpiry) {
            int packages = sharedPref.getInt(KEY_PACKAGES, -1);
            if(packages > 0) {
                // The synced-until day comes back from the saved value, or 0 if none was saved.
                mSyncedUntilJulianDay = sharedPref.getInt(KEY_SYNCED_UNTIL, 0);
                // Packages that end before the current week starts are skipped; the end time is
                // read from its own key, so the JSON is not parsed.
                long startOfWeek = WatchModelDateTimeUtil.getWeekStartTime(Calendar.getInstance(), WatchSettingsHelper.Time.getWeekStartDay(mContext));
                for (int i = 0; i < packages; i++) {
                    // A package with no saved end time defaults to 0 and is always skipped.
                    if (sharedPref.getLong(KEY_LAST_END_TIME + i, 0) >= startOfWeek) {
                        String json_string = sharedPref.getString(KEY_ITEMS + i, null);
                        if (json_string != null) {
                            MinimalBaseItem[] arrayFromJson = WatchModelUtil.getGson().fromJson(json_string, MinimalBaseItem[].class);
                            ArrayList<MinimalBaseItem> itemsNewArrayList = new ArrayList<>(Arrays.asList(arrayFromJson));

                            // Merging avoids duplicates of the same item across packages, as in a
                            // phone transfer.
                            addEventsWithoutCreatingDuplicates(itemsNewArrayList, lastItemsLoaded);
                        }
                    }
                }

                // Inserts made on the watch since the last complete transfer are added back, so
                // they stay visible while saved data is shown.
                restoreInsertedItems(lastItemsLoaded);
                // Cleared before publishing; the clear further down covers the expired path.
                mItemLoadFromSharedPreferencesInProgress = false;
                // Posted to the main looper because this method may run on a LoaderThread.
                if(publishItemsWhenLoaded) mPublishHandler.post(() -> publishItems(lastItemsLoaded, true, true));
                // Collections are loaded only when items were loaded.
                loadCollectionsFromSharedPreferences(sharedPref);
            }
        }
        mItemLoadFromSharedPreferencesInProgress = false;
        return lastItemsLoaded;
    }

    /**
     * Returns the saved collections, unsorted; with nothing saved it returns the current value,
     * which may be null.
     */
    public ArrayList<WatchBaseCollection> loadCollectionsFromSharedPreferences(SharedPreferences sharedPref) {
        String collectionsString = sharedPref.getString(KEY_COLLECTIONS, null);
        if(collectionsString != null) {
            WatchBaseCollection[] collectionsArrayFromJson = WatchModelUtil.getGson().fromJson(collectionsString, WatchBaseCollection[].class);
            mCollections = new ArrayList<>(Arrays.asList(collectionsArrayFromJson));
        }
        return mCollections;
    }

    /**
     * Background load started by loadItems, which requests phone data and shows saved data
     * meanwhile, or by loadItemsFromSharedPreferences, which only reads saved data.
     */
    private class LoaderThread extends Thread {
        private final boolean onlyFromSharedPreferences;
        LoaderThread(boolean loadOnlyFromSharedPreference) {
            super();
            onlyFromSharedPreferences = loadOnlyFromSharedPreference;
            // Set on the creating thread, before start, so callers checking the flag right after
            // creation already see it.
            mLoadInProgress = true;
        }

        @Override
        public void run() {
            // A prefs-only load clears the flag itself, since no phone reply will.
            if(onlyFromSharedPreferences) {
                loadItemsAndCollectionsFromSharedPreferences(MAX_LOADING_EXPIRY, true);
                // The full load's flag stays set until collections arrive, setup finishes or the
                // connection fails.
                mLoadInProgress = false;
            } else {
                // Nothing has been received or loaded from SharedPreferences yet
                boolean shouldLoadItemsFromSharedPreferences = (mItemsReceived == null || mItemsReceived.size()==0) &&
                        (mTempItemsLoadedFromDevice == null || mTempItemsLoadedFromDevice.size() == 0)
                        && !hasItemsLoadedFromSharedPreferences();
                // Computed before the lists below are reset, so a non-empty received list that is
                // about to be cleared still stops saved items from loading. The received list is
                // reset when known connected, or when it or the collections are missing.
                if(mItemsReceived == null || mCollections == null || mConnectionState == CONNECTION_STATE_CONNECTED) {
                    mItemsReceived = new ArrayList<>();
                    if(mCollections == null) mCollections = new ArrayList<>();
                }

                // Sends the item request asynchronously; packages come back through onDataChanged.
                // Saved items then load with a 3-day expiry, or 14 days when the phone is known to
                // be disconnected, since no fresh data is expected.
                SendMessage getData = new SendMessage("/get_items", String.valueOf(247601), WatchEventLoader.this, mContext);
                getData.start();

                // Show saved items while waiting for the phone (3 days expiry unless disconnected)
                if(shouldLoadItemsFromSharedPreferences) loadItemsAndCollectionsFromSharedPreferences((mConnectionState != CONNECTION_STATE_DISCONNECTED ? 259200000L : MAX_LOADING_EXPIRY), true);
            }
        }
    }
}
