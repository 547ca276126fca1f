/*
 * Converts recurrence in both directions between Microsoft Graph's PatternedRecurrence and an
 * iCalendar RRULE string. toRrule builds the rule part by part from the pattern type, the interval
 * and the range. toPatternedRecurrence parses the rule with ical4j's Recur and fills in from the
 * series start whatever the rule leaves out. Both directions map weekdays between RRULE_DAYS and
 * RecurrenceDayOfWeek by position, and week indices by RecurrenceIndex ordinal, so the order of
 * those enums decides the output.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.microsoft.model.PatternedRecurrence
import com.dorderex.noos.microsoft.model.RecurrenceDayOfWeek
import com.dorderex.noos.microsoft.model.RecurrenceIndex
import com.dorderex.noos.microsoft.model.RecurrencePattern
import com.dorderex.noos.microsoft.model.RecurrencePatternType
import com.dorderex.noos.microsoft.model.RecurrenceRange
import com.dorderex.noos.microsoft.model.RecurrenceRangeType
import net.fortuna.ical4j.model.Recur
import net.fortuna.ical4j.model.WeekDay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Index i is the RRULE code for RecurrenceDayOfWeek ordinal i. toPatternedRecurrence relies on
 * DayOfWeek.value % 7 landing on the same indices (Sunday 7 → 0, Monday 1 → 1).
 */
private val RRULE_DAYS = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
/**
 * Formats UNTIL as a UTC date-time with a literal Z, so callers must shift to UTC before
 * formatting.
 */
private val UNTIL_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")

/**
 * Graph's recurrence as an RRULE, e.g. relativeMonthly on the second Tuesday every 2 months ending
 * 2025-12-31 gives "FREQ=MONTHLY;INTERVAL=2;BYDAY=2TU;UNTIL=20251231T225959Z" (Berlin). The end
 * date is the last day an instance may start on: a date for all-day series, else the end of that
 * day in the range's zone, in UTC.
 */
fun PatternedRecurrence.toRrule(allDay: Boolean): String {
    val p = pattern
    // last becomes -1, and every other index becomes its ordinal + 1, so an index at ordinal 1
    // gives 2. A null index counts as first.
    val index = when (p.index ?: RecurrenceIndex.first) {
        RecurrenceIndex.last -> -1
        else -> (p.index ?: RecurrenceIndex.first).ordinal + 1
    }
    val days = p.daysOfWeek.orEmpty().map { RRULE_DAYS[it.ordinal] }
    val parts = mutableListOf<String>()
    when (p.type) {
        RecurrencePatternType.daily -> parts += "FREQ=DAILY"
        RecurrencePatternType.weekly -> {
            parts += "FREQ=WEEKLY"
            // WKST defaults to SU when Graph sends no first day of week, which matches the default
            // toPatternedRecurrence applies.
            parts += "WKST=" + RRULE_DAYS[(p.firstDayOfWeek ?: RecurrenceDayOfWeek.sunday).ordinal]
            if (days.isNotEmpty()) parts += "BYDAY=" + days.joinToString(",")
        }
        RecurrencePatternType.absoluteMonthly -> {
            parts += "FREQ=MONTHLY"
            // Without a dayOfMonth, only FREQ=MONTHLY goes out, which leaves the day to the series
            // start.
            p.dayOfMonth?.let { parts += "BYMONTHDAY=$it" }
        }
        RecurrencePatternType.relativeMonthly -> {
            parts += "FREQ=MONTHLY"
            // The relative monthly and yearly cases share relativeDays; the yearly case adds
            // BYMONTH first.
            parts += relativeDays(days, index)
        }
        RecurrencePatternType.absoluteYearly -> {
            parts += "FREQ=YEARLY"
            parts += "BYMONTH=${p.month}"
            p.dayOfMonth?.let { parts += "BYMONTHDAY=$it" }
        }
        RecurrencePatternType.relativeYearly -> {
            parts += "FREQ=YEARLY"
            parts += "BYMONTH=${p.month}"
            parts += relativeDays(days, index)
        }
    }
    // An interval of 1 or less is left out, since 1 is the RRULE default.
    if (p.interval > 1) parts += "INTERVAL=${p.interval}"
    when (range.type) {
        RecurrenceRangeType.endDate -> range.endDate?.let { end ->
            val date = LocalDate.parse(end)
            // All-day series get the end as a bare yyyyMMdd date with no time part.
            parts += if (allDay) {
                "UNTIL=" + DateTimeFormatter.BASIC_ISO_DATE.format(date)
            } else {
                // Uses the last second of the end date in the range's zone (UTC when none is
                // given), shifted to UTC, so an instance starting late that day still falls
                // inside. At UTC+1, 23:59:59 becomes 22:59:59Z.
                val zone = ZoneId.of(range.recurrenceTimeZone?.toStandardTimeZone() ?: "UTC")
                "UNTIL=" + UNTIL_DATE_TIME.format(date.atTime(23, 59, 59).atZone(zone).withZoneSameInstant(ZoneOffset.UTC))
            }
        }
        // A numbered range without a count, like an endDate range without a date, adds no end
        // part.
        RecurrenceRangeType.numbered -> range.numberOfOccurrences?.let { parts += "COUNT=$it" }
        RecurrenceRangeType.noEnd -> Unit
    }
    // The parts are joined with ";" and carry no "RRULE:" prefix.
    return parts.joinToString(";")
}

/** One weekday as "2TU"; several as "BYDAY=MO,TU;BYSETPOS=2". */
private fun relativeDays(days: List<String>, index: Int): String =
    if (days.size == 1) "BYDAY=$index${days[0]}" else "BYDAY=${days.joinToString(",")};BYSETPOS=$index"

/**
 * An RRULE as Graph's recurrence for a series starting at start in timeZone. The pattern takes
 * the rule's BYDAY/BYMONTHDAY/BYMONTH, or the start's weekday, day and month where the rule has
 * none; UNTIL becomes the end date (the UNTIL's date in timeZone), COUNT the number of
 * occurrences. isUpdate is accepted for the update path, which sends the same recurrence.
 */
fun String.toPatternedRecurrence(
    start: Long,
    timeZone: String,
    isAllDay: Boolean = true,
    isUpdate: Boolean = false
): PatternedRecurrence {
    // An optional "RRULE:" prefix is removed so that ical4j parses the bare rule.
    val recur = Recur(removePrefix("RRULE:"))
    // All-day starts are midnight UTC, so the start's date is read in UTC; timed series use the
    // series zone.
    val zone = if (isAllDay) ZoneOffset.UTC else ZoneId.of(timeZone)
    val startDate = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
    // DayOfWeek.value runs from Monday 1 to Sunday 7, and % 7 turns Sunday into 0. For example,
    // Wednesday (3) picks ordinal 3, the same slot where RRULE_DAYS holds "WE".
    val startDay = RecurrenceDayOfWeek.values()[startDate.dayOfWeek.value % 7]
    val byDay: List<WeekDay> = recur.dayList
    // BYDAY codes are looked up in RRULE_DAYS; with no BYDAY, the start's weekday is the only day.
    val days = byDay.map { RecurrenceDayOfWeek.values()[RRULE_DAYS.indexOf(it.day.name)] }.ifEmpty { listOf(startDay) }
    // The position comes from BYSETPOS, or else from a BYDAY prefix such as the 2 in "2TU"; a
    // prefix of 0 counts as none.
    val setPos = recur.setPosList.firstOrNull() ?: byDay.firstOrNull()?.offset?.takeIf { it != 0 }
    // A monthly or yearly rule counts as relative only when it names weekdays and also a position.
    val relative = byDay.isNotEmpty() && setPos != null
    // -1 maps to last, and every other position is clamped to ordinals 0–3. For example, 5 gives
    // ordinal 3, and -2 (which becomes -3 before clamping) gives ordinal 0.
    val index = when (setPos) {
        null -> RecurrenceIndex.first
        -1 -> RecurrenceIndex.last
        else -> RecurrenceIndex.values()[(setPos - 1).coerceIn(0, 3)]
    }
    // A missing BYMONTH or BYMONTHDAY falls back to the start's month or day.
    val month = recur.monthList.firstOrNull()?.monthOfYear ?: startDate.monthValue
    val dayOfMonth = recur.monthDayList.firstOrNull() ?: startDate.dayOfMonth
    // Any frequency not listed here, DAILY included, becomes daily.
    val type = when (recur.frequency) {
        Recur.Frequency.WEEKLY -> RecurrencePatternType.weekly
        Recur.Frequency.MONTHLY -> if (relative) RecurrencePatternType.relativeMonthly else RecurrencePatternType.absoluteMonthly
        Recur.Frequency.YEARLY -> if (relative) RecurrencePatternType.relativeYearly else RecurrencePatternType.absoluteYearly
        else -> RecurrencePatternType.daily
    }
    // Fields a type does not use are blanked: month is 0 outside the yearly types, dayOfMonth is
    // null outside the absolute ones, and daysOfWeek is null unless the type is weekly or
    // relative. An interval below 1 is raised to 1.
    val pattern = RecurrencePattern(
        type = type,
        interval = maxOf(recur.interval, 1),
        month = if (type == RecurrencePatternType.absoluteYearly || type == RecurrencePatternType.relativeYearly) month else 0,
        dayOfMonth = if (type == RecurrencePatternType.absoluteMonthly || type == RecurrencePatternType.absoluteYearly) dayOfMonth else null,
        daysOfWeek = if (type == RecurrencePatternType.weekly || relative) days else null,
        firstDayOfWeek = recur.weekStartDay?.let { RecurrenceDayOfWeek.values()[RRULE_DAYS.indexOf(it.name)] }
            ?: RecurrenceDayOfWeek.sunday,
        index = index
    )
    // A date-time UNTIL is read in the series zone, while a date-only UNTIL is read in UTC so that
    // its calendar date is kept.
    val until = recur.until?.let { Instant.ofEpochMilli(it.time).atZone(if (it is net.fortuna.ical4j.model.DateTime) zone else ZoneOffset.UTC).toLocalDate() }
    val range = RecurrenceRange(
        type = when {
            // UNTIL wins over COUNT when a rule carries both.
            until != null -> RecurrenceRangeType.endDate
            // Only a positive count makes the range numbered.
            recur.count > 0 -> RecurrenceRangeType.numbered
            else -> RecurrenceRangeType.noEnd
        },
        startDate = startDate.toString(),
        endDate = until?.toString(),
        numberOfOccurrences = recur.count.takeIf { it > 0 },
        recurrenceTimeZone = timeZone
    )
    return PatternedRecurrence(pattern, range)
}
