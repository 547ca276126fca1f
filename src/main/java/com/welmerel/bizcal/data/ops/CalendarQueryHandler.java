package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderResult;
import android.content.Context;

/**
 * The app's handler for provider writes. The providers notify their observers themselves, so a
 * finished write needs nothing more here.
 */
public class CalendarQueryHandler extends AsyncQueryHandler {

    public CalendarQueryHandler(Context context) {
        super(context);
    }

    @Override
    protected void onDeleteComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges, boolean isSyncToNetwork) {
    }

    @Override
    protected void onUpdateComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges) {
    }

    @Override
    protected void onInsertComplete(Object cookie, ContentProviderResult contentProviderResult, boolean updateChanges, boolean isSyncToNetwork) {
    }
}
