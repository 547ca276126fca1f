/*
 * Adds and signs in Google accounts. addNewUser returns an account-picker intent, and the picked
 * account is registered and then authenticated. Authentication fetches a token through
 * PlayServicesAuth to prove access, then records the account with its services. Failures come back
 * as error results, which carry Play services' recovery intent when the user can fix the problem.
 * Blocking token requests run as Play services Tasks on one background thread.
 */
package com.dorderex.noos.auth.android.google

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent

import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AddNewUserError
import com.dorderex.noos.auth.android.AddNewUserResult
import com.dorderex.noos.auth.android.AddNewUserSuccess
import com.dorderex.noos.auth.android.AuthenticateError
import com.dorderex.noos.auth.android.AuthenticateResult
import com.dorderex.noos.auth.android.AuthenticateSuccess
import com.dorderex.noos.auth.android.UserManagerActions
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import timber.log.Timber
import timber.log.Tree
import timber.log.debug

class PlayServicesUserManager internal constructor(
  private val accountManager: AndroidAccountManager,
  private val auth: PlayServicesAuth
) : UserManagerActions {

  /**
   * One thread keeps token requests off the caller's thread, since GoogleAuthUtil.getToken blocks,
   * and runs them one at a time in the order they were submitted.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  private fun authenticateInternal(id: String, services: Set<UserService>): AuthenticateResult {
    return try {
      // A null email throws NullPointerException, which is not caught here, so the returned Task
      // fails with it.
      val email = accountManager.userEmail(id)!!

      // The token is only logged and not kept; obtaining it confirms that the account grants the
      // requested scopes.
      val token = auth.authTokenInternal(email, services)
      TREE.debug { "authenticate: obtained auth token: ${token.take(5)}<redacted>" }

      // This line is reached only after a token was obtained, so a failed attempt never records
      // the services here.
      accountManager.addAccount(id, email, UserType.GOOGLE_PLAY_SERVICES, services)
      AuthenticateSuccess
    } catch (e: UserRecoverableAuthException) {
      TREE.debug(e) { "authenticate: user recoverable error" }
      // The intent lets the caller show Play services' consent or sign-in screen.
      val intent = e.intent
      AuthenticateError(intent)
    } catch (e: GoogleAuthException) {
      TREE.debug(e) { "authenticate: fatal error" }
      AuthenticateError()
    } catch (e: IOException) {
      TREE.debug(e) { "authenticate: fatal error" }
      AuthenticateError()
    }
  }

  override fun addNewUser(
    activity: Activity,
    type: UserType,
    services: Set<UserService>
  ): Intent {
    // Offers only accounts of type "com.google". The fourth argument is true, so the picker is
    // shown even when only one account exists.
    return AccountPicker.newChooseAccountIntent(
      null, null, FILTER_GOOGLE, true, null, null, null, null
    )
  }

  override fun addNewUserResult(
    type: UserType,
    services: Set<UserService>,
    result: Intent
  ): Task<AddNewUserResult> {
    val accountName = result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
    // The picked account is registered on the caller's thread before authentication starts. The id
    // therefore exists and is returned in both the success and the error result.
    val id = accountManager.addAccount(accountName, UserType.GOOGLE_PLAY_SERVICES)
    return Tasks.call(executor, Callable {
      when (val authenticateResult = authenticateInternal(id, services)) {
        is AuthenticateSuccess -> AddNewUserSuccess(id, services)
        is AuthenticateError -> AddNewUserError(id, authenticateResult.intent)
      }
    })
  }

  override fun authenticate(
    activity: Activity,
    id: String,
    services: Set<UserService>
  ): Task<AuthenticateResult> {
    return Tasks.call(executor, Callable { authenticateInternal(id, services) })
  }

  override fun authenticateResult(
    id: String,
    services: Set<UserService>,
    result: Intent
  ): Task<AddNewUserResult> {
    // Runs authentication again and maps the outcome exactly as addNewUserResult does.
    return Tasks.call(executor, Callable {
      when (val authenticateResult = authenticateInternal(id, services)) {
        is AuthenticateSuccess -> AddNewUserSuccess(id, services)
        is AuthenticateError -> AddNewUserError(id, authenticateResult.intent)
      }
    })
  }

  override fun forceAdd(type: UserType, email: String, services: Set<UserService>): String {
    // Records the account and its services directly, with no picker and no token request.
    return accountManager.addAccount(email, type, services)
  }

  private companion object {
    private val TREE: Tree = Timber.tagged("noos/auth/token/google-play")

    /**
     * Matches the account type PlayServicesAuth uses when it builds an Account.
     */
    private val FILTER_GOOGLE = arrayOf("com.google")
  }
}
