// Stands in for the device the watch app talks to: the paired phone with the phone app and the
// Wearable data layer between them (Google Play services on both devices). The watch's
// DataClient, MessageClient, NodeClient and CapabilityClient (handed out by ShadowWearable) are
// in-process objects of this class. The phone keeps the items, collections, settings and details
// a run gives it, answers the watch's message paths from them (items in packages as /items<k>,
// /collections, /settings, /subtasks, /linked_contact, /attendees, /pro_status or /trial_ended),
// puts its reminders as /alerts (handed to the app's DATA_CHANGED listener services),
// applies the watch's writes (/update_item, /delete_item, /insert_item, /update_checked_task) to
// its items and keeps every message it got. Its user is a free user whose trial is over: it reports
// ProStatus false on /trial_ended, or on /pro_status (trial running) only after a test's own call.
package standin.wear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class PairedPhoneStandIn {
    /** The capability the phone app declares. */
    public static final String CAPABILITY = "verify_remote_bizcal_2_phone_app";
    private static final String NODE_ID = "phone-1";
    private static PairedPhoneStandIn sPhone;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<DataClient.OnDataChangedListener> mDataListeners = new CopyOnWriteArrayList<>();
    private final List<CapabilityClient.OnCapabilityChangedListener> mCapabilityListeners = new CopyOnWriteArrayList<>();
    private final List<String> mMessages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> mDetails = new HashMap<>();
    private final DataMap mSettings = new DataMap();
    private boolean mNearby = true;
    private boolean mAppInstalled = true;
    private boolean mTrialRunning;
    private int mPackageSize = 20;
    private int mSyncDays = 30;
    private int mNextId = 1;
    private JsonArray mItems = new JsonArray();
    private String mCollections = "[]";

    /** The phone of this process. */
    public static synchronized PairedPhoneStandIn get() {
        if (sPhone == null) sPhone = new PairedPhoneStandIn();
        return sPhone;
    }

    /** A new phone, as at a process start. */
    public static synchronized void reset() {
        sPhone = null;
    }

    // * * * what a run gives the phone * * *

    /** The phone's items as the watch's JSON array of MinimalBaseItem. */
    public synchronized void setItems(String itemsJson) {
        mItems = JsonParser.parseString(itemsJson).getAsJsonArray();
    }

    /** The phone's calendars and task lists as the watch's JSON array of WatchBaseCollection. */
    public synchronized void setCollections(String collectionsJson) {
        mCollections = collectionsJson;
    }

    /** The phone's settings sent on /get_settings. */
    public synchronized void setSettings(int weekStartDay, int startTime, int endTime, int snoozeAll, String snoozeMinutes) {
        mSettings.putInt("week_start_day", weekStartDay);
        mSettings.putInt("start_time", startTime);
        mSettings.putInt("end_time", endTime);
        mSettings.putInt("snooze_all", snoozeAll);
        mSettings.putString("SnoozeMinutes", snoozeMinutes);
    }

    /** An item's subtasks (MinimalTask[] JSON), linked contact and attendees (JSON or null). */
    public synchronized void setDetails(String itemId, String subtasksJson, String contactJson, String attendeesJson) {
        mDetails.put(itemId, new String[]{subtasksJson, contactJson, attendeesJson});
    }

    /** For tests only: whether the trial of the phone's free user runs (it has ended unless set). */
    public synchronized void setTrialRunning(boolean trialRunning) {
        mTrialRunning = trialRunning;
    }

    /** Whether the phone app (and so its capability) is installed. */
    public synchronized void setAppInstalled(boolean installed) {
        mAppInstalled = installed;
    }

    /** Pairs (in reach) or separates the phone; the watch's capability listeners hear of it. */
    public void setNearby(boolean nearby) {
        synchronized (this) {
            mNearby = nearby;
        }
        CapabilityInfo info = capability();
        mMain.post(() -> {
            for (CapabilityClient.OnCapabilityChangedListener listener : mCapabilityListeners) listener.onCapabilityChanged(info);
        });
    }

    /** The messages the watch sent, as "path payload". */
    public List<String> getMessages() {
        synchronized (mMessages) {
            return new ArrayList<>(mMessages);
        }
    }

    /** The phone's items now, as a JSON array. */
    public synchronized String getItems() {
        return mItems.toString();
    }

    /** Puts a data item of the phone app to the watch (path and map), as the phone app does. */
    public void putDataItem(String path, DataMap map) {
        map.putLong("Timestamp", System.nanoTime());
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putAll(map);
        StandInDataItem item = new StandInDataItem(request.asPutDataRequest());
        mMain.post(() -> {
            for (DataClient.OnDataChangedListener listener : mDataListeners) {
                listener.onDataChanged(StandInEventBuffer.of(item));
            }
            deliverToListenerServices(item);
        });
    }

    /** The phone's reminders showing now: the items (MinimalBaseItem[] JSON) and their contacts. */
    public void putAlerts(String itemsJson, String linkedContactsJson) {
        DataMap map = new DataMap();
        map.putString("Items", itemsJson);
        map.putString("LinkedContacts", linkedContactsJson);
        putDataItem("/alerts", map);
    }

    /** Play services starts the app's listener services whose DATA_CHANGED filter takes the item. */
    private void deliverToListenerServices(DataItem item) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.gms.wearable.DATA_CHANGED", item.getUri()).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                // Play services calls WearableListenerService callbacks on a background thread.
                // Here the service is created, given the event and destroyed synchronously on the
                // main looper instead.
                Service service = Robolectric.buildService(type, intent).create().get();
                ((WearableListenerService) service).onDataChanged(StandInEventBuffer.of(item));
                service.onDestroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // * * * the phone app's answers * * *

    private void onMessage(String path, String payload) {
        mMessages.add(path + " " + payload);
        if (!mAppInstalled) return;
        switch (path) {
            case "/get_items":
                sendItems();
                sendProStatus();
                break;
            case "/get_pro_status":
                sendProStatus();
                break;
            case "/get_settings":
                DataMap settings = new DataMap();
                synchronized (this) {
                    settings.putAll(mSettings);
                }
                putDataItem("/settings", settings);
                break;
            case "/get_details":
                sendDetails(payload);
                break;
            default:
                applyWrite(path, payload);
        }
    }

    private synchronized void sendItems() {
        int packages = Math.max(1, (mItems.size() + mPackageSize - 1) / mPackageSize);
        int syncedUntil = (int) Math.floorDiv(System.currentTimeMillis(), 86400000L) + 2440588 + mSyncDays;
        for (int k = 0; k < packages; k++) {
            JsonArray part = new JsonArray();
            for (int i = k * mPackageSize; i < Math.min(mItems.size(), (k + 1) * mPackageSize); i++) part.add(mItems.get(i));
            DataMap map = new DataMap();
            map.putInt("SyncedUntil", syncedUntil);
            map.putInt("Packages", packages);
            map.putString("Items", part.toString());
            putDataItem("/items" + k, map);
        }
        DataMap collections = new DataMap();
        collections.putString("Collections", mCollections);
        putDataItem("/collections", collections);
    }

    private synchronized void sendProStatus() {
        DataMap map = new DataMap();
        map.putBoolean("ProStatus", false);
        putDataItem(mTrialRunning ? "/pro_status" : "/trial_ended", map);
    }

    private synchronized void sendDetails(String payload) {
        String[] details = mDetails.get(itemId(payload));
        DataMap subtasks = new DataMap();
        subtasks.putString("Items", details != null && details[0] != null ? details[0] : "[]");
        putDataItem("/subtasks", subtasks);
        if (details != null && details[1] != null) {
            DataMap contact = new DataMap();
            contact.putString("LinkedContact", details[1]);
            putDataItem("/linked_contact", contact);
        }
        if (details != null && details[2] != null) {
            DataMap attendees = new DataMap();
            attendees.putString("Attendees", details[2]);
            putDataItem("/attendees", attendees);
        }
    }

    private synchronized void applyWrite(String path, String payload) {
        if (!path.equals("/update_item") && !path.equals("/delete_item") && !path.equals("/insert_item")
                && !path.equals("/update_checked_task")) {
            return;
        }
        JsonObject written = JsonParser.parseString(payload).getAsJsonObject();
        if (path.equals("/insert_item")) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"type", "title", "location", "description", "begin", "end", "color", "allDay",
                    "rrule", "collectionId", "timeZone", "status"}) {
                if (written.has(key)) item.add(key, written.get(key));
            }
            item.addProperty("itemId", "phone-item-" + mNextId++);
            mItems.add(item);
            return;
        }
        String id = itemId(payload);
        for (Iterator<JsonElement> it = mItems.iterator(); it.hasNext(); ) {
            JsonObject item = it.next().getAsJsonObject();
            if (!item.has("itemId") || !item.get("itemId").getAsString().equals(id)) continue;
            if (path.equals("/delete_item")) {
                it.remove();
            } else if (path.equals("/update_checked_task")) {
                item.add("status", written.get("status"));
            } else {
                for (String key : new String[]{"begin", "end", "allDay"}) item.add(key, written.get(key));
                if (written.has("multiDayOriginalBegin")) item.add("begin", written.get("multiDayOriginalBegin"));
            }
            return;
        }
    }

    private static String itemId(String payload) {
        JsonElement id = JsonParser.parseString(payload).getAsJsonObject().get("itemId");
        return id == null || id.isJsonNull() ? null : id.getAsString();
    }

    private synchronized CapabilityInfo capability() {
        Set<Node> nodes = new HashSet<>();
        if (mNearby && mAppInstalled) nodes.add(new PhoneNode(true));
        return new CapabilityInfo() {
            @Override public String getName() { return CAPABILITY; }
            @Override public Set<Node> getNodes() { return nodes; }
        };
    }

    // * * * the watch's clients * * *

    DataClient dataClient(Context context) {
        return new DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            // Stores nothing and never reaches the phone: the item is only wrapped and handed
            // back, with the phone's node id as the Uri's authority rather than the watch's.
            @Override public Task<DataItem> putDataItem(PutDataRequest request) { return Tasks.forResult(new StandInDataItem(request)); }
            // Nothing is kept on the watch side. getDataItem always yields null, and the
            // getDataItems forms yield a null buffer where Play services gives a DataItemBuffer,
            // which may be empty.
            @Override public Task<DataItem> getDataItem(Uri uri) { return Tasks.forResult(null); }
            @Override public Task<DataItemBuffer> getDataItems() { return Tasks.forResult(null); }
            @Override public Task<DataItemBuffer> getDataItems(Uri uri) { return Tasks.forResult(null); }
            @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { return Tasks.forResult(null); }
            // Always reports zero items deleted.
            @Override public Task<Integer> deleteDataItems(Uri uri) { return Tasks.forResult(0); }
            @Override public Task<Integer> deleteDataItems(Uri uri, int filter) { return Tasks.forResult(0); }
            @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { return Tasks.forException(new UnsupportedOperationException()); }
            @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { return Tasks.forException(new UnsupportedOperationException()); }
            @Override public Task<Void> addListener(OnDataChangedListener listener) { mDataListeners.add(listener); return Tasks.forResult(null); }
            // The Uri and filter are ignored, so the listener hears every item the phone puts.
            @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) { return addListener(listener); }
            @Override public Task<Boolean> removeListener(OnDataChangedListener listener) { return Tasks.forResult(mDataListeners.remove(listener)); }
        };
    }

    MessageClient messageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                synchronized (PairedPhoneStandIn.this) {
                    if (!mNearby || !NODE_ID.equals(nodeId)) return Tasks.forException(new IllegalStateException("node not reachable"));
                }
                onMessage(path, new String(data, StandardCharsets.UTF_8));
                // The task's result is the count of messages the phone has kept, not a request id
                // as in Play services.
                return Tasks.forResult(mMessages.size());
            }
            @Override public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) { return sendMessage(nodeId, path, data); }
            // Message listeners are never registered, so the watch gets no messages from this
            // phone; removeListener always reports false.
            @Override public Task<Void> addListener(OnMessageReceivedListener listener) { return Tasks.forResult(null); }
            @Override public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) { return Tasks.forResult(null); }
            @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return Tasks.forResult(false); }
        };
    }

    NodeClient nodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            // The local node is the phone's node (id phone-1), not a node of the watch itself.
            @Override public Task<Node> getLocalNode() { return Tasks.forResult(new PhoneNode(true)); }
            @Override
            public Task<List<Node>> getConnectedNodes() {
                synchronized (PairedPhoneStandIn.this) {
                    List<Node> nodes = new ArrayList<>();
                    if (mNearby) nodes.add(new PhoneNode(true));
                    return Tasks.forResult(nodes);
                }
            }
            // Always yields null instead of the companion app's package name.
            @Override public Task<String> getCompanionPackageForNode(String nodeId) { return Tasks.forResult(null); }
        };
    }

    CapabilityClient capabilityClient(Context context) {
        return new CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            // The name and filter are ignored: every query gets the phone app's capability, whose
            // node set is empty unless the phone is nearby and the app installed.
            @Override public Task<CapabilityInfo> getCapability(String name, int filter) { return Tasks.forResult(capability()); }
            @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) { return Tasks.forResult(Collections.singletonMap(CAPABILITY, capability())); }
            // Local capabilities are not kept; both calls just succeed.
            @Override public Task<Void> addLocalCapability(String name) { return Tasks.forResult(null); }
            @Override public Task<Void> removeLocalCapability(String name) { return Tasks.forResult(null); }
            // Listeners are kept without their name or Uri filter, and setNearby notifies all of
            // them.
            @Override public Task<Void> addListener(OnCapabilityChangedListener listener, String name) { mCapabilityListeners.add(listener); return Tasks.forResult(null); }
            @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String name) { return Tasks.forResult(mCapabilityListeners.remove(listener)); }
            @Override public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filter) { mCapabilityListeners.add(listener); return Tasks.forResult(null); }
            @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener) { return Tasks.forResult(mCapabilityListeners.remove(listener)); }
        };
    }

    private static final class PhoneNode implements Node {
        private final boolean mNearbyNode;

        PhoneNode(boolean nearby) {
            mNearbyNode = nearby;
        }

        @Override public String getId() { return NODE_ID; }
        @Override public String getDisplayName() { return "Phone"; }
        @Override public boolean isNearby() { return mNearbyNode; }
        /**
         * Any two PhoneNodes are equal, whatever their nearby flag.
         */
        @Override public boolean equals(Object other) { return other instanceof PhoneNode; }
        @Override public int hashCode() { return NODE_ID.hashCode(); }
    }

    private static final class StandInDataItem implements DataItem {
        private final Uri mUri;
        private byte[] mData;

        StandInDataItem(PutDataRequest request) {
            mUri = new Uri.Builder().scheme("wear").authority(NODE_ID).path(request.getUri().getPath()).build();
            mData = request.getData();
        }

        @Override public Uri getUri() { return mUri; }
        @Override public byte[] getData() { return mData; }
        @Override public DataItem setData(byte[] data) { mData = data; return this; }
        /**
         * Assets are dropped: the map is always new and empty.
         */
        @Override public Map<String, DataItemAsset> getAssets() { return new HashMap<>(); }
        /**
         * freeze returns this same mutable item instead of a frozen copy.
         */
        @Override public DataItem freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    /**
     * The buffer of one changed data item. Play services builds it on a DataHolder of its own
     * process (which does not load on this JVM), so the object is made without running the
     * superclass's constructor; only getCount and iterator are read.
     */
    private static final class StandInEventBuffer extends DataEventBuffer {
        private List<DataEvent> mEvents;

        private StandInEventBuffer() {
            super(null);
        }

        static StandInEventBuffer of(DataItem item) {
            try {
                java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                StandInEventBuffer buffer = (StandInEventBuffer) ((sun.misc.Unsafe) field.get(null)).allocateInstance(StandInEventBuffer.class);
                buffer.mEvents = Collections.singletonList(new DataEvent() {
                    @Override public DataItem getDataItem() { return item; }
                    @Override public int getType() { return DataEvent.TYPE_CHANGED; }
                    @Override public DataEvent freeze() { return this; }
                    @Override public boolean isDataValid() { return true; }
                });
                return buffer;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public int getCount() { return mEvents.size(); }
        @Override public Iterator<DataEvent> iterator() { return mEvents.iterator(); }
        /**
         * Nothing to release, since no DataHolder is behind this buffer.
         */
        @Override public void release() { }
    }
}
