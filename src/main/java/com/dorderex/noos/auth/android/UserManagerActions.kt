package com.dorderex.noos.auth.android

import android.app.Activity
import android.content.Intent
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.google.android.gms.tasks.Task

/**
 * The sign-in flows of one user type: addNewUser/authenticate give the intent to start, the
 * *Result calls take what it returned.
 */
public interface UserManagerActions {

    public fun addNewUser(activity: Activity, type: UserType, services: Set<UserService>): Intent

    public fun addNewUserResult(type: UserType, services: Set<UserService>, result: Intent): Task<out AddNewUserResult>

    public fun authenticate(activity: Activity, id: String, services: Set<UserService>): Task<out AuthenticateResult>

    public fun authenticateResult(id: String, services: Set<UserService>, result: Intent): Task<out AddNewUserResult>

    public fun forceAdd(type: UserType, email: String, services: Set<UserService>): String
}
