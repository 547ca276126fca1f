package com.dorderex.noos.ops

/**
 * What a sync run works on: the user, the kind of run and the extras that operations hand to the
 * operations they wrap. For CalDAV, [extrasCalDav] holds email, calendar_url and provider.
 */
data class SyncData(
    val userId: String,
    var fullSync: Boolean,
    val uploadOnly: Boolean,
    val extras: Map<String, Any?>,
    val listSync: Boolean,
    val currentMonthSync: Boolean,
    val currentMonthSyncStart: String?,
    val currentMonthSyncEnd: String?,
    val extrasCalDav: List<String?>
) {
    /** A copy with [key] set to [value] in the extras. */
    fun withExtra(key: String, value: Any?): SyncData = copy(extras = extras + (key to value))
}
