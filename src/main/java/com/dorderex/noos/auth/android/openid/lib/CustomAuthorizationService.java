/*
 * Sends OAuth token requests as form-encoded POSTs over HttpURLConnection and turns the JSON
 * answer into an AppAuth TokenResponse or AuthorizationException. Both token methods go through
 * execute(), post() and readString(), and differ only in the thread they run on and the client
 * authentication they use. Failures reach the caller through the callback instead of being thrown.
 * After dispose(), every public method throws IllegalStateException.
 */
package com.dorderex.noos.auth.android.openid.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the OpenID authorization and token requests like AppAuth's AuthorizationService, but
 * without validating the ID token (a multi-tenant issuer does not match its configuration), and
 * with a blocking token request for callers that are already off the main thread.
 */
public class CustomAuthorizationService {

    /**
     * Used only to build the authorization intent.
     */
    private final Context mContext;
    /**
     * Set by dispose() and never cleared.
     */
    private boolean mDisposed;

    public CustomAuthorizationService(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Receives the result of a token request: a response, or the exception that ended it.
     */
    public interface TokenResponseCallback {
        /**
         * When called from execute(), exactly one of the two arguments is non-null.
         */
        void onTokenRequestCompleted(@Nullable TokenResponse response,
                                     @Nullable AuthorizationException ex);
    }

    /**
     * An intent to start for a result: it opens the authorization page in the browser and returns
     * the authorization response (or error) once the redirect comes back.
     */
    @NonNull
    public Intent getAuthorizationRequestIntent(@NonNull AuthorizationRequest request) {
        checkNotDisposed();
        // AppAuth's management activity launches this browser intent and delivers the redirect as
        // the activity result.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.toUri());
        return AuthorizationManagementActivity.createStartForResultIntent(
                mContext, request, browserIntent);
    }

    /**
     * Sends the token request on a thread of its own and calls back from that thread.
     */
    public void performTokenRequest(@NonNull final TokenRequest request,
                                    @NonNull final ClientAuthentication clientAuthentication,
                                    @NonNull final TokenResponseCallback callback) {
        checkNotDisposed();
        // The thread is not tracked, so dispose() does not stop a request that is already running.
        // The callback runs on the "noos-token" thread, so UI work must be posted back to the main
        // thread.
        new Thread(() -> execute(request, clientAuthentication, callback), "noos-token").start();
    }

    /**
     * Sends the token request on the caller's thread; the callback is called before returning.
     */
    public void performTokenRequestBlocking(@NonNull TokenRequest request,
                                            @NonNull TokenResponseCallback callback) {
        checkNotDisposed();
        execute(request, NoClientAuthentication.INSTANCE, callback);
    }

    public void dispose() {
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("Service has been disposed and rendered inoperable");
        }
    }

    /**
     * Network and parse failures become an AuthorizationException here instead of being thrown.
     */
    private void execute(TokenRequest request, ClientAuthentication clientAuthentication,
                         TokenResponseCallback callback) {
        TokenResponse response = null;
        AuthorizationException exception = null;
        try {
            JSONObject json = post(request, clientAuthentication);
            // An error field counts as a failure whatever the HTTP status. For example, a 400
            // answer with {"error":"invalid_grant"} becomes a token-request error, not a network
            // error.
            if (json.has(AuthorizationException.PARAM_ERROR)) {
                String error = json.getString(AuthorizationException.PARAM_ERROR);
                // The null fallback keeps an absent URI null rather than an empty string.
                String uri = json.optString(AuthorizationException.PARAM_ERROR_URI, null);
                exception = AuthorizationException.fromOAuthTemplate(
                        AuthorizationException.TokenRequestErrors.byString(error),
                        error,
                        json.optString(AuthorizationException.PARAM_ERROR_DESCRIPTION, null),
                        uri == null ? null : Uri.parse(uri));
            } else {
                // If the builder rejects the JSON, it ends in the deserialization catch below.
                response = new TokenResponse.Builder(request).fromResponseJson(json).build();
            }
        } catch (IOException e) {
            // This also covers the bodiless error response raised in post().
            exception = AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.NETWORK_ERROR, e);
        } catch (JSONException | IllegalArgumentException e) {
            exception = AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR, e);
        }
        callback.onTokenRequestCompleted(response, exception);
    }

    private JSONObject post(TokenRequest request, ClientAuthentication clientAuthentication)
            throws IOException, JSONException {
        // Takes a mutable copy, because the authentication parameters are added to it below.
        Map<String, String> parameters = new HashMap<>(request.getRequestParameters());
        Map<String, String> headers = clientAuthentication.getRequestHeaders(request.clientId);
        Map<String, String> authParameters =
                clientAuthentication.getRequestParameters(request.clientId);
        // putAll comes after the request's own parameters, so an authentication parameter replaces
        // a request parameter of the same name.
        if (authParameters != null) {
            parameters.putAll(authParameters);
        } else {
            parameters.put(TokenRequest.PARAM_CLIENT_ID, request.clientId);
        }

        StringBuilder body = new StringBuilder();
        // Pairs come out in HashMap order. For example, refresh_token="a b" encodes as
        // "refresh_token=a+b", because URLEncoder turns a space into "+".
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        URL url = new URL(request.configuration.tokenEndpoint.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            // These headers are set after the defaults, so they can replace Content-Type or
            // Accept.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Closing the stream finishes the body before getResponseCode() sends the request and
            // reads the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            // For statuses of 400 and above, getInputStream() throws, so the error stream is read
            // instead; that is where OAuth servers put the JSON error.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // getErrorStream() can return null when the server sends no body.
            if (in == null) {
                throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
            }
            // A body that is not JSON throws JSONException, which execute() reports as a
            // deserialization error.
            return new JSONObject(readString(in));
        } finally {
            // The connection is released whether the request succeeds or fails.
            conn.disconnect();
        }
    }

    /**
     * Reads to the end in 4096-byte chunks, closes the stream, and decodes the bytes as UTF-8
     * whatever charset the response declared.
     */
    private static String readString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
