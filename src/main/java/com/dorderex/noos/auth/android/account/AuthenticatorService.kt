/*
 * Binds the framework to an account authenticator for the app's account type that refuses add,
 * token, credential and property requests with an unsupported-operation error, says no to every
 * feature query and gives no token label. The framework reaches it through onBind, which returns
 * the authenticator's binder.
 */
package com.dorderex.noos.auth.android.account

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * The account authenticator of the noos account type (res/xml/noos_authenticator.xml). Accounts
 * are added by the app's own sign-in flows, so the framework's add and token requests are refused.
 */
class AuthenticatorService : Service() {

    /**
     * Lazy, so the authenticator is created on the first bind.
     */
    private val authenticator by lazy { Authenticator(this) }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder

    private class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {

        /**
         * Refused: accounts are added through the app's own sign-in flows.
         */
        override fun addAccount(
            response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
            requiredFeatures: Array<out String>?, options: Bundle?
        ): Bundle = unsupported()

        /**
         * No tokens are handed out through the framework.
         */
        override fun getAuthToken(
            response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
            options: Bundle?
        ): Bundle = unsupported()

        override fun confirmCredentials(
            response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?
        ): Bundle = unsupported()

        override fun updateCredentials(
            response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
            options: Bundle?
        ): Bundle = unsupported()

        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
            unsupported()

        /**
         * No label is offered for any token type.
         */
        override fun getAuthTokenLabel(authTokenType: String?): String? = null

        /**
         * Answers false for every feature, with no callback.
         */
        override fun hasFeatures(
            response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?
        ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

        /**
         * The error bundle every refused request returns: ERROR_CODE_UNSUPPORTED_OPERATION and a
         * message.
         */
        private fun unsupported(): Bundle = Bundle().apply {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
            putString(AccountManager.KEY_ERROR_MESSAGE, "accounts are added in the app")
        }
    }
}
