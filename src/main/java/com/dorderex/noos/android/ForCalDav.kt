/*
 * Runtime-retained annotation named ForCalDav, with no members.
 */
package com.dorderex.noos.android

@Retention(AnnotationRetention.RUNTIME)
annotation class ForCalDav
