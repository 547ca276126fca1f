/*
 * Supplies Dropbox OAuth2 tokens for a user. The token comes from a DropboxAuthState stored as the
 * user's extra in AndroidAccountManager, or from the Dropbox Android Auth helper when no token is
 * stored. A missing token or a refresh flag marks the user as needing re-authentication and
 * throws. When a state exists and the device is online, the token is checked with getAccount. Off
 * the main thread a rejected token clears the stored token, sets needsTokenRefresh and saves the
 * state before throwing. Invalidation revokes the token and flags the state the same way, so later
 * calls fail until the user signs in again.
 */
package com.dorderex.noos.auth.android.dropbox

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.dropbox.core.InvalidAccessTokenException
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.users.GetAccountErrorException
import com.dorderex.noos.auth.AuthenticationException
import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.account.MetadataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.InetSocketAddress
import java.net.URI
import java.net.Socket

public class DropboxAuth(
  private val context:Context?,
  private val accountManager: AndroidAccountManager,
  private val dropboxClientFactory: DropboxClientFactory
) : TokenManager {

  override fun authToken(id: String, vararg services: UserService): String =
      authToken(id, services.toSet())

  @Suppress("EXPERIMENTAL_API_USAGE")
  override fun authToken(id: String, services: Set<UserService>): String {
    // With no stored extra the state is null, so staleToken is false and only the Auth helper can
    // supply a token.
    val state: DropboxAuthState? = state(id)
    var userToken = state?.token
    val staleToken = state?.needsTokenRefresh ?: false

    // Example: state null and Auth returns "t" gives userToken "t". The check at the state test is
    // skipped, so "t" is returned unverified.
    if (userToken == null) {
      userToken = authTokenInternal()
    }

    // The refresh flag wins even over a present token: a state with token "t" and
    // needsTokenRefresh true throws here.
    if (userToken == null || staleToken) {
      accountManager.needsReAuthentication(id, services)
      TREE.d("no dropbox token available; removing access")
      throw UserNotAuthenticatedException("no dropbox token available; removing access")
    }

      val capturedToken = userToken // previous scope looses smart-cast after the check
      capturedToken.let { token ->
        try {
          if (state != null) {
            // On the main thread the connectivity probe runs on Dispatchers.Default and getAccount
            // runs later on IO (no network on Main). The token is returned before that check
            // finishes, so these catches only cover the synchronous path.
            if (Looper.getMainLooper() == Looper.myLooper()) {
              runAsync(
                  isOnline = {
                    isDeviceOnline(context)
                  },
                  onResult = { isOnline ->
                    if (isOnline) {
                      try {
                        dropboxClientFactory.getClient(token).users().getAccount(state.accountId)
                      } catch (e: Exception) {
                        TREE.d(e, "account check failed")
                      }
                    }
                  }
              )
            } else {
              // Off the main thread this blocks for the probe (up to about 4 s) plus the account
              // call, so a rejection is caught right here.
              if (isDeviceOnline(context)) {
                dropboxClientFactory.getClient(token).users().getAccount(state.accountId)
              }
            }
          }
        } catch (e: GetAccountErrorException) {
          TREE.d(e, "user recoverable error; removing access")
          userToken = null
        } catch (e: InvalidAccessTokenException) {
          TREE.d(e, "user recoverable error; removing access")
          userToken = null
        }catch (e: Exception) {
          TREE.d(e, "account check failed; keeping cached token")
        }
        // Persisting the cleared token and the flag makes the next call fail at the early
        // staleness check without any network round trip.
        if (userToken == null && state != null) {
          state.token = null
          state.needsTokenRefresh = true
          saveState(id, state)
        }
      }

    // A second check is needed because the catches above can null a token that passed the first
    // one.
    if (userToken == null) {
      accountManager.needsReAuthentication(id, services)
      TREE.d("no dropbox token available; removing access")
      throw UserNotAuthenticatedException("no dropbox token available; removing access")
    }

    TREE.d("obtained cached token")
    return userToken
  }

  /**
   * The revoke runs first; if it throws, the stored state is left unchanged and the error surfaces
   * as AuthenticationException.
   */
  override fun invalidateAuthToken(id: String, token: String) {
    try {
      val client = dropboxClientFactory.getClient(token)
      client.auth().tokenRevoke()

      state(id)?.let {
        state-> state.token = null
          state.needsTokenRefresh = true
          saveState(id, state)
      }
      TREE.d("invalidated token, re-authentication is necessary")
    } catch (e: Exception) {
      TREE.d(e, "error invalidating token")
      throw AuthenticationException(e)
    }
  }

  /**
   * Returns true or throws; it never yields false itself, so callers turn connect failures and
   * timeouts into false.
   */
  private fun trySocket(host: String, port: Int, timeOut: Int): Boolean {
    val sockaddr = InetSocketAddress(host, port)
    val sock = Socket()
    sock.connect(sockaddr, timeOut) // This method will block no more than timeoutMs.
    sock.close()
    return true
  }

  /**
   * The two "host:port" entries of the meta-data noos_online_probe_hosts.
   */
  private val probeHosts by lazy {
    // isDeviceOnline reads this only after a network check that returns false for a null context,
    // so the non-null assertion is not reached in that case.
    MetadataProvider(context!!).get("noos_online_probe_hosts").split(',')
        .map { URI("tcp://${it.trim()}") }
  }

  /**
   * Requires an active network, then a connect to either probe host. The second host is tried
   * only if the first fails, so this blocks up to about 4 s.
   */
  private fun isDeviceOnline(context: Context?): Boolean =
      if (isDeviceConnectedToANetwork(context)) {
        // Example: host 1 times out after 2000 ms and host 2 connects, giving true after about 2
        // s. Any exception, including a failure to load probeHosts or a missing second entry,
        // counts as false.
        try {
          trySocket(probeHosts[0].host, probeHosts[0].port, timeOut = 2000)
        } catch (e: Exception) {
          false
        }.takeIf { it } ?: try {
          trySocket(probeHosts[1].host, probeHosts[1].port, timeOut = 2000)
        } catch (e: Exception) {
          false
        }
      } else false

  private fun isDeviceConnectedToANetwork(context: Context?): Boolean {
    if (context != null) {
      // False when the context is null, the connectivity service is unavailable or there is no
      // active network.
      return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
          ?.let {
            return it.activeNetworkInfo?.isConnected
                ?: false
          }
          ?: false
    }
    return false
  }


  @OptIn(kotlinx.coroutines.ObsoleteCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  private fun <R> runAsync(isOnline: () -> R, onResult: (R) -> Unit) {
    // Fire-and-forget: the probe runs on Default, onResult runs on an IO thread, and nothing
    // returns to the caller or is tied to a lifecycle.
    GlobalScope.launch(Dispatchers.IO) {
      val async = async(Dispatchers.Default) { isOnline() }
      onResult(async.await())
    }
  }

  internal fun authTokenInternal(): String? = Auth.getOAuth2Token()

  internal fun authUidInternal(): String? = Auth.getUid()

  /**
   * Null when the user has no extra stored; otherwise the extra is turned back into a state by
   * deserialize.
   */
  internal fun state(id: String): DropboxAuthState? =
      accountManager.userExtra(id)?.let { deserialize(it) }

  /**
   * Overwrites the user's whole extra with the serialized state.
   */
  private fun saveState(id: String, authState: DropboxAuthState) {
    accountManager.saveUserExtra(id, authState.serialize())
  }

  private companion object {
    val TREE = Timber.tagged("noos/auth/token/dropbox")
  }
}
