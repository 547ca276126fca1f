// Stand-in for androidx.wear.tiles' ResourceBuilders (not served by Maven Central): the ids of the
// images a tile's layouts name (the tile host stand-in draws no images).
package androidx.wear.tiles;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResourceBuilders {
    private ResourceBuilders() {
    }

    public static final class Resources {
        private final Map<String, ImageResource> mImages = new LinkedHashMap<>();

        public Map<String, ImageResource> getIdToImageMapping() { return mImages; }

        public static final class Builder {
            private final Resources mResources = new Resources();
            /**
             * The version is ignored; the library keeps it for getVersion.
             */
            public Builder setVersion(String version) { return this; }
            public Builder addIdToImageMapping(String id, ImageResource image) { mResources.mImages.put(id, image); return this; }
            public Resources build() { return mResources; }
        }
    }

    public static final class ImageResource {
        public static final class Builder {
            /**
             * The resource is dropped, so every ImageResource here is empty, unlike the library.
             */
            public Builder setAndroidResourceByResId(AndroidImageResourceByResId resource) { return this; }
            public ImageResource build() { return new ImageResource(); }
        }
    }

    public static final class AndroidImageResourceByResId {
        public static final class Builder {
            public Builder setResourceId(int id) { return this; }
            public AndroidImageResourceByResId build() { return new AndroidImageResourceByResId(); }
        }
    }
}
