/*
 * Checks that Graph recurrence patterns turn into RRULE strings and back without loss, and that a
 * Windows zone name maps to its IANA name. Two patterns are covered: a fortnightly weekly one that
 * ends on a date, and a relative monthly one that ends after a count. The reverse conversion needs
 * the series start and zone, and the range it returns names the IANA zone it was given.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.microsoft.model.PatternedRecurrence
import com.dorderex.noos.microsoft.model.RecurrenceDayOfWeek
import com.dorderex.noos.microsoft.model.RecurrenceIndex
import com.dorderex.noos.microsoft.model.RecurrencePattern
import com.dorderex.noos.microsoft.model.RecurrencePatternType
import com.dorderex.noos.microsoft.model.RecurrenceRange
import com.dorderex.noos.microsoft.model.RecurrenceRangeType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecurrenceConvertTest {

    @Test
    fun graphRecurrencesBecomeRrulesAndComeBackTheSame() {
        // Reads the local time in the Berlin zone as epoch milliseconds, which serves as the
        // series start for the reverse conversion.
        val start = "2026-01-13T10:00:00.0000000".toMillis("Europe/Berlin", false) // a second Tuesday
        val weekly = PatternedRecurrence(
            RecurrencePattern(RecurrencePatternType.weekly, 2, 0, null, listOf(RecurrenceDayOfWeek.tuesday, RecurrenceDayOfWeek.friday)),
            RecurrenceRange(RecurrenceRangeType.endDate, "2026-01-13", "2026-03-31", recurrenceTimeZone = "W. Europe Standard Time")
        )
        val monthly = PatternedRecurrence(
            RecurrencePattern(RecurrencePatternType.relativeMonthly, 1, 0, null, listOf(RecurrenceDayOfWeek.tuesday), index = RecurrenceIndex.second),
            RecurrenceRange(RecurrenceRangeType.numbered, "2026-01-13", numberOfOccurrences = 5, recurrenceTimeZone = "Europe/Berlin")
        )
        // The end date is the last day an instance may start on, in the series' zone.
        assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=TU,FR;INTERVAL=2;UNTIL=20260331T215959Z", weekly.toRrule(false))
        // In the weekly rule, UNTIL is 23:59:59 on 31 March in Berlin, already on summer time
        // (UTC+2), hence 21:59:59Z. Here the second-Tuesday index becomes BYDAY=2TU and the count
        // becomes COUNT=5.
        assertEquals("FREQ=MONTHLY;BYDAY=2TU;COUNT=5", monthly.toRrule(false))
        for (recurrence in listOf(weekly, monthly)) {
            // The zone passed here replaces the Windows zone name of the weekly range, which is
            // why the expected range is copied with Europe/Berlin.
            val back = recurrence.toRrule(false).toPatternedRecurrence(start, "Europe/Berlin", isAllDay = false)
            assertEquals(recurrence.pattern, back.pattern)
            assertEquals(recurrence.range.copy(recurrenceTimeZone = "Europe/Berlin"), back.range)
        }
        assertEquals("Europe/Berlin", "W. Europe Standard Time".toStandardTimeZone())
    }
}
