package androidx.wear.tiles.material;

/**
 * Stand-in for androidx.wear.tiles.material's Colors (not served by Maven Central): the default
 * tile palette.
 */
public class Colors {
    public static final Colors DEFAULT = new Colors(0xFFAECBFA, 0xFF303133, 0xFF202124, 0xFFFFFFFF);

    final int mPrimary;
    final int mOnPrimary;
    final int mSurface;
    final int mOnSurface;

    public Colors(int primary, int onPrimary, int surface, int onSurface) {
        mPrimary = primary;
        mOnPrimary = onPrimary;
        mSurface = surface;
        mOnSurface = onSurface;
    }
}
