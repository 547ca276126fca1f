/*
 * Reads and writes an event's attendee rows through the provider client, with every Uri marked as
 * the account's sync adapter. The sync-id overload and insert both turn the event and calendar
 * sync ids into the event's local id through the LocalIdCache. Reads then share the local-id
 * query. Each row reaches the mapper through one RealAndroidAttendee that reads the live cursor,
 * so a mapper must copy values out rather than keep the wrapper.
 */
package com.dorderex.noos.android.db

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.ContentValues
import android.database.Cursor
import android.provider.CalendarContract.Attendees

/**
 * AndroidAttendeeDb over CalendarContract.Attendees, writing as the account's sync adapter.
 */
internal class RealAndroidAttendeeDb(
    private val client: ContentProviderClient,
    private val localIdCache: LocalIdCache
) : AndroidAttendeeDb {

    /**
     * A null cursor gives an empty list, and no sort order is passed, so rows come in the
     * provider's order.
     */
    override fun <T> getAttendees(account: Account, eventLocalId: Long, mapper: (AndroidAttendee) -> T): List<T> =
        client.query(Attendees.CONTENT_URI.forSync(account), PROJECTION, "${Attendees.EVENT_ID} = ?",
            arrayOf(eventLocalId.toString()), null).mapRows({ RealAndroidAttendee(CURSOR_IDENTITY(it)) }, mapper)

    /**
     * Looks up the event's local id through the cache on every call, then delegates to the
     * local-id overload.
     */
    override fun <T> getAttendees(account: Account, eventSyncId: String, calendarSyncId: String, mapper: (AndroidAttendee) -> T): List<T> =
        getAttendees(account, localIdCache.localEventId(account, eventSyncId, calendarSyncId), mapper)

    override fun insert(
        account: Account,
        eventSyncId: String,
        calendarSyncId: String,
        email: String?,
        relationship: AndroidAttendee.Relationship,
        status: AndroidAttendee.AttendeeStatus,
        type: AndroidAttendee.AttendeeType,
        name: String?
    ) {
        // Enums are stored as their toValue() codes, and a null email or name is written as a null
        // column.
        client.insert(Attendees.CONTENT_URI.forSync(account), ContentValues().apply {
            put(Attendees.EVENT_ID, localIdCache.localEventId(account, eventSyncId, calendarSyncId))
            put(Attendees.ATTENDEE_EMAIL, email)
            put(Attendees.ATTENDEE_NAME, name)
            put(Attendees.ATTENDEE_RELATIONSHIP, relationship.toValue())
            put(Attendees.ATTENDEE_STATUS, status.toValue())
            put(Attendees.ATTENDEE_TYPE, type.toValue())
        })
    }

    override fun update(
        account: Account,
        id: Long,
        newEmail: Optional<String?>,
        newRelationship: Optional<AndroidAttendee.Relationship>,
        newStatus: Optional<AndroidAttendee.AttendeeStatus>,
        newType: Optional<AndroidAttendee.AttendeeType>,
        newName: Optional<String?>
    ) {
        // Only present Optionals enter values; a present Optional holding null clears that column,
        // e.g. newName = some(null) writes ATTENDEE_NAME as null.
        val values = ContentValues()
        if (newEmail.present()) values.put(Attendees.ATTENDEE_EMAIL, newEmail.get() as String?)
        if (newName.present()) values.put(Attendees.ATTENDEE_NAME, newName.get() as String?)
        // The codes are cast to Int, so these three enums must produce Int codes or the cast
        // throws.
        if (newRelationship.present()) values.put(Attendees.ATTENDEE_RELATIONSHIP, (newRelationship.get() as DbValue).toValue() as Int)
        if (newStatus.present()) values.put(Attendees.ATTENDEE_STATUS, (newStatus.get() as DbValue).toValue() as Int)
        if (newType.present()) values.put(Attendees.ATTENDEE_TYPE, (newType.get() as DbValue).toValue() as Int)
        // With every Optional empty, values stays empty and the provider is not called at all.
        if (values.size() > 0) {
            client.update(Attendees.CONTENT_URI.forSync(account, id.toString()), values, null, null)
        }
    }

    override fun delete(account: Account, id: Long) {
        // The row Uri selects by the attendee's own local id alone, whatever event it belongs to.
        client.delete(Attendees.CONTENT_URI.forSync(account, id.toString()), null, null)
    }

    /** Reads the current row in PROJECTION's column order. */
    private class RealAndroidAttendee(private val cursor: Cursor) : AndroidAttendee {
        /**
         * Each getter reads the cursor when called, so the value changes as the cursor moves.
         */
        override val id: Long get() = cursor.getLong(0)
        override val email: String? get() = cursor.getString(1)
        override val name: String? get() = cursor.getString(2)
        override val relationship get() = AndroidAttendee.Relationship.from(cursor.getInt(3))
        override val status get() = AndroidAttendee.AttendeeStatus.from(cursor.getInt(4))
        override val type get() = AndroidAttendee.AttendeeType.from(cursor.getInt(5))
    }

    companion object {
        /**
         * Shared by both getAttendees overloads; its order fixes the indices RealAndroidAttendee
         * reads.
         */
        private val PROJECTION = arrayOf(
            Attendees._ID, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_RELATIONSHIP,
            Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_TYPE
        )
    }
}
