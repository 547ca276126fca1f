/*
 * Turns the watch's model types to and from JSON and gives them a sort order. getGson builds,
 * once, a Gson with three TypedFactory instances, one each for watch items, the phone's compact
 * items and collections. Each one writes an object with the plain field adapter of its exact class
 * and adds that class's tag, and on reading uses the tag to choose which class to build.
 * getSimpleGson serves types without subclasses; both getters are synchronized and keep one shared
 * instance in a static field.
 */
package com.welmerel.bizcal.watch.model.util;

import android.provider.CalendarContract;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmerel.bizcal.watch.model.MinimalBaseItem;
import com.welmerel.bizcal.watch.model.MinimalEvent;
import com.welmerel.bizcal.watch.model.MinimalTask;
import com.welmerel.bizcal.watch.model.WatchBaseCollection;
import com.welmerel.bizcal.watch.model.WatchBaseItem;
import com.welmerel.bizcal.watch.model.WatchBirthday;
import com.welmerel.bizcal.watch.model.WatchCalendarModel;
import com.welmerel.bizcal.watch.model.WatchEvent;
import com.welmerel.bizcal.watch.model.WatchEventAttendee;
import com.welmerel.bizcal.watch.model.WatchTask;
import com.welmerel.bizcal.watch.model.WatchTasklist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON and ordering of the watch's model. The JSON of items and collections carries the concrete
 * type in the property "type" ("event", "task", "birthday"; "calendar", "tasklist"), so a
 * WatchBaseItem read back is again a WatchTask, WatchEvent or WatchBirthday.
 */
public abstract class WatchModelUtil {

    private static final String TYPE = "type";
    /**
     * Built on first use by getGson and reused afterwards; only the synchronized getter touches
     * it.
     */
    private static Gson sGson;
    private static Gson sSimpleGson;

    /**
     * By start day, all-day items first, then by start minute and title.
     */
    public static final Comparator<WatchBaseItem> ITEM_COMPARATOR = Comparator
            .comparingInt(WatchBaseItem::getStartDay)
            .thenComparing(item -> !item.isAllDay())
            .thenComparingInt(WatchBaseItem::getStartMinute)
            .thenComparing(item -> item.getTitle() == null ? "" : item.getTitle());

    /**
     * Calendars before task lists, each by name.
     */
    public static final Comparator<WatchBaseCollection> COLLECTIONS_COMPARATOR = Comparator
            .comparing((WatchBaseCollection collection) -> collection instanceof WatchTasklist)
            .thenComparing(collection -> collection.getName() == null ? "" : collection.getName());

    /**
     * Accepted first, declined last, each by name.
     */
    public static final Comparator<WatchEventAttendee> ATTENDEES_COMPARATOR = Comparator
            .comparingInt((WatchEventAttendee attendee) -> attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED ? 0 : attendee.getStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED ? 2 : 1)
            .thenComparing(attendee -> attendee.getName() == null ? "" : attendee.getName());

    /**
     * Gson that keeps the concrete types of items and collections.
     */
    public static synchronized Gson getGson() {
        // The check runs under the class lock, so two threads can't build two instances.
        if (sGson == null) {
            Map<String, Class<?>> items = new LinkedHashMap<>();
            items.put("event", WatchEvent.class);
            items.put("task", WatchTask.class);
            items.put("birthday", WatchBirthday.class);
            Map<String, Class<?>> minimalItems = new LinkedHashMap<>();
            minimalItems.put("event", MinimalEvent.class);
            minimalItems.put("task", MinimalTask.class);
            // A plain MinimalBaseItem is the birthday form, so writing one adds the tag birthday
            // and reading birthday builds this base class.
            minimalItems.put("birthday", MinimalBaseItem.class);
            Map<String, Class<?>> collections = new LinkedHashMap<>();
            collections.put("calendar", WatchCalendarModel.class);
            collections.put("tasklist", WatchTasklist.class);
            sGson = new GsonBuilder()
                    .registerTypeAdapterFactory(new TypedFactory(WatchBaseItem.class, items))
                    .registerTypeAdapterFactory(new TypedFactory(MinimalBaseItem.class, minimalItems))
                    .registerTypeAdapterFactory(new TypedFactory(WatchBaseCollection.class, collections))
                    .create();
        }
        return sGson;
    }

    /**
     * Plain Gson for the types that have no subtypes (contact, attendees).
     */
    public static synchronized Gson getSimpleGson() {
        if (sSimpleGson == null) sSimpleGson = new Gson();
        return sSimpleGson;
    }

    /**
     * The first calendar of the list, or else its first collection; null for an empty list.
     */
    public static WatchBaseCollection findSuitableCalendar(ArrayList<WatchBaseCollection> collections) {
        // Takes the first calendar even when task lists come before it, e.g. [tasklist A, calendar
        // B] gives B; with no calendar at all, [tasklist A, tasklist C] gives A.
        for (WatchBaseCollection collection : collections) {
            if (collection instanceof WatchCalendarModel) return collection;
        }
        return collections.isEmpty() ? null : collections.get(0);
    }

    /**
     * Adds and reads the type tag for a base class and all its subclasses; the map keys are the
     * tags, the values the exact classes.
     */
    private static class TypedFactory implements TypeAdapterFactory {
        private final Class<?> mBase;
        private final Map<String, Class<?>> mTypes;

        TypedFactory(Class<?> base, Map<String, Class<?>> types) {
            mBase = base;
            mTypes = types;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson ask the next factory, so types outside this hierarchy are
            // not touched.
            if (!mBase.isAssignableFrom(type.getRawType())) return null;
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            Map<String, TypeAdapter<?>> delegates = new LinkedHashMap<>();
            for (Map.Entry<String, Class<?>> entry : mTypes.entrySet()) {
                // getDelegateAdapter with this factory skips it, so these are Gson's plain
                // adapters for each class and writing through them does not come back into this
                // tagging adapter.
                delegates.put(entry.getKey(), gson.getDelegateAdapter(this, TypeToken.get(entry.getValue())));
            }
            // Fallback for an object whose class has no tag, and for JSON without a tag: the
            // adapter of the requested type itself.
            TypeAdapter<?> own = gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new TypeAdapter<Object>() {
                @Override
                public void write(JsonWriter out, Object value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    String name = null;
                    for (Map.Entry<String, Class<?>> entry : mTypes.entrySet()) {
                        if (entry.getValue() == value.getClass()) name = entry.getKey();
                    }
                    // A class not in the map, such as a subclass of a mapped class, is written
                    // without a tag by the requested type's adapter and is read back as that type.
                    TypeAdapter<Object> delegate = (TypeAdapter<Object>) (name != null ? delegates.get(name) : own);
                    JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                    if (name != null) object.addProperty(TYPE, name);
                    elements.write(out, object);
                }

                @Override
                public Object read(JsonReader in) throws IOException {
                    // Reads the whole value as a tree, since the tag can come after the other
                    // properties and must be known before any field is bound.
                    JsonElement element = elements.read(in);
                    if (element == null || element.isJsonNull()) return null;
                    // Any non-null value must be a JSON object here; a tag of e.g. "task" picks
                    // the WatchTask adapter for items and the MinimalTask adapter for compact
                    // items.
                    JsonElement name = element.getAsJsonObject().get(TYPE);
                    TypeAdapter<?> delegate = name == null ? own : delegates.get(name.getAsString());
                    // A tag missing from this factory's map is an error rather than a silent
                    // fallback.
                    if (delegate == null) throw new JsonParseException("unknown type " + name);
                    return delegate.fromJsonTree(element);
                }
            };
        }
    }
}
