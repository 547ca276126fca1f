// Stand-in for androidx.wear.tiles' TileBuilders (not served by Maven Central).
package androidx.wear.tiles;

import androidx.wear.tiles.TimelineBuilders.Timeline;

public final class TileBuilders {
    private TileBuilders() {
    }

    public static final class Tile {
        private String mResourcesVersion = "";
        private Timeline mTimeline;

        public String getResourcesVersion() { return mResourcesVersion; }
        public Timeline getTimeline() { return mTimeline; }

        public static final class Builder {
            private final Tile mTile = new Tile();
            public Builder setResourcesVersion(String version) { mTile.mResourcesVersion = version; return this; }
            public Builder setTimeline(Timeline timeline) { mTile.mTimeline = timeline; return this; }
            /**
             * The interval is ignored and cannot be read back, unlike the library's
             * getFreshnessIntervalMillis.
             */
            public Builder setFreshnessIntervalMillis(long millis) { return this; }
            public Tile build() { return mTile; }
        }
    }
}
