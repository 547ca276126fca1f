// Stand-in for androidx.wear.tiles.material's ChipColors (not served by Maven Central).
package androidx.wear.tiles.material;

import androidx.wear.tiles.ColorBuilders.ColorProp;

public class ChipColors {
    private final ColorProp mSecondaryContentColor;

    ChipColors(int secondaryContent) {
        mSecondaryContentColor = new ColorProp.Builder().setArgb(secondaryContent).build();
    }

    /** Colours of a secondary chip: content in the palette's on-surface colour. */
    public static ChipColors secondaryChipColors(Colors colors) {
        return new ChipColors(colors.mOnSurface);
    }

    public ColorProp getSecondaryContentColor() {
        return mSecondaryContentColor;
    }
}
