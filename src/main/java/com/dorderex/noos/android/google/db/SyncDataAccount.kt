package com.dorderex.noos.android.google.db

import android.accounts.Account
import com.dorderex.noos.ops.SyncData

/**
 * The synced account, in the call form most DB adapters use (see the property in Utils.kt).
 */
fun SyncData.account(): Account = account
