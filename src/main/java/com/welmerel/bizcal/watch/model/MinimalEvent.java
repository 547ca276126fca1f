package com.welmerel.bizcal.watch.model;

/**
 * An event as the phone sends it.
 */
public class MinimalEvent extends MinimalBaseItem {
}
