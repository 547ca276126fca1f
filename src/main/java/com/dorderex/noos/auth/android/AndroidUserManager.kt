/*
 * Declares the user operations the app calls: observing and looking up stored users, mapping users
 * to Android accounts, dropping services or whole users, and the sign-in flows. Those flows come
 * in pairs: addNewUser and authenticate start a flow, and addNewUserResult and authenticateResult
 * take the Intent it returned. forceAdd stores a user without any flow and returns an id String.
 */
package com.dorderex.noos.auth.android

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import com.dorderex.noos.auth.User
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.google.android.gms.tasks.Task

/**
 * The stored users and the flows that add or authenticate them.
 */
public interface AndroidUserManager {

    /**
     * LiveData, so observers get the list again when it changes.
     */
    public fun users(): LiveData<List<User>>

    public fun userById(id: String): User?

    public fun userByAccount(account: Account): User?

    public fun accountForUser(id: String): Account?

    public fun disableServicesForUser(id: String, vararg services: UserService)

    public fun removeUser(id: String)

    public fun addBasicAuthUser(logInData: Intent): Intent

    public fun addNewUser(activity: Activity, type: UserType, services: Set<UserService>): Intent

    public fun addNewUserResult(type: UserType, services: Set<UserService>, result: Intent): Task<*>

    public fun authenticate(activity: Activity, id: String, services: Set<UserService>): Task<*>

    public fun authenticateResult(id: String, services: Set<UserService>, result: Intent): Task<*>

    public fun forceAdd(type: UserType, email: String, services: Set<UserService>): String
}
