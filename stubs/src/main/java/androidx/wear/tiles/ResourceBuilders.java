package androidx.wear.tiles;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for androidx.wear.tiles' ResourceBuilders (not served by Maven Central): the images a
 * tile's layouts name, as Android drawables.
 */
public final class ResourceBuilders {
    private ResourceBuilders() {
    }

    public static final class Resources {
        private String mVersion = "";
        private final Map<String, ImageResource> mImages = new LinkedHashMap<>();

        public String getVersion() { return mVersion; }
        public Map<String, ImageResource> getIdToImageMapping() { return mImages; }

        public static final class Builder {
            private final Resources mResources = new Resources();
            public Builder setVersion(String version) { mResources.mVersion = version; return this; }
            public Builder addIdToImageMapping(String id, ImageResource image) { mResources.mImages.put(id, image); return this; }
            public Resources build() { return mResources; }
        }
    }

    public static final class ImageResource {
        private AndroidImageResourceByResId mAndroidResource;

        public AndroidImageResourceByResId getAndroidResourceByResId() { return mAndroidResource; }

        public static final class Builder {
            private final ImageResource mImage = new ImageResource();
            public Builder setAndroidResourceByResId(AndroidImageResourceByResId resource) { mImage.mAndroidResource = resource; return this; }
            public ImageResource build() { return mImage; }
        }
    }

    public static final class AndroidImageResourceByResId {
        private int mResourceId;

        public int getResourceId() { return mResourceId; }

        public static final class Builder {
            private final AndroidImageResourceByResId mResource = new AndroidImageResourceByResId();
            public Builder setResourceId(int id) { mResource.mResourceId = id; return this; }
            public AndroidImageResourceByResId build() { return mResource; }
        }
    }
}
