// Stand-in for androidx.wear.tiles.material's Text (not served by Maven Central): a text with a
// typography code, a line limit and a colour.
package androidx.wear.tiles.material;

import android.content.Context;

import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;

import java.util.Collections;
import java.util.List;

public class Text implements LayoutElement {
    private final String mText;
    private int mTypography;
    private int mMaxLines = 1;
    private ColorProp mColor;
    private Modifiers mModifiers;

    Text(String text) {
        mText = text;
    }

    @Override
    public String getShownText() {
        return mText;
    }

    @Override
    public List<LayoutElement> getContents() {
        return Collections.emptyList();
    }

    @Override
    public Modifiers getModifiers() {
        return mModifiers;
    }

    @Override
    public String toString() {
        return "Text{\"" + mText + "\" typography=" + mTypography + " maxLines=" + mMaxLines + " color=" + mColor + "}";
    }

    public static final class Builder {
        private final Text mText;

        public Builder(Context context, String text) {
            mText = new Text(text);
        }

        public Builder setTypography(int typography) { mText.mTypography = typography; return this; }
        public Builder setMaxLines(int maxLines) { mText.mMaxLines = maxLines; return this; }
        public Builder setColor(ColorProp color) { mText.mColor = color; return this; }
        public Builder setModifiers(Modifiers modifiers) { mText.mModifiers = modifiers; return this; }
        /**
         * Returns the same Text the builder keeps changing, so setter calls after build still
         * alter it in this stub; the library's build gives a new element.
         */
        public Text build() { return mText; }
    }
}
