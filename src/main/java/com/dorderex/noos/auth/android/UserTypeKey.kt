/*
 * Marker annotation with no members, using Kotlin's default runtime retention.
 */
package com.dorderex.noos.auth.android

annotation class UserTypeKey
