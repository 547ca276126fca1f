package com.welmerel.bizcal.watch.model;

/**
 * A birthday on the watch; it can't be changed from the watch.
 */
public class WatchBirthday extends WatchBaseItem {
}
