package com.dorderex.noos.caldav.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * The server's answer to a PROPFIND on the calendar home (DAV: multistatus): one response for the
 * home and one for each collection in it.
 */
class ListTaskListMultistatus(
    @field:JacksonXmlElementWrapper(useWrapping = false)
    @field:JacksonXmlProperty(localName = "response")
    var responses: List<ListTaskListResponse> = emptyList()
)
