package com.welmerel.bizcal.watch.misc;

import com.welmerel.bizcal.watch.model.WatchBaseItem;

import java.util.ArrayList;

/**
 * Receives the items the loader publishes, from the cache or from the phone.
 */
public interface ItemReceivedListener {

    void publishItems(ArrayList<WatchBaseItem> items, boolean fromCache, boolean complete);
}
