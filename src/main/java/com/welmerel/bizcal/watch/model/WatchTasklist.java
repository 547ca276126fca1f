package com.welmerel.bizcal.watch.model;

/**
 * A task list of the phone.
 */
public class WatchTasklist extends WatchBaseCollection {
}
