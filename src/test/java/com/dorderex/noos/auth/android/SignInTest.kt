package com.dorderex.noos.auth.android

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorderex.noos.auth.UserNotAuthenticatedException
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dropbox.core.android.AuthActivity
import com.google.android.gms.tasks.Task
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.signin.SignInStandIns
import standin.signin.StandInTls
import java.util.concurrent.ExecutionException

/**
 * Each flow adds a user through the user manager of the AuthComponent the application hands out,
 * against the sign-in stand-ins, gets a token from its token manager, then has the service refuse
 * the user's grant.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var standIns: SignInStandIns
    private lateinit var auth: AuthComponent
    private lateinit var activity: Activity
    private val client = OkHttpClient.Builder()
        .sslSocketFactory(StandInTls.sslSocketFactory, StandInTls.trustManager)
        .followRedirects(false)
        .build()

    @Before
    fun setUp() {
        standIns = SignInStandIns.start(app)
        auth = AuthComponent.from(app)!!
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun microsoft() {
        val oid = standIns.microsoft.addAccount("ann@contoso.test", mail = null)
        val services = setOf(UserService.MICROSOFT_CALENDAR, UserService.MICROSOFT_TASKS)
        val request = auth.userManager().addNewUser(activity, UserType.MICROSOFT_OPEN_ID, services)

        // AppAuth's activity opens the browser; the stand-in signs the user in and redirects back.
        val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
        val redirect = browse(shadowOf(flow.get()).nextStartedActivity.data!!)
        flow.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume()
        val result = await(auth.userManager().addNewUserResult(UserType.MICROSOFT_OPEN_ID, services, shadowOf(flow.get()).resultIntent))

        assertEquals(AddNewUserSuccess(oid, services), result)
        assertAccount("ann@contoso.test (Microsoft)")
        val tokens = auth.tokenManager()
        val token = offMain { tokens.authToken(oid, UserService.MICROSOFT_CALENDAR) }
        tokens.invalidateAuthToken(oid, token)
        val refreshed = offMain { tokens.authToken(oid, UserService.MICROSOFT_CALENDAR) }
        assertNotEquals(token, refreshed)
        val me = client.newCall(Request.Builder().url(standIns.microsoft.meUrl).header("Authorization", "Bearer $refreshed").build()).execute()
        assertEquals(200, me.code())

        standIns.microsoft.revokeSessions("ann@contoso.test")
        tokens.invalidateAuthToken(oid, refreshed)
        assertRefused(oid, UserService.MICROSOFT_CALENDAR)
    }

    @Test
    fun dropbox() {
        val accountId = standIns.dropbox.addAccount("bob@example.test", "Bob")
        val services = setOf(UserService.DROPBOX_FULL)
        val request = auth.userManager().addNewUser(activity, UserType.DROPBOX, services)

        // The SDK's AuthActivity opens the web sign-in, which redirects to the app's db-<key> scheme.
        val flow = Robolectric.buildActivity(AuthActivity::class.java, request).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val redirect = browse(shadowOf(flow.get()).nextStartedActivity.data!!)
        flow.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        val result = await(auth.userManager().addNewUserResult(UserType.DROPBOX, services, Intent()))

        assertEquals(AddNewUserSuccess(accountId, services), result)
        assertAccount("bob@example.test (Dropbox)")
        val token = offMain { auth.tokenManager().authToken(accountId, UserService.DROPBOX_FULL) }
        assertTrue(token.startsWith("sl."))

        standIns.dropbox.revokeTokens("bob@example.test")
        assertRefused(accountId, UserService.DROPBOX_FULL)
    }

    @Test
    fun google() {
        standIns.google.addAccount(app, "carol@gmail.test")
        val services = setOf(UserService.GOOGLE_CALENDAR, UserService.GOOGLE_TASKS)
        val picker = auth.userManager().addNewUser(activity, UserType.GOOGLE_PLAY_SERVICES, services)
        assertEquals("com.google.android.gms", picker.`package`)

        val picked = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "carol@gmail.test")
        val result = await(auth.userManager().addNewUserResult(UserType.GOOGLE_PLAY_SERVICES, services, picked))

        val id = (result as AddNewUserSuccess).id
        assertAccount("carol@gmail.test (Google)")
        val token = offMain { auth.tokenManager().authToken(id, UserService.GOOGLE_TASKS) }
        assertTrue(standIns.google.hasToken(token))

        standIns.google.revokeAccess("carol@gmail.test")
        auth.tokenManager().invalidateAuthToken(id, token)
        assertRefused(id, UserService.GOOGLE_TASKS)
    }

    /** The user's browser: fetches the sign-in page and returns where it redirects to. */
    private fun browse(page: Uri): Uri {
        val response = client.newCall(Request.Builder().url(page.toString()).build()).execute()
        assertEquals(302, response.code())
        return Uri.parse(response.header("Location"))
    }

    private fun assertAccount(name: String) {
        val accounts = AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro")
        assertEquals(listOf(name), accounts.map { it.name })
        assertEquals(name, auth.userManager().userByAccount(accounts[0])?.let { "${it.email} (${it.type.displayableName})" })
    }

    private fun assertRefused(id: String, service: UserService) {
        val e = assertThrows(ExecutionException::class.java) { offMain { auth.tokenManager().authToken(id, service) } }
        assertTrue(e.cause is UserNotAuthenticatedException)
        assertTrue(auth.userManager().userById(id)!!.needsReAuthentication(service))
    }

    /** Tokens are fetched off the main thread, as a sync does. */
    private fun <T> offMain(block: () -> T): T {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { block() }).get()
        } finally {
            executor.shutdown()
        }
    }

    private fun <T> await(task: Task<T>): T {
        val end = System.currentTimeMillis() + 10_000
        while (!task.isComplete && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return task.result
    }
}
