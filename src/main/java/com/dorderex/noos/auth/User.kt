/*
 * Describes one account: its id, type, email, the services it was granted, the subset flagged for
 * re-authentication and optional basic-auth extras. The public set getters hand out fresh sets via
 * toSet, while the checks read the private sets directly.
 */
package com.dorderex.noos.auth

public data class User(
    public val id: String,
    public val type: UserType,
    public val email: String,
    private val _services: Set<UserService>,
    private val _needsReAuthentication: Set<UserService>,
    public val basicAuthExtras: String?
) {
    public val services: Set<UserService>
        get() = _services.toSet()

    public val needsReAuthentication: Set<UserService>
        get() = _needsReAuthentication.toSet()

    public fun hasAccessTo(vararg services: UserService): Boolean = hasAccessTo(services.toSet())

    /**
     * Uses containsAll, so an empty request always returns true.
     */
    public fun hasAccessTo(services: Set<UserService>): Boolean = _services.containsAll(services)

    public fun needsReAuthentication(service: UserService): Boolean =
        _needsReAuthentication.contains(service)

}
