/*
 * Resolves a stored user id to an email and asks Google Play services for an OAuth2 token scoped
 * to the requested services, and clears tokens on request. Play services errors become the auth
 * module's exceptions, and a recoverable one first marks the user as needing re-authentication.
 * The user manager in this package calls authTokenInternal directly.
 */
package com.dorderex.noos.auth.android.google

import android.accounts.Account
import android.content.Context

import com.dorderex.noos.auth.AuthenticationException
import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException

import timber.log.Timber
import timber.log.Tree
import timber.log.debug

class PlayServicesAuth internal constructor(
  private val context: Context,
  private val accountManager: AndroidAccountManager
) : TokenManager {

  @Suppress("SpreadOperator")
  override fun authToken(id: String, vararg services: UserService): String {
    return authToken(id, services.toSet())
  }

  override fun authToken(id: String, services: Set<UserService>): String {
    return try {
      // A null email throws NullPointerException, which neither catch below handles, so it reaches
      // the caller.
      val email = accountManager.userEmail(id)!!
      val token = authTokenInternal(email, services)
      TREE.debug { "obtained token ${token.take(5)}<redacted>" }
      token
    } catch (exception: UserRecoverableAuthException) {
      TREE.debug(exception) { "user recoverable error; removing access" }
      // The account manager is told before the exception is thrown, so the flag is set even though
      // this call fails.
      accountManager.needsReAuthentication(id, services)
      throw UserNotAuthenticatedException("user not authenticated", exception)
    } catch (exception: GoogleAuthException) {
      TREE.debug(exception) { "auth error" }
      throw AuthenticationException(exception)
    }
  }

  override fun invalidateAuthToken(id: String, token: String) {
    try {
      // This makes the given token become invalid
      GoogleAuthUtil.clearToken(context, token)
      TREE.debug { "invalidated token" }
    } catch (exception: GoogleAuthException) {
      TREE.debug(exception) { "error invalidating token" }
      throw AuthenticationException(exception)
    }
  }

  @Suppress("SpreadOperator")
  @Throws(GoogleAuthException::class)
  internal fun authTokenInternal(email: String, services: Set<UserService>): String {
    // The scope is "oauth2:" followed by the services' scopes, each preceded by a space; for two
    // services A and B it is "oauth2:email A B".
    val scope = buildString {
      append("oauth2:")

      // A set holding only GOOGLE_TASKS omits "email". The set must not be empty, since first()
      // throws NoSuchElementException on an empty set.
      if (services.size > 1 || services.first() != UserService.GOOGLE_TASKS) {
        append("email")
      }

      services.forEach { service ->
        append(" ")
        append(service.scope)
      }
    }

    // Uses the same "com.google" account type that the account picker filters on.
    val account = Account(email, "com.google")
    return GoogleAuthUtil.getToken(context, account, scope)
  }

  private companion object {
    private val TREE: Tree = Timber.tagged("noos/auth/token/google-play")
  }
}
