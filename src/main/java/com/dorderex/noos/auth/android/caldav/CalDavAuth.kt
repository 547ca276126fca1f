package com.dorderex.noos.auth.android.caldav

import com.dorderex.noos.auth.TokenManager
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.android.account.AndroidAccountManager

/**
 * Tokens of CalDAV users: the password stored with the account (its credentials), which the
 * requests send with the user's email as basic credentials.
 */
class CalDavAuth(private val accountManager: AndroidAccountManager) : TokenManager {

    override fun authToken(id: String, vararg services: UserService): String = authToken(id, services.toSet())

    override fun authToken(id: String, services: Set<UserService>): String =
        accountManager.userExtra(id) ?: throw UserNotAuthenticatedException("no credentials stored for user $id")

    /**
     * A rejected password cannot be renewed without the user: the services are flagged for a new
     * sign-in.
     */
    override fun invalidateAuthToken(id: String, token: String) {
        accountManager.userById(id)?.let { accountManager.needsReAuthentication(id, it.services) }
    }
}
