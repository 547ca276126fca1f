// Stand-in for androidx.wear.tiles.material's Colors (not served by Maven Central): the default
// tile palette's on-surface colour.
package androidx.wear.tiles.material;

public class Colors {
    public static final Colors DEFAULT = new Colors(0xFFFFFFFF);

    final int mOnSurface;

    Colors(int onSurface) {
        mOnSurface = onSurface;
    }
}
