// Stand-in for androidx.wear.tiles' ModifiersBuilders (not served by Maven Central): padding and
// the clickable of an element.
package androidx.wear.tiles;

import androidx.wear.tiles.ActionBuilders.Action;
import androidx.wear.tiles.DimensionBuilders.DpProp;

public final class ModifiersBuilders {
    private ModifiersBuilders() {
    }

    public static final class Modifiers {
        private Padding mPadding;
        private Clickable mClickable;

        public Clickable getClickable() {
            return mClickable;
        }

        @Override
        public String toString() {
            return mClickable != null ? "(clickable " + mClickable.getId() + ")" : "";
        }

        public static final class Builder {
            private final Modifiers mModifiers = new Modifiers();
            /**
             * The padding is stored, but this stub has no getter for it, unlike the library's
             * Modifiers, which has getPadding.
             */
            public Builder setPadding(Padding padding) { mModifiers.mPadding = padding; return this; }
            public Builder setClickable(Clickable clickable) { mModifiers.mClickable = clickable; return this; }
            /**
             * Returns the builder's own instance; the library builds a new Modifiers each time.
             */
            public Modifiers build() { return mModifiers; }
        }
    }

    public static final class Padding {
        private DpProp mStart, mEnd, mTop, mBottom;

        public static final class Builder {
            private final Padding mPadding = new Padding();
            public Builder setStart(DpProp start) { mPadding.mStart = start; return this; }
            public Builder setEnd(DpProp end) { mPadding.mEnd = end; return this; }
            public Builder setTop(DpProp top) { mPadding.mTop = top; return this; }
            public Builder setBottom(DpProp bottom) { mPadding.mBottom = bottom; return this; }
            public Padding build() { return mPadding; }
        }
    }

    /** What a tap on the element does; the id is handed to the launched activity. */
    public static final class Clickable {
        private String mId = "";
        private Action mOnClick;

        public String getId() {
            return mId;
        }

        public Action getOnClick() {
            return mOnClick;
        }

        public static final class Builder {
            private final Clickable mClickable = new Clickable();
            public Builder setId(String id) { mClickable.mId = id; return this; }
            public Builder setOnClick(Action action) { mClickable.mOnClick = action; return this; }
            public Clickable build() { return mClickable; }
        }
    }
}
