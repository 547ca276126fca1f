package com.dorderex.noos.auth.android

import android.accounts.AccountManager
import com.dorderex.noos.auth.UserService
import org.robolectric.RuntimeEnvironment

/**
 * Start for the launcher (-Dstart=com.dorderex.noos.auth.android.SignInRun): adds a Microsoft, a
 * Dropbox and a Google user through the application's AuthComponent against the sign-in
 * stand-ins, and prints the stored accounts, users and the tokens the token manager gives.
 */
class SignInRun : Runnable {
    override fun run() {
        val app = RuntimeEnvironment.getApplication()
        val flows = SignInFlows(app)
        try {
            flows.standIns.microsoft.addAccount("ann@contoso.test", mail = null)
            flows.standIns.dropbox.addAccount("bob@example.test", "Bob")
            flows.standIns.google.addAccount(app, "carol@gmail.test")
            val results = listOf(
                UserService.MICROSOFT_CALENDAR to flows.microsoft(setOf(UserService.MICROSOFT_CALENDAR)),
                UserService.DROPBOX_FULL to flows.dropbox(setOf(UserService.DROPBOX_FULL)),
                UserService.GOOGLE_TASKS to flows.google("carol@gmail.test", setOf(UserService.GOOGLE_TASKS))
            )
            for ((service, result) in results) {
                println("add user: $result")
                val id = (result as? AddNewUserSuccess)?.id ?: continue
                println("  token for $service: ${flows.token(id, service).take(8)}...")
            }
            for (account in AccountManager.get(app).getAccountsByType("com.welmerel.bizcal.pro")) {
                println("account: ${account.name} -> ${flows.auth.userManager().userByAccount(account)}")
            }
        } finally {
            flows.standIns.stop()
        }
    }
}
