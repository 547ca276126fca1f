/*
 * Marker annotation without members, visible to reflection at runtime.
 */
package com.dorderex.noos.android.db

@Retention(AnnotationRetention.RUNTIME)
annotation class CustomProvider
