// Stand-in for androidx.wear.tiles' RequestBuilders (not served by Maven Central): what the tile
// host asks for.
package androidx.wear.tiles;

import androidx.wear.tiles.DeviceParametersBuilders.DeviceParameters;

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
        public static final class Builder {
            /**
             * The version is dropped and nothing returns it, unlike the library's
             * ResourcesRequest, which has getVersion.
             */
            public Builder setVersion(String version) { return this; }
            public ResourcesRequest build() { return new ResourcesRequest(); }
        }
    }
}
