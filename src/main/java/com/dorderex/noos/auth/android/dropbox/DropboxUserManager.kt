/*
 * Connects Dropbox sign-in to the app's account store through the UserManagerActions entry points.
 * Every entry point that returns a Task runs its work on one shared single-thread executor, so
 * those calls run one after another. Sign-in starts from an intent, built by
 * getOAuth2AuthenticationIntent, that opens the Dropbox SDK's AuthActivity. After it returns, the
 * token is read back from auth and the current account is fetched with a client from
 * dropboxClientFactory. A serialized DropboxAuthState is then stored with accountManager as that
 * account's credentials, and authenticate later reads it back by id through auth.state.
 */
package com.dorderex.noos.auth.android.dropbox

import android.app.Activity
import android.content.Intent

import com.dropbox.core.DbxApiException
import com.dropbox.core.DbxException
import com.dropbox.core.android.AuthActivity
import com.dorderex.noos.auth.AuthenticationException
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
import com.dorderex.noos.auth.android.account.MetadataProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import timber.log.Timber

class DropboxUserManager(
    metadataProvider: MetadataProvider,
    private val accountManager: AndroidAccountManager,
    private val auth: DropboxAuth,
    private val dropboxClientFactory: DropboxClientFactory
) : UserManagerActions {

    /**
     * Read once at construction; clientId is checked by DropboxSDKUtils.checkAppBeforeAuth before
     * any sign-in intent is built.
     */
    private val clientId = metadataProvider.get("noos_dropbox_client_id")
    private val webHost = metadataProvider.get("noos_dropbox_web_host")

    /**
     * One worker thread, so Tasks queued by authenticate, addNewUserResult and authenticateResult
     * run in submission order and never at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Returns AuthenticateSuccess only when the stored state for id has a token that survives a
     * live account lookup. Missing state, a missing token or any thrown exception yields
     * AuthenticateError with a fresh sign-in intent, which is null when the SDK pre-check fails.
     */
    private fun authenticateInternal(activity: Activity, id: String): AuthenticateResult {
        var dropboxUid: String? = null
        var dropboxAccountId: String? = null
        var token: String? = null

        try {
            // A null state leaves both token and dropboxUid null, which falls through to the
            // sign-in intent below.
            auth.state(id)?.let {
                dropboxUid = it.uid
                dropboxAccountId = it.accountId
                token = it.token
                TREE.d { "authenticated: dropboxUid: $dropboxUid" }
                TREE.d { "authenticated: dropboxAccountId: $dropboxAccountId" }
                TREE.d { "authenticated: token present: ${token != null}" }
                if (token != null) {
                    // The result is discarded: the call only proves the token is still accepted,
                    // since a rejected token makes the SDK throw and is caught below.
                    dropboxClientFactory.getClient(token!!).users().getAccount(dropboxAccountId)
                }
            }
        } catch (e: DbxApiException) {
            // The uid read before the failure is passed as desiredUid so sign-in targets the same
            // Dropbox user; it stays null if auth.state itself threw.
            TREE.d(e) { "user recoverable error; removing access" }
            return AuthenticateError(
                getOAuth2AuthenticationIntent(activity, clientId, dropboxUid)
            )
        } catch (e: DbxException) {
            TREE.d(e) { "user recoverable error; removing access" }
            return AuthenticateError(
                getOAuth2AuthenticationIntent(activity, clientId, dropboxUid)
            )
        } catch (e: Exception) {
            TREE.d(e) { "user recoverable error; removing access" }
            return AuthenticateError(
                getOAuth2AuthenticationIntent(activity, clientId, dropboxUid)
            )
        }

        if (token != null) {
            TREE.d { "authenticate: obtained auth token" }
            return AuthenticateSuccess
        } else {
            return AuthenticateError(
                getOAuth2AuthenticationIntent(activity, clientId, dropboxUid)
            )
        }
    }

    /**
     * Builds a sign-in intent with no desired uid, so any Dropbox user may sign in; a null intent
     * means the SDK pre-check failed and becomes AuthenticationException.
     */
    override fun addNewUser(activity: Activity, type: UserType, services: Set<UserService>): Intent {
        return getOAuth2AuthenticationIntent(activity, clientId, desiredUid = null)
            ?: throw AuthenticationException("manifest setup incorrect for dropbox sdk")
    }

    /**
     * Re-authenticates an account that accountManager already holds: the new token replaces the
     * stored one, while the uid is kept from the stored state. Example: stored uid u1 with token
     * t0, then a new token t1 for the same account id, stores uid u1, token t1 and the account's
     * current email.
     */
    internal fun handleAuthenticateResult(): AuthenticateResult {
        val accessToken = auth.authTokenInternal()

        if (accessToken != null) {
            try {
                val account = dropboxClientFactory.getClient(accessToken).users()
                    .currentAccount
                // An account id unknown to accountManager, or one with no stored state in auth,
                // skips the update and ends in AuthenticateError.
                if (accountManager.userAccount(account.accountId) != null) {
                    val state = auth.state(account.accountId)?.run {
                        DropboxAuthState(
                            uid = uid,
                            token = accessToken,
                            accountId = account.accountId,
                            email = account.email
                        )
                    }

                    if (state != null) {
                        // needsTokenRefresh keeps its default false, so the stored JSON holds
                        // token_refresh "0" beside uId, token, accountId and email.
                        val serializedState = state.serialize()
                        accountManager.addAccount(
                            userId = account.accountId,
                            email = account.email,
                            type = UserType.DROPBOX,
                            services = setOf(UserService.DROPBOX_FULL),
                            credentials = serializedState
                        )

                        TREE.d { "addaccount: success: ${account.accountId}" }
                        return AuthenticateSuccess
                    }
                }
            } catch (e: DbxApiException) {
                TREE.d(e) { "addaccount: cancelled" }
            } catch (e: DbxException) {
                TREE.d(e) { "addaccount: cancelled" }
            } catch (e: Exception) {
                TREE.d(e) { "addaccount: cancelled" }
            }
        } else {
            TREE.d { "Error receiving token" }
        }
        // Also reached after any caught exception; the error is built with no arguments.
        return AuthenticateError()
    }

    override fun addNewUserResult(type: UserType, services: Set<UserService>, result: Intent): Task<AddNewUserResult> {
        // The result intent is not read; onAddUserResult takes the token and uid from auth
        // instead.
        return Tasks.call(executor) {
            return@call onAddUserResult()
        }
    }

    override fun authenticate(activity: Activity, id: String, services: Set<UserService>): Task<AuthenticateResult> {
        return Tasks.call(executor) {
            return@call authenticateInternal(activity, id)
        }
    }

    override fun authenticateResult(id: String, services: Set<UserService>, result: Intent): Task<AddNewUserResult> {
        return Tasks.call(executor) {
            // Converts the outcome to AddNewUserResult under the caller's id, passing on the
            // error's intent.
            val addNewUserResult = when (val authenticateResult = handleAuthenticateResult()) {
                is AuthenticateSuccess -> AddNewUserSuccess(id, services)
                is AuthenticateError -> AddNewUserError(id, authenticateResult.intent)
            }
            return@call addNewUserResult
        }
    }

    /**
     * Registers a newly signed-in user, with the uid from auth, the account id and email from the
     * live lookup, and the account id as the user's id. A missing token or any caught exception
     * returns AddNewUserError(null).
     */
    fun onAddUserResult(): AddNewUserResult {
        val accessToken = auth.authTokenInternal()

        if (accessToken != null) {
            try {
                val dropboxUid = auth.authUidInternal()
                val account = dropboxClientFactory.getClient(accessToken).users()
                    .currentAccount
                val serializedState = DropboxAuthState(
                    uid = dropboxUid,
                    token = accessToken,
                    accountId = account.accountId,
                    email = account.email
                )
                    .serialize()
                val services = setOf(UserService.DROPBOX_FULL)
                // Unlike handleAuthenticateResult, this adds the account without first checking
                // whether accountManager already holds it.
                accountManager.addAccount(account.accountId, account.email, UserType.DROPBOX, services, serializedState)
                TREE.d { "addaccount: success: ${account.accountId}" }
                return AddNewUserSuccess(account.accountId, services)
            } catch (e: DbxApiException) {
                TREE.d { "addaccount: cancelled" }
                return AddNewUserError(null)
            } catch (e: DbxException) {
                TREE.d { "addaccount: cancelled" }
                return AddNewUserError(null)
            } catch (e: Exception) {
                TREE.d { "addaccount: cancelled" }
                return AddNewUserError(null)
            }
        } else {
            TREE.d { "Error receiving token" }
            return AddNewUserError(null)
        }
    }

    /**
     * Gets dropbox accounts - except for one associated with activeLoginDropboxUid - which has
     * been authenticated with the Dropbox service, and returns their uids as an array
     *
     * @param activeLoginDropboxUid id of the account that was just logged in/changed
     * @return dropbox uids
     */
    private fun getAuthenticatedDropboxAccountsUids(activeLoginDropboxUid: String?): Array<String> {
        // Example: stored accounts a1 and a2 with stored uids u1 and null give ["u1"] when called
        // with null; called with a1, only a2 remains and the result is empty.
        var accounts = accountManager.getUserAccountsByType(UserType.DROPBOX)
        if (accounts == null) return arrayOf()

        if (activeLoginDropboxUid != null) {
            // Drops any account whose id equals the given value.
            accounts = accounts.filter { it.id != activeLoginDropboxUid }
        }

        // Each remaining account needs stored state in auth, or the non-null assertion throws;
        // accounts with a null uid are left out.
        return accounts
            .mapNotNull { auth.state(it.id)!!.uid }
            .toTypedArray()
    }

    /**
     * Returns null when the SDK pre-check fails; otherwise the intent carries the desired uid and
     * the uids of the other stored Dropbox accounts as already authenticated, with no session id.
     */
    private fun getOAuth2AuthenticationIntent(activity: Activity, clientId: String?, desiredUid: String?): Intent? {
        if (!DropboxSDKUtils.checkAppBeforeAuth(activity, clientId)) {
            return null
        }

        return AuthActivity.makeIntent(
            activity,
            clientId,
            desiredUid,
            getAuthenticatedDropboxAccountsUids(desiredUid),
            null,
            webHost,
            "1"
        )
    }

    /**
     * Dropbox users can only be added through the sign-in flow, so this entry point always throws.
     */
    override fun forceAdd(type: UserType, email: String, services: Set<UserService>): String {
        throw UnsupportedOperationException("can't force add Dropbox users")
    }

    private companion object {
        /**
         * One tag shared by all log calls in this class.
         */
        val TREE = Timber.tagged("noos/auth/user/dropbox")
    }
}
