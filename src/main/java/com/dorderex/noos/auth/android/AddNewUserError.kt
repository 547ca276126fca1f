/*
 * Failure outcome of adding a user. Both id and intent may be null.
 */
package com.dorderex.noos.auth.android

import android.content.Intent

public data class AddNewUserError(public val id: String?, public val intent: Intent? = null) : AddNewUserResult()
