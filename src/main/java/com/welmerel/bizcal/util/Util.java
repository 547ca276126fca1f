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
            sGson = new Gson();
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
}
