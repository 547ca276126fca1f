// Stand-in for androidx.wear.tiles' DeviceParametersBuilders (not served by Maven Central): the
// watch's screen.
package androidx.wear.tiles;

public final class DeviceParametersBuilders {
    private DeviceParametersBuilders() {
    }

    public static final class DeviceParameters {
        private int mScreenWidthDp;
        private int mScreenHeightDp;
        private float mScreenDensity;

        public int getScreenWidthDp() { return mScreenWidthDp; }
        public int getScreenHeightDp() { return mScreenHeightDp; }
        public float getScreenDensity() { return mScreenDensity; }

        public static final class Builder {
            private final DeviceParameters mParameters = new DeviceParameters();
            public Builder setScreenWidthDp(int width) { mParameters.mScreenWidthDp = width; return this; }
            public Builder setScreenHeightDp(int height) { mParameters.mScreenHeightDp = height; return this; }
            public Builder setScreenDensity(float density) { mParameters.mScreenDensity = density; return this; }
            /**
             * Returns the builder's own instance, so later setter calls change it; the library
             * builds a new object each time.
             */
            public DeviceParameters build() { return mParameters; }
        }
    }
}
