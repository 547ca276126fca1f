// Stand-in for androidx.wear.tiles.material's ButtonColors (not served by Maven Central).
package androidx.wear.tiles.material;

import androidx.wear.tiles.ColorBuilders.ColorProp;

public class ButtonColors {
    final ColorProp mBackgroundColor;
    final ColorProp mContentColor;

    public ButtonColors(ColorProp backgroundColor, ColorProp contentColor) {
        mBackgroundColor = backgroundColor;
        mContentColor = contentColor;
    }

    @Override
    public String toString() {
        return mBackgroundColor + "/" + mContentColor;
    }
}
