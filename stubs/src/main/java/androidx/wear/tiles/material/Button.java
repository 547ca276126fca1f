// Stand-in for androidx.wear.tiles.material's Button (not served by Maven Central): a round button
// with an icon from the tile's resources and its clickable.
package androidx.wear.tiles.material;

import android.content.Context;

import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.ModifiersBuilders.Clickable;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;

import java.util.Collections;
import java.util.List;

public class Button implements LayoutElement {
    private final Modifiers mModifiers;
    private String mIconId;
    private float mSize;
    private CharSequence mContentDescription;
    private ButtonColors mColors;

    Button(Clickable clickable) {
        mModifiers = new Modifiers.Builder().setClickable(clickable).build();
    }

    @Override
    public String getShownText() {
        return mContentDescription == null ? null : "[" + mContentDescription + "]";
    }

    @Override
    public List<LayoutElement> getContents() {
        // The icon stays an id with no child elements, unlike the library's Button, which lays its
        // content out inside a Box.
        return Collections.emptyList();
    }

    @Override
    public Modifiers getModifiers() {
        return mModifiers;
    }

    @Override
    public String toString() {
        return "Button{" + mContentDescription + " icon=" + mIconId + " size=" + mSize + " colors=" + mColors + "}";
    }

    public static final class Builder {
        private final Button mButton;

        public Builder(Context context, Clickable clickable) {
            mButton = new Button(clickable);
        }

        public Builder setIconContent(String resourceId) { mButton.mIconId = resourceId; return this; }
        public Builder setSize(float size) { mButton.mSize = size; return this; }
        public Builder setContentDescription(CharSequence description) { mButton.mContentDescription = description; return this; }
        public Builder setButtonColors(ButtonColors colors) { mButton.mColors = colors; return this; }
        public Button build() { return mButton; }
    }
}
