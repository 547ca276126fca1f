/*
 * Checks that CustomListenerProvider serves no data yet carries change notifications: query and
 * insert give null, delete removes nothing, and an observer on CONTENT_URI that includes
 * descendants hears a notifyChange on ID_UPDATE_URI.
 */
package com.welmerel.bizcal;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.welmerel.bizcal.data.provider.CustomListenerProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomListenerProviderTest {

    @Test
    public void theListenerAuthorityAnswersWithoutDataAndCarriesChangeNotifications() {
        ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();
        assertNull(resolver.query(CustomListenerProvider.EVENT_URI, null, null, null, null));
        assertNull(resolver.insert(CustomListenerProvider.CALENDAR_URI, null));
        assertEquals(0, resolver.delete(CustomListenerProvider.BIRTHDAY_URI, null, null));

        List<Uri> changes = new ArrayList<>();
        // The handler runs on the main looper, so onChange fires only once that looper is idled
        // below.
        resolver.registerContentObserver(CustomListenerProvider.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        resolver.notifyChange(CustomListenerProvider.ID_UPDATE_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one change arrives, with the URI exactly as notified.
        assertEquals(List.of(CustomListenerProvider.ID_UPDATE_URI), changes);
    }
}
