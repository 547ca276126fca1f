/*
 * Keeps one process-wide map of graph user tokens keyed by user ID, read lazily from settings on
 * first use. loadGraphUserToken hands back an entry younger than 30 minutes at once. Otherwise it
 * creates a GraphUserTokenLoaderAsyncTask with a wrapping listener; on success that listener
 * stores the wrapper, writes the map back to settings and then notifies the caller. Errors go
 * straight to the caller's listener.
 */
package com.welmerel.bizcal.data.sync.noos;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.dorderex.noos.auth.User;

import java.util.HashMap;

public class GraphUserTokenHolder {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile GraphUserTokenHolder mInstance;
    private HashMap mGraphUserTokens;

    private GraphUserTokenHolder() {
    }

    public static GraphUserTokenHolder getInstance() {
        if (mInstance == null) {
            synchronized (GraphUserTokenHolder.class) {
                if (mInstance == null) {
                    mInstance = new GraphUserTokenHolder();
                }
            }
        }

        return mInstance;
    }

    /**
     * Synchronized on the instance; when settings hold no map, an empty one is used so the lookups
     * below never see null.
     */
    synchronized void loadGraphUserToken(final User user, final Context context, final GraphUserTokenLoadedListener listener) {
        long time = System.currentTimeMillis();

        if (mGraphUserTokens == null) {
            mGraphUserTokens = SettingsHelper.GraphApi.getGraphUserTokens(context);

            if (mGraphUserTokens == null) {
                mGraphUserTokens = new HashMap();
            }
        }

        // reuse a cached token for up to 30 minutes
        if (mGraphUserTokens.containsKey(user.getId())) {
            GraphUserTokenWrapper wrapper = (GraphUserTokenWrapper) mGraphUserTokens.get(user.getId());
            // Same 1,800,000 ms window: a wrapper stamped 29 minutes ago is reused, and the
            // listener fires on the calling thread before this method returns.
            if (wrapper != null && time - wrapper.getTimestamp() < 1800000L) {
                listener.onGraphUserTokenLoaded(user, wrapper);
                return;
            }
        }

        new GraphUserTokenLoaderAsyncTask(context, user, new GraphUserTokenLoadedListener() {
            @Override
            public void onGraphUserTokenLoaded(User user, GraphUserTokenWrapper userTokenWrapper) {
                // Stored under the wrapper's user ID and saved to settings before the caller hears
                // of it.
                mGraphUserTokens.put(userTokenWrapper.getUserId(), userTokenWrapper);
                SettingsHelper.GraphApi.setGraphUserTokens(context, mGraphUserTokens);

                listener.onGraphUserTokenLoaded(user, userTokenWrapper);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });
    }
}
