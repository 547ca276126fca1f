/*
 * Declares a content provider authority plus sub-path URIs for calendar, event, birthday, newId
 * and ms_event. It registers the calendar, event, birthday and newId paths with a UriMatcher under
 * the single code 1. The provider holds no data: onCreate reports success, query, getType and
 * insert return null, and delete and update report zero rows.
 */
package com.welmerel.bizcal.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CustomListenerProvider extends ContentProvider {
	/**
	 * Each derived URI below appends one path segment to this base, so EVENT_URI ends in /event.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.welmerel.bizcal.pro.custom.listener.provider");
	public static final Uri CALENDAR_URI;
	public static final Uri EVENT_URI;
	public static final Uri BIRTHDAY_URI;
	public static final Uri ID_UPDATE_URI;
	public static final Uri MS_EVENT_URI;

	private static final UriMatcher URI_MATCHER;

	static {
		CALENDAR_URI = CONTENT_URI.buildUpon().appendPath("calendar").build();
		EVENT_URI = CONTENT_URI.buildUpon().appendPath("event").build();
		BIRTHDAY_URI = CONTENT_URI.buildUpon().appendPath("birthday").build();
		ID_UPDATE_URI = CONTENT_URI.buildUpon().appendPath("newId").build();
		MS_EVENT_URI = CONTENT_URI.buildUpon().appendPath("ms_event").build();

		// The matcher returns NO_MATCH for any unregistered URI; every registered path maps to the
		// same code 1, so a match says only that the URI is one of them, not which.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.welmerel.bizcal.pro.custom.listener.provider", "calendar", 1);
		URI_MATCHER.addURI("com.welmerel.bizcal.pro.custom.listener.provider", "event", 1);
		URI_MATCHER.addURI("com.welmerel.bizcal.pro.custom.listener.provider", "birthday", 1);
		URI_MATCHER.addURI("com.welmerel.bizcal.pro.custom.listener.provider", "newId", 1);
	}

	@Override
	public boolean onCreate() {
		// Returning true tells the system the provider loaded; there is no state to set up.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
