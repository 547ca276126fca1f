/*
 * Keeps one process-wide cache of attachment tokens keyed by user ID, read lazily from settings on
 * first use. loadAttachmentUserToken answers straight from the cache when the entry is younger
 * than 30 minutes. Otherwise it starts an AttachmentUserTokenLoaderAsyncTask; on success that
 * task's callback stores the new wrapper, writes the whole map back to settings and then calls the
 * caller's listener. Error callbacks are forwarded unchanged.
 */
package com.welmerel.bizcal.data.sync.noos;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserService;

import java.util.HashMap;

public class AttachmentUserTokenHolder {
    private static AttachmentUserTokenHolder mInstance;
    private HashMap mAttachmentUserTokens;

    private AttachmentUserTokenHolder() {
    }

    /**
     * Creates the single instance under the class lock, checking again inside the lock so that
     * only one instance is built.
     */
    public static AttachmentUserTokenHolder getInstance() {
        if (mInstance == null) {
            synchronized (AttachmentUserTokenHolder.class) {
                if (mInstance == null) {
                    mInstance = new AttachmentUserTokenHolder();
                }
            }
        }

        return mInstance;
    }

    /**
     * Synchronized, so the lazy map load and the cache check run under the instance lock. The
     * loader's callback comes later and does not take this lock.
     */
    synchronized void loadAttachmentUserToken(final User user, final Context context, final AttachmentUserTokenLoadedListener listener) {
        long time = System.currentTimeMillis();

        if (mAttachmentUserTokens == null) {
            mAttachmentUserTokens = SettingsHelper.Attachments.getAttachmentUserTokens(context);

            if (mAttachmentUserTokens == null) {
                // When settings hold no map, an empty one is used so the lookups below never see
                // null.
                mAttachmentUserTokens = new HashMap();
            }
        }

        // reuse a cached token for up to 30 minutes
        if (mAttachmentUserTokens.containsKey(user.getId())) {
            AttachmentUserTokenWrapper attachmentUserTokenWrapper = (AttachmentUserTokenWrapper) mAttachmentUserTokens.get(user.getId());
            // 1,800,000 ms is 30 minutes, so a token stamped 10 minutes ago is handed back before
            // this method returns, while one stamped 31 minutes ago is loaded again.
            if (attachmentUserTokenWrapper != null && time - attachmentUserTokenWrapper.getTimestamp() < 1800000L) {
                listener.onAttachmentUserTokenLoaded(user, attachmentUserTokenWrapper);
                return;
            }
        }

        new AttachmentUserTokenLoaderAsyncTask(context, user, new AttachmentUserTokenLoadedListener() {
            @Override
            public void onAttachmentUserTokenLoaded(User user, AttachmentUserTokenWrapper userTokenWrapper) {
                // The entry is keyed by the user ID inside the wrapper, and the map is saved
                // before the caller is told.
                mAttachmentUserTokens.put(userTokenWrapper.getUserId(), userTokenWrapper);
                SettingsHelper.Attachments.setAttachmentUserTokens(context, mAttachmentUserTokens);

                listener.onAttachmentUserTokenLoaded(user, userTokenWrapper);
            }

            @Override
            public void onReAuthError(User user, UserService userService) {
                listener.onReAuthError(user, userService);
            }

            @Override
            public void onInternetConnectionError() {
                listener.onInternetConnectionError();
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        });

    }

    /**
     * Returns the live map itself, which is null until the first load.
     */
    HashMap getAttachmentUserTokens() {
        return mAttachmentUserTokens;
    }
}
