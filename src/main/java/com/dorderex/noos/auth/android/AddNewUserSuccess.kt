/*
 * Successful outcome of adding a user, holding its id and granted services.
 */
package com.dorderex.noos.auth.android

import com.dorderex.noos.auth.UserService

public data class AddNewUserSuccess(public val id: String, private val services: Set<UserService>) :
    AddNewUserResult()
