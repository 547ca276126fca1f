/*
 * Serialises EventUpdate and CalendarUpdate with a Moshi that asks UpdateJsonAdapterFactory before
 * KotlinJsonAdapterFactory, and compares exact JSON strings, so field order matters.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateJsonAdapterFactoryTest {
    private val moshi = Moshi.Builder().add(UpdateJsonAdapterFactory).add(KotlinJsonAdapterFactory()).build()

    @Test
    fun anEventUpdateWritesOnlyTheFieldsThatWereSetAndItsExplicitNulls() {
        // None of the constructor values (id, localId, type, isCancelled) appear in the expected
        // JSON; only fields set through the setters do.
        val update = EventUpdate(id = "AAMk1", localId = 7, type = Event.Type.exception, isCancelled = false)
        update.subject("Standup")
        update.seriesMasterId(null)
        // A null reminder is written as isReminderOn false and reminderMinutesBeforeStart 0. In
        // contrast, seriesMasterId(null) is written as a JSON null, and the attendee's null status
        // time is left out.
        update.reminderMinutesBeforeStart(null)
        update.attendees(listOf(Event.Attendee(
            EmailAddress("b@c.d", "Bo"), Event.ResponseStatus(Event.ResponseType.none, null), Event.AttendeeType.required
        )))

        assertEquals(
            """{"subject":"Standup","seriesMasterId":null,"isReminderOn":false,"reminderMinutesBeforeStart":0,""" +
                """"attendees":[{"emailAddress":{"address":"b@c.d","name":"Bo"},"status":{"response":"none"},"type":"required"}]}""",
            moshi.adapter(EventUpdate::class.java).toJson(update)
        )
    }

    @Test
    fun aCalendarUpdateSendsOnlyTheLastOfColorAndHexColor() {
        val update = CalendarUpdate("AAMk2")
        update.name("Team")
        update.hexColor("#123456")
        // color set after hexColor replaces it, so hexColor is absent from the JSON.
        update.color(CalendarColor.lightRed)

        assertEquals("""{"name":"Team","color":"lightRed"}""", moshi.adapter(CalendarUpdate::class.java).toJson(update))
    }
}
