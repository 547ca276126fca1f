package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.CalendarColor
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalendarsResponseTest {
    private val adapter = Moshi.Builder().build().adapter(CalendarsResponse::class.java)

    @Test
    fun parsesAGraphCalendarsPageWithTheCommittedAdapters() {
        val page = adapter.fromJson(
            """{"@odata.context":"https://graph.microsoft.com/beta/${'$'}metadata#users('a%40b.c')/calendars",
               "value":[
                {"id":"AAMk1","name":"Calendar","color":"auto","hexColor":"","changeKey":"c1",
                 "isDefaultCalendar":true,"canShare":true,"canViewPrivateItems":true,"canEdit":true,
                 "isShared":false,"isSharedWithMe":false,"isRemovable":false,
                 "allowedOnlineMeetingProviders":["teamsForBusiness"],
                 "owner":{"name":"Ann","address":"a@b.c"}},
                {"id":"AAMk2","name":"Team","color":"lightGreen","hexColor":"#87d28e","changeKey":"c2",
                 "isDefaultCalendar":false,"canShare":false,"canViewPrivateItems":false,"canEdit":false,
                 "isSharedWithMe":true,"owner":null}],
               "@odata.nextLink":"https://graph.microsoft.com/beta/users/a@b.c/calendars?${'$'}skip=2"}"""
        )!!

        assertEquals("GeneratedJsonAdapter(CalendarsResponse).nullSafe()", adapter.toString())
        assertEquals(listOf("Calendar", "Team"), page.value.map { it.name })
        assertEquals("a@b.c", page.value[0].owner!!.address)
        assertEquals(CalendarColor.lightGreen, page.value[1].color)
        assertEquals(true, page.value[1].isSharedWithMe)
        assertNull(page.value[1].owner)
        assertEquals("https://graph.microsoft.com/beta/users/a@b.c/calendars?\$skip=2", page.nextLink)
    }
}
