package com.welmerel.bizcal.watch.model;

/**
 * The contact linked to an item on the phone.
 */
public class WatchLinkedContact {
    protected String name;
    protected String phone;

    public String getName() { return name; }
    public String getPhone() { return phone; }
}
