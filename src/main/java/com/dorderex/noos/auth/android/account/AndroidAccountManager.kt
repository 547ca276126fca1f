/*
 * Stores each user as an Android account of the type read from the manifest, with the user's
 * fields kept as the account's user data under the KEY_* names. Every lookup by user id scans all
 * accounts of that type for a matching KEY_ID. addAccount creates the account or updates the
 * stored one and merges service sets. removeAccess and needsReAuthentication edit the same
 * comma-joined sets. observeUsers re-reads the whole list whenever the framework reports an
 * account change.
 */
package com.dorderex.noos.auth.android.account

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.OnAccountsUpdateListener
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import java.util.UUID

/**
 * Keeps each user as an Android account of the noos account type (meta-data noos_account_type),
 * named "email (type)", with id, type, email, services, re-authentication flags and the
 * sign-in state as the account's user data.
 */
class AndroidAccountManager(
    metadataProvider: MetadataProvider,
    private val accountManager: AccountManager
) {

    /**
     * Read once at construction; MetadataProvider throws IllegalStateException if the entry is
     * missing.
     */
    private val accountType = metadataProvider.get("noos_account_type")

    /**
     * The listener is registered only while the LiveData has active observers.
     */
    fun observeUsers(): LiveData<List<User>> = object : LiveData<List<User>>() {
        private val listener = OnAccountsUpdateListener { postValue(users()) }

        override fun onActive() {
            // updateImmediately = true makes the listener run once at registration, so a new
            // observer gets the list without waiting for a change.
            accountManager.addOnAccountsUpdatedListener(listener, null, true)
        }

        override fun onInactive() {
            accountManager.removeOnAccountsUpdatedListener(listener)
        }
    }

    fun userById(id: String): User? = userAccount(id)?.let { toUser(it) }

    fun userByAccount(account: Account): User? =
        if (account.type == accountType) toUser(account) else null

    /**
     * Linear scan of every account of this type; the first with a matching KEY_ID wins, null if
     * none.
     */
    fun userAccount(id: String): Account? =
        accountManager.getAccountsByType(accountType)
            .firstOrNull { accountManager.getUserData(it, KEY_ID) == id }

    fun userEmail(id: String): String? = userById(id)?.email

    fun userExtra(id: String): String? =
        userAccount(id)?.let { accountManager.getUserData(it, KEY_EXTRA) }

    fun saveUserExtra(id: String, extra: String) {
        userAccount(id)?.let { accountManager.setUserData(it, KEY_EXTRA, extra) }
    }

    /** Keeps a CalDAV user's server settings (JSON: calendar_url, provider), read as User.basicAuthExtras. */
    fun saveBasicAuthExtras(id: String, extras: String) {
        userAccount(id)?.let { accountManager.setUserData(it, KEY_BASIC_AUTH_EXTRAS, extras) }
    }

    /**
     * The services are taken away; the account stays.
     */
    fun removeAccess(id: String, services: Set<UserService>) {
        // Does nothing when no account has this id.
        val account = userAccount(id) ?: return
        putServices(account, KEY_SERVICES, readServices(account, KEY_SERVICES) - services)
    }

    fun removeAccount(id: String) {
        userAccount(id)?.let { accountManager.removeAccountExplicitly(it) }
    }

    /**
     * Flags the services as needing a new sign-in; a later addAccount with them clears the flags.
     */
    fun needsReAuthentication(id: String, services: Set<UserService>) {
        val account = userAccount(id) ?: return
        // Set union, so flagging an already flagged service changes nothing.
        putServices(account, KEY_REAUTH, readServices(account, KEY_REAUTH) + services)
    }

    /**
     * Never returns null: no match gives an empty list.
     */
    fun getUserAccountsByType(type: UserType): List<User>? = users().filter { it.type == type }

    /**
     * Adds (or finds) the account for a picked account name without any service yet.
     */
    fun addAccount(accountName: String?, type: UserType): String =
        addAccount(requireNotNull(accountName) { "no account name" }, type, emptySet())

    fun addAccount(email: String, type: UserType, services: Set<UserService>): String {
        // The same type and email reuse the stored id, so signing in again updates that user
        // instead of adding another; otherwise a random UUID is used.
        val id = users().firstOrNull { it.type == type && it.email == email }?.id
            ?: UUID.randomUUID().toString()
        return addAccount(id, email, type, services)
    }

    /**
     * Stores the user, or updates the stored one: services are added to those granted before and
     * lose their re-authentication flag; credentials, when given, replace the sign-in state.
     */
    fun addAccount(
        userId: String,
        email: String,
        type: UserType,
        services: Set<UserService>,
        credentials: String? = null
    ): String {
        // A new account is named "email (displayableName)" and gets id, type and email at
        // creation.
        var account = userAccount(userId)
        if (account == null) {
            account = Account("$email (${type.displayableName})", accountType)
            val data = Bundle()
            data.putString(KEY_ID, userId)
            data.putString(KEY_TYPE, type.name)
            data.putString(KEY_EMAIL, email)
            accountManager.addAccountExplicitly(account, null, data)
        }
        // Written on each call, while the account's name stays as first created.
        accountManager.setUserData(account, KEY_EMAIL, email)
        // E.g. stored services {A} and flags {A, B}, adding {B}: services become {A, B} and flags
        // {A}.
        putServices(account, KEY_SERVICES, readServices(account, KEY_SERVICES) + services)
        putServices(account, KEY_REAUTH, readServices(account, KEY_REAUTH) - services)
        // Null credentials leave the stored KEY_EXTRA as it was.
        if (credentials != null) {
            accountManager.setUserData(account, KEY_EXTRA, credentials)
        }
        return userId
    }

    private fun users(): List<User> =
        accountManager.getAccountsByType(accountType).mapNotNull { toUser(it) }

    private fun toUser(account: Account): User? {
        // Accounts without an id or type are skipped; a type name that is not a UserType makes
        // valueOf throw.
        val id = accountManager.getUserData(account, KEY_ID) ?: return null
        val type = accountManager.getUserData(account, KEY_TYPE) ?: return null
        return User(
            id,
            UserType.valueOf(type),
            accountManager.getUserData(account, KEY_EMAIL) ?: "",
            readServices(account, KEY_SERVICES),
            readServices(account, KEY_REAUTH),
            accountManager.getUserData(account, KEY_BASIC_AUTH_EXTRAS)
        )
    }

    /**
     * Stored as enum names joined by commas; missing or empty data gives an empty set, and an
     * unknown name makes valueOf throw.
     */
    private fun readServices(account: Account, key: String): Set<UserService> =
        accountManager.getUserData(account, key).orEmpty()
            .split(',')
            .filter { it.isNotEmpty() }
            .map { UserService.valueOf(it) }
            .toSet()

    private fun putServices(account: Account, key: String, services: Set<UserService>) {
        // An empty set is stored as an empty string, which readServices reads back as empty.
        accountManager.setUserData(account, key, services.joinToString(",") { it.name })
    }

    private companion object {
        const val KEY_ID = "noos_id"
        const val KEY_TYPE = "noos_type"
        const val KEY_EMAIL = "noos_email"
        const val KEY_SERVICES = "noos_services"
        const val KEY_REAUTH = "noos_needs_reauthentication"
        const val KEY_EXTRA = "noos_extra"
        const val KEY_BASIC_AUTH_EXTRAS = "noos_basic_auth_extras"
    }
}
