package androidx.wear.tiles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for androidx.wear.tiles' TileService (not served by Maven Central). A tile host binds
 * it and gets, in process, a {@link TileProvider} that asks the service for its tile and
 * resources; update requests go to the host's listener (standin.wear.TileHostStandIn).
 */
public abstract class TileService extends Service {

    private static final List<Consumer<Class<? extends TileService>>> sUpdateListeners = new ArrayList<>();

    protected abstract ListenableFuture<TileBuilders.Tile> onTileRequest(RequestBuilders.TileRequest requestParams);

    protected abstract ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(RequestBuilders.ResourcesRequest requestParams);

    /** The requester through which an app asks the host to fetch its tile again. */
    public static TileUpdateRequester getUpdater(Context context) {
        return tileService -> {
            synchronized (sUpdateListeners) {
                for (Consumer<Class<? extends TileService>> listener : sUpdateListeners) listener.accept(tileService);
            }
        };
    }

    /** The host's side: called with each tile service an app asks to update. */
    public static void addUpdateListener(Consumer<Class<? extends TileService>> listener) {
        synchronized (sUpdateListeners) {
            sUpdateListeners.add(listener);
        }
    }

    /** The host's side: stop listening. */
    public static void removeUpdateListener(Consumer<Class<? extends TileService>> listener) {
        synchronized (sUpdateListeners) {
            sUpdateListeners.remove(listener);
        }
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
