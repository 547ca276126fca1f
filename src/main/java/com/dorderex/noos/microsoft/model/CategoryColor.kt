package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

/**
 * Graph outlookCategory color presets (preset0 red ... preset24 dark cranberry), with a hex value
 * for each; none has no color.
 */
@JsonClass(generateAdapter = false)
enum class CategoryColor(val hex: String?) {
    none(null),
    preset0("#e7515a"),
    preset1("#ff8c00"),
    preset2("#ab7b4f"),
    preset3("#fff100"),
    preset4("#5fbe7d"),
    preset5("#4bb4b7"),
    preset6("#a9c47f"),
    preset7("#3a96dd"),
    preset8("#9a7fc1"),
    preset9("#e3008c"),
    preset10("#a0aeb2"),
    preset11("#4e5b6f"),
    preset12("#b1adab"),
    preset13("#5d5a58"),
    preset14("#1f1f1f"),
    preset15("#a4262c"),
    preset16("#ca5010"),
    preset17("#8e562e"),
    preset18("#c19c00"),
    preset19("#0b6a0b"),
    preset20("#038387"),
    preset21("#6e7e45"),
    preset22("#004e8c"),
    preset23("#5c2e91"),
    preset24("#750b1c"),
}
