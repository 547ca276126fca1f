// Stand-in for the Flurry Analytics SDK's performance-metric flags (com.flurry.android.FlurryPerformance).
package com.flurry.android;

public final class FlurryPerformance {
    public static final int NONE = 0;
    public static final int ALL = 3;

    private FlurryPerformance() {}
}
