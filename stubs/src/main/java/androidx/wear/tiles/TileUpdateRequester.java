package androidx.wear.tiles;

/**
 * Stand-in for androidx.wear.tiles' TileUpdateRequester (not served by Maven Central).
 */
public interface TileUpdateRequester {
    void requestUpdate(Class<? extends TileService> tileService);
}
