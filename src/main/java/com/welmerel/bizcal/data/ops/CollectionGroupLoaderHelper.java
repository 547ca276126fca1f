package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The collection groups, stored as JSON in the "collection_groups" preferences: each group with
 * its members' keys ("members": class name and id, as calendars and task lists may share ids), resolved against the loaded collections when read.
 */
public class CollectionGroupLoaderHelper {

    /** A stored group: the group without its members, and the members' ids. */
    private static class StoredGroup {
        CollectionGroup group;
        String[] members;
    }

    /**
     * The group with the id, its members taken from the given calendars, task lists and birthday
     * types (members no longer there are left out); null if there is no such group.
     */
    public static CollectionGroup loadCollectionGroup(Context context, String id, ArrayList<BaseCollection> calendars,
                                                      ArrayList<BaseCollection> tasklists, BirthdayType[] birthdayTypes) {
        List<BaseCollection> all = new ArrayList<>(calendars);
        all.addAll(tasklists);
        all.addAll(Arrays.asList(birthdayTypes));
        for (StoredGroup stored : load(context)) {
            if (stored.group.getId().equals(id)) {
                ArrayList<BaseCollection> members = new ArrayList<>();
                for (String memberId : stored.members) {
                    for (BaseCollection collection : all) {
                        if (memberId.equals(key(collection))) {
                            members.add(collection);
                        }
                    }
                }
                stored.group.setCollections(members);
                return stored.group;
            }
        }
        return null;
    }

    /**
     * Adds the group, or replaces the stored one with its id; a group without an id gets one.
     */
    public static void saveCollectionGroup(Context context, CollectionGroup group) {
        if (group.getId() == null) {
            group.setId(UUID.randomUUID().toString());
        }
        List<StoredGroup> groups = load(context);
        groups.removeIf(stored -> stored.group.getId().equals(group.getId()));
        StoredGroup stored = new StoredGroup();
        ArrayList<BaseCollection> members = group.getCollections();
        stored.members = new String[members != null ? members.size() : 0];
        for (int i = 0; i < stored.members.length; i++) {
            stored.members[i] = key(members.get(i));
        }
        group.setCollections(null);
        stored.group = Util.getGson().fromJson(Util.getGson().toJson(group), CollectionGroup.class);
        group.setCollections(members);
        groups.add(stored);
        preferences(context).edit().putString("groups", Util.getGson().toJson(groups.toArray(new StoredGroup[0]))).apply();
    }

    private static String key(BaseCollection collection) {
        return collection.getClass().getSimpleName() + ":" + collection.getId();
    }

    private static List<StoredGroup> load(Context context) {
        StoredGroup[] stored = Util.getGson().fromJson(preferences(context).getString("groups", null), StoredGroup[].class);
        return stored == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("collection_groups", Context.MODE_PRIVATE);
    }
}
