package com.dorderex.noos.auth.android.openid.lib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

import java.util.Set;

/**
 * The sign-in state of an OpenID user, kept over AppAuth's {@link AuthState}. Unlike AuthState it
 * is refreshed through {@link CustomAuthorizationService}, which does not validate the ID token.
 */
public class CustomAuthState {

    private final AuthState mAuthState;

    public CustomAuthState(@NonNull AuthorizationResponse authResponse,
                           @Nullable TokenResponse tokenResponse,
                           @Nullable AuthorizationException authException) {
        mAuthState = new AuthState(authResponse, tokenResponse, authException);
    }

    private CustomAuthState(@NonNull AuthState authState) {
        mAuthState = authState;
    }

    /**
     * The scopes granted by the last token or authorization response, or null.
     */
    @Nullable
    public Set<String> getScopeSet() {
        return mAuthState.getScopeSet();
    }

    @Nullable
    public String getAccessToken() {
        return mAuthState.getAccessToken();
    }

    /**
     * True when the token was marked stale or expires within a minute.
     */
    public boolean getNeedsTokenRefresh() {
        return mAuthState.getNeedsTokenRefresh();
    }

    public void setNeedsTokenRefresh(boolean needsTokenRefresh) {
        mAuthState.setNeedsTokenRefresh(needsTokenRefresh);
    }

    /**
     * A refresh-token grant for the same client and token endpoint.
     */
    @NonNull
    public TokenRequest createTokenRefreshRequest() {
        return mAuthState.createTokenRefreshRequest();
    }

    public void update(@Nullable TokenResponse tokenResponse,
                       @Nullable AuthorizationException authException) {
        mAuthState.update(tokenResponse, authException);
    }

    @NonNull
    public String jsonSerializeString() {
        return mAuthState.jsonSerializeString();
    }

    /**
     * Reads a state written by {@link #jsonSerializeString()}.
     */
    @NonNull
    public static CustomAuthState jsonDeserialize(@NonNull String json) throws JSONException {
        return new CustomAuthState(AuthState.jsonDeserialize(json));
    }
}
