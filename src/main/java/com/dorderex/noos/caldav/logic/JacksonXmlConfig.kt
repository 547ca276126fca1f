package com.dorderex.noos.caldav.logic

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Jackson XML for the CalDAV requests: the mapper that reads the servers' multistatus answers
 * (properties the models don't name are skipped) and the PROPFIND bodies.
 */
object JacksonXmlConfig {

    val xmlMapper: XmlMapper = XmlMapper().apply {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    private val XML = MediaType.get("application/xml; charset=utf-8")

    /** Asks for what the task list download reads of each collection of a calendar home. */
    val listCollectionsRb: RequestBody = RequestBody.create(
        XML,
        """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:" xmlns:cs="http://calendarserver.org/ns/" xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:ic="http://apple.com/ns/ical/" xmlns:nc="http://nextcloud.com/ns">
  <d:prop>
    <d:resourcetype/>
    <d:displayname/>
    <cs:getctag/>
    <d:sync-token/>
    <c:supported-calendar-component-set/>
    <ic:calendar-color/>
    <nc:deleted-at/>
  </d:prop>
</d:propfind>"""
    )
}

/**
 * The id a task list's sync token is kept under in the state db, apart from the calendars' ids
 * (one collection may hold both events and tasks).
 */
fun buildTaskListIdForStateDb(taskListId: String): String = "tasklist_$taskListId"
