package com.welmerel.bizcal.util;

/**
 * The store this build is published in. Store 3 links to the separate pro app and store 7 is
 * Huawei's AppGallery; this build is the Google Play one.
 */
public abstract class StoreUtil {

    private static final int STORE_GOOGLE_PLAY = 1;

    /**
     * Returns the store of this build.
     */
    public static int getActiveStore() {
        return STORE_GOOGLE_PLAY;
    }
}
