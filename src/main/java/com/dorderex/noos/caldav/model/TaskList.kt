package com.dorderex.noos.caldav.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * The properties of a calendar collection that the list download asks for: its name, collection
 * tag (cTag) and sync token, the component types it holds (VTODO for task lists), its colour
 * ("#RRGGBB" or "#RRGGBBAA") and, for a collection in the server's trash bin, when it was deleted.
 */
class TaskList(
    @field:JacksonXmlProperty(localName = "displayname")
    var name: String? = null,
    @field:JacksonXmlProperty(localName = "getctag")
    var cTag: String? = null,
    @field:JacksonXmlProperty(localName = "sync-token")
    var syncToken: String? = null,
    @field:JacksonXmlProperty(localName = "deleted-at")
    var deleted: String? = null,
    @field:JacksonXmlProperty(localName = "supported-calendar-component-set")
    var supportedComponents: SupportedComponents? = null,
    @field:JacksonXmlProperty(localName = "calendar-color")
    var color: String? = null
) {
    override fun toString() = "TaskList(name=$name, cTag=$cTag, syncToken=$syncToken)"
}

/** The CalDAV supported-calendar-component-set: one comp element per component type. */
class SupportedComponents(
    @field:JacksonXmlElementWrapper(useWrapping = false)
    @field:JacksonXmlProperty(localName = "comp")
    var components: List<Component>? = null
)

/** A comp element; [name] is its name attribute (VEVENT, VTODO, ...). */
class Component(
    @field:JacksonXmlProperty(isAttribute = true)
    var name: String? = null
)
