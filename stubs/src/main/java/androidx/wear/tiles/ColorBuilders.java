// Stand-in for androidx.wear.tiles' ColorBuilders (not served by Maven Central).
package androidx.wear.tiles;

public final class ColorBuilders {
    private ColorBuilders() {
    }

    /** An ARGB colour. */
    public static final class ColorProp {
        private int mArgb;

        public int getArgb() {
            return mArgb;
        }

        @Override
        public String toString() {
            return String.format("#%08x", mArgb);
        }

        public static final class Builder {
            private final ColorProp mColor = new ColorProp();
            public Builder setArgb(int argb) { mColor.mArgb = argb; return this; }
            /**
             * Returns the builder's own instance, unlike the library, which builds anew.
             */
            public ColorProp build() { return mColor; }
        }
    }
}
