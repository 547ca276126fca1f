// Stand-in for androidx.wear.tiles' DimensionBuilders (not served by Maven Central): sizes in dp,
// expanding or wrapping. Only the members this app calls.
package androidx.wear.tiles;

public final class DimensionBuilders {
    private DimensionBuilders() {
    }

    public interface ContainerDimension {
    }

    public interface ImageDimension {
    }

    public interface SpacerDimension {
    }

    public static DpProp dp(float value) {
        return new DpProp(value);
    }

    public static ContainerDimension expand() {
        return new Named("expand");
    }

    public static ContainerDimension wrap() {
        return new Named("wrap");
    }

    /** A size in dp. */
    public static final class DpProp implements ContainerDimension, ImageDimension, SpacerDimension {
        private final float mValue;

        DpProp(float value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue + "dp";
        }
    }

    private static final class Named implements ContainerDimension {
        private final String mName;

        Named(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
