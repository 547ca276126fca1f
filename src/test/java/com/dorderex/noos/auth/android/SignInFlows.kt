package com.dorderex.noos.auth.android

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dorderex.noos.auth.UserService
import com.dorderex.noos.auth.UserType
import com.dropbox.core.android.AuthActivity
import com.google.android.gms.tasks.Task
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import net.openid.appauth.AuthorizationManagementActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.signin.SignInStandIns
import standin.signin.StandInTls

/**
 * The user's side of the three sign-in flows, against the stand-ins: the app's user manager gives
 * the intent, the sign-in activity and the "browser" (this class) follow it, and the result goes
 * back to the user manager. Used by SignInTest and by the SignInRun start.
 */
class SignInFlows(private val app: Application) {
    val standIns: SignInStandIns = SignInStandIns.start(app)
    val auth: AuthComponent = AuthComponent.from(app)!!
    val client: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(StandInTls.sslSocketFactory, StandInTls.trustManager)
        .followRedirects(false)
        .build()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun microsoft(services: Set<UserService>): AddNewUserResult {
        val request = auth.userManager().addNewUser(activity, UserType.MICROSOFT_OPEN_ID, services)
        return await(auth.userManager().addNewUserResult(UserType.MICROSOFT_OPEN_ID, services, openIdFlow(request))) as AddNewUserResult
    }

    /** Signs a stored Microsoft user in again, as after a refused refresh. */
    fun microsoftAgain(id: String, services: Set<UserService>): AddNewUserResult {
        val error = await(auth.userManager().authenticate(activity, id, services)) as AuthenticateError
        return await(auth.userManager().authenticateResult(id, services, openIdFlow(error.intent!!))) as AddNewUserResult
    }

    /** AppAuth's activity opens the browser; the stand-in signs the user in and redirects back. */
    private fun openIdFlow(request: Intent): Intent {
        val flow = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, request).setup()
        val redirect = browse(shadowOf(flow.get()).nextStartedActivity.data!!)
        flow.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume()
        return shadowOf(flow.get()).resultIntent
    }

    fun dropbox(services: Set<UserService>): AddNewUserResult {
        val request = auth.userManager().addNewUser(activity, UserType.DROPBOX, services)
        // The SDK's AuthActivity opens the web sign-in, which redirects to the app's db-<key> scheme.
        val flow = Robolectric.buildActivity(AuthActivity::class.java, request).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val redirect = browse(shadowOf(flow.get()).nextStartedActivity.data!!)
        flow.newIntent(Intent(Intent.ACTION_VIEW, redirect))
        return await(auth.userManager().addNewUserResult(UserType.DROPBOX, services, Intent())) as AddNewUserResult
    }

    fun google(email: String, services: Set<UserService>): AddNewUserResult {
        auth.userManager().addNewUser(activity, UserType.GOOGLE_PLAY_SERVICES, services)
        // The account picker's answer.
        val picked = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
        return await(auth.userManager().addNewUserResult(UserType.GOOGLE_PLAY_SERVICES, services, picked)) as AddNewUserResult
    }

    /** A token as a sync gets it: off the main thread. */
    fun token(id: String, service: UserService): String {
        val executor = Executors.newSingleThreadExecutor()
        try {
            return executor.submit(Callable { auth.tokenManager().authToken(id, service) }).get()
        } finally {
            executor.shutdown()
        }
    }

    /** The user's browser: fetches the sign-in page and returns where it redirects to. */
    private fun browse(page: Uri): Uri {
        val response = client.newCall(Request.Builder().url(page.toString()).build()).execute()
        check(response.code() == 302) { "sign-in page answered ${response.code()}" }
        return Uri.parse(response.header("Location"))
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
