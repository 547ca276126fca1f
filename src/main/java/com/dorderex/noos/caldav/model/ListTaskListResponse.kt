package com.dorderex.noos.caldav.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * One collection of a multistatus: its href (the list's id) and its property groups, one per
 * status the server gives (found properties, missing ones).
 */
class ListTaskListResponse(
    @field:JacksonXmlProperty(localName = "href")
    var id: String = "",
    @field:JacksonXmlElementWrapper(useWrapping = false)
    @field:JacksonXmlProperty(localName = "propstat")
    var propStat: List<ListTaskListPropStat>? = null
)

/** A DAV: propstat: the properties ([taskList]) that share one status. */
class ListTaskListPropStat(
    @field:JacksonXmlProperty(localName = "prop")
    var taskList: TaskList = TaskList(),
    var status: String? = null
)
