package com.dorderex.noos.auth.android.dropbox

import net.openid.appauth.Preconditions

import org.json.JSONException
import org.json.JSONObject

/**
 * Throws on an empty string, and JSONObject throws JSONException on malformed text.
 */
fun deserialize(jsonStr: String): DropboxAuthState {
    Preconditions.checkNotEmpty(jsonStr, "jsonStr cannot be null or empty")
    return jsonDeserialize(JSONObject(jsonStr))
}

fun jsonDeserialize(json: JSONObject): DropboxAuthState {
    Preconditions.checkNotNull(json, "json cannot be null")
    // Keys must match JsonStrings. For example, {"uId":"a","token":"t","token_refresh":"1"} gives
    // uid a, token t, accountId and email null, and needsTokenRefresh true.
    return DropboxAuthState(
        uid = getStringIfDefined(json, "uId"),
        token = getStringIfDefined(json, "token"),
        accountId = getStringIfDefined(json, "accountId"),
        email = getStringIfDefined(json, "email"),
        needsTokenRefresh = getStringIfDefined(json, "token_refresh") == "1"
    )
}

private object JsonStrings {
    const val DROPBOX_UID = "uId"
    const val DROPBOX_ACCOUNT_ID = "accountId"
    const val TOKEN = "token"
    const val EMAIL = "email"
    const val TOKEN_REFRESH = "token_refresh"
}

/**
 * Gets field from JSONObject.
 *
 * @param json [JSONObject] to get field from.
 * @param field to get from [JSONObject].
 * @return [String] value, or `null` if the field is not defined.
 * @throws JSONException if the field is mapped to a null value.
 */
@Throws(JSONException::class)
private fun getStringIfDefined(json: JSONObject, field: String): String? {
    Preconditions.checkNotNull(json, "json must not be null")
    Preconditions.checkNotNull(field, "field must not be null")

    // has() is checked first because getString throws when the key is missing.
    if (!json.has(field)) {
        return null
    }
    return json.getString(field)
        ?: throw JSONException("field \"" + field + "\" is mapped to a null value")
}

/**
 * Deserializing this output gives an equal state; null fields are omitted and read back as null.
 */
fun DropboxAuthState.serialize(): String {
    return jsonSerialize().toString()
}

fun DropboxAuthState.jsonSerialize(): JSONObject {
    val json = JSONObject()
    putIfNotNull(json, JsonStrings.DROPBOX_UID, uid)
    putIfNotNull(json, JsonStrings.TOKEN, token)
    putIfNotNull(json, JsonStrings.DROPBOX_ACCOUNT_ID, accountId)
    putIfNotNull(json, JsonStrings.EMAIL, email)
    // Always written, as "1" or "0", so this key is never skipped.
    putIfNotNull(json, JsonStrings.TOKEN_REFRESH, if (needsTokenRefresh) "1" else "0")
    return json
}

/**
 * Associates a [String] value with the specified key if it is not `null`.
 *
 * @param json [JSONObject] to put on.
 * @param field to put on [JSONObject].
 * @param value to put on [JSONObject].
 */
private fun putIfNotNull(json: JSONObject, field: String, value: String?) {
    Preconditions.checkNotNull(json, "json must not be null")
    Preconditions.checkNotNull(field, "field must not be null")

    // Null fields are left out rather than stored as JSON null.
    if (value == null) {
        return
    }
    try {
        json.put(field, value)
    } catch (jsonException: JSONException) {
        // Putting a string value under a non-null name is not expected to throw.
        throw IllegalStateException("JSONException thrown in violation of contract", jsonException)
    }
}
