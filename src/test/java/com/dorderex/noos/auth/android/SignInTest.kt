package com.dorderex.noos.auth.android

import android.accounts.AccountManager
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException

/**
 * Each flow adds a user through the user manager of the AuthComponent the application hands out,
 * against the sign-in stand-ins, gets a token from its token manager, then has the service refuse
 * the user's grant.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flows = SignInFlows(app)
    private val standIns = flows.standIns
    private val auth = flows.auth

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun microsoft() {
        val oid = standIns.microsoft.addAccount("ann@contoso.test", mail = null)
        val services = setOf(UserService.MICROSOFT_CALENDAR, UserService.MICROSOFT_TASKS)

        assertEquals(AddNewUserSuccess(oid, services), flows.microsoft(services))
        assertAccount("ann@contoso.test (Microsoft)")
        val token = flows.token(oid, UserService.MICROSOFT_CALENDAR)
        auth.tokenManager().invalidateAuthToken(oid, token)
        val refreshed = flows.token(oid, UserService.MICROSOFT_CALENDAR)
        assertNotEquals(token, refreshed)
        val me = Request.Builder().url(standIns.microsoft.meUrl).header("Authorization", "Bearer $refreshed").build()
        assertEquals(200, flows.client.newCall(me).execute().code())

        standIns.microsoft.revokeSessions("ann@contoso.test")
        // The refreshed token is invalidated as well, so the next token call cannot be answered
        // from the cache and meets the revoked sessions.
        auth.tokenManager().invalidateAuthToken(oid, refreshed)
        assertRefused(oid, UserService.MICROSOFT_CALENDAR)

        // Signing in again clears the flag and gives tokens again.
        assertEquals(AddNewUserSuccess(oid, services), flows.microsoftAgain(oid, services))
        assertFalse(auth.userManager().userById(oid)!!.needsReAuthentication(UserService.MICROSOFT_CALENDAR))
        assertNotEquals(refreshed, flows.token(oid, UserService.MICROSOFT_CALENDAR))
    }

    @Test
    fun dropbox() {
        val accountId = standIns.dropbox.addAccount("bob@example.test", "Bob")
        val services = setOf(UserService.DROPBOX_FULL)

        assertEquals(AddNewUserSuccess(accountId, services), flows.dropbox(services))
        assertAccount("bob@example.test (Dropbox)")
        assertTrue(flows.token(accountId, UserService.DROPBOX_FULL).startsWith("sl."))

        standIns.dropbox.revokeTokens("bob@example.test")
        assertRefused(accountId, UserService.DROPBOX_FULL)
    }

    /** The Dropbox API cannot be reached during the account check: the stored token stays and no new sign-in is asked for. */
    @Test
    fun dropboxUnreachableKeepsTheToken() {
        val accountId = standIns.dropbox.addAccount("bob@example.test", "Bob")
        flows.dropbox(setOf(UserService.DROPBOX_FULL))
        val token = flows.token(accountId, UserService.DROPBOX_FULL)

        standIns.dropbox.stop()
        assertEquals(token, flows.token(accountId, UserService.DROPBOX_FULL))
        assertFalse(auth.userManager().userById(accountId)!!.needsReAuthentication(UserService.DROPBOX_FULL))
    }

    @Test
    fun google() {
        standIns.google.addAccount(app, "carol@gmail.test")
        val services = setOf(UserService.GOOGLE_CALENDAR, UserService.GOOGLE_TASKS)

        val id = (flows.google("carol@gmail.test", services) as AddNewUserSuccess).id
        assertAccount("carol@gmail.test (Google)")
        val token = flows.token(id, UserService.GOOGLE_TASKS)
        assertTrue(standIns.google.hasToken(token))

        standIns.google.revokeAccess("carol@gmail.test")
        auth.tokenManager().invalidateAuthToken(id, token)
        assertRefused(id, UserService.GOOGLE_TASKS)
    }

    /**
     * Expects exactly one account of the app's type, so each test may add only one user. The user
     * manager must map that account to a user whose "email (type display name)" equals the account
     * name.
     */
    private fun assertAccount(name: String) {
        val accounts = AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro")
        assertEquals(listOf(name), accounts.map { it.name })
        assertEquals(name, auth.userManager().userByAccount(accounts[0])?.let { "${it.email} (${it.type.displayableName})" })
    }

    /**
     * flows.token runs the lookup on an executor, and Future.get wraps what it throws in an
     * ExecutionException. So the cause is checked, and then the flag on the stored user.
     */
    private fun assertRefused(id: String, service: UserService) {
        val e = assertThrows(ExecutionException::class.java) { flows.token(id, service) }
        assertTrue(e.cause is UserNotAuthenticatedException)
        assertTrue(auth.userManager().userById(id)!!.needsReAuthentication(service))
    }
}
