/*
 * Declares the auth dependency graph. A builder takes a context and a lazily supplied HTTP client,
 * and the built component hands out the token and user managers.
 */
package com.dorderex.noos.auth.android

import android.content.Context

import com.dorderex.noos.auth.TokenManager
import okhttp3.OkHttpClient

public interface AuthComponent {

    public fun tokenManager(): TokenManager

    public fun userManager(): AndroidUserManager

    public interface Builder {

        public fun build(): AuthComponent

        public fun context(context: Context): Builder

        public fun okHttpClient(okHttpClient: Lazy<OkHttpClient>): Builder
    }

    public companion object {

        /**
         * Looks the component up as a named system service of the application context. A null
         * lookup gives null.
         */
        public fun from(context: Context): AuthComponent? =
            context.applicationContext.getSystemService(AuthComponent::class.java.name) as AuthComponent?
    }
}
