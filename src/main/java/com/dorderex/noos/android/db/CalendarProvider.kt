/*
 * Memberless marker annotation, retained at runtime so reflection can read it.
 */
package com.dorderex.noos.android.db

@Retention(AnnotationRetention.RUNTIME)
annotation class CalendarProvider
