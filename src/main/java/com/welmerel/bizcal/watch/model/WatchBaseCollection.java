package com.welmerel.bizcal.watch.model;

/**
 * A calendar or task list of the phone; an access level of 700 or more can be written.
 */
public class WatchBaseCollection {
    protected String id;
    protected String name;
    protected String accountType;
    protected String accountName;
    protected int collectionColor;
    protected int accessLevel;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAccountType() { return accountType; }
    public String getAccountName() { return accountName; }
    public int getCollectionColor() { return collectionColor; }
    public int getAccessLevel() { return accessLevel; }
}
