// Stand-in for androidx.wear.tiles' ActionBuilders (not served by Maven Central): launching an
// activity of the app with string extras.
package androidx.wear.tiles;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActionBuilders {
    private ActionBuilders() {
    }

    public interface Action {
    }

    public interface AndroidExtra {
    }

    public static AndroidStringExtra stringExtra(String value) {
        return new AndroidStringExtra(value);
    }

    public static final class AndroidStringExtra implements AndroidExtra {
        private final String mValue;

        AndroidStringExtra(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public static final class LaunchAction implements Action {
        private AndroidActivity mActivity;

        public AndroidActivity getAndroidActivity() {
            return mActivity;
        }

        public static final class Builder {
            private final LaunchAction mAction = new LaunchAction();
            public Builder setAndroidActivity(AndroidActivity activity) { mAction.mActivity = activity; return this; }
            /**
             * Here and in AndroidActivity.Builder, build() returns the builder's own instance, so
             * setter calls made after it still change the built object; the library's builders
             * make a new object on each build.
             */
            public LaunchAction build() { return mAction; }
        }
    }

    public static final class AndroidActivity {
        private String mPackageName;
        private String mClassName;
        private final Map<String, AndroidExtra> mExtras = new LinkedHashMap<>();

        public String getPackageName() { return mPackageName; }
        public String getClassName() { return mClassName; }
        public Map<String, AndroidExtra> getKeyToExtraMapping() { return mExtras; }

        public static final class Builder {
            private final AndroidActivity mActivity = new AndroidActivity();
            public Builder setPackageName(String name) { mActivity.mPackageName = name; return this; }
            public Builder setClassName(String name) { mActivity.mClassName = name; return this; }
            public Builder addKeyToExtraMapping(String key, AndroidExtra extra) { mActivity.mExtras.put(key, extra); return this; }
            public AndroidActivity build() { return mActivity; }
        }
    }
}
