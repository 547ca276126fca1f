package com.welmerel.bizcal.watch.model;

import java.util.Calendar;
import java.util.TimeZone;

import com.welmerel.bizcal.util.SharedDateTimeUtil;

/**
 * An item as the watch shows it: the phone's fields plus its days (Julian), its start minute and,
 * for the extra copies of a multi-day event, the begin of the original. A task without a due date
 * has the begin Long.MAX_VALUE.
 */
public class WatchBaseItem {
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
    protected int startDay;
    protected int endDay;
    protected int startMinute;
    protected boolean headerEvent;
    protected boolean multiDayDuplicate;
    protected long multiDayOriginalBegin;
    protected int multiDayOriginalStartDay;
    protected long multiDayOriginalBeginBeforeModification;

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
    public int getStartDay() { return startDay; }
    public int getEndDay() { return endDay; }
    public int getStartMinute() { return startMinute; }
    public boolean isHeaderEvent() { return headerEvent; }
    public boolean isMultiDayDuplicate() { return multiDayDuplicate; }
    public long getMultiDayOriginalBegin() { return multiDayOriginalBegin; }
    public int getMultiDayOriginalStartDay() { return multiDayOriginalStartDay; }
    public long getMultiDayOriginalBeginBeforeModification() { return multiDayOriginalBeginBeforeModification; }

    public void setStartDay(int startDay) { this.startDay = startDay; }
    public void setHeaderEvent(boolean headerEvent) { this.headerEvent = headerEvent; }
    public void setEnd(long end) { this.end = end; }
    public void setRrule(String rrule) { this.rrule = rrule; }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public void setColor(int color) { this.color = color; }
    public void setIsAllDay(boolean allDay) { this.allDay = allDay; }
    public void setMultiDayDuplicate(boolean multiDayDuplicate) { this.multiDayDuplicate = multiDayDuplicate; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }

    /**
     * Sets the begin; for an item that is not a multi-day copy it is also the original begin.
     */
    public void setBegin(long begin) {
        this.begin = begin;
        if (!multiDayDuplicate) multiDayOriginalBegin = begin;
    }

    /**
     * The hash of the item's content; it tells apart items that have no id yet.
     */
    public long getHashCode() {
        return hashCode != 0 ? hashCode : contentHash(title, begin, end, collectionId);
    }

    static long contentHash(String title, long begin, long end, String collectionId) {
        long hash = 17;
        hash = 31 * hash + (title == null ? 0 : title.hashCode());
        hash = 31 * hash + begin;
        hash = 31 * hash + end;
        hash = 31 * hash + (collectionId == null ? 0 : collectionId.hashCode());
        return hash;
    }

    /**
     * Takes the phone's fields and works out the days from them.
     */
    public void fromMinimalBaseItem(MinimalBaseItem item, Calendar calendar) {
        fromData(item.getItemId(), item.getTitle(), item.getLocation(), item.getDescription(),
                item.getBegin(), item.getEnd(), item.getColor(), item.isAllDay(), item.getRrule(),
                item.isSynced(), item.getCollectionId());
        timeZone = item.getTimeZone();
        hashCode = item.getHashCode();
        computeStartAndEndDay(calendar);
    }

    /**
     * Sets all fields of a new or converted item; the days are worked out with a new calendar.
     */
    public void fromData(String id, String title, String location, String description, long begin,
                         long end, int color, boolean allDay, String rrule, boolean synced,
                         String collectionId) {
        this.itemId = id;
        this.title = title;
        this.location = location;
        this.description = description;
        this.begin = begin;
        this.end = end;
        this.color = color;
        this.allDay = allDay;
        this.rrule = rrule;
        this.synced = synced;
        this.collectionId = collectionId;
        multiDayOriginalBegin = begin;
        multiDayOriginalBeginBeforeModification = begin;
        computeStartAndEndDay(Calendar.getInstance());
    }

    /**
     * Works out start and end day (Julian) and the start minute: all-day items in UTC with an
     * exclusive end, timed items in the calendar's zone. An item without a due date gets
     * Integer.MAX_VALUE as its days.
     */
    public void computeStartAndEndDay(Calendar calendar) {
        if (begin == Long.MAX_VALUE) {
            startDay = endDay = multiDayOriginalStartDay = Integer.MAX_VALUE;
            startMinute = 0;
            return;
        }
        TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : calendar.getTimeZone();
        long originalBegin = multiDayDuplicate ? multiDayOriginalBegin : begin;
        long lastMoment = Math.max(originalBegin, end - 1);
        multiDayOriginalStartDay = SharedDateTimeUtil.getJulianDay(originalBegin, zone.getOffset(originalBegin));
        endDay = SharedDateTimeUtil.getJulianDay(lastMoment, zone.getOffset(lastMoment));
        if (!multiDayDuplicate) {
            startDay = multiDayOriginalStartDay;
            Calendar local = Calendar.getInstance(zone);
            local.setTimeInMillis(begin);
            startMinute = allDay ? 0 : local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
        }
    }
}
