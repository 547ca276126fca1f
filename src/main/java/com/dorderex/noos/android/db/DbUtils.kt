package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.util.UUID

/**
 * Hands a cursor on as it is: the row reader the queries take before moving the cursor.
 */
val CURSOR_IDENTITY: (Cursor) -> Cursor = { it }

/**
 * Marks the Uri as a sync adapter's call for the account (caller_is_syncadapter, account_name,
 * account_type), as the calendar and tasks providers expect.
 */
fun Uri.forSync(account: Account): Uri = buildUpon()
    .appendQueryParameter("caller_is_syncadapter", "true")
    .appendQueryParameter("account_name", account.name)
    .appendQueryParameter("account_type", account.type)
    .build()

/**
 * The row Uri for the local id, marked as a sync adapter's call for the account.
 */
fun Uri.forSync(account: Account, id: String): Uri = buildUpon().appendPath(id).build().forSync(account)

/**
 * Reads an int column as a boolean: anything but 0 is true.
 */
fun getBoolean(cursor: Cursor, index: Int): Boolean = cursor.getInt(index) != 0

/**
 * Stores a boolean as 1 or 0.
 */
fun ContentValues.putAsInt(key: String, value: Boolean) = put(key, if (value) 1 else 0)

/**
 * Closes a selection that ends in "NOT IN (" with one placeholder per value, e.g. count 2 gives
 * "... NOT IN (?,?)". Count 0 gives "NOT IN ()", which matches every row.
 */
fun buildNotInSelection(prefix: String, count: Int): String =
    prefix + List(count) { "?" }.joinToString(",") + ")"

/**
 * A new numeric local id for an attachment row.
 */
fun buildAttachmentLocalId(): Long = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE

/**
 * The mail stored with an attachment that a sync brings: the synced account's name.
 */
fun buildAttachmentMail(account: Account): String = account.name

/**
 * Puts a value of any stored kind: null, text, numbers, a boolean as 1 or 0, a DbValue as its
 * stored value.
 */
fun ContentValues.putValue(key: String, value: Any?) {
    when (value) {
        null -> putNull(key)
        is String -> put(key, value)
        is Long -> put(key, value)
        is Int -> put(key, value)
        is Boolean -> putAsInt(key, value)
        is DbValue -> putValue(key, value.toValue())
        else -> throw IllegalArgumentException("$key: cannot store ${value.javaClass}")
    }
}

/**
 * Puts the value when the optional holds one; an empty optional leaves the column as it is.
 */
fun ContentValues.putOptional(key: String, value: Optional<*>) {
    if (value.present()) {
        putValue(key, value.get())
    }
}

/**
 * Reads every row of the cursor through a row reader (made once by [row]) and the mapper, then
 * closes it; a null cursor gives an empty list.
 */
fun <R, T> Cursor?.mapRows(row: (Cursor) -> R, mapper: (R) -> T): List<T> = this?.use { cursor ->
    val reader = row(cursor)
    List(cursor.count) { position ->
        cursor.moveToPosition(position)
        mapper(reader)
    }
}.orEmpty()

/**
 * Maps the cursor's only row and closes it: null when there is none, an error when there are
 * more.
 */
fun <R, T> Cursor?.mapSingleRow(row: (Cursor) -> R, mapper: (R) -> T): T? = this?.use { cursor ->
    if (!cursor.moveToFirst()) {
        return@use null
    }
    val item = mapper(row(cursor))
    check(!cursor.moveToNext()) { "Cursor has more than one item" }
    item
}
