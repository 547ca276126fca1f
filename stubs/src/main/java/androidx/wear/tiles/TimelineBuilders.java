// Stand-in for androidx.wear.tiles' TimelineBuilders (not served by Maven Central): a tile's pages
// with the time each is valid.
package androidx.wear.tiles;

import androidx.wear.tiles.LayoutElementBuilders.Layout;

import java.util.ArrayList;
import java.util.List;

public final class TimelineBuilders {
    private TimelineBuilders() {
    }

    public static final class Timeline {
        private final List<TimelineEntry> mEntries = new ArrayList<>();

        public List<TimelineEntry> getTimelineEntries() {
            return mEntries;
        }

        public static final class Builder {
            private final Timeline mTimeline = new Timeline();
            public Builder addTimelineEntry(TimelineEntry entry) { mTimeline.mEntries.add(entry); return this; }
            /**
             * Returns the builder's own timeline, so entries added later still join it; the
             * library builds a new one each time.
             */
            public Timeline build() { return mTimeline; }
        }
    }

    public static final class TimelineEntry {
        private Layout mLayout;
        private TimeInterval mValidity;

        public Layout getLayout() { return mLayout; }
        public TimeInterval getValidity() { return mValidity; }

        public static final class Builder {
            private final TimelineEntry mEntry = new TimelineEntry();
            public Builder setLayout(Layout layout) { mEntry.mLayout = layout; return this; }
            public Builder setValidity(TimeInterval validity) { mEntry.mValidity = validity; return this; }
            public TimelineEntry build() { return mEntry; }
        }
    }

    /** Until the end (ms); an unset end is open. */
    public static final class TimeInterval {
        private long mEndMillis = Long.MAX_VALUE;

        public long getEndMillis() { return mEndMillis; }

        public static final class Builder {
            private final TimeInterval mInterval = new TimeInterval();
            public Builder setEndMillis(long end) { mInterval.mEndMillis = end; return this; }
            public TimeInterval build() { return mInterval; }
        }
    }
}
