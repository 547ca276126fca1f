package androidx.wear.tiles;

import androidx.wear.tiles.TimelineBuilders.Timeline;

/**
 * Stand-in for androidx.wear.tiles' TileBuilders (not served by Maven Central).
 */
public final class TileBuilders {
    private TileBuilders() {
    }

    public static final class Tile {
        private String mResourcesVersion = "";
        private Timeline mTimeline;
        private long mFreshnessIntervalMillis;

        public String getResourcesVersion() { return mResourcesVersion; }
        public Timeline getTimeline() { return mTimeline; }
        public long getFreshnessIntervalMillis() { return mFreshnessIntervalMillis; }

        public static final class Builder {
            private final Tile mTile = new Tile();
            public Builder setResourcesVersion(String version) { mTile.mResourcesVersion = version; return this; }
            public Builder setTimeline(Timeline timeline) { mTile.mTimeline = timeline; return this; }
            public Builder setFreshnessIntervalMillis(long millis) { mTile.mFreshnessIntervalMillis = millis; return this; }
            public Tile build() { return mTile; }
        }
    }
}
