package com.welmerel.bizcal.watch.model;

/**
 * The compact form in which the phone sends an item. A plain MinimalBaseItem is a birthday;
 * events and tasks are MinimalEvent and MinimalTask.
 */
public class MinimalBaseItem {
    protected String itemId;
    protected String title;
    protected String location;
    protected String description;
    protected long begin;
    protected long end;
    protected int color;
    protected boolean allDay;
    protected String rrule;
    protected boolean synced;
    protected String collectionId;
    protected String timeZone;
    protected long hashCode;

    public String getItemId() { return itemId; }
    public String getTitle() { return title; }
    public String getLocation() { return location; }
    public String getDescription() { return description; }
    public long getBegin() { return begin; }
    public long getEnd() { return end; }
    public int getColor() { return color; }
    public boolean isAllDay() { return allDay; }
    public String getRrule() { return rrule; }
    public boolean isSynced() { return synced; }
    public String getCollectionId() { return collectionId; }
    public String getTimeZone() { return timeZone; }

    public void setBegin(long begin) { this.begin = begin; }
    public void setEnd(long end) { this.end = end; }

    /**
     * A hash of the item's content, which tells apart items that have no id yet (new ones).
     */
    public long getHashCode() {
        return hashCode != 0 ? hashCode : WatchBaseItem.contentHash(title, begin, end, collectionId);
    }

    /**
     * Copies the fields of a watch item into this compact form.
     */
    public void fromWatchBaseItem(WatchBaseItem item) {
        itemId = item.getItemId();
        title = item.getTitle();
        location = item.getLocation();
        description = item.getDescription();
        begin = item.getMultiDayOriginalBegin();
        end = item.getEnd();
        color = item.getColor();
        allDay = item.isAllDay();
        rrule = item.getRrule();
        synced = item.isSynced();
        collectionId = item.getCollectionId();
        timeZone = item.getTimeZone();
        hashCode = item.getHashCode();
    }
}
