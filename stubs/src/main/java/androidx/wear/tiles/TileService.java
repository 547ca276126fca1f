// Stand-in for androidx.wear.tiles' TileService (not served by Maven Central). A tile host binds
// it and gets, in process, a TileProvider that asks the service for its tile and
// resources (standin.wear.TileHostStandIn).
package androidx.wear.tiles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.common.util.concurrent.ListenableFuture;

public abstract class TileService extends Service {

    protected abstract ListenableFuture<TileBuilders.Tile> onTileRequest(RequestBuilders.TileRequest requestParams);

    protected abstract ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(RequestBuilders.ResourcesRequest requestParams);

    /** The requester through which an app asks the host to fetch its tile again; the host here asks afresh each time. */
    public static TileUpdateRequester getUpdater(Context context) {
        return tileService -> { };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TileProvider();
    }

    /** What the host calls on the bound service. */
    public class TileProvider extends Binder {
        public TileBuilders.Tile requestTile(RequestBuilders.TileRequest request) throws Exception {
            return onTileRequest(request).get();
        }

        public ResourceBuilders.Resources requestResources(RequestBuilders.ResourcesRequest request) throws Exception {
            return onResourcesRequest(request).get();
        }
    }
}
