package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * Graph calendar color theme, with the hex value Outlook shows for it. auto and maxColor name no
 * fixed color, so their hex is null.
 */
@JsonClass(generateAdapter = false)
enum class CalendarColor(val hex: String?) {
    auto(null),
    lightBlue("#a6d1f5"),
    lightGreen("#87d28e"),
    lightOrange("#fcab73"),
    lightGray("#c0c0c0"),
    lightYellow("#f4d07a"),
    lightTeal("#8dd7d6"),
    lightPink("#f08cc0"),
    lightBrown("#cba287"),
    lightRed("#f88c9b"),
    maxColor(null),
}
