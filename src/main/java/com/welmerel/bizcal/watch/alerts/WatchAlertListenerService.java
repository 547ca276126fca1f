package com.welmerel.bizcal.watch.alerts;

import android.graphics.Bitmap;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.reflect.TypeToken;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.WatchLinkedContact;
import com.welmerel.bizcal.watch.model.util.WatchModelUtil;
import com.welmerel.bizcal.watch.util.WatchNotificationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Receives the phone's reminders: the data item /alerts holds the items whose alerts are showing
 * now ("Items", MinimalBaseItem[] JSON) and their linked contacts ("LinkedContacts", item id to
 * WatchLinkedContact JSON). They become the watch's reminder notifications; an empty list clears
 * them.
 */
public class WatchAlertListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED && "/alerts".equals(event.getDataItem().getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                MinimalBaseItem[] items = WatchModelUtil.getGson().fromJson(dataMap.getString("Items", "[]"), MinimalBaseItem[].class);
                HashMap<String, WatchLinkedContact> contacts = WatchModelUtil.getSimpleGson().fromJson(
                        dataMap.getString("LinkedContacts", "{}"), new TypeToken<HashMap<String, WatchLinkedContact>>() { }.getType());
                WatchNotificationUtil.postNotification(new ArrayList<>(Arrays.asList(items)), contacts,
                        new HashMap<String, Bitmap>(), this);
            }
        }
    }
}
