package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.res.Configuration;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.Gson;

/**
 * General helpers.
 */
public abstract class Util {

    /**
     * Whether the device has a large screen.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static Gson sGson;

    /**
     * The app's shared Gson, for the JSON it stores and exports.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new com.google.gson.GsonBuilder().registerTypeAdapterFactory(new BaseItemTypeAdapterFactory()).create();
        }
        return sGson;
    }

    /**
     * The number written with the digits of the user's language (Arabic-Indic, ...).
     */
    public static String getLanguageSpecificDigit(int number) {
        return String.format(java.util.Locale.getDefault(), "%d", number);
    }

    /**
     * Puts the contact's name on the badge when the e-mail belongs to a contact the app may read;
     * the badge keeps the attendee's status.
     */
    public static void fillPseudoContactBadge(Context context, com.welmerel.bizcal.view.PseudoContactBadge badge, String email, int size) {
        if (email == null || !com.welmerel.bizcal.permissions.PermissionGroupHelper.hasContactsPermission(context)) {
            return;
        }
        try (android.database.Cursor cursor = context.getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{android.provider.ContactsContract.Contacts.DISPLAY_NAME},
                android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{email}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                badge.setContactInfo(cursor.getString(0), badge.getStatus());
            }
        } catch (RuntimeException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * The drawable, resolved with the context's theme.
     */
    public static Drawable getThemeDrawable(Context context, int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }

    /**
     * Writes a BaseItem (e.g. in a BaseItem[]) with its class under "item_class", so that reading
     * it as BaseItem gives back an Event, a Task, ...
     */
    private static class BaseItemTypeAdapterFactory implements com.google.gson.TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.google.gson.TypeAdapter<T> create(Gson gson, com.google.gson.reflect.TypeToken<T> type) {
            if (type.getRawType() != com.welmerel.bizcal.data.model.BaseItem.class) {
                return null;
            }
            return (com.google.gson.TypeAdapter<T>) new com.google.gson.TypeAdapter<com.welmerel.bizcal.data.model.BaseItem>() {
                @Override
                public void write(com.google.gson.stream.JsonWriter out, com.welmerel.bizcal.data.model.BaseItem item) throws java.io.IOException {
                    if (item == null) {
                        out.nullValue();
                        return;
                    }
                    com.google.gson.TypeAdapter<com.welmerel.bizcal.data.model.BaseItem> adapter =
                            (com.google.gson.TypeAdapter<com.welmerel.bizcal.data.model.BaseItem>) gson.getAdapter(item.getClass());
                    com.google.gson.JsonObject json = adapter.toJsonTree(item).getAsJsonObject();
                    json.addProperty("item_class", item.getClass().getName());
                    gson.toJson(json, out);
                }

                @Override
                public com.welmerel.bizcal.data.model.BaseItem read(com.google.gson.stream.JsonReader in) {
                    com.google.gson.JsonElement json = com.google.gson.JsonParser.parseReader(in);
                    if (json.isJsonNull()) {
                        return null;
                    }
                    try {
                        Class<?> itemClass = Class.forName(json.getAsJsonObject().get("item_class").getAsString());
                        if (!com.welmerel.bizcal.data.model.BaseItem.class.isAssignableFrom(itemClass)) {
                            throw new com.google.gson.JsonParseException("not an item: " + itemClass);
                        }
                        return (com.welmerel.bizcal.data.model.BaseItem) gson.getAdapter(itemClass).fromJsonTree(json);
                    } catch (ClassNotFoundException e) {
                        throw new com.google.gson.JsonParseException(e);
                    }
                }
            };
        }
    }

    /**
     * Whether the context's layout runs right to left.
     */
    public static boolean isRightToLeft(android.content.Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Tints the drawable (if any) with the colour.
     */
    public static void colorizeDrawable(android.graphics.drawable.Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }
}
