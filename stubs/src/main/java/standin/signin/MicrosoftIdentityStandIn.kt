// Stand-in for the Microsoft identity platform (the common tenant's OAuth 2.0 authorize and token
// endpoints, PKCE, refresh tokens) and Microsoft Graph's /v1.0/me, on loopback. It keeps the
// accounts a run adds, hands out codes for the account signed in at the "browser", issues tokens
// only for those codes and refresh tokens, and refuses unknown or revoked ones.
package standin.signin

import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

class MicrosoftIdentityStandIn : StandInServer(tls = false) {

    /** An account: [mail] may be null, as with some personal accounts; [upn] is the sign-in name. */
    class Account(val oid: String, val upn: String, val mail: String?)

    private class Grant(val account: Account, val clientId: String, val scope: String)

    private class PendingCode(val grant: Grant, val redirectUri: String, val challenge: String?)

    private val accounts = mutableListOf<Account>()
    private var signedIn: Account? = null
    private val codes = mutableMapOf<String, PendingCode>()
    private val refreshTokens = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, Account>()

    val authorizeUrl get() = "$baseUrl/common/oauth2/v2.0/authorize"
    val tokenUrl get() = "$baseUrl/common/oauth2/v2.0/token"
    val meUrl get() = "$baseUrl/v1.0/me"

    /** Adds an account and makes it the one signed in at the browser; returns its object id. */
    @Synchronized
    fun addAccount(upn: String, mail: String?): String {
        val account = Account(UUID.randomUUID().toString(), upn, mail)
        accounts += account
        signedIn = account
        return account.oid
    }

    /** Revokes every refresh and access token of the account (as a password change does). */
    @Synchronized
    fun revokeSessions(upn: String) {
        refreshTokens.values.removeAll { it.account.upn == upn }
        accessTokens.values.removeAll { it.upn == upn }
    }

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/common/oauth2/v2.0/authorize" -> authorize(exchange)
            "/common/oauth2/v2.0/token" -> token(exchange)
            "/v1.0/me" -> me(exchange)
            else -> respond(exchange, 404, json("error" to "not_found"))
        }
    }

    private fun authorize(exchange: HttpExchange) {
        val q = query(exchange)
        val redirectUri = q["redirect_uri"] ?: return respond(exchange, 400, json("error" to "invalid_request"))
        val hint = q["login_hint"]
        val account = accounts.firstOrNull { hint != null && (it.upn == hint || it.mail == hint) } ?: signedIn
        val state = q["state"]?.let { "&state=" + encode(it) } ?: ""
        if (account == null || q["response_type"] != "code" || q["client_id"] == null) {
            return redirect(exchange, "$redirectUri?error=access_denied$state")
        }
        val code = newToken("code-")
        codes[code] = PendingCode(Grant(account, q.getValue("client_id"), q["scope"].orEmpty()), redirectUri, q["code_challenge"])
        redirect(exchange, "$redirectUri?code=${encode(code)}$state")
    }

    private fun token(exchange: HttpExchange) {
        val f = form(exchange)
        val grant = when (f["grant_type"]) {
            "authorization_code" -> {
                val pending = codes.remove(f["code"])
                if (pending == null || pending.redirectUri != f["redirect_uri"] ||
                    pending.grant.clientId != f["client_id"] || !verifierMatches(pending.challenge, f["code_verifier"])
                ) null else pending.grant
            }
            "refresh_token" -> refreshTokens[f["refresh_token"]]?.takeIf { it.clientId == f["client_id"] }
            else -> return respond(exchange, 400, json("error" to "unsupported_grant_type"))
        } ?: return respond(exchange, 400, json("error" to "invalid_grant", "error_description" to "code or refresh token unknown, used or revoked"))

        val refreshToken = f["refresh_token"] ?: newToken("refresh-").also { refreshTokens[it] = grant }
        val accessToken = newToken("access-")
        accessTokens[accessToken] = grant.account
        respond(exchange, 200, json(
            "token_type" to "Bearer",
            "scope" to grant.scope,
            "expires_in" to 3600,
            "access_token" to accessToken,
            "refresh_token" to refreshToken,
            "id_token" to idToken(grant)
        ))
    }

    private fun me(exchange: HttpExchange) {
        val account = accessTokens[bearer(exchange)]
            ?: return respond(exchange, 401, json("error" to Raw(json("code" to "InvalidAuthenticationToken"))))
        respond(exchange, 200, json("id" to account.oid, "mail" to account.mail, "userPrincipalName" to account.upn))
    }

    /** An unsigned JWT with the claims the app reads: oid, and email when the account has one. */
    private fun idToken(grant: Grant): String {
        val now = System.currentTimeMillis() / 1000
        val claims = mutableListOf<Pair<String, Any?>>(
            "iss" to "$baseUrl/common/v2.0", "aud" to grant.clientId, "iat" to now, "exp" to now + 3600,
            "oid" to grant.account.oid, "preferred_username" to grant.account.upn
        )
        grant.account.mail?.let { claims += "email" to it }
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString(json("alg" to "none", "typ" to "JWT").toByteArray()) + "." +
            enc.encodeToString(json(*claims.toTypedArray()).toByteArray()) + "."
    }

    private fun verifierMatches(challenge: String?, verifier: String?): Boolean {
        if (challenge == null) return true
        if (verifier == null) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest) == challenge
    }
}
