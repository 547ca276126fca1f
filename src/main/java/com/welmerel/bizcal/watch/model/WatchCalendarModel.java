package com.welmerel.bizcal.watch.model;

/**
 * A calendar of the phone.
 */
public class WatchCalendarModel extends WatchBaseCollection {
}
