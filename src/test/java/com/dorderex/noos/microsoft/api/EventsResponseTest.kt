package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Event
import com.dorderex.noos.microsoft.model.Sensitivity
import com.dorderex.noos.microsoft.model.UpdateJsonAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EventsResponseTest {
    private val moshi = Moshi.Builder().add(UpdateJsonAdapterFactory).add(KotlinJsonAdapterFactory()).build()

    @Test
    fun aDeltaPageWithAnExceptionAndARemovedEventIsReadReflectively() {
        val page = moshi.adapter(EventsResponse::class.java).fromJson(
            """{"value":[
                {"id":"m1","changeKey":"k1","type":"seriesMaster","subject":"Standup","isAllDay":false,
                 "start":{"dateTime":"2026-01-05T09:00:00.0000000","timeZone":"UTC"},
                 "sensitivity":"private","showAs":"busy","categories":["Blue"],
                 "attendees":[{"type":"required","status":{"response":"accepted","time":"2026-01-01T00:00:00Z"},
                   "emailAddress":{"name":"Bo","address":"b@c.d"}}],
                 "recurrence":{"pattern":{"type":"weekly","interval":1,"month":0,"dayOfMonth":0,
                   "daysOfWeek":["monday"],"firstDayOfWeek":"sunday","index":"first"},
                   "range":{"type":"noEnd","startDate":"2026-01-05","endDate":"0001-01-01","numberOfOccurrences":0}}},
                {"id":"x1","type":"exception","seriesMasterId":"m1","originalStart":"2026-01-12T09:00:00Z"},
                {"id":"gone","@removed":{"reason":"deleted"}}],
               "@odata.deltaLink":"https://graph.microsoft.com/beta/x/calendarView/delta?${'$'}deltatoken=T1"}"""
        )!!

        val (master, exception, removed) = page.value
        assertEquals(Event.Type.seriesMaster, master.type)
        assertEquals(Sensitivity.private_, master.sensitivity)
        assertEquals(Event.ResponseType.accepted, master.attendees.single().status.response)
        assertEquals("m1", exception.seriesMasterId)
        assertEquals("deleted", removed.removed!!.reason)
        assertNull(removed.type)
        assertFalse(removed.hasAttachments)
        assertNull(page.nextLink)
    }
}
