package androidx.wear.tiles;

import androidx.wear.tiles.DeviceParametersBuilders.DeviceParameters;

/**
 * Stand-in for androidx.wear.tiles' RequestBuilders (not served by Maven Central): what the tile
 * host asks for.
 */
public final class RequestBuilders {
    private RequestBuilders() {
    }

    public static final class TileRequest {
        private DeviceParameters mDeviceParameters;

        public DeviceParameters getDeviceParameters() { return mDeviceParameters; }

        public static final class Builder {
            private final TileRequest mRequest = new TileRequest();
            public Builder setDeviceParameters(DeviceParameters parameters) { mRequest.mDeviceParameters = parameters; return this; }
            public TileRequest build() { return mRequest; }
        }
    }

    public static final class ResourcesRequest {
        private String mVersion = "";

        public String getVersion() { return mVersion; }

        public static final class Builder {
            private final ResourcesRequest mRequest = new ResourcesRequest();
            public Builder setVersion(String version) { mRequest.mVersion = version; return this; }
            public ResourcesRequest build() { return mRequest; }
        }
    }
}
