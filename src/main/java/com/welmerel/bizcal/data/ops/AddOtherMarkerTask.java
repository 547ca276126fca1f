/*
 * Builds marker options for the items around one central item on a background thread, then adds
 * their markers to the map on the main thread. The marker, item and direction-marker maps are
 * passed in, filled here, and handed back to MapViewCard through its setters. After that the
 * card's direction markers are refreshed and its "show all" button is set.
 */
package com.welmerel.bizcal.data.ops;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.welmerel.bizcal.data.map.MarkerOptionsWrapper;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.mapview.DirectionMarkerUtil;
import com.welmerel.bizcal.util.mapview.MapUtil;
import com.welmerel.bizcal.view.component.MapViewCard;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.BiMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class AddOtherMarkerTask extends AsyncTask<Void, Void, Exception> {
    /**
     * References to the activity and card are weak, so an old task does not keep them alive, and
     * onPostExecute stops if either is gone. In doInBackground, a cleared card reference throws,
     * and that exception is caught and returned.
     */
    protected final WeakReference<Activity> mActivity;
    protected final WeakReference<MapViewCard> mMapViewCard;
    protected final BaseItem mItem;
    protected final ArrayList mItems;
    protected LinkedHashMap mItemMarkerOptionMap;
    protected BiMap mMarkerItemMap;
    protected BiMap mDirectionMarkers;

    public AddOtherMarkerTask(Activity activity, MapViewCard mapViewCard, BaseItem item,
                              ArrayList items, LinkedHashMap itemMarkerOptionMap, BiMap
                                      markerItemMap, BiMap directionMarkers) {
        mActivity = new WeakReference<>(activity);
        mMapViewCard = new WeakReference<>(mapViewCard);
        mItem = item;
        mItems = items;
        mItemMarkerOptionMap = itemMarkerOptionMap;
        mMarkerItemMap = markerItemMap;
        mDirectionMarkers = directionMarkers;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            HashMap addressItemMap = MapUtil.createBaseItemsLocationItemMap
                    (mActivity.get(), mItems, mItem);

            // The field is replaced by a new map, and the old map's entry for mItem is passed in
            // as the central item's options.
            mItemMarkerOptionMap = MapUtil.createMarkerOptionsFromItems(mActivity.get(),
                    (MarkerOptionsWrapper) mItemMarkerOptionMap.get(mItem), mItem,
                    mItems, addressItemMap);

            mMapViewCard.get().setItemMarkerOptionMap(mItemMarkerOptionMap);

            return null;
        } catch (Exception exception) {
            LogUtil.logException(exception);
            return exception;
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if (exception != null) {
            LogUtil.logException(exception);
        } else {
            MapViewCard mapViewCard = mMapViewCard.get();
            Activity activity = mActivity.get();
            if (mapViewCard == null || activity == null) {
                return;
            }
            // The central item is skipped by comparing hash codes. Items that are already values
            // in mMarkerItemMap are skipped too, so each item gets at most one marker.
            for (BaseItem item : (Set<BaseItem>) mItemMarkerOptionMap.keySet()) {
                if (item.hashCode() != mItem.hashCode()) {
                    if (!mMarkerItemMap.containsValue(item)) {
                        MarkerOptionsWrapper markerOptions = (MarkerOptionsWrapper) mItemMarkerOptionMap.get(item);
                        if (markerOptions != null) {
                            Marker marker = mapViewCard.getGoogleMap().addMarker(markerOptions.getMarkerOptions());
                            mMarkerItemMap.put(marker, item);
                        }
                    }
                }
            }
            mapViewCard.setMarkerItemMap(mMarkerItemMap);

            // Direction markers are rebuilt for every item in the marker map except the central
            // one, older items included. put replaces any earlier view for an item.
            for (BaseItem item : (Set<BaseItem>) mMarkerItemMap.inverse().keySet()) {
                if (item.hashCode() != mItem.hashCode()) {
                    mDirectionMarkers.put(item, DirectionMarkerUtil.createDirectionMarkerView(activity, item, false));
                }
            }
            mapViewCard.setDirectionMarker(mDirectionMarkers);
            mapViewCard.initDirectionMarkerClickListener();
            mapViewCard.updateDirectionMarkers();

            // The button shows only when the map holds more than one entry, for example the
            // central item plus one other.
            mapViewCard.mShowAllMarkersButton.setVisibility(mItemMarkerOptionMap.size() > 1 ? View.VISIBLE : View.GONE);
        }
    }
}
