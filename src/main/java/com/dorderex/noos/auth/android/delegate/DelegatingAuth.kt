/*
 * Routes token requests to the TokenManager registered for the user's UserType, after checking the
 * user against AndroidAccountManager. Both operations first look the id up and throw
 * UserNotAuthenticatedException when no user is stored. authToken also rejects users whose
 * services fail hasAccessTo for the requested set. Only then does the delegate keyed by user.type
 * receive the unchanged id and arguments.
 */
package com.dorderex.noos.auth.android.delegate

import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import timber.log.Timber

public class DelegatingAuth(
    private val accountManager: AndroidAccountManager,
    private val tokenManagers: Map<UserType, TokenManager>
) : TokenManager {

    /**
     * The vararg form turns its arguments into a set, so a service listed twice is checked and
     * forwarded once.
     */
    override fun authToken(id: String, vararg services: UserService): String =
        authToken(id, services.toSet())

    override fun authToken(id: String, services: Set<UserService>): String {
        val user = accountManager.userById(id)
        if (user == null) {
            TREE.d("user $id not signed in")
            throw UserNotAuthenticatedException("user $id not signed in")
        }
        // The whole requested set goes to hasAccessTo before any delegate is consulted, so a
        // refused request never reaches a concrete TokenManager.
        if (!user.hasAccessTo(services)) {
            TREE.d("not all services for user $id not enabled")
            TREE.d("requested: $services; has: ${user.services}")
            throw UserNotAuthenticatedException("not all services for user $id not enabled")
        }
        return tokenManager(user).authToken(id, services)
    }

    override fun invalidateAuthToken(id: String, token: String) {
        val user = accountManager.userById(id)
        if (user == null) {
            TREE.d("user $id not signed in")
            throw UserNotAuthenticatedException("user $id not signed in")
        }
        // Invalidation needs only a stored user; it skips the service check that authToken
        // applies.
        tokenManager(user).invalidateAuthToken(id, token)
    }

    /**
     * A type with no entry in the map is treated as a configuration error (IllegalStateException),
     * not as a sign-in problem.
     */
    private fun tokenManager(user: User): TokenManager {
        val manager = tokenManagers[user.type]
            ?: throw IllegalStateException("no TokenManager for ${user.type} available")
        TREE.d("choosing ${manager.javaClass.simpleName} based on user")
        return manager
    }

    private companion object {
        val TREE = Timber.tagged("noos/auth/token/delegate")
    }
}
