// Stand-in for androidx.wear.tiles' TileUpdateRequester (not served by Maven Central).
package androidx.wear.tiles;

public interface TileUpdateRequester {
    void requestUpdate(Class<? extends TileService> tileService);
}
