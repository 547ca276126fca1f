package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.microsoft.model.DateTimeTimeZone
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Graph's local date-time form, e.g. "2025-07-01T09:30:00.0000000".
 */
private val GRAPH_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS")

/**
 * The millis as Graph's date-time in timeZone (an IANA id); all-day values are dates at midnight
 * UTC, as Android keeps them, and are written as that date's midnight.
 */
fun Long.toDateTimeTimeZone(timeZone: String, allDay: Boolean = false): DateTimeTimeZone {
    val zone = if (allDay) ZoneOffset.UTC else ZoneId.of(timeZone)
    return DateTimeTimeZone(GRAPH_DATE_TIME.format(Instant.ofEpochMilli(this).atZone(zone)), timeZone)
}

/**
 * Reads Graph's date-time (with or without fraction) as local time in timeZone; an all-day value
 * reads as its date at midnight UTC.
 */
fun String.toMillis(timeZone: String, allDay: Boolean): Long {
    val local = LocalDateTime.parse(this.removeSuffix("Z"))
    return if (allDay) {
        local.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    } else {
        local.atZone(ZoneId.of(timeZone)).toInstant().toEpochMilli()
    }
}

/**
 * Reads Graph's date-time as UTC, e.g. the sync window "2025-07-01T00:00:00.0000000".
 */
fun String.toMillis(): Long = toMillis("UTC", false)

/**
 * The dateTime read in timeZone, not in the value's own zone (see [toMillisRecurrence]).
 */
fun DateTimeTimeZone.toMillis(timeZone: String, allDay: Boolean): Long = dateTime!!.toMillis(timeZone, allDay)

/**
 * For comparing instances of a series: the dateTime read in its own zone when it names one (Graph
 * returns occurrences in UTC), else in timeZone.
 */
fun DateTimeTimeZone.toMillisRecurrence(timeZone: String, allDay: Boolean): Long =
    dateTime!!.toMillis(this.timeZone?.toStandardTimeZone() ?: timeZone, allDay)

/**
 * A Windows time zone name as Graph gives it (e.g. "W. Europe Standard Time") as an IANA id
 * ("Europe/Berlin"); IANA ids stay as they are, and an unknown name gives "UTC".
 */
fun String.toStandardTimeZone(): String {
    if (ZoneId.getAvailableZoneIds().contains(this)) return this
    return android.icu.util.TimeZone.getIDForWindowsID(this, null) ?: "UTC"
}
