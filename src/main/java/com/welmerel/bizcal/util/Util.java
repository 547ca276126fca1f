package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.view.PseudoContactBadge;

import java.io.IOException;
import java.util.Locale;

/**
 * General helpers.
 */
public abstract class Util {

    private static Gson sGson;

    /**
     * Whether the device has a large screen.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The app's shared Gson, for the JSON it stores and exports.
     */
    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new GsonBuilder().registerTypeAdapterFactory(new BaseItemTypeAdapterFactory()).create();
        }
        return sGson;
    }

    /**
     * The number written with the digits of the user's language (Arabic-Indic, ...).
     */
    public static String getLanguageSpecificDigit(int number) {
        return String.format(Locale.getDefault(), "%d", number);
    }

    /**
     * Puts the contact's name on the badge when the e-mail belongs to a contact the app may read;
     * the badge keeps the attendee's status.
     */
    public static void fillPseudoContactBadge(Context context, PseudoContactBadge badge, String email, int size) {
        if (email == null || !PermissionGroupHelper.hasContactsPermission(context)) {
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[]{email}, null)) {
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
    private static class BaseItemTypeAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() != BaseItem.class) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<BaseItem>() {
                @Override
                public void write(JsonWriter out, BaseItem item) throws IOException {
                    if (item == null) {
                        out.nullValue();
                        return;
                    }
                    TypeAdapter<BaseItem> adapter =
                            (TypeAdapter<BaseItem>) gson.getAdapter(item.getClass());
                    JsonObject json = adapter.toJsonTree(item).getAsJsonObject();
                    json.addProperty("item_class", item.getClass().getName());
                    gson.toJson(json, out);
                }

                @Override
                public BaseItem read(JsonReader in) {
                    JsonElement json = JsonParser.parseReader(in);
                    if (json.isJsonNull()) {
                        return null;
                    }
                    try {
                        Class<?> itemClass = Class.forName(json.getAsJsonObject().get("item_class").getAsString());
                        if (!BaseItem.class.isAssignableFrom(itemClass)) {
                            throw new JsonParseException("not an item: " + itemClass);
                        }
                        return (BaseItem) gson.getAdapter(itemClass).fromJsonTree(json);
                    } catch (ClassNotFoundException e) {
                        throw new JsonParseException(e);
                    }
                }
            };
        }
    }

    /**
     * Whether the context's layout runs right to left.
     */
    public static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Tints the drawable (if any) with the colour.
     */
    public static void colorizeDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }
}
