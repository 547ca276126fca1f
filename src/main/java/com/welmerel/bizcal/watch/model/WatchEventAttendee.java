package com.welmerel.bizcal.watch.model;

/**
 * An attendee of an event, with its CalendarContract.Attendees status.
 */
public class WatchEventAttendee {
    protected String name;
    protected int status;

    public String getName() { return name; }
    public int getStatus() { return status; }
}
