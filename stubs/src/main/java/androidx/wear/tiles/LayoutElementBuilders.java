// Stand-in for androidx.wear.tiles' LayoutElementBuilders (the tiles library is not served by Maven
// Central): the layout elements a tile is built of, kept as a plain tree that the tile host
// stand-in (standin.wear.TileHostStandIn) reads, prints and taps. Only the members this app calls.
package androidx.wear.tiles;

import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.DimensionBuilders.ContainerDimension;
import androidx.wear.tiles.DimensionBuilders.ImageDimension;
import androidx.wear.tiles.DimensionBuilders.SpacerDimension;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LayoutElementBuilders {
    public static final int HORIZONTAL_ALIGN_CENTER = 2;
    public static final int VERTICAL_ALIGN_TOP = 1;
    public static final int VERTICAL_ALIGN_CENTER = 2;
    public static final int VERTICAL_ALIGN_BOTTOM = 3;

    private LayoutElementBuilders() {
    }

    /** A node of a tile's layout. */
    public interface LayoutElement {
        /** The element's children, empty for a leaf. */
        List<LayoutElement> getContents();

        /** The element's modifiers, or null. */
        Modifiers getModifiers();

        /** The text the element shows, or null. */
        default String getShownText() {
            return null;
        }
    }

    /** Common part of the stand-in's elements: a name, attributes, children and modifiers. */
    public abstract static class Element implements LayoutElement {
        final Map<String, Object> mAttributes = new LinkedHashMap<>();
        final List<LayoutElement> mContents = new ArrayList<>();
        Modifiers mModifiers;

        @Override
        public List<LayoutElement> getContents() {
            return mContents;
        }

        @Override
        public Modifiers getModifiers() {
            return mModifiers;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(mAttributes);
            if (mModifiers != null) text.append(mModifiers);
            if (!mContents.isEmpty()) text.append(mContents);
            return text.toString();
        }
    }

    /** Generic builder of the stand-in's elements. */
    @SuppressWarnings("unchecked")
    abstract static class ElementBuilder<E extends Element, B extends ElementBuilder<E, B>> {
        final E mElement;

        ElementBuilder(E element) {
            mElement = element;
        }

        B set(String key, Object value) {
            mElement.mAttributes.put(key, value);
            return (B) this;
        }

        public B setModifiers(Modifiers modifiers) {
            mElement.mModifiers = modifiers;
            return (B) this;
        }

        /**
         * Every element here takes children, Spacer and Image included, whose library builders
         * have no addContent.
         */
        public B addContent(LayoutElement content) {
            mElement.mContents.add(content);
            return (B) this;
        }

        /**
         * Returns the builder's own element, so later setter calls still change an element already
         * built; the library's builders make a new one on each build.
         */
        public E build() {
            return mElement;
        }
    }

    public static final class Box extends Element {
        public static final class Builder extends ElementBuilder<Box, Builder> {
            public Builder() { super(new Box()); }
            public Builder setWidth(ContainerDimension width) { return set("width", width); }
            public Builder setHeight(ContainerDimension height) { return set("height", height); }
            public Builder setVerticalAlignment(int alignment) { return set("vertical", alignment); }
            public Builder setHorizontalAlignment(int alignment) { return set("horizontal", alignment); }
        }
    }

    public static final class Column extends Element {
        public static final class Builder extends ElementBuilder<Column, Builder> {
            public Builder() { super(new Column()); }
            public Builder setWidth(ContainerDimension width) { return set("width", width); }
            public Builder setHeight(ContainerDimension height) { return set("height", height); }
            public Builder setHorizontalAlignment(int alignment) { return set("horizontal", alignment); }
        }
    }

    public static final class Row extends Element {
        public static final class Builder extends ElementBuilder<Row, Builder> {
            public Builder() { super(new Row()); }
            public Builder setWidth(ContainerDimension width) { return set("width", width); }
            public Builder setHeight(ContainerDimension height) { return set("height", height); }
            public Builder setVerticalAlignment(int alignment) { return set("vertical", alignment); }
        }
    }

    public static final class Spacer extends Element {
        public static final class Builder extends ElementBuilder<Spacer, Builder> {
            public Builder() { super(new Spacer()); }
            public Builder setWidth(SpacerDimension width) { return set("width", width); }
            public Builder setHeight(SpacerDimension height) { return set("height", height); }
        }
    }

    public static final class Image extends Element {
        public static final class Builder extends ElementBuilder<Image, Builder> {
            public Builder() { super(new Image()); }
            public Builder setWidth(ImageDimension width) { return set("width", width); }
            public Builder setHeight(ImageDimension height) { return set("height", height); }
            public Builder setResourceId(String id) { return set("resource", id); }
            /**
             * Keeps only the filter's tint, read at this call, so a tint set on the filter's
             * builder afterwards is not seen; the library stores the whole filter.
             */
            public Builder setColorFilter(ColorFilter filter) { return set("tint", filter.mTint); }
        }
    }

    public static final class ColorFilter {
        ColorProp mTint;

        public static final class Builder {
            private final ColorFilter mFilter = new ColorFilter();
            public Builder setTint(ColorProp tint) { mFilter.mTint = tint; return this; }
            public ColorFilter build() { return mFilter; }
        }
    }

    /** A tile page: its root element. */
    public static final class Layout {
        private final LayoutElement mRoot;

        private Layout(LayoutElement root) {
            if (root == null) throw new NullPointerException("root");
            mRoot = root;
        }

        public static Layout fromLayoutElement(LayoutElement root) {
            return new Layout(root);
        }

        public LayoutElement getRoot() {
            return mRoot;
        }
    }
}
