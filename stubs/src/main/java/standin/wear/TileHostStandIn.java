// Stands in for the watch's tile host (the system UI that binds tile services, asks for their
// tiles, renders the valid timeline entry and launches what a tap names). Here it binds the service
// in process (androidx.wear.tiles stand-in's TileService.TileProvider), reads a tile's pages as
// their shown texts and turns a tap on a clickable into the intent the host would start.
package standin.wear;

import android.content.Intent;

import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.DeviceParametersBuilders;
import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.ModifiersBuilders.Clickable;
import androidx.wear.tiles.RequestBuilders;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.TileBuilders;
import androidx.wear.tiles.TileService;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public final class TileHostStandIn {
    private final TileService.TileProvider mProvider;

    private TileHostStandIn(Class<? extends TileService> type) {
        TileService service = Robolectric.buildService(type).create().get();
        mProvider = (TileService.TileProvider) service.onBind(new Intent("androidx.wear.tiles.action.BIND_TILE_PROVIDER"));
    }

    /** Binds the tile service as the host does when the user adds the tile. */
    public static TileHostStandIn bind(Class<? extends TileService> type) {
        return new TileHostStandIn(type);
    }

    /** Asks for the tile for a screen of the size (dp) and density. */
    public TileBuilders.Tile requestTile(int widthDp, int heightDp, float density) throws Exception {
        return mProvider.requestTile(new RequestBuilders.TileRequest.Builder()
                .setDeviceParameters(new DeviceParametersBuilders.DeviceParameters.Builder()
                        .setScreenWidthDp(widthDp).setScreenHeightDp(heightDp).setScreenDensity(density).build())
                .build());
    }

    /** Asks for the tile's resources of the version. */
    public ResourceBuilders.Resources requestResources(String version) throws Exception {
        return mProvider.requestResources(new RequestBuilders.ResourcesRequest.Builder().setVersion(version).build());
    }

    /** The texts a page shows, in layout order (buttons as "[description]"). */
    public static List<String> texts(LayoutElement element) {
        List<String> texts = new ArrayList<>();
        collect(element, texts, null);
        return texts;
    }

    /** The clickables of a page, in layout order. */
    public static List<Clickable> clickables(LayoutElement element) {
        List<Clickable> clickables = new ArrayList<>();
        collect(element, null, clickables);
        return clickables;
    }

    private static void collect(LayoutElement element, List<String> texts, List<Clickable> clickables) {
        if (texts != null && element.getShownText() != null) texts.add(element.getShownText());
        if (clickables != null && element.getModifiers() != null && element.getModifiers().getClickable() != null) {
            clickables.add(element.getModifiers().getClickable());
        }
        for (LayoutElement child : element.getContents()) collect(child, texts, clickables);
    }

    /** The intent the host starts for a tap on the clickable (its id as the clickable-id extra). */
    public static Intent tap(Clickable clickable) {
        ActionBuilders.AndroidActivity activity = ((ActionBuilders.LaunchAction) clickable.getOnClick()).getAndroidActivity();
        Intent intent = new Intent().setClassName(activity.getPackageName(), activity.getClassName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("androidx.wear.tiles.extra.CLICKABLE_ID", clickable.getId());
        activity.getKeyToExtraMapping().forEach((key, extra) ->
                intent.putExtra(key, ((ActionBuilders.AndroidStringExtra) extra).getValue()));
        return intent;
    }
}
