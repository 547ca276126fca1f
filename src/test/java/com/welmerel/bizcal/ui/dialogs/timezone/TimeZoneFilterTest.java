/*
 * Exercises TimeZoneItemFilter and the zone history of TimeZoneUtil. filter runs a query the way
 * the time-zone list does and waits for the listener, and the tests check matching, offset order,
 * a blank query, and the order and skipping of history entries. DialogsRun reuses filter and
 * loadAvailableTimeZones for its printout.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneFilterTest {

    /** Filters the zones as the time-zone list does and returns what its listener gets. */
    public static List<TimeZoneItem> filter(List<TimeZoneItem> zones, String query) throws InterruptedException {
        List<List<TimeZoneItem>> results = new ArrayList<>();
        // Every list the listener gets is collected, including null, which is how a blank query
        // reports.
        new TimeZoneItemFilter(zones, (items, filterString) -> results.add(items)).filter(query);
        // Results arrive through the main looper, so this tries up to 200 rounds of a 10 ms sleep
        // and an idle; if nothing arrives, get(0) throws IndexOutOfBoundsException.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void searchMatchesZoneCityAndCountry() throws InterruptedException {
        ArrayList<TimeZoneItem> zones = TimeZoneUtil.loadAvailableTimeZones(true, "AM", "PM");
        assertTrue(zones.size() > 300);

        // Surrounding spaces and case are ignored, so " Berl " still finds Europe/Berlin.
        List<TimeZoneItem> berlin = filter(zones, " Berl ");
        assertTrue(berlin.stream().anyMatch(zone -> "Europe/Berlin".equals(zone.getTimeZone().getID())));

        // a country code gives one entry per offset, without a city
        List<TimeZoneItem> japan = filter(zones, "jp");
        // Japan has a single offset, so the whole country collapses into one item.
        assertEquals(1, japan.size());
        assertNull(japan.get(0).getDisplayableCityName());

        // results are sorted by offset; an empty search gives null
        List<TimeZoneItem> us = filter(zones, "us");
        for (int i = 1; i < us.size(); i++) {
            assertTrue(us.get(i - 1).getOffset() <= us.get(i).getOffset());
        }
        assertNull(filter(zones, "  "));
    }

    @Test
    public void historyZonesComeMostUsedFirst() {
        android.content.Context context = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        TimeZoneUtil.storeTimeZoneInHistoryDatabase(context, "Asia/Tokyo");
        TimeZoneUtil.storeTimeZoneInHistoryDatabase(context, "Europe/Berlin");
        // Stored twice, Berlin ranks above Tokyo, which was stored once although it came first.
        TimeZoneUtil.storeTimeZoneInHistoryDatabase(context, "Europe/Berlin");
        List<TimeZoneItem> history = TimeZoneUtil.loadHistoryTimeZones(context, true, "AM", "PM");
        assertEquals("Europe/Berlin", history.get(0).getTimeZone().getID());
        assertEquals("Asia/Tokyo", history.get(1).getTimeZone().getID());
        // history entries show no city
        assertNull(history.get(0).getDisplayableCityName());
    }

    @Test
    public void historyZonesTheDeviceDoesNotKnowAreSkipped() {
        android.content.Context context = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // An ID the device's zone data doesn't know is dropped when the history is loaded, which
        // leaves only Berlin.
        TimeZoneUtil.storeTimeZoneInHistoryDatabase(context, "Nowhere/Atlantis");
        TimeZoneUtil.storeTimeZoneInHistoryDatabase(context, "Europe/Berlin");
        List<TimeZoneItem> history = TimeZoneUtil.loadHistoryTimeZones(context, true, "AM", "PM");
        assertEquals(1, history.size());
        assertEquals("Europe/Berlin", history.get(0).getTimeZone().getID());
    }
}
