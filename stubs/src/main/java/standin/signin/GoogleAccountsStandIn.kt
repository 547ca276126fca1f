// Stand-in for the Google account token service that Google Play services runs on a device
// (what GoogleAuthUtil.getToken/clearToken talk to), on loopback: POST /token with an account's
// email and an "oauth2:<scopes>" scope gives a token while the account has granted access,
// {"error":"NeedPermission"} once access was revoked, and {"error":"BadUsername"} for an unknown
// account; POST /revoke drops a token. ShadowGoogleAuthUtil is the device side that calls it.
package standin.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.sun.net.httpserver.HttpExchange

class GoogleAccountsStandIn : StandInServer(tls = false) {

    private val granted = mutableMapOf<String, Boolean>()
    private val tokens = mutableMapOf<String, String>()

    init {
        current = this
    }

    /** Puts a Google account on the device (AccountManager, type com.google) with access granted. */
    @Synchronized
    fun addAccount(context: Context, email: String) {
        AccountManager.get(context).addAccountExplicitly(Account(email, "com.google"), null, null)
        granted[email] = true
    }

    /** Takes the app's access away: tokens are dropped and new ones need the user's consent. */
    @Synchronized
    fun revokeAccess(email: String) {
        granted[email] = false
        tokens.values.removeAll { it == email }
    }

    fun hasToken(token: String): Boolean = synchronized(this) { tokens.containsKey(token) }

    override fun handle(exchange: HttpExchange) {
        val f = form(exchange)
        when (exchange.requestURI.path) {
            "/token" -> {
                val email = f["email"].orEmpty()
                when {
                    granted[email] == null -> respond(exchange, 400, json("error" to "BadUsername"))
                    granted[email] == false -> respond(exchange, 401, json("error" to "NeedPermission"))
                    !f["scope"].orEmpty().startsWith("oauth2:") -> respond(exchange, 400, json("error" to "BadRequest"))
                    else -> {
                        val token = newToken("ya29.")
                        tokens[token] = email
                        respond(exchange, 200, json("token" to token))
                    }
                }
            }
            "/revoke" -> {
                tokens.remove(f["token"])
                respond(exchange, 200, "{}")
            }
            else -> respond(exchange, 404, json("error" to "NotFound"))
        }
    }

    companion object {
        /** The stand-in that ShadowGoogleAuthUtil talks to. */
        @Volatile
        var current: GoogleAccountsStandIn? = null
    }
}
