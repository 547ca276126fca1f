/*
 * Fetches and checks an access token for a user's attachment storage service on a background
 * thread, then reports to a listener on the main thread. doInBackground picks the first linked
 * service in a fixed order and asks the token manager for a token. For Google Drive and OneDrive
 * it tests the token by listing the root folder; on failure it may invalidate or clear the token
 * and request a new one. mConnected, mException and mUserService carry the outcome to
 * onPostExecute, which calls at most one listener method. The task starts itself in its
 * constructor.
 */
package com.welmerel.bizcal.data.sync.noos;

import android.content.Context;
import android.os.AsyncTask;

import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NetworkUtil;
import com.welmerel.bizcal.util.firebase.FirebaseUtil;
import com.welmerel.bizcal.util.firebase.crashlytics.CrashlyticsErrorID;
import com.welmerel.cloudstorage.CloudStorage;
import com.dropbox.core.DbxException;
import com.dorderex.noos.auth.AuthenticationException;
import com.dorderex.noos.auth.TokenManager;
import com.dorderex.noos.auth.User;
import com.dorderex.noos.auth.UserNotAuthenticatedException;
import com.dorderex.noos.auth.UserService;
import com.dorderex.noos.auth.UserType;
import com.dorderex.noos.auth.android.AuthComponent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class AttachmentUserTokenLoaderAsyncTask extends AsyncTask<Void, Void, AttachmentUserTokenWrapper> {

    /**
     * False when there is no network or a token request threw an IOException; onPostExecute then
     * reports a connection error whatever else happened.
     */
    private boolean mConnected = false;
    /**
     * A weak reference lets the context be collected while the task runs, so get() may return
     * null.
     */
    private final WeakReference mContext;
    /**
     * Last error stored; decides between the re-auth callback and the generic error callback.
     */
    private Exception mException;
    private final User mUser;
    private final AttachmentUserTokenLoadedListener mListener;
    /**
     * Stays null when the user has none of the four supported services.
     */
    private UserService mUserService;

    AttachmentUserTokenLoaderAsyncTask(Context context, User user, AttachmentUserTokenLoadedListener listener) {
        mContext = new WeakReference(context);
        mUser = user;
        mListener = listener;
        // Execution begins here on the shared thread pool, so constructing the object is enough,
        // and calling execute again would fail because an AsyncTask runs only once.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected AttachmentUserTokenWrapper doInBackground(Void... voids) {
        mConnected = NetworkUtil.checkNetworkConnection((Context) mContext.get());
        if (mConnected) {
            // Priority is Google Drive, then Dropbox, then OneDrive, then CalDAV; for example, a
            // user with both Dropbox and OneDrive gets Dropbox.
            if (mUser.getServices().contains(UserService.GOOGLE_DRIVE)) {
                mUserService = UserService.GOOGLE_DRIVE;
            } else if (mUser.getServices().contains(UserService.DROPBOX_FULL)) {
                mUserService = UserService.DROPBOX_FULL;
            } else if (mUser.getServices().contains(UserService.MICROSOFT_ONE_DRIVE)) {
                mUserService = UserService.MICROSOFT_ONE_DRIVE;
            } else if (mUser.getServices().contains(UserService.CALDAV_CALENDAR)) {
                mUserService = UserService.CALDAV_CALENDAR;
            }
        } else {
            return null;
        }

        // With no supported service, mConnected is true and no exception is set, so onPostExecute
        // calls no listener method.
        if (mUserService == null) {
            return null;
        }

        String token = null;
        // Captured before the token request; the holder measures its 30-minute reuse window from
        // this time.
        long time = System.currentTimeMillis();
        AuthComponent authComponent = AuthComponent.Companion.from((Context) mContext.get());
        TokenManager tokenManager = authComponent != null ? authComponent.tokenManager() : null;

        // An IOException marks the run as offline, and authentication failures are kept for the
        // re-auth or error callback. Without a token manager, token stays null.
        if (tokenManager != null) {
            try {
                token = tokenManager.authToken(mUser.getId(), mUserService);
            } catch (IOException e) {
                LogUtil.logException(e);
                mConnected = false;
            } catch (UserNotAuthenticatedException e) {
                mException = e;
                LogUtil.logException(e);
            } catch (AuthenticationException e) {
                mException = e;
                LogUtil.logException(e);
            }
        }

        if (token == null) {
            return null;
        }

        boolean tokenValid = true;
        // Dropbox and CalDAV tokens are accepted without a check; Drive and OneDrive tokens must
        // successfully list the root folder.
        switch (mUserService) {
            case DROPBOX_FULL:
            case CALDAV_CALENDAR:
                break;
            case GOOGLE_DRIVE:
                try {
                    CloudStorage cloudStorage = CloudStorage.Companion.service(mUser.getType(), token);
                    List files = null;
                    if (cloudStorage != null) {
                        try {
                            files = cloudStorage.listFilesInFolder(CloudStorage.Companion.getRootFolder(mUser.getType()));
                        } catch (IOException | DbxException e1) {
                            LogUtil.logException(e1);
                        }
                    }

                    // A null listing comes from a null storage service or a caught list error and
                    // marks the token invalid. Those list errors are only logged, not stored in
                    // mException.
                    if (files == null) {
                        tokenValid = false;
                    }
                } catch (RuntimeException e) {
                    mException = e;
                    LogUtil.logException(e);
                    if (mUser.getType() == UserType.MICROSOFT_OPEN_ID) {
                        FirebaseUtil.Companion.getInstance((Context) mContext.get()).logNonFatalException(e, CrashlyticsErrorID.ERROR_ID_ATTACHMENTS, e.getMessage());
                    }
                    return null;
                }
                break;
            case MICROSOFT_ONE_DRIVE:
                try {
                    //see if token is valid
                    List files;
                    try {
                        files = CloudStorage.Companion.service(mUser.getType(), token)
                                .listFilesInFolder(CloudStorage.Companion.getRootFolder(mUser.getType()));
                    } catch (Exception e) {
                        LogUtil.logException(e);
                        FirebaseUtil.Companion.getInstance((Context) mContext.get()).logNonFatalException(e, CrashlyticsErrorID.ERROR_ID_ATTACHMENTS, e.getMessage());
                        mException = e;
                        files = null;
                    }

                    if (files == null) {
                        tokenValid = false;
                    }
                } catch (RuntimeException e) {
                    mException = e;
                    LogUtil.logException(e);
                    if (mUser.getType() == UserType.MICROSOFT_OPEN_ID) {
                        FirebaseUtil.Companion.getInstance((Context) mContext.get()).logNonFatalException(e, CrashlyticsErrorID.ERROR_ID_ATTACHMENTS, e.getMessage());
                    }
                    return null;
                }
                break;
            default:
                tokenValid = false;
                break;
        }

        if (!tokenValid) {
            // GoogleJsonResponseException is itself an IOException, so the 401 test must come
            // first. A 401 invalidates the token and fetches a new one, any other IOException
            // clears the token with GoogleAuthUtil and fetches again, and any other case falls
            // through to return null.
            if (mException instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) mException).getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                // token invalid retry
                try {
                    // tokenManager is non-null here, because token could only have been set
                    // through it.
                    tokenManager.invalidateAuthToken(mUser.getId(), token);
                    String retryToken = tokenManager.authToken(mUser.getId(), mUserService);
                    // The new token is returned without another check, stamped with the time taken
                    // before the first request.
                    return new AttachmentUserTokenWrapper(retryToken, mUser.getId(), mUserService, time);
                } catch (IOException e) {
                    LogUtil.logException(e);
                    mConnected = false;
                    return null;
                } catch (UserNotAuthenticatedException e) {
                    mException = e;
                    LogUtil.logException(e);
                    return null;
                } catch (AuthenticationException e) {
                    mException = e;
                    LogUtil.logException(e);
                    return null;
                }
            } else if (mException instanceof IOException) {
                // clear the token and retry
                try {
                    GoogleAuthUtil.clearToken((Context) mContext.get(), token);
                    String retryToken = tokenManager.authToken(mUser.getId(), mUserService);
                    return new AttachmentUserTokenWrapper(retryToken, mUser.getId(), mUserService, time);
                } catch (GoogleAuthException e) {
                    LogUtil.logException(e);
                    return null;
                } catch (IOException e) {
                    LogUtil.logException(e);
                    mConnected = false;
                    return null;
                } catch (UserNotAuthenticatedException e) {
                    mException = e;
                    LogUtil.logException(e);
                    return null;
                } catch (AuthenticationException e) {
                    mException = e;
                    LogUtil.logException(e);
                    return null;
                }
            }
        } else {
            return new AttachmentUserTokenWrapper(token, mUser.getId(), mUserService, time);
        }

        return null;
    }

    /**
     * Offline leads to a connection error; a wrapper leads to loaded. With no wrapper, an
     * unauthenticated or user-recoverable exception asks for re-auth and any other exception goes
     * to onError. No wrapper and no exception calls nothing.
     */
    @Override
    protected void onPostExecute(AttachmentUserTokenWrapper userTokenWrapper) {
        super.onPostExecute(userTokenWrapper);

        if (mListener != null) {
            if (mConnected) {
                if (userTokenWrapper != null) {
                    mListener.onAttachmentUserTokenLoaded(mUser, userTokenWrapper);
                } else if (mException != null) {
                    if (mException instanceof UserNotAuthenticatedException || mException instanceof UserRecoverableAuthException) {
                        mListener.onReAuthError(mUser, mUserService);
                    } else {
                        LogUtil.logException(mException);
                        mListener.onError(mException);
                    }
                }
            } else {
                mListener.onInternetConnectionError();
            }
        }

    }

}
