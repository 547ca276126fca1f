// Stand-in for Dropbox's sign-in and account API on loopback, over HTTPS like the real hosts:
// the web host's /1/connect (the SDK's browser sign-in, answering with a redirect to the app's
// db-<app key> scheme), and the API host's users/get_current_account, users/get_account and
// auth/token/revoke. Tokens exist only for the accounts a run adds; unknown or revoked ones get 401.
package standin.signin

import com.sun.net.httpserver.HttpExchange

class DropboxStandIn : StandInServer(tls = true) {

    class Account(val accountId: String, val uid: String, val email: String, val name: String)

    private val accounts = mutableListOf<Account>()
    private var signedIn: Account? = null
    private val tokens = mutableMapOf<String, Account>()

    /** Adds an account and makes it the one signed in at the browser; returns its account id. */
    @Synchronized
    fun addAccount(email: String, name: String): String {
        val n = accounts.size + 1
        val account = Account("dbid:" + "AA".padEnd(35 - n.toString().length, 'x') + n, (1000 + n).toString(), email, name)
        accounts += account
        signedIn = account
        return account.accountId
    }

    /** Revokes every token of the account (as unlinking the app in Dropbox's settings does). */
    @Synchronized
    fun revokeTokens(email: String) {
        tokens.values.removeAll { it.email == email }
    }

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/1/connect" -> connect(exchange)
            "/2/users/get_current_account" -> withAccount(exchange) { account, _ -> respond(exchange, 200, fullAccount(account)) }
            "/2/users/get_account" -> withAccount(exchange) { _, body ->
                val id = Regex("\"account_id\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                val account = accounts.firstOrNull { it.accountId == id }
                if (account == null) {
                    respond(exchange, 409, json("error_summary" to "no_account/", "error" to Raw(json(".tag" to "no_account"))))
                } else {
                    respond(exchange, 200, basicAccount(account))
                }
            }
            "/2/auth/token/revoke" -> withAccount(exchange) { _, _ ->
                tokens.remove(bearer(exchange))
                respond(exchange, 200, "null")
            }
            else -> respond(exchange, 404, json("error_summary" to "not_found/"))
        }
    }

    private fun connect(exchange: HttpExchange) {
        val q = query(exchange)
        val account = signedIn
        val appKey = q["k"] ?: return respond(exchange, 400, json("error_summary" to "missing app key"))
        val callback = "db-$appKey://1/connect"
        if (account == null) return redirect(exchange, callback)
        val token = newToken("sl.")
        tokens[token] = account
        redirect(exchange, callback + "?oauth_token=" + encode("oauth2:") + "&oauth_token_secret=" + encode(token) +
            "&uid=" + account.uid + "&state=" + encode(q["state"].orEmpty()))
    }

    /** Runs [block] with the account of the request's bearer token and the request body. */
    private fun withAccount(exchange: HttpExchange, block: (Account, String) -> Unit) {
        val account = tokens[bearer(exchange)]
        if (account == null) {
            respond(exchange, 401, json("error_summary" to "invalid_access_token/", "error" to Raw(json(".tag" to "invalid_access_token"))))
        } else {
            block(account, body(exchange))
        }
    }

    private fun name(account: Account) = Raw(json(
        "given_name" to account.name, "surname" to "", "familiar_name" to account.name,
        "display_name" to account.name, "abbreviated_name" to account.name.take(1)
    ))

    private fun fullAccount(account: Account) = json(
        "account_id" to account.accountId, "name" to name(account), "email" to account.email,
        "email_verified" to true, "disabled" to false, "locale" to "en", "referral_link" to "$baseUrl/referrals",
        "is_paired" to false, "account_type" to Raw(json(".tag" to "basic")),
        "root_info" to Raw(json(".tag" to "user", "root_namespace_id" to account.uid, "home_namespace_id" to account.uid))
    )

    private fun basicAccount(account: Account) = json(
        "account_id" to account.accountId, "name" to name(account), "email" to account.email,
        "email_verified" to true, "disabled" to false, "is_teammate" to false
    )
}
