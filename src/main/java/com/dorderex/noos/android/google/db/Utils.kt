package com.dorderex.noos.android.google.db

import android.accounts.Account
import com.dorderex.noos.android.SyncAdapter
import com.dorderex.noos.ops.SyncData
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * The cast throws ClassCastException if the extra stored under DATA_EXTRA_ACCOUNT is not an
 * Account.
 */
val SyncData.account get() = extras.getValue(SyncAdapter.DATA_EXTRA_ACCOUNT) as Account

/**
 * Accepts "#RRGGBB" or "#AARRGGBB" and returns an ARGB int. An empty string throws
 * NoSuchElementException from first().
 */
internal fun String.asColor(): Int {
    if (first() != '#') throw IllegalArgumentException("Doesn't match color")

    // Parsed as Long so eight hex digits fit before truncation. Non-hex text throws
    // NumberFormatException here, before the length is checked.
    val argb = substring(1).toLong(16)
    return when (length) {
        // The length counts the '#', so 7 means six digits. OR-ing with 0xFF000000 makes the color
        // opaque, e.g. "#336699" becomes 0xFF336699.
        7 -> (argb or -0x1000000).toInt()
        // The low 32 bits keep the given alpha, so "#80FF0000" becomes a negative Int.
        9 -> argb.toInt()
        else -> throw IllegalArgumentException("Unknown color")
    }
}


/**
 * Parse a RFC 3339-format date/time time value and convert it to milliseconds since epoch. If the
 * string does not contain a time, then the time is assumed to be 12:00 AM GMT. Otherwise, if the
 * string contains a time value with no timezone, then that time is assumed to be in GMT.
 * Otherwise, if there's a timezone shift, then that is used to figure out the time in GMT for the
 * milliseconds. Otherwise it is the time in GMT.
 *
 *
 * The format accepted is:
 *
 *
 * `yyyy '-' mm '-' dd ('T' hh ':' mm ':' ss ('.' sss)? ('Z' | (('+' | '-') hh ':' mm))?`
 *
 *
 * where
 *
 *
 *  * `yyyy` is the year, between 0000 and 9999
 *  * `mm` is the month of the year, between 01 and 12
 *  * `dd` is the day of the month, between 01 and 31
 *  * `hh` is the hour of the day, between 00 and 23
 *  * `mm` is the minute of the hour, between 00 and 59
 *  * `ss` is the seconds of the minute, between 00 and 59
 *
 *
 *
 * @throws NumberFormatException if data string does not match rfc3339 standard
 */
fun String.parseRfc3339(): Long {
    // matches() requires the whole string to fit. Groups: 4 is the time part, 8 the fraction with
    // its dot, 9 the zone, 10 its sign, 11 and 12 its hours and minutes.
    val match = RFC3339_PATTERN.matcher(this)
    if (!match.matches()) throw NumberFormatException("Invalid date/time format: $this")

    val year = Integer.parseInt(match.group(1))
    // Subtract one because the types of calendar fields are zero-based and the month comes in from
    // the user starting with 1..
    val month = Integer.parseInt(match.group(2)) - 1
    val day = Integer.parseInt(match.group(3))
    val hasTime = match.group(4) != null
    val hasTimezoneShift = match.group(9) != null

    // The pattern lets a zone follow a bare date, as in "2020-01-01Z", so that case is rejected
    // here.
    if (hasTimezoneShift && !hasTime)
        throw NumberFormatException("Invalid date/time format, cannot specify time zone shift " +
                "without specifying time: $this")

    var hour = 0
    var minute = 0
    var second = 0
    var millisecond = 0

    if (hasTime) {
        hour = Integer.parseInt(match.group(5))
        minute = Integer.parseInt(match.group(6))
        second = Integer.parseInt(match.group(7))
        if (match.group(8) != null) {
            // Drops the dot. ".5" gives 5 / 10^-2 = 500 ms, and ".123456" gives 123456 / 10^3 =
            // 123 ms.
            val ms = match.group(8).substring(1)
            // scale the fraction to milliseconds
            millisecond = (ms.toInt().toFloat() / 10.0.pow((ms.length - 3).toDouble())).toInt()
        }
    }

    // Calculate the time assuming GMT
    val time = GregorianCalendar(GMT)
    // There are specifical methods for setting YMD and HMS, but not one for all fields
    time.set(year, month, day, hour, minute, second)
    // Needed even when the value is 0: the calendar starts at the current time, and set(...) above
    // leaves its milliseconds untouched.
    time.set(Calendar.MILLISECOND, millisecond)
    // The calendar is lenient by default, so out-of-range fields roll over, e.g. February 30
    // becomes a date in March.
    var timeInMillis = time.timeInMillis

    // Adjust the timezone if there is a timezone shift
    if (hasTime && hasTimezoneShift) {
        val timezoneShiftText = match.group(9)
        // If it is "Z" then we are done. Otherwise parse the shift and adjust the time.
        if (Character.toUpperCase(timezoneShiftText[0]) != 'Z') {
            // A "+hh:mm" shift means local time is ahead of GMT, so it is subtracted:
            // "10:00:00+02:00" gives 08:00 GMT. A '-' shift is added instead.
            val hourShift = Integer.parseInt(match.group(11))
            val minuteShift = Integer.parseInt(match.group(12))
            var sign = if (match.group(10)[0] == '-') -1 else 1

            // Subtract the timezone offset because we "want" the GMT time that is the "right time"
            // if your timezone offset is GMT - ( hour * 60 + minute)
            timeInMillis -= ((60 * hourShift + minuteShift) * sign * 60 * 1000).toLong()
        }
    }
    return timeInMillis
}

/** RFC3339-related constants */
private val RFC3339_PATTERN = Pattern.compile(
        "^(\\d{4})-(\\d{2})-(\\d{2})" + // yyyy-mm-dd
                "([Tt](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?)?" + // T hh:mm:ss.ms
                "([Zz]|([+-])(\\d{2}):(\\d{2}))?" // Z or +-hh:mm
)
/** Time zone used for all conversions in this file */
private val GMT = TimeZone.getTimeZone("GMT")

/** Formats this UTC timestamp as an RFC 3339 string, like [toStringMsRfc3339]. */
fun Long.toStringRfc3339(allDay: Boolean): String {
    // With allDay only "yyyy-MM-dd" is written, with no 'T' and no 'Z'.
    val calendar = GregorianCalendar(GMT)
    calendar.timeInMillis = this
    val sb = StringBuilder()
    sb.appendInt(calendar.get(Calendar.YEAR), 4)
    sb.append('-')
    // Calendar months are 0-based, RFC 3339 months are 1-based.
    sb.appendInt(calendar.get(Calendar.MONTH) + 1, 2)
    sb.append('-')
    sb.appendInt(calendar.get(Calendar.DAY_OF_MONTH), 2)
    if (!allDay) {
        sb.append('T')
        sb.appendInt(calendar.get(Calendar.HOUR_OF_DAY), 2)
        sb.append(':')
        sb.appendInt(calendar.get(Calendar.MINUTE), 2)
        sb.append(':')
        sb.appendInt(calendar.get(Calendar.SECOND), 2)
        if (calendar.isSet(Calendar.MILLISECOND)) {
            sb.append('.')
            sb.appendInt(calendar.get(Calendar.MILLISECOND), 3)
        }
        sb.append('Z')
    }
    return sb.toString()
}

/**
 * Converts a long, representing the number of milliseconds since
 * January 1 1970, UTC, into a string formatted as
 * <pre>[YYYY]-[MM]-[DD]T[hh]:[mm]:[ss].[ms]Z</pre>,
 * where
 * <pre>
 * YYYY: year
 * MM  : month of year, between 01 and 12
 * DD  : day of month, between 01 and 31
 * hh  : hour of day, between 00 and 23
 * mm  : minute of hour, between 00 and 59
 * ss  : second of minute, between 00 and 59
 * ms  : millisecond of second, between 00 and 999
 * </pre>
 * If `allDay` is true, the time values will be dropped, and the
 * trailing <pre>[ms]Z</pre> will be dropped.  Note that the time zone
 * is always UTC / GMT / "Z" so all times are understoos as
 * time zone neutral, as described in RFC 3339.
 *
 * @receiver The number of milliseconds after January 1 1970 UTC.
 * @param allDay If true, the time is an all day event
 * @return A string formatted according to RFC 3339.
 */
fun Long.toStringMsRfc3339(allDay: Boolean): String {
    val calendar = GregorianCalendar(GMT).apply { timeInMillis = this@toStringMsRfc3339 }
    return buildString {
        appendInt(calendar.get(Calendar.YEAR), 4)
        append('-')
        appendInt(calendar.get(Calendar.MONTH) + 1, 2)
        append('-')
        appendInt(calendar.get(Calendar.DAY_OF_MONTH), 2)
        if (!allDay) {
            append('T')
            appendInt(calendar.get(Calendar.HOUR_OF_DAY), 2)
            append(':')
            appendInt(calendar.get(Calendar.MINUTE), 2)
            append(':')
            appendInt(calendar.get(Calendar.SECOND), 2)
            if (calendar.isSet(Calendar.MILLISECOND)) {
                append('.')
                appendInt(calendar.get(Calendar.MILLISECOND), 3)
            }
            append('Z')
        }
    }
}

/**
 * Shifts the instant by the zone's offset and formats the result as GMT. This gives local
 * wall-clock time with no 'Z' or offset, e.g. 0L in a zone at UTC+1 yields 1970-01-01T01:00. With
 * allDay no shift is applied, so the date is the UTC date.
 */
fun Long.toStringMsRfc3339(allDay: Boolean, timezone: String): String {
    val utcOffset = if (allDay) 0L else getOffset(timezone, this)

    val calendar = GregorianCalendar(GMT).apply { timeInMillis = this@toStringMsRfc3339 + utcOffset }
    return buildString {
        appendInt(calendar.get(Calendar.YEAR), 4)
        append('-')
        // Calendar months are 0-indexed, RFC 3339 months are 1-indexed
        appendInt(calendar.get(Calendar.MONTH) + 1, 2)
        append('-')
        appendInt(calendar.get(Calendar.DAY_OF_MONTH), 2)
        if (!allDay) {
            append('T')
            appendInt(calendar.get(Calendar.HOUR_OF_DAY), 2)
            append(':')
            appendInt(calendar.get(Calendar.MINUTE), 2)
            append(':')
            appendInt(calendar.get(Calendar.SECOND), 2)
            if (calendar.isSet(Calendar.MILLISECOND)) {
                append('.')
                appendInt(calendar.get(Calendar.MILLISECOND), 3)
            }
        }
    }
}

/**
 * TimeZone.getTimeZone falls back to GMT for an unknown ID, which gives offset 0. The offset
 * includes daylight saving at that instant.
 */
private fun getOffset(timezone: String, time: Long): Long {
    return TimeZone.getTimeZone(timezone)
            .getOffset(Date(time).time).toLong()
}

/**
 * Modifies a StringBuilder by appending the value of num, padded with '0' to be numDigits long.
 * @param num
 * @param numDigits
 */
private fun StringBuilder.appendInt(num: Int, numDigits: Int) {
    // Example (7, 2): one digit leaves numDigits at 1, the extra decrement makes it 0, and the
    // inclusive loop writes one '0', giving "07". A number wider than numDigits is written whole
    // with no padding. A minus sign is not counted in the width.
    var num = num
    var numDigits = numDigits
    if (num < 0) {
        num = -num
        append('-')
    }
    var tmp = num
    while (tmp > 0) {
        tmp /= 10
        --numDigits
    }
    // downTo is inclusive, so this turns the remaining count into the last loop index.
    --numDigits
    for (i in numDigits downTo 0) {
        append('0')
    }
    // Zero is written entirely by the padding ("00" for width 2), so appending it would add a
    // digit.
    if (num != 0) {
        append(num)
    }
}

/**
 * Parses an optionally signed ISO 8601 duration of weeks, days, hours, minutes and seconds into
 * milliseconds. Empty input gives 0. Years, months and fractions are not accepted.
 */
fun String.toDurationMillis(): Long {
    val len = length
    if (len < 1) return 0

    var pos = 0
    var sign = 1
    when (this[pos]) {
        '-' -> {
            pos++
            sign = -1
        }
        '+' -> pos++
    }
    if (len < pos) return 0

    if (this[pos++] != 'P') error("Duration.parse(this=\'$this\') expected 'P' at index=${pos - 1}")
    // A 'T' right after 'P' is skipped here and any later 'T' is skipped in the loop. 'M'
    // therefore always means minutes, even before 'T', so "P1M" is one minute.
    if (this[pos] == 'T') pos++
    var seconds = 0
    var minutes = 0
    var hours = 0
    var days = 0
    var weeks = 0
    var number = 0
    // Each designator takes the digits read since the previous one. A repeated designator
    // overwrites its value, and trailing digits with no designator are dropped.
    while (pos < len) {
        val char = this[pos]
        if (char in '0'..'9') {
            number = number * 10 + (char - '0')
        } else {
            when (char) {
                'W' -> weeks = number
                'D' -> days = number
                'T' -> {
                    pos++
                    continue
                }
                'H' -> hours = number
                'M' -> minutes = number
                'S' -> seconds = number
                else -> error("Duration.parse(this='$this') unexpected char '$char' at index=$pos")
            }
            number = 0
        }
        pos++
    }
    // Example: "P1DT2H" is 86400 + 7200 = 93600 s, returned as 93,600,000 ms. The sum is Int
    // arithmetic; only the final product is Long.
    seconds = weeks * 7 * SECONDS_PER_DAY + (days * SECONDS_PER_DAY) + (hours * SECONDS_PER_HOUR) +
            (minutes * SECONDS_PER_MINUTE) + seconds
    // The sign applies to the whole duration.
    return sign * 1000L * seconds
}

private const val SECONDS_PER_MINUTE = 60 * 1
private const val SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE
private const val SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR
