package com.welmerel.bizcal.watch.model;

/**
 * An event on the watch; also the type of the day headers in the agenda.
 */
public class WatchEvent extends WatchBaseItem {
}
