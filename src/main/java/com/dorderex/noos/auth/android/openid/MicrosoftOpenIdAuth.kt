package com.dorderex.noos.auth.android.openid

import com.dorderex.noos.auth.UserType
import com.dorderex.noos.auth.android.account.AndroidAccountManager
import com.dorderex.noos.auth.android.openid.lib.CustomAuthorizationService

/**
 * Tokens of Microsoft users, refreshed at the token endpoint kept in their sign-in state.
 */
class MicrosoftOpenIdAuth(
    accountManager: AndroidAccountManager,
    authService: CustomAuthorizationService
) : OpenIdAuth(UserType.MICROSOFT_OPEN_ID, accountManager, authService)
