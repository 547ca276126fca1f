/*
 * Reads and edits of the account store (listing, lookups, removal, disabling services) go straight
 * to AndroidAccountManager. Sign-in flows are forwarded to the UserManagerActions registered for a
 * UserType. Flows that create a user (addNewUser, addNewUserResult, forceAdd) pick the delegate
 * from the type they are given. Flows on an existing user (authenticate, authenticateResult) first
 * resolve the id to a stored User and use its type. The start and result calls of one flow reach
 * the same delegate only while the type passed, or the stored user's type, stays the same between
 * them.
 */
package com.dorderex.noos.auth.android.delegate

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.AndroidUserManager
import com.dorderex.noos.auth.android.UserManagerActions
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.google.android.gms.tasks.Task
import timber.log.Timber

public class DelegatingUserManager(
    private val accountManager: AndroidAccountManager,
    private val userManagers: Map<UserType, UserManagerActions>
) : AndroidUserManager {

    /**
     * The list is observed from the account manager, so additions and removals made through this
     * class show up in it.
     */
    override fun users(): LiveData<List<User>> = accountManager.observeUsers()

    override fun userById(id: String): User? = accountManager.userById(id)

    override fun userByAccount(account: Account): User? = accountManager.userByAccount(account)

    override fun accountForUser(id: String): Account? = accountManager.userAccount(id)

    /**
     * Duplicate services collapse when the vararg array becomes a set, and the set overload then
     * passes it on.
     */
    override fun disableServicesForUser(id: String, vararg services: UserService) =
        disableServicesForUser(id, services.toSet())

    /**
     * This overload is not part of the interface; it hands the set to removeAccess unchanged.
     */
    fun disableServicesForUser(id: String, services: Set<UserService>) =
        accountManager.removeAccess(id, services)

    override fun removeUser(id: String) {
        accountManager.removeAccount(id)
    }

    override fun addBasicAuthUser(logInData: Intent): Intent {
        return Intent()
    }

    override fun addNewUser(activity: Activity, type: UserType, services: Set<UserService>): Intent {
        val manager = userManagerForType(type)
        return manager.addNewUser(activity, type, services)
    }

    override fun addNewUserResult(type: UserType, services: Set<UserService>, result: Intent): Task<*> {
        val manager = userManagerForType(type)
        return manager.addNewUserResult(type, services, result)
    }

    /**
     * The delegate is chosen from the stored user, so authenticating an id that is not in the
     * account store throws before any UI is started.
     */
    override fun authenticate(activity: Activity, id: String, services: Set<UserService>): Task<*> {
        val manager = userManagerById(id)
        return manager.authenticate(activity, id, services)
    }

    override fun authenticateResult(id: String, services: Set<UserService>, result: Intent): Task<*> {
        val manager = userManagerById(id)
        return manager.authenticateResult(id, services, result)
    }

    /**
     * forceAdd returns whatever string the chosen delegate produces; no account-store check
     * happens here.
     */
    override fun forceAdd(type: UserType, email: String, services: Set<UserService>): String {
        val manager = userManagerForType(type)
        return manager.forceAdd(type, email, services)
    }

    /**
     * An unknown id gives IllegalArgumentException, which is kept apart from the
     * IllegalStateException thrown for a type with no delegate.
     */
    private fun userManagerById(id: String): UserManagerActions {
        TREE.d("DelegatingUserManager.getUserManagerById(), id: $id")
        val user = accountManager.userById(id)
            ?: throw IllegalArgumentException("$id not found")

        return userManagerForType(user.type)
    }

    /**
     * Both dispatch paths end here, so every delegated call logs which implementation handled it.
     */
    private fun userManagerForType(type: UserType): UserManagerActions {
        val manager = userManagers[type]
            ?: throw IllegalStateException("no TokenManager for $type available")
        TREE.d("choosing ${manager.javaClass.simpleName} based on type")
        return manager
    }

    private companion object {
        val TREE = Timber.tagged("noos/auth/user/delegate")
    }
}
